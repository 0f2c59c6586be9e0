/*
 * Joins that priority ordering with Runnable, so instances can be compared by priority and run;
 * run here is empty and does nothing.
 */
package com.zoho.za.ueba.common.api.executor.queue.priority;

import com.zoho.za.ueba.common.general.Priority;

public class PriorityQueueFieldRunnable extends PriorityQueueComparator implements Runnable {

	public PriorityQueueFieldRunnable() {}
	
	public PriorityQueueFieldRunnable(Priority priority)  {
		super(priority);
	}

	@Override
	public void run() {}
	
}
