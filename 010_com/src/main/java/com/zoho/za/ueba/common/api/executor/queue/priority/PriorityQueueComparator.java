/*
 * Lets objects be ordered by the integer of their Priority: compareTo is negative when this
 * object's number is lower, and the no-argument constructor uses Priority.DEFAULT.
 */
package com.zoho.za.ueba.common.api.executor.queue.priority;

import com.zoho.za.ueba.common.general.Priority;

class PriorityQueueComparator implements Comparable<PriorityQueueComparator> {

	private Priority priority =  Priority.DEFAULT;

	PriorityQueueComparator() {}
	
	PriorityQueueComparator(Priority priority)  {
		this.priority = priority;
	}

	@Override
	public int compareTo(PriorityQueueComparator object) {
        int x = priority.getPriority();
        int y = object.priority.getPriority();
		return (Integer.compare(x, y));
	}
	
}
