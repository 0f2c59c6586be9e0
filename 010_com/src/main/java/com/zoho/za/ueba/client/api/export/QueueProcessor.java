package com.zoho.za.ueba.client.api.export;

/**
 * Extends Runnable. Processes the incoming messages in a queue.
 * Supports starting and stopping a thread.
 * @param <E> type of the queued message
 */

public interface QueueProcessor<E> extends Runnable{

	void preInvoke();

	void postInvoke();

	void stop() throws InterruptedException;

	Thread start();

	boolean isCompleted();

	void waitForCompletion() throws InterruptedException;

	int getCurrentRunningThreads();

	/**
	 * Declared to throw any Exception, so a failure on one message reaches whoever calls process.
	 */
	void process(E msgObject) throws Exception;

	void stopIfQueueIsEmpty();

	boolean processStatus();

}
