/*
 * Runs background upkeep for the threat store on one scheduler thread that starts when the class
 * is initialized. Each tick runs the threat-store compaction check and the secondary-store check.
 * It may then queue a rediscovery action for each selected server through
 * ThreatActionExecutorServiceAPI. Ticks are spaced by the configured compact period, measured from
 * the end of one run to the start of the next.
 */
package com.zoho.za.dae.threat.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.data.MapDBCompactHandler;
import com.zoho.za.dae.threat.data.taxii.MapDBLogCallbackHandler;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatScheduleExecutorServiceAPI {
    /**
     * A single thread, so one tick never overlaps the next.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1) {
        @Override
        protected void beforeExecute(Thread thread, Runnable runnable) {
            super.beforeExecute(thread, runnable);
            thread.setName("threatmanagement[scheduler]");
        }
    };
    /**
     * Set at class load, so the first rediscovery waits a full period instead of running at
     * startup.
     */
    private static final AtomicLong LAST_REDISCOVERY_TIME = new AtomicLong(System.currentTimeMillis());

    private static final Logger LOGGER = Logger.getLogger(ThreatScheduleExecutorServiceAPI.class.getName());

    static {
        // Initial delay 0 runs the first tick at once. Exceptions are caught because one that
        // escapes would cancel every later run of a fixed-delay task.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
            try {
                MapDBCompactHandler.checkAndCompactThreatStore();
                MapDBLogCallbackHandler.checkSecondaryStore();
                checkAndReDiscoverFeeds();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception: ", e);
            }
        }, 0, ThreatConfigInfo.getDefaultMapdbCompactTimeperiod(), TimeUnit.MILLISECONDS);
        // The hook waits ten seconds before interrupting a running tick.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutting down schedule service");
            SCHEDULED_EXECUTOR_SERVICE.shutdown();
            try {
                if (!SCHEDULED_EXECUTOR_SERVICE.awaitTermination(10, TimeUnit.SECONDS)) {
                    SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
                    LOGGER.log(Level.SEVERE, "Interrupted schedule service");
                } else {
                    LOGGER.log(Level.INFO, "Schedule service safely shut-down");
                }
            } catch (InterruptedException iE) {
                SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Interrupted schedule service");
            }
        }));
    }

    /**
     * Calling this forces the static block above to run, which starts the schedule and registers
     * the hook.
     */
    public static void initStatic(){

    }

    private static void checkAndReDiscoverFeeds() {
        // Thread.interrupted clears the flag and returns early once shutdownNow has interrupted
        // the scheduler thread.
        if (Thread.interrupted()) {
            return;
        }
        // Example: with a period of 3,600,000 ms, a check 3,000,000 ms after the last run does
        // nothing. The first check past 3,600,000 ms queues rediscovery. Checks happen once per
        // tick, so the real gap can exceed the period by up to one tick interval.
        boolean shouldReDiscover = ((System.currentTimeMillis() - LAST_REDISCOVERY_TIME.get()) > ThreatConfigInfo.getDefaultReDiscoverTimePeriod());
        if (shouldReDiscover) {
            try {
                // Persistence here comes from a bean lookup by name.
                Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
                Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), ThreatConstants.DEFAULT_SERVER_ID, 1);
                selectQuery.setCriteria(criteria);
                DataObject dataObject = persistence.get(selectQuery);
                Iterator rowsIterator = dataObject.getRows("ThreatServers");
                while (rowsIterator.hasNext()) {
                    Row row = (Row) rowsIterator.next();
                    ThreatActionExecutorServiceAPI.addReDiscoveryAction((Long) row.get("ID"));
                }
                // The timestamp moves only after every row is queued. If the query or a queue call
                // throws, it stays old and the next tick tries again, which can queue servers
                // already handled a second time.
                LAST_REDISCOVERY_TIME.set(System.currentTimeMillis());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception: ", e);
            }
        }
    }

}
