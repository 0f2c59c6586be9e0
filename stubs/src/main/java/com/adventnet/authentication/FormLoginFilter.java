// Stand-in for the maker's login realm (FormLoginFilter): no registry serves it.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Form login: a POST to {@code .../j_security_check} with {@code j_username}, {@code j_password} and optionally
 * {@code domainName} signs in ({@link AuthUtil#login}) and is redirected to the webapp's root, or answered 401.
 * Every other request runs with the session's credential bound to its thread (none when not signed in); a signed-in
 * request goes on wrapped, its user principal and remote user the session's login name, as a container's form login gives.
 * After a sign-in, the product's role set-up (the class of the init-param {@code roles-class}, when given) runs its
 * {@code setRoles(session, domainName, loginId)} on the new session.
 */
public class FormLoginFilter implements Filter {
    private String rolesClass;

    @Override
    public void init(FilterConfig config) {
        rolesClass = config.getInitParameter("roles-class");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            if (request.getRequestURI().endsWith("/j_security_check") && "POST".equals(request.getMethod())) {
                Credential c = AuthUtil.login(request, request.getParameter("j_username"), request.getParameter("j_password"),
                        request.getParameter("domainName"));
                if (c == null) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid login name or password");
                } else {
                    setRoles(request.getSession(), c);
                    response.sendRedirect(request.getContextPath() + "/");
                }
                return;
            }
            HttpSession session = request.getSession(false);
            if (session != null && session.getAttribute("USER_ID") instanceof Long) {
                String loginName = (String) session.getAttribute("LOGIN_NAME");
                AuthUtil.setUserCredential(new Credential((Long) session.getAttribute("USER_ID"),
                        (Long) session.getAttribute("LOGIN_ID"), loginName, (String) session.getAttribute("DOMAIN_NAME")));
                request = new HttpServletRequestWrapper(request) {
                    @Override
                    public Principal getUserPrincipal() {
                        return () -> loginName;
                    }

                    @Override
                    public String getRemoteUser() {
                        return loginName;
                    }
                };
            }
            chain.doFilter(request, response);
        } catch (com.adventnet.persistence.DataAccessException e) {
            throw new ServletException(e);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    private void setRoles(HttpSession session, Credential c) throws ServletException {
        if (rolesClass == null || rolesClass.trim().isEmpty()) {
            return;
        }
        try {
            Class<?> cls = Class.forName(rolesClass.trim(), true, Thread.currentThread().getContextClassLoader());
            cls.getMethod("setRoles", HttpSession.class, String.class, Long.class)
                    .invoke(cls.getDeclaredConstructor().newInstance(), session, c.getDomainName(), c.getLoginId());
        } catch (ReflectiveOperationException e) {
            throw new ServletException("Cannot set the roles of the session with " + rolesClass, e);
        }
    }

    @Override
    public void destroy() {
    }
}
