package com.zoho.za.ueba.client.general;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Buckets of the trend graphs. A time slice is one calendar unit named as Elasticsearch's date histogram names it
 * ("minute", "hour", "day", "week", "month", "year"), so the same slice serves the ES aggregation, the graph's
 * TIME_SLICE and the buckets counted from the database.
 */
public class DateHistogram {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** slice name, its length (ms; months and years approximate) and the longest range drawn with it */
	private static final Object[][] SLICES = {
		{ "minute", MINUTE, 3 * HOUR },
		{ "hour", HOUR, 3 * DAY },
		{ "day", DAY, 62 * DAY },
		{ "week", 7 * DAY, 182 * DAY },
		{ "month", 30 * DAY, 5 * 366 * DAY },
		{ "year", 365 * DAY, Long.MAX_VALUE } };

	private DateHistogram() {
	}

	/** @return {"timeSlice": slice name, "sliceValue": slice length in ms} for the range */
	public static JSONObject getTimeSlice(long startTime, long endTime) {
		long range = endTime - startTime;
		Object[] slice = SLICES[SLICES.length - 1];
		for (Object[] candidate : SLICES) {
			if (range <= (Long) candidate[2]) {
				slice = candidate;
				break;
			}
		}
		JSONObject timeSlice = new JSONObject();
		timeSlice.put("timeSlice", slice[0]);
		timeSlice.put("sliceValue", String.valueOf(slice[1])); // the callers read it with getLong and getString
		return timeSlice;
	}

	/** The Calendar field one slice steps. */
	public static int getCalendarInterval(String timeSlice) {
		switch (timeSlice) {
		case "minute":
			return Calendar.MINUTE;
		case "hour":
			return Calendar.HOUR_OF_DAY;
		case "day":
			return Calendar.DATE;
		case "week":
			return Calendar.WEEK_OF_YEAR;
		case "month":
			return Calendar.MONTH;
		case "year":
			return Calendar.YEAR;
		default:
			throw new IllegalArgumentException("Unknown time slice " + timeSlice);
		}
	}

	/** The start of the slice the date falls in (weeks start on Monday, as Elasticsearch's do). */
	public static Date getRoundedDate(Date date, String timeSlice) {
		int field = getCalendarInterval(timeSlice);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		if (field != Calendar.MINUTE) {
			calendar.set(Calendar.MINUTE, 0);
		}
		if (field != Calendar.MINUTE && field != Calendar.HOUR_OF_DAY) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (field == Calendar.WEEK_OF_YEAR) {
			int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			calendar.add(Calendar.DATE, -daysFromMonday);
		} else if (field == Calendar.MONTH || field == Calendar.YEAR) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			if (field == Calendar.YEAR) {
				calendar.set(Calendar.MONTH, Calendar.JANUARY);
			}
		}
		return calendar.getTime();
	}
}
