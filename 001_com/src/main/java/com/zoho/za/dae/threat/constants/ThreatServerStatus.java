package com.zoho.za.dae.threat.constants;

/** Status of a TAXII or Threat Analytics server, stored as its ordinal (columns STATUS, ANALYTICS_SERVER_STATUS). */
public enum ThreatServerStatus {
    IDLE,
    POLLING,
    POLLING_FAILED,
    DISCOVERY_RUNNING,
    DISCOVERY_FAILED,
    DISCOVERY_FAILED_FAILURE,
    DISCOVERY_FAILED_BAD_MESSAGE,
    DISCOVERY_FAILED_UNAUTHORIZED,
    DISCOVERY_FAILED_UNSUPPORTED_MESSAGE,
    DISABLED
}
