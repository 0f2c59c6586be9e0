/*
 * Holds failed bulk batches in an unbounded queue and replays them on a single background thread.
 * Producers call addReqToFailedQueue and then executeIfNeeded. The executingRequests flag lets
 * only one drain task be submitted until the queue has been emptied, after which the flag is
 * cleared so a later call can submit again. The drain passes each request of each queued batch to
 * LogIndexer.addReqToBulkIndexer.
 */
package com.zoho.za.dae.elastic;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;

public class BulkResponseHandler
{
	private static Logger logger = Logger.getLogger(BulkResponseHandler.class.getName());

	/**
	 * A single thread, so drain tasks run one after another.
	 */
	private static final ExecutorService BULK_RESPONSE_HANDLER_SERVICE = Executors.newFixedThreadPool(1);
	
	private static final BlockingQueue<BulkRequest> FAILED_BULK_REQUESTS_QUEUE = new LinkedBlockingQueue<>();
	private static AtomicBoolean executingRequests = new AtomicBoolean(false);
	
	/**
	 * With no capacity bound, put never waits for space; it throws InterruptedException only if
	 * the caller is interrupted.
	 */
	public static void addReqToFailedQueue (BulkRequest request) throws InterruptedException {
		FAILED_BULK_REQUESTS_QUEUE.put(request);
	}
	
	public static void executeIfNeeded () {
		if(FAILED_BULK_REQUESTS_QUEUE.size() > 0)	{
			// Only the caller that flips the flag from false to true submits a task; every other
			// caller sees a drain already pending.
			if(executingRequests.compareAndSet(false, true)) {	
				logger.info("Adding task for Failed request execution ");
				BULK_RESPONSE_HANDLER_SERVICE.execute(getExecutionThread());
				logger.info("Task added for Failed request execution ");
			}
			else {
				logger.info("Failed request execution Already started");
			}
		}
	}
	private synchronized static void processFailedRequest() {
		boolean processingNeeded = false;
		if(!FAILED_BULK_REQUESTS_QUEUE.isEmpty()){
			logger.info("Going to process [" + FAILED_BULK_REQUESTS_QUEUE.size() + "] failed bulk requests");
			processingNeeded = true;
		}
		// Batches queued while this loop runs are picked up by the same pass.
		while(!FAILED_BULK_REQUESTS_QUEUE.isEmpty()){
			BulkRequest bulkRequest = FAILED_BULK_REQUESTS_QUEUE.remove();
			logger.info("Adding [" + bulkRequest.requests().size() + "] failed requests to bulk processor");
			for (DocWriteRequest<?> request : bulkRequest.requests() ) {
				LogIndexer.addReqToBulkIndexer(request);
			}
			// Cleared once the queue is empty after a batch has been passed on, so any later
			// executeIfNeeded call submits a new task. That task waits on this method's class lock
			// until the current pass ends.
			if(FAILED_BULK_REQUESTS_QUEUE.isEmpty()){
				executingRequests.compareAndSet(true, false);
			}
		}
		if(processingNeeded){
			logger.info("Finished processing failed bulk requests");
		}
	}
	/**
	 * The Thread is used only as a Runnable: the pool calls its run() on the pool's own thread and
	 * never starts it.
	 */
	private static Thread getExecutionThread() {
		return new Thread(() -> processFailedRequest());
	}
	public static void stopExecutorService() {
		BULK_RESPONSE_HANDLER_SERVICE.shutdown();
		try {
            // Waits up to five seconds for a running drain, then interrupts it. shutdownNow
            // returns the tasks that never started, and their count is logged.
            if (!BULK_RESPONSE_HANDLER_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
            	List<Runnable> failedTasks = BULK_RESPONSE_HANDLER_SERVICE.shutdownNow();
                logger.log(Level.SEVERE, "Failed to stop {0} ", failedTasks.size());
            } else {
            	logger.log(Level.INFO, "BULK_RESPONSE_HANDLER_SERVICE safely shut-down");
            }
        } catch (InterruptedException iE) {
        	List<Runnable> failedTasks = BULK_RESPONSE_HANDLER_SERVICE.shutdownNow();
        	logger.log(Level.SEVERE, "Interrupted {0} tasks", failedTasks.size());
        }
	}
}
