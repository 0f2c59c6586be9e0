package com.zoho.za.ueba.common.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Interface for all Scheduling tasks.
 * 
 */
public interface UEBASchedule {

	/**
	 * Return the UEBA class name to run the schedule.
	 * 
	 * @return the class name
	 */
	public String getScheduleExecutor();

	/**
	 * get the schedule Id for the schedule.
	 * 
	 * @return schedule Id
	 */
	public Object getScheduleId();

	/**
	 * Return the row handling the configuration part for the job.
	 * 
	 * @return the row should not contain <code>SCHEDULE_ID</code> as part of the
	 *         values.
	 */

	public Row getConfigRow() throws Exception;

	/**
	 * Creates the schedule in AdventNet. It returns the DataObject containing
	 * below
	 * 
	 * <ul>
	 * <li>Schedule</li>
	 * <li>Task_Input</li>
	 * <li>Calendar</li>
	 * <li>Task</li>
	 * <ul>
	 * 
	 * @return the DataObject containing the rows configured above.
	 * @throws Exception
	 *             if schedule couldn't be configured.
	 */
	public DataObject createSchedule() throws Exception;

	/**
	 * Returns the DataObject for this schedule including the dependent
	 * DataObject
	 * 
	 * @return the DataObject containing the rows configured for this schedule.
	 * @throws Exception
	 */
	public DataObject getDataObject() throws Exception;

	/**
	 * Add dependent DataObject to execute in the same transaction.
	 * 
	 * @param dobj
	 *            the dependent DataObject.
	 */
	public void addDependentDO(DataObject dobj);
}
