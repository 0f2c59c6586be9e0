/*
 * Holds the date patterns used for schedule times, converts date text from one pattern to another,
 * and moves a Calendar to the first or last millisecond of its day.
 */
package com.zoho.za.ueba.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatUtil {

	/** Format of the schedule times stored in the database (java.sql.Timestamp's text form). */
	private static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** Format of the date and time the schedule calendar of the client shows. */
	private static final String CALENDAR_DATE_FORMAT = "yyyy-MM-dd HH:mm";

	private DateFormatUtil() {
	}

	public static String getDisplayDateformat() {
		return DISPLAY_DATE_FORMAT;
	}

	public static String getCalendarDateformat() {
		return CALENDAR_DATE_FORMAT;
	}

	public static String convertToFormat(String date, String fromFormat, String toFormat) throws ParseException {
		return convertToFormat(date, fromFormat, toFormat, Locale.getDefault(), Locale.getDefault());
	}

	/**
	 * A null or blank date is returned unchanged. Any other value is trimmed, parsed with
	 * fromFormat and then re-formatted, so converting from the display pattern to the calendar
	 * pattern drops the seconds.
	 */
	public static String convertToFormat(String date, String fromFormat, String toFormat, Locale fromLocale, Locale toLocale) throws ParseException {
		if (date == null || date.trim().isEmpty()) {
			return date;
		}
		// A new SimpleDateFormat is built on each call because that class is not thread-safe.
		return new SimpleDateFormat(toFormat, toLocale).format(new SimpleDateFormat(fromFormat, fromLocale).parse(date.trim()));
	}

	/**
	 * Changes the Calendar in place and keeps its date and time zone.
	 */
	public static void setTimeToBeginningOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * 23:59:59.999 is the day's last millisecond, so a range ending here includes the whole day.
	 */
	public static void setTimeToEndofDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}
}
