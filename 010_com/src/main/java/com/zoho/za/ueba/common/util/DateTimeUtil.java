package com.zoho.za.ueba.common.util;

import com.zoho.za.ano.ml.model.Model;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting of the product. The user chosen date and time patterns (Personalize settings) are kept in
 * the SystemParams DATE_FORMAT and TIME_FORMAT; the product time zone is the time zone of the server.
 */
public class DateTimeUtil {

	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	private static final String NAMING_FORMAT = "yyyy-MM-dd_HH-mm-ss";

	private static String date = null;
	private static String time = null;

	private DateTimeUtil() {
	}

	public static String getTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

	/** date pattern (SimpleDateFormat) chosen by the user */
	public static synchronized String getDate() {
		if(date == null) {
			date = fromSystemParams("DATE_FORMAT", DEFAULT_DATE_FORMAT);
		}
		return date;
	}

	public static synchronized void setDate(String dateFormat) {
		date = dateFormat;
	}

	/** time pattern (SimpleDateFormat) chosen by the user */
	public static synchronized String getTime() {
		if(time == null) {
			time = fromSystemParams("TIME_FORMAT", DEFAULT_TIME_FORMAT);
		}
		return time;
	}

	public static synchronized void setTime(String timeFormat) {
		time = timeFormat;
	}

	/** date and time pattern chosen by the user */
	public static String getDateFormat() {
		return getDate() + " " + getTime();
	}

	private static String fromSystemParams(String paramName, String defaultValue) {
		String value = GeneralUtil.checkSystemParams(paramName, defaultValue);
		return value == null || value.trim().isEmpty() ? defaultValue : value;
	}

	public static String formatDate(long millis) {
		return formatDate(millis, getDateFormat(), Locale.getDefault());
	}

	public static String formatDate(long millis, Locale locale) {
		return formatDate(millis, getDateFormat(), locale);
	}

	public static String formatDate(Timestamp timestamp, Locale locale) {
		return timestamp == null ? "" : formatDate(timestamp.getTime(), getDateFormat(), locale);
	}

	public static String formatDate(long millis, String pattern) {
		return formatDate(millis, pattern, Locale.getDefault());
	}

	public static String formatDate(long millis, String pattern, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));
		return format.format(new Date(millis));
	}

	/** date-time string usable in a file name */
	public static String getNamingFormatDateString(Date date) {
		return new SimpleDateFormat(NAMING_FORMAT).format(date);
	}

	public static Timestamp getTimestampFromDate(Date date) {
		return new Timestamp(date.getTime());
	}

	/**
	 * Date of a time sent by the client: epoch milliseconds, an ISO-8601 instant, or "yyyy-MM-dd HH:mm:ss" in UTC.
	 */
	public static Date getUTCDate(String value) throws ParseException {
		String trimmed = value.trim();
		if(trimmed.matches("-?\\d+")) {
			return new Date(Long.parseLong(trimmed));
		}
		if(trimmed.endsWith("Z")) {
			return Date.from(Instant.parse(trimmed));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(trimmed);
	}

	/**
	 * @param date yyyy-MM-dd
	 * @return epoch milliseconds of the date and time in the product time zone
	 */
	public static Long getTimePeriod(String date, String hour, String minute, String second) {
		LocalTime localTime = LocalTime.of(toInt(hour), toInt(minute), toInt(second));
		return LocalDate.parse(date).atTime(localTime).atZone(ZoneId.of(getTimeZoneId())).toInstant().toEpochMilli();
	}

	private static int toInt(String value) {
		return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * @param pattern "YYYY-MM-DD HH:MM:SS" (database notation) parses a JDBC timestamp; any other pattern is a SimpleDateFormat pattern
	 */
	public static long dateFormatToMillis(String value, String pattern) throws ParseException {
		if("YYYY-MM-DD HH:MM:SS".equals(pattern)) {
			return Timestamp.valueOf(value.trim()).getTime();
		}
		return new SimpleDateFormat(pattern).parse(value).getTime();
	}

	/**
	 * Text of the activity hour of a time based anomaly: the hour slot of the day in the user's time pattern
	 * (the slot is the same for every model priority).
	 */
	public static String getActivityTimeString(int hour, Model.Priority priority) {
		long start = LocalDate.of(1970, 1, 1).atTime(Math.floorMod(hour, 24), 0).atZone(ZoneId.of(getTimeZoneId())).toInstant().toEpochMilli();
		return formatDate(start, getTime()) + " - " + formatDate(start + 60L * 60 * 1000 - 1000, getTime());
	}
}
