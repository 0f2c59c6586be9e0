/*
 * Builds a fresh database holding a mail server that points at an in-process GreenMail SMTP
 * server, one THRESHOLD_COUNT macro, and alert profile 7 with a mail notification to two
 * recipients. It then loads those rows into the macro and profile caches before any action runs.
 * Two alerts yield four mails whose subjects carry each alert's count, and after the SMTP server
 * is stopped a third alert's action is recorded as failed in UEBAAlertActionStatus. A separate
 * test checks that Mailer attaches a written file under its own name.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.general.Mailer;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import jakarta.mail.internet.MimeMessage;
import com.zoho.za.ueba.UEBAServer;

/**
 * An alert of a profile with a mail action: AlertActionProcessor runs EMailAlertAction, which mails through the server of
 * NotificationSettings (MailServerSettings) to a GreenMail SMTP server on loopback; with the server gone the action fails.
 */
public class AlertMailTest {
    /**
     * This name is passed to freshDatabase and used by db() to reach the same database directly
     * over JDBC.
     */
    private static final String DB = "alert_mail_test";

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    private static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
    }

    @Test
    void alertMailReachesTheRecipientsAndAFailureIsRecorded(@TempDir Path conf) throws Exception {
        // Runs before the inserts so that they land in the newly created database.
        UEBAServer.freshDatabase(conf, DB);
        int port = smtp.getSmtp().getPort();
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO MailServerSettings (SERVER_NAME, PORT, FROM_MAIL_ID) VALUES ('127.0.0.1', " + port + ", 'ueba@test.local')");
            s.execute("INSERT INTO UEBAMacros (MACRO_ID, MACRO_NAME) VALUES (1, 'THRESHOLD_COUNT')");
            s.execute("INSERT INTO UEBAMacrosMapping (MAP_ID, MACRO_ID, MACRO_GROUP_ID, PRIORITY) VALUES (1, 1, 2, 1), (2, 1, 3, 1)");
            // The alerts built by alert() carry profile id 7, and the profile is enabled, not
            // deleted, and marked as having an alert action.
            s.execute("INSERT INTO UEBAAlertProfile (ALERT_PROFILE_ID, ALERT_PROFILE_NAME, ALERT_PROFILE_TYPE, SEVERITY, ALERT_MESSAGE, USER_ID, LOCALE,"
                    + " IS_ENABLED, IS_DELETED, IS_CUSTOM_PROFILE, IS_ALERT_ACTION_CONFIGURED, BUSSINESSHOURS_CONF)"
                    + " VALUES (7, 'Logon bursts', 0, 1, 'burst', 1, 'en_US', true, false, true, true, 0)");
            // Two comma-separated recipients make each alert produce two mails. No macro row
            // exists for %UNKNOWN%.
            s.execute("INSERT INTO UEBAMailNotificationDetails (NOTIFICATION_ID, MAIL_ID, MAIL_SUBJECT, MAIL_CONTENT, MAIL_CONTENT_PLAIN)"
                    + " VALUES (1, 'soc@test.local,admin@test.local', 'UEBA alert: %THRESHOLD_COUNT% anomalies', 'Seen %THRESHOLD_COUNT% times, %UNKNOWN%', 'Seen %THRESHOLD_COUNT% times, %UNKNOWN%')");
            s.execute("INSERT INTO UEBAAlertProfileMailNotiMap (ALERT_PROFILE_ID, NOTIFICATION_ID) VALUES (7, 1)");
        }
        // The caches are loaded only after the rows above are inserted, so they include profile 7
        // and the macro.
        AlertUtil.populateAlertMacros();
        AlertProfileManager.getInstance().populateAlertProfileInstance();
        assertTrue(NotificationSettings.getInstance().isMailServerConfigured());

        // Two alerts with two recipients each give the four mails waited for below.
        AlertActionProcessor processor = new AlertActionProcessor(Arrays.asList(alert(101L, 3), alert(102L, 5)));
        processor.run();
        // Waits up to 10000 ms for all four mails to arrive.
        assertTrue(smtp.waitForIncomingEmail(10000, 4));
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(4, mails.length);
        // getSubject throws a checked exception, which the lambda must catch. Sorting makes the
        // comparison independent of delivery order.
        List<String> subjects = Arrays.stream(mails).map(m -> {
            try {
                return m.getSubject();
            } catch (Exception e) {
                return null;
            }
        }).sorted().toList();
        assertEquals(Arrays.asList("UEBA alert: 3 anomalies", "UEBA alert: 3 anomalies", "UEBA alert: 5 anomalies", "UEBA alert: 5 anomalies"), subjects);
        // Any of the mails will do, since all share one content template.
        String body = GreenMailUtil.getBody(mails[0]);
        assertTrue(body.contains(" times, -"), body); // a macro the group does not have becomes '-'

        // the mail server stops answering: the action fails and its status says so
        smtp.stop();
        // The action runs directly for one alert while nothing is listening on the SMTP port.
        processor.doActions(alert(103L, 1));
        // Ordering by ALERT_ID puts the rows at 101 and 102 (succeeded) and then 103 (failed). The
        // failed row's status object must name a recipient.
        try (Connection c = db(); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("SELECT ALERT_ID, ACTION_STATUS, ACTION_STATUS_OBJECT FROM UEBAAlertActionStatus ORDER BY ALERT_ID")) {
            assertTrue(r.next() && r.getLong(1) == 101 && r.getBoolean(2));
            assertTrue(r.next() && r.getLong(1) == 102 && r.getBoolean(2));
            assertTrue(r.next() && r.getLong(1) == 103);
            assertFalse(r.getBoolean(2));
            assertTrue(r.getString(3).contains("soc@test.local"), r.getString(3));
        }
    }

    @Test
    void filesAddedToAMailerAreAttached(@TempDir Path dir) throws Exception {
        Mailer mailer = new Mailer();
        // Files.writeString returns the path it wrote, which is passed on as the file to attach.
        mailer.addFilesToAttach(Files.writeString(dir.resolve("anomalies.csv"), "user,count").toString());
        // The first body part of the assembled attachments must be named after the file.
        assertEquals("anomalies.csv", mailer.attachFiles().getBodyPart(0).getFileName());
    }

    /**
     * Ties each alert to profile 7, and its THRESHOLD_COUNT value is what fills the
     * %THRESHOLD_COUNT% macro in the mail.
     */
    private static AlertMap alert(Long id, int count) {
        AlertMap alert = new AlertMap();
        alert.setProfileId(7L);
        alert.setAlertIndex("ueba_alerts_test");
        alert.setAnomalyData(1L, new JSONObject().put("UEBA_ANOMALY_TYPE", 1));
        alert.put("ALERT_ID", id);
        alert.put("THRESHOLD_COUNT", count);
        return alert;
    }
}
