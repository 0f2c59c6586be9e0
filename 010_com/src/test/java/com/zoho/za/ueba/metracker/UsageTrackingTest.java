/*
 * Runs the tracker the way the installed product does, checking the records it leaves in the
 * product home. The parent drops the scratch database and writes a conf pointing at it. It then
 * starts main in a child JVM whose working directory is target/home/bin, passing that conf
 * directory. The child seeds catalogue, statistics, entity, report and schedule rows. It runs
 * collect twice, first without and then with the customer file, and prints the details from the
 * first round. The parent checks that line, and the records the second round left under
 * metrack/mickeylite.
 */
package com.zoho.za.ueba.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Usage tracking as the UEBA runs it: UEBAService's METrack (from bin, server.home=..) with the data handler that
 * conf/metrack.properties names, METrackScheduler. The records stay under the home (metrack/mickeylite); the
 * installer's customer file ../logs/customerInfo.txt is read when present. Runs in a JVM of its own, from home/bin, on a
 * database of its own (the UEBA's is left to the UEBA's first start).
 */
class UsageTrackingTest {
    /**
     * Absolute path, so the paths built from it do not depend on the parent's working directory.
     */
    private static final File HOME = new File("target/home").getAbsoluteFile();

    @Test
    void usageRecordsAreKeptUnderTheHomeWithOrWithoutTheCustomerFile() throws Exception {
        File records = new File(HOME, "metrack/mickeylite");
        // Removing the customer file makes the child's first round run without it.
        Files.deleteIfExists(new File(HOME, "logs/customerInfo.txt").toPath());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS usage_tracking_test");
        }
        File dbConf = Files.createTempDirectory("usage-db").toFile();
        Files.writeString(new File(dbConf, "database_params.conf").toPath(), "url=jdbc:postgresql://127.0.0.1:5432/usage_tracking_test\nusername=postgres\npassword=\n");
        // The conf directory is the child's only argument. Paths relative to bin, such as "..",
        // resolve inside the test home.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=..",
                "-cp", System.getProperty("java.class.path"), UsageTrackingTest.class.getName(), dbConf.getPath())
                .directory(new File(HOME, "bin")).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(180, TimeUnit.SECONDS), out);
        // The scratch database is dropped before the exit code is checked, so it is removed
        // whatever the child's result.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS usage_tracking_test");
        }
        assertEquals(0, p.exitValue(), out);
        // without the customer file: deployment and DID only
        assertTrue(out.contains("without customer file: {DID=, Deployment=2}"), out);

        // Each collect clears the records first, so these files come from the second round. Its
        // customer file gives country India.
        Properties installation = load(new File(records, "InstallationDetails.properties"));
        assertEquals("India", installation.getProperty("country"));
        assertEquals("2", installation.getProperty("Deployment"));
        assertTrue(installation.containsKey("Installed_Version"));
        Properties licence = load(new File(records, "LicenseDetails.properties"));
        assertEquals("F", licence.getProperty("licensetypecode"));
        assertEquals("Free", licence.getProperty("licensetype"));
        // For usage.logon, TRAIN 30 is the sum of the trained events of sub-categories 91311 and
        // 91312 (10 + 20), and TIME 7 is 3 + 4. For usage.file, COUNT 5 comes from sub-category
        // 91321.
        JSONArray categories = new JSONArray(load(new File(records, "UEBAStatistics.properties")).getProperty("CategoryVsAnomalies"));
        assertEquals(2, categories.length(), categories.toString());
        assertEquals("usage.logon", categories.getJSONObject(0).getString("CATEGORY"));
        assertEquals("30", categories.getJSONObject(0).getString("TRAIN"));
        assertEquals("7", categories.getJSONObject(0).getString("TIME"));
        assertEquals("5", categories.getJSONObject(1).getString("COUNT"));
        Properties statistics = load(new File(records, "UEBAStatistics.properties"));
        // The seeded runs give 01:00:00 to 01:12:30 = 00:12:30 and 02:00:00 to 03:05:00 =
        // 01:05:00.
        assertEquals("00:12:30", statistics.getProperty("AnalyzeDuration"));
        assertEquals("01:05:00", statistics.getProperty("TrainDuration"));
        Properties usage = load(new File(records, "input_UEBAUsageStatistics.properties"));
        // The counts match the seeded rows that are not deleted: alice and bob of type 0 give 2
        // users, and host1 of type 1 gives 1 entity. The deleted carol is not counted.
        assertEquals("2", usage.getProperty("UsersCount"));
        assertEquals("1", usage.getProperty("EntitiesCount"));
        // the custom report's source report and group, and the base models of its view: one on the user name, by time
        JSONObject custom = new JSONArray(usage.getProperty("customReportDetails")).getJSONObject(0);
        assertEquals("ueba.report.logon - ueba.group.logons.group_name", custom.getString("ReportName"));
        assertEquals("[{\"1\":\"USERNAME\"}]", custom.getJSONArray("ml").getJSONObject(0).getJSONArray("Time").toString());
        // On a Unix file system a backslash is an ordinary name character. This therefore checks
        // that no single file named "..\logs\customerInfo.txt" was created inside bin.
        assertFalse(new File(HOME, "bin/..\\logs\\customerInfo.txt").exists());
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        try (Reader r = new FileReader(f)) {
            p.load(r);
        }
        return p;
    }

    /** In home/bin: the test's catalogue and statistics, then METrack twice (without, then with the customer file). */
    public static void main(String[] args) throws Exception {
        // The child connects to the scratch database through the conf directory that the parent
        // passed in.
        PersistenceInitializer.initializeDB(args[0]);
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM moduletable WHERE module_id = 913");
            st.executeUpdate("DELETE FROM uebauniqueentitiestable WHERE source = 'usage_test'");
            st.executeUpdate("INSERT INTO moduletable (module_id, name) VALUES (913, 'usage_test')");
            // Module 913 gets two categories: usage.logon with sub-categories 91311 and 91312, and
            // usage.file with 91321. The statistics rows seeded next are the source of the
            // parent's category sums.
            st.executeUpdate("INSERT INTO categorytable (category_id, category, module_id) VALUES (9131, 'usage.logon', 913), (9132, 'usage.file', 913)");
            st.executeUpdate("INSERT INTO subcategorygroup (group_id, category_id) VALUES (9131, 9131), (9132, 9132)");
            st.executeUpdate("INSERT INTO subcategory (sub_category_id, group_id) VALUES (91311, 9131), (91312, 9131), (91321, 9132)");
            st.executeUpdate("INSERT INTO subcategoryanomalystatistics (sub_category_id, trained_events, analyzed_events, time_anomalies, count_anomalies, pattern_anomalies)"
                    + " VALUES (91311, 10, 100, 3, 1, 0), (91312, 20, 200, 4, 0, 2), (91321, 5, 50, 0, 5, 1)");
            st.executeUpdate("INSERT INTO uebauniqueentitiestable (entity_name, entity_type, source, is_deleted) VALUES"
                    + " ('alice', 0, 'usage_test', false), ('bob', 0, 'usage_test', false), ('host1', 1, 'usage_test', false), ('carol', 0, 'usage_test', true)");
            // Report 9133 is set up as a custom report with a view that maps to base model 1,
            // which feeds customReportDetails.
            st.executeUpdate("INSERT INTO uebareports (ueba_report_id, ueba_report_name, report_category_id) VALUES (9133, 'Night logons', 3)");
            st.executeUpdate("INSERT INTO uebacustomreports (ueba_report_id, report_name, report_source_id) VALUES (9133, 'Night logons', 1)");
            st.executeUpdate("INSERT INTO uebacvconfig (cv_id, cv_name, ueba_report_id) VALUES (9133, 'ueba.view.users', 9133)");
            st.executeUpdate("INSERT INTO uebacvbasemodelmapping (cv_id, base_model_id) VALUES (9133, 1)");
            for (String schedule : new String[] {"AnalyzeSchedule", "TrainingSchedule"}) {
                // Each schedule row is added only when absent and its task inputs are cleared. As
                // a result, each schedule has exactly one run row after the inserts below.
                st.executeUpdate("INSERT INTO schedule (schedule_name) SELECT '" + schedule + "' WHERE NOT EXISTS (SELECT 1 FROM schedule WHERE schedule_name = '" + schedule + "')");
                st.executeUpdate("DELETE FROM task_input WHERE schedule_id IN (SELECT schedule_id FROM schedule WHERE schedule_name = '" + schedule + "')");
            }
            st.executeUpdate("INSERT INTO task_input (schedule_id, execution_start_time, execution_finish_time) SELECT schedule_id, '2026-12-01 01:00:00', '2026-12-01 01:12:30' FROM schedule WHERE schedule_name = 'AnalyzeSchedule'");
            st.executeUpdate("INSERT INTO task_input (schedule_id, execution_start_time, execution_finish_time) SELECT schedule_id, '2026-12-01 02:00:00', '2026-12-01 03:05:00' FROM schedule WHERE schedule_name = 'TrainingSchedule'");
        }
        Path conf = Files.createTempDirectory("metrack-conf");
        // The configured delay of 5 minutes is rewritten to 0 in a temporary copy. If the file
        // holds some other text, replace leaves it unchanged.
        Files.writeString(conf.resolve("metrack.properties"), Files.readString(Path.of("../conf/metrack.properties")).replace("initial.delay.minutes=5", "initial.delay.minutes=0"));
        // Relative to bin, this resolves to the home's metrack/mickeylite.
        File records = new File("../metrack/mickeylite");
        collect(conf, records);
        System.out.println("without customer file: " + new java.util.TreeMap<>(load(new File(records, "InstallationDetails.properties"))));
        Files.createDirectories(Path.of("../logs"));
        // Country India and an empty did are written, and the parent expects India in the second
        // round's installation details.
        Files.writeString(Path.of("../logs/customerInfo.txt"), "Country=India\ndid=\n");
        collect(conf, records);
        System.exit(0);
    }

    private static void collect(Path conf, File records) throws Exception {
        // listFiles is null when the directory does not exist yet. Clearing it means the wait
        // below only sees files from this round.
        for (File f : records.listFiles() == null ? new File[0] : records.listFiles()) {
            Files.delete(f.toPath());
        }
        // METrack runs on its own thread. This thread waits up to 600 × 100 ms = 60 s for
        // input_UEBAUsageStatistics.properties, which it treats as the end of the round. It then
        // shuts METrack down and waits up to 10 s for the thread.
        Thread t = new Thread(new METrack(conf.toString(), "..", "mickeylite", null));
        t.start();
        File last = new File(records, "input_UEBAUsageStatistics.properties");
        for (int i = 0; i < 600 && !last.exists(); i++) {
            Thread.sleep(100);
        }
        METrack.shutdown();
        t.join(10000);
    }
}
