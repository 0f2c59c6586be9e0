// Stand-in for the maker's task engine (TaskExecutionException): no registry serves it.
package com.adventnet.taskengine;

/** A task run failed; the engine logs it and keeps the schedule. */
public class TaskExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }
}
