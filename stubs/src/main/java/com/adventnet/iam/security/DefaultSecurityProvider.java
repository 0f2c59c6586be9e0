// Stand-in for the maker's web security filter (DefaultSecurityProvider): no registry serves it.
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's hook into {@link SecurityFilter}: for each request the filter asks it for the rules of the
 * request's dynamic parameters (those no static rule names, {@link SecurityRequestWrapper#getDynamicParamNames}).
 * A dynamic parameter left without a rule is refused. This default gives none.
 */
public class DefaultSecurityProvider {

    public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
        return Collections.emptyList();
    }
}
