/*
 * Buffers elements until the maxSize threshold is reached, then hands every queued element, oldest
 * first, to the supplied popper callback, leaving the queue empty.
 */
package com.zoho.za.ueba.server.queue;

public class UEBASyncQueue<T> extends QueueImpl<T>{

    public UEBASyncQueue(int maxSize){
        super(maxSize);
    }

    public void insertSyncQueue(T obj, SyncQueuePopper queuePopper){
        this.add(obj);
        if(this.isFull()) {
            emptySyncQueue(queuePopper);
        }
    }
    
    public void emptySyncQueue(SyncQueuePopper queuePopper) {
        while (!this.queue.isEmpty()) {
            queuePopper.queuePopHandler(this.get());
        }
    }
    
    public interface SyncQueuePopper<T,U> {
        public void queuePopHandler(T queueElement);
    }
}
