package com.zoho.za.dae.threat.config;

import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.threat.constants.ThreatConstants;

import java.io.File;

/**
 * Settings of the threat stores: the files under the DAE's threat folder, and the tuning read from
 * {@link ThreatConstants#DAE_MAPDB_PROPERTIES_FILE_PATH} (a setting absent there takes its default).
 */
public final class ThreatConfigInfo {
    private ThreatConfigInfo() {
    }

    private static long getLong(String key, long defaultValue) {
        try {
            String value = PropertiesHandler.getPropertyValue(ThreatConstants.DAE_MAPDB_PROPERTIES_FILE_PATH, key);
            return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static File getFolder(String name) {
        File folder = new File(ThreatConstants.THREAT_BASE_DIR, name);
        folder.mkdirs();
        return folder;
    }

    public static String getThreatStorePath() {
        return new File(getFolder("store"), "threatstore.db").getPath();
    }

    public static String getThreatStoreBackupFilePath() {
        return new File(getFolder("store"), "threatstore.db.bak").getPath();
    }

    public static String getLogStorePath() {
        return new File(getFolder("store"), "logstore.db").getPath();
    }

    public static String getLogStoreBackupFilePath() {
        return new File(getFolder("store"), "logstore.db.bak").getPath();
    }

    public static File getKryoStoragePathFile() {
        File folder = new File(ThreatConstants.KRYO_BASE_DIR);
        folder.mkdirs();
        return folder;
    }

    public static File getThreatAnalyticsTemporaryDirectory() {
        return getFolder("temp");
    }

    /** Delay between two compaction checks of the stores, in ms. */
    public static long getDefaultMapdbCompactTimeperiod() {
        return getLong("dae.mapdb.compact.timeperiod", 3600000L);
    }

    /** Removed entries after which a store is compacted. */
    public static long getDefaultMapdbCompactMinRemovedEntries() {
        return getLong("dae.mapdb.compact.minRemovedEntries", 100000L);
    }

    /** Time after which the TAXII servers are discovered again, in ms. */
    public static long getDefaultReDiscoverTimePeriod() {
        return getLong("dae.threat.rediscover.timeperiod", 86400000L);
    }

    /** Threat Analytics indicators of this reputation or lower are kept as malicious. */
    public static Long getMinTrustworthyReputation() {
        return getLong("dae.threat.minTrustworthyReputation", 40L);
    }
}
