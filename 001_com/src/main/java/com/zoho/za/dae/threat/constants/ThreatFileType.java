package com.zoho.za.dae.threat.constants;

/** Kinds of Threat Analytics update files: a full version, or the changes since the last version. */
public enum ThreatFileType {
    FULL,
    /**
     * A DELTA file assumes the previous version is already loaded.
     */
    DELTA
}
