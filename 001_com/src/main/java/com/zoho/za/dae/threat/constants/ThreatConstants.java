package com.zoho.za.dae.threat.constants;

import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;

/** Constants of the threat module. */
public final class ThreatConstants {
    /** Server id of the built-in ("creator") feeds in ThreatServers/ThreatFeeds. */
    public static final Long DEFAULT_SERVER_ID = 0L;
    /** Key of the Threat Analytics executor (no ThreatServers row has it). */
    public static final Long THREAT_ANALYTICS_SERVER_ID = -1L;
    /** The one row of ThreatAnalyticsServers. */
    public static final Long THREAT_ANALYTICS_ROW_ID = 1L;
    /** Folder of the threat stores and their settings. */
    public static final String THREAT_BASE_DIR = DAEUtils.daEfolderPath + File.separator + "threat";
    /** Settings of the threat stores (dae.mapdb.*). */
    public static final String DAE_MAPDB_PROPERTIES_FILE_PATH = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "mapdb.properties";
    /** Where the JVM stores persist their trees (Kryo files). */
    public static final String KRYO_BASE_DIR = THREAT_BASE_DIR + File.separator + "kryo";

    private ThreatConstants() {
    }
}
