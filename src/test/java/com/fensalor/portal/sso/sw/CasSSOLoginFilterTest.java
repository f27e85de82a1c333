/*
 * Tests CasSSOLoginFilter with Spring mock requests. A signed-in user gets a HOTOA.USERNAME cookie
 * on path /, holding the upper-cased name, or Administrator for the admin account in any letter
 * case, and the request goes down the chain. A request with no remote user is redirected to
 * login.jsp with no cookie, and the chain is never called.
 */
package com.fensalor.portal.sso.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CasSSOLoginFilterTest {

    private MockFilterChain chain;

    private MockHttpServletResponse filter(String remoteUser) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(remoteUser);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A fresh chain per call, so getRequest() reports only on the latest filter run.
        chain = new MockFilterChain();
        new CasSSOLoginFilter().doFilter(request, response, chain);
        return response;
    }

    @Test
    public void signedInUserGetsTheUserNameCookieAndNoUserIsRedirected() throws Exception {
        Cookie cookie = filter("alice").getCookie("HOTOA.USERNAME");
        assertEquals("ALICE", cookie.getValue());
        assertEquals("/", cookie.getPath());
        assertNotNull(chain.getRequest());
        assertEquals("Administrator", filter("AdMin").getCookie("HOTOA.USERNAME").getValue());

        MockHttpServletResponse response = filter(null);
        assertEquals("login.jsp", response.getRedirectedUrl());
        assertNull(response.getCookie("HOTOA.USERNAME"));
        assertNull(chain.getRequest());
    }
}
