/*
 * Builds, updates, deletes and enables or disables stored report export schedules. A create or
 * update request is a JSON object whose sync fields are copied into a stored JSON blob and into a
 * TIME object. A frequency of 0 to 2 becomes a periodic schedule and 3 to 4 a calendar schedule,
 * and the resulting rows are returned in a DataObject for the caller to persist. Updates load the
 * existing schedule with its Schedule, Calendar, Periodic and Task_Input rows, then either edit
 * the matching config row or swap one kind for the other. Deletion removes exported files and
 * in-memory export entries before the scheduler entries are deleted.
 */
package com.zoho.za.ueba.client.api.export.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.ReportExportHashImpl;
import com.zoho.za.ueba.client.api.export.ReportStatusUpdater;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.scheduler.CalendarScheduleImpl;
import com.zoho.za.ueba.common.scheduler.PeriodicScheduleImpl;
import com.zoho.za.ueba.common.scheduler.TableBaseExportSchedule;
import com.zoho.za.ueba.common.scheduler.UEBABaseScheduleImpl;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableScheduleUtil {
    /**
     * Request field syncFreq is compared against these ordinals, so the declaration order sets the
     * wire values: ONCE=0, HOURLY=1, DAILY=2, WEEKLY=3, MONTHLY=4. Reordering or inserting
     * constants would change how every stored EXPORT_FREQUENCY is read.
     */
    public static enum Frequency {
        ONCE,
        HOURLY,
        DAILY,
        WEEKLY,
        MONTHLY
    }
    
    /**
     * Resource keys for day names, indexed by day number. Index 0 holds no key, so index 1 gives
     * the Sunday key and index 7 the Saturday key.
     */
    public static final String[] DAYS_OF_WEEK = {"", "ueba.common.day.sundays", "ueba.common.day.mondays", "ueba.common.day.tuesdays", "ueba.common.day.wednesdays", "ueba.common.day.thursdays", "ueba.common.day.fridays", "ueba.common.day.saturdays"};
    
    /**
     * Looks up schedules by display name and reports whether any row matched; used to reject
     * duplicate names on create.
     */
    private static boolean isScheduleExists(String name) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"), name, 0, false);
        DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("UEBAReportsSchedule", criteria);
        return !obj.isEmpty();
    }
    
    /**
     * Returns the report IDs mapped to one schedule, each converted to a String. When no mapping
     * rows exist, the list is empty rather than null.
     */
    public static ArrayList getReportIds(Long reportsScheduleId) throws Exception {
        ArrayList reportIds = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, 0);
        DataObject dataObject = DataAccess.get("UEBASchedulesReportsMapping", criteria);
        if(!dataObject.isEmpty()) {
            Iterator iter = dataObject.getRows("UEBASchedulesReportsMapping");
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
                reportIds.add(row.get("UEBA_REPORT_ID").toString());
            }
        }
        return reportIds;
    }
    
    /**
     * Validates a create request and builds, without saving, a DataObject holding the scheduler's
     * own rows plus a new UEBAReportsSchedule row. Only JSON and data access failures are logged
     * and rewrapped as a plain Exception carrying their message; other exceptions, such as a date
     * parse failure, propagate unchanged.
     */
    public static DataObject getNewScheduleDO(JSONObject request, Long userID, ADSResourceBundle rb) throws Exception {
        try {   
            // Names must be unique. The localized message becomes the exception text that callers
            // see.
            if (isScheduleExists(request.getString("SCHEDULE_DISPLAY_NAME"))) {
                throw new Exception(rb.getString("ueba.schedule_reports.unique_name"));
            } 
            // onlyOnceText is required for every frequency, because getString throws when it is
            // absent, even though it is parsed only for ONCE.
            String timeUnparsed = request.getString("onlyOnceText");
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
            Date givenDate = new Date();
            // syncInfo keeps the raw form inputs so they can be stored in ADDITIONAL_PARAMS_STR.
            // The one-time date is stored converted from the system date format to the calendar
            // date format.
            JSONObject syncInfo = new JSONObject();
            syncInfo.put("syncFreq", request.getInt("syncFreq"));
            syncInfo.put("syncMin", request.getString("syncMin"));
            syncInfo.put("syncHr", request.getString("syncHr"));
            syncInfo.put("syncMask", request.getString("syncMask"));
            syncInfo.put("syncDate", request.getString("syncDate"));
            syncInfo.put("onlyOnceText", DateFormatUtil.convertToFormat(timeUnparsed, DateTimeUtil.getDateFormat(), DateFormatUtil.getCalendarDateformat()));            
            // Only a ONCE schedule uses the user-supplied instant. Other frequencies keep the
            // current time here, and their real start time is derived later from MINUTES and
            // HOURS.
            if(request.getInt("syncFreq") == 0) {
                givenDate = dateFormat.parse(timeUnparsed);
            }            
            // TIME must be put into the request before getPeriodicSchedule or getCalendarSchedule
            // runs, since both read their inputs from request.TIME. The string values are later
            // read back with getInt, which accepts numeric strings.
            JSONObject time = new JSONObject();
            time.put("SCHEDULE_AT", givenDate.getTime());
            time.put("MINUTES", request.getString("syncMin"));
            time.put("HOURS", request.getString("syncHr"));
            time.put("DAY_OF_WEEK", request.getString("syncMask"));
            time.put("DATE_OF_MONTH", request.getString("syncDate"));
            request.put("TIME", time);
            // A one-time schedule in the past is rejected. The check runs after TIME is built but
            // before any schedule object is created.
            if (request.getInt("syncFreq") == 0 && givenDate.getTime() < System.currentTimeMillis()) {
                throw new Exception(rb.getString("ueba.schedule_reports.time_constraint"));
            }
            // The internal scheduler name is made distinct with the current millisecond count; the
            // user-facing name goes to SCHEDULE_DISPLAY_NAME.
            request.put("SCHEDULE_NAME", "Report Schedule : "+System.currentTimeMillis());            
            UEBABaseScheduleImpl schedule = null;
            Integer frequency = request.getInt("syncFreq");        
            // Example: syncFreq 2 (DAILY) is below 3 and takes the periodic path; syncFreq 4
            // (MONTHLY) fails this test, passes the next one and takes the calendar path.
            if(frequency < Frequency.WEEKLY.ordinal()) { //ONCE, HOURLY and DAILY are periodic schedules
                schedule = getPeriodicSchedule(frequency, request);
            }
            else if (frequency <= Frequency.MONTHLY.ordinal()) { //WEEKLY and MONTHLY are calendar schedules
                schedule = getCalendarSchedule(frequency, request);
            }
            // The schedule's DataObject already holds the scheduler rows, and the report schedule
            // row is added to that same object so all rows can be saved together.
            DataObject dobj = schedule.getDataObject();
            Row row = new Row("UEBAReportsSchedule");
            // Has the persistence layer fill the row's generated values before the explicit
            // columns are set.
            DataAccess.generateValues(row);
            // SCHEDULE_ID links this report schedule to the scheduler entry created above; updates
            // and deletes later join and act on it.
            row.set("SCHEDULE_ID", schedule.getScheduleId());
            row.set("SCHEDULE_DISPLAY_NAME", request.getString("SCHEDULE_DISPLAY_NAME"));
            // An empty description is stored as "-", so the column never holds an empty string
            // from this path.
            row.set("SCHEDULE_DESCRIPTION", request.getString("SCHEDULE_DESCRIPTION").isEmpty() ? "-" : request.getString("SCHEDULE_DESCRIPTION"));
            row.set("USER_ID", userID);
            row.set("FORMAT", request.getString("FORMAT"));
            row.set("EMAIL_ADDRESS", request.getString("EMAIL_ADDRESS"));
            // Without a subject in the request, the localized default subject is stored.
            if(request.has("EMAIL_SUBJECT")) {
                row.set("EMAIL_SUBJECT", request.getString("EMAIL_SUBJECT"));
            } else {
                row.set("EMAIL_SUBJECT", rb.getString("ueba.schedule.defaultMailSubject"));
            }
            row.set("EXPORT_FREQUENCY", frequency);
            // optString yields an empty string when STORAGE_PATH is absent. Likewise,
            // EXPORT_TIME_TYPE and BUSINESS_HOUR default to 0 below.
            row.set("STORAGE_PATH", request.optString("STORAGE_PATH"));
            // A new schedule starts with the NOT_STARTED status, stored as its ordinal, and is
            // enabled.
            row.set("LAST_RUN_STATUS", ReportScheduleManager.StatusEnum.NOT_STARTED.ordinal());
            row.set("EXPORT_TIME_TYPE", request.optInt("exportTimeRange",0));
            row.set("IS_ENABLED", true);
            row.set("BUSINESS_HOUR", request.optInt("BUSINESS_HOUR"));
            row.set("ADDITIONAL_PARAMS_STR", syncInfo);

            dobj.addRow(row);
            return dobj;
            
        } catch (JSONException | DataAccessException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Deletes the direct entries of a directory and leaves the directory itself in place. Delete
     * results are ignored, and a missing path or a plain file is a no-op.
     */
    public static void clearDirectory(String path) {
        File file = new File(path);  
        if (file.exists() && file.isDirectory()) {
            File [] files = file.listFiles();
            // File.delete does not remove a non-empty subdirectory, so nested content survives;
            // only files and empty subdirectories go.
            for(int i=0; i < files.length; i++)
                files[i].delete();
        }
    }
    
    /**
     * Rebuilds an existing schedule from an update request and returns the loaded DataObject with
     * its rows changed but not yet saved. The display name and user are not touched. Any failure,
     * including the past-time check, is logged and rethrown as a plain Exception with the same
     * message.
     */
    public static DataObject getUpdatedScheduleDO(JSONObject request, ADSResourceBundle rb) throws Exception {
        try {   
            // Same preparation as in getNewScheduleDO: syncInfo, the optional one-time date and
            // TIME must all exist before the schedule builders below read request.TIME.
            String timeUnparsed = request.getString("onlyOnceText");
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
            Date givenDate = new Date();
            JSONObject syncInfo = new JSONObject();
            syncInfo.put("syncFreq", request.getInt("syncFreq"));
            syncInfo.put("syncMin", request.getString("syncMin"));
            syncInfo.put("syncHr", request.getString("syncHr"));
            syncInfo.put("syncMask", request.getString("syncMask"));
            syncInfo.put("syncDate", request.getString("syncDate"));
            syncInfo.put("onlyOnceText", DateFormatUtil.convertToFormat(timeUnparsed, DateTimeUtil.getDateFormat(), DateFormatUtil.getCalendarDateformat()));
            if(request.getInt("syncFreq") == 0) {
                givenDate = dateFormat.parse(timeUnparsed);
            }
            JSONObject time = new JSONObject();
            time.put("SCHEDULE_AT", givenDate.getTime());
            time.put("MINUTES", request.getString("syncMin"));
            time.put("HOURS", request.getString("syncHr"));
            time.put("DAY_OF_WEEK", request.getString("syncMask"));
            time.put("DATE_OF_MONTH", request.getString("syncDate"));
            request.put("TIME", time);
            if (request.getInt("syncFreq") == 0 && givenDate.getTime() < System.currentTimeMillis()) {
                throw new Exception(rb.getString("ueba.schedule_reports.time_constraint"));
            }
            // The base query selects only a few columns from the joined tables. Every column of
            // Periodic, Calendar and Task_Input is added so their rows can be edited, deleted or
            // copied in full.
            SelectQuery selectQuery = getScheduleQuery(request.getLong("UEBA_REPORTS_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
            DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            // The stored EXPORT_FREQUENCY, not the new one, tells which config row currently
            // exists, so both values pick the branch.
            Row row = dobj.getRow("UEBAReportsSchedule");
            Integer frequency = request.getInt("syncFreq");
            // Periodic to periodic: a fresh PeriodicScheduleImpl is built only to compute values,
            // which are copied onto the existing Periodic row so its SCHEDULE_ID is kept.
            if(frequency < Frequency.WEEKLY.ordinal() && (int)row.get("EXPORT_FREQUENCY") < Frequency.WEEKLY.ordinal()) { //ONCE, HOURLY and DAILY are periodic schedules
                PeriodicScheduleImpl periodicSchedule = getPeriodicSchedule(frequency, request);
                Row periodicRow = dobj.getRow("Periodic");
                periodicRow.set("TIME_PERIOD", periodicSchedule.getTimePeriod());
                periodicRow.set("UNIT_OF_TIME", periodicSchedule.getUnitsOfTime().getCondnString());
                // Dates are written as text in the scheduler's date format. A date that was never
                // set is stored as null, as with END_DATE for hourly and daily schedules.
                periodicRow.set("START_DATE", periodicSchedule.getStartDate() != null ? UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getStartDate()) : null);
                periodicRow.set("END_DATE", periodicSchedule.getEndDate() != null ? UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getEndDate()) : null);
                periodicRow.set("EXECUTE_IMMEDIATELY", periodicSchedule.isExecuteImediately());
                Row taskInput = dobj.getRow("Task_Input");
                // Task_Input holds the next run time, so it must follow the new schedule or the
                // old time would still fire.
                taskInput.set("SCHEDULE_TIME", UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
                dobj.updateRow(periodicRow);
                dobj.updateRow(taskInput);
            }
            else if(frequency >= Frequency.WEEKLY.ordinal() && (int)row.get("EXPORT_FREQUENCY") >= Frequency.WEEKLY.ordinal()) { //WEEKLY and MONTHLY are calendar schedules
                Row calendarRow = dobj.getRow("Calendar");
                CalendarScheduleImpl calScheduleImpl = getCalendarSchedule(frequency, request);
                calendarRow.set("REPEAT_FREQUENCY", calScheduleImpl.getRepeatFrequency().getFrequency());
                calendarRow.set("TIME_OF_DAY", calScheduleImpl.getTimeOfDay());
                calendarRow.set("UNIT_OF_TIME", calScheduleImpl.getUnitsOfTime().getCondnString());
                calendarRow.set("DAY_OF_WEEK", calScheduleImpl.getDayOfWeek());
                // Week is stored as a long, converted from the value the schedule object returns.
                calendarRow.set("WEEK", calScheduleImpl.getWeek().longValue());
                calendarRow.set("DATE_OF_MONTH", calScheduleImpl.getDateOfMonth());
                calendarRow.set("MONTH_OF_YEAR", calScheduleImpl.getMonthOfYear());
                calendarRow.set("YEAR_OF_DECADE", calScheduleImpl.getYearOfDecade());
                calendarRow.set("USE_DATE_IN_REVERSE", calScheduleImpl.useDateInReverse());
                dobj.updateRow(calendarRow);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", UEBABaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
                dobj.updateRow(taskInput);
            }
            else if(frequency >= Frequency.WEEKLY.ordinal()) { //Replacing Periodic with Calendar 
                Row periodicRow = dobj.getRow("Periodic");
                Row calendarRow = getCalendarSchedule(frequency, request).getConfigRow();
                // The new Calendar row takes the old Periodic row's SCHEDULE_ID, so the Schedule
                // and UEBAReportsSchedule rows stay linked without new IDs.
                calendarRow.set("SCHEDULE_ID", periodicRow.get("SCHEDULE_ID"));
                dobj.deleteRow(periodicRow);
                dobj.addRow(calendarRow);
                // A second calendar schedule is built from the same request to read its initial
                // run time for Task_Input.
                CalendarScheduleImpl calScheduleImpl = getCalendarSchedule(frequency, request);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", UEBABaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
                dobj.updateRow(taskInput);
            }
            else { //Replacing Calendar with Periodic
                Row calendarRow = dobj.getRow("Calendar");
                Row periodicRow = getPeriodicSchedule(frequency, request).getConfigRow();
                periodicRow.set("SCHEDULE_ID", calendarRow.get("SCHEDULE_ID"));
                dobj.deleteRow(calendarRow);
                dobj.addRow(periodicRow);
                PeriodicScheduleImpl periodicSchedule = getPeriodicSchedule(frequency, request);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", UEBABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
                dobj.updateRow(taskInput);
            }
            
            // Unlike on create, a missing EMAIL_ADDRESS becomes an empty string, and a missing
            // EMAIL_SUBJECT leaves the stored subject as it was.
            row.set("STORAGE_PATH", request.optString("STORAGE_PATH"));
            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS"));
            row.set("SCHEDULE_DESCRIPTION", request.getString("SCHEDULE_DESCRIPTION").isEmpty() ? "-" : request.getString("SCHEDULE_DESCRIPTION"));
            if(request.has("EMAIL_SUBJECT")) {
                row.set("EMAIL_SUBJECT", request.getString("EMAIL_SUBJECT"));
            }
            // The new frequency is saved so that the next update picks its branch from this value.
            row.set("EXPORT_FREQUENCY", frequency);
            row.set("EXPORT_TIME_TYPE", request.optInt("exportTimeRange",0));
            row.set("FORMAT", request.getString("FORMAT"));
            row.set("BUSINESS_HOUR", request.optInt("BUSINESS_HOUR"));
            row.set("ADDITIONAL_PARAMS_STR", syncInfo);

            dobj.updateRow(row);
            return dobj;
            
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Get Schedule detail Query
     *
     * @param reportsScheduleId
     * @return SelectQuery
     */
    private static SelectQuery getScheduleQuery(long reportsScheduleId) {
        // The join from UEBAReportsSchedule to Schedule uses a different join type from the other
        // three joins. Calendar, Periodic and Task_Input are each joined on SCHEDULE_ID, so
        // whichever config row exists comes back in one read.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
        selectQuery.addJoin(new Join(Table.getTable("UEBAReportsSchedule"), Table.getTable("Schedule"), new String[]{ "SCHEDULE_ID" }, new String[]{ "SCHEDULE_ID" }, 2));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[]{ "SCHEDULE_ID" }, new String[]{ "SCHEDULE_ID" }, 1));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Periodic"), new String[]{ "SCHEDULE_ID" }, new String[]{ "SCHEDULE_ID" }, 1));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Task_Input"), new String[]{ "SCHEDULE_ID" }, new String[]{ "SCHEDULE_ID" }, 1));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "ADDITIONAL_PARAMS_STR"));
        // Several tables share the column name SCHEDULE_ID, so each selection gets its own alias
        // (EXPORT_SCHEDULE_ID, CAL_SCH_ID, PER_SCH_ID) to keep them apart in the result.
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_TIME_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_ADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_SUBJECT"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "FORMAT"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID", "CAL_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "DATE_OF_MONTH"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID", "PER_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
        // Restricts the result to the one report schedule whose ID was passed in.
        selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, 0));
        return selectQuery;
    }
    
    /**
     * Builds a periodic schedule from request.TIME for ONCE, HOURLY or DAILY. The schedule class
     * comes from SCHEDULE_CLASS or falls back to the default export task class. Missed runs are
     * skipped.
     */
    private static PeriodicScheduleImpl getPeriodicSchedule(Integer frequency, JSONObject request) throws JSONException {
        JSONObject time = request.getJSONObject("TIME");
        PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(request.optString("SCHEDULE_NAME"), getScheduleClass(request.optString("SCHEDULE_CLASS", null)));
        // For ONCE, start, end and first run all equal SCHEDULE_AT, so the schedule is bounded to
        // that single instant; the 100-second period only fills the required interval.
        if(frequency == Frequency.ONCE.ordinal()) {
            Date date = new Date(time.getLong("SCHEDULE_AT"));
            periodicSchedule.setTimePeriod(100L);
            periodicSchedule.setUnitsOfTime(UEBABaseScheduleImpl.UnitofTime.SECONDS);
            periodicSchedule.setInitialScheduleTime(date);
            periodicSchedule.setStartDate(date);
            periodicSchedule.setEndDate(date);
        } else {
            // Finds the next time at the requested minute, starting from now. Example: now 10:45
            // with MINUTES 30 gives 45 > 30, so add one hour, then set the minute, giving
            // 11:30:00.000.
            DateTime date = new DateTime(new Date());
            int hour = date.getHourOfDay();
            int minutes = time.getInt("MINUTES");
            // Equal minutes do not roll forward. At 10:30:20 with MINUTES 30 the result is
            // 10:30:00, slightly before now.
            if(date.getMinuteOfHour() > minutes) {
                date = date.plusHours(1);
            }
            date = date.withMinuteOfHour(minutes);
            // Seconds and milliseconds are zeroed so runs land exactly on the minute.
            date = date.withSecondOfMinute(0).withMillisOfSecond(0);
            periodicSchedule.setUnitsOfTime(UEBABaseScheduleImpl.UnitofTime.HOURS);
            // HOURLY repeats every 1 hour; DAILY repeats every 24 hours from a start at the
            // requested hour.
            if(frequency == Frequency.HOURLY.ordinal()) {
                periodicSchedule.setTimePeriod(1);
            } else {
                periodicSchedule.setTimePeriod(24);
                // Example: now 08:45, HOURS 9, MINUTES 30 gives 09:30 after the minute step; 9 is
                // not above 9, so today at 09:30. From 10:45 the minute step gives 11:30; 11 > 9
                // adds a day, so tomorrow at 09:30.
                if(date.getHourOfDay() > time.getInt("HOURS")) {
                    date = date.plusDays(1);
                }
                date = date.withHourOfDay(time.getInt("HOURS"));
            }
            periodicSchedule.setInitialScheduleTime(date.toDate());
            periodicSchedule.setStartDate(date.toDate());
        }
        periodicSchedule.setSkipMissedSchedule(true);
        return periodicSchedule;
    }
    
    /**
     * Builds a calendar schedule for WEEKLY, on DAY_OF_WEEK, or MONTHLY, on DATE_OF_MONTH, at a
     * time of day given in seconds. Any frequency other than WEEKLY is treated as monthly here.
     */
    private static CalendarScheduleImpl getCalendarSchedule(Integer frequency, JSONObject request) throws JSONException {
        JSONObject time = request.getJSONObject("TIME");
        CalendarScheduleImpl calendarSchedule = new CalendarScheduleImpl(request.optString("SCHEDULE_NAME"), getScheduleClass(request.optString("SCHEDULE_CLASS", null)));
        if(frequency == Frequency.WEEKLY.ordinal()) {
            calendarSchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
            calendarSchedule.setDayOfWeek(time.getInt("DAY_OF_WEEK"));
        } else {
            calendarSchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.MONTHLY);
            calendarSchedule.setDateOfMonth(time.getInt("DATE_OF_MONTH"));
        }
        // The time of day is counted in seconds from midnight: HOURS 9 and MINUTES 30 give 9*3600
        // + 30*60 = 34200. The long operands keep the sum in long arithmetic.
        Long secondsOfDay = time.getInt("HOURS") * 3600L + time.getInt("MINUTES") * 60L;
        calendarSchedule.setTimeOfDay(secondsOfDay);
        calendarSchedule.setUnitsOfTime(UEBABaseScheduleImpl.UnitofTime.SECONDS);
        calendarSchedule.setSkipMissedSchedule(true);
        return calendarSchedule;
    }
    
    /**
     * Delete Export Schedulers and its associated operations
     *
     * @param scheduleReportIds
     * @throws Exception
     */
    public static void deleteExportSchedule(JSONArray scheduleReportIds) throws Exception {
        Row row;
        String filePath;
        
        // An empty ID array returns at once, with no query and no deletion.
        if(scheduleReportIds.length() != 0) {
            try {
                // Each selected schedule is loaded with its operation rows; the join still returns
                // schedules that have no operations, so their scheduler entries are deleted too.
                Long[] exportIDs = JSONUtil.toLongArray(scheduleReportIds);
                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
                query.addJoin(new Join("UEBAReportsSchedule", "UEBAReportsScheduleOperations", new String[]{"UEBA_REPORTS_SCHEDULE_ID"}, new String[]{"UEBA_REPORTS_SCHEDULE_ID"}, 1));
                query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
                // The operations table's schedule ID column is aliased HISTORY_ID so it does not
                // clash with the same-named column of the schedule table.
                query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_ID", "HISTORY_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "DOWNLOAD_PATH"));
                query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"));

                query.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), exportIDs, 8));

                JSONArray scheduleIDs = new JSONArray();
                DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
                Iterator iter;
                Set<String> deletedFiles = new HashSet<>();
                iter = dobj.getRows("UEBAReportsScheduleOperations");
                // For each export file, the file itself and any sibling .zip with the same base
                // name are deleted. Example: /out/report.csv also removes /out/report.zip if it
                // exists.
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    filePath = (String) row.get("DOWNLOAD_PATH");
                    FileUtils.deleteFile(filePath);
                    // The paths are remembered so that in-memory export entries pointing at them
                    // can be dropped next.
                    deletedFiles.add(filePath);
                    File zipArchive = new File(FilenameUtils.removeExtension(filePath)+".zip");
                    if (zipArchive.exists()) {
                        FileUtils.deleteFile(zipArchive);   
                    }
                }
                // Requests export entries over the range 1 to Integer.MAX_VALUE and removes each
                // one whose file was just deleted, so no listed report points at a missing file.
                for(ReportStatusUpdater updater : ReportExportHashImpl.getInstance().getReportsData(1L, 2147483647L, true).values()){
                    if(deletedFiles.contains(updater.getFilePath())) {
                        ReportExportHashImpl.getInstance().remove(updater.getReportSerialID(), 1L, true);
                    }
                }
                // Scheduler IDs are collected only after files are removed. If deleting the
                // schedules then fails, the files are already gone.
                iter = dobj.getRows("UEBAReportsSchedule");
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    scheduleIDs.put(row.get("SCHEDULE_ID"));
                }
                SchedulerUtil.deleteSchedule(scheduleIDs);
            } catch (DataAccessException | JSONException e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                throw new Exception("Unable to delete schedule report");
            }
        }
    }
    
    /**
     * Enable/Disable Export Schedulers
     * @param exportIDs
     * @param isEnable 
     */
    public static void enableDisableSchedule(JSONArray exportIDs, boolean isEnable) throws Exception {
        // Matches every report schedule whose ID is in the given array. When none match, nothing
        // is updated and the scheduler is not called.
        Criteria criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), JSONUtil.toLongArray(exportIDs), 8);
        DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get("UEBAReportsSchedule", criteria);
        Iterator iter = dobj.getRows("UEBAReportsSchedule");
        if(iter.hasNext()){
            JSONArray scheduleIDs = new JSONArray();
            Row row;
            while(iter.hasNext()) {
                row = (Row) iter.next();
                scheduleIDs.put(row.get("SCHEDULE_ID"));
                // IS_ENABLED is changed in the stored row, and the persistence update is issued
                // with the whole DataObject inside the loop.
                row.set("IS_ENABLED", isEnable);
                dobj.updateRow(row);
                CommonUtil.getPersistence(new boolean[0]).update(dobj);
            }
            // The same SCHEDULE_IDs are then enabled or disabled in the scheduler, so the flag and
            // the scheduler state agree.
            SchedulerUtil.enableDisableSchedule(scheduleIDs, isEnable);
        }
    }

    /**
     * Returns the requested task class name only if it loads through Class.forName, which also
     * initializes the class. A null or unloadable name falls back to TableBaseExportSchedule.
     */
    private static String getScheduleClass(String className) {
        if(className == null) {
            return TableBaseExportSchedule.class.getCanonicalName();
        }
        try {
            Class.forName(className);
            return className;
        } catch(ClassNotFoundException exp) {
            return TableBaseExportSchedule.class.getCanonicalName();
        }
    }
}
