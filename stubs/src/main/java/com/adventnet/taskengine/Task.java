// Stand-in for the maker's task engine (Task): no registry serves it.
package com.adventnet.taskengine;

/**
 * A scheduled job. The engine instantiates the class named in {@code TaskEngine_Task.CLASS_NAME} (public no-argument
 * constructor) for each run and calls {@link #executeTask}; {@link #stopTask} is called on a running task when its
 * schedule is removed or the engine stops.
 */
public interface Task {
    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
