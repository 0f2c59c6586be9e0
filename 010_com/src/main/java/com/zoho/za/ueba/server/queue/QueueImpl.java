/*
 * Wraps an unbounded LinkedList queue with a size threshold: add never rejects, isFull reports
 * true once the count reaches maxSize (1 by default), and the single-element get polls and removes
 * the head.
 */
package com.zoho.za.ueba.server.queue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class QueueImpl<T> {
    protected Queue queue = new LinkedList();
    protected int maxSize;
    protected int currentSize;

    public QueueImpl(int maxSize){
        this.maxSize = maxSize;
    }
    
    public QueueImpl(){
        this.maxSize = 1;
    }
    
    public void add(T object){
        queue.add(object);
    }

    public boolean isFull(){
        return this.queue.size() >= this.maxSize;
    }
    
    public T get(){
        return (T) queue.poll();
    }
    
    /**
     * Copies up to popCount elements from the head without removing them, returning fewer when the
     * queue is shorter.
     */
    public List<T> get(int popCount){
        List<T> popElements = new ArrayList();
        Iterator queueIterator = this.queue.iterator();
        for(int i = 0; i < popCount && queueIterator.hasNext(); i++){
            popElements.add((T)queueIterator.next());
        }
        return popElements;
    }
}
