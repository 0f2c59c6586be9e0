/*
 * Gathers fixed names and codes for alerts: record field keys, alert table names, status words,
 * and three alert types, each given as a number, a display name and a key string.
 */
package com.zoho.za.ueba.common.constants;

public class AlertConstants {

    private AlertConstants() {}

	/**
	 * Numeric cap on a threshold interval; no unit is attached to it in this class.
	 */
	public static final int MAX_THRESHOLD_INTERVAL_TIME = 99;
	/**
	 * From here through FAILURE each value equals its constant's name, except the two table names,
	 * which use mixed case.
	 */
	public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID";
	public static final String ALERT_PROFILE_NAME = "ALERT_PROFILE_NAME";
	public static final String ALERT_ID = "ALERT_ID";
	public static final String ALERT_SEVERITY = "ALERT_SEVERITY";
	public static final String ALERT_GENERATED_TIME = "ALERT_GENERATED_TIME";
	public static final String ALERT_MESSAGE = "ALERT_MESSAGE";
	public static final String ALERT_MESSAGE_KEYS = "ALERT_MESSAGE_KEYS";
	public static final String ALERT_TYPE = "ALERT_TYPE";
	public static final String IS_THRESHOLD_ALERT = "IS_THRESHOLD_ALERT";
	public static final String THRESHOLD_ANOMALY_IDS = "THRESHOLD_ANOMALY_IDS";
	public static final String THRESHOLD_COUNT = "THRESHOLD_COUNT";
	public static final String THRESHOLD_INTERVAL = "THRESHOLD_INTERVAL";
	public static final String ASSIGNED_TO_ID = "ASSIGNED_TO_ID";
	public static final String ASSIGNED_TO_NAME = "ASSIGNED_TO_NAME";
	public static final String THRESHOLD_RISK_SCORE = "THRESHOLD_RISK_SCORE";
	public static final String IS_MAIL_ACTION_CONFIGURED = "IS_MAIL_ACTION_CONFIGURED";
	public static final String ALERT_STATUS = "ALERT_STATUS";
	public static final String NOTES = "NOTES";
	public static final String NOTE_ID = "NOTE_ID";
	public static final String NOTE = "NOTE";
	public static final String TIME_OF_NOTE = "TIME_OF_NOTE";
	public static final String TECHNICIAN_ID = "TECHNICIAN_ID";
	public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";
	public static final String TIME = "TIME";
    public static final String ALERT_TABLE = "AlertTable";
    /**
     * Differs from ALERT_TABLE only by the trailing underscore, so the two are distinct values and
     * must not be swapped.
     */
    public static final String ALERT_TABLE_ = "AlertTable_";
    public static final String ALERT_INDEX = "ALERT_INDEX";
    public static final String ACTION_STATUS = "ACTION_STATUS";
    public static final String ACTION_STATUS_OBJECT = "ACTION_STATUS_OBJECT";
    public static final String MAIL_NOTIFICATION_STATUS = "MAIL_NOTIFICATION_STATUS";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
	
	/**
	 * Type codes run 0 to 2 in the same order as the display names and key strings below, so
	 * TYPE_ENTITY = 0 lines up with ENTITY and ENTITY_KEY.
	 */
	public static final int TYPE_ENTITY = 0;
	public static final int TYPE_REPORT = 1;
	public static final int TYPE_CARD = 2;

	public static final String ENTITY = "Entity";
	public static final String REPORT = "Report";
	public static final String CARD = "Card";

	/**
	 * Dotted key strings, one per type, kept apart from the short display names above.
	 */
	public static final String ENTITY_KEY = "ueba.alert.type.entity_alert";
	public static final String REPORT_KEY = "ueba.alert.type.report_alert";
	public static final String CARD_KEY = "ueba.alert.type.card_alert";
}
