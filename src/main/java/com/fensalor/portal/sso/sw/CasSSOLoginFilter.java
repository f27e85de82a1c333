/*
 * Adds the HOTOA.USERNAME cookie for the user the container has authenticated and lets the request
 * continue. When there is no remote user it redirects to login.jsp instead and the chain does not
 * run.
 */
package com.fensalor.portal.sso.sw;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 自定义 SSO过滤器
 */
public class CasSSOLoginFilter implements Filter
{

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {

        HttpServletRequest httpRequest =  (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String remoteUser = httpRequest.getRemoteUser();
        if (remoteUser!=null)
        {
            // "admin" in any letter case maps to "Administrator", and every other name is
            // upper-cased, e.g. "jsmith" becomes "JSMITH".
            String userName = remoteUser.toLowerCase().equals("admin") ? "Administrator" : remoteUser.toUpperCase();
            Cookie cookie = new Cookie("HOTOA.USERNAME", userName);
            cookie.setPath("/");
            // Max age -1 keeps the cookie only for the browser session, and path "/" sends it with
            // requests to every path on the host.
            cookie.setMaxAge(-1);
            httpResponse.addCookie(cookie);
        }
        else {
            httpResponse.sendRedirect("login.jsp");
            return;
        }

        chain.doFilter(request, httpResponse);
    }
    public void init(FilterConfig fConfig) throws ServletException
    {
    }
}
