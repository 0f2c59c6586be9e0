package com.zoho.za.ueba.common.util;

import com.zoho.za.ueba.common.constants.UebaConstants;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class DateTimeOpertionsUtil {

	private DateTimeOpertionsUtil() {
	}

	/** start of the hour (product time zone) holding the given time */
	public static long floorRoundOfHour(long millis) {
		return Instant.ofEpochMilli(millis).atZone(UebaConstants.PRODUCT_ZONE_ID).truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
	}

	/** start of the day (product time zone) holding the given time */
	public static Long floorRoundOfDay(Long millis) {
		return Instant.ofEpochMilli(millis).atZone(UebaConstants.PRODUCT_ZONE_ID).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
	}
}
