// Stand-in for the maker's task engine (Scheduler): no registry serves it.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Writes schedules into the task-engine tables; looked up as {@code BeanUtil.lookup("Scheduler")}. The engine
 * ({@link com.adventnet.taskengine.internal.SchedulerBean}) runs the due {@code Task_Input} rows.
 */
public interface Scheduler {
    /**
     * Binds the task named {@code taskName} (TaskEngine_Task.TASK_NAME) to the schedule named {@code scheduleName}
     * (Schedule.SCHEDULE_NAME; the newest row of each name): the DataObject's {@code Task_Input} rows (with their
     * {@code Default_Task_Input} rows) get the two ids, the first run time if none is set, ADMIN_STATUS 3 (enabled) if
     * none is set, and are added, with a {@code Scheduled_Task} row for the pair if there is none.
     */
    void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws DataAccessException;

    /**
     * Writes a whole schedule (Schedule, TaskEngine_Task, Scheduled_Task, Task_Input, Calendar or Periodic and any
     * dependent rows); Task_Input rows get ADMIN_STATUS 3 and their first run time when those are unset.
     */
    void updateSchedule(DataObject schedule) throws DataAccessException;

    /** Stops the schedule's running tasks and deletes the schedule (its rows in the task-engine tables cascade). */
    void removeSchedule(long scheduleId) throws DataAccessException;
}
