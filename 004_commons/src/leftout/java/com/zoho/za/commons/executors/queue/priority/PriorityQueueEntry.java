/*
 * Wraps a non-null payload with a Priority for use in a priority queue. compareTo orders entries
 * only by the Priority's integer value, so a PriorityBlockingQueue hands out the entry with the
 * smallest value first and leaves ties in no set order.
 */
package com.zoho.za.commons.executors.queue.priority;

import com.zoho.za.commons.utils.Priority;

public class PriorityQueueEntry<E> implements Comparable<PriorityQueueEntry<E>> {

    private Priority priority = Priority.DEFAULT;

    private E data = null;

    public PriorityQueueEntry(E data) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    public PriorityQueueEntry(E data, Priority prioRity) {
        priority = prioRity;
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    @Override
    public int compareTo(PriorityQueueEntry<E> obj) {
        int x = priority.getPriority();
        int y = obj.priority.getPriority();
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public E getData() {
        return data;
    }

    public void setData(E data) {
        this.data = data;
    }
}
