/*
 * Drives the running UEBA server over HTTP and seeds data through its Elasticsearch indexers and
 * persistence API. The tests run in @Order and depend on state left by earlier ones. PROFILES,
 * filled by the first test, feeds the alerts dumped next. ANOMALIES is reused by the event and
 * report tests. Scores and host anomalies from dashboards() are counted again by reportsDisplay()
 * and the widget tests. The report toggles of predefinedReports() shape what later report tests
 * see. Helpers cover three request shapes: actions with req encoded once more, servlets posting a
 * request field, and raw actions.
 */
package com.zoho.za.ueba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.domain.HostHandler;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertDumper;
import com.zoho.za.ueba.server.alert.processmanager.AlertMap;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Alert profiles (ManageProfileClient), alerts (ManageAlertClient, ManageAlertServlet, AlertHomePageServlet, ClientSync) and the
 * predefined reports' catalogue (PredefinedReportsAction), the dashboards (DashboardClient, DashboardEntitiesClient) over HTTP on the started UEBA; anomalies and alerts go into its
 * Elasticsearch through the product's indexers.
 */
@ExtendWith(UEBAServer.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UEBAWebJobsTest {
    /**
     * Maps profile name to id in the server's listing order. The LinkedHashMap keeps that order,
     * so dumpAnomaliesAndAlerts pairs the first profile with the first anomaly.
     */
    private static final Map<String, Long> PROFILES = new LinkedHashMap<>();
    /**
     * Ids of the anomalies indexed by dumpAnomaliesAndAlerts, in creation order. alertsTable
     * clears it before dumping again, so indexes 0 to 2 always name the latest batch.
     */
    private static final List<Long> ANOMALIES = new ArrayList<>();

    @BeforeAll
    static void connectToTheUEBAsElasticsearch() {
        // Points the product code running in this JVM at the started server's home before the
        // Elasticsearch connection is made.
        System.setProperty("server.home", UEBAServer.HOME.getPath());
        ESUtil.startElasticsearch(); // finds the UEBA's node running and connects to it
        // Drops every existing alert and anomaly index with these prefixes, so each count asserted
        // later sees only documents these tests index.
        for (String index : new String[] {"ueba_alerts_", "ueba_anomalies_"}) {
            ESIndexer.getIndicesSet(index).forEach(ESIndexer::deleteIndex);
        }
    }

    /** An action's answer; req is URL-encoded once more, as the UI sends it (the actions decode it again). */
    static String action(String action, String method, Object req) throws Exception {
        // Every action is /<action>.do with methodToCall in the query string. req is taken through
        // toString, so a JSONObject, JSONArray or plain value can be passed.
        return UEBAServer.post("/" + action + ".do?methodToCall=" + method,
                Map.of("req", URLEncoder.encode(req.toString(), StandardCharsets.UTF_8))).body();
    }

    static JSONObject servlet(String servlet, JSONObject request) throws Exception {
        // Servlets read their JSON from a form field named request. A body that is not a JSON
        // object makes the JSONObject constructor throw, failing the test there.
        return new JSONObject(UEBAServer.post("/" + servlet, Map.of("request", request.toString())).body());
    }

    static JSONObject profile(String name, int severity, String message) {
        // The body the profile form saves. It covers entity type 0 only, with no users or
        // entities, and the business, action and threshold sections off. severity is the numeric
        // code: profileRows shows 2 as the critical key and 0 as the attention key.
        return new JSONObject().put("alertProfileName", name).put("description", "").put("severity", severity).put("alertProfileType", 0)
                .put("alertMessage", message).put("isBusinessConf", false).put("isAlertActionConf", false).put("usersList", new JSONArray())
                .put("entitiesList", new JSONArray()).put("entityTypeList", new JSONArray().put(0)).put("isThresholdConf", false);
    }

    static List<List<String>> profileRows() throws Exception {
        // The range 0 to Long.MAX_VALUE covers every profile, whenever it was created.
        JSONObject table = new JSONObject(action("ManageProfileClient", "getAlertProfiles", new JSONObject().put("startTime", 0).put("endTime", Long.MAX_VALUE)));
        List<List<String>> rows = new ArrayList<>();
        JSONArray list = table.getJSONObject("rowdetails").getJSONArray("rowlist");
        for (int i = 0; i < list.length(); i++) {
            // Each row starts with its rowId, followed by the text of every cell's columnValue, so
            // index 0 is the id and index 1 the name.
            List<String> row = new ArrayList<>(List.of(list.getJSONObject(i).get("rowId").toString()));
            JSONArray values = list.getJSONObject(i).getJSONArray("rowvalues");
            for (int j = 0; j < values.length(); j++) {
                row.add(values.getJSONObject(j).get("columnValue").toString());
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    @Order(1)
    void alertProfiles() throws Exception {
        for (String name : new String[] {"Logons at night", "Many failed logons"}) {
            // Comparing the whole answer also fails if the server adds any field besides status
            // true.
            assertEquals("{\"status\":true}", action("ManageProfileClient", "saveAlertProfile",
                    new JSONObject().put("alertProfileData", profile(name, 2, "%UEBA_ANOMALY_MESSAGE%"))));
        }
        // A second save under an existing name is refused with status false and a message key,
        // even though severity and message differ.
        JSONObject twice = new JSONObject(action("ManageProfileClient", "saveAlertProfile", new JSONObject().put("alertProfileData", profile("Logons at night", 1, ""))));
        assertFalse(twice.getBoolean("status"));
        assertEquals("ueba.alert.profile_name_exist", twice.getString("errMsg"));

        List<List<String>> rows = profileRows(); // id, name, type, severity, alerts, actions
        // The listed order is asserted because PROFILES keeps it and dumpAnomaliesAndAlerts relies
        // on it to pair profiles with anomalies.
        assertEquals(List.of("Logons at night", "Many failed logons"), rows.stream().map(r -> r.get(1)).toList());
        // Columns 2 to 5 are the type key, the severity key for code 2, an alert count of 0 and
        // "-" for no actions.
        assertEquals(List.of("ueba.alert.type.entity_alert", "ueba.alert.severity.critical", "0", "-"), rows.get(0).subList(2, 6));
        rows.forEach(r -> PROFILES.put(r.get(1), Long.parseLong(r.get(0))));

        long id = PROFILES.get("Many failed logons");
        // The update sends the id and, as alertProfileNameSource, the name the profile already
        // has. Only the severity changes, from 2 to 0.
        JSONObject update = profile("Many failed logons", 0, "%UEBA_ANOMALY_MESSAGE%").put("alertProfileId", id).put("alertProfileNameSource", "Many failed logons");
        assertEquals("{\"status\":true}", action("ManageProfileClient", "updateAlertProfile", new JSONObject().put("alertProfileData", update)));
        JSONObject data = new JSONObject(action("ManageProfileClient", "getAlertProfileData", new JSONObject().put("alertProfileId", id)));
        assertEquals("Many failed logons", data.getString("alertProfileName"));
        assertEquals(0, data.getInt("severity"));
        // The listing reflects the update: row 1 is still this profile, and code 0 now shows under
        // the attention key.
        assertEquals("ueba.alert.severity.attention", profileRows().get(1).get(3));

        // Both profiles are disabled, then only the second is enabled again, so the first stays
        // disabled for the rest of the run.
        assertEquals("{\"status\":true}", action("ManageProfileClient", "disableAlertProfile", new JSONObject().put("alertProfileIds", new JSONArray(PROFILES.values()))));
        assertEquals("{\"status\":true}", action("ManageProfileClient", "enableAlertProfile", new JSONObject().put("alertProfileIds", new JSONArray().put(id))));

        JSONObject form = new JSONObject(action("ManageProfileClient", "getAlertProfileFormData", new JSONObject()));
        assertEquals("ueba.alert.default_mail_subject", form.getJSONObject("mailData").getString("defaultMailSubject"));
        assertTrue(form.getJSONObject("mailData").getString("defaultMailContent").contains("ueba.alert.mail.profile_name: %ALERT_PROFILE_NAME%")); // conf/mailtemplates
        // The filter section offers exactly two logical operator options.
        assertEquals(2, form.getJSONObject("filterData").getJSONArray("logOpOptions").length());
    }

    /** Three anomalies (ueba_anomalies_<date>) and one alert of each profile on two of them (ueba_alerts_<date>). */
    static void dumpAnomaliesAndAlerts() throws Exception {
        // Index names end with the day in MM-dd-yyyy form, so the documents go into today's
        // anomaly index.
        String date = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        ESIndexer indexer = new ESIndexer("testAnomalies");
        long now = System.currentTimeMillis();
        List<JSONObject> anomalies = new ArrayList<>();
        // Three anomalies for user1 to user3. Scores are 0.5 + i/10, so 0.6, 0.7 and 0.8, and
        // times are 1, 2 and 3 minutes ago, which makes user1's the newest.
        for (int i = 1; i <= 3; i++) {
            JSONObject anomaly = new JSONObject().put("UEBA_CATEGORY_ID", 1).put("UEBA_SUB_CATEGORY_ID", 1).put("UEBA_SUB_CATEGORY_NAME", "Logon")
                    .put("UEBA_BASE_MODEL_ID", 1).put("UEBA_INNER_MODEL_ID", "1:" + i).put("USERNAME", "user" + i).put("UEBA_ENTITY_ID", i).put("UEBA_ENTITY_TYPE", 0)
                    .put("UEBA_ANOMALY_TYPE", 0).put("UEBA_SCORE", 0.5 + i / 10.0).put("UEBA_ANOMALY_MESSAGE", "user" + i + " logged on at 3 AM")
                    .put("TIME", now - i * 60000L);
            // The same id is the Elasticsearch document id, the entry kept in ANOMALIES and the
            // value setAnomalyData links the alert to.
            long id = EsIndices.ANOMALY_INDEX.generateUniqueId();
            indexer.indexDocument(new ESIndexer.Document(EsIndices.ANOMALY_INDEX.getIndexName() + date, "_doc", Long.toString(id)).setSource(anomaly));
            ANOMALIES.add(id);
            anomalies.add(anomaly);
        }
        // Flushing the buffered bulk and waiting for it means the anomalies are sent before any
        // alert that refers to them.
        indexer.flush();
        indexer.waitForCompletion();
        // i walks PROFILES and the anomalies in step. With two profiles only the first two
        // anomalies get an alert, and user3's stays without one.
        int i = 0;
        for (Map.Entry<String, Long> profile : PROFILES.entrySet()) {
            AlertMap alert = new AlertMap();
            alert.setAnomalyData(ANOMALIES.get(i), anomalies.get(i));
            // Fills the alert map with fields derived from the anomaly. The puts below then set
            // the alert's own fields.
            AlertDumper.prepareAnomlyAlertMap(alert, anomalies.get(i));
            alert.put("ALERT_MESSAGE", anomalies.get(i).getString("UEBA_ANOMALY_MESSAGE"));
            alert.put("ALERT_MESSAGE_KEYS", new ArrayList<>());
            alert.put("ALERT_PROFILE_ID", profile.getValue());
            alert.put("ALERT_PROFILE_NAME", profile.getKey());
            // Severity 1 for the first profile's alert and 2 for the second's. alerts() reads 1
            // back as the trouble key, and alertsTable picks 2 with the Critical widget.
            alert.put("ALERT_SEVERITY", i + 1);
            alert.put("ALERT_TYPE", 0);
            // Status 1 comes back as the open key and ASSIGNED_TO_ID -1 as unassigned.
            alert.put("ALERT_STATUS", 1);
            alert.put("NOTES", new ArrayList<>());
            alert.put("ASSIGNED_TO_ID", -1);
            alert.put("USER_ID", 1);
            alert.put("ALERT_ID", EsIndices.ALERT_INDEX.generateUniqueId());
            // The first alert is one second newer than the second, so recent listings put user1's
            // first.
            alert.put("ALERT_GENERATED_TIME", now - i * 1000L);
            AlertDumper.dumpAlert(alert);
            i++;
        }
        // Alerts go through a bulk processor that is flushed here. Searchability still lags
        // behind, which is why the callers poll with waitFor.
        AlertDumper.flushBulkProcessor();
        EsIndices.updateDocumentIdsDO();
    }

    @Test
    @Order(2)
    void alerts() throws Exception {
        dumpAnomaliesAndAlerts();
        // New documents become searchable only after an index refresh, so this polls, with a bound
        // of 10, until both alerts are listed.
        assertTrue(UEBAServer.waitFor(() -> new JSONArray(action("ManageAlertClient", "recentAlerts", new JSONObject())).length() == 2, 10), "the alerts are searchable");
        JSONArray recent = new JSONArray(action("ManageAlertClient", "recentAlerts", new JSONObject()));
        assertEquals(2, recent.length());
        // user1's alert comes first because its generated time is one second later.
        assertEquals("user1 logged on at 3 AM", recent.getJSONObject(0).getString("ALERT_MESSAGE"));
        // INDEX_AND_ID is the handle that the data, popup and servlet calls below take to name an
        // alert.
        String first = recent.getJSONObject(0).getString("INDEX_AND_ID");
        String second = recent.getJSONObject(1).getString("INDEX_AND_ID");

        JSONArray data = new JSONArray(action("ManageAlertClient", "getAlertData", new JSONObject().put("INDEX_AND_ID", first)));
        Map<String, Object> byKey = new HashMap<>();
        // getAlertData answers a list of key/value pairs. Mapping them by key makes the checks
        // independent of their order.
        data.forEach(o -> byKey.put(((JSONObject) o).getString("key"), ((JSONObject) o).get("value")));
        assertEquals("ueba.alert.severity.trouble", byKey.get("ALERT_SEVERITY"));
        assertEquals("ads.common.text.status.open", byKey.get("ALERT_STATUS"));
        JSONObject more = new JSONObject(action("ManageAlertClient", "alertMoreDetailsPopup", new JSONObject().put("alertId", first)));
        assertEquals("ueba.dashboard.anomaly_details", more.getJSONObject("modal_content").getJSONObject("modal_header").getString("popup_title"));
        // The popup's body holds as many entries as getAlertData returned pairs.
        assertEquals(data.length(), more.getJSONObject("modal_content").getJSONArray("modal_body").length());
        JSONObject contribution = new JSONObject(action("ManageAlertClient", "anomaliesContributionPopupData",
                new JSONObject().put("anomalyIds", new JSONArray(ANOMALIES.subList(0, 2)).toString())));
        JSONArray body = contribution.getJSONObject("modal_content").getJSONArray("modal_body");
        assertEquals(2, body.length());
        // The first entry is user2's anomaly, not user1's, so this popup's order differs from the
        // recent alerts list.
        assertEquals("user2 logged on at 3 AM", body.getJSONObject(0).getString("message"));

        // ManageAlertServlet: get, update (notes, status; an unknown assignee is refused), delete
        JSONObject alert = servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "GETALERT").put("ALERTID", first)).getJSONObject("RESPONSE");
        assertEquals("ueba.alerts.unassigned", alert.getString("ASSIGNED_TO_NAME"));
        // UPDATEALERT takes an array of handles, a field name and a value. STATUS_CODE 0 means
        // success, and the response carries the updated notes.
        JSONObject noted = servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "UPDATEALERT").put("ALERTID", new JSONArray().put(first))
                .put("UPDATE_FIELD", "NOTES").put("UPDATE_VALUE", "called the user"));
        assertEquals(0, noted.getInt("STATUS_CODE"));
        assertEquals("called the user", noted.getJSONObject("RESPONSE").getJSONArray("NOTES").getJSONObject(0).getString("value"));
        // One call sets status 2 on both alerts.
        assertEquals(0, servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "UPDATEALERT").put("ALERTID", new JSONArray().put(first).put(second))
                .put("UPDATE_FIELD", "STATUS").put("UPDATE_VALUE", "2")).getInt("STATUS_CODE"));
        // Assignee id 999 matches no user, so the servlet answers STATUS_CODE 1 and changes
        // nothing.
        assertEquals(1, servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "UPDATEALERT").put("ALERTID", new JSONArray().put(first))
                .put("UPDATE_FIELD", "ASSIGNEE").put("UPDATE_VALUE", "999")).getInt("STATUS_CODE"));
        // The status change reaches the alert index asynchronously, hence the poll on the second
        // alert.
        assertTrue(UEBAServer.waitFor(() -> servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "GETALERT").put("ALERTID", second))
                .getJSONObject("RESPONSE").getInt("ALERT_STATUS") == 2, 10), "the status is updated");

        // AlertHomePageServlet: counts by severity, the tool bar's options, the user's view fields
        JSONArray criteria = new JSONArray().put(new JSONObject().put("key", "All").put("title", "ueba.alerts.all").put("agg_field", "ALERT_SEVERITY"))
                .put(new JSONObject().put("key", "1").put("title", "ueba.alert.severity.trouble").put("agg_field", "ALERT_SEVERITY"));
        // The first criterion counts all alerts (2); the second counts only severity code 1 (1,
        // the first profile's alert).
        JSONArray counts = servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GET_ALERT_CATEGORY_DATA").put("criteria", criteria.toString())
                .put("startTime", "0").put("endTime", Long.toString(System.currentTimeMillis()))).getJSONArray("alertWidgetCount");
        assertEquals(2, counts.getJSONObject(0).getLong("value"));
        assertEquals(1, counts.getJSONObject(1).getLong("value"));
        JSONObject tools = servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GETTOOLDATA")).getJSONObject("RESPONSE");
        // The tool bar offers three severities, and admin is the second user listed.
        assertEquals(3, tools.getJSONArray("SEVERITY").length());
        assertEquals("admin", tools.getJSONArray("USER").getJSONObject(1).getString("name"));
        // Saves the current user's alert table columns as status then assignee. alertsTable later
        // expects exactly these as the extra columns.
        assertEquals(0, servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "SAVE_VIEW_FIELDS").put("FIELDS",
                new JSONArray().put(new JSONObject().put("id", "ALERT_STATUS").put("field", "Status")).put(new JSONObject().put("id", "ASSIGNED_TO_NAME").put("field", "Assignee")))).getInt("STATUS_CODE"));
        JSONObject fields = servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GET_VIEW_FIELDS").put("TABLE_NAME", "AlertTable")).getJSONObject("RESPONSE");
        // The message column comes back as the only disabled field, and the selected fields keep
        // their saved order.
        assertEquals("[\"ALERT_MESSAGE\"]", fields.getJSONArray("disabledFields").toString());
        assertEquals(List.of("ALERT_STATUS", "ASSIGNED_TO_NAME"), fields.getJSONArray("selectedFields").toList().stream().map(f -> ((Map<?, ?>) f).get("id")).toList());

        // ClientSync: no notification queued, no export running
        assertEquals("{\"IsPresent\":false}", UEBAServer.get("/ClientSync/getDiff").body());
        assertEquals("{}", UEBAServer.get("/ClientSync/isExportActive").body());

        // Deleting the second alert shrinks the list only once the index applies it, so the poll
        // allows up to 45.
        assertEquals(0, servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "DELETEALERT").put("ALERTID", new JSONArray().put(second))).getInt("STATUS_CODE"));
        assertTrue(UEBAServer.waitFor(() -> new JSONArray(action("ManageAlertClient", "recentAlerts", new JSONObject())).length() == 1, 45), "the alert is deleted");
    }

    @Test
    @Order(3)
    void deleteAlertProfiles() throws Exception {
        // deleteAlerts true removes the first profile's alert along with it. The second profile
        // goes with deleteAlerts false, but its alert was already deleted in alerts(), so no
        // recent alert should remain.
        assertEquals("{\"status\":true}", action("ManageProfileClient", "deleteAlertProfile",
                new JSONObject().put("alertProfileIds", new JSONArray().put(PROFILES.get("Logons at night"))).put("deleteAlerts", true)));
        assertEquals("{\"status\":true}", action("ManageProfileClient", "deleteAlertProfile",
                new JSONObject().put("alertProfileIds", new JSONArray().put(PROFILES.get("Many failed logons"))).put("deleteAlerts", false)));
        // No profile is listed any more. PROFILES is not cleared, and alertsTable still writes its
        // ids into new alerts.
        assertEquals(List.of(), profileRows());
        assertTrue(UEBAServer.waitFor(() -> new JSONArray(action("ManageAlertClient", "recentAlerts", new JSONObject())).length() == 0, 10), "the profile's alerts are deleted");
    }

    @Test
    @Order(4)
    void predefinedReports() throws Exception {
        JSONObject catalogue = new JSONObject(action("PredefinedReportsAction", "getModulesAndCategories", new JSONObject()));
        // Module 1 is the user activity module, and its categories have ids 1 and 2.
        assertEquals("ueba.module.user_activity", catalogue.getJSONArray("modules").getJSONObject(0).getString("moduleName"));
        assertEquals(List.of(1, 2), catalogue.getJSONArray("category").toList().stream().map(c -> ((Map<?, ?>) c).get("id")).toList());
        JSONObject group = new JSONArray(action("PredefinedReportsAction", "getCategoryGroup", new JSONObject().put("categoryId", 1))).getJSONObject(0);
        // Shows the name key of category 1's first group, its enabled count and its total: both
        // reports of the logon group are enabled.
        assertEquals("ueba.group.logons.group_name 2/2", group.getString("name") + " " + group.getInt("enabledCount") + "/" + group.getInt("totalCount"));

        // priorities: the logon category's reports swapped, then the module's categories
        assertEquals("{\"result\":\"Success\"}", action("PredefinedReportsAction", "updateReportPriority", new JSONObject().put("data", new JSONArray().put(2).put(1)).put("id", 1).put("reportType", "report")));
        assertEquals("[\"ueba.report.logon_failure\",\"ueba.report.logon\"]", reportNames(1));
        // The same call with reportType module reorders the categories of module 1, so category 2
        // is listed first.
        assertEquals("{\"result\":\"Success\"}", action("PredefinedReportsAction", "updateReportPriority", new JSONObject().put("data", new JSONArray().put(2).put(1)).put("id", 1).put("reportType", "module")));
        assertEquals(2, new JSONArray(action("PredefinedReportsAction", "getCategories", new JSONObject().put("moduleId", 1))).getJSONObject(0).getInt("id"));

        // toggles: a report goes off while another enabled one remains; the last enabled report of the module stays on
        for (int report : new int[] {1, 2}) {
            // Reports 1 and 2 may go off because report 3 of the module remains enabled. Turning
            // report 3 off next is refused, since it is the last one.
            assertEquals("{\"result\":true}", toggle(report, false));
        }
        assertEquals("{\"result\":false}", toggle(3, false));
        // Both reports of category 1 now show isEnabled false. The spaces are removed from the
        // List toString so it matches compact JSON.
        assertEquals("[false,false]", new JSONArray(action("PredefinedReportsAction", "getSubCategory", new JSONObject().put("categoryId", 1))).toList().stream()
                .map(r -> ((Map<?, ?>) r).get("isEnabled")).toList().toString().replace(" ", ""));
        // Only report 1 comes back on. Report 2 stays off, which reportPage and
        // customReportSharing rely on.
        assertEquals("{\"result\":true}", toggle(1, true));
        // a whole group, a whole category: the file changes group goes off and on; the logon category holds the module's last enabled report
        assertEquals("{\"result\":true}", toggle("group", 2, false));
        assertEquals("{\"result\":false}", toggle("category", 1, false));
        assertEquals("{\"result\":true}", toggle("group", 2, true));
    }

    /** Two users (rows of UEBAUniqueEntitiesTable), two hosts (HostHandler, as the DB sync adds them) and their risk scores. */
    static Map<String, Long> entitiesAndRiskScores() throws Exception {
        Map<String, Long> ids = new LinkedHashMap<>();
        // One DataObject holds both user rows. After add, the same rows carry the generated
        // ENTITY_ID that is read back below.
        DataObject users = CommonUtil.getPersistence().constructDataObject();
        for (String user : new String[] {"alice", "bob"}) {
            Row row = new Row("UEBAUniqueEntitiesTable");
            row.set("ENTITY_NAME", user);
            row.set("DOMAIN_NAME", "corp.local");
            row.set("SOURCE", "test");
            // Entity type 0 is a user and 1 a host, the same codes the score rows below use.
            row.set("ENTITY_TYPE", 0L);
            users.addRow(row);
        }
        CommonUtil.getPersistence().add(users);
        users.getRows("UEBAUniqueEntitiesTable").forEachRemaining(r -> ids.put((String) ((Row) r).get("ENTITY_NAME"), (Long) ((Row) r).get("ENTITY_ID")));
        for (String host : new String[] {"web01", "db01"}) {
            Properties details = new Properties();
            // Both hosts get the same details except name and address. handleHostModule is then
            // expected to have created a HostDetails row, whose ENTITY_ID is looked up by host
            // name.
            details.putAll(Map.of("HOST_NAME", host, "DOMAIN_NAME", "corp.local", "PRODUCT_SEQ_NUMBER", "ELA-1", "HOST_TYPE", "1", "HOST_STATUS", "0",
                    "HOST_IPADDRESS", host.equals("web01") ? "127.0.0.11" : "127.0.0.12"));
            HostHandler.handleHostModule(details, 1);
            ids.put(host, Long.valueOf(CommonUtil.getPersistence().get("HostDetails", new com.adventnet.ds.query.Criteria(
                    com.adventnet.ds.query.Column.getColumn("HostDetails", "HOST_NAME"), host, 0)).getFirstValue("HostDetails", "ENTITY_ID").toString()));
        }
        long hour = 3600000L, now = System.currentTimeMillis();
        // Each row holds entity, entity type, score and age. web01 gets an older 0.30 and a newer
        // 0.75, so its latest is 75 and its average, (0.30 + 0.75) / 2 = 0.525, shows as 52. bob
        // gets no score.
        Object[][] scores = {{"web01", 1, 0.30, 2 * hour}, {"web01", 1, 0.75, hour}, {"db01", 1, 0.42, hour}, {"alice", 0, 0.90, hour}};
        for (Object[] score : scores) {
            // Each score row is added in its own DataObject, so the row read right after add
            // carries its own generated ENTRY_ID.
            DataObject history = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("UEBAUserCardHistory");
            row.set("CARD_ID", 1L);
            row.set("ENTITY_ID", ids.get(score[0]));
            row.set("ENTITY_TYPE", score[1]);
            row.set("RISK_SCORE", score[2]);
            row.set("ENTRY_DATE", now - (Long) score[3]);
            row.set("LAST_UPDATE", now - (Long) score[3]);
            // Only rows one hour old are flagged latest. web01's two-hour-old 0.30 stays as
            // history.
            row.set("IS_LATEST", (Long) score[3] == hour);
            row.set("DECAY_FACTOR", 1.0);
            history.addRow(row);
            CommonUtil.getPersistence().add(history);
            ids.put(score[0] + "@" + score[2], (Long) row.get("ENTRY_ID"));
        }
        return ids;
    }

    /** Two anomalies of web01 (ueba_anomalies_<date>) that make its latest risk score (UEBACardAnomalyMapper). */
    static List<Long> hostAnomalies(long entityId, long entryId) throws Exception {
        String date = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        ESIndexer indexer = new ESIndexer("testHostAnomalies");
        DataObject mapper = CommonUtil.getPersistence().constructDataObject();
        List<Long> ids = new ArrayList<>();
        // Scores 0.6 and 0.7, about 61 and 62 minutes old: inside the last day, which the one-day
        // windows of dashboards() and the widget tests rely on.
        for (int i = 1; i <= 2; i++) {
            JSONObject anomaly = new JSONObject().put("UEBA_CATEGORY_ID", 1).put("UEBA_SUB_CATEGORY_ID", 1).put("UEBA_SUB_CATEGORY_NAME", "Logon")
                    .put("UEBA_BASE_MODEL_ID", 1).put("UEBA_INNER_MODEL_ID", "1:" + i).put("USERNAME", "user" + i).put("UEBA_ENTITY_ID", entityId).put("UEBA_ENTITY_TYPE", 1)
                    .put("UEBA_ANOMALY_TYPE", 0).put("UEBA_SCORE", 0.5 + i / 10.0).put("UEBA_ANOMALY_MESSAGE", "web01 logon burst " + i)
                    .put("TIME", System.currentTimeMillis() - 3600000L - i * 60000L);
            long id = EsIndices.ANOMALY_INDEX.generateUniqueId();
            indexer.indexDocument(new ESIndexer.Document(EsIndices.ANOMALY_INDEX.getIndexName() + date, "_doc", Long.toString(id)).setSource(anomaly));
            // Each mapper row ties one anomaly and its score to the given risk score entry.
            Row row = new Row("UEBACardAnomalyMapper");
            row.set("ENTRY_ID", entryId);
            row.set("CARD_ID", 1L);
            row.set("ANOMALY_ID", id);
            row.set("ANOMALY_SCORE", 0.5 + i / 10.0);
            mapper.addRow(row);
            ids.add(id);
        }
        indexer.flush();
        indexer.waitForCompletion();
        // The mapper rows are added only after the anomalies are indexed and flushed.
        CommonUtil.getPersistence().add(mapper);
        EsIndices.updateDocumentIdsDO();
        return ids;
    }

    static List<String> tableRows(JSONObject table) {
        // Unlike profileRows, the row id is left out: each row becomes its cell values joined by
        // single spaces.
        List<String> rows = new ArrayList<>();
        JSONArray list = table.getJSONObject("rowdetails").getJSONArray("rowlist");
        for (int i = 0; i < list.length(); i++) {
            JSONArray values = list.getJSONObject(i).getJSONArray("rowvalues");
            List<String> row = new ArrayList<>();
            for (int j = 0; j < values.length(); j++) {
                row.add(values.getJSONObject(j).get("columnValue").toString());
            }
            rows.add(String.join(" ", row));
        }
        return rows;
    }

    @Test
    @Order(5)
    void dashboards() throws Exception {
        Map<String, Long> ids = entitiesAndRiskScores();
        JSONObject all = new JSONObject().put("startTime", 0).put("endTime", Long.MAX_VALUE);
        // Copying all through toString keeps the keys added here out of the shared object, since
        // put changes the JSONObject it is called on.
        JSONArray entities = new JSONArray(action("DashboardEntitiesClient", "entitesDetails", new JSONObject(all.toString()).put("from", 0).put("range", 10)));
        // Only hosts are listed, highest first, each with its latest score times 100 (0.75 gives
        // 75) and its address.
        assertEquals(List.of("web01 75 127.0.0.11", "db01 42 127.0.0.12"), entities.toList().stream()
                .map(e -> ((Map<?, ?>) e).get("ENTITY_NAME") + " " + ((Map<?, ?>) e).get("RISK_SCORE") + " " + ((Map<?, ?>) e).get("HOST_IPADDRESS")).toList());
        // searchString db narrows the list to db01.
        assertEquals(1, new JSONArray(action("DashboardEntitiesClient", "entitesDetails", new JSONObject(all.toString()).put("from", 0).put("range", 10).put("searchString", "db"))).length());
        JSONObject top = new JSONObject(action("DashboardEntitiesClient", "topEntitiesByRiskScoreGraphData", all));
        assertEquals("[\"web01\",\"db01\"]", top.getJSONObject("xAxis").getJSONArray("categories").toString());
        JSONArray gain = new JSONObject(action("DashboardEntitiesClient", "topEntitiesByRiskScoreGainGraphData", all)).getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals("web01", gain.getJSONObject(0).getString("name"));
        // web01 rose from 30 to 75, so its gain is positive. db01 has a single score and a gain of
        // 0.
        assertTrue(gain.getJSONObject(0).getInt("y") > 0 && gain.getJSONObject(1).getInt("y") == 0, gain.toString());
        JSONArray distribution = new JSONObject(action("DashboardEntitiesClient", "riskScoreDistributionGraphData", all)).getJSONArray("series").getJSONObject(0).getJSONArray("data");
        // Ten buckets of ten points each: db01's 42 falls in the fifth (40 to 49) and web01's 75
        // in the eighth (70 to 79).
        assertEquals(List.of(0, 0, 0, 0, 1, 0, 0, 1, 0, 0), distribution.toList().stream().map(d -> ((Map<?, ?>) d).get("y")).toList());
        JSONObject profile = new JSONObject(action("DashboardEntitiesClient", "entityProfileDetails", new JSONObject(all.toString()).put("entityId", ids.get("web01"))));
        assertEquals("web01 75 52", profile.getString("HOST_NAME") + " " + profile.getInt("PEAK_RISK_SCORE") + " " + profile.getInt("AVG_RISK_SCORE"));
        // An entity id that does not exist answers an empty object rather than an error.
        assertEquals("{}", action("DashboardEntitiesClient", "entityProfileDetails", new JSONObject(all.toString()).put("entityId", 999)));

        // the watch list: db01 goes on it (the flag says it is not on it yet); an unknown entity is refused
        assertEquals("{\"status\":true}", action("DashboardClient", "toggleEntityWatchList", new JSONObject().put("entityId", ids.get("db01")).put("isWatchlisted", false)));
        assertEquals("{\"status\":false}", action("DashboardClient", "toggleEntityWatchList", new JSONObject().put("entityId", 999).put("isWatchlisted", false)));
        // Only db01 is on the watch list, shown as name, address and score.
        assertEquals(List.of("db01 127.0.0.12 42"), tableRows(new JSONObject(action("DashboardEntitiesClient", "topWatchlistEntitiesTableData", all))));

        // the distribution popups: hosts of a risk range, users with the popup around them; the alert profiles' pickers
        assertEquals(List.of("db01 127.0.0.12 42", "web01 127.0.0.11 75"), tableRows(new JSONObject(action("DashboardClient", "distributionTablePopupData",
                new JSONObject(all.toString()).put("rangeString", "40-80").put("entityType", 1).put("tableDataOnly", true)))));
        assertEquals(List.of("web01 127.0.0.11 75"), tableRows(new JSONObject(action("DashboardClient", "distributionTablePopupData",
                new JSONObject(all.toString()).put("rangeString", "50-80").put("entityType", 1).put("tableDataOnly", true)))));
        // tableDataOnly false wraps the table in the popup's header and body. Entity type 0 gives
        // the users, with bob's missing score shown as "-".
        JSONObject users = new JSONObject(action("DashboardClient", "distributionTablePopupData",
                new JSONObject(all.toString()).put("rangeString", "0-100").put("entityType", 0).put("tableDataOnly", false))).getJSONObject("modal_content");
        assertEquals("ueba.dashboard.users.risk_score_distribution", users.getJSONObject("modal_header").getString("popup_title"));
        assertEquals(List.of("alice 90", "bob -"), tableRows(users.getJSONObject("modal_body")));
        JSONObject hostPicker = new JSONObject(action("ManageProfileClient", "entitySelectHostTableData", new JSONObject()));
        // The ids are sorted before comparing, because the picker's order is not what is being
        // checked.
        assertEquals(List.of(ids.get("web01"), ids.get("db01")), hostPicker.getJSONArray("allEntities").toList().stream().map(i -> ((Number) i).longValue()).sorted().toList());
        assertEquals(List.of("db01 127.0.0.12 42", "web01 127.0.0.11 75"), tableRows(hostPicker.getJSONObject("tableData")));
        assertEquals(List.of("alice 90", "bob -"), tableRows(new JSONObject(action("ManageProfileClient", "entitySelectUserTableData", new JSONObject())).getJSONObject("tableData")));

        // web01's anomalies: its table, trends, the anomaly's popup, the risk score's history, all its anomalies
        List<Long> anomalies = hostAnomalies(ids.get("web01"), ids.get("web01@0.75"));
        long now = System.currentTimeMillis();
        // A one-day window ending now, which holds anomalies about an hour old.
        JSONObject day = new JSONObject().put("startTime", now - 86400000L).put("endTime", now);
        assertTrue(UEBAServer.waitFor(() -> tableRows(new JSONObject(action("DashboardEntitiesClient", "entitiesAnomaliesTableData",
                new JSONObject(all.toString()).put("entityId", ids.get("web01"))))).size() == 2, 10), "the anomalies are searchable");
        assertTrue(new JSONObject(action("DashboardEntitiesClient", "entityAnamolyTrendsData", new JSONObject(day.toString()).put("entityId", ids.get("web01")))).getBoolean("IS_DATA_AVAILABLE"));
        JSONObject trends = new JSONObject(action("DashboardEntitiesClient", "anamolyCountTrendsData", day));
        // For a one-day window the trend is cut into hours of 3600000 ms.
        assertEquals("hour 3600000", trends.getString("TIME_SLICE") + " " + trends.getString("POINT_INTERVAL"));
        // Summing the second coordinate of every point counts the anomalies in the window; the
        // total must be 2, web01's two.
        assertEquals(2, trends.getJSONArray("COORDINATES_DATA").toList().stream().mapToInt(p -> ((Number) ((List<?>) p).get(1)).intValue()).sum());
        // ANOMALY_TYPE 0 is the type the anomalies were indexed with.
        JSONObject anomaly = new JSONObject(action("DashboardClient", "anomalyDetailPopupData", new JSONObject().put("ANOMALY_ID", anomalies.get(0)).put("ANOMALY_TYPE", 0)));
        assertEquals("ueba.dashboard.anomaly_details", anomaly.getJSONObject("modal_content").getJSONObject("modal_header").getString("popup_title"));
        // The history popup for web01's 0.75 row names the entity and shows that score as 75.
        JSONObject history = new JSONObject(action("DashboardClient", "riskScoreThreadHistoryPopupData", new JSONObject().put("ENTRY_ID", ids.get("web01@0.75"))));
        assertEquals("web01 75", history.getJSONObject("modal_content").getJSONObject("modal_header").getString("entity_name") + " "
                + history.getJSONObject("modal_content").getJSONObject("modal_header").getInt("risk_score"));
        // from starts at 1 here, whereas entitesDetails above starts at 0.
        JSONObject allAnomalies = new JSONObject(action("DashboardClient", "allEntitiesAnomalyPopupData", new JSONObject(all.toString())
                .put("ENTITY_ID", ids.get("web01")).put("ENTITY_TYPE", 1).put("from", 1).put("range", 10)));
        // Burst 1 is the newer anomaly, 61 minutes old against 62, so the popup lists the newest
        // first.
        assertEquals(List.of("web01 logon burst 1", "web01 logon burst 2"), allAnomalies.getJSONObject("modal_content").getJSONArray("modal_body").toList().stream()
                .map(a -> ((Map<?, ?>) a).get("message")).toList());
    }

    static List<?> categoryIds(String categories) {
        // The ids come back as the JSON holds them, which the assertions show to be strings.
        return new JSONObject(categories).getJSONArray("reportCategories").toList().stream().map(c -> ((Map<?, ?>) c).get("id")).toList();
    }

    @Test
    @Order(6)
    void reportNavigation() throws Exception {
        // the report page as the UI walks it: the module's categories in the order dragged, a category chosen (its first report becomes
        // the current one in the session), the current module; then what the page reads back
        assertEquals(List.of("1", "2"), categoryIds(action("ReportClient", "updateCurrentreportPriority",
                new JSONObject().put("moduleID", 1).put("data", new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2))))));
        // Category 2's first report is report 3, which also becomes the session's current report.
        assertEquals("{\"reportId\":3}", action("ReportClient", "updateReportForCategoryId", new JSONObject().put("categoryId", 2)));
        assertEquals("success", action("ReportClient", "updateCurrentReportModuleId", new JSONObject().put("reportId", 1)));
        JSONObject modules = new JSONObject(action("ReportClient", "getModules", new JSONObject()));
        // The modules sit two arrays deep. One title, DEVICES, is plain text rather than a message
        // key.
        assertEquals(List.of("ueba.module.user_activity", "DEVICES", "ueba.module.custom"), modules.getJSONArray("allModules").getJSONArray(0).getJSONArray(0).toList().stream()
                .map(m -> ((Map<?, ?>) m).get("title")).toList());
        // The current module is 1 and the current category 2, the one chosen above.
        assertEquals("1 2", modules.getLong("moduleID") + " " + modules.getLong("categoryId"));
        // modelId 3, a report id, resolves to its module and category. moduleID 1 alone resolves
        // to category 1.
        JSONObject forReport = new JSONObject(action("ReportClient", "getReportCategoriesForModule", new JSONObject().put("modelId", 3)));
        assertEquals("1 2", forReport.getLong("moduleID") + " " + forReport.getLong("categoryId"));
        assertEquals(1, new JSONObject(action("ReportClient", "getReportCategoriesForModule", new JSONObject().put("moduleID", 1))).getLong("categoryId"));
        assertEquals("2", action("ReportClient", "getCategory", new JSONObject().put("reportId", 3)));
        assertEquals("3", action("ReportClient", "getCategory", new JSONObject().put("reportId", -1))); // no report: the custom reports category
        assertEquals("{\"moduleId\":1,\"categoryId\":2}", action("ReportClient", "getCategoryAndModule", new JSONObject().put("reportId", 3)));

        // categories shown: only the logon activity, then all again
        assertEquals("success", action("ReportClient", "updateReportCategories", new JSONObject().put("reportCategoryList", new JSONArray().put(1))));
        assertEquals(List.of(true, false, false), new JSONObject(action("ReportClient", "getReportCategories", new JSONObject())).getJSONArray("reportCategories").toList().stream()
                .map(c -> ((Map<?, ?>) c).get("visible")).toList());
        assertEquals("success", action("ReportClient", "updateReportCategories", new JSONObject().put("reportCategoryList", new JSONArray().put(1).put(2).put(3))));
        // the custom report form (CustomReportSettings): the categories, the first one's groups, the report types, no custom group yet
        JSONObject customForm = new JSONObject(action("CustomReportSettings", "getCustomReportsFormData", new JSONObject()));
        assertEquals(List.of("1", "2"), customForm.getJSONArray("categoryData").toList().stream().map(c -> ((Map<?, ?>) c).get("id")).toList());
        assertEquals("ueba.group.logons", customForm.getJSONArray("groupData").getJSONObject(0).getString("value"));
        assertEquals(List.of("ueba.custom_reports.time", "ueba.custom_reports.count"), customForm.getJSONArray("reportTypeData").toList().stream()
                .map(t -> ((Map<?, ?>) t).get("value")).toList());
        assertEquals("ueba.subcategory_group.my_reports.group_name", customForm.getJSONArray("customGroupData").getJSONObject(0).getString("value"));
        // a report address that is no report id leads to the first report
        assertEquals("1", UEBAServer.post("/ReportClient.do?methodToCall=checkValidReportUrl", Map.of("req", new JSONObject().put("reportId", "x").toString())).body());
    }

    @Test
    @Order(7)
    void reportPage() throws Exception {
        // the administrator's reports (seeded UserUEBAReports): the file report is valid, the logon failure report (turned off above) leads to the first
        assertEquals("3", rawReportClient("checkValidReportUrl", new JSONObject().put("reportId", "3")));
        assertEquals("1", rawReportClient("checkValidReportUrl", new JSONObject().put("reportId", "2")));
        // the file report's page: its views by user and by host as tabs, counted as viewed; the report turned off answers nothing
        JSONObject page = new JSONObject(action("ReportClient", "getReportInputParams", new JSONObject().put("reportId", 3)));
        assertEquals("ueba.report.file_modified", page.getJSONObject("inputParams").getJSONObject("reportDetailsMap").getString("TITLE"));
        // Each tab's cvId, display name key and criteria type: the user view is 2 with criterion
        // 0, the host view is 3 with criterion 1.
        assertEquals(List.of("2 ueba.view.users 0", "3 ueba.view.hosts 1"), page.getJSONArray("tabList").toList().stream().map(t -> (Map<?, ?>) ((Map<?, ?>) t).get("tabInputParams"))
                .map(t -> t.get("cvId") + " " + t.get("displayName") + " " + t.get("criteriaType")).toList());
        // The query helper's output joins columns with | and ends each row with ; so "3|1;" means
        // report 3 viewed once.
        assertEquals("3|1;", UEBAServer.query("SELECT UEBA_REPORT_ID, COUNT FROM UEBAFrequentlyViewedReports"));
        // The disabled report's parameters come back as an empty body.
        assertEquals("", action("ReportClient", "getReportInputParams", new JSONObject().put("reportId", 2)));
        // the left tree: each category's enabled reports of the user (the custom reports category: the "my reports" entry, no report yet)
        JSONObject tree = new JSONObject(action("ReportClient", "getReportLeftTreeData", new JSONObject().put("parentActionId", 0))).getJSONObject("reportCategories");
        // Maps each category id to the modelIds of all reports in its groups. Category 1 holds
        // only report 1, since report 2 is off; category 2 holds report 3; category 3 holds -1.
        assertEquals(Map.of("1", List.of(1), "2", List.of(3), "3", List.of(-1)), tree.toMap().entrySet().stream().collect(java.util.stream.Collectors.toMap(Map.Entry::getKey,
                e -> ((List<?>) e.getValue()).stream().flatMap(g -> ((List<?>) ((Map<?, ?>) g).get("list")).stream()).map(r -> ((Map<?, ?>) r).get("modelId")).toList())));
        // the report's filter columns (user, host); the logon failure report has none
        assertEquals("{\"columnsList\":[{\"id\":2,\"value\":\"ueba.column_disply_name.user_name\"},{\"id\":4,\"value\":\"ueba.column_disply_name.host_name\"}],\"columnRelOpMap\":{\"2\":0,\"4\":0}}",
                new JSONObject(action("ReportClient", "getReportFilterData", new JSONObject().put("reportId", 3))).toString());
        assertEquals(0, new JSONObject(action("ReportClient", "getReportFilterData", new JSONObject().put("reportId", 2))).getJSONArray("columnsList").length());

        // the host view in two columns; the user view's columns chosen (host shown, message hidden), then all, then the report's defaults
        assertEquals("{\"success\":true}", action("ReportClient", "saveNumberOfColumn", new JSONObject().put("cvId", 3).put("columnValue", 2)));
        // Views 1 and 2 keep 3 columns, and view 3 now has 2.
        assertEquals("1|3;2|3;3|2;", UEBAServer.query("SELECT CV_ID, NO_OF_COLUMNS FROM UEBACVConfig ORDER BY CV_ID"));
        JSONObject report = new JSONObject().put("reportId", 3);
        JSONObject view = new JSONObject().put("cvId", 2).put("defaultCol", "null").put("allCol", "null");
        // columnIds 1, 4, 2 in that order show column 4 (host) and leave column 3 (message) out.
        // defaultCol and allCol set to the text "null" select neither shortcut.
        JSONObject chosen = new JSONObject(rawReportClient("saveAddOrRemoveColumns", new JSONObject().put("inputParams", new JSONObject(report.toString())
                .put("columnIds", new JSONArray().put(1).put(4).put(2))).put("tabInputParams", view)));
        assertEquals("true true", chosen.getBoolean("defaultflag") + " " + chosen.getBoolean("showAllColFlag"));
        String columns = "SELECT COLUMN_ID, PRIORITY_ID, REPORT_VISIBLE FROM UEBACVColumns WHERE CV_ID = 2 ORDER BY PRIORITY_ID";
        // Each row is column, priority and visible flag: the three chosen columns in order, then
        // column 3 last and hidden.
        assertEquals("1|1|t;4|2|t;2|3|t;3|4|f;", UEBAServer.query(columns));
        // allCol true makes every column visible while keeping the order chosen before.
        JSONObject all = new JSONObject(rawReportClient("saveAddOrRemoveColumns", new JSONObject().put("inputParams", report).put("tabInputParams", new JSONObject(view.toString()).put("allCol", "true"))));
        assertTrue(all.getBoolean("defaultflag")); // the host is shown, which the report hides by default
        assertEquals("1|1|t;4|2|t;2|3|t;3|4|t;", UEBAServer.query(columns));
        // defaultCol true removes the view's column rows altogether, so the query answers nothing
        // and the report's defaults apply.
        JSONObject defaults = new JSONObject(rawReportClient("saveAddOrRemoveColumns", new JSONObject().put("inputParams", report).put("tabInputParams", new JSONObject(view.toString()).put("defaultCol", "true"))));
        assertEquals("false true", defaults.getBoolean("defaultflag") + " " + defaults.getBoolean("showAllColFlag"));
        assertEquals("", UEBAServer.query(columns));

        // a count anomaly's events (ueba_event_details_<date>, as Dumper reindexes them), latest first in the report's columns; a logon anomaly's details; an unknown anomaly
        long countAnomaly = EsIndices.ANOMALY_INDEX.generateUniqueId(), now = System.currentTimeMillis();
        ESIndexer indexer = new ESIndexer("testEvents");
        for (int i = 1; i <= 2; i++) {
            // Each event names its anomaly by anomaly_id and carries TIME as a string. event1 is
            // one minute newer than event2.
            indexer.indexDocument(new ESIndexer.Document("ueba_event_details_" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()), "_doc", "event" + i)
                    .setSource(new JSONObject().put("anomaly_id", countAnomaly).put("TIME", Long.toString(now - i * 60000L)).put("USERNAME", "alice").put("HOSTNAME", "web0" + i)));
        }
        indexer.flush();
        indexer.waitForCompletion();
        JSONObject events = new JSONObject().put("cvId", 2).put("reportid", 3).put("tableInputParams", new JSONObject());
        // Every request copies events, so the anomalyId set on it never stays in the template.
        assertTrue(UEBAServer.waitFor(() -> new JSONObject(rawReportClient("getEventDetails", new JSONObject(events.toString()).put("anomalyId", countAnomaly))).has("tableData"), 10));
        JSONObject table = new JSONObject(rawReportClient("getEventDetails", new JSONObject(events.toString()).put("anomalyId", countAnomaly)));
        assertEquals(2, table.getJSONObject("tableInputParams").getInt("totalCount"));
        // The first cell is skipped, then user, host and "-" for the field the events lack.
        // web01's event comes first as the newest.
        assertEquals(List.of("alice web01 -", "alice web02 -"), table.getJSONObject("tableData").getJSONArray("tableDataList").toList().stream()
                .map(r -> ((List<?>) ((Map<?, ?>) r).get("columnValues")).stream().skip(1).map(c -> ((Map<?, ?>) c).get("columnValue").toString()).collect(java.util.stream.Collectors.joining(" "))).toList());
        // ANOMALIES entry 0 is a logon anomaly from the alert dump. It is answered as the raw-log
        // anomaly popup instead of an event table.
        JSONObject logon = new JSONObject(rawReportClient("getEventDetails", new JSONObject(events.toString()).put("anomalyId", ANOMALIES.get(0))));
        assertTrue(logon.getBoolean("isRawLog"));
        assertEquals("ueba.dashboard.anomaly_details", logon.getJSONObject("modal_content").getJSONObject("modal_header").getString("popup_title"));
        // An id 1000 past the count anomaly has no events and answers an empty object.
        assertEquals("{}", rawReportClient("getEventDetails", new JSONObject(events.toString()).put("anomalyId", countAnomaly + 1000)));
    }

    /** A ReportClient action whose req is sent as it is (the action decodes it no further). */
    static String rawReportClient(String method, JSONObject req) throws Exception {
        return UEBAServer.post("/ReportClient.do?methodToCall=" + method, Map.of("req", req.toString())).body();
    }

    @Test
    @Order(8)
    void customReports() throws Exception {
        // two custom reports of the logon report in the group "my reports"; a third with a name in use is refused
        for (String name : new String[] {"Logons by user", "Logons by host"}) {
            // Both are built by customReport, so they go into group 3, the my reports group, from
            // source report 1.
            assertEquals("{\"isSuccess\":true}", action("CustomReportSettings", "saveCustomReport", customReport(name)));
        }
        assertEquals("{\"isSuccess\":false,\"errorMsg\":\"ueba.reprts.report_name_already_used\"}",
                action("CustomReportSettings", "saveCustomReport", customReport("Logons by user")));
        List<String> ids = customReportIds();
        assertEquals(2, ids.size());
        // the latest renamed (its report id found from the custom report's id); the other's name is refused, its old name is free again
        long reportId = new JSONObject(action("CustomReportSettings", "getReportIdForCustomReport", new JSONObject().put("id", ids.get(0)))).getLong("UEBA_REPORT_ID");
        assertEquals("{\"isSuccess\":true}", action("CustomReportSettings", "updateCustomReport", customReport("Logons per user").put("UEBA_REPORT_ID", reportId)));
        // Renaming it to a name the other report still holds is refused.
        assertEquals("{\"isSuccess\":false,\"errorMsg\":\"ueba.reprts.report_name_already_used\"}",
                action("CustomReportSettings", "updateCustomReport", customReport("Logons by user").put("UEBA_REPORT_ID", reportId)));
        assertEquals("{\"isSuccess\":false,\"errorMsg\":\"ueba.reprts.report_name_already_used\"}",
                action("CustomReportSettings", "saveCustomReport", customReport("Logons per user")));
        // The rename freed the old name, so a new report may take it.
        assertEquals("{\"isSuccess\":true}", action("CustomReportSettings", "saveCustomReport", customReport("Logons by host")));
        ids = customReportIds();
        assertEquals(3, ids.size());
        // hidden and shown again; deleted
        assertEquals(true, new JSONObject(rawAction("enableDisableCustomReport", new JSONObject().put("customReportId", ids.get(0)).put("action", "DISABLE"))).getBoolean("isSuccess"));
        assertEquals(true, new JSONObject(rawAction("enableDisableCustomReport", new JSONObject().put("customReportId", ids.get(0)).put("action", "ENABLE"))).getBoolean("isSuccess"));
        assertEquals(true, new JSONObject(rawAction("deleteCustomReport", new JSONObject().put("customReportId", ids.get(1)))).getBoolean("isSuccess"));
        // The deleted middle entry is gone, and the remaining two keep their order.
        assertEquals(List.of(ids.get(0), ids.get(2)), customReportIds());
    }

    @Test
    @Order(9)
    void customReportForm() throws Exception {
        // saved into a new group of the custom reports' category (its GROUP_ID generated), with a filter as the UI sends it
        JSONObject filter = new JSONObject().put("filterNo", 1).put("columnId", 2).put("searchType", "equals").put("searchValue", "user1").put("searchOperator", "");
        // filterNo and the empty searchOperator are sent as the form sends them.
        assertEquals("{\"isSuccess\":true}", action("CustomReportSettings", "saveCustomReport", customReport("Night logons").put("description", "at night")
                .put("addGroupName", "Night watch").put("GroupNameId", -1).put("filterList", new JSONArray().put(filter))));
        // the edit form of that report: its settings, group, source report and view
        JSONObject form = new JSONObject(action("CustomReportSettings", "getCustomReportData", new JSONObject().put("rowId", customReportIds().get(0))));
        assertEquals("Night logons|at night|Night watch|ueba.report.logon", String.join("|", form.getString("reportName"), form.getString("description"),
                form.getString("customGroupSelected"), form.getString("selectSourceDataText")));
        assertEquals(List.of("Night watch", "ueba.subcategory_group.my_reports.group_name"), values(form.getJSONArray("customGroupData")));
        JSONObject saved = form.getJSONObject("filterObject").getJSONObject("customReportData").getJSONArray("filterList").getJSONObject(0);
        assertEquals("user1 false", saved.getString("searchValue") + " " + saved.has("filterNo")); // the UI's filterNo dropped
        // The view keeps the single column id 1 that customReport sent.
        assertEquals("ueba.view.users [1]", form.getJSONArray("viewsSelected").getJSONObject(0).getString("viewName") + " "
                + form.getJSONArray("viewsSelected").getJSONObject(0).getJSONArray("columnList"));
        // the filter columns of the source report with the report's filter; the source report's sub-category, user criterion, report types
        JSONObject filters = new JSONObject(action("CustomReportSettings", "getFilterData", new JSONObject().put("viewId", 1).put("customReportId", form.getLong("reportId"))));
        assertEquals(List.of("ueba.column_disply_name.user_name"), values(filters.getJSONObject("customReportConfigData").getJSONArray("columnsArray")));
        assertEquals(1, filters.getJSONObject("customReportData").getJSONArray("filterList").length());
        JSONObject source = new JSONObject(action("CustomReportSettings", "getSubCategDataFromReport", new JSONObject().put("reportID", 1)));
        // Source report 1 gives the logon sub-category, the users column type and no pattern.
        assertEquals("[ueba.subcategory.logon] [ueba.reports.users] false", values(source.getJSONObject("subCategoryData").getJSONArray("dropdownList")) + " "
                + values(source.getJSONObject("columnTypeData").getJSONArray("dropdownList")) + " " + source.getBoolean("patternPresent"));
        // the views of the logons group (UEBAViews): the view by user over the logon and logon failure sub-categories
        JSONObject views = new JSONObject(action("CustomReportSettings", "getCustomReportsPopupData", new JSONObject().put("subCategoryGroupId", 1)));
        assertEquals("ueba.view.users", views.getJSONObject("viewData").getString("selected"));
        assertEquals(List.of("ueba.subcategory.logon", "ueba.subcategory.logon_failure"), values(views.getJSONObject("subCategoryData").getJSONArray("dropdownList")));
        // the groups of a category; report types without and with patterns
        assertEquals(List.of("ueba.subcategory_group.my_reports.group_name", "Night watch"),
                values(new JSONArray(action("CustomReportSettings", "getsubCategoryFormData", new JSONObject().put("categoryId", 3)))));
        assertEquals(List.of("ueba.custom_reports.time", "ueba.custom_reports.count"),
                values(new JSONArray(action("CustomReportSettings", "getsubCategoryGroupFormData", new JSONObject().put("groupId", 1)))));
        // Group 3 offers three report types, against two for group 1.
        assertEquals(3, new JSONArray(action("CustomReportSettings", "getsubCategoryGroupFormData", new JSONObject().put("groupId", 3))).length());
        // the source picker: the modules but the custom reports' one, the first one's categories, then those of the module chosen before
        JSONObject picker = new JSONObject(action("CustomReportSettings", "getSelectSourceData", new JSONObject().put("wasLoaded", false)));
        assertEquals(List.of("ueba.module.user_activity", "DEVICES"), values(picker.getJSONArray("moduleData")));
        assertEquals(List.of("ueba.category.logon_activity", "ueba.category.file_activity"), values(picker.getJSONArray("categData")));
        assertEquals(List.of(), values(new JSONObject(action("CustomReportSettings", "getSelectSourceData", // the custom reports' category is in its own module
                new JSONObject().put("wasLoaded", true).put("selectedSource", new JSONObject().put("selectedModuleID", 2)))).getJSONArray("categData")));
        assertEquals(List.of("ueba.category.logon_activity", "ueba.category.file_activity"),
                values(new JSONObject(action("CustomReportSettings", "getCategoryList", new JSONObject().put("moduleID", 1))).getJSONArray("categData")));
    }

    @Test
    @Order(9)
    void customReportSharing() throws Exception {
        // two operators, added as the technicians page adds them, after the reports: none is shared yet
        List<Long> techs = new ArrayList<>();
        for (String name : new String[] {"analyst1", "analyst2"}) {
            // The answer is an array whose first element carries the new technician's userId.
            techs.add(new JSONArray(UEBAServer.post("/UEBATechnicianAction.do", Map.of("methodToCall", "createTechnicians", "req", new JSONObject().put("isDomainUser", false)
                    .put("roleId", 2).put("loginName", name).put("password", "Analyst-pass1").toString())).body()).getJSONObject(0).getLong("userId"));
        }
        List<String> ids = customReportIds();
        // The last listed custom report is the one whose sharing is exercised below.
        String id = ids.get(ids.size() - 1);
        JSONObject req = new JSONObject().put("reportId", id);
        // Nobody is selected yet and the report is not shared with everyone.
        assertEquals("{\"techniciansId\":[],\"techniciansName\":[],\"isSharedToAll\":false}", new JSONObject(action("CustomReportSettings", "shareTechniciansPopUp", req))
                .getJSONObject("modal_content").getJSONObject("modal_body").toString());
        JSONObject popup = new JSONObject(action("CustomReportSettings", "getTechiniciansPopup", req)).getJSONObject("modal_content").getJSONObject("modal_body");
        // Both technicians are listed, analyst2 first. usersCount counts those the report is
        // shared with: 0 now, 1 after the share below.
        assertEquals("[analyst2, analyst1] 0", technicianNames(popup) + " " + popup.getInt("usersCount"));
        // shared with the first; then with all (the second added); then with none
        assertEquals("{\"totalSelectedTechnicians\":1}", action("CustomReportSettings", "updateShareReportToTechnician", new JSONObject(req.toString()).put("selectAll", false)
                .put("addTechnicianEntryList", new JSONArray().put(techs.get(0))).put("delTechnicianEntryList", new JSONArray()).put("preSelectedList", new JSONArray())
                .put("selectedTechniciansList", new JSONArray().put(techs.get(0)))));
        assertEquals("{\"selectAll\":false,\"techniciansId\":[" + techs.get(0) + "],\"techniciansName\":[\"analyst1\"]}",
                action("CustomReportSettings", "getSharedTecniciansId", req));
        // dataOnly true returns the table itself, without the modal wrapper.
        popup = new JSONObject(action("CustomReportSettings", "getTechiniciansPopup", new JSONObject(req.toString()).put("dataOnly", true)));
        assertEquals("[analyst2, analyst1]", technicianNames(popup).toString());
        assertEquals(1, new JSONObject(action("CustomReportSettings", "getTechiniciansPopup", req)).getJSONObject("modal_content").getJSONObject("modal_body").getInt("usersCount"));
        JSONArray all = new JSONArray().put(techs.get(0)).put(techs.get(1));
        // With selectAll true, getSharedTecniciansId then answers only that flag, while
        // showTechnicians still names both technicians.
        assertEquals("{\"totalSelectedTechnicians\":2}", action("CustomReportSettings", "updateShareReportToTechnician", new JSONObject(req.toString()).put("selectAll", true)
                .put("preSelectedList", new JSONArray().put(techs.get(0))).put("selectedTechniciansList", all)));
        assertEquals("{\"selectAll\":true}", action("CustomReportSettings", "getSharedTecniciansId", req));
        assertEquals(List.of("analyst1", "analyst2"), new JSONArray(action("CustomReportSettings", "showTechnicians", new JSONObject().put("uniqueCustomReportId", id)))
                .toList().stream().map(t -> ((Map<?, ?>) t).get("name")).toList());
        // an operator may not share the administrator's report nor read its edit form; the reports mapped to him are the source reports he may pick
        java.net.http.HttpClient analyst = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        signIn(analyst, "analyst1", "Analyst-pass1");
        // The technician's attempts on the administrator's report answer {} for the popup and an
        // empty body for the form and the share.
        assertEquals("{}", post(analyst, "shareTechniciansPopUp", req));
        assertEquals("", post(analyst, "getCustomReportData", new JSONObject().put("rowId", id)));
        assertEquals("", post(analyst, "updateShareReportToTechnician", new JSONObject(req.toString()).put("selectAll", true).put("preSelectedList", new JSONArray())));
        JSONObject byCategory = new JSONObject().put("inputParams", new JSONObject().put("selectedCategID", 1));
        assertEquals(List.of("ueba.report.logon"), sourceReportNames(post(analyst, "getSubcategDataTableData", byCategory))); // logon failure was turned off
        // The administrator turns report 2 back on, and the technician's source list then includes
        // it.
        assertEquals("{\"result\":true}", toggle(2, true));
        assertEquals(List.of("ueba.report.logon", "ueba.report.logon_failure"), sourceReportNames(post(analyst, "getSubcategDataTableData", byCategory)));
        // Searching for a name that no report has returns no rows.
        assertEquals(0, new JSONObject(action("CustomReportSettings", "getSubcategDataTableData", new JSONObject().put("inputParams", new JSONObject().put("selectedCategID", 1)
                .put("tableInputParams", new JSONObject().put("searchData", new JSONObject().put("UEBA_REPORT_NAME", "no such report")))))).getJSONArray("tableDataList").length());
        // Removing both technicians with nobody selected unshares the report, so showTechnicians
        // answers an empty array.
        assertEquals("{\"totalSelectedTechnicians\":0}", action("CustomReportSettings", "updateShareReportToTechnician", new JSONObject(req.toString()).put("selectAll", false)
                .put("addTechnicianEntryList", new JSONArray()).put("delTechnicianEntryList", all).put("preSelectedList", all).put("selectedTechniciansList", new JSONArray())));
        assertEquals("[]", action("CustomReportSettings", "showTechnicians", new JSONObject().put("uniqueCustomReportId", id)));
    }

    @Test
    @Order(10)
    void reportsDisplay() throws Exception {
        // the logon report's view by user (UEBACVConfig 1, base model 1) over the last day: the three anomalies, latest first
        long now = System.currentTimeMillis() / 1000;
        JSONObject report = new JSONObject().put("reportId", 1).put("startDate", now - 86400).put("endDate", now + 60).put("selectedUserServer", 0);
        JSONObject tab = new JSONObject().put("cvId", 1).put("startValue", 1).put("rangeValue", 25).put("criteriaType", 0);
        JSONObject data = new JSONObject(action("ReportsDisplay", "getReportData", new JSONObject().put("reportInputParams", report).put("tabInputParams", tab)));
        assertEquals(5, data.getJSONObject("tabInputParams").getInt("totalCount")); // with the dashboards' two anomalies of web01
        assertEquals(List.of("TIME", "USERNAME", "UEBA_ANOMALY_MESSAGE"), data.getJSONArray("reportColumnList").toList().stream().map(c -> ((Map<?, ?>) c).get("columnalias")).toList());
        // cells skips the time column, leaving user name and message.
        assertEquals("user1 user1 logged on at 3 AM", cells(data, 0));
        assertEquals("user2 user2 logged on at 3 AM", cells(data, 1));
        // The counts 2, 2 and 1 come from the three anomalies of the alert dump plus web01's two,
        // whose USERNAME is user1 and user2.
        JSONObject chart = new JSONObject(action("ReportsDisplay", "getReportChartData", new JSONObject().put("inputParams", report).put("tabInputParams", tab)));
        // the chart: anomalies per user (the view's criterion 0), the most first
        assertEquals("{\"xList\":[\"user1\",\"user2\",\"user3\"],\"yList\":[2,2,1]}", chart.getJSONObject("chartData").getJSONObject("graphData").toString());
        // by day (criterion -1, a model on neither user nor host) across a new year: the days in order, each of its own year
        try (java.sql.Connection c = UEBAServer.db(); java.sql.Statement s = c.createStatement()) {
            // Model 9201 has TIME as its only feature and is mapped to view 1 directly in the
            // database.
            s.execute("INSERT INTO ModelTable (BASE_MODEL_ID, SUB_CATEGORY_ID, FEATURE_LIST) VALUES (9201, 1, 'TIME')");
            s.execute("INSERT INTO UEBACVBaseModelMapping (CV_ID, BASE_MODEL_ID) VALUES (1, 9201)");
        }
        ESIndexer indexer = new ESIndexer("testNewYear");
        for (String day : new String[] {"2024-12-31", "2025-01-01"}) { // days 366 and 1
            java.time.LocalDateTime noon = java.time.LocalDate.parse(day).atTime(12, 0);
            // Both documents go into one day's index whatever their own day, so only TIME and
            // UEBA_DAY_OF_YEAR tell them apart.
            indexer.indexDocument(new ESIndexer.Document(EsIndices.ANOMALY_INDEX.getIndexName() + "01-01-2025", "_doc", Long.toString(EsIndices.ANOMALY_INDEX.generateUniqueId()))
                    .setSource(new JSONObject().put("UEBA_BASE_MODEL_ID", 9201).put("UEBA_DAY_OF_YEAR", noon.getDayOfYear())
                            .put("TIME", noon.atZone(java.time.ZoneId.systemDefault()).toEpochSecond() * 1000)));
        }
        indexer.flush();
        indexer.waitForCompletion();
        // The window runs from the start of the day before the first document to the start of the
        // day after the second, in the same zone.
        JSONObject newYear = new JSONObject(report.toString()).put("startDate", java.time.LocalDate.parse("2024-12-30").atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond())
                .put("endDate", java.time.LocalDate.parse("2025-01-02").atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond());
        JSONObject byDay = new JSONObject().put("inputParams", newYear).put("tabInputParams", new JSONObject(tab.toString()).put("criteriaType", -1));
        // Polls until both days are counted, since the new documents need a refresh to be
        // searchable.
        assertTrue(UEBAServer.waitFor(() -> new JSONObject(action("ReportsDisplay", "getReportChartData", byDay)).getJSONObject("chartData").getJSONObject("graphData")
                .getJSONArray("yList").length() == 2, 10));
        assertEquals("{\"xList\":[\"Dec 31 2024\",\"Jan 01 2025\"],\"yList\":[1,1]}", new JSONObject(action("ReportsDisplay", "getReportChartData", byDay))
                .getJSONObject("chartData").getJSONObject("graphData").toString());
        // a view without base models: no query, no rows
        JSONObject none = new JSONObject(action("ReportsDisplay", "getReportData", new JSONObject().put("reportInputParams", report)
                .put("tabInputParams", new JSONObject(tab.toString()).put("cvId", 999))));
        assertEquals("0 0 ueba.reports.no_data_available_report_log360_ueba", none.getJSONObject("tabInputParams").getInt("totalCount") + " "
                + none.getJSONArray("reportData").length() + " " + none.getJSONObject("tabInputParams").getString("emptyTableMessage"));
    }

    @Test
    @Order(11)
    void globalSearch() throws Exception {
        // the reports whose name holds the word, the custom ones among them only for whom they are shared with; a custom report saved is found by its name
        List<String> found = searchedReports("logon");
        assertTrue(found.containsAll(List.of("ueba.group.logons - ueba.report.logon", "ueba.group.logons - ueba.report.logon_failure")), found.toString());
        assertEquals(List.of(), searchedReports("weekend"));
        assertEquals("{\"isSuccess\":true}", action("CustomReportSettings", "saveCustomReport", customReport("Weekend logons")));
        List<String> saved = searchedReports("weekend"); // the search's list is refreshed by a thread that the save starts
        // At most 50 retries 200 ms apart, about 10 seconds in all.
        for (int wait = 0; saved.isEmpty() && wait < 50; wait++) {
            Thread.sleep(200);
            saved = searchedReports("weekend");
        }
        assertEquals(List.of("ueba.subcategory_group.my_reports.group_name - Weekend logons"), saved);
    }

    static List<String> searchedReports(String query) throws Exception {
        List<String> names = new ArrayList<>();
        // Walks modules, then their categories, then each category's reports, collecting every
        // REPORT_NAME in order.
        new JSONObject(UEBAServer.post("/Application.do?methodToCall=getSearchDetails", Map.of("req", new JSONObject().put("query", query).toString())).body()).getJSONArray("reports").forEach(m -> ((JSONObject) m)
                .getJSONArray("CATEGORY_LIST").forEach(c -> ((JSONObject) c).getJSONArray("REPORT_LIST").forEach(r -> names.add(((JSONObject) r).getString("REPORT_NAME")))));
        return names;
    }

    static String cells(JSONObject data, int row) {
        // Column 0 is the time. Columns 1 and 2 are the user name and the message.
        JSONArray values = data.getJSONArray("reportData").getJSONObject(row).getJSONArray("columnValues");
        return values.getJSONObject(1).getString("columnValue") + " " + values.getJSONObject(2).getString("columnValue");
    }

    static JSONObject customReport(String name) {
        // The view sent is view 1 showing only column 1. The report is built on source report 1,
        // sub-category 1, in group 3 (my reports). viewsData is URL-encoded on its own, inside a
        // req that action encodes again.
        JSONArray views = new JSONArray().put(new JSONObject().put("viewId", 1).put("viewName", "ueba.view.users").put("anomalyType", 0).put("frequency", 0).put("seasonality", false)
                .put("columnList", new JSONArray().put(1)));
        return new JSONObject().put("reportName", name).put("description", "").put("addGroupName", "ueba.subcategory_group.my_reports.group_name")
                .put("GroupNameId", 3).put("selectedReportID", 1).put("subCategoryList", new JSONArray().put(1))
                .put("filterList", new JSONArray()).put("viewsData", URLEncoder.encode(views.toString(), StandardCharsets.UTF_8));
    }

    static List<?> values(JSONArray options) {
        // Collects the value of each option, which is either display text or a message key.
        return options.toList().stream().map(o -> ((Map<?, ?>) o).get("value")).toList();
    }

    static List<?> technicianNames(JSONObject table) {
        // The first cell of each row holds the technician's name.
        return table.getJSONObject("rowdetails").getJSONArray("rowlist").toList().stream().map(r -> ((Map<?, ?>) ((List<?>) ((Map<?, ?>) r).get("rowvalues")).get(0)).get("columnValue")).toList();
    }

    static List<?> sourceReportNames(String table) {
        // Cell 1 of each row holds the report's name key.
        return new JSONObject(table).getJSONArray("tableDataList").toList().stream().map(r -> ((Map<?, ?>) ((List<?>) ((Map<?, ?>) r).get("columnValues")).get(1)).get("columnValue")).toList();
    }

    static void signIn(java.net.http.HttpClient client, String name, String password) throws Exception {
        // A form login whose response is discarded; the session cookie stays in the client's
        // CookieManager. Name and password are sent unencoded, which the values used here allow.
        client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(UEBAServer.base() + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("j_username=" + name + "&j_password=" + password)).build(), java.net.http.HttpResponse.BodyHandlers.discarding());
    }

    /** A CustomReportSettings action as another signed-in user sends it (req encoded once more, as action(...) does). */
    static String post(java.net.http.HttpClient client, String method, JSONObject req) throws Exception {
        // req is encoded twice by hand: once for the action, which decodes it again, and once as a
        // form field value.
        String body = "methodToCall=" + method + "&req=" + URLEncoder.encode(URLEncoder.encode(req.toString(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        return client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(UEBAServer.base() + "/CustomReportSettings.do")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    static String rawAction(String method, JSONObject req) throws Exception {
        // Like action, but req is sent as plain JSON for the methods that do not decode it again.
        return UEBAServer.post("/CustomReportSettings.do?methodToCall=" + method, Map.of("req", req.toString())).body();
    }

    static List<String> customReportIds() throws Exception {
        // The rowId of each configured custom report, as strings in the listing's order.
        JSONObject table = new JSONObject(action("CustomReportSettings", "getConfiguredCustomReports", new JSONObject().put("inputParams", new JSONObject())));
        return table.getJSONArray("tableDataList").toList().stream().map(r -> ((Map<?, ?>) r).get("rowId").toString()).toList();
    }

    static String toggle(int report, boolean on) throws Exception {
        return toggle("report", report, on);
    }

    static String toggle(String type, int id, boolean on) throws Exception {
        // One action toggles a report, group or category, chosen by reportType. moduleId is always
        // 1 here, and the answer is {"result":true} or {"result":false}.
        return action("PredefinedReportsAction", "toggleReport", new JSONObject().put("reportStatus", on).put("reportId", id).put("moduleId", 1).put("reportType", type));
    }

    static String reportNames(int group) throws Exception {
        // group is sent as categoryId. The reports' names come back in the server's priority order
        // as a compact JSON array string.
        return new JSONArray(new JSONArray(action("PredefinedReportsAction", "getSubCategory", new JSONObject().put("categoryId", group))).toList().stream()
                .map(r -> ((Map<?, ?>) r).get("name")).toList()).toString();
    }

    /** A widget of Log360's dashboard through the host's stand-in entry: the component's details and the data model of its class. */
    static java.net.http.HttpResponse<String> widget(long componentId, String component, JSONObject params) throws Exception {
        // Sends the component id, the widget's fully qualified class name and its params. Callers
        // either check the status code or read DATA_MODEL.
        return UEBAServer.post("/Log360DashboardComponent", Map.of("componentId", Long.toString(componentId),
                "component", "com.zoho.za.ueba.client.api.integ.dashboard." + component, "params", params.toString()));
    }

    static Object widgetData(long componentId, String component, JSONObject params, String path) throws Exception {
        JSONObject answer = new JSONObject(widget(componentId, component, params).body());
        // The answer echoes the component id, which must match the one sent.
        assertEquals(componentId, answer.getJSONObject("COMPONENT").getLong("COMPONENT_ID"));
        // path is a JSON Pointer into DATA_MODEL, such as /series/0/data.
        return answer.getJSONObject("DATA_MODEL").query(path);
    }

    @Test
    @Order(20)
    void log360Widgets() throws Exception {
        // the dashboards' risk scores (alice 90; web01 75, db01 42) and web01's two anomalies over the last day
        long now = System.currentTimeMillis();
        // One day back from now covers every risk score row and web01's anomalies, all at most two
        // hours old.
        JSONObject day = new JSONObject().put("startTime", now - 86400000L).put("endTime", now);
        // bob has no risk score (0); PostgreSQL sorts that NULL first in the descending order
        assertEquals("[bob 0, alice 90]", ((JSONArray) widgetData(1, "TopUsersByRiskscore", day, "/series/0/data")).toList().stream()
                .map(d -> ((Map<?, ?>) d).get("name") + " " + ((Map<?, ?>) d).get("y")).toList().toString());
        assertEquals("[\"web01\",\"db01\"]", widgetData(2, "TopEntitiesByRiskscore", day, "/xAxis/categories").toString());
        // bob's missing score counts as 0, in the first bucket, and alice's 90 in the last.
        assertEquals("[1,0,0,0,0,0,0,0,0,1]", ys(widgetData(3, "UsersRiskscoreDistributionGraph", day, "/series/0/data")));
        // The same host buckets as in dashboards(): 42 in the fifth and 75 in the eighth.
        assertEquals("[0,0,0,0,1,0,0,1,0,0]", ys(widgetData(4, "EntitiesRiskscoreDistributionGraph", day, "/series/0/data")));
        JSONArray trend = (JSONArray) widgetData(5, "AnomalyTrendGraph", day, "/series");
        // The counts of the second series add up to 2, web01's two anomalies.
        assertEquals(2, trend.getJSONObject(1).getJSONArray("data").toList().stream().mapToInt(p -> ((Number) ((List<?>) p).get(1)).intValue()).sum());
        // a component the dashboard does not have, a class that is no component
        assertEquals(404, widget(99, "TopUsersByRiskscore", day).statusCode());
        assertEquals(400, widget(1, "DashboardBarGraph", day).statusCode());
    }

    static String ys(Object data) {
        // The y of each point as a list without spaces, to match compact JSON.
        return ((JSONArray) data).toList().stream().map(d -> ((Map<?, ?>) d).get("y")).toList().toString().replace(" ", "");
    }

    static JSONObject alertTable(JSONObject request) throws Exception {
        // Adds a range from 0 to now and the first page of 10 rows to the request. put changes the
        // object passed in, which is why callers hand over a copy.
        return new JSONObject(UEBAServer.post("/ADSUITable", Map.of("request", request.put("START_TIME", "0").put("END_TIME", Long.toString(System.currentTimeMillis()))
                .put("STARTFROM", 1).put("LIMIT", 10).toString())).body());
    }

    @Test
    @Order(21)
    void alertsTable() throws Exception {
        // Clearing ANOMALIES makes its first entries this dump's anomalies. PROFILES still holds
        // both deleted profiles, so two alerts are dumped again.
        ANOMALIES.clear();
        dumpAnomaliesAndAlerts(); // two open alerts: user1's (trouble), user2's (critical)
        JSONObject all = new JSONObject().put("TABLE_NAME", "AlertTable").put("filterData", new JSONArray()).put("widgetData", new JSONArray());
        // The earlier alerts were all deleted, so the count reaches exactly 2 once the new ones
        // are searchable.
        assertTrue(UEBAServer.waitFor(() -> alertTable(new JSONObject(all.toString())).optLong("TOTAL_COUNT") == 2, 10), "the alerts are searchable");
        JSONArray rows = alertTable(new JSONObject(all.toString())).getJSONArray("RESPONSE");
        JSONObject first = rows.getJSONObject(0);
        // the columns: the fixed ones and the view fields admin chose in alerts() (status, assignee), through their transformers
        assertEquals("user1 logged on at 3 AM|ueba.alert.severity.trouble|ads.common.text.status.open|ueba.alerts.unassigned|[]", String.join("|",
                first.getString("AlertTable_ALERT_MESSAGE"), first.getString("AlertTable_ALERT_SEVERITY"), first.getString("AlertTable_ALERT_STATUS"),
                first.getString("AlertTable_ASSIGNED_TO_NAME"), first.getString("AlertTable_NOTES")));
        assertTrue(first.getString("AlertTable_INDEX_AND_ID").startsWith("ueba_alerts_"));
        // The profile name is not among the saved view fields, so its column is absent.
        assertFalse(first.has("AlertTable_ALERT_PROFILE_NAME"));
        assertEquals("user2 logged on at 3 AM", rows.getJSONObject(1).getString("AlertTable_ALERT_MESSAGE"));
        // the severity widget's choice; a search in the message; a table that has no model
        JSONObject critical = alertTable(new JSONObject(all.toString()).put("widgetData", new JSONArray().put(new JSONObject().put("key", "Critical"))));
        assertEquals("1 user2 logged on at 3 AM", critical.getLong("TOTAL_COUNT") + " " + critical.getJSONArray("RESPONSE").getJSONObject(0).getString("AlertTable_ALERT_MESSAGE"));
        // Searches the message column for user1, which appears in only one of the two messages.
        JSONObject search = alertTable(new JSONObject(all.toString()).put("SEARCH", new JSONObject().put("SEARCH_DATA",
                new JSONArray().put(new JSONObject().put("ID", "AlertTable_ALERT_MESSAGE").put("VALUE", "user1")))));
        assertEquals(1, search.getLong("TOTAL_COUNT"));
        // A table name with no model answers a fixed status code instead of rows.
        assertEquals(7427, alertTable(new JSONObject().put("TABLE_NAME", "NoTable")).getInt("STATUS_CODE"));
    }
}
