/*
 * Tests report export end to end against a running UEBA server: one-time setup seeds a view on
 * report 1 in the database and indexes anomalies into Elasticsearch, and three ordered tests
 * export them on demand, on a schedule and by day. The tests share the static cvId, the GreenMail
 * SMTP server and the server's export queue, so their order matters. The first test expects
 * exactly the two files it makes in a store that setup empties. The third test waits for a queue
 * count that includes the first test's two exports, and it adds a second base model to the same
 * view.
 */
package com.zoho.za.ueba.client.api.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.za.ueba.UEBAServer;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import jakarta.mail.internet.MimeMessage;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Report export through Jasper: on demand (ReportExportManager, ExportQueueHandler) into the report store, and scheduled
 * (ReportScheduleTask run by the running UEBA's task engine) into the schedule's storage path and mailed; the queue's
 * control (ExportActionServlet) and the download (ReportExportListener) over HTTP.
 */
@ExtendWith(UEBAServer.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportExportTest {
    /**
     * Port 0 lets a free port be chosen; the scheduled test reads the actual port back from
     * smtp.getSmtp() when it writes the mail settings.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    /**
     * Generated by the RETURNING clause in setup; request() puts it in every export, and the
     * by-day test maps a second model to it.
     */
    private static long cvId;

    /**
     * Polls every 500 ms until the check holds or the deadline passes, then calls it once more so
     * a condition met right at the end still counts; with 60 seconds that is about 120 polls. An
     * exception from the check propagates at once instead of being retried.
     */
    private static boolean waitFor(Callable<Boolean> check, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (check.call()) {
                return true;
            }
        }
        return check.call();
    }

    /** The logon report (1) gets a view with three columns over a base model on USERNAME; three anomalies of that model in the last hour. */
    @BeforeAll
    static void reportViewAndAnomalies() throws Exception {
        // Points server.home at the running server's home before any Elasticsearch helper is used.
        System.setProperty("server.home", UEBAServer.HOME.getPath());
        ESUtil.startElasticsearch(); // finds the UEBA's node running and connects to it
        // Removes every anomaly index left from earlier runs so only this class's documents are
        // counted, keeping the summary at alice 2 and bob 1.
        ESIndexer.getIndicesSet("ueba_anomalies_").forEach(ESIndexer::deleteIndex);
        // the anomalies' index template (conf/es_templates) that the UEBA puts at start: its strings are keywords
        assertTrue(waitFor(() -> ESUtil.getRestClient().performRequest("HEAD", "/_template/ueba_anomalies").getStatusLine().getStatusCode() == 200, 60));
        // listFiles returns null when the folder does not exist yet, hence the empty-array
        // fallback; the on-demand test asserts exactly two files here.
        File[] old = new File(UEBAServer.HOME, "ReportHistory/DirectReports").listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        try (Connection c = UEBAServer.db(); Statement s = c.createStatement()) {
            // The fixed ids 9101 to 9103 and model 9101 survive reruns against the same database
            // because conflicts are ignored.
            s.execute("INSERT INTO UEBAColumns (COLUMN_ID, COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_DATA_TYPE, SEARCH_ENABLED, SORT_ENABLED) VALUES"
                    + " (9101, 'TIME', 'Time', 1, false, true), (9102, 'USERNAME', 'User', 1, true, true), (9103, 'UEBA_ANOMALY_MESSAGE', 'Anomaly', 1, false, false) ON CONFLICT DO NOTHING");
            s.execute("INSERT INTO ModelTable (BASE_MODEL_ID, SUB_CATEGORY_ID, FEATURE_LIST) VALUES (9101, 1, 'USERNAME') ON CONFLICT DO NOTHING");
            // No conflict clause here, so each run creates a new view, and RETURNING gives its
            // generated id.
            ResultSet r = s.executeQuery("INSERT INTO UEBACVConfig (CV_NAME, UEBA_REPORT_ID, CRITERIA_TYPE, NO_OF_COLUMNS) VALUES ('Logons by user', 1, 0, 3) RETURNING CV_ID");
            r.next();
            cvId = r.getLong(1);
            // Three visible columns in priority order 1 to 3, matching NO_OF_COLUMNS 3.
            s.execute("INSERT INTO UEBACVColumns (CV_ID, COLUMN_ID, PRIORITY_ID, REPORT_VISIBLE) VALUES (" + cvId + ", 9101, 1, true), (" + cvId + ", 9102, 2, true), (" + cvId + ", 9103, 3, true)");
            // Ties the view to base model 9101, the id every anomaly below carries.
            s.execute("INSERT INTO UEBACVBaseModelMapping (CV_ID, BASE_MODEL_ID) VALUES (" + cvId + ", 9101)");
        }
        ESIndexer indexer = new ESIndexer("testExport");
        // Today's date in MM-dd-yyyy is appended to the anomaly index name, giving a daily index.
        String date = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        long now = System.currentTimeMillis();
        // Alice appears twice and bob once, which produces the per-user counts 2 and 1 checked in
        // the CSV.
        String[] users = {"alice", "bob", "alice"};
        for (int i = 0; i < users.length; i++) {
            // TIME falls 1, 2 and 3 minutes before now (for i = 2, now - 180000), so all three are
            // inside the last hour that is exported.
            JSONObject anomaly = new JSONObject().put("UEBA_BASE_MODEL_ID", 9101).put("UEBA_SUB_CATEGORY_ID", 1).put("UEBA_ENTITY_TYPE", 0)
                    .put("USERNAME", users[i]).put("UEBA_ANOMALY_MESSAGE", users[i] + " logged on at 3 AM").put("TIME", now - (i + 1) * 60000L);
            indexer.indexDocument(new ESIndexer.Document(EsIndices.ANOMALY_INDEX.getIndexName() + date, "_doc",
                    Long.toString(EsIndices.ANOMALY_INDEX.generateUniqueId())).setSource(anomaly));
        }
        // Flush sends the buffered documents and waitForCompletion blocks until they are written,
        // before the refresh pause.
        indexer.flush();
        indexer.waitForCompletion();
        Thread.sleep(1500); // searchable after the index's refresh
    }

    /**
     * Builds an export request for report 1 over a custom range; from and to are converted to
     * epoch seconds. The view id and criteriaType 0 go in tabInputParams, which the by-day test
     * overrides.
     */
    private static JSONObject request(String type, long from, long to) throws Exception {
        JSONObject input = new JSONObject().put("reportId", 1).put("startDate", from / 1000).put("endDate", to / 1000).put("chosenServerValue", "Custom Range")
                .put("selectedUserServer", 0).put("businessHour", 0).put("reportDetailsMap", new JSONObject().put("REPORT_CATEGORY_ID", 1).put("TITLE", "Logons"));
        return new JSONObject().put("exportType", type).put("rb", UEBAI18N.getInstance().getBundle(1L)).put("locale", Locale.ENGLISH).put("inputParams", input)
                .put("tabInputParams", new JSONObject().put("cvId", cvId).put("displayName", "Logons by user").put("criteriaType", 0));
    }

    @Test
    @Order(1)
    void onDemandExport() throws Exception {
        long now = System.currentTimeMillis();
        ReportExportHashImpl exports = ReportExportHashImpl.getInstance();
        // Two exports of the same last hour, in CSV and PDF, each queued separately.
        new ReportExportManager().exportReport(request("csv", now - 3600_000L, now), 1L, TimeZone.getDefault(), "127.0.0.1");
        new ReportExportManager().exportReport(request("pdf", now - 3600_000L, now), 1L, TimeZone.getDefault(), "127.0.0.1");
        // Waits until the queue holds two entries and every one of them reports completion.
        assertTrue(waitFor(() -> exports.getReportsData(1L, 10, true).size() == 2
                && exports.getReportsData(1L, 10, true).values().stream().allMatch(ReportStatusUpdater::isCompleted), 60), "two files exported");
        File store = new File(UEBAServer.HOME, "ReportHistory/DirectReports");
        // Exactly two files only because setup emptied this folder.
        assertEquals(2, store.list().length);
        File csv = store.listFiles((d, n) -> n.endsWith(".csv"))[0];
        File pdf = store.listFiles((d, n) -> n.endsWith(".pdf"))[0];
        String table = Files.readString(csv.toPath());
        assertTrue(table.contains("alice logged on at 3 AM") && table.contains("bob logged on at 3 AM"), table);
        // Needs a line starting "alice" with count 2, followed directly by a "bob" line with count
        // 1, with any number of commas around the counts.
        assertTrue(table.matches("(?s).*\\nalice,+2,*\\nbob,+1,*\\n.*"), table); // the summary by user first
        // ISO-8859-1 maps each byte to one char, so the binary PDF header can be compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // over HTTP: the running UEBA's queue has no such export; clearing it answers {}, its download "no_data_found"
        assertEquals("{}", UEBAServer.post("/ExportActionServlet", Map.of("req", URLEncoder.encode(new JSONObject().put("OPERATION", "CLEAR_ENTRY")
                .put("REPORT_ID", 12345).toString(), StandardCharsets.UTF_8))).body().trim());
        assertEquals("no_data_found", UEBAServer.get("/ReportExportListener.do?methodToCall=downLoadFile&reportid=12345").body().trim());
    }

    /** Hourly at the coming minute, CSV of the logon report over the last hour, mailed: run by the UEBA's task engine. */
    @Test
    @Order(2)
    void scheduledExport() throws Exception {
        // Canonical so that its path is accepted by the server and can be used as an exact prefix
        // for the run files' paths.
        File storage = new File(UEBAServer.HOME.getParentFile(), "scheduled-reports").getCanonicalFile();
        storage.mkdirs();
        try (Connection c = UEBAServer.db(); Statement s = c.createStatement()) {
            // Leaves only one mail server row, pointing at the GreenMail port.
            s.execute("DELETE FROM MailServerSettings");
            s.execute("INSERT INTO MailServerSettings (SERVER_NAME, PORT, FROM_MAIL_ID) VALUES ('127.0.0.1', " + smtp.getSmtp().getPort() + ", 'ueba@test.local')");
        }
        // The timestamp makes the name unique, so the id lookup below matches only this schedule.
        String name = "Logons hourly " + System.currentTimeMillis();
        // The next minute wraps at the hour: at minute 59 it becomes "0".
        String minute = Integer.toString((java.time.LocalTime.now().getMinute() + 1) % 60);
        JSONObject add = new JSONObject().put("SCHEDULE_DISPLAY_NAME", name).put("SCHEDULE_DESCRIPTION", "").put("FORMAT", "csv")
                .put("EMAIL_ADDRESS", "soc@test.local").put("syncFreq", 1).put("syncMin", minute).put("syncHr", "0").put("syncMask", "")
                .put("syncDate", "").put("onlyOnceText", "2030-01-01 00:00:00").put("reportIds", new JSONArray().put(1))
                .put("STORAGE_PATH", storage.getPath()).put("exportTimeRange", 1);
        // A copy of the request whose path names the same folder through "..", so it is not
        // canonical.
        JSONObject relative = new JSONObject(add.toString()).put("STORAGE_PATH", storage.getPath() + "/../scheduled-reports");
        assertTrue(UEBAServer.post("/ReportScheduleClient.do?methodToCall=addSchedule", Map.of("req", URLEncoder.encode(relative.toString(), StandardCharsets.UTF_8)))
                .body().contains("ueba.schedule_reports.storage_path_invalid")); // not a canonical path: refused
        String added = UEBAServer.post("/ReportScheduleClient.do?methodToCall=addSchedule", Map.of("req", URLEncoder.encode(add.toString(), StandardCharsets.UTF_8))).body();
        assertTrue(added.contains("\"isSuccess\":true"), added);
        // The query result uses ';' between rows and '|' between columns, so a single id only
        // needs the ';' removed.
        String id = UEBAServer.query("SELECT UEBA_REPORTS_SCHEDULE_ID FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME = '" + name + "'").replace(";", "");
        // Each run row gives the operation id, used by the download and the history, and the
        // written file's path.
        String runs = "SELECT UEBA_REPORTS_SCHEDULE_OPERATION_ID, DOWNLOAD_PATH FROM UEBAReportsScheduleOperations WHERE UEBA_REPORTS_SCHEDULE_ID = " + id;
        // the report's two views (the seeded one and this class's), a file each; this class's anomalies are in its view's file
        assertTrue(waitFor(() -> UEBAServer.query(runs).split(";").length == 2, 150), "the schedule ran");
        String[] run = null;
        String table = null;
        // Every run file must be a CSV under the storage folder; the one holding bob's anomaly is
        // kept together with its operation id.
        for (String row : UEBAServer.query(runs).split(";")) {
            File file = new File(row.split("\\|")[1]);
            assertTrue(file.getPath().startsWith(storage.getPath()) && file.getName().endsWith(".csv"), file.getPath());
            if (Files.readString(file.toPath()).contains("bob logged on at 3 AM")) {
                run = row.split("\\|");
                table = Files.readString(file.toPath());
            }
        }
        assertTrue(run != null, "bob's anomaly in a scheduled file");
        File file = new File(run[1]);

        // Waits up to 30 seconds for one message to reach GreenMail.
        assertTrue(smtp.waitForIncomingEmail(30000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("soc@test.local", mail.getAllRecipients()[0].toString());
        // The mail body names the run's file.
        assertTrue(GreenMailUtil.getBody(mail).contains(file.getName()), GreenMailUtil.getBody(mail));

        // the run's file through ReportExportListener; an operator, whose schedule it is not, gets nothing
        assertEquals(table, UEBAServer.get("/ReportExportListener.do?methodToCall=downLoadFileLocal&scheduledHistoryID=" + run[0]).body());
        // Creates a technician with role 2 through the server's own session; the reply is an array
        // whose first object carries isSuccess.
        assertTrue(new JSONArray(UEBAServer.post("/UEBATechnicianAction.do", Map.of("methodToCall", "createTechnicians", "req", new JSONObject().put("isDomainUser", false)
                .put("roleId", 2).put("loginName", "reportviewer").put("password", "Viewer-pass1").toString())).body()).getJSONObject(0).getBoolean("isSuccess"));
        // A separate client with its own cookie store, so its login session is kept apart from the
        // one UEBAServer uses.
        HttpClient operator = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Form login; the body is discarded and only the session cookie is kept.
        operator.send(HttpRequest.newBuilder(URI.create(UEBAServer.base() + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=reportviewer&j_password=Viewer-pass1")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals("", operator.send(HttpRequest.newBuilder(URI.create(UEBAServer.base() + "/ReportExportListener.do?methodToCall=downLoadFileLocal&scheduledHistoryID="
                + run[0])).build(), HttpResponse.BodyHandlers.ofString()).body());
        // the schedule's history lists its runs, by the id the download takes
        JSONObject history = new JSONObject(UEBAServer.post("/ReportScheduleClient.do?methodToCall=getReportHistoryTableData", Map.of("req",
                URLEncoder.encode(new JSONObject().put("reportsScheduleId", id).toString(), StandardCharsets.UTF_8))).body());
        // One history row per run, two in all, and the downloaded run's operation id must appear
        // as a column value.
        JSONArray rows = history.getJSONObject("rowdetails").getJSONArray("rowlist");
        assertEquals(2, rows.length(), history.toString());
        assertTrue(rows.toString().contains("{\"columnValue\":\"" + run[0] + "\"}"), rows.toString());
    }

    /** By day (a view of criterion -1, over a model on neither user nor host) across a new year: the days in order, each of its own year. */
    @Test
    @Order(3)
    void exportByDayAcrossNewYear() throws Exception {
        try (Connection c = UEBAServer.db(); Statement s = c.createStatement()) {
            // Model 9104 has TIME as its only feature, neither USERNAME nor a host, and is mapped
            // to the same view as 9101.
            s.execute("INSERT INTO ModelTable (BASE_MODEL_ID, SUB_CATEGORY_ID, FEATURE_LIST) VALUES (9104, 1, 'TIME') ON CONFLICT DO NOTHING");
            s.execute("INSERT INTO UEBACVBaseModelMapping (CV_ID, BASE_MODEL_ID) VALUES (" + cvId + ", 9104)");
        }
        ESIndexer indexer = new ESIndexer("testNewYear");
        for (String day : new String[] {"2024-12-31", "2025-01-01"}) { // days 366 and 1
            // Noon keeps each timestamp inside its calendar day in the local zone.
            LocalDateTime noon = LocalDate.parse(day).atTime(12, 0);
            // Both documents go into the index named for 01-01-2025, whichever day they carry.
            indexer.indexDocument(new ESIndexer.Document(EsIndices.ANOMALY_INDEX.getIndexName() + "01-01-2025", "_doc", Long.toString(EsIndices.ANOMALY_INDEX.generateUniqueId()))
                    .setSource(new JSONObject().put("UEBA_BASE_MODEL_ID", 9104).put("UEBA_SUB_CATEGORY_ID", 1).put("UEBA_ANOMALY_MESSAGE", "logged on on " + day)
                            .put("UEBA_DAY_OF_YEAR", noon.getDayOfYear()).put("TIME", noon.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())));
        }
        indexer.flush();
        indexer.waitForCompletion();
        Thread.sleep(1500); // searchable after the index's refresh
        // From the start of Dec 30 to the start of Jan 2, so both noons fall inside the range.
        long from = LocalDate.parse("2024-12-30").atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long to = LocalDate.parse("2025-01-02").atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JSONObject byDay = request("csv", from, to);
        // Criterion -1 asks for the by-day export instead of the view's default criterion 0.
        byDay.getJSONObject("tabInputParams").put("criteriaType", -1);
        new ReportExportManager().exportReport(byDay, 1L, TimeZone.getDefault(), "127.0.0.1");
        ReportExportHashImpl exports = ReportExportHashImpl.getInstance();
        // Waits for a third queue entry after the first test's two, and for the entry the one-item
        // call returns to be completed; that same entry's file is then read.
        assertTrue(waitFor(() -> exports.getReportsData(1L, 3, true).size() == 3 && exports.getReportsData(1L, 1, true).values().iterator().next().isCompleted(), 60), "exported");
        String table = Files.readString(new File(exports.getReportsData(1L, 1, true).values().iterator().next().getFilePath()).toPath());
        // The Dec 31 line must come directly before the Jan 01 line, each with count 1, so the
        // days stay ordered across the year change.
        assertTrue(table.matches("(?s).*\\nDec 31,+1,*\\nJan 01,+1,*\\n.*"), table);
    }
}
