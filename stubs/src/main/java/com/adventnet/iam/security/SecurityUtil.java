// Stand-in for the maker's web security filter (SecurityUtil): no registry serves it.
package com.adventnet.iam.security;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Names of the CSRF token's cookie and request parameter (the page reads the cookie and sends its value back in the
 * parameter, or in a header of that name); set by the webapp's context parameters {@code csrf-cookie-name} and
 * {@code csrf-param-name}, else {@code csrfcookie} and {@code csrfparam}.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static String getCSRFCookieName(HttpServletRequest request) {
        return contextParam(request, "csrf-cookie-name", "csrfcookie");
    }

    public static String getCSRFParamName(HttpServletRequest request) {
        return contextParam(request, "csrf-param-name", "csrfparam");
    }

    private static String contextParam(HttpServletRequest request, String name, String def) {
        ServletContext ctx = request == null ? null : request.getServletContext();
        String v = ctx == null ? null : ctx.getInitParameter(name);
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }
}
