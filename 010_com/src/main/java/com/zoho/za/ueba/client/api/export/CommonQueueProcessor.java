package com.zoho.za.ueba.client.api.export;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * 
 * This implementation is an basic class to Work against any data that yet to process.
 * 
 * Simple working Principle of a worker class is wait and perform the requested operation 
 * for every cycle and loop until we explicitly stops the worker.
 * 
 * This implements the interface and if the sub-class inherits this then the sub-class 
 * should override the process(E data) method, the data will be the instance of the 
 * required data to get the Queue. The implementation of this process will be dynamic
 *  for sub-class. 
 *
 * 
 * @param <E> Generic Data Type
 */
public abstract class CommonQueueProcessor<E> implements QueueProcessor<E>{
	
	/**
	 * This is passed to get(long) as nanoseconds, so each poll waits at most one microsecond
	 * before processStatus is rechecked.
	 */
	private final long defaultDelay = 1000L;
	
	/**To hold the count of Total Runner Threads running*/
	protected static final AtomicInteger TOTAL_RUNNING_THREADS = new AtomicInteger();

	/**
	 * ArrayBlockingQueue based data structure. This will hold the Queue instance, by using this
	 * Queue we will process the data added in the Queue.
	 */
	protected ConcurrentQueue<E> queue;
	
	/**Status of the completion of this Processor, will be set by this*/
	protected volatile boolean isCompleted = false;
	
	/**To flag the stop status for this Processor*/
	protected AtomicBoolean stop = new AtomicBoolean(false);
	
	/**To flag the stop status for this Processor to stop when Queue is empty*/
	protected AtomicBoolean stopQueueIfempty = new AtomicBoolean(false);
	
	/**To flag the stop status for this Processor when Thread Interrupted*/
	protected boolean stopIfIntruppted = false;
	
	private static final Logger LOGGER  = Logger.getLogger(CommonQueueProcessor.class.getName());
	
	/**
	 * Constructor method to instatiate the Queue.
	 * @param queue Instance of the extended sub-classes (ArrayBlockingQueue)
	 * @throws IllegalArgumentException When the user pass null to this Constructor.
	 */
	public CommonQueueProcessor (ConcurrentQueue<E> queue) throws IllegalArgumentException {
		if (queue == null) {
			throw new IllegalArgumentException("Queue Instance cannot be null");
		}
		this.queue = queue;
	}
	
	/**
	 * Get Data from Queue. remove and return the head value of the Queue,
	 * waiting up to defaultDelay nanoseconds for an element to become available. <p>
	 * 
	 * The head of this queue is the least recent element of this queue.
	 * @return E data to process, this could be any data type, or null if none became available
	 * @throws InterruptedException get(long) method may throw the exception
	 */
	protected E getData() throws InterruptedException {
		return queue.get(defaultDelay);
	}
	
	
	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#run()
	 */
	public void run() {
		
		// preInvoke increments the shared count and postInvoke decrements it, so each run adjusts
		// it exactly once on normal exit.
		preInvoke();
		
		// Rechecked every cycle. A stop takes effect only after the current item finishes.
		while (processStatus()) {
			try {
				E data = getData();
				if (data != null) {
					process(data);
				}
				
			} catch (final InterruptedException exp) {
				// The interrupt status is cleared here. Without stopIfIntruppted, the loop keeps
				// polling.
				LOGGER.fine("Processor interrupted");
				if (stopIfIntruppted) {
					LOGGER.info("Dispatcher is trying to stop processor");
					break;
				}
			} catch (final Exception exp) {
				// The failing item is dropped and the loop continues, so one bad item does not end
				// the worker.
				LOGGER.info("Exception received from process data, details "+exp.getMessage());
			}
		}
		postInvoke();
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#processStatus()
	 */
	public boolean processStatus() {
		// An explicit stop wins over draining.
		if (stop.get()) {
			return false;
		} else if (stopQueueIfempty.get() && queue.size() == 0) {
			return false;
		}  
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#preInvoke()
	 */
	public void preInvoke() {
		LOGGER.info("Total Processors running ,at new start: "+TOTAL_RUNNING_THREADS.incrementAndGet());
		
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#getCurrentRunningThreads()
	 */
	public int getCurrentRunningThreads(){
		return TOTAL_RUNNING_THREADS.get();
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#postInvoke()
	 */
	public void postInvoke() {
		LOGGER.info("Total Processors running ,at end : "+TOTAL_RUNNING_THREADS.decrementAndGet());
		// Set after the count is decremented, so isCompleted true means this run is no longer
		// counted.
		this.isCompleted = true;		
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#process(java.lang.Object)
	 */
	public abstract void process (E data) throws Exception;

	/**
	 * To start this Processor thread with a new thread.
	 * @return Thread instance of this Processor.
	 */
	public  Thread start() {
		// Each call starts another loop on the same queue and increments the shared count again.
		Thread thred = new Thread(this);
		thred.start();		
		return thred;	
	}
	
	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#waitForCompletion()
	 */
	public void waitForCompletion() throws InterruptedException {
		
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#isCompleted()
	 */
	public boolean isCompleted() {
		return isCompleted;
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#stop()
	 */
	public void stop() {
		this.stop.set(true);
	}

	/* (non-Javadoc)
	 * @see com.zoho.za.ueba.client.api.export.QueueProcessor#stopIfQueueIsEmpty()
	 */
	public void stopIfQueueIsEmpty() {
		this.stopQueueIfempty.set(true);
	}

}
