/*
 * Tests ApsSSOFilter against the Jetspeed engine that PortalStandIn installs, whose user manager
 * decides from portal-users.properties which users exist and which roles they hold. Each case
 * builds a mock request with a remote user and runs the filter through a chain whose page servlet
 * records the user-name cookie. It then reads the subject the filter left in the session. Checks
 * cover the upper-cased user principals, the role set, the read-only subject, the cookie timing,
 * handing the subject to a RequestContext, and redirecting unknown users.
 */
package com.fensalor.portal.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.mockobjects.request.MockRequestContext;
import org.apache.jetspeed.request.RequestContext;
import org.apache.jetspeed.security.Role;
import org.apache.jetspeed.security.SubjectHelper;
import org.apache.jetspeed.security.User;
import org.apache.jetspeed.security.UserSubjectPrincipal;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.PortalStandIn;

public class ApsSSOFilterTest {

    private MockHttpServletRequest request;

    private MockHttpServletResponse response;

    private MockFilterChain chain;

    private Cookie cookieAtPage;

    /**
     * PortalStandIn.install() sets static engine state, so once per class is enough; the filter
     * finds its users through that engine.
     */
    @BeforeClass
    public static void installPortal() throws Exception {
        PortalStandIn.install();
    }

    /**
     * Starts a fresh request, so no session state from an earlier call carries over.
     */
    private Subject filter(String remoteUser) throws Exception {
        request = new MockHttpServletRequest();
        request.setRemoteUser(remoteUser);
        return filter();
    }

    /**
     * Reuses the current request field, which lets a test set attributes first; returns the
     * session attribute under Jetspeed's subject key, or null if the filter stored none.
     */
    private Subject filter() throws Exception {
        response = new MockHttpServletResponse();
        cookieAtPage = null;
        // The servlet runs only if the filter passes the request on, and it captures the cookie at
        // that moment, so a cookie added only after the chain returns leaves cookieAtPage null.
        chain = new MockFilterChain(new HttpServlet() {
            protected void service(HttpServletRequest page, HttpServletResponse out) {
                // the page commits the response: headers are sent as they stand now
                cookieAtPage = response.getCookie("HOTOA.USERNAME");
            }
        });
        new ApsSSOFilter().doFilter(request, response, chain);
        return (Subject) request.getSession().getAttribute("org.apache.jetspeed.security.subject");
    }

    /**
     * Names of the subject's Role principals, in set iteration order, so the tests compare size
     * and membership, never order.
     */
    private static List<String> roles(Subject subject) {
        List<String> roles = new ArrayList<String>();
        for (Principal role : SubjectHelper.getPrincipals(subject, Role.class)) {
            roles.add(role.getName());
        }
        return roles;
    }

    @Test
    public void signedInUserGetsPortalSubjectWithDefaultRoles() throws Exception {
        Subject subject = filter("alice");
        assertEquals("ALICE", SubjectHelper.getPrincipal(subject, UserSubjectPrincipal.class).getName());
        assertEquals("ALICE", SubjectHelper.getPrincipal(subject, User.class).getName());
        List<String> roles = roles(subject);
        assertEquals(3, roles.size());
        assertTrue(roles.containsAll(Arrays.asList("manager", "portal-user", "user")));
        // PortalStandIn hands out a writable Subject, so this checks that the subject reaching the
        // session is read-only.
        assertTrue(subject.isReadOnly());
        assertNotNull(chain.getRequest());
        // The cookie must already be on the response when the page runs, not added after the chain
        // returns.
        assertEquals("ALICE", cookieAtPage.getValue());
    }

    /**
     * Each filter call replaces request and response, so Admin's cookie is checked before bob's
     * call overwrites the response field.
     */
    @Test
    public void defaultRolesAreAddedOnlyOnce() throws Exception {
        // admin holds user, BOB holds portal-user (portal-users.properties)
        assertEquals(3, roles(filter("Admin")).size());
        // Admin's cookie carries Administrator, not the upper-cased login name.
        assertEquals("Administrator", response.getCookie("HOTOA.USERNAME").getValue());
        assertEquals(2, roles(filter("bob")).size());
    }

    @Test
    public void requestContextReceivesTheSubject() throws Exception {
        // Built by hand rather than through filter(String), so the RequestContext attribute is in
        // place before the filter runs.
        request = new MockHttpServletRequest();
        request.setRemoteUser("alice");
        RequestContext context = new MockRequestContext();
        request.setAttribute(RequestContext.class.getName(), context);
        // Same instance, not an equal copy: the session and the context must share one subject
        // object.
        assertSame(filter(), context.getSubject());
    }

    @Test
    public void userUnknownToThePortalIsRedirected() throws Exception {
        // For a user the portal does not know, PortalStandIn's getUser throws USER_DOES_NOT_EXIST;
        // the filter is expected to store no subject, redirect to login.jsp and never call the
        // chain.
        assertNull(filter("carol"));
        assertEquals("login.jsp", response.getRedirectedUrl());
        assertNull(chain.getRequest());
    }
}
