/*
 * Runs the queued threat actions of one server on a single thread and defines the TAXII actions it
 * runs: discovery, poll and re-discovery. Actions enter serverActions through startAction. run()
 * takes them one by one, records whether a poll is running and for which feed, runs each action,
 * and deregisters the executor when the queue is empty. stopAction removes queued poll actions;
 * when a matching poll is running it sets isInterruptForPollActions and returns true so the caller
 * can interrupt the thread. The actions read and write the ThreatServers, ThreatServices,
 * ThreatFeeds and ThreatActivities tables, check the thread's interrupt flag between network
 * requests, and skip their final database write once interrupted.
 */
package com.zoho.za.dae.threat.action.taxii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.action.ThreatAction;
import com.zoho.za.dae.threat.action.ThreatActionExecutor;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.action.ThreatActionPriority;
import com.zoho.za.dae.threat.action.creator.CreatorActionExecutor;
import com.zoho.za.dae.threat.config.taxii.TAXIIServerSettings;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;
import com.zoho.za.dae.threat.constants.taxii.FeedStatus;
import com.zoho.za.dae.threat.constants.taxii.ServerStatusException;
import com.zoho.za.dae.threat.util.taxii.STIXProcessor;
import com.zoho.za.dae.threat.util.taxii.TAXIIRequestUtil;
import com.zoho.za.dae.threat.util.taxii.TAXIIResponseUtil;
import com.zoho.za.dae.threat.util.taxii.TAXIIServerUtils;

import java.math.BigInteger;
import java.net.URL;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mitre.taxii.messages.xml11.PollResponse;
import org.mitre.taxii.messages.xml11.ServiceTypeEnum;

public class TAXIIActionExecutor extends ThreatActionExecutor {

    /**
     * One STIXProcessor per executor instance; TAXIIPollAction receives a processor through its
     * constructor and hands it to every poll response it processes.
     */
    public final STIXProcessor stixProcessor = new STIXProcessor();
    // Poll actions not yet initiated in thread
    private final Map<Long, TAXIIPollAction> pendingPollActions = new HashMap<>();
    // Set when the running poll action is to be interrupted
    private final AtomicBoolean isInterruptForPollActions = new AtomicBoolean(false);
    /**
     * True while run() is executing a TAXII or creator poll action, false for any other action;
     * stopAction reads it to decide whether a running poll can be asked to stop.
     */
    private final AtomicBoolean isPollRunning = new AtomicBoolean(false);
    /**
     * Feed ID of the most recent TAXII poll action taken by run(), starting at -1; the
     * feed-specific stopAction compares it with the requested feed.
     */
    private final AtomicLong currentFeedId = new AtomicLong(-1);

    public TAXIIActionExecutor(long serverId, ReentrantLock serverActionsLock) {
        super(serverId, serverActionsLock);
    }

    /**
     * Drains the queue on the executor's thread. Each action is taken, classified under
     * serverActionsLock and run without the lock. The interrupt flag and the queue are then
     * checked again under the lock before the next action.
     */
    @Override
    public void run() {
        // The first action is taken without the lock; if the queue is already empty the method
        // returns without deregistering the executor.
        ThreatAction threatAction = serverActions.poll();
        if (threatAction == null) {
            return;
        }
        do {
            serverActionsLock.lock();
            try {
                // The poll bookkeeping is done before the action runs, so stopAction can see
                // whether a poll is running and which feed it belongs to.
                if (threatAction instanceof TAXIIPollAction) {
                    currentFeedId.set(((TAXIIPollAction) threatAction).feedId);
                    // Once taken from the queue a poll is running rather than pending, so it is
                    // dropped from pendingPollActions; a later stop for this feed then goes
                    // through the currentFeedId check instead.
                    pendingPollActions.remove(((TAXIIPollAction) threatAction).feedId);
                    isPollRunning.set(true);
                } else if (threatAction instanceof CreatorActionExecutor.CreatorPollAction) {
                    // A creator poll has no feed ID here, so only isPollRunning is set, which lets
                    // the priority-wide POLL stop request its interruption.
                    isPollRunning.set(true);
                } else {
                    isPollRunning.set(false);
                }
            } finally {
                serverActionsLock.unlock();
            }
            
            // Runs outside the lock; only the bookkeeping before and after the action holds
            // serverActionsLock.
            threatAction.run();
            
            serverActionsLock.lock();
            try {
                // An interrupt flag still set after the action is told apart by
                // isInterruptForPollActions. An interrupt requested by stopAction for polls is
                // consumed by clearing that flag, and the loop moves to the next queued action.
                // Any other interrupt clears the thread's flag and ends run() without taking
                // another action or deregistering.
                if (Thread.currentThread().isInterrupted()) {
                    if (isInterruptForPollActions.get()) {
                        isInterruptForPollActions.set(false);
                    } else {
                        Thread.interrupted();
                        return;
                    }
                }
                // The next action is taken inside the same locked section that handles
                // deregistration.
                threatAction = serverActions.poll();
                if (threatAction == null) {
                    // An empty queue deregisters this executor for serverId through
                    // ThreatActionExecutorServiceAPI while the lock is still held, and the loop
                    // then ends on the null action.
                    ThreatActionExecutorServiceAPI.removeServerActionExecutor(serverId);
                }
            } finally {
                serverActionsLock.unlock();
            }
        } while (threatAction != null);
    }

    /**
     * This method adds an action to the queue.
     *
     * @param threatAction the action to be added
     */
    @Override
    public void startAction(ThreatAction threatAction) {
        // Poll actions are also remembered by feed ID, so stopAction can remove them from the
        // queue before they start. putIfAbsent keeps the first pending poll for a feed, so a
        // second poll for the same feed is still queued but not recorded in the map.
        if (threatAction instanceof TAXIIPollAction) {
            pendingPollActions.putIfAbsent(((TAXIIPollAction) threatAction).feedId, (TAXIIPollAction) threatAction);
        }
        serverActions.add(threatAction);
    }

    /**
     * This method clears all queued actions.
     *
     * @return always true
     */
    @Override
    public boolean stop() {
        // Only the queue and the pending map are emptied; a running action is neither interrupted
        // nor flagged, and isPollRunning and currentFeedId keep their values.
        serverActions.clear();
        pendingPollActions.clear();
        return true;
    }

    /**
     * This method removes the queued actions of a specific type and requests interruption of a running one.
     *
     * @param threatActionPriority queue which must be checked
     * @return Whether the running action is to be interrupted
     */
    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority) {
        // Only POLL has a case; with no break it falls out of the switch, and every other priority
        // returns false without touching the queue.
        switch (threatActionPriority) {
            case POLL:
                // Each pending poll is removed from the queue; the map entries themselves are left
                // in place.
                for (TAXIIPollAction taxiiPollAction : pendingPollActions.values()) {
                    serverActions.remove(taxiiPollAction);
                }
                // A running poll, TAXII or creator, is only flagged here. The true result tells
                // the caller to interrupt the thread, and run() later consumes the flag and
                // carries on with the queue instead of stopping.
                if (isPollRunning.get()) {
                    isInterruptForPollActions.set(true);
                    return true;
                }
        }
        return false;
    }

    /**
     * This method removes the queued action of a specific type for a feed, or requests interruption of it if running.
     *
     * @return Whether the running action is to be interrupted
     */
    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority, Object feedId) {
        // feedId must be a Long: the cast throws ClassCastException for any other type, and the
        // call then goes to the private overload.
        return stopAction(threatActionPriority, (Long) feedId);
    }

    private boolean stopAction(ThreatActionPriority threatActionPriority, Long feedId) {
        switch (threatActionPriority) {
            case POLL:
                // A still-queued poll for the feed is removed from both the map and the queue, and
                // false is returned, since nothing running needs interrupting.
                if (pendingPollActions.containsKey(feedId)) {
                    serverActions.remove(pendingPollActions.remove(feedId));
                } else if (isPollRunning.get() && currentFeedId.get() == feedId) {
                    isInterruptForPollActions.set(true);
                    return true;
                }
        }
        return false;
    }

    /**
     * First discovery of a server. It reads the server row, asks the server for its services and
     * stores them, then asks each available collection-management service for its collections and
     * stores those as feeds. It sets the server STATUS and may finally schedule the server's poll
     * task.
     */
    public static class TAXIIDiscoveryAction extends ThreatAction {

        private final Long serverId;
        /**
         * Written as LAST_POLL_TIME of every feed this discovery creates, so it sets where their
         * first poll window starts.
         */
        private final Long lastPollTime;
        /**
         * When true, the server ends in POLLING status and the schedule's poll task is added; when
         * false, new feeds are marked IDLE and the server ends IDLE.
         */
        private final boolean shouldTriggerPoll;
        private static final Logger LOGGER = Logger.getLogger(TAXIIDiscoveryAction.class.getName());

        public TAXIIDiscoveryAction(Long serverId, Long lastPollTime, boolean shouldTriggerPoll) {
            super(ThreatActionPriority.CONFIG.ordinal());
            this.serverId = serverId;
            this.lastPollTime = lastPollTime;
            this.shouldTriggerPoll = shouldTriggerPoll;
        }

        /**
         * Performs discovery of the server and schedules its poll task.
         *
         * Interruption is checked after the requests to the server. Once interrupted, the action writes nothing
         * further to the database and schedules no poll task.
         */
        @Override
        public void run() {
            // Thread.interrupted() clears the flag as it reads it, so each check in this action
            // both detects and consumes a stop request.
            if (Thread.interrupted()) {
                LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted 1");
                return;
            }
            Long scheduleId = null;
            Persistence persistence = null;
            DataObject dataObject = null;
            boolean isActionInterrupted = false;
            try {

                // Selects all columns of the single server row with this ID. When none exists the
                // try body does nothing, and the finally block writes the empty data object and
                // schedules nothing because scheduleId stays null.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL));
                persistence = DBManager.getPersistence();
                dataObject = persistence.get(selectQuery);

                if (!dataObject.isEmpty()) {
                    Row serverRow = dataObject.getFirstRow("ThreatServers");
                    final String serverName = (String) serverRow.get("DISPLAY_NAME");
                    // Kept outside the row so the finally block can schedule the poll task after
                    // the row work is done.
                    scheduleId = (Long) serverRow.get("SCHEDULE_ID");

                    TAXIIServerSettings taxiiServerSettings;
                    taxiiServerSettings = new TAXIIServerSettings((String) serverRow.get("URL"), (String) serverRow.get("USERNAME"), (String) serverRow.get("PASSWORD"));

                    // Interrupted before any request: isActionInterrupted makes the finally block
                    // skip both the database write and the poll scheduling.
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted 2");
                        isActionInterrupted = true;
                        return;
                    }

                    JSONArray serviceRows;
                    try {
                        // The server's services come back as JSON objects with TYPE_ENUM,
                        // IS_AVAILABLE and URL keys, which are read below.
                        serviceRows = TAXIIResponseUtil.processDiscoveryResponse(TAXIIRequestUtil.makeDiscoveryRequest(taxiiServerSettings));
                    } catch (ServerStatusException e) {
                        // The statusType of a ServerStatusException picks a specific
                        // discovery-failure STATUS; an unrecognised type falls back to
                        // DISCOVERY_FAILED.
                        switch (e.statusType) {
                            case "FAILURE":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                break;
                            case "BAD_MESSAGE":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                break;
                            case "UNAUTHORIZED":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                break;
                            case "UNSUPPORTED_MESSAGE":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                break;
                            default:
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        }
                        dataObject.updateRow(serverRow);
                        // The early return still runs the finally block. With no interrupt
                        // recorded, it writes the new STATUS and adds the poll task when
                        // shouldTriggerPoll is set and scheduleId is present.
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception: discovery request failed for " + serverName, e);
                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        dataObject.updateRow(serverRow);
                        return;
                    }
                    // Every returned service is added as a new ThreatServices row tied to this
                    // server; no check is made for rows already stored.
                    int length = serviceRows.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject serviceRowObject = serviceRows.getJSONObject(i);
                        Row serviceRow = new Row("ThreatServices");
                        serviceRow.set("TYPE_ENUM", serviceRowObject.get("TYPE_ENUM"));
                        serviceRow.set("IS_AVAILABLE", serviceRowObject.get("IS_AVAILABLE"));
                        serviceRow.set("URL", serviceRowObject.get("URL"));
                        serviceRow.set("SERVER_ID", serverRow.get("ID"));
                        dataObject.addRow(serviceRow);
                    }

                    // The service rows are written here, before any collection request, so they
                    // are stored even if the later feed requests fail or the action is
                    // interrupted.
                    persistence.update(dataObject);

                    // Only services whose TYPE_ENUM is the collection-management value and that
                    // are available are queried for feeds; the rows are read from the in-memory
                    // data object.
                    Criteria criteria = new Criteria(Column.getColumn("ThreatServices", "TYPE_ENUM"), TAXIIServerUtils.getServiceTypeCollectionManagementEnumValue(), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("ThreatServices", "IS_AVAILABLE"), true, QueryConstants.EQUAL));
                    Iterator collectionManagementServiceRows = dataObject.getRows("ThreatServices", criteria);
                    boolean hasServiceRequestFailed = false;
                    boolean hasServerStatusFailed = false;
                    while (collectionManagementServiceRows.hasNext()) {
                        Row collectionManagementServiceRow = (Row) collectionManagementServiceRows.next();
                        String serviceUrl = (String) collectionManagementServiceRow.get("URL");
                        URL serviceURL = null;
                        // A missing or empty URL is passed on as a null serviceURL.
                        if (serviceUrl != null && !serviceUrl.isEmpty()) {
                            serviceURL = new URL(serviceUrl);
                        }

                        // Interruption here stops the remaining services and marks the request as
                        // failed. The DISCOVERY_FAILED status set below then stays in memory only,
                        // as the finally block skips the write.
                        if (Thread.interrupted()) {
                            LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted 3");
                            hasServiceRequestFailed = true;
                            isActionInterrupted = true;
                            break;
                        }
                        try {
                            // Each returned collection becomes a ThreatFeeds row whose
                            // POLLING_SERVICES holds the JSON array as text, which TAXIIPollAction
                            // later parses.
                            JSONArray feedRows = TAXIIResponseUtil.processCollectionInformationResponse((Long) serverRow.get("ID"), TAXIIRequestUtil.makeCollectionInformationRequest(taxiiServerSettings, serviceURL));

                            int length1 = feedRows.length();
                            for (int j = 0; j < length1; j++) {
                                JSONObject feedRowObject = feedRows.getJSONObject(j);
                                Row feedRow = new Row("ThreatFeeds");
                                feedRow.set("SERVER_ID", serverRow.get("ID"));
                                feedRow.set("NAME", feedRowObject.get("NAME"));
                                feedRow.set("DESCRIPTION", feedRowObject.get("DESCRIPTION"));
                                feedRow.set("TYPE", feedRowObject.get("TYPE"));
                                feedRow.set("LAST_POLL_TIME", lastPollTime);
                                feedRow.set("POLLING_SERVICES", feedRowObject.getJSONArray("POLLING_SERVICES").toString());

                                // With shouldTriggerPoll set, FEED_STATUS is left unset on the new
                                // row.
                                if (!shouldTriggerPoll) {
                                    feedRow.set("FEED_STATUS", FeedStatus.IDLE.getValue());
                                }
                                dataObject.addRow(feedRow);
                            }
                        } catch (ServerStatusException e) {
                            switch (e.statusType) {
                                case "FAILURE":
                                    serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                    break;
                                case "BAD_MESSAGE":
                                    serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                    break;
                                case "UNAUTHORIZED":
                                    serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                    break;
                                case "UNSUPPORTED_MESSAGE":
                                    serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                    break;
                                default:
                                    serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                            }
                            dataObject.updateRow(serverRow);
                            hasServerStatusFailed = true;
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception: service request failed for " + serverName, e);
                            hasServiceRequestFailed = true;
                        }
                    }

                    // Precedence of the final STATUS: a status error beats a plain request
                    // failure, which beats success. For example, an UNAUTHORIZED answer from one
                    // service and an I/O error from another leave DISCOVERY_FAILED_UNAUTHORIZED.
                    if (hasServerStatusFailed) {
                        dataObject.updateRow(serverRow);
                    } else if (hasServiceRequestFailed) {
                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        dataObject.updateRow(serverRow);
                    } else if (shouldTriggerPoll) {
                        serverRow.set("STATUS", ThreatServerStatus.POLLING.ordinal());
                        dataObject.updateRow(serverRow);
                    } else {
                        serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                        dataObject.updateRow(serverRow);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception: ", e);
            } finally {
                // Writes the server status and any new feed rows, unless the action was
                // interrupted or no data object was obtained.
                if (!isActionInterrupted && persistence != null && dataObject != null){
                    try {
                        persistence.update(dataObject);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception: ", e);
                    }
                }
                // This last Thread.interrupted() also catches an interrupt that arrived after the
                // previous check. The poll task is added only for an uninterrupted run with a
                // schedule and shouldTriggerPoll set, even after a discovery failure.
                if (isActionInterrupted || Thread.interrupted()) {
                    LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted 4");
                } else if (scheduleId != null) {
                    if (shouldTriggerPoll) {
                        ThreatActionExecutorServiceAPI.addPollTaskForSchedule(scheduleId);
                    }
                }
            }
        }
    }

    /**
     * Polls one feed from its stored LAST_POLL_TIME up to the current time, in windows of at most
     * one day. It follows each poll response through its fulfillment parts, records each finished
     * window in ThreatActivities, and sets the feed and server status.
     */
    public static class TAXIIPollAction extends ThreatAction {

        private static final Logger LOGGER = Logger.getLogger(TAXIIPollAction.class.getName());
        /**
         * Public so the executor can index pending polls and identify the running one by feed.
         */
        public final Long feedId;
        private final STIXProcessor stixProcessor;

        public TAXIIPollAction(Long feedId, STIXProcessor stixProcessor) {
            super(ThreatActionPriority.POLL.ordinal());
            this.feedId = feedId;
            this.stixProcessor = stixProcessor;
        }

        @Override
        public void run() {
            try {
                if (Thread.interrupted()) {
                    LOGGER.log(Level.SEVERE, "PollAction interrupted 1");
                    return;
                }
                Persistence persistence = DBManager.getPersistence();
                Criteria criteria = new Criteria(Column.getColumn("ThreatFeeds", "FEEDS_ID"), feedId, QueryConstants.EQUAL);
                // Loads the feed together with its server and that server's services through the
                // criterion on FEEDS_ID; an empty result means the feed no longer exists.
                DataObject dataObject = persistence.get(Arrays.asList("ThreatServers", "ThreatServices", "ThreatFeeds"), criteria);

                if (!dataObject.isEmpty()) {
                    Row serverRow = dataObject.getFirstRow("ThreatServers");
                    final Long serverId = (Long) serverRow.get("ID");
                    final String serverName = (String) serverRow.get("DISPLAY_NAME");
                    TAXIIServerSettings taxiiServerSettings = new TAXIIServerSettings(serverId, serverName, (String) serverRow.get("URL"), (String) serverRow.get("USERNAME"), (String) serverRow.get("PASSWORD"));
                    
                    Row feedRow = dataObject.getFirstRow("ThreatFeeds");
                    final String feedName = (String) feedRow.get("NAME");
                    URL serviceURL = null;

                    // The first service ID in the feed's list whose row exists, is available and
                    // has a URL is used; a bad entry is logged and the next one is tried.
                    JSONArray pollServices = new JSONArray((String) feedRow.get("POLLING_SERVICES"));
                    int length = pollServices.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            Criteria criteriaPollServiceID = new Criteria(Column.getColumn("ThreatServices", "SERVICE_ID"), pollServices.getLong(i), QueryConstants.EQUAL);
                            Row serviceRow = dataObject.getRow("ThreatServices", criteriaPollServiceID);

                            if (serviceRow != null && (Boolean) serviceRow.get("IS_AVAILABLE")) {
                                String serviceUrl = (String) serviceRow.get("URL");
                                if (serviceUrl == null || serviceUrl.isEmpty()) {
                                    continue;
                                }
                                serviceURL = new URL(serviceUrl);
                                break;
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, null, e);
                        }
                    }
                    // With no usable service nothing is requested: the feed goes IDLE and the
                    // server's STATUS follows its current IS_ENABLED.
                    if (serviceURL == null) {
                        LOGGER.log(Level.SEVERE, "Skipped poll for feed {0}, as services are unavailable", feedName);
                        feedRow.set("FEED_STATUS", FeedStatus.IDLE.getValue());
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
                        selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL));
                        // IS_ENABLED is read in a separate query rather than from the joined row;
                        // a missing server row falls back to IDLE.
                        DataObject serverStateObject = persistence.get(selectQuery);

                        if (serverStateObject.size("ThreatServers") > 0) {
                            Row serverStateRow = serverStateObject.getFirstRow("ThreatServers");
                            if ((Boolean) serverStateRow.get("IS_ENABLED")) {
                                serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                            } else {
                                serverRow.set("STATUS", ThreatServerStatus.DISABLED.ordinal());
                            }
                        } else {
                            serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                        }

                        dataObject.updateRow(serverRow);
                        dataObject.updateRow(feedRow);
                        persistence.update(dataObject);
                        return;
                    } else {
                        LOGGER.log(Level.INFO, "Starting poll for feed {0}", feedName);
                    }

                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    Long beginMillis, millisFromEpoch;
                    beginMillis = (Long) feedRow.get("LAST_POLL_TIME");

                    // A LAST_POLL_TIME of 0 ends the action without any request or status change.
                    if (beginMillis == 0) {
                        return;
                    }

                    gregorianCalendar.setTimeInMillis(beginMillis);
                    DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
                    // The XML start time is normalized before the windows are built from it.
                    XMLGregorianCalendar xMLGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(gregorianCalendar).normalize();
                    millisFromEpoch = System.currentTimeMillis();

                    // Interrupted before polling: the method returns before the POLLING status is
                    // written.
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "PollAction interrupted 2");
                        return;
                    }
                    
                    long endMillis = 0;
                    XMLGregorianCalendar endXMLGregorianCalendar;
                    PollResponse pollResponse;

                    boolean isActionInterrupted = false;
                    try {
                        // POLLING is written for the feed, and for the server when not already
                        // set, before the first request, so these states are stored while the
                        // requests run.
                        feedRow.set("FEED_STATUS", FeedStatus.POLLING.getValue());
                        dataObject.updateRow(feedRow);

                        if ((Long) serverRow.get("STATUS") != ThreatServerStatus.POLLING.ordinal()) {
                            serverRow.set("STATUS", ThreatServerStatus.POLLING.ordinal());
                            dataObject.updateRow(serverRow);
                        }

                        persistence.update(dataObject);

                        // Poll in windows of one day until the current time is reached
                        while (millisFromEpoch > endMillis) {
                            if (Thread.interrupted()) {
                                LOGGER.log(Level.SEVERE, "PollAction interrupted 3");
                                isActionInterrupted = true;
                                break;
                            }

                            // Worked example: with LAST_POLL_TIME 36 hours before now, the first
                            // window runs from then to 12 hours before now. The second window's
                            // end lands 12 hours after now, so the request is cut to now, and
                            // endMillis, still holding the uncut time, ends the loop.
                            endXMLGregorianCalendar = (XMLGregorianCalendar) xMLGregorianCalendar.clone();
                            endXMLGregorianCalendar.add(datatypeFactory.newDuration(true, 0, 0, 1, 0, 0, 0));

                            endMillis = endXMLGregorianCalendar.toGregorianCalendar().getTimeInMillis();
                            // Only the request end is clamped; endMillis keeps the uncut end,
                            // which is why later code uses Math.min(endMillis, millisFromEpoch).
                            if (millisFromEpoch < endMillis) {
                                gregorianCalendar = new GregorianCalendar();
                                gregorianCalendar.setTimeInMillis(millisFromEpoch);
                                endXMLGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(gregorianCalendar);
                            }

                            pollResponse = TAXIIRequestUtil.makePollRequest(taxiiServerSettings, serviceURL, feedName, xMLGregorianCalendar, endXMLGregorianCalendar);

                            if (Thread.interrupted()) {
                                LOGGER.log(Level.SEVERE, "PollAction interrupted 4");
                                isActionInterrupted = true;
                                break;
                            }
                            
                            // A null response skips to the next window without processing, without
                            // moving LAST_POLL_TIME and without an activity row.
                            if (pollResponse == null) {
                                beginMillis = endMillis;
                                xMLGregorianCalendar = endXMLGregorianCalendar;
                                continue;
                            }

                            TAXIIResponseUtil.processPollResponse(taxiiServerSettings.serverId, pollResponse, stixProcessor);
                            boolean isInterrupted = false;

                            // Further parts of the same result are fetched with the next part
                            // number and the same result ID until a response reports no more
                            // parts; each part is processed as it arrives.
                            while ((pollResponse != null) && pollResponse.isMore()) {

                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "PollAction interrupted 5");
                                    isInterrupted = true;
                                    isActionInterrupted = true;
                                    break;
                                }
                                pollResponse = TAXIIRequestUtil.makePollFulfillmentRequest(taxiiServerSettings, serviceURL, feedName, pollResponse.getResultPartNumber().add(BigInteger.ONE), pollResponse.getResultId());
                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "PollAction interrupted 6");
                                    isInterrupted = true;
                                    isActionInterrupted = true;
                                    break;
                                }
                                TAXIIResponseUtil.processPollResponse(taxiiServerSettings.serverId, pollResponse, stixProcessor);
                            }

                            // A window counts only once every part is fetched; an interrupt
                            // between parts leaves LAST_POLL_TIME at the start of that window.
                            if (!isInterrupted) {
                                // LAST_POLL_TIME and the activity row are only set in memory here.
                                // They are written in the finally block, so an interrupted run
                                // stores none of the windows it completed.
                                feedRow.set("LAST_POLL_TIME", Math.min(endMillis, millisFromEpoch));

                                Row pollActivityRow = new Row("ThreatActivities");
                                pollActivityRow.set("FEED_TIME", System.currentTimeMillis());
                                pollActivityRow.set("FEED_ID", feedId);
                                // MESSAGE 0 marks a successful window and 1 a failed one, as in
                                // the catch blocks.
                                pollActivityRow.set("MESSAGE", 0L);
                                pollActivityRow.set("BEGIN_TIME", beginMillis);
                                pollActivityRow.set("END_TIME", Math.min(endMillis, millisFromEpoch));
                                dataObject.addRow(pollActivityRow);

                                // The next window starts where this one ended.
                                beginMillis = endMillis;
                                xMLGregorianCalendar = endXMLGregorianCalendar;
                            } else {
                                break;
                            }
                        }

                        // Also reached after an interrupted break, but the finally block then
                        // skips the write, so this IDLE state is not stored.
                        LOGGER.log(Level.INFO, "Successfully polled feed: {0}", feedName);
                        feedRow.set("FEED_STATUS", FeedStatus.IDLE.getValue());

                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
                        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
                        selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL));
                        DataObject serverStateObject = persistence.get(selectQuery);

                        if (serverStateObject.size("ThreatServers") > 0) {
                            Row serverStateRow = serverStateObject.getFirstRow("ThreatServers");
                            if ((Boolean) serverStateRow.get("IS_ENABLED")) {
                                serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                            } else {
                                serverRow.set("STATUS", ThreatServerStatus.DISABLED.ordinal());
                            }
                        } else {
                            serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                        }
                    } catch (ServerStatusException e) {
                        // A failure leaves LAST_POLL_TIME at the last completed window and records
                        // the failing window. If it happens before the first window's end is
                        // computed, endMillis is still 0 and END_TIME is 0.
                        feedRow.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                        serverRow.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
                        Row pollActivityRow = new Row("ThreatActivities");
                        pollActivityRow.set("FEED_TIME", System.currentTimeMillis());
                        pollActivityRow.set("FEED_ID", feedId);
                        pollActivityRow.set("BEGIN_TIME", beginMillis);
                        pollActivityRow.set("END_TIME", Math.min(millisFromEpoch, endMillis));
                        pollActivityRow.set("MESSAGE", 1L);
                        dataObject.addRow(pollActivityRow);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception:", e);
                        feedRow.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                        serverRow.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
                        Row pollActivityRow = new Row("ThreatActivities");
                        pollActivityRow.set("FEED_TIME", System.currentTimeMillis());
                        pollActivityRow.set("FEED_ID", feedId);
                        pollActivityRow.set("BEGIN_TIME", beginMillis);
                        pollActivityRow.set("END_TIME", Math.min(millisFromEpoch, endMillis));
                        pollActivityRow.set("MESSAGE", 1L);
                        dataObject.addRow(pollActivityRow);
                    } finally {
                        // The rows are updated in memory in every case but written only for an
                        // uninterrupted run; a write failure is logged with the feed ID and not
                        // thrown.
                        dataObject.updateRow(serverRow);
                        dataObject.updateRow(feedRow);
                        try {
                            if (!isActionInterrupted) {
                                persistence.update(dataObject);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Interrupted by Deletion Exception for feed " + feedId);
                        }
                    }

                } else {
                    LOGGER.log(Level.SEVERE, "No server has feed id {0}", feedId);
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception for feed " + feedId, exception);
            }
        }
    }

    /**
     * Refreshes a known server. It updates the availability of its stored services, adds new ones,
     * and updates or adds feeds from each available collection-management service. STATUS is
     * changed only on failure; success leaves it as it was.
     */
    public static class TAXIIReDiscoveryAction extends ThreatAction {

        private static final Logger LOGGER = Logger.getLogger(TAXIIReDiscoveryAction.class.getName());
        private final long serverId;

        public TAXIIReDiscoveryAction(long serverId) {
            super(ThreatActionPriority.CONFIG.ordinal());
            this.serverId = serverId;
        }

        @Override
        public void run() {
            if (Thread.interrupted()) {
                LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted 1");
                return;
            }
            Persistence persistence = null;
            DataObject dataObject = null;
            boolean isActionInterrupted = false;
            try {
                persistence = DBManager.getPersistence();
                Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL);
                // Loads the server row with its services and feeds; a missing server is only
                // logged.
                dataObject = persistence.get(Arrays.asList("ThreatServers", "ThreatServices", "ThreatFeeds"), criteria);

                if (!dataObject.isEmpty()) {
                    Row serverRow = dataObject.getFirstRow("ThreatServers");

                    TAXIIServerSettings taxiiServerSettings;
                    try {
                        // A settings error is logged with the URL and rethrown, which ends the
                        // action through the outer catch and the finally write.
                        taxiiServerSettings = new TAXIIServerSettings((String) serverRow.get("URL"), (String) serverRow.get("USERNAME"), (String) serverRow.get("PASSWORD"));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "MalformedURLException for: " + serverRow.get("URL"));
                        throw e;
                    }

                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted 2");
                        isActionInterrupted = true;
                        return;
                    }
                    JSONArray newServiceRows;
                    try {
                        // Same failure-to-STATUS mapping as discovery; the early returns still
                        // reach the finally block, which writes the status.
                        newServiceRows = TAXIIResponseUtil.processDiscoveryResponse(TAXIIRequestUtil.makeDiscoveryRequest(taxiiServerSettings));
                    } catch (ServerStatusException e) {
                        switch (e.statusType) {
                            case "FAILURE":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                break;
                            case "BAD_MESSAGE":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                break;
                            case "UNAUTHORIZED":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                break;
                            case "UNSUPPORTED_MESSAGE":
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                break;
                            default:
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        }
                        dataObject.updateRow(serverRow);
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception: discovery request failed for " + serverRow.get("DISPLAY_NAME"), e);
                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        dataObject.updateRow(serverRow);
                        return;
                    }
                    int length = newServiceRows.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject newServiceRow = newServiceRows.getJSONObject(i);

                        // A service is matched by TYPE_ENUM and URL together: a match only gets
                        // IS_AVAILABLE refreshed, and anything else is added. Stored services
                        // missing from the response are left unchanged.
                        Criteria serviceCriteria = new Criteria(Column.getColumn("ThreatServices", "TYPE_ENUM"), newServiceRow.get("TYPE_ENUM"), QueryConstants.EQUAL);
                        serviceCriteria = serviceCriteria.and(new Criteria(Column.getColumn("ThreatServices", "URL"), newServiceRow.get("URL"), QueryConstants.EQUAL));
                        Row existingServiceRow = dataObject.getRow("ThreatServices", serviceCriteria);

                        if (existingServiceRow == null) {
                            Row serviceRow = new Row("ThreatServices");
                            serviceRow.set("TYPE_ENUM", newServiceRow.get("TYPE_ENUM"));
                            serviceRow.set("IS_AVAILABLE", newServiceRow.get("IS_AVAILABLE"));
                            serviceRow.set("URL", newServiceRow.get("URL"));
                            serviceRow.set("SERVER_ID", serverId);
                            dataObject.addRow(serviceRow);
                        } else {
                            existingServiceRow.set("IS_AVAILABLE", newServiceRow.get("IS_AVAILABLE"));
                            dataObject.updateRow(existingServiceRow);
                        }
                        // Written after each service, so the service changes, and the feed changes
                        // made for earlier services, stay stored even if a later step is
                        // interrupted.
                        persistence.update(dataObject);
                        
                        // Feeds are fetched only from services the response marks as
                        // collection-management and available.
                        if (ServiceTypeEnum.COLLECTION_MANAGEMENT.value().equals(newServiceRow.get("TYPE_ENUM")) && (Boolean) newServiceRow.get("IS_AVAILABLE")) {
                            String serviceUrl = (String) newServiceRow.get("URL");
                            URL serviceURL = null;
                            if (serviceUrl != null && !serviceUrl.isEmpty()) {
                                serviceURL = new URL(serviceUrl);
                            }

                            // Interrupts here and below return with isActionInterrupted set, so
                            // only the per-service writes already made remain.
                            if (Thread.interrupted()) {
                                LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted 3");
                                isActionInterrupted = true;
                                return;
                            }
                            try {
                                JSONArray newFeedRows = TAXIIResponseUtil.processCollectionInformationResponse(serverId, TAXIIRequestUtil.makeCollectionInformationRequest(taxiiServerSettings, serviceURL));

                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted 4");
                                    isActionInterrupted = true;
                                    return;
                                }
                                Row feedRow;

                                int length1 = newFeedRows.length();
                                for (int j = 0; j < length1; j++) {
                                    JSONObject newFeedRow = newFeedRows.getJSONObject(j);
                                    // Feeds are matched by NAME within the loaded rows. A match
                                    // gets DESCRIPTION and TYPE refreshed when they differ, while
                                    // its POLLING_SERVICES and LAST_POLL_TIME stay as stored.
                                    Criteria feedCriteria = new Criteria(Column.getColumn("ThreatFeeds", "NAME"), newFeedRow.get("NAME"), QueryConstants.EQUAL);
                                    feedRow = dataObject.getRow("ThreatFeeds", feedCriteria);

                                    if (feedRow != null) {
                                        if (!feedRow.get("NAME").equals(newFeedRow.get("NAME"))) {
                                            feedRow.set("NAME", newFeedRow.get("NAME"));
                                        }

                                        if (!feedRow.get("DESCRIPTION").equals(newFeedRow.get("DESCRIPTION"))) {
                                            feedRow.set("DESCRIPTION", newFeedRow.get("DESCRIPTION"));
                                        }

                                        if (!feedRow.get("TYPE").equals(newFeedRow.get("TYPE"))) {
                                            feedRow.set("TYPE", newFeedRow.get("TYPE"));
                                        }

                                        dataObject.updateRow(feedRow);
                                    } else {
                                        // A new feed starts with LAST_POLL_TIME at the current
                                        // time, so its first poll window begins now rather than
                                        // covering past data.
                                        feedRow = new Row("ThreatFeeds");
                                        feedRow.set("SERVER_ID", serverId);
                                        feedRow.set("POLLING_SERVICES", newFeedRow.getJSONArray("POLLING_SERVICES").toString());
                                        feedRow.set("NAME", newFeedRow.get("NAME"));
                                        feedRow.set("DESCRIPTION", newFeedRow.get("DESCRIPTION"));
                                        feedRow.set("TYPE", newFeedRow.get("TYPE"));
                                        feedRow.set("LAST_POLL_TIME", System.currentTimeMillis());
                                        dataObject.addRow(feedRow);
                                    }
                                }
                            } catch (ServerStatusException e) {
                                // A status error in one service's feed request sets the failure
                                // STATUS and the loop goes on to the next service; the STATUS of
                                // the last failure is kept.
                                switch (e.statusType) {
                                    case "FAILURE":
                                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                        break;
                                    case "BAD_MESSAGE":
                                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                        break;
                                    case "UNAUTHORIZED":
                                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                        break;
                                    case "UNSUPPORTED_MESSAGE":
                                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                        break;
                                    default:
                                        serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                }
                                dataObject.updateRow(serverRow);
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception: service request failed for " + serverId, e);
                                serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                dataObject.updateRow(serverRow);
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "No server has server id {0}", serverId);
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, null, exception);
            } finally {
                // Final write of the status and feed changes, skipped when interrupted or when
                // loading failed before a data object was obtained.
                if (!isActionInterrupted && persistence != null && dataObject != null){
                    try {
                        persistence.update(dataObject);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception: ", e);
                    }
                }
            }
        }
    }
}
