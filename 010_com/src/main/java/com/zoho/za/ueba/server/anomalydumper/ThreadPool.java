/*
 * Wraps a fixed-size executor so that a task rejected by it is pushed straight into the executor's
 * own work queue instead of raising an error. getQueueSize reports how many submitted tasks are
 * still waiting. shutDown stops new work while tasks already queued still run.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPool {
    private ExecutorService executorService;

    public ThreadPool(int threadCount){
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    public synchronized void runTask(Runnable task){
        try {
            ((ThreadPoolExecutor)executorService).setRejectedExecutionHandler((r, executor) -> {
                try {
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    // If the put is interrupted, the task is lost and only the stack trace is
                    // logged.
                    LogWriter.DUMPER.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                }
            });
            executorService.execute(task);
        } catch (Exception ex) {
            LogWriter.DUMPER.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Counts tasks waiting in the queue, not those already running on a thread.
     */
    public synchronized int getQueueSize(){
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)executorService).getQueue();
        return queue.size();
    }

    public void shutDown(){
        executorService.shutdown();
    }
}
