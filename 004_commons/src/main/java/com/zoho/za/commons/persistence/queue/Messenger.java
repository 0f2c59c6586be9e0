package com.zoho.za.commons.persistence.queue;

/**
 * Contract for a message queue: store, blocking fetch, size, emptiness and shutdown.
 */
public interface Messenger<T> {

    public boolean storeMessage(T data);

    public T getMessage();

    public void shutdown();

    public int size();

    boolean isEmpty();
}
