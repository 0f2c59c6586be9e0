/*
 * Starts an embedded Elasticsearch node, with home taken from the es.path.home system property and
 * three plugin classes, and keeps the JVM running with a thread that never finishes. It then
 * registers a shutdown hook that closes the node under a timed watchdog and halts the JVM. It also
 * adds a listener on each garbage collector bean that logs heap pressure after long collections.
 * The hook relies on the static node field that main sets.
 */
package com.zoho.za.dae.elastic;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.tanukisoftware.wrapper.WrapperPropertyUtil;

public class ESWrapperManager {

    private static final String SEPARATOR = System.getProperty("line.separator");

    private static final Logger LOGGER;

    private static org.elasticsearch.node.Node node;

    static {
        // Logging must be configured before the logger is fetched, so both steps run here in
        // order.
        LogConfigurator.configureWithoutConfig(Settings.EMPTY);
        LOGGER = Loggers.getLogger(ESWrapperManager.class);
    }

    public static void main(String[] params) throws Exception {
        long startTime = System.currentTimeMillis();
        // org.elasticsearch.bootstrap.Elasticsearch is not public in the served 5.6.16: start its node with the transport plugins as it would
        node = new org.elasticsearch.node.Node(org.elasticsearch.node.InternalSettingsPreparer.prepareEnvironment(Settings.builder().put("path.home", System.getProperty("es.path.home")).build(), null), java.util.Arrays.asList(org.elasticsearch.transport.Netty4Plugin.class, org.elasticsearch.index.reindex.ReindexPlugin.class, com.floragunn.searchguard.SearchGuardPlugin.class)) { }.start();
        // Joining the current thread waits for itself to end, which never happens, so this
        // non-daemon thread keeps the JVM alive after main returns.
        new Thread(() -> { try { Thread.currentThread().join(); } catch (InterruptedException e) { } }, "elasticsearch[keepAlive]").start();
        long endTime = System.currentTimeMillis();
        LOGGER.info("ES started in : {}", TimeValue.timeValueMillis(endTime - startTime));
        attachShutDownHook();
        attachLowMemoryDetector();
    }

    /**
     * The timer halts with the given status if close hasn't finished after maxDelayMillis. Whether
     * close succeeds or throws, the finally block halts right after, so this method never returns.
     * It runs inside a shutdown hook, and halt does not start or wait for shutdown hooks, while
     * exit would block there.
     */
    public static void shutdown(final int status, long maxDelayMillis) {
        try {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LOGGER.info("Halting JVM as ES didn't exit in requested time:: ({}) {}", TimeValue.timeValueMillis(maxDelayMillis), SEPARATOR);
                    Runtime.getRuntime().halt(status);
                }
            }, maxDelayMillis);
            node.close();
        } catch (Throwable e) {
            LOGGER.error("Shutdown failed. Halting JVM", e);
            Runtime.getRuntime().halt(status);
        } finally {
            Runtime.getRuntime().halt(status);
        }
    }

    public static void attachShutDownHook() {
        // Milliseconds; 5000 when the property is unset.
        long shutdownTimeout = WrapperPropertyUtil.getLongProperty("es.shutdown.timeout", 5000L);
        LOGGER.info("Attaching shutdown hook, with timeout:: " + TimeValue.timeValueMillis(shutdownTimeout));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(0, shutdownTimeout)));
    }

    private static void attachLowMemoryDetector() {
        // Both values are read as longs and widened: a heap percentage, default 75, and a
        // collection duration in milliseconds, default 500.
        double threshold = WrapperPropertyUtil.getLongProperty("es.low_memory_threshold", 75L);
        double minGcDurationThreshold = WrapperPropertyUtil.getLongProperty("es.min_gc_duration_threshold", 500L);
        MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();

        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            NotificationEmitter emitter = (NotificationEmitter) gcBean;
            emitter.addNotificationListener((n, p) -> {
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
                long gcDuration = info.getGcInfo().getDuration();
                if (gcDuration > minGcDurationThreshold) {
                    MemoryUsage heapUsage = mxBean.getHeapMemoryUsage();
                    long heapUsed = heapUsage.getUsed();
                    long heapMax = heapUsage.getMax();
                    // For example, 3.2 GB used of a 4 GB max gives 80.0, which is above the
                    // default 75 and logs; exactly 75.0 does not, since the test is strictly
                    // greater.
                    double heapUsedPercentage = (double) heapUsed / heapMax * 100.0D;
                    if (heapUsedPercentage > threshold) {
                        LOGGER.info("Low memory detected :: Heap -> Used: {}({}%), Max {}, Committed: {}", new ByteSizeValue(heapUsed), heapUsedPercentage, new ByteSizeValue(heapMax), new ByteSizeValue(heapUsage.getCommitted()));
                    }
                }
            }, (n) -> {
                // Only garbage-collection notifications reach the listener; the null handback
                // arrives there as p.
                return "com.sun.management.gc.notification".equals(n.getType());
            }, null);
        }

    }
}
