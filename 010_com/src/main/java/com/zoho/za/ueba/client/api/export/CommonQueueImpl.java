package com.zoho.za.ueba.client.api.export;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * ArrayBlockingQueue based data structure. This holds the Queue instance to 
 * perform the basic Queue operation like add/get/remove/etc.,<br>
 * This implementation is basically a FIFO(First In First Out) structure,<br>
 * This Queue accepts/hold data type will be decided by the user of this code<br><br>
 * 
 * Here the E value supports Generics , so it can hold any data type.
 *
 * @param <E> Data type (Object) that can be hold in this Queue structure to perform queue operation.
 */
public class CommonQueueImpl<E> implements ConcurrentQueue<E>{
	
	/**
	 * Protected, so subclasses may touch the queue directly, bypassing the null and gate checks.
	 */
	protected BlockingQueue<E> queue;
	private boolean stopQueue = false;
	private final int default_maxsize = 1000;	
	/**
	 * This lock and condition serve only get(boolean) waiters. add and put signal them, because
	 * the BlockingQueue's internal lock cannot be awaited from here.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	protected final Condition notEmpty = lock.newCondition();
	
	/**
	 * Default constructor to instantiate the ArrayBlockingQueue to 1000 size
	 */
	public CommonQueueImpl() {
		queue = new ArrayBlockingQueue<E>(default_maxsize);
	}
	
	/**
	 * Queue capacity to be fixed while creating.
	 * @param maxSize Max Queue capacity.
	 */
	public CommonQueueImpl (int maxSize) {
		// ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
		this(new ArrayBlockingQueue<E>(maxSize));
	}
	
	/**
	 * 
	 * This will be helpful for the user to instantiate a different blocking queue implementation 
	 * 
	 * @param queue Abstract Base Class for blocking queue implementation
	 */
	public CommonQueueImpl(BlockingQueue<E> queue) {
		this.queue = queue;
	}

	public boolean remove(E data) throws IllegalArgumentException{
		boolean status = true;
		if (data == null) {
			throw new IllegalArgumentException("Invalid value requested");
		}
		if (contains(data)) {
			status = queue.remove(data);
		}
		return status;
	}

	public int size() {
		return queue.size();
	}

	
	/**
	 * Returns null if nothing arrives within the timeout.
	 */
	public E get (long nanosec) throws InterruptedException {
		return queue.poll(nanosec, TimeUnit.NANOSECONDS);
	}
	
	/**
	 * Get Data from Queue
	 * @param waitFlag status to wait for data. if true and queue does not have any 
	 * object <br>
	 * Current thread will be block and wait until signalled. notEmpty.await() method is used 
	 * to wait,<br>signal() method wakes up one waiting thread,<br>
	 * signalAll() method wakes up all waiting threads
	 * @return E value retrieved and removed from the head of this queue by poll(),
	 * or null if the queue is empty.
	 * @throws InterruptedException notEmpty.await() method may throw the exception. 
	 */
	public E get (boolean waitFlag) throws InterruptedException {
		lock.lock();
		try {
			// Waits only when waitFlag is set and the queue is empty. With waitFlag false, an
			// empty queue returns null at once.
			if(queue.size() == 0 && waitFlag) {
				notEmpty.await();
			}
			return queue.poll();
		} finally {
			lock.unlock();
		}
	}
	/**
	 * Get Data from Queue. remove and return the head value of the Queue.
	 * waiting if necessary until an element becomes available.
	 * The head of this queue is the least recent element of this queue. 
	 * If the Queue is empty then current thread will be block and wait for data. 
	 * @return retrieves and removes the head of this queue, waiting if necessary.
	 * @throws InterruptedException take() method may throw the exception
	 */
	public E get () throws InterruptedException {
		return queue.take();
	}
	
	public void add (E data) {
		if (data == null) {
			throw new IllegalArgumentException("Null value not allowed");
		}
		if (stopQueue) {
			throw new IllegalStateException("The Queue has been locked, please unlock before add data");
		}
		// ArrayBlockingQueue.add throws IllegalStateException when the queue is full.
		this.queue.add(data);
		// Signals after the enqueue, so a woken get(boolean) waiter finds the item.
		signal();
	}
	
	/**
	 * To release the conditional lock condition.
	 */
	private void signal () {
		lock.lock();
		try {
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
	}
	/**
	 * To release the conditional lock condition for all waiting thread.
	 */
	private void signalAll () {
		lock.lock();
		try {
			notEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

    public void put (E data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("Null value not allowed");
		}
		if (stopQueue) {
			throw new IllegalStateException("The Queue has been locked, please unlock before add data");
		}
		// Blocks while the queue is full, then signals.
		this.queue.put(data);
		signal();
    }

    /**
     * This only gates add and put. Gets and removes keep working, and the ReentrantLock is not
     * touched.
     */
    public void lock() {
		this.stopQueue = true;
    }
    
    public void unlock() {
		this.stopQueue = false;
    }

    public int getDefaultMaxSize() {
		return this.default_maxsize;
    }

    /**
     * Wakes every get(boolean) waiter. A waiter that finds the queue empty returns null.
     */
    public void releaseAll() {
    	signalAll();
    }

	public boolean contains(E data) {
		return this.queue.contains(data);
	}

}
