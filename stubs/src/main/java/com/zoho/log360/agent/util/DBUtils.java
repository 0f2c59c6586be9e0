// Stand-in for the maker's Log360 agent framework (DBUtils): no registry serves it.
package com.zoho.log360.agent.util;

/** The refresh token of the cloud threat-analytics account the agent signed in with (setting threat.refresh.token), or null. */
public final class DBUtils {
    private DBUtils() {
    }

    public static String getThreatAuthToken() {
        String token = AgentUtils.getProperty("threat.refresh.token");
        return token == null || token.isEmpty() ? null : token;
    }
}
