/*
 * Stand-in for HotOA's platform library (hotlong.hotkm.base), which no registry serves:
 * HotOA's error log, handed on to slf4j.
 */
package hotlong.hotkm.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

    private static final Logger log = LoggerFactory.getLogger(Log.class);

    public static void error(Throwable t) {
        log.error(t.getMessage(), t);
    }
}
