/*
 * Scheduled task that hands training to the shared AnalyticsTask instance, running it only when
 * lockCheck succeeds; exceptions are logged, not rethrown.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.zoho.za.ueba.common.api.log.LogWriter;

/**
 * Scheduled task that runs model training when the analytics lock is available.
 */

public class TrainingTask implements Task
{

    public void executeTask(TaskContext taskContext)
    {
        try 
        {
            LogWriter.ML.info("TrainingTask called");
            AnalyticsTask analyticstask = AnalyticsTask.getInstance();    
            // When lockCheck returns false, training is skipped but the end message below is still
            // logged.
            if(analyticstask.lockCheck())
            {
                LogWriter.ML.info("Training started");
                analyticstask.executeTask("Training", true);
            }
            LogWriter.ML.info("Trainig ended");
        }
	    catch (Exception e)
	    {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    public void stopTask()
    {

    }
}
