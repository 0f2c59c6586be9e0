package com.zoho.za.ueba.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.util.TableScheduleUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.scheduler.ScheduleManager;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules of the report exports and the choices of the business-hour settings. Days are numbered as
 * java.time.DayOfWeek (1 Monday ... 7 Sunday), as UEBA_DAY_OF_WEEK of the events is.
 */
public class SchedulerUtil {

	/** Task_Input.ADMIN_STATUS of the task engine */
	private static final int ENABLED = 3;
	private static final int DISABLED = 4;

	private SchedulerUtil() {
	}

	/** Deletes the schedules, their tasks and task inputs. */
	public static void deleteSchedule(JSONArray scheduleIDs) {
		for (int i = 0; i < scheduleIDs.length(); i++) {
			ScheduleManager.deleteSchedule(scheduleIDs.getLong(i));
		}
	}

	/** Enables (from its next run after now, missed runs skipped) or disables each schedule's task input. */
	public static void enableDisableSchedule(JSONArray scheduleIDs, boolean isEnable) throws DataAccessException {
		for (int i = 0; i < scheduleIDs.length(); i++) {
			long scheduleId = scheduleIDs.getLong(i);
			UpdateQuery query = new UpdateQueryImpl("Task_Input");
			query.setUpdateColumn("ADMIN_STATUS", isEnable ? ENABLED : DISABLED);
			if (isEnable) {
				long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, true), -1L, true);
				query.setUpdateColumn("SCHEDULE_TIME", next < 0 ? null : new Timestamp(next));
			}
			query.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(query);
			LogWriter.GENERAL.log(Level.INFO, "Schedule {0} enabled : {1}", new Object[] { scheduleId, isEnable });
		}
	}

	/** The Periodic row (once, hourly and daily schedules) of the schedule, or null. */
	public static Row getScheduleDetailsFromPriodicTable(Long scheduleId) throws DataAccessException {
		return getScheduleRow("Periodic", scheduleId);
	}

	/** The Calendar row (weekly and monthly schedules) of the schedule, or null. */
	public static Row getScheduleDetailsFromCalendar(Long scheduleId) throws DataAccessException {
		return getScheduleRow("Calendar", scheduleId);
	}

	private static Row getScheduleRow(String tableName, Long scheduleId) throws DataAccessException {
		DataObject dobj = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
	}

	/** Start hours of business hours: 0 (00:00) to 23 (23:00). */
	public static JSONArray timeArray() {
		return hours(0, 23);
	}

	/** End hours of business hours: 1 (01:00) to 24 (24:00). */
	public static JSONArray hoursArray() {
		return hours(1, 24);
	}

	private static JSONArray hours(int from, int to) {
		JSONArray hours = new JSONArray();
		for (int hour = from; hour <= to; hour++) {
			hours.put(new JSONObject().put("id", hour).put("label", String.format("%02d:00", hour)));
		}
		return hours;
	}

	/** The days of the week, Monday first, with their localized names. */
	public static JSONArray daysArray(ADSResourceBundle rb) {
		JSONArray days = new JSONArray();
		for (DayOfWeek day : DayOfWeek.values()) {
			// TableScheduleUtil.DAYS_OF_WEEK is indexed as java.util.Calendar numbers days (1 Sunday ... 7 Saturday)
			days.put(new JSONObject().put("id", day.getValue()).put("label", rb.getString(TableScheduleUtil.DAYS_OF_WEEK[day.getValue() % 7 + 1])));
		}
		return days;
	}

	/** The day's number from its name (English, or the default locale's, as a "EEEE" date format gives it); -1 if unknown. */
	public static int getDayInt(String dayName) {
		String name = dayName.trim();
		for (DayOfWeek day : DayOfWeek.values()) {
			if (day.name().equalsIgnoreCase(name) || day.getDisplayName(TextStyle.FULL, Locale.getDefault()).equalsIgnoreCase(name)) {
				return day.getValue();
			}
		}
		return -1;
	}

	/** The day's name as java.time.DayOfWeek names it ("FRIDAY"). */
	public static String getDayString(int day) {
		return DayOfWeek.of(day).name();
	}

	/**
	 * The weekend of the given business days: the other days of the week, as comma-separated DayOfWeek names
	 * (the WEEKENDS system parameter, read by MLUtil).
	 */
	public static String getDaysStringArray(JSONArray businessDays) {
		List<Object> days = new ArrayList<>();
		for (int i = 0; i < businessDays.length(); i++) {
			days.add(businessDays.getInt(i));
		}
		StringBuilder weekends = new StringBuilder();
		for (DayOfWeek day : DayOfWeek.values()) {
			if (!days.contains(day.getValue())) {
				weekends.append(weekends.length() == 0 ? "" : ",").append(day.name());
			}
		}
		return weekends.toString();
	}
}
