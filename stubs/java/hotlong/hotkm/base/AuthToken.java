/*
 * Stand-in for HotOA's platform library (hotlong.hotkm.base), which no registry serves:
 * the user's token that HotOA's pages find in the session.
 */
package hotlong.hotkm.base;

import java.io.Serializable;

public interface AuthToken extends Serializable {

    long getUserID();

    boolean isAnonymous();
}
