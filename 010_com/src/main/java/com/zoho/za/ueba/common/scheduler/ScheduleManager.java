/*
 * Creates, edits and removes task-engine schedules by writing rows into the Schedule, Calendar,
 * TaskEngine_Task, Task_Input and Default_Task_Input tables. An instance is bound to one task
 * name, executor class name and schedule name. Each set*Schedule call finds or builds the task
 * row, builds a Schedule row and a Calendar row, and commits them through addToPersist, using the
 * one DataObject made in the constructor. scheduleTask then hands input variables to the Scheduler
 * under the same names. The static methods work from a schedule id alone. Public methods log
 * failures instead of throwing; those returning a value fall back to 0, null or an empty string.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

public class ScheduleManager {

    /**
     * Working DataObject shared by every set*Schedule call on this instance; rows are only ever
     * added to it here, never cleared, so rows from one call are still present in the next.
     */
    private DataObject data;
    private String taskName;
    private String className;
    private String scheduleName;

    /**
     * The names are assigned only after the Persistence lookup and DataObject creation succeed; if
     * either throws, the error is logged and all fields stay null.
     */
    public ScheduleManager(String taskName, String className, String scheduleName) {
        try {
            pers = (Persistence) BeanUtil.lookup("Persistence");
            data = pers.constructDataObject();
            this.taskName = taskName;
            this.className = className;
            this.scheduleName = scheduleName;
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }

    private Persistence pers;

    /**
     * Registers a schedule that runs every day at hour:min, with seconds fixed at 0 and no end.
     * The value in the schedule row's first column becomes the calendar row's SCHEDULE_ID, linking
     * the two rows, and is also the return value. If any step throws, 0 is returned. Example: (2,
     * 30) gives a daily run at 02:30.
     */
    public long setInfiniteDailySchedule(int hour, int min) {

        try {
            Row taskengineRow = getTaskEngineRow(taskName, className);
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            CalendarRowConfig calRowConf = new CalendarRowConfig();
            calRowConf.setScheduleType("Daily");
            calRowConf.setExecutionTime(hour, min, 0);
            Row calendarRow = calRowConf.toCalendarRow();
            calendarRow.set("SCHEDULE_ID", scheduleRow.get(1));
            addToPersist(taskengineRow, scheduleRow, calendarRow);
            return (Long) scheduleRow.get(1);
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Same flow as the daily version with a Monthly calendar; dateMask goes to setDates to choose
     * the days of the month.
     */
    public long setInfiniteMonthlySchedule(int hour, int min, int[] dateMask) {

        try {
            Row taskengineRow = getTaskEngineRow(taskName, className);
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            CalendarRowConfig calRowConf = new CalendarRowConfig();
            calRowConf.setScheduleType("Monthly");
            calRowConf.setExecutionTime(hour, min, 0);
            calRowConf.setDates(dateMask);
            Row calendarRow = calRowConf.toCalendarRow();
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            addToPersist(taskengineRow, scheduleRow, calendarRow);
            return (Long) scheduleRow.get(1);
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Same flow with a Weekly calendar; weekMask chooses the days through setDaysOfWeek.
     */
    public long setInfiniteWeeklySchedule(int hour, int min, int[] weekMask) {

        try {
            Row taskengineRow = getTaskEngineRow(taskName, className);
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            CalendarRowConfig calRowConf = new CalendarRowConfig();
            calRowConf.setScheduleType("Weekly");
            calRowConf.setExecutionTime(hour, min, 0);
            calRowConf.setDaysOfWeek(weekMask);
            Row calendarRow = calRowConf.toCalendarRow();
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            addToPersist(taskengineRow, scheduleRow, calendarRow);
            return (Long) scheduleRow.get(1);
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Looks for a TaskEngine_Task row whose column 2 equals taskName and whose column 3 equals
     * className, and takes the first match. When nothing matches, or the lookup throws
     * DataAccessException, it returns a new unsaved row holding those two values, so callers
     * always get a row. addToPersist then decides whether to insert or update it.
     */
    private Row getTaskEngineRow(String taskName, String className) {
        Criteria criteria = new Criteria(new Column("TaskEngine_Task", 2), taskName, QueryConstants.EQUAL);
        try {
            DataObject dob = CommonUtil.getPersistenceLite().get("TaskEngine_Task", criteria.and(new Criteria(new Column("TaskEngine_Task", 3), className, QueryConstants.EQUAL)));

            if (!dob.isEmpty()) {
                return dob.getFirstRow("TaskEngine_Task");
            }
        } catch (DataAccessException ex) {
            LogWriter.GENERAL.severe("ScheduleManager : " + ex + LogWriter.getStackTrace(ex));
        }
        Row taskengineRow = new Row("TaskEngine_Task");
        taskengineRow.set(2, taskName);
        taskengineRow.set(3, className);
        return taskengineRow;
    }

    /**
     * Builds one Task_Input row and one Default_Task_Input row per map entry, each linked to the
     * Task_Input row through INSTANCE_ID, and passes them to the Scheduler under this instance's
     * names. An empty map sends only the Task_Input row. Returns the Scheduler, or null if any
     * step throws.
     */
    public Scheduler scheduleTask(Map<String, String> taskInputData) {
        try {
            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
            DataObject taskInputDO = pers.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);
            for (Map.Entry<String, String> taskInputDatum : taskInputData.entrySet()) {
                Row defaultTaskInput = new Row("Default_Task_Input");
                defaultTaskInput.set("INSTANCE_ID", taskInputRow.get(1));
                defaultTaskInput.set("VARIABLE_NAME", taskInputDatum.getKey());
                defaultTaskInput.set("VARIABLE_VALUE", taskInputDatum.getValue());
                taskInputDO.addRow(defaultTaskInput);
            }
            sch.scheduleTask(scheduleName, taskName, taskInputDO);
            return sch;
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return null;
    }

    private void addToPersist(Row taskengineRow, Row scheduleRow, Row timeRow) {
        try {
            // Loads every TaskEngine_Task row into data so that findRow below can tell whether
            // taskengineRow is already stored.
            data.merge(CommonUtil.getPersistenceLite().get("TaskEngine_Task", (Criteria) null));

            // An existing task row is updated and a new one is added. The schedule and calendar
            // rows are always added, and a single pers.update writes all of it. A failure is only
            // logged, so the calling set*Schedule method still returns its id.
            if (data.findRow(taskengineRow) == null) {
                data.addRow(taskengineRow);
            } else {
                data.updateRow(taskengineRow);
            }
            data.addRow(scheduleRow);
            data.addRow(timeRow);

            pers.update(data);
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Rewrites the Calendar row of scheduleId from string inputs. TIME_OF_DAY depends on unit:
     * "Hours" stores hour, "Minutes" stores hour*60+min (hour "2", min "30" gives 150), and any
     * other unit stores 0. A non-numeric input throws before the update runs, so nothing is
     * written and the error is logged.
     */
    public static void updateCalendarTable(long scheduleId, String frequency, String hour, String min, String unit, String mask, String date) {

        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle();
            long scheduleTime = 0;
            UpdateQuery query = new UpdateQueryImpl("Calendar");
            query.setUpdateColumn("UNIT_OF_TIME", unit);
            if (unit.equals("Hours")) {
                scheduleTime = Long.parseLong(hour);
            } else if (unit.equals("Minutes")) {
                scheduleTime = (Long.parseLong(hour) * 60) + Long.parseLong(min);
            }
            query.setUpdateColumn("TIME_OF_DAY", scheduleTime);
            // Daily is the default; the weekly and monthly branches below overwrite it.
            query.setUpdateColumn("REPEAT_FREQUENCY", "Daily");
            // frequency is compared, ignoring case, with the localized labels. A weekly match
            // stores the mask as DAY_OF_WEEK and sets DATE_OF_MONTH to -1. A monthly match does
            // the reverse. With neither match, both columns get -1 and the frequency stays Daily.
            if (frequency.equalsIgnoreCase(rb.getString("ueba.common.Weekly"))) {
                query.setUpdateColumn("DAY_OF_WEEK", Integer.parseInt(mask));
                query.setUpdateColumn("REPEAT_FREQUENCY", "Weekly");
            } else {
                query.setUpdateColumn("DAY_OF_WEEK", -1);
            }
            if (frequency.equalsIgnoreCase(rb.getString("ueba.common.Monthly"))) {
                query.setUpdateColumn("DATE_OF_MONTH", Integer.parseInt(date));
                query.setUpdateColumn("REPEAT_FREQUENCY", "Monthly");
            } else {
                query.setUpdateColumn("DATE_OF_MONTH", -1);
            }
            Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            query.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Recomputes the next run time from the schedule definition as it is stored now. It writes
     * that time as SCHEDULE_TIME on each Task_Input row of scheduleId, so it reflects any Calendar
     * change made before the call.
     */
    public static void updateTaskInputTable(long scheduleId) {

        try {
            DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, true);

            UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
            upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
            Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            upquery.setCriteria(idCriteria);

            CommonUtil.getPersistence().update(upquery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * The task id is read from the schedule's Task_Input row before removeSchedule runs. It is
     * then used to delete the matching TaskEngine_Task row. When no Task_Input row is found, 0 is
     * passed as the id.
     */
    public static void deleteSchedule(long scheduleId) {

        try {
            LogWriter.GENERAL.info("Inside deleteSchedule(): old domain schedules");
            Long taskId = getTaskIdFromScheduleId(scheduleId, "TASK_ID");
            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
            sch.removeSchedule(scheduleId);
            deleteTaskInput(taskId);
        } catch (Exception e) {
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the columnName value of the first Task_Input row for scheduleId, cast to Long, or 0
     * when there is no row or the query throws. No sort order is set, so with several rows this
     * code does not fix which one comes first.
     */
    private static Long getTaskIdFromScheduleId(Long scheduleId,String columnName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Task_Input", "*"));

            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Task_Input");
                Row row = (Row) iterator.next();
                return (Long) row.get(columnName);
            }
        } catch (Exception e){
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
        return 0L;
    }

    /**
     * Loads all TaskEngine_Task rows, marks those whose TASK_ID equals taskId as deleted inside
     * the DataObject, and writes the deletion with update.
     */
    private static void deleteTaskInput(Long  taskId){
        try {
            Persistence per = CommonUtil.getPersistence();
            DataObject delrow = per.get("TaskEngine_Task", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
            delrow.deleteRows("TaskEngine_Task", criteria);
            per.update(delrow);
        } catch (Exception e){
            LogWriter.GENERAL.severe("ScheduleManager : " + e + LogWriter.getStackTrace(e));
        }
    }
    /**
     * Returns the SCHEDULE_NAME of the Schedule row with this id, via toString, or an empty string
     * when no row exists or the read throws.
     */
    public static String getScheduleName(long scheduleId) {

        String scheduleName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("Schedule", criteria);
            if (!dobj.isEmpty()) {
                scheduleName = (dobj.getFirstValue("Schedule", "SCHEDULE_NAME").toString());

            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return scheduleName;
    }
}
