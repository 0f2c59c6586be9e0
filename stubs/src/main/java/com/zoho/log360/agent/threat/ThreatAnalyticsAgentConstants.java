// Stand-in for the maker's Log360 agent framework (ThreatAnalyticsAgentConstants): no registry serves it.
package com.zoho.log360.agent.threat;

import com.zoho.log360.agent.util.AgentUtils;

/** Addresses of the cloud threat-analytics server (below the setting log360.host.url) and the charset of its file parts. */
public final class ThreatAnalyticsAgentConstants {
    /** Charset that carries the bytes of the update file parts as text one to one. */
    public static final String INTERMEDIATE_CHARSET = "ISO-8859-1";

    private ThreatAnalyticsAgentConstants() {
    }

    /** Meta and update files of the IP/URL feeds. */
    public static String getThreatAnalyticsUri() {
        return AgentUtils.getProperty("log360.host.url") + "/threatAnalytics/feeds";
    }

    /** Look-ups (pop-up data) and the connection test. */
    public static String getThreatAnalyticsDynamicUri() {
        return AgentUtils.getProperty("log360.host.url") + "/threatAnalytics/dynamic";
    }
}
