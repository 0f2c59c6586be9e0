/*
 * Keeps one action executor per threat server id in a map and runs each executor as a task on a
 * shared pool of five threads. Each add method builds a poll, discovery, rediscovery, creator or
 * analytics action. Under that server's lock and inside ConcurrentHashMap.compute, it either gives
 * the action to the mapped executor or creates an executor, gives it the action, submits it and
 * stores the returned Future. The remove methods ask the executor to stop some or all of its
 * actions and cancel its Future when that stop call returns true. init resets statuses left in the
 * database; calling it after tasks are queued would turn their POLL_WAITING feeds into
 * POLL_FAILED.
 */
package com.zoho.za.dae.threat.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.action.analytics.ThreatAnalyticsActionExecutor;
import com.zoho.za.dae.threat.action.creator.CreatorActionExecutor;
import com.zoho.za.dae.threat.action.taxii.TAXIIActionExecutor;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;
import com.zoho.za.dae.threat.constants.taxii.FeedStatus;
import com.zoho.za.dae.threat.util.taxii.TAXIIServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatActionExecutorServiceAPI {
    private static final Logger LOGGER = Logger.getLogger(ThreatActionExecutorServiceAPI.class.getName());
    /**
     * Fixed pool of five threads with an unbounded queue, so a sixth busy server's executor waits
     * in the queue instead of being rejected, until shutdown.
     */
    private static final ExecutorService ACTION_SERVICE = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>()) {
        @Override
        protected void beforeExecute(Thread thread, Runnable runnable) {
            super.beforeExecute(thread, runnable);
            // Every pool thread gets the same name before each task, so the name alone does not
            // tell the five threads apart in logs.
            thread.setName("threatmanagement[action]");
        }
    };
    /**
     * Executor per server id; the add methods create an entry only when none exists, so later
     * actions for that server go to the executor already there.
     */
    private static Map<Long, ThreatActionExecutor> serverExecutorMap = new ConcurrentHashMap<>();
    /**
     * Future from each submit, used only for cancelling; a later submit for the same id overwrites
     * it.
     */
    private static Map<Long, Future<?>> serverFutureMap = new ConcurrentHashMap<>();
    /**
     * One lock per server id, created lazily and never removed in this class; the same instance is
     * handed to each new executor for that id.
     */
    private static Map<Long, ReentrantLock> serverActionLocksMap = new ConcurrentHashMap<>();

    static {
        // Running tasks get five seconds, then shutdownNow interrupts them and returns the queued
        // tasks that never started, whose count is logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutting down action service");
            ACTION_SERVICE.shutdown();
            try {
                if (!ACTION_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
                    List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                    LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
                } else {
                    LOGGER.log(Level.INFO, "Action service safely shut-down");
                }
            } catch (InterruptedException iE) {
                List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
            }
        }));
    }

    public static void cancelServerFuture(long serverId) {
        Future<?> serverFuture = serverFutureMap.get(serverId);
        if (serverFuture != null) {
            // cancel(true) interrupts the executor's thread if it is running; a task not yet
            // started will not run at all.
            serverFuture.cancel(true);
        }
    }

    private static ReentrantLock getServerActionLock(Long serverId) {
        // computeIfAbsent makes concurrent first callers for one id receive the same lock
        // instance.
        return serverActionLocksMap.computeIfAbsent(serverId, id -> new ReentrantLock());
    }

    public static void removeServerActionExecutor(Long serverId) {
        // Only the map entry goes; the Future is neither cancelled nor removed, and the next add
        // for this id creates and submits a new executor.
        serverExecutorMap.remove(serverId);
    }

    // Marks servers and feeds left in a running state as failed
    public static void init() {
        try {
            Persistence persistence = DBManager.getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEED_STATUS"));
            // Servers are joined to their feeds so one read returns rows of both tables.
            selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[] {"ID"}, new String[] {"SERVER_ID"}, 1));
            DataObject dataObject = persistence.get(selectQuery);

            Iterator servers = dataObject.getRows("ThreatServers");
            while (servers.hasNext()) {
                Row row = (Row) servers.next();
                // Statuses are stored as enum ordinals, so reordering ThreatServerStatus constants
                // would change what stored values mean. A POLLING server becomes POLLING_FAILED, a
                // DISCOVERY_RUNNING one becomes DISCOVERY_FAILED, and any other status is kept; a
                // null STATUS fails on unboxing and aborts the whole reset through the catch.
                if ((Long) row.get("STATUS") == ThreatServerStatus.POLLING.ordinal()) {
                    row.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
                    dataObject.updateRow(row);
                } else if ((Long) row.get("STATUS") == ThreatServerStatus.DISCOVERY_RUNNING.ordinal()) {
                    row.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                    dataObject.updateRow(row);
                }
            }

            Iterator feeds = dataObject.getRows("ThreatFeeds");
            while (feeds.hasNext()) {
                Row row = (Row) feeds.next();
                // A feed in POLLING or POLL_WAITING becomes POLL_FAILED; other feed statuses are
                // kept.
                if ((Long) row.get("FEED_STATUS") == FeedStatus.POLLING.getValue() || (Long) row.get("FEED_STATUS") == FeedStatus.POLL_WAITING.getValue()) {
                    row.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                    dataObject.updateRow(row);
                }
            }
            // One write saves every row changed above; if it throws, the analytics reset below
            // does not run.
            persistence.update(dataObject);

            // Analytics servers are not part of the joined read, so a direct update filtered on
            // the POLLING ordinal moves them to POLLING_FAILED.
            UpdateQuery updateQuery = new UpdateQueryImpl("ThreatAnalyticsServers");
            Criteria statusCriteria = new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"), ThreatServerStatus.POLLING.ordinal(), 0);
            updateQuery.setCriteria(statusCriteria);
            updateQuery.setUpdateColumn("ANALYTICS_SERVER_STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
            persistence.update(updateQuery);

        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            LOGGER.log(Level.SEVERE, "Failed to reset statuses: " + e.getLocalizedMessage());
        }
    }

    public static void addPollTaskForSchedule(long scheduleId) {
        LOGGER.log(Level.INFO, "adding poll task for schedule id: " + scheduleId);
        try {
            Persistence persistence = DBManager.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObject = persistence.get(Arrays.asList("ThreatServers",
                    "ThreatFeeds"), criteria);
            if (!dataObject.isEmpty()) {
                // Only the first server row is used for this schedule.
                Row serverRow = dataObject.getRow("ThreatServers");
                Long serverId = (Long) serverRow.get("ID");

                // A disabled server gets no status change and no task.
                if (TAXIIServerUtils.isServerEnabled(serverId)) {
                    Iterator<?> feedRows = dataObject.getRows("ThreatFeeds");
                    boolean hasFeedRows = false;

                    ArrayList<Long> feedIds = new ArrayList<>();
                    while (feedRows.hasNext()) {
                        hasFeedRows = true;
                        Row feedRow = (Row) feedRows.next();
                        // Only enabled feeds are marked POLL_WAITING and collected; a null flag
                        // throws on unboxing and is caught below with nothing saved.
                        if ((Boolean) feedRow.get("IS_FEED_ENABLED")) {
                            feedRow.set("FEED_STATUS", FeedStatus.POLL_WAITING.getValue());
                            dataObject.updateRow(feedRow);
                            feedIds.add((Long) feedRow.get("FEEDS_ID"));
                        }
                    }

                    // Only a server with no feed rows at all has its status set here. A server
                    // whose feeds are all disabled keeps its status and gets no task. Example:
                    // three feeds with two enabled give two POLL_WAITING rows and one addPollTask
                    // call carrying two ids.
                    if (!hasFeedRows) {
                        if ((Boolean) serverRow.get("IS_ENABLED")) {
                            serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                        } else {
                            serverRow.set("STATUS", ThreatServerStatus.DISABLED.ordinal());
                        }
                        dataObject.updateRow(serverRow);
                    }
                    // Waiting statuses are saved before the task is queued, so a failed save
                    // leaves nothing queued.
                    persistence.update(dataObject);

                    if (!feedIds.isEmpty()) {
                        addPollTask(serverId, feedIds);
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, null, exception);
        }
    }

    /**
     * Queues one poll action per feed id, each given the executor's stixProcessor, creating and
     * submitting the executor when none is mapped.
     */
    private static void addPollTask(Long serverId, ArrayList<Long> feedIds) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            // Creating, filling and submitting happen inside compute, so no other call for this id
            // sees a half-built entry. If submit throws after shutdown, compute leaves the map
            // unchanged and the exception reaches the caller.
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor == null) {
                    executor = new TAXIIActionExecutor(serverId, serverActionsLock);
                    for (Long feedId : feedIds) {
                        // Actions are added before submit so the executor already holds work when
                        // it first runs.
                        executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId, ((TAXIIActionExecutor) executor).stixProcessor));
                    }
                    serverFutureMap.put(serverId, ACTION_SERVICE.submit(executor));
                } else {
                    for (Long feedId : feedIds) {
                        executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId, ((TAXIIActionExecutor) executor).stixProcessor));
                    }
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    /**
     * Same pattern as addPollTask, but for the DEFAULT_SERVER_ID entry with a creator executor, so
     * it shares that id's lock and map slot.
     */
    public static void addCreatorPollTask() {
        ReentrantLock serverActionsLock = getServerActionLock(ThreatConstants.DEFAULT_SERVER_ID);
        serverActionsLock.lock();
        try {
            serverExecutorMap.compute(ThreatConstants.DEFAULT_SERVER_ID, (id, executor) -> {
                if (executor == null) {
                    executor = new CreatorActionExecutor(ThreatConstants.DEFAULT_SERVER_ID, serverActionsLock);
                    executor.startAction(new CreatorActionExecutor.CreatorPollAction());
                    serverFutureMap.put(ThreatConstants.DEFAULT_SERVER_ID, ACTION_SERVICE.submit(executor));
                } else {
                    executor.startAction(new CreatorActionExecutor.CreatorPollAction());
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    /**
     * Single-feed form of the list overload above.
     */
    public static void addPollTask(Long serverId, Long feedId) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor == null) {
                    executor = new TAXIIActionExecutor(serverId, serverActionsLock);
                    executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId, ((TAXIIActionExecutor) executor).stixProcessor));
                    serverFutureMap.put(serverId, ACTION_SERVICE.submit(executor));
                } else {
                    executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId, ((TAXIIActionExecutor) executor).stixProcessor));
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    public static void removeServerTasks(Long serverId) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            // Returning null from compute removes the entry whether or not it existed; the Future
            // is cancelled only when stop returns true.
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor != null) {
                    if (executor.stop()) {
                        cancelServerFuture(serverId);
                    }
                }
                return null;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    public static void removeServerPollTasks(Long serverId) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            // The executor stays mapped so later adds reuse it; only POLL actions are stopped, and
            // the Future is cancelled when stopAction returns true.
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor != null) {
                    if (executor.stopAction(ThreatActionPriority.POLL)) {
                        cancelServerFuture(serverId);
                    }
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    public static void removeServerPollTask(Long serverId, Long feedId) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            // Like removeServerPollTasks, but only the poll action for this one feed is stopped.
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor != null) {
                    if (executor.stopAction(ThreatActionPriority.POLL, feedId)) {
                        cancelServerFuture(serverId);
                    }
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    /**
     * lastPollTime and shouldTriggerPoll pass unchanged into the discovery action.
     */
    public static void addDiscoveryAction(Long serverId, Long lastPollTime, boolean shouldTriggerPoll) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor == null) {
                    // getServerActionLock returns the lock already held above, because
                    // computeIfAbsent hands back the existing instance.
                    executor = new TAXIIActionExecutor(serverId, getServerActionLock(serverId));
                    executor.startAction(new TAXIIActionExecutor.TAXIIDiscoveryAction(serverId, lastPollTime, shouldTriggerPoll));
                    serverFutureMap.put(serverId, ACTION_SERVICE.submit(executor));
                } else {
                    executor.startAction(new TAXIIActionExecutor.TAXIIDiscoveryAction(serverId, lastPollTime, shouldTriggerPoll));
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    /**
     * The scheduler calls this for each server row it selects.
     */
    public static void addReDiscoveryAction(Long serverId) {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();
        try {
            serverExecutorMap.compute(serverId, (id, executor) -> {
                if (executor == null) {
                    executor = new TAXIIActionExecutor(serverId, serverActionsLock);
                    executor.startAction(new TAXIIActionExecutor.TAXIIReDiscoveryAction(serverId));
                    serverFutureMap.put(serverId, ACTION_SERVICE.submit(executor));
                } else {
                    executor.startAction(new TAXIIActionExecutor.TAXIIReDiscoveryAction(serverId));
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    /**
     * Uses the THREAT_ANALYTICS_SERVER_ID entry with an analytics executor.
     */
    public static void addThreatAnalyticsPollTask() {
        ReentrantLock serverActionsLock = getServerActionLock(ThreatConstants.THREAT_ANALYTICS_SERVER_ID);
        serverActionsLock.lock();
        try {
            serverExecutorMap.compute(ThreatConstants.THREAT_ANALYTICS_SERVER_ID, (id, executor) -> {
                if (executor == null) {
                    executor = new ThreatAnalyticsActionExecutor(ThreatConstants.THREAT_ANALYTICS_SERVER_ID, serverActionsLock);
                    executor.startAction(new ThreatAnalyticsActionExecutor.ThreatAnalyticsPollAction());
                    serverFutureMap.put(ThreatConstants.THREAT_ANALYTICS_SERVER_ID, ACTION_SERVICE.submit(executor));
                } else {
                    executor.startAction(new ThreatAnalyticsActionExecutor.ThreatAnalyticsPollAction());
                }
                return executor;
            });
        } finally {
            serverActionsLock.unlock();
        }
    }

    /**
     * Same bounded wait as the shutdown hook; calling both does no harm, since shutdown on a
     * stopped pool does nothing. Afterwards, any add that has to submit a new executor fails at
     * submit.
     */
    public static void shutdownActionService() {
        ACTION_SERVICE.shutdown();
        try {
            if (!ACTION_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
                List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
            } else {
                LOGGER.log(Level.INFO, "Action service safely shut-down");
            }
        } catch (InterruptedException iE) {
            List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
            LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
        }
    }
}
