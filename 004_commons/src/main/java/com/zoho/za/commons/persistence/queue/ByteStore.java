/*
 * Ring buffer of byte arrays bounded by both a slot count (maxLimit) and a total byte count
 * (maxSize). store appends at tail and take removes at head; a null slot marks free space. Flags
 * let a caller pause reads or refuse bulk reloads while the backing array is swapped by
 * copyAndReset or bulkReload.
 */
package com.zoho.za.commons.persistence.queue;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class ByteStore implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AtomicInteger tail = new AtomicInteger(0);

    private final AtomicInteger head = new AtomicInteger(0);

    private final AtomicLong storeSize = new AtomicLong(0);
    private long maxSize;
    private int maxLimit;
    private byte[][] dataStore = null;
    private final AtomicBoolean stopread = new AtomicBoolean(false);
    private final AtomicBoolean stopBulkUpload = new AtomicBoolean(false);

    /**
     * Leaves dataStore null until init or bulkReload runs; take and isEmpty treat a null array as
     * empty.
     */
    public ByteStore() {

    }

    public ByteStore(int maxLimit, long maxSize) {
        this.maxLimit = maxLimit;
        this.maxSize = maxSize;
    }

    /**
     * Must be called before store, which indexes dataStore without a null check.
     */
    public ByteStore init() {
        dataStore = new byte[maxLimit][];
        return this;
    }

    /**
     * Takes over store's array and counters rather than copying messages, replacing this ring's
     * contents; refused once blockBulkUpload has been called.
     */
    public boolean bulkReload(ByteStore store) throws IOException {
        if (stopBulkUpload.get()) {
            return false;
        }
        this.dataStore = store.dataStore;
        this.tail.set(store.tail.get());
        this.head.set(store.head.get());
        this.storeSize.set(store.storeSize.get());
        return true;
    }

    /**
     * Moves the current array and counters into a new store and restarts this one with an empty
     * array of the same length, so a full buffer is handed off without copying messages.
     */
    public ByteStore copyAndReset() {

        ByteStore store = new ByteStore();
        store.maxLimit = this.maxLimit;
        store.maxSize = this.maxSize;
        store.dataStore = this.dataStore;
        store.tail.set(tail.get());
        store.head.set(head.get());
        store.storeSize.set(storeSize.get());

        dataStore = new byte[maxLimit][];

        tail.set(0);
        head.set(0);
        storeSize.set(0);

        return store;
    }

    public boolean store(byte[] data) {

        long currentSize = storeSize.get();
        // The byte cap is checked first: with maxSize 100 and 80 bytes held, a 30-byte message is
        // refused.
        if (currentSize + data.length > maxSize) {
            return false;
        }
        int pos = tail.get();

        // An occupied tail slot means the tail has wrapped round to head, so every slot is full.
        if (dataStore[pos] == null) {
            dataStore[pos] = data;
            tail.set(getNextPosition(pos));
            storeSize.addAndGet(data.length);
            return true;
        }

        return false;
    }

    public byte[] take() {

        if (dataStore == null || stopread.get()) {
            return null;
        }

        int pos = head.get();
        byte[] data = dataStore[pos];
        if (data != null) {
            head.set(getNextPosition(pos));
            storeSize.updateAndGet(count -> count - data.length);
            dataStore[pos] = null;
            return data;
        }
        return null;
    }

    private int getNextPosition(int current) {
        if (current == maxLimit - 1) {
            return 0;
        } else {
            return current + 1;
        }
    }

    public long getMaxSize() {
        return this.maxSize;
    }

    public int getMaxLimit() {
        return this.maxLimit;
    }

    public long getStoreSize() {
        return storeSize.get();
    }

    public boolean isEmpty() {
        return dataStore == null || dataStore[head.get()] == null;
    }

    public void blockRead() {
        stopread.set(true);
    }

    public void allowRead() {
        stopread.set(false);
    }

    public void blockBulkUpload() {
        stopBulkUpload.set(true);
    }

    public boolean isReadBlocked() {
        return stopread.get();
    }

    /**
     * Derived from the index gap: maxLimit 4, head 3, tail 1 gives (4+1-3)%4 = 2; a full ring has
     * head equal to tail and returns 0.
     */
    public int size() {
        return (this.maxLimit + this.tail.get() - this.head.get()) % this.maxLimit;
    }

    boolean isValid() {
        return tail != null && head != null && storeSize != null;
    }

}
