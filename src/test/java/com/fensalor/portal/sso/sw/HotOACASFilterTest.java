/*
 * Tests HotOACASFilter as web.xml would configure it, checking what it hands to HotOA: the ASPID,
 * USERID and USERNAME cookies, the matching session attributes and a HotKM AuthToken. Settings
 * come from hotkm.properties through HotKMGlobals, where JVM system properties override the file.
 * The tests set database.type and hotoa.domain that way, and the @After method clears both so
 * later tests see the file's values again. Account IDs come from the database that
 * ConnectionManager connects to.
 */
package com.fensalor.portal.sso.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hotlong.hotkm.base.AuthToken;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HotOACASFilterTest {

    private MockHttpServletResponse response;

    private MockFilterChain chain;

    @After
    public void clearSettings() {
        System.clearProperty("database.type");
        System.clearProperty("hotoa.domain");
    }

    /**
     * Returns the request's session so tests can inspect what the filter stored;
     * MockHttpServletRequest creates one if the filter did not.
     */
    private HttpSession filter(String remoteUser, boolean wrapRequest) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(remoteUser);
        filter(request, wrapRequest);
        return request.getSession();
    }

    /**
     * Takes a plain ServletRequest so a test can pass a non-HTTP wrapper; a new filter is
     * initialised on each call, so init parameters never carry over between calls.
     */
    private void filter(ServletRequest request, boolean wrapRequest) throws Exception {
        // the init parameters of web.xml
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("hotlong.cas.loginUrl", "/cas/login");
        config.addInitParameter("hotlong.cas.renew", "false");
        // With true, the filter is expected to take the user from the CAS client's session
        // attribute instead of the remote user, as the wrapped-request test relies on.
        config.addInitParameter("hotlong.cas.wrapRequest", String.valueOf(wrapRequest));
        HotOACASFilter filter = new HotOACASFilter();
        filter.init(config);
        response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
    }

    /**
     * A missing cookie makes getCookie return null, so the check then fails with a
     * NullPointerException rather than an assertion message.
     */
    private void assertAccount(String aspID, String userID, String userName) {
        assertEquals(aspID, response.getCookie("HOTOA.ASPID").getValue());
        assertEquals(userID, response.getCookie("HOTOA.USERID").getValue());
        assertEquals(userName, response.getCookie("HOTOA.USERNAME").getValue());
        assertNotNull(chain.getRequest());
    }

    @Test
    public void knownUserGetsHotOAAccountInCookiesAndSession() throws Exception {
        HttpSession session = filter("alice", false);
        assertAccount("2", "102", "ALICE");
        assertEquals("/", response.getCookie("HOTOA.USERID").getPath());
        assertEquals("ALICE", session.getAttribute(HotOACASFilter.CAS_FILTER_USER));
        assertEquals("2", session.getAttribute("hotoa.aspid"));
        assertEquals("102", session.getAttribute("hotoa.userid"));
        assertEquals("ALICE", session.getAttribute("hotoa.username"));
        assertEquals("0", session.getAttribute("HOTOAFRAMEWORK"));
        AuthToken token = (AuthToken) session.getAttribute("hotkm.authToken");
        assertEquals(102L, token.getUserID());
        assertFalse(token.isAnonymous());
        // One token object must serve both the user key and the admin key.
        assertSame(token, session.getAttribute("hotkm.admin.authToken"));
    }

    @Test
    public void accountLookup() throws Exception {
        AuthToken token = (AuthToken) filter("bob", false).getAttribute("hotkm.authToken");
        // bob has no HotOA account, so the filter is expected to fall back to ASPID 0, user ID -1
        // and an anonymous token, while keeping the upper-cased name.
        assertAccount("0", "-1", "BOB");
        assertTrue(token.isAnonymous());

        filter("Admin", false);
        assertAccount("1", "1", "Administrator");

        // stored as 'Alice': only the Oracle lookup ignores case
        System.setProperty("database.type", "MYSQL");
        // Under MYSQL the same lookup misses, so alice gets the fallback values 0 and -1;
        // clearSettings restores the file's type afterwards.
        filter("alice", false);
        assertAccount("0", "-1", "ALICE");
    }

    @Test
    public void wrappedRequestTakesTheUserOfTheCasSession() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // No remote user is set: with wrapRequest true, the filter must find alice under the CAS
        // client's session key and still produce her account.
        request.getSession().setAttribute("edu.yale.its.tp.cas.client.filter.user", "alice");
        filter(request, true);
        assertAccount("2", "102", "ALICE");
    }

    @Test
    public void cookiesTakeTheHotOADomain() throws Exception {
        // A hotoa.domain given as a system property must become the domain of the cookies.
        System.setProperty("hotoa.domain", "oa.example.org");
        filter("alice", false);
        assertEquals("oa.example.org", response.getCookie("HOTOA.USERNAME").getDomain());
    }

    @Test
    public void nonHttpRequestOrNoUserFails() throws Exception {
        // The first request is not an HttpServletRequest; the second is HTTP but has no remote
        // user, and wrapRequest is false. Each must throw a ServletException, told apart by the
        // message prefix.
        for (ServletRequest request : new ServletRequest[] {
                new ServletRequestWrapper(new MockHttpServletRequest()), new MockHttpServletRequest()}) {
            try {
                filter(request, false);
                // Reached only if the filter threw nothing.
                fail();
            } catch (ServletException expected) {
                assertTrue(expected.getMessage().startsWith(request instanceof MockHttpServletRequest
                        ? "Unexpected CAS authentication error" : "CASFilter protects only HTTP"));
            }
        }
    }
}
