/*
 * Scheduler task that runs the "Analyze" step of the AnalyticsTask singleton only when its lock
 * check passes; otherwise it just logs. Errors are logged and not rethrown, and stopTask does
 * nothing.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class AnalyzeTask implements Task
{
    @Override
    public void executeTask(TaskContext taskcontext)
    {
        try
        {
            LogWriter.ML.info("AnalyzeTask called");
            AnalyticsTask analyticstask=AnalyticsTask.getInstance();
            if(analyticstask.lockCheck())
            {
                LogWriter.ML.info("Analyze started");
                // The true flag is passed through to AnalyticsTask, which decides how it is used.
                analyticstask.executeTask("Analyze", true);
            }
            // Logged whether or not the analysis actually ran.
            LogWriter.ML.info("Analyze ended");           
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e));
        }
    }

    @Override
    public void stopTask()
    {
        
    }
    
}
