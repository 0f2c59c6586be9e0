/*
 * Holds lists in a producer/consumer queue guarded by the object's own monitor. add appends a list
 * and wakes one waiter, waitQueue blocks until notified and then reports whether the queue is
 * empty, and remove returns the head or null.
 */
package com.zoho.za.ueba.server.dump;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DumpQueue {
    Queue<List>queue= new LinkedList<>();

    public synchronized void add(List details){
        queue.add(details);
        notify();
    }//add

    public synchronized List remove(){
        // The head is cast to ArrayList, so producers must add ArrayList instances or remove
        // throws ClassCastException.
        return queue.isEmpty()?null:(ArrayList)queue.remove();
    }//remove

    public synchronized boolean waitQueue(){
        try{
            wait();
        }
        catch(InterruptedException e){
            Thread.interrupted();
        }
        return queue.isEmpty();
    }//waitQueue

    public boolean isEmpty(){
        return queue.isEmpty();
    }//isEmpty

    public synchronized void notifyQueue(){
        notify();
    }//notifyQueue
}
