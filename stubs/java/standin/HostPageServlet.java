/*
 * Stand-in for the host pages behind the filters (the portal, HotOA), which are not rebuilt:
 * shows in plain text what the filters leave for them. It commits the response at once, as a
 * page with more output than the buffer does.
 */
package standin;

import hotlong.hotkm.base.AuthToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Collections;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("remote user: " + request.getRemoteUser());
        response.flushBuffer();
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        for (String name : new TreeSet<String>(Collections.list(session.getAttributeNames()))) {
            Object value = session.getAttribute(name);
            if (value instanceof Subject) {
                TreeSet<String> principals = new TreeSet<String>();
                for (Principal principal : ((Subject) value).getPrincipals()) {
                    principals.add(principal.getClass().getSimpleName() + ":" + principal.getName());
                }
                value = principals;
            } else if (value instanceof AuthToken) {
                AuthToken token = (AuthToken) value;
                value = "userID=" + token.getUserID() + " anonymous=" + token.isAnonymous();
            }
            out.println(name + " = " + value);
        }
    }
}
