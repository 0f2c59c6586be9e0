// Stand-in for the maker's web security filter (SecurityFilter): no registry serves it.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
 * The request filter. Init parameters: {@code provider}, a {@link DefaultSecurityProvider} class (default that
 * class); {@code param-rules}, the static rules as properties lines {@code name=type,minOcc,maxOcc,minLen,maxLen[,regex]}.
 * Per request: (1) CSRF, double submit: a request other than GET/HEAD/OPTIONS must send the value of the token
 * cookie in the token parameter or header ({@link SecurityUtil}), else 403; a request without the cookie gets a new
 * one. (2) Every other parameter must obey its static rule or, for a dynamic one, the provider's rule, else 400.
 * At start it makes sure of the system property {@code com.adventnet.iam.secretkey} (16 characters, an AES-128 key
 * for the application), kept in {@code ${server.home}/conf/iam-secret.key} so it survives restarts.
 */
public class SecurityFilter implements Filter {
    static final String SECRET_KEY_PROPERTY = "com.adventnet.iam.secretkey";
    private static final SecureRandom RANDOM = new SecureRandom();
    private DefaultSecurityProvider provider;
    private Map<String, ParameterRule> staticRules;

    @Override
    public void init(FilterConfig config) throws ServletException {
        try {
            String cls = config.getInitParameter("provider");
            provider = cls == null || cls.trim().isEmpty() ? new DefaultSecurityProvider()
                    : (DefaultSecurityProvider) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
            Map<String, ParameterRule> rules = new HashMap<>();
            String spec = config.getInitParameter("param-rules");
            if (spec != null) {
                Properties p = new Properties();
                p.load(new StringReader(spec));
                for (String name : p.stringPropertyNames()) {
                    rules.put(name, ParameterRule.parse(name, p.getProperty(name)));
                }
            }
            staticRules = Collections.unmodifiableMap(rules);
            ensureSecretKey();
        } catch (Exception e) {
            throw new ServletException("Security filter setup failed: " + e, e);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request, staticRules);
        request.setAttribute(SecurityRequestWrapper.ATTRIBUTE, wrapper);

        String cookieName = SecurityUtil.getCSRFCookieName(request);
        String token = null;
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if (cookieName.equals(c.getName())) {
                    token = c.getValue();
                }
            }
        }
        String method = request.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method) && !"OPTIONS".equals(method)) {
            String paramName = SecurityUtil.getCSRFParamName(request);
            String sent = request.getHeader(paramName) != null ? request.getHeader(paramName) : request.getParameter(paramName);
            if (token == null || sent == null || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), sent.getBytes(StandardCharsets.UTF_8))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid CSRF token");
                return;
            }
        }
        if (token == null) {
            Cookie c = new Cookie(cookieName, randomToken(32));
            c.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
            c.setSecure(request.isSecure());
            response.addCookie(c);
        }

        String error = checkParameters(wrapper, SecurityUtil.getCSRFParamName(request));
        if (error != null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
            return;
        }
        chain.doFilter(wrapper, response);
    }

    private String checkParameters(SecurityRequestWrapper wrapper, String csrfParam) {
        Map<String, ParameterRule> rules = new LinkedHashMap<>(staticRules);
        List<ParameterRule> dynamic = provider.getDynamicParameterRules(wrapper);
        if (dynamic != null) {
            for (ParameterRule r : dynamic) {
                rules.putIfAbsent(r.getParamName(), r);
            }
        }
        for (Enumeration<String> e = wrapper.getParameterNames(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            ParameterRule rule = rules.get(name);
            if (rule == null && !name.equals(csrfParam)) {
                return "parameter " + name + " is not allowed";
            }
        }
        for (ParameterRule rule : rules.values()) {
            String error = rule.validate(wrapper.getParameterValues(rule.getParamName()));
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    private static synchronized void ensureSecretKey() throws IOException {
        if (System.getProperty(SECRET_KEY_PROPERTY) != null) {
            return;
        }
        File file = new File(new File(System.getProperty("server.home", "."), "conf"), "iam-secret.key");
        String key = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim() : "";
        if (key.length() != 16) {
            key = randomToken(16);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), key.getBytes(StandardCharsets.US_ASCII));
        }
        System.setProperty(SECRET_KEY_PROPERTY, key);
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    @Override
    public void destroy() {
    }
}
