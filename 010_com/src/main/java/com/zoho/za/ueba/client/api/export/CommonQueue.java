/*
 * Two ways to enqueue an element; in CommonQueueImpl, add fails on a full queue while put waits
 * for room.
 */
package com.zoho.za.ueba.client.api.export;

public interface CommonQueue<E>{

	public void add(E data) throws Exception;
	public void put(E data) throws Exception;

}
