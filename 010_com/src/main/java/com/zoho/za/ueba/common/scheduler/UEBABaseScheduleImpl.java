/*
 * Assembles a task-engine schedule as one DataObject and hands it to the Scheduler. The
 * constructor prepares the Schedule row, and subclasses set options such as the start time or the
 * skip flag before calling createSchedule. getDataObject adds task, scheduled-task and task-input
 * rows, the subclass's config row and any dependent DataObject, all linked through the schedule
 * and task ids. The result is cached in scheduleDobj, so options changed after the first build are
 * not picked up. setDefaultTaskInput needs that build to exist and stores its rows in a separate
 * write.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.util.DateFormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of {@link UEBASchedule} interface for Scheduling
 * tasks.
 * 
 */
/**
 * 
 * @see #createSchedule() Subclass should call <code> createSchedule<code> after
 *      customizing the schedule configuration.
 */
public abstract class UEBABaseScheduleImpl implements UEBASchedule {

	private String className = null;

	protected Row scheduleRow = null;
	protected DataObject scheduleDobj = null;
	protected DataObject depedntDO = null;
	protected Date initialScheduleTime = null;
	private boolean isExecuteImediately = false;
	private boolean skipMissedSchedule = false;
	private UnitofTime unitsOfTime = null;
	/**
	 * Shared formatter, built once at class load from the display format, used to write
	 * SCHEDULE_TIME as text.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());

	public enum UnitofTime {
		HOURS("Hours"), MINUTES("Minutes"), SECONDS("Seconds");
		String condn = null;

		/**
		 * Set the {@code UnitOfTime} value.
		 * 
		 * @param type
		 *            condition for type of unit of time
		 */
		private UnitofTime(String type) {
			// Holds the text label returned by getCondnString, for example "Hours" for HOURS.
			condn = type;
		}

		/**
		 * Get the UnitOfTime value.
		 * 
		 * @return the condition string for this unit of time
		 */
		public String getCondnString() {
			return this.condn;
		}

	}

	public UEBABaseScheduleImpl(String scheduleName, String className, String scheduleDescription) {
		this.className = className;
		scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION", scheduleDescription);
	}

	@Override
	public String getScheduleExecutor() {
		return className;
	}

	@Override
	public void addDependentDO(DataObject dobj) {
		depedntDO = dobj;
	}

	@Override
	public DataObject createSchedule() throws Exception {

		// Called only for its side effect of filling scheduleDobj.
		if (scheduleDobj == null) {
			getDataObject();
		}

		try {
			Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
			sch.updateSchedule(scheduleDobj);
			return scheduleDobj;
		} catch (DataAccessException dae) {
			throw dae;
		} catch (Exception exp) {
			throw new Exception("Exception in UEBABaseScheduleImpl.createSchedule()");
		}
	}

	@Override
	public DataObject getDataObject() throws Exception {
		// Later calls return the same cached object, so row values and flags are read only on the
		// first call.
		if (scheduleDobj != null) {
			return scheduleDobj;
		}

		scheduleDobj = CommonUtil.getPersistence().constructDataObject();

		scheduleDobj.addRow(scheduleRow);

		Row taskengineRow = new Row("TaskEngine_Task");
		taskengineRow.set("TASK_NAME", scheduleRow.get("SCHEDULE_NAME"));
		taskengineRow.set("CLASS_NAME", getScheduleExecutor());
		scheduleDobj.addRow(taskengineRow);

		Row row = new Row("Scheduled_Task");
		// The ids come from the schedule and task rows in this same DataObject, which ties the
		// rows together when the DataObject is saved.
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		row.set("TASK_ID", taskengineRow.get("TASK_ID"));
		// Read at build time, so setSkipMissedSchedule must be called before the first
		// getDataObject or createSchedule.
		row.set("SKIP_MISSED_SCHEDULE", isSkipMissedSchedule());
		row.set("SCHEDULE_MODE", 1);
		scheduleDobj.addRow(row);

		row = new Row("Task_Input");
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		// Stored as formatted text; with no start time set, the current time is used.
		row.set("SCHEDULE_TIME", DATEFORMAT.format(getInitialScheduleTime()));
		row.set("TASK_ID", taskengineRow.get("TASK_ID"));
		scheduleDobj.addRow(row);

		scheduleDobj.addRow(getConfigRow());

		if (depedntDO != null) {
			// Appended so the dependent rows are written by the same updateSchedule call as the
			// schedule.
			scheduleDobj.append(depedntDO);
		}

		return scheduleDobj;
	}

    public boolean isExecuteImediately() {
        return isExecuteImediately;
    }

    public void setExecuteImediately(boolean isExecuteImediately) {
        this.isExecuteImediately = isExecuteImediately;
    }

	@Override
	public Object getScheduleId() {
		return (scheduleRow.get("SCHEDULE_ID"));
	}

	public void setInitialScheduleTime(Date date) {
		initialScheduleTime = date;
	}

	public Date getInitialScheduleTime() {
		// When unset, a fresh Date is returned on each call rather than being stored.
		if (initialScheduleTime == null) {
			return new Date();
		}
		return initialScheduleTime;
	}

	public void setDefaultTaskInput(HashMap<String, String> variables) throws Exception {
		// Requires that getDataObject or createSchedule has already run; an empty map is rejected
		// as well.
		if (scheduleDobj == null || variables.isEmpty()) {
			throw new Exception("Exception in UEBABaseScheduleImpl.setDefaultTaskInput()");
		}

		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		// INSTANCE_ID comes from the first Task_Input row of the built DataObject, which ties each
		// default variable to this schedule's input.
		Long instanceId = Long.parseLong(scheduleDobj.getFirstRow("Task_Input").get("INSTANCE_ID").toString());

		Set<Map.Entry<String, String>> set = variables.entrySet();
		Iterator<Map.Entry<String, String>> iter = set.iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> mapEntry = iter.next();
			Row row = new Row("Default_Task_Input");
			row.set("INSTANCE_ID", instanceId);
			row.set("VARIABLE_NAME", mapEntry.getKey());
			row.set("VARIABLE_VALUE", mapEntry.getValue());
			dobj.addRow(row);
		}
		// Written in its own add call, separate from the schedule DataObject.
		CommonUtil.getPersistence().add(dobj);
	}

	public UnitofTime getUnitsOfTime() {
		return unitsOfTime;
	}

	public void setUnitsOfTime(UnitofTime unitsOfTime) {
		this.unitsOfTime = unitsOfTime;
	}

	public boolean isSkipMissedSchedule() {
		return skipMissedSchedule;
	}

	public void setSkipMissedSchedule(boolean skipMissedSchedule) {
		this.skipMissedSchedule = skipMissedSchedule;
	}

}
