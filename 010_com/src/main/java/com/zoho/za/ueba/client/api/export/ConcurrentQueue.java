/*
 * Extends CommonQueue with removal, size, locking and unlocking of adds, and three reads: a timed
 * poll in nanoseconds, an optional wait when empty, and a blocking take.
 */
package com.zoho.za.ueba.client.api.export;

public interface ConcurrentQueue<E> extends CommonQueue<E>{

	public void lock();
	public void unlock();
	public int size();
	public boolean remove(E data) throws IllegalArgumentException;
	public int getDefaultMaxSize();
	public void releaseAll();
	public E get (long nanosec) throws InterruptedException;
	public E get (boolean waitFlag) throws InterruptedException; 
	public E get () throws InterruptedException;
	public boolean contains(E data);

}
