package com.zoho.za.dae.threat.constants;

/** Kinds of threat indicators. */
public enum ThreatFeedType {
    IP,
    DOMAIN,
    URL,
    CIDR
}
