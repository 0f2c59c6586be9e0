package com.zoho.za.ueba.server.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;

import redis.clients.jedis.Jedis;

/**
 * Behind the licence check (AnalyticsLicenceTest): AnalyticsTask.execute, as executeTask calls it past the check, for
 * EventLog Analyzer, whose UEBA_FETCH a small HTTP stand-in answers. Training: MLThread trains a Markov chain (host ->
 * user) on two weeks of regular logons. Analyze: MLThread flags ws1 -> mallory, NonMLThread flags each event of its
 * report; the anomaly dumper writes them to ueba_anomalies_<date>, RiskDumper the host's risk score, AlertProcessor an
 * alert of the host profile to ueba_alerts_<date>.
 */
public class AnalyticsPathsTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 3600_000L;
    /**
     * The HTTP server's handler reads this through fetch. Each run's reports must be put here
     * before that run, and a report with no entry returns no events.
     */
    private static final Map<String, List<JSONObject>> EVENTS = new HashMap<>(); // ELA's events by report name
    /**
     * Until the InnerModelTable query sets this, the Redis cleanup in finally deletes only keys
     * that begin with "none".
     */
    private static String innerModel = "none";

    @Test
    void eventsBecomeAnomaliesRiskScoresAndAlerts(@TempDir Path conf) throws Exception {
        // The suffix differs from the licence test's, so the two tests never share a database.
        String DB = AnalyticsLicenceTest.freshDatabase(conf, "_analytics_paths");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) VALUES (3, 'ManageEngine EventLog Analyzer', 'ManageEngine EventLog Analyzer', 'ELA')");
            s.execute("INSERT INTO AnalyticsConfiguration (PRODUCT_ID) VALUES (3)");
            // a Markov chain host -> user on the logon failures, the non-ML model on file changes
            s.execute("INSERT INTO ModelTable (BASE_MODEL_ID, SUB_CATEGORY_ID, ALGORITHM_ID, ENCODING_SCHEME_ID, PRIORITY_ID, FEATURE_LIST) VALUES"
                    + " (2, 2, 2, 0, 3, 'HOSTNAME,USERNAME'), (3, 3, 0, 0, 3, 'HOSTNAME')");
            // Report 1 is ML with sub-category 2, which matches ModelTable's base model 2 (the
            // host-to-user Markov chain). Report 2 is non-ML with sub-category 3, which matches
            // base model 3.
            s.execute("INSERT INTO QueryMapping (QUERY_ID, PRODUCT_ID, SUB_CATEGORY_ID, REPORT_NAME, GROUP_NAME, FORMAT_NAME, IS_ML, REPORT_ENABLED, LAST_ANALYZE_TIME, LAST_TRAIN_TIME)"
                    + " VALUES (1, 3, 2, 'LogonFailures', 'Logons', 'Default', true, true, -1, -1), (2, 3, 3, 'FileChanges', 'Files', 'Default', false, true, -1, -1)");
            // the host card (a card group) and the anomaly card of the Markov model under it
            s.execute("INSERT INTO UEBACardCatalog (CARD_ID, CARD_NAME, SESSION_PERIOD, IS_CARD_GROUP, HAS_CHANGED, DECAY_FACTOR, SESSION_DECAY_FACTOR, RISK_SCORE_DENOM, MODEL_ID, TO_DISPLAY)"
                    + " VALUES (10, 'host activity', 3600000, true, false, 0.5, 0.5, 100, null, true), (11, 'rare logon', 3600000, false, false, 0.5, 0.5, 100, 2, true)");
            // Weight 1 makes the host card's risk equal the rare-logon anomaly's score, which the
            // risk assertion checks within 0.001.
            s.execute("INSERT INTO UEBACardDetails (PARENT_CARD_ID, CHILD_CARD_ID, WEIGHT, DECAY_FACTOR, IS_DELETED, MERGE_LOGIC, IS_NEW) VALUES (10, 11, 1, 0.5, false, 1, false)");
            // an enabled profile alerting on every host anomaly, and a disabled one
            s.execute("INSERT INTO UEBAAlertProfile (ALERT_PROFILE_ID, ALERT_PROFILE_NAME, ALERT_PROFILE_TYPE, SEVERITY, ALERT_MESSAGE, USER_ID, LOCALE,"
                    + " IS_ENABLED, IS_DELETED, IS_CUSTOM_PROFILE, IS_ALERT_ACTION_CONFIGURED, BUSSINESSHOURS_CONF)"
                    + " VALUES (7, 'Host anomalies', 0, 1, 'host anomaly', 1, 'en_US', true, false, true, false, 0),"
                    + " (8, 'Old host anomalies', 0, 1, 'old', 1, 'en_US', false, false, true, false, 0)");
            // ENTITY_TYPE 1 is the type the card history records for ws1, so both profiles cover
            // hosts. Only profile 7 is enabled, so only 7 may appear in the alerts.
            s.execute("INSERT INTO UEBAAlertProfileEntityTypeMap (ALERT_PROFILE_ID, ENTITY_TYPE) VALUES (7, 1), (8, 1)");
        }
        int ela = ProductConstants.PRODUCT_ID_ME_ELA;
        // The SQL rows above use the literal 3, so they only match if the constant is 3.
        assertEquals(3, ela);
        CollectionManager.getInstance().register(); // as UEBAService does
        AnomalyAnalyzerConfig ml = new AnomalyAnalyzerConfig(); // as the ML Starter does, with the machine's Redis (database 14)
        ml.setMaxAllowedThreads(2);
        ml.setModelStorePath(conf.resolve("models").toString());
        // If ml.properties spells the line differently, the replace does nothing. The models would
        // then go to database 0, while the cleanup selects 14.
        ml.setPropertiesFilePath(Files.writeString(conf.resolve("ml.properties"),
                Files.readString(Path.of("home/ml/conf/ml.properties")).replace("REDIS_DATABASE=0", "REDIS_DATABASE=14")).toString());
        ml.setZoneId(java.time.ZoneId.systemDefault());
        ml.setRedisPort(6379);
        assertTrue(AnomalyAnalyser.init(ml));

        // Port 0 binds any free port. The chosen port is read back when product.conf is written.
        HttpServer elaServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        elaServer.createContext("/UEBA_FETCH", x -> {
            byte[] out = fetch(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, so non-ASCII bodies are sized
            // correctly.
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        elaServer.start();
        Path productConf = Path.of("target/home/conf/product.conf");
        String product = Files.readString(productConf);
        // This points product 3's UEBA_FETCH endpoint at the local server. The finally block
        // writes back the original product.conf text.
        Files.writeString(productConf, product + "\nrestapi." + ela + "/UEBA_FETCH=http://127.0.0.1:" + elaServer.getAddress().getPort() + "/UEBA_FETCH\n");

        String home = AnalyticsLicenceTest.startElasticsearch();
        // the home's node keeps its indices between runs (other test classes of this home put anomalies and alerts too)
        ESIndexer.getIndicesSet("ueba_anomalies_").forEach(ESIndexer::deleteIndex);
        ESIndexer.getIndicesSet("ueba_alerts_").forEach(ESIndexer::deleteIndex);
        try {
            // For example, at 10:58:30 this is 90,000, so the test sleeps 91 s to 11:00:01.
            // Midnight is also an hour boundary, so this wait also keeps today's index name from
            // changing during the run.
            long toNextHour = HOUR - System.currentTimeMillis() % HOUR; // the runs work on this hour and today's index: not in its last two minutes
            if (toNextHour < 120_000) {
                Thread.sleep(toNextHour + 1000);
            }
            long now = DateTimeOpertionsUtil.floorRoundOfHour(System.currentTimeMillis());
            List<JSONObject> logons = new ArrayList<>();
            // This builds 14 days × 8 hours × 2 logons = 224 events. ws1 is always alice and ws2
            // always bob, one minute later. The newest is 17 hours ago, before the analysed hour.
            for (int day = 14; day > 0; day--) {
                for (int h = 0; h < 8; h++) {
                    logons.add(event(now - day * 24 * HOUR + h * HOUR, "ws1", "alice"));
                    logons.add(event(now - day * 24 * HOUR + h * HOUR + 60000, "ws2", "bob"));
                }
            }
            EVENTS.put("LogonFailures", logons);
            // No FileChanges entry exists yet, so Training fetches nothing for report 2.
            run("Training", ela);
            // analysed up to an hour ago: the last hour brings one regular and one rare logon, and a file change
            logons.add(event(now - 40 * 60000, "ws2", "bob"));
            logons.add(event(now - 30 * 60000, "ws1", "mallory"));
            EVENTS.put("FileChanges", List.of(event(now - 20 * 60000, "db01", "carol")));
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
                    Statement s = c.createStatement()) {
                // There is no WHERE clause, so both reports start their analysis one hour back and
                // fetch only the last hour.
                s.execute("UPDATE QueryMapping SET LAST_ANALYZE_TIME = " + (now - HOUR));
            }
            run("Analyze", ela);

            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
                    Statement s = c.createStatement()) {
                // trained: one Markov chain of base model 2; both reports analysed up to this hour
                innerModel = query(s, "SELECT UNIQUE_ID FROM InnerModelTable WHERE BASE_MODEL_ID = 2");
                // The || '' turns the number into text so that getString compares with
                // String.valueOf(now). MIN equals now only if both reports reached this hour.
                assertEquals(String.valueOf(now), query(s, "SELECT MIN(LAST_ANALYZE_TIME) || '' FROM QueryMapping"));
                long ws1 = Long.parseLong(query(s, "SELECT ENTITY_ID || '' FROM UEBAUniqueEntitiesTable WHERE ENTITY_NAME = 'ws1'"));
                long db01 = Long.parseLong(query(s, "SELECT ENTITY_ID || '' FROM UEBAUniqueEntitiesTable WHERE ENTITY_NAME = 'db01'"));

                // anomalies: ws1 -> mallory (Markov, bob's regular logon not flagged) and the file change (non-ML)
                Map<Integer, SearchHit> anomalies = new HashMap<>();
                for (SearchHit h : search("ueba_anomalies_*")) {
                    assertEquals("ueba_anomalies_" + new java.text.SimpleDateFormat("MM-dd-yyyy").format(new java.util.Date()), h.getIndex());
                    // Hits are keyed by anomaly type: 3 for the Markov anomaly and 0 for the
                    // non-ML one, as read below.
                    anomalies.put((Integer) h.getSourceAsMap().get("UEBA_ANOMALY_TYPE"), h);
                }
                assertEquals(2, anomalies.size(), anomalies.toString());
                Map<String, Object> rare = anomalies.get(3).getSourceAsMap(), file = anomalies.get(0).getSourceAsMap();
                assertEquals("mallory", rare.get("USERNAME"));
                assertEquals("ws1->[mallory]", rare.get("UEBA_ACTUAL_VALUE"));
                // alice is the only user ws1 had in training.
                assertEquals("[alice]", rare.get("UEBA_EXPECTED_VALUE"));
                assertEquals(innerModel, rare.get("UEBA_INNER_MODEL_ID"));
                assertEquals(ws1, ((Number) rare.get("UEBA_ENTITY_ID")).longValue());
                assertEquals(db01, ((Number) file.get("UEBA_ENTITY_ID")).longValue());
                assertEquals(3, file.get("UEBA_BASE_MODEL_ID"));

                // risk: ws1's host card from the anomaly card of model 2 (db01's model has no card)
                assertEquals("10 " + ws1 + " 1 true", query(s, "SELECT CARD_ID || ' ' || ENTITY_ID || ' ' || ENTITY_TYPE || ' ' || IS_LATEST FROM UEBAUserCardHistory"));
                double risk = Double.parseDouble(query(s, "SELECT RISK_SCORE || '' FROM UEBAUserCardHistory"));
                assertEquals(((Number) rare.get("UEBA_SCORE")).doubleValue(), risk, 0.001);
                // ENTRY_ID ties the mapper row to the single history row, card 11 and the
                // rare-logon hit.
                assertEquals(query(s, "SELECT ENTRY_ID || '' FROM UEBAUserCardHistory") + " 11 " + anomalies.get(3).getId(),
                        query(s, "SELECT ENTRY_ID || ' ' || CARD_ID || ' ' || ANOMALY_ID FROM UEBACardAnomalyMapper"));

                // alerts: the enabled host profile's, one per anomaly
                List<String> alerts = new ArrayList<>();
                for (SearchHit h : search("ueba_alerts_*")) {
                    Map<String, Object> a = h.getSourceAsMap();
                    alerts.add(a.get("ALERT_PROFILE_ID") + ":" + a.get("ANOMALY_ID") + ":" + a.get("ENTITY_ID"));
                }
                // Sorting both lists makes the check independent of hit order.
                alerts.sort(null);
                List<String> expected = new ArrayList<>(List.of("7:" + anomalies.get(3).getId() + ":" + ws1, "7:" + anomalies.get(0).getId() + ":" + db01));
                expected.sort(null);
                assertEquals(expected, alerts);
            }
        } finally {
            ESUtil.stopElasticsearch();
            for (ProcessHandle p : ProcessHandle.current().descendants().toList()) {
                p.destroy();
                p.onExit().get(60, TimeUnit.SECONDS);
            }
            Files.writeString(AnalyticsLicenceTest.YML, home);
            Files.writeString(productConf, product);
            elaServer.stop(0);
            // The analyser is shut down before its Redis keys are removed.
            AnomalyAnalyser.shutdown();
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                // This must match REDIS_DATABASE=14 written into ml.properties.
                jedis.select(14);
                for (String key : jedis.keys(innerModel + "*")) {
                    jedis.del(key);
                }
            }
        }
    }

    /** AnalyticsTask.execute as executeTask calls it past the licence check, for the operation. */
    private static void run(String operation, int productId) throws Exception {
        // This sets the private field on the singleton. The value stays on that instance for any
        // later caller in this JVM.
        Field op = AnalyticsTask.class.getDeclaredField("operation");
        op.setAccessible(true);
        op.set(AnalyticsTask.getInstance(), operation);
        AnalyticsTask.getInstance().execute(true, productId);
    }

    private static String query(Statement s, String sql) throws Exception {
        try (ResultSet r = s.executeQuery(sql)) {
            // These checks fail unless the SQL returns exactly one row.
            assertTrue(r.next(), sql);
            String value = r.getString(1);
            assertFalse(r.next(), sql);
            return value;
        }
    }

    private static JSONObject event(long time, String host, String user) {
        // TIME is stored as a string because fetch reads it with getString.
        return new JSONObject().put("TIME", String.valueOf(time)).put("HOSTNAME", host).put("USERNAME", user);
    }

    /** EventLog Analyzer's UEBA_FETCH: the report's events in [startTime, endTime], their count when size is 0. */
    private static String fetch(String form) {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            // The limit of 2 keeps any '=' inside a value. A pair with no '=' throws
            // ArrayIndexOutOfBoundsException.
            String[] kv = pair.split("=", 2);
            // Each value is decoded twice. For example, "%253A" becomes "%3A" and then ":".
            p.put(kv[0], URLDecoder.decode(URLDecoder.decode(kv[1], StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        }
        long start = Long.parseLong(p.get("startTime")), end = Long.parseLong(p.get("endTime"));
        List<JSONObject> in = new ArrayList<>();
        for (JSONObject e : EVENTS.getOrDefault(p.get("reportName"), List.of())) {
            long t = Long.parseLong(e.getString("TIME"));
            // Both bounds are inclusive, so an event exactly at endTime is returned.
            if (t >= start && t <= end) {
                in.add(e);
            }
        }
        // These page the filtered list. For example, with 224 events, from 200 and size 100 return
        // the last 24. A from beyond the list size makes subList throw.
        int from = Integer.parseInt(p.get("fromValue")), size = Integer.parseInt(p.get("size"));
        if (size == 0) {
            // A size of 0 asks only for the count, as [{"Count":"N"}] with N as a string.
            return new JSONArray().put(new JSONObject().put("Count", String.valueOf(in.size()))).toString();
        }
        return new JSONArray(in.subList(from, Math.min(in.size(), from + size))).toString();
    }

    private static List<SearchHit> search(String index) throws InterruptedException {
        Thread.sleep(1500); // Elasticsearch's refresh interval: what was indexed becomes searchable
        ESRetriever retriever = new ESRetriever(index);
        retriever.setQuery(QueryBuilders.matchAllQuery());
        // The test expects 2 hits per index, well under this limit.
        retriever.setSize(100);
        return retriever.executeAndRetrieveHits();
    }
}
