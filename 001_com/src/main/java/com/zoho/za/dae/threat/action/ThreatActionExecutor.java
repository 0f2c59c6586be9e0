package com.zoho.za.dae.threat.action;

import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The actions of one threat server, run one after the other on a thread of
 * {@link ThreatActionExecutorServiceAPI}'s action service; the queue is guarded by the server's lock.
 */
public abstract class ThreatActionExecutor implements Runnable {
    protected final long serverId;
    protected final ReentrantLock serverActionsLock;
    protected final Queue<ThreatAction> serverActions = new PriorityBlockingQueue<>();

    public ThreatActionExecutor(long serverId, ReentrantLock serverActionsLock) {
        this.serverId = serverId;
        this.serverActionsLock = serverActionsLock;
    }

    @Override
    public abstract void run();

    public abstract void startAction(ThreatAction threatAction);

    /** Drops all queued actions; true when the running one is to be interrupted too. */
    public abstract boolean stop();

    public abstract boolean stopAction(ThreatActionPriority threatActionPriority);

    public abstract boolean stopAction(ThreatActionPriority threatActionPriority, Object actionIdentifier);
}
