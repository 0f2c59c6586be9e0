/*
 * Implements the task-engine Task contract with empty bodies. executeTask, stopTask and the
 * protected customizeRequest hook do nothing, so running or stopping this task has no effect
 * unless a subclass overrides them.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TableBaseExportSchedule implements Task {
    private static final Logger LOGGER = Logger.getLogger(TableBaseExportSchedule.class.getName());

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
    }

    protected void customizeRequest(Long exportID, JSONObject request) throws JSONException {
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
