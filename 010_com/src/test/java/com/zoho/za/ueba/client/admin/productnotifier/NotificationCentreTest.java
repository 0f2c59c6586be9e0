/*
 * Checks that the notifications in the page's start-up data come and go as the database state
 * behind each source changes, across three stages run in one test. The admin's stored password
 * value is read first and written back in a finally block, and the fresh-install state is set
 * before and after, so later classes on the shared database see what they expect. Each stage
 * changes rows directly or through an HTTP call, then fetches the notifications again and compares
 * their names and fields.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.UEBAServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The notification centre as the UEBA fills it: Application.getGlobalData (the page's start-up data) asks every
 * registered source (META-INF/services) for the signed-in user's notifications; each source checks its condition.
 */
@ExtendWith(UEBAServer.class)
class NotificationCentreTest {

    @Test
    void eachSourceNotifiesWhileItsConditionHolds() throws Exception {
        String adminPassword;
        // Reads the value exactly as stored, so it can be written back unchanged after the
        // password change below.
        try (Connection c = UEBAServer.db(); Statement st = c.createStatement(); var rs = st.executeQuery(
                "SELECT password FROM aaapassword WHERE login_id = (SELECT login_id FROM aaalogin WHERE name = 'admin')")) {
            // The admin row must exist; without it, getString throws and the test fails before any
            // stage runs.
            rs.next();
            adminPassword = rs.getString(1);
        }
        // Starting from a known state makes the first stage's four notifications independent of
        // what earlier test classes left behind.
        freshInstall();
        try {
            notifyWhileConditionsHold();
        } finally {
            // the next test classes sign in as admin/admin on the same database
            try (Connection c = UEBAServer.db(); var ps = c.prepareStatement("UPDATE aaapassword SET password = ? WHERE login_id = (SELECT login_id FROM aaalogin WHERE name = 'admin')")) {
                ps.setString(1, adminPassword);
                ps.executeUpdate();
            }
            // Also in finally, so the SSL, integration and domain rows added in stage two do not
            // outlive a failed assertion.
            freshInstall();
        }
    }

    /** The state of a fresh install: admin's default password, no SSL, not integrated, no failed domain. */
    private static void freshInstall() throws Exception {
        try (Connection c = UEBAServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("UPDATE systemparams SET param_value = 'true' WHERE param_name = 'IS_DEFAULT_PASSWORD'");
            st.executeUpdate("UPDATE adsproductparams SET param_value = 'false' WHERE param_name = 'ENABLE_SSL'");
            // Detail rows for product 913 go before the product row they refer to by product_id.
            st.executeUpdate("DELETE FROM adsproductdetails WHERE product_id = 913");
            st.executeUpdate("DELETE FROM adsproducts WHERE product_id = 913");
            st.executeUpdate("DELETE FROM uebaunconfigureddomains");
        }
    }

    /**
     * Each of the three stages sets conditions and then reads the whole list again, so a notice
     * must both appear and disappear on cue.
     */
    private void notifyWhileConditionsHold() throws Exception {
        Map<String, JSONObject> first = notifications();
        // The TreeMap sorts the keys, so the expected string is in alphabetical order, not in the
        // order the server returned.
        assertEquals("[CHANGE_DEFAULT_PASSWORD_NOTIFIER, ENABLE_SSL_PORT_NOTIFIER, INTEGRATION_NOTIFIER, SERVICE_NOTIFIER]", first.keySet().toString());
        assertEquals("changeDefaultPwd", first.get("CHANGE_DEFAULT_PASSWORD_NOTIFIER").getString("ACTION"));
        assertEquals("warning", first.get("ENABLE_SSL_PORT_NOTIFIER").getString("ICON"));

        try (Connection c = UEBAServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO uebaunconfigureddomains (domain_name) VALUES ('corp.example'), ('lab.example')");
            // executeUpdate returns the count of changed rows; 0 means no ENABLE_SSL row existed,
            // so one is inserted instead.
            if (st.executeUpdate("UPDATE adsproductparams SET param_value = 'true' WHERE param_name = 'ENABLE_SSL'") == 0) {
                st.executeUpdate("INSERT INTO adsproductparams (param_name, param_value) VALUES ('ENABLE_SSL', 'true')");
            }
            st.executeUpdate("INSERT INTO adsproducts (product_id, product_name, display_name) VALUES (913, 'ManageEngine Log360', 'Log360')");
            st.executeUpdate("INSERT INTO adsproductdetails (product_id, integrated_product_name, host) VALUES (913, 'ManageEngine Log360', '127.0.0.1')");
        }
        String changed = UEBAServer.post("/LoginAction", Map.of("type", "CHANGE_PASSWORD", "req", "{\"oldPwd\":\"admin\",\"newPwd\":\"Changed#2026\"}")).body();
        assertTrue(changed.contains("\"isSuccess\":\"true\""), changed);
        Map<String, JSONObject> second = notifications();
        assertEquals("[DOMAIN_ADDITION_FAILURE_NOTIFIER, SERVICE_NOTIFIER]", second.keySet().toString());
        // The two domain names arrive joined into one first message argument, separated by a comma
        // and a space.
        assertEquals("corp.example, lab.example", second.get("DOMAIN_ADDITION_FAILURE_NOTIFIER").getJSONArray("NOTIFICATION_MSG_ARGS").getString(0));

        try (Connection c = UEBAServer.db(); Statement st = c.createStatement()) {
            // 30 days is 2,592,000,000 ms, more than an int holds, so the long literal 30L keeps
            // the product from overflowing.
            st.executeUpdate("UPDATE aaapasswordstatus SET updatedtime = " + (System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
                    + " WHERE login_id = (SELECT login_id FROM aaalogin WHERE name = 'admin')");
            st.executeUpdate("DELETE FROM uebaunconfigureddomains");
        }
        Map<String, JSONObject> third = notifications();
        assertEquals("[PASSWORD_EXPIRY_NOTIFIER, SERVICE_NOTIFIER]", third.keySet().toString());
        assertEquals("ads.notification_center.password_expires", third.get("PASSWORD_EXPIRY_NOTIFIER").getString("MESSAGE"));
    }

    /**
     * Indexes the list by NOTIFICATION_NAME; if two entries shared a name, the later one would
     * replace the earlier.
     */
    private static Map<String, JSONObject> notifications() throws Exception {
        String body = UEBAServer.get("/Application.do?methodToCall=getGlobalData").body();
        JSONArray list = new JSONObject(body).getJSONArray("NOTIFICATIONS");
        Map<String, JSONObject> byName = new TreeMap<>();
        for (int i = 0; i < list.length(); i++) {
            byName.put(list.getJSONObject(i).getString("NOTIFICATION_NAME"), list.getJSONObject(i));
        }
        return byName;
    }
}
