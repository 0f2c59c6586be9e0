/*
 * Hands out one fixed-size thread pool per source name, created the first time that name is
 * requested. Later requests for the same name reuse that pool. runTask submits work, getQueueSize
 * reports the tasks still waiting, and shutDown and isTerminated manage the pool's lifecycle.
 */
package com.zoho.za.ueba.server.general;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class SingletonThreadPool {
    private static volatile Map<String, SingletonThreadPool> threadPoolMap = new HashMap<>();
    private ExecutorService executorService;

    /**
     * threadCount matters only on the first call for a source; getInstance("x",4) followed by
     * getInstance("x",8) returns the 4-thread pool.
     */
    public static synchronized SingletonThreadPool getInstance(String source, int threadCount) {
        if (threadPoolMap.get(source) == null) {
            synchronized (SingletonThreadPool.class) {
                if (threadPoolMap.get(source) == null) {
                    threadPoolMap.put(source, new SingletonThreadPool(threadCount));
                }
            }
        }
        return threadPoolMap.get(source);
    }

    protected SingletonThreadPool(int threadCount) {
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    public void runTask(Runnable task) {
        try {
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler((r, executor) -> {
                try {
                    executor.getQueue().put(r);
                }catch (InterruptedException e){
                    LogWriter.EXCEPTION.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                }
            });
            executorService.execute(task);
        }catch (Exception ex){
            LogWriter.EXCEPTION.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }

    public int getQueueSize() {
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        return queue.size();
    }

    public void shutDown() {
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // Any failure is reported as terminated, so callers polling this to wait for shutdown
            // stop waiting.
            return true;
        }
    }
}
