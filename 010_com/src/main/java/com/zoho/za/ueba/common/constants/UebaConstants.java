/*
 * Groups product-wide constants: the product time zone, database type names, and plain int codes
 * for anomaly kinds, algorithms, encodings, priorities, entity and pattern categories, and status
 * values.
 */
package com.zoho.za.ueba.common.constants;

import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.time.ZoneId;

public class UebaConstants 
{
    private UebaConstants(){}
    /**
     * Built once at class initialization from DateTimeUtil.getTimeZoneId(); ZoneId.of throws if
     * that string is not a valid zone ID, which fails initialization of the whole class.
     */
    public static final ZoneId PRODUCT_ZONE_ID=ZoneId.of(DateTimeUtil.getTimeZoneId());
    public static final String POSTGRES_DB          ="postgres";
    public static final String MSSQL_DB             ="mssql";
    public static final String MYSQL_DB             ="mysql";

    /**
     * Anomaly kinds and algorithm IDs both start at 0 and share values, so an int alone does not
     * say which set it came from.
     */
    public static final int NON_ML_ANOMALY          = 0;
    public static final int TIME_BASED_ANOMALY      = 1;
    public static final int COUNT_BASED_ANOMALY     = 2;
    public static final int PATTERN_BASED_ANOMALY   = 3;
    public static final int NONML_ALGORITHM_ID      = 0;
    public static final int RPCA_ALGORITHM_ID       = 1;
    public static final int MARKOV_CHAIN_ALGORITHM_ID = 2;
    public static final int EMA_ALGORITHM_ID        = 3;

    public static final int ENCODING_NULL           = 0;
    public static final int ENCODING_TIME           = 1;
    public static final int ENCODING_TIME_PROCESS   = 2;
    public static final int ENCODING_TIME_EVENT     = 3;
    public static final int ENTITY_TYPE_USER        = 0;
    /**
     * Priority codes run from 0 (none) to 4, with a smaller non-zero number meaning a higher
     * priority.
     */
    public static final int PRIORITY_NULL           = 0;
    public static final int PRIORITY_HIGH           = 1;
    public static final int PRIORITY_MEDIUM         = 2;
    public static final int PRIORITY_LOW            = 3;
    public static final int PRIORITY_VERY_LOW       = 4;
    public static final double MINIMUM_SCORE        = 0.2;
    /**
     * These four codes form one sequence, 0 to 3, across user, entity and pattern categories.
     */
    public static final int USER_BASED = 0;
    public static final int ENTITY_BASED = 1;
    public static final int PATTERN_MISMATCH = 2;
    public static final int PATTERN_RARE = 3;

    public static final long ELA_ES_SCROLL_TIME = 1L;
    /**
     * Boxed Long, so compare it to other Long values with equals rather than ==.
     */
    public static final Long INVALID_LOGIN_ID = -1L;
    public static final int CLOSED = 0;
    public static final int OPEN = 1;
    public static final int IN_PROGRESS = 2;
}
