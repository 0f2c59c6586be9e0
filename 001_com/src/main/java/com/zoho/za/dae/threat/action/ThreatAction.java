package com.zoho.za.dae.threat.action;

/**
 * One unit of work queued on a server's {@link ThreatActionExecutor}: actions of a higher priority
 * (a {@link ThreatActionPriority} ordinal, CONFIG before POLL) are taken first, equal ones in the order they came.
 */
public abstract class ThreatAction implements Runnable, Comparable<ThreatAction> {
    private static final java.util.concurrent.atomic.AtomicLong SEQUENCE = new java.util.concurrent.atomic.AtomicLong();

    protected final int priority;
    private final long sequence = SEQUENCE.getAndIncrement();

    public ThreatAction(int priority) {
        this.priority = priority;
    }

    @Override
    public abstract void run();

    @Override
    public int compareTo(ThreatAction other) {
        int byPriority = Integer.compare(other.priority, priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }
}
