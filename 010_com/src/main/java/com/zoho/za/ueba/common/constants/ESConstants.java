/*
 * Collects Elasticsearch settings and names: index name prefixes and wildcard patterns for UEBA
 * data, batch sizes, timing values, and the field and term strings used to store anomalies, run
 * aggregations and read log fields.
 */
package com.zoho.za.ueba.common.constants;

public class ESConstants {

    private ESConstants() {}

    /**
     * The default log index prefix is the type name plus an underscore.
     */
    public static final String DEFAULT_LOGINDEX_TYPE = "logs";
    public static final String DEFAULT_LOGINDEX_NAME_PREFIX = "logs_";
    /**
     * Batch sizes as plain counts: 20000 per bulk index buffer, 5000 per bulk search and 10000 per
     * fetch.
     */
    public static final int BULKINDEXBUFFER = 20000;
    public static final int DEFAULT_BULK_SEARCH_SIZE = 5000;
    public static final int DEFAULT_FETCH_SIZE = 10000;
    /**
     * Start delay and repeat interval for the persisted-queue poller, as long values.
     */
    public static final long PERSISTEDQUEUE_POLLER_START_DELAY = 10000L;
    public static final long PERSISTEDQUEUE_POLLER_INTERVAL = 1000L;
    /**
     * 5 * 60 * 1000 gives 300000, which is five minutes if read as milliseconds; the search cache
     * TTL below uses the same figure.
     */
    public static final long INDEX_NAMES_REFRESH_TIME = 5 * 60 * 1000L;
    public static final long DEFAULT_SEARCH_CACHE_TTL = 5 * 60 * 1000L;
    public static final long DEFAULT_GREENSTATUS_TIMEOUT = 30000L;

    /**
     * A value ending in '*' is an index wildcard pattern: 'ueba_anomalies_*' matches every index
     * named 'ueba_anomalies_' plus any suffix, while the plain prefix on the next line carries no
     * wildcard.
     */
    public static final String UEBA_ANOMALIES_INDEX_PREFIX = "ueba_anomalies_*";
    public static final String UEBA_ANOMALIES_PREFIX = "ueba_anomalies_";
    /**
     * The retrain, count and inner model prefixes, like the two seasonal ones below, have no
     * matching wildcard pattern in this class.
     */
    public static final String UEBA_RETRAIN_DATA_PREFIX = "ueba_retraindata_";
    public static final String UEBA_COUNTBASED_DATA_PREFIX = "ueba_countdata_";
    public static final String UEBA_INNERMODEL_IDS_PREFIX = "ueba_innermdlids_";
    public static final String UEBA_ALERT_INDEX_PREFIX = "ueba_alerts_*";
    public static final String UEBA_ALERT_PREFIX = "ueba_alerts_";
    public static final String UEBA_EVENT_DETAILS_PREFIX = "ueba_event_details_";
    public static final String UEBA_EVENT_DETAILS_INDEX_PREFIX = "ueba_event_details_*";
    public static final String UEBA_MONTHLY_INNERMODEL_IDS_PREFIX = "ueba_monthlyseasonalids_";
    public static final String UEBA_DAILY_INNERMODEL_IDS_PREFIX = "ueba_dailyseasonalids_";

    //Constants for UEBA_ANOMALIES serialization
    public static final String TIME = "TIME";
    /**
     * Each value equals its constant's name, so the stored field is spelled the same as the
     * constant.
     */
    public static final String UEBA_SCORE = "UEBA_SCORE";
    public static final String UEBA_ANOMALY_TYPE = "UEBA_ANOMALY_TYPE";
    public static final String UEBA_CATEGORY_ID = "UEBA_CATEGORY_ID";
    public static final String UEBA_SUB_CATEGORY_ID = "UEBA_SUB_CATEGORY_ID";
    public static final String UEBA_SUB_CATEGORY_NAME = "UEBA_SUB_CATEGORY_NAME";
    public static final String UEBA_SUB_CATEGORY_GROUP_ID = "UEBA_SUB_CATEGORY_GROUP_ID";
    public static final String UEBA_ANOMALY_MESSAGE = "UEBA_ANOMALY_MESSAGE";
    public static final String UEBA_PRODUCT_ID = "UEBA_PRODUCT_ID";
    public static final String UEBA_BASE_MODEL_ID = "UEBA_BASE_MODEL_ID";
    public static final String UEBA_INNER_MODEL_ID = "UEBA_INNER_MODEL_ID";
    public static final String UEBA_ENTITY_ID = "UEBA_ENTITY_ID";
    public static final String UEBA_ENTITY_TYPE = "UEBA_ENTITY_TYPE";
    public static final String UEBA_ACTUAL_VALUE = "UEBA_ACTUAL_VALUE";
    public static final String UEBA_EXPECTED_VALUE = "UEBA_EXPECTED_VALUE";
    public static final String UEBA_EVENT_DETAILS = "UEBA_EVENT_DETAILS";
    public static final String UEBA_ANOMALY_TIME = "UEBA_ANOMALY_TIME";
    public static final String UEBA_HOUR_OF_DAY = "UEBA_HOUR_OF_DAY"; //Serializations for ES as hour,day etc
    public static final String UEBA_DAY_OF_WEEK = "UEBA_DAY_OF_WEEK";
    public static final String UEBA_DAY_OF_YEAR = "UEBA_DAY_OF_YEAR";
    public static final String UEBA_SEASONAL_ANOMALY = "UEBA_SEASONAL_ANOMALY";

    //Serializations for Aggregation
    public static final String KEY_STRING = "key";
    /**
     * Unlike the upper-case field names, these aggregation terms are lower case, except the sort
     * directions ASC and DESC.
     */
    public static final String COUNT_STRING = "count";
    public static final String ASC = "ASC";
    public static final String DESC = "DESC";
    public static final String UPDATED = "updated";

    //ES TIME Constants
    public static final String YEAR_STRING = "year";
    public static final String MONTH_STRING = "month";
    public static final String DAY_STRING = "day";
    public static final String HOUR_STRING = "hour";
    public static final String MINUTE_STRING = "minute";
    public static final String SECOND_STRING = "second";

    //Serializations for Constant Value Extraction
    public static final String HOSTID = "HOSTID";
    /**
     * Log field names; each value equals its constant's name.
     */
    public static final String IENAME = "IENAME";
    public static final String EVENTNAME = "EVENTNAME";
    public static final String SEVERITY = "SEVERITY";
    public static final String HOSTTYPE = "HOSTTYPE";
    public static final String MSGFIELD = "MSGFIELD";
    public static final String TZDIFF = "TZDIFF";
    public static final String DATE = "DATE";

    /**
     * WINDOWS holds mixed-case 'Windows', while the two anomaly labels below repeat their constant
     * names.
     */
    public static final String WINDOWS = "Windows";
    public static final String MONTHLY_ANOMALY = "MONTHLY_ANOMALY";
    public static final String DAILY_ANOMALY = "DAILY_ANOMALY";

}
