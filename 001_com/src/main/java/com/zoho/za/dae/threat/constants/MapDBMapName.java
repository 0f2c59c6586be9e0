package com.zoho.za.dae.threat.constants;

/**
 * The MapDB maps of MapDBThreatContent, which names them as {@link MapName} names the stores' trees, plus the
 * Threat Analytics value maps (the two enums cannot be one type: each caller compares with its own constants).
 */
public enum MapDBMapName {
    IP,
    IP_RANGE,
    URL,
    IP_REPUTATION,
    IP_CATEGORIES,
    URLHASH_REPUTATION,
    URLHASH_CATEGORIES,
    WHITELISTED_IP,
    WHITELISTED_DOMAIN,
    WHITELISTED_URL,
    WHITELISTED_CIDR
}
