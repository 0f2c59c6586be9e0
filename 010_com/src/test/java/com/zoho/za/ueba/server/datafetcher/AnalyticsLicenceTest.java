package com.zoho.za.ueba.server.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.persistence.PersistenceInitializer;
import com.manageengine.ads.fw.license.LicenseManager;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

/**
 * The task engine's hourly AnalyzeTask and TrainingTask run AnalyticsTask.executeTask: with Log360 and EventLog Analyzer
 * integrated (not reachable) and the UEBA's Elasticsearch started as UEBAService starts it, the Free licence stops both at their check: no fetch, no schedule count, no training count.
 */
public class AnalyticsLicenceTest {
    private static final String DB = "w13_analytics";

    @Test
    void analyzeAndTrainingStopAtTheLicenceCheck(@TempDir Path conf) throws Exception {
        System.setProperty("server.home", new File("target/home").getAbsolutePath());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
        }
        Files.writeString(conf.resolve("database_params.conf"), "url=jdbc:postgresql://127.0.0.1:5432/" + DB + "\nusername=postgres\npassword=\n");
        PersistenceInitializer.initializeDB(conf.toString());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) VALUES "
                    + "(2, 'ManageEngine Log360', 'ManageEngine Log360', 'LOG360'), (3, 'ManageEngine EventLog Analyzer', 'ManageEngine EventLog Analyzer', 'ELA')");
            s.execute("INSERT INTO ADSProductDetails (PRODUCT_ID, HOST) VALUES (2, '127.0.0.1:1'), (3, '127.0.0.1:1')");
        }
        assertEquals("F", LicenseManager.getLicenseCode());
        LicenseUtil.setLicenseData(); // as the webapp's Starter does
        assertEquals(EditionType.Free.ordinal(), LicenseUtil.getSubscriptionType());
        // this run's own Elasticsearch: no pid of an earlier run, and no other node answering at the port the home names
        File es = new File("target/home/elasticsearch");
        new File(es, "elasticsearch-pid.txt").delete();
        Path yml = es.toPath().resolve("config/elasticsearch.yml");
        try (ServerSocket unused = new ServerSocket(0)) {
            Files.writeString(yml, Files.readString(yml).replaceAll("(?m)^http\\.port: .*$", "http.port: " + unused.getLocalPort()));
        }
        ESUtil.startElasticsearch();
        try {
            runBothTasks();
        } finally {
            ESUtil.stopElasticsearch();
        }
    }

    private static void runBothTasks() {
        new AnalyzeTask().executeTask(null);
        // past the check, Analyze would count this schedule hour (LAST_SCHEDULE_HOUR 60) and fetch from ELA
        assertEquals("", GeneralUtil.getSysParams("LAST_SCHEDULE_HOUR"));
        assertEquals("false", GeneralUtil.getSysParams("LOG360_RUN_STATUS"));
        assertEquals("false", GeneralUtil.getSysParams("ELA_RUN_STATUS"));

        new TrainingTask().executeTask(null);
        assertEquals("", GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
        assertEquals("", GeneralUtil.getSysParams("LAST_SCHEDULE_HOUR"));
    }
}
