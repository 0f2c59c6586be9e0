/*
 * Runs the DAE's node health check against rows written straight into its PostgreSQL tables, then
 * reads back node statuses and notifications. The ordered tests share the tables and the one live
 * node. The first marks the live node active and a made-up lostnode inactive with both
 * notifications raised. The second removes lostnode and raises the storage threshold so nothing is
 * notified, and the third checks the shared-location notification. The last re-adds lostnode and
 * lets the task engine run the seeded check on its own schedule.
 */
package com.zoho.za.dae.escluster;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.notifications.ESNodeDownNotification;
import com.zoho.za.dae.escluster.notifications.ESNodeStorageNotification;
import com.zoho.za.dae.escluster.notifications.ESSharedStorageNotification;
import com.zoho.za.dae.escluster.schedule.ESHealthCheck;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.DAETestHome;

/** The node health check: live nodes against ESNodesDetails, their statuses, and the node-down, storage and shared-location notifications. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HealthCheckTest {

    private static final String DATABASE = "dae_healthcheck_test";
    /**
     * The STATUS value of an active node; the inactive and waiting values are written out where
     * used.
     */
    private static final String ACTIVE = "ads.admin.serchenginemgmt.display.active";

    @TempDir
    static Path serverHome;
    /**
     * Name of the first node the cluster reports live, read once after startup.
     */
    static String liveNode;

    /**
     * Runs raw SQL on this class's database, each statement in order on one new connection.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "");
             Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }

    @BeforeAll
    static void startDae() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        StandaloneService.init();
        liveNode = ESNodeDetails.getLiveNodeDetails().getJSONObject(0).getString("NODENAME");
    }

    @AfterAll
    static void stopDae() {
        StandaloneService.destroy();
    }

    /**
     * Reads STATUS from the ESNodesDetails row of the given node name.
     */
    private static String status(String node) throws Exception {
        return ESClusterUtil.getColoumnValueFromDB("ESNodesDetails", "NODE_NAME", node, "STATUS", 0);
    }

    @Test
    @Order(1)
    void liveNodeBecomesActiveLostNodeInactiveAndBothAreNotified() throws Exception {
        // Clears the nodes and the three alert settings, then writes the live node as waiting and
        // lostnode as active and successful, with a storage threshold of 0% so any used disk
        // counts.
        sql("DELETE FROM esnodesdetails", "DELETE FROM esclustersettings WHERE setting_name IN ('alertForNodeStatus', 'alertForNodeStorage', 'StorageValueForAlert')",
            "INSERT INTO esnodesdetails (node_name, host_name, status, is_successful, notified_for_status, notified_for_storage) VALUES ('" + liveNode
                + "', '127.0.0.1', 'ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive', false, false, false)",
            "INSERT INTO esnodesdetails (node_name, host_name, status, is_successful, notified_for_status, notified_for_storage) VALUES ('lostnode', '127.0.0.1', '" + ACTIVE + "', true, false, false)",
            "INSERT INTO esclustersettings (setting_name, value) VALUES ('alertForNodeStatus', 'false'), ('alertForNodeStorage', 'false'), ('StorageValueForAlert', '0%')");

        // One direct run of the check; the notification lookups use the same id 1.
        new ESHealthCheck().executeTask(new TaskContext(1L));

        assertEquals(ACTIVE, status(liveNode));
        // lostnode is in the table but not live, so it turns inactive.
        assertEquals("ads.admin.serchenginemgmt.display.inactive", status("lostnode"));
        assertTrue(ESNodeDownNotification.isNotificationAvailable(1L));
        assertEquals("ads.notification_center.node_is_down", ESNodeDownNotification.getNotification(1L).getJSONObject(0).getString("MESSAGE"));
        assertTrue(ESNodeStorageNotification.isNotificationAvailable(1L)); // any disk is above 0 %
        assertEquals("NODE_STORAGE_NOTIFIER", ESNodeStorageNotification.getNotification(1L).getJSONObject(0).getString("NOTIFICATION_NAME"));
    }

    @Test
    @Order(2)
    void noNotificationWhenEveryNodeIsLiveAndTheDiskBelowTheThreshold() throws Exception {
        // Now every stored node is live and the threshold is 100%, so no disk is over it.
        sql("DELETE FROM esnodesdetails WHERE node_name = 'lostnode'", "UPDATE esclustersettings SET value = '100%' WHERE setting_name = 'StorageValueForAlert'");
        new ESHealthCheck().executeTask(new TaskContext(1L));
        assertFalse(ESNodeDownNotification.isNotificationAvailable(1L));
        assertFalse(ESNodeStorageNotification.isNotificationAvailable(1L));
    }

    @Test
    @Order(3)
    void anUnreachableSharedLocationIsNotifiedUntilItIsReachable(@TempDir Path shared) throws Exception {
        Path aFile = Files.createFile(shared.resolve("a-file")); // no folder can be made below a file
        // An unreachable path returns false and raises the notification.
        assertFalse(ESSharedStorageNotification.checkSharedLocationAccess(aFile.resolve("repo").toString()));
        assertTrue(ESSharedStorageNotification.isNotificationAvailable(1L));
        assertEquals("ads.notification_center.shared_location_not_accessible", ESSharedStorageNotification.getNotification(1L).getJSONObject(0).getString("MESSAGE"));
        // A reachable path returns true and clears it.
        assertTrue(ESSharedStorageNotification.checkSharedLocationAccess(shared.toString()));
        assertFalse(ESSharedStorageNotification.isNotificationAvailable(1L));
    }

    /**
     * Looks up the task's TASK_ID in TaskEngine_Task by class name and turns it into criteria for
     * its Task_Input row.
     */
    private static JSONArray taskInputOf(Class<?> task) throws Exception {
        return DBManager.formCriteriaMap(Map.of("TASK_ID", Long.valueOf(ESClusterUtil.getColoumnValueFromDB("TaskEngine_Task", "CLASS_NAME", task.getName(), "TASK_ID", 0))));
    }

    @Test
    @Order(4)
    void theTaskEngineRunsTheSeededHealthCheckAndHoldsTheArchiveSchedule() throws Exception {
        // lostnode comes back as active, so the scheduled run has a down node to find.
        sql("INSERT INTO esnodesdetails (node_name, host_name, status, is_successful, notified_for_status, notified_for_storage) VALUES ('lostnode', '127.0.0.1', '" + ACTIVE + "', true, false, false)");
        SchedulerBean.startEngine(); // as the host does once its services have started: the check is due from the first start
        try {
            // Waits up to 120 × 500 ms = 60 s for the health check's EXECUTION_FINISH_TIME to be
            // set.
            for (int i = 0; i < 120 && DBManager.getSingleResult("Task_Input", new String[] {"INSTANCE_ID", "EXECUTION_FINISH_TIME"}, taskInputOf(ESHealthCheck.class), null, "EXECUTION_FINISH_TIME") == null; i++) Thread.sleep(500);
        } finally {
            // The engine is stopped in finally even if the wait throws.
            SchedulerBean.stopEngine();
        }
        assertEquals("ads.admin.serchenginemgmt.display.inactive", status("lostnode"));
        assertEquals("ads.notification_center.node_is_down", ESNodeDownNotification.getNotification(1L).getJSONObject(0).getString("MESSAGE"));
        String[] columns = {"INSTANCE_ID", "ADMIN_STATUS", "SCHEDULE_TIME"};
        // ArchiveManager's input is expected to have ADMIN_STATUS 3 and a schedule time still
        // ahead, so this start has not run it.
        assertEquals(3, DBManager.getSingleResult("Task_Input", columns, taskInputOf(ArchiveManager.class), null, "ADMIN_STATUS"));
        assertTrue(((Timestamp) DBManager.getSingleResult("Task_Input", columns, taskInputOf(ArchiveManager.class), null, "SCHEDULE_TIME")).after(new Timestamp(System.currentTimeMillis())));
    }
}
