// Stand-in for the maker's task engine (TaskContext): no registry serves it.
package com.adventnet.taskengine;

/** What a running {@link Task} is told about its run. */
public class TaskContext {
    private final Long scheduleId;

    public TaskContext(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    /** The {@code Schedule.SCHEDULE_ID} this run belongs to. */
    public Long getScheduleID() {
        return scheduleId;
    }
}
