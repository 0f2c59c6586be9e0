/*
 * Drives NotificationHandler.getAllNotifications for user 1 in-process, against a fresh database
 * in a temporary directory, through two stages of conditions. Rows are written over plain JDBC to
 * the same database name, and system params through GeneralUtil. Each notification is reduced to
 * its message key plus its arguments, so one string comparison covers both.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.manageengine.ads.fw.notifications.NotificationHandler;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.UEBAServer;

/** The notification centre (stand-in) gathers the five product notifiers and the service notifier from their conditions. */
public class ProductNotifiersTest {
    /**
     * freshDatabase and both JDBC URLs use this name and must agree.
     */
    private static final String DB = "product_notifiers_test";

    private static Map<String, String> notifications() {
        JSONArray all = NotificationHandler.getAllNotifications(1L);
        Map<String, String> byName = new TreeMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            // optJSONArray gives null when there are no arguments, and string concatenation then
            // appends "null"; with arguments the array's JSON text is appended, as in the expected
            // value at the first stage's domain check.
            byName.put(n.getString("NOTIFICATION_NAME"), n.optString("MESSAGE") + n.optJSONArray("NOTIFICATION_MSG_ARGS"));
        }
        return byName;
    }

    @Test
    void notificationsFollowTheirConditions(@TempDir Path conf) throws Exception {
        // Every run starts on a newly created database, so the inserts below never meet rows from
        // earlier runs.
        UEBAServer.freshDatabase(conf, DB);
        GeneralUtil.updateSystemParams("IS_DEFAULT_PASSWORD", "true");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("INSERT INTO UEBAUnConfiguredDomains (DOMAIN_NAME) VALUES ('corp.local'), ('lab.local')");
            // A product row with no ADSProductDetails row; the first stage expects
            // INTEGRATION_NOTIFIER under this state.
            s.execute("INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) VALUES (2, 'ManageEngine Log360', 'ManageEngine Log360', 'LOG360')");
        }
        // a fresh install: plain HTTP, not integrated, default password, two failed domains, not a service
        Map<String, String> first = notifications();
        // The third argument prints the whole map when the names differ.
        assertEquals("[CHANGE_DEFAULT_PASSWORD_NOTIFIER, DOMAIN_ADDITION_FAILURE_NOTIFIER, ENABLE_SSL_PORT_NOTIFIER, INTEGRATION_NOTIFIER, SERVICE_NOTIFIER]",
                first.keySet().toString(), first.toString());
        assertEquals("ueba.notification.domain_addition_failed[\"corp.local, lab.local\"]", first.get("DOMAIN_ADDITION_FAILURE_NOTIFIER"));

        // SSL on, integrated with Log360, the password changed 40 days ago (expires within 25 days), the domains added;
        // the service notice comes back after a dismiss while the UEBA is not installed as a service
        GeneralUtil.updateSystemParams("IS_DEFAULT_PASSWORD", "false");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (1, 'ENABLE_SSL', 'true')");
            // A host row for product 2; after it, the second stage no longer expects
            // INTEGRATION_NOTIFIER.
            s.execute("INSERT INTO ADSProductDetails (PRODUCT_ID, HOST) VALUES (2, '127.0.0.1:1')");
            s.execute("DELETE FROM AaaPasswordStatus");
            // 40 days is 3,456,000,000 ms, past the int range, hence 40L.
            s.execute("INSERT INTO AaaPasswordStatus (LOGIN_ID, UPDATEDTIME) VALUES (1, " + (System.currentTimeMillis() - 40L * 86400000L) + ")");
            s.execute("DELETE FROM UEBAUnConfiguredDomains");
        }
        // The dismiss response is kept only so it shows in the failure message of the next
        // assertion.
        JSONObject dismissed = new UEBAServiceNotifier().notificationAction(new JSONObject().put("NOTIFICATION_ID", "0").put("ACTION", "DISMISS"));
        Map<String, String> second = notifications();
        assertEquals("[PASSWORD_EXPIRY_NOTIFIER, SERVICE_NOTIFIER]", second.keySet().toString(), second + " " + dismissed);
    }
}
