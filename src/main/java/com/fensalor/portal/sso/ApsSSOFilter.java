/*
 * Turns the user already authenticated by the container into a portal security subject on each
 * request. doFilter normalises the remote user name and looks the user up through the portal's
 * UserManager. commitSubject builds a read-only Subject from that user, using hasRole so that two
 * default roles are added only when they are missing. The subject is bound to the session and to
 * the current RequestContext, and a user-name cookie is set before the chain runs. A blank user
 * name, or any exception along the way, redirects to login.jsp and the chain never runs.
 */
package com.fensalor.portal.sso;

import com.fensalor.portal.util.ConfigurationUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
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

import org.apache.commons.lang.StringUtils;
import org.apache.jetspeed.Jetspeed;
import org.apache.jetspeed.request.RequestContext;
import org.apache.jetspeed.security.Role;
import org.apache.jetspeed.security.SubjectHelper;
import org.apache.jetspeed.security.User;
import org.apache.jetspeed.security.UserManager;
import org.apache.jetspeed.security.UserSubjectPrincipal;
import org.apache.jetspeed.security.impl.RoleImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Portal 单点登录过滤器
 */
public class ApsSSOFilter implements Filter {

    /**
     * Role name that commitSubject adds to every subject it builds if the user does not already
     * have it, alongside ConfigurationUtil.defaultUserRole.
     */
    private String portalUserRole = "portal-user";

    private static Logger log = LoggerFactory.getLogger(ApsSSOFilter.class);

    /*
    * (non-Javadoc)
    *
    * @see javax.servlet.Filter#destroy()
    */
    public void destroy() {
    }

    /*
    * (non-Javadoc)
    *
    * @see
    * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
    * javax.servlet.ServletResponse, javax.servlet.FilterChain)
    */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException
            , ServletException {

        HttpSession session = null;
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        try {
            // getSession() creates a session when none exists, so there is always a place to store
            // the subject.
            session = request.getSession();
            // 客户端发起的请求已经单点登录成功 在session设置portal用户信息 进行授权认证
            String remoteUser = StringUtils.defaultString(request.getRemoteUser());

            // A null remote user was turned into "" just above and is caught by the blank check
            // below. Only "admin" in any letter case stays lower case; every other name is
            // upper-cased, e.g. "Admin" gives "admin" and "jsmith" gives "JSMITH".
            if (remoteUser.toLowerCase().equals("admin")) {
                remoteUser = "admin";
            } else {
                remoteUser = remoteUser.toUpperCase();
            }

            // An empty name means there is no authenticated user, so the request goes to login.jsp
            // without running the chain.
            if (StringUtils.isNotBlank(remoteUser)) {
                // 根据单点登录用户名 获取用户Portal信息
                UserManager ums = (UserManager) Jetspeed.getComponentManager()
                        .getComponent(UserManager.class);
                User user = ums.getUser(remoteUser);

                Subject subject = new Subject();
                // The start time is read only when debug logging is on, so the timing costs
                // nothing otherwise.
                long currentTimeMillis=0;
                if(log.isDebugEnabled())
                    currentTimeMillis=System.currentTimeMillis();
                // 从用户Portal信息中获取到subject 再将subject 和session绑定
                commitSubject(subject, ums.getSubject(user));
                if (log.isDebugEnabled())
                    log.debug("-----commitSubject  times="+(System.currentTimeMillis()-currentTimeMillis)+" userName="+remoteUser);
                // The same subject is bound to the session under this key and, further down, to
                // the request context, but only when one was stored as a request attribute.
                session.setAttribute("org.apache.jetspeed.security.subject",
                        subject);
                RequestContext context = (RequestContext) request
                        .getAttribute(RequestContext.class.getName());
                if (context != null) {
                    context.setSubject(subject);
                }

                // HotOA门户单点登录
                Cookie cookie = new Cookie("HOTOA.USERNAME", (remoteUser
                        .toLowerCase().equals("admin")) ? "Administrator" : remoteUser);
                // Path "/" sends the cookie to every path on the host, and max age -1 keeps it
                // only for the browser session; its value is "Administrator" for admin and the
                // upper-cased name otherwise.
                cookie.setPath("/");
                cookie.setMaxAge(-1);
                response.addCookie(cookie);

            } else {
                response.sendRedirect("login.jsp");
                return;
            }
        } catch (Exception e) {
            // Any failure in the lookup or while building the subject lands here; the return stops
            // the chain from running with a partly set-up session.
            log.error("单点登录处理用户身份信息失败",e);
            response.sendRedirect("login.jsp");
            return;
        }
        // Reached only after the subject is bound and the cookie is added.
        chain.doFilter(servletRequest, servletResponse);

    }


    /*
	 * (non-Javadoc)
	 *
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
    public void init(FilterConfig filterConfig) throws ServletException {


    }


    /**
     * Copies into s the user subject principal, the user principal and every role principal from
     * the portal subject. It then adds portalUserRole and the configured default role as new
     * RoleImpl principals only where hasRole reports them missing, so neither is duplicated. s is
     * made read-only at the end, so its principals cannot be changed after this call.
     */
    protected void commitSubject(final Subject s, Subject jetspeedSubject) {

        //Set user principal
        s.getPrincipals().add(
                SubjectHelper.getPrincipal(jetspeedSubject, UserSubjectPrincipal.class));

        // Set user
        s.getPrincipals().add(SubjectHelper.getPrincipal(jetspeedSubject, User.class));

        // Set user roles
        s.getPrincipals().addAll(SubjectHelper.getPrincipals(jetspeedSubject, Role.class));

        // Add the default roles the user does not have yet
        List<Boolean> hasRole = hasRole(s,portalUserRole,ConfigurationUtil.defaultUserRole);
        if (!hasRole.get(0))
            s.getPrincipals().add(
                    new RoleImpl(portalUserRole));
        if (!hasRole.get(1))
            s.getPrincipals().add(
                    new RoleImpl(ConfigurationUtil.defaultUserRole));

        s.setReadOnly();
    }

    /**
     * Both flags start false and are only ever set to true, so one pass over the role principals
     * decides both. For example, roles {portal-user, x} give [true, false].
     */
    private List<Boolean> hasRole(Subject subject, String portalUserRole,String defaultUserRole) {
        //0 index portalUserRole  1 index defaultUserRole
        List<Boolean> result = new ArrayList<Boolean>(2);
        result.add(false);
        result.add(false);
        for (Principal p : SubjectHelper.getPrincipals(subject, Role.class)) {
            if (portalUserRole.equals(p.getName()))
                result.set(0,true);
            if (defaultUserRole.equals(p.getName()))
                result.set(1,true);
        }
        return result;
    }

}
