/*
 * Takes the user already authenticated on the request and sets up session attributes and cookies
 * that carry the user's account ids. init reads the CAS settings from filter init parameters.
 * doFilter optionally wraps the request in the CAS client wrapper, normalises the name, stores it
 * under CAS_FILTER_USER and calls initHotOA. initHotOA reads the account ids from systemUsers and
 * writes them to cookies and the session together with an AuthToken. getAuthenticatedUser,
 * getService and getValidateURL validate a CAS service ticket through the CAS client's
 * ProxyTicketValidator and check any proxy chain against the configured proxies.
 */
package com.fensalor.portal.sso.sw;

import edu.yale.its.tp.cas.client.ProxyTicketValidator;
import edu.yale.its.tp.cas.client.Util;
import edu.yale.its.tp.cas.client.filter.CASFilterRequestWrapper;

import hotlong.hotkm.base.AuthToken;
import hotlong.hotkm.base.HotKMGlobals;
import hotlong.hotkm.base.Log;
import hotlong.hotkm.base.database.ConnectionManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HotOACASFilter implements Filter {

    /**
     * Session attribute key under which doFilter stores the normalised user name.
     */
    public static final String CAS_FILTER_USER = "hotlong.cas.user";

    /**
     * Set once in init from filter parameters; casLogin falls back to "/cas/login", and the other
     * string settings stay null when their parameter is absent.
     */
    private String casLogin = null;

    private String casValidate = null;

    private String casAuthorizedProxy = null;

    private String casServiceUrl = null;

    private String casRenew = null;

    private String casServerName = null;

    private boolean wrapRequest;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config) throws ServletException {
        casLogin = config.getInitParameter("hotlong.cas.loginUrl");
        if (casLogin == null) {
            casLogin = "/cas/login";
        }
        casValidate = config.getInitParameter("hotlong.cas.validateUrl");
        casServiceUrl = config.getInitParameter("hotlong.cas.serviceUrl");
        casAuthorizedProxy = config.getInitParameter("hotlong.cas.authorizedProxy");
        casRenew = config.getInitParameter("hotlong.cas.renew");
        casServerName = config.getInitParameter("hotlong.cas.serverName");
        // Boolean.valueOf is true only for "true" in any letter case, so a missing parameter
        // leaves wrapping off.
        wrapRequest = Boolean.valueOf(config.getInitParameter("hotlong.cas.wrapRequest"));
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain fc) throws ServletException, IOException {
        ServletRequest requestToUse = request;
        if (!(requestToUse instanceof HttpServletRequest)
                || !(response instanceof HttpServletResponse)) {
            throw new ServletException(
                    "CASFilter protects only HTTP resources");
        }

        // When wrapping is on, the remote user below is read from the wrapped request rather than
        // from the original one.
        if (wrapRequest) {
            requestToUse = new CASFilterRequestWrapper((HttpServletRequest) requestToUse);
        }

        // HotOA Portal单点登录
        HttpServletRequest httpRequest = (HttpServletRequest) requestToUse;
        String remoteUser = httpRequest.getRemoteUser();
        // Same rule as the other filters: "admin" in any letter case becomes "Administrator", and
        // any other name is upper-cased.
        if (remoteUser != null)
            remoteUser = remoteUser.toLowerCase().equals("admin") ? "Administrator" : remoteUser.toUpperCase();

        HttpSession session = httpRequest.getSession();
        String sessionUserName = (String) session.getAttribute("hotoa.username");
        // For a known user the session attributes and cookies are written before the chain runs,
        // and the return ends the method here.
        if (remoteUser != null) {
            session.setAttribute(CAS_FILTER_USER, remoteUser);
            initHotOA(remoteUser, httpRequest,
                    (HttpServletResponse) response);
            fc.doFilter(requestToUse, response);
            return;
        }

        // A request with no remote user ends in a ServletException and never reaches the chain.
        if (remoteUser == null) {
            throw new ServletException(
                    "Unexpected CAS authentication error");
        }
        if (session != null) {
            session.setAttribute(CAS_FILTER_USER, remoteUser);
            initHotOA(remoteUser, httpRequest, (HttpServletResponse) response);
        }
        fc.doFilter(requestToUse, response);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        // nothing to do
    }

    /**
     * Validates the "ticket" request parameter against casValidate, using the service URL and
     * renew setting. If casValidate was not configured, it is built from the first request and
     * kept in the field. A ServletException is thrown on failed authentication, or on a proxied
     * ticket when no authorised proxies are configured. It is also thrown when the first proxy in
     * the list is not one of them. Parser and I/O errors are wrapped in ServletException, and for
     * SAX errors the raw server response is appended.
     */
    private String getAuthenticatedUser(HttpServletRequest request)
            throws ServletException
    {
        // set up the URL for validation
        if (casValidate == null) {
            casValidate = getValidateURL(request);
        }

        // make up the connector
        ProxyTicketValidator pv = null;
        try {

            pv = new ProxyTicketValidator();
            pv.setCasValidateUrl(casValidate);
            pv.setServiceTicket(request.getParameter("ticket"));
            pv.setService(getService(request));
            // Boolean.valueOf(null) is false, so renew stays off unless the parameter is "true".
            pv.setRenew(Boolean.valueOf(casRenew));

            pv.validate();

            // check the validation result
            if (!pv.isAuthenticationSuccesful()) {
                throw new ServletException(
                        "CAS authentication error: "+pv.getErrorCode()+": "+pv.getErrorMessage());
            }

            // if there are proxies, make sure you are allowed these
            if (pv.getProxyList().size() != 0) {
                if (casAuthorizedProxy == null) {
                    throw new ServletException(
                            "this page does not accept proxied tickets");
                } else {
                    boolean authorized = false;
                    // Only the first entry of the proxy list is checked. The configured value is
                    // split on whitespace, so "a b" accepts the two proxies "a" and "b".
                    String proxy = (String) pv.getProxyList().get(0);
                    StringTokenizer casProxies = new StringTokenizer(
                            casAuthorizedProxy);
                    while (casProxies.hasMoreTokens()) {
                        if (proxy.equals(casProxies.nextToken())) {
                            authorized = true;
                            break;
                        }
                    }
                    if (!authorized) {
                        throw new ServletException(
                                "unauthorized top-level proxy: '"
                                        + pv.getProxyList().get(0) + "'");
                    }
                }
            }
            return pv.getUser();

        } catch (SAXException ex) {
            // The raw response can be read only if the validator was created before the parse
            // error.
            String xmlResponse = "";
            if (pv != null) {
                xmlResponse = pv.getResponse();
            }
            throw new ServletException(ex + " " + xmlResponse);
        } catch (ParserConfigurationException ex) {
            throw new ServletException(ex);
        } catch (IOException ex) {
            throw new ServletException(ex);
        }
    }

    private static String getValidateURL(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":"
                + request.getServerPort() + "/cas/proxyValidate";
    }

    private String getService(HttpServletRequest request)
            throws ServletException {
        // A configured service URL is URL-encoded with the platform default charset; otherwise the
        // CAS client derives the service from the request and casServerName.
        if (casServiceUrl != null) {
            return URLEncoder.encode(casServiceUrl);
        }
        return Util.getService(request, casServerName);
    }

    /**
     * 在response里放入Cookie对象
     */
    private static Cookie setCookie(String name, String value,
                                    HttpServletResponse response) {
        // Creates a browser-session cookie for path "/". The domain is set only when the
        // hotoa.domain property is present, which lets the cookie be sent to other hosts in that
        // domain.
        Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        if (HotKMGlobals.getHotKMProperty("hotoa.domain") != null)
            cookie.setDomain(HotKMGlobals.getHotKMProperty("hotoa.domain"));
        response.addCookie(cookie);
        return cookie;
    }

    /**
     * 从HttpServletRequest类中获取指定名称的Cookie
     */
    private static String getCookie(String name, HttpServletRequest request) {
        // Returns the value of the first cookie whose name matches exactly, and null when the name
        // is null, the request has no cookies or nothing matches.
        if (name == null)
            return null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (name.equals(cookies[i].getName())) {
                    return cookies[i].getValue();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Inner AuthToken that holds only a user id; id -1 marks the token as anonymous, and that is
     * the id initHotOA uses when no account is found.
     */
    public final class FakeAuthToken implements AuthToken {

        private static final long serialVersionUID = 1L;

        private long userID;

        public FakeAuthToken(long userID) {
            this.userID = userID;
        }

        public long getUserID() {
            return this.userID;
        }

        public boolean isAnonymous() {
            if (this.userID == -1L)
                return true;
            return false;
        }
    }

    /**
     * Looks up aspID and userID for the user name, using only the first row that matches. On
     * Oracle the match ignores letter case through upper(); on other databases it must be exact.
     * If no row matches or the query fails, userID stays -1 and aspID stays 0. The SQL error is
     * logged and not rethrown, so the cookies and session attributes are still written with those
     * defaults.
     */
    private void initHotOA(String userName, HttpServletRequest request,
                           HttpServletResponse response) {
        if (userName == null) {
            return;
        }

        // 这里要求userName和HotOA中的帐号相同才行
        long userID = -1;
        long aspID = 0;

        Connection con = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        try {
            con = ConnectionManager.getConnection();
            if (ConnectionManager.DatabaseType.ORACLE == ConnectionManager
                    .getDatabaseType()) {
                psmt = con
                        .prepareStatement("SELECT aspID, userID FROM systemUsers WHERE upper(userName)=?");
                psmt.setString(1, userName.toUpperCase());
            } else {
                psmt = con
                        .prepareStatement("SELECT aspID, userID FROM systemUsers WHERE userName = ?");
                psmt.setString(1, userName);
            }
            rs = psmt.executeQuery();
            if (rs.next()) {
                aspID = rs.getLong(1);
                userID = rs.getLong(2);
            }
        } catch (SQLException e) {
            Log.error(e);
        } finally {
            // Runs on success and on SQL failure, so the result set, statement and connection are
            // closed either way.
            ConnectionManager.closeConnection(rs, psmt, con);
        }
        AuthToken authToken = new FakeAuthToken(userID);

        // Each of the three values goes into a cookie through setCookie and is mirrored as a
        // string session attribute.
        setCookie("HOTOA.ASPID", String.valueOf(aspID), response);
        setCookie("HOTOA.USERID", String.valueOf(userID), response);
        setCookie("HOTOA.USERNAME", userName, response);
        request.getSession().setAttribute("hotoa.aspid", String.valueOf(aspID));
        request.getSession().setAttribute("hotoa.userid",
                String.valueOf(userID));
        request.getSession().setAttribute("hotoa.username", userName);
        // The same token object is stored under both auth-token keys.
        request.getSession().setAttribute("hotkm.authToken", authToken);
        request.getSession().setAttribute("hotkm.admin.authToken", authToken);
        request.getSession().setAttribute("HOTOAFRAMEWORK", "0");
    }
}
