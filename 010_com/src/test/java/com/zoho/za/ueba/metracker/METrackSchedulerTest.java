/*
 * Runs the usage tracker inside the test JVM on a fresh database in a temporary directory. The
 * installation details are read once with no customer file and again after the file is written
 * under UEBAServer.HOME and the DID is stored. The last run times of the two analytics schedules
 * are then set, and uploadData is called. The property files it writes under metrack/ueba are
 * checked.
 */
package com.zoho.za.ueba.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.me.tools.zcutil.METrack;
import com.zoho.za.ueba.server.general.DidHandler;
import com.zoho.za.ueba.UEBAServer;

/** Usage tracking: the installation details (DID and country of the customer file) and the records uploadData keeps. */
public class METrackSchedulerTest {
    /**
     * Name of the scratch database that freshDatabase sets up for this test.
     */
    private static final String DB = "metrack_scheduler_test";

    /**
     * Loads one record file named by its base name from dir/metrack/ueba.
     */
    private static Properties record(Path dir, String name) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(dir.resolve("metrack/ueba/" + name + ".properties").toFile())) {
            p.load(in);
        }
        return p;
    }

    @Test
    void installationDetailsAndUploadedRecords(@TempDir Path dir) throws Exception {
        File customerInfo = new File(UEBAServer.HOME, "logs/customerInfo.txt");
        // Deleting the file first makes the initial details come from the database and deployment
        // only.
        customerInfo.delete();
        UEBAServer.freshDatabase(dir, DB);
        METrackScheduler scheduler = new METrackScheduler();
        // The METrack instance is only constructed, with the scheduler passed in. The test then
        // calls the scheduler's methods directly.
        new METrack(dir.toString(), dir.toString(), "ueba", scheduler);

        // no customer file yet: the deployment only
        Properties details = scheduler.getInstallationDetails();
        assertEquals("2", details.getProperty("Deployment"));
        assertEquals("", details.getProperty("DID"));
        assertNull(details.getProperty("country"));

        customerInfo.getParentFile().mkdirs();
        // The customer file uses the keys "did" and "Country". They show up as DID and country
        // only after insertDidToDb has run.
        Files.writeString(customerInfo.toPath(), "did=D-4711\nCountry=India\n");
        DidHandler.insertDidToDb();
        details = scheduler.getInstallationDetails();
        assertEquals("D-4711", details.getProperty("DID"));
        assertEquals("India", details.getProperty("country"));

        // the engine's last runs of the two analytics schedules, and two sub-categories with statistics
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", ""); Statement s = c.createStatement()) {
            // The durations come as HH:MM:SS of finish minus start. For example, 10:00:00 to
            // 10:02:05 gives 00:02:05, and 01:00:00 to 01:30:00 gives 00:30:00.
            s.execute("UPDATE Task_Input SET EXECUTION_START_TIME = '2026-12-10 10:00:00', EXECUTION_FINISH_TIME = '2026-12-10 10:02:05'"
                    + " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'AnalyzeSchedule')");
            s.execute("UPDATE Task_Input SET EXECUTION_START_TIME = '2026-12-10 01:00:00', EXECUTION_FINISH_TIME = '2026-12-10 01:30:00'"
                    + " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'TrainingSchedule')");
        }
        scheduler.uploadData();
        assertEquals("Free", record(dir, "LicenseDetails").getProperty("licensetype"));
        Properties stats = record(dir, "UEBAStatistics");
        assertEquals("00:02:05", stats.getProperty("AnalyzeDuration"));
        assertEquals("00:30:00", stats.getProperty("TrainDuration"));
        Properties usage = record(dir, "input_UEBAUsageStatistics");
        // The fresh database has no users and no pattern anomalies. Each failure message shows the
        // whole record.
        assertEquals("0", usage.getProperty("UsersCount"), usage.toString());
        assertEquals("0", usage.getProperty("Pattern"), usage.toString());
        customerInfo.delete();
    }
}
