package com.zoho.za.ueba.server.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.manageengine.ads.fw.license.LicenseManager;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.UEBAServer;

/**
 * The task engine's hourly AnalyzeTask and TrainingTask run AnalyticsTask.executeTask: with Log360 and EventLog Analyzer
 * integrated (not reachable) and the UEBA's Elasticsearch started as UEBAService starts it, the Free licence stops both at their check: no fetch, no schedule count, no training count.
 */
public class AnalyticsLicenceTest {
    /**
     * Past the licence check, both tasks would find two integrated products whose hosts refuse
     * connections. The assertions show that nothing was fetched or counted, so this test proves
     * the check stops them.
     */
    @Test
    void analyzeAndTrainingStopAtTheLicenceCheck(@TempDir Path conf) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + freshDatabase(conf, "_analytics"), "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) VALUES "
                    + "(2, 'ManageEngine Log360', 'ManageEngine Log360', 'LOG360'), (3, 'ManageEngine EventLog Analyzer', 'ManageEngine EventLog Analyzer', 'ELA')");
            // Port 1 on the loopback address has no listener, so any fetch that got past the check
            // would fail instead of reaching a live server.
            s.execute("INSERT INTO ADSProductDetails (PRODUCT_ID, HOST) VALUES (2, '127.0.0.1:1'), (3, '127.0.0.1:1')");
        }
        // This checks the licence code before setLicenseData reads it. Without it, a non-Free
        // licence would make the later assertions test a different path.
        assertEquals("F", LicenseManager.getLicenseCode());
        LicenseUtil.setLicenseData(); // as the webapp's Starter does
        assertEquals(EditionType.Free.ordinal(), LicenseUtil.getSubscriptionType());
        String home = startElasticsearch();
        try {
            runBothTasks();
        } finally {
            ESUtil.stopElasticsearch();
            for (ProcessHandle p : ProcessHandle.current().descendants().toList()) { // its Elasticsearch (and a Redis it started)
                p.destroy();
                p.onExit().get(60, TimeUnit.SECONDS);
            }
            Files.writeString(YML, home); // the home's config as it was
        }
    }

    /**
     * The path is relative to the working directory, so the test has to run from the module folder
     * where target/home exists.
     */
    static final Path YML = Path.of("target/home/elasticsearch/config/elasticsearch.yml");

    /** A database of its own, named after the home's and the suffix (runs of other homes on this machine keep theirs), with the schema. */
    static String freshDatabase(Path conf, String suffix) throws Exception {
        String db = Files.readString(Path.of("target/home/conf/database_params.conf")).replaceAll("(?s).*url=\\S*/(\\w+).*", "$1") + suffix;
        UEBAServer.freshDatabase(conf, db);
        return db;
    }

    /**
     * The home's Elasticsearch started as UEBAService starts it, this run's own: no pid of an earlier run, and no other
     * node answering at the port the home names. Gives the home's config, to put back after.
     */
    static String startElasticsearch() throws Exception {
        File es = new File("target/home/elasticsearch");
        new File(es, "elasticsearch-pid.txt").delete();
        new File(es, "bin/elasticsearch.bat").setExecutable(true); // as startUEBA.sh does
        String home = Files.readString(YML);
        // Port 0 asks the OS for a free port. The socket closes at the end of the try, before the
        // node starts, so the node can bind that port.
        try (ServerSocket unused = new ServerSocket(0)) {
            // This replaces only a line that begins with "http.port: ". If the config has no such
            // line, the node keeps the home's port.
            Files.writeString(YML, home.replaceAll("(?m)^http\\.port: .*$", "http.port: " + unused.getLocalPort()));
        }
        ESUtil.startElasticsearch();
        return home;
    }

    private static void runBothTasks() {
        new AnalyzeTask().executeTask(null);
        // past the check, Analyze would count this schedule hour (LAST_SCHEDULE_HOUR 60) and fetch from ELA
        assertEquals("", GeneralUtil.getSysParams("LAST_SCHEDULE_HOUR"));
        assertEquals("false", GeneralUtil.getSysParams("LOG360_RUN_STATUS"));
        assertEquals("false", GeneralUtil.getSysParams("ELA_RUN_STATUS"));

        // past the check, Training would add one to the seeded LAST_TRAINING_COUNT (0 in schema/tables.sql)
        String trainings = GeneralUtil.getSysParams("LAST_TRAINING_COUNT");
        new TrainingTask().executeTask(null);
        assertEquals(trainings, GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
        // Training, like Analyze, leaves the schedule hour unset.
        assertEquals("", GeneralUtil.getSysParams("LAST_SCHEDULE_HOUR"));
    }
}
