package com.zoho.za.dae.threat.constants;

/**
 * Kinds of threat trees of the stores: a server's (or a Threat Analytics version's) sets of IPs and URLs/domains,
 * its IP ranges, and the whitelists ({@code "WHITELISTED_" + ThreatFeedType}).
 */
public enum MapName {
    IP,
    IP_RANGE,
    URL,
    WHITELISTED_IP,
    WHITELISTED_DOMAIN,
    WHITELISTED_URL,
    WHITELISTED_CIDR
}
