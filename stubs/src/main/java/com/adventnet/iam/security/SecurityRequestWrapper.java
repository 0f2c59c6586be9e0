// Stand-in for the maker's web security filter (SecurityRequestWrapper): no registry serves it.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as {@link SecurityFilter} passes it on: knows the static parameter rules, so it can tell the request's
 * dynamic parameters, and answers a static rule's default for an absent parameter. Parts (multipart uploads) and
 * everything else come from the wrapped request.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {
    static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();
    private final Map<String, ParameterRule> staticRules;

    SecurityRequestWrapper(HttpServletRequest request, Map<String, ParameterRule> staticRules) {
        super(request);
        this.staticRules = staticRules;
    }

    /** The filter's wrapper of this request (found through wrappers and the request attribute), else a new one with no static rules. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        ServletRequest r = request;
        while (r != null) {
            if (r instanceof SecurityRequestWrapper) {
                return (SecurityRequestWrapper) r;
            }
            r = r instanceof ServletRequestWrapper ? ((ServletRequestWrapper) r).getRequest() : null;
        }
        Object a = request.getAttribute(ATTRIBUTE);
        return a instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) a
                : new SecurityRequestWrapper(request, Collections.emptyMap());
    }

    /** The names of the request's parameters that no static rule names, in request order. */
    public List<String> getDynamicParamNames() {
        List<String> names = new ArrayList<>();
        for (Enumeration<String> e = getParameterNames(); e.hasMoreElements(); ) {
            String n = e.nextElement();
            if (!staticRules.containsKey(n)) {
                names.add(n);
            }
        }
        return names;
    }

    @Override
    public String getParameter(String name) {
        String v = super.getParameter(name);
        ParameterRule rule = v == null ? staticRules.get(name) : null;
        return rule == null ? v : rule.getDefaultValue();
    }
}
