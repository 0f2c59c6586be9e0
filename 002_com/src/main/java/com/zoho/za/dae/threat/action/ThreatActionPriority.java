/*
 * Categories of threat action that executors are asked to stop by.
 */
package com.zoho.za.dae.threat.action;

public enum ThreatActionPriority {
    POLL,
    CONFIG,
}
