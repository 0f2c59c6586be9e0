/*
 * Holds form names and field names for usage statistics, scheduled reports, alert profiles and
 * license details.
 */
package com.zoho.za.ueba.common.constants;

public class MeTrackFormName {

	private MeTrackFormName() {}

	/**
	 * Not final, unlike every other field here, so it can be reassigned at run time.
	 */
	public static String input_configurations = "input_configurations";

	public static final String UEBA_STATISTICS = "UEBAStatistics";

	public static final String INNER_MODEL_COUNT = "INNER_MODEL_COUNT";
	public static final String ENTITY_TYPE_COUNT = "ENTITY_TYPE_COUNT";
	/**
	 * Names and values differ here: COUNT holds 'Volume' and USERS holds 'UsersCount', so match
	 * stored data by value, not by constant name.
	 */
	public static final String USERS = "UsersCount";
	public static final String ENTITIES = "EntitiesCount";
	public static final String TIME = "Time";
	public static final String COUNT = "Volume";
	public static final String PATTERN = "Pattern";
	public static final String AUDIT_EVENT = "AuditEvents";
	public static final String AUDIT_EVENT_COUNT = "AUDIT_EVENT_COUNT";

	public static final String SCHEDULED_REPORTS = "ScheduledReports";
	public static final String CUSTOM_REPORT_DETAILS = "customReportDetails";

	public static final String RSC_UPDATION = "RSC_Updation";

	public static final String ALERT_PROFILE_DETAILS = "AlertProfileDetails";

	public static final String UEBA_USEAGE_STATISTICS = "input_UEBAUsageStatistics";

	public static final String LICENSE_DETAILS = "LicenseDetails";

}
