/*
 * Drives the scheduled-report servlet end to end through UEBAServer.post and checks each step
 * against rows read with UEBAServer.query, whose answer joins a row's columns with "|" and ends
 * each row with ";". One test takes a single schedule through add, a refused duplicate add, info,
 * empty history, disable, two updates and delete, checking the task engine's Task_Input row along
 * the way. Its steps must run in that order, since every later call uses the ids found after the
 * first add. A second test adds two schedules and reads them back through the table-view listings,
 * and a third builds a calendar schedule directly and checks its first run time.
 */
package com.zoho.za.ueba.client.api.settings.scheduledreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.zoho.za.ueba.UEBAServer;
import com.zoho.za.ueba.common.scheduler.CalendarScheduleImpl;
import com.zoho.za.ueba.common.scheduler.ReportScheduleTask;
import com.zoho.za.ueba.common.scheduler.UEBABaseScheduleImpl;

/** Scheduled reports over HTTP: add (and a duplicate name refused), details, history, disable, update, delete, in the task engine's tables. */
@ExtendWith(UEBAServer.class)
public class ReportScheduleClientTest {

    /**
     * Sends the JSON as the single form field "req", URL-encoded first when encoded is true, which
     * is how the add, update and listing calls are made. An answer that does not start with "{",
     * such as a bare JSON array, is wrapped as {"body": text} so every caller can still read the
     * result as a JSONObject.
     */
    private static JSONObject call(String method, JSONObject req, boolean encoded) throws Exception {
        String value = encoded ? URLEncoder.encode(req.toString(), StandardCharsets.UTF_8) : req.toString();
        String body = UEBAServer.post("/ReportScheduleClient.do?methodToCall=" + method, Map.of("req", value)).body();
        return body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject().put("body", body);
    }

    @Test
    void scheduleLifecycle() throws Exception {
        // The time suffix keeps the name unique across runs, because a second add with the same
        // name is refused further down.
        String name = "Weekly risk " + System.currentTimeMillis();
        long r1, r2;
        try (Connection c = UEBAServer.db(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO UEBAReports (UEBA_REPORT_NAME, TITLE, IS_ENABLED, REPORT_ENABLED) VALUES ('schedule.report.a', 'Logon anomalies', true, true), ('schedule.report.b', 'File anomalies', true, true)");
        }
        // Descending order with a limit of 2 picks the two newest matching rows, so rows left by
        // earlier runs are skipped. For example, an answer of "12;11;" splits on ";" into 12 and
        // 11, which become r1 and r2.
        String ids = UEBAServer.query("SELECT UEBA_REPORT_ID FROM UEBAReports WHERE UEBA_REPORT_NAME LIKE 'schedule.report.%' ORDER BY UEBA_REPORT_ID DESC LIMIT 2");
        r1 = Long.parseLong(ids.split(";")[0]);
        r2 = Long.parseLong(ids.split(";")[1]);
        // This JSON is also the base of the update request below, so every field set here carries
        // over into it unless it is overwritten.
        JSONObject add = new JSONObject().put("SCHEDULE_DISPLAY_NAME", name).put("SCHEDULE_DESCRIPTION", "").put("FORMAT", "pdf")
                .put("EMAIL_ADDRESS", "soc@test.local").put("syncFreq", 1).put("syncMin", "15").put("syncHr", "0").put("syncMask", "")
                .put("syncDate", "").put("onlyOnceText", "2030-01-01 00:00:00").put("reportIds", new JSONArray().put(r1).put(r2))
                .put("STORAGE_PATH", "").put("exportTimeRange", 1);
        assertTrue(call("addSchedule", add, true).optBoolean("isSuccess"));
        // The second add sends the same name and must fail with an eSTATUS entry, and the whole
        // answer is shown if it does not.
        JSONObject duplicate = call("addSchedule", add, true);
        assertFalse(duplicate.optBoolean("isSuccess"), duplicate.toString());
        assertTrue(duplicate.has("eSTATUS"));

        // For a row printed as "5|9;", splitting on "|" gives "5" and "9;", and the trailing ";"
        // is stripped before parsing the second id.
        String row = UEBAServer.query("SELECT UEBA_REPORTS_SCHEDULE_ID, SCHEDULE_ID FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME = '" + name + "'");
        long id = Long.parseLong(row.split("\\|")[0]);
        long scheduleId = Long.parseLong(row.split("\\|")[1].replace(";", ""));
        // Expects one mapping row for each report id sent in reportIds.
        assertEquals(2, UEBAServer.query("SELECT UEBA_REPORT_ID FROM UEBASchedulesReportsMapping WHERE UEBA_REPORTS_SCHEDULE_ID = " + id).split(";").length);
        // the task engine runs ReportScheduleTask for it, hourly at minute 15
        assertTrue(UEBAServer.query("SELECT t.CLASS_NAME, EXTRACT(MINUTE FROM i.SCHEDULE_TIME) FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE i.SCHEDULE_ID = " + scheduleId)
                .startsWith(ReportScheduleTask.class.getName() + "|15"));

        // Non-encoded requests go as raw JSON, and this answer is a JSON object that can be read
        // directly.
        JSONObject info = call("getScheduleInfo", new JSONObject().put("reportsScheduleId", id), false);
        assertEquals(name, info.getString("SCHEDULE_DISPLAY_NAME"), info.toString());
        assertEquals("pdf", info.getString("FORMAT"));
        // not run yet: no history
        assertEquals("[]", call("getScheduleReportHistory", new JSONObject().put("reportsScheduleId", id), false).getString("body").trim());

        // Disabling must flip both the schedule's IS_ENABLED flag and the ADMIN_STATUS of its
        // Task_Input row, which is checked as 4.
        assertTrue(call("enableDisableScheduleReports", new JSONObject().put("scheduleReportIds", new JSONArray().put(id)).put("isEnable", false), false).optBoolean("isSuccess"));
        assertEquals("f;", UEBAServer.query("SELECT IS_ENABLED FROM UEBAReportsSchedule WHERE UEBA_REPORTS_SCHEDULE_ID = " + id));
        assertEquals("4;", UEBAServer.query("SELECT ADMIN_STATUS FROM Task_Input WHERE SCHEDULE_ID = " + scheduleId));

        // Copying through toString leaves add unchanged. Adding both ids makes the call target the
        // existing schedule, and reportIds is cut down to r1 alone.
        JSONObject update = new JSONObject(add.toString()).put("UEBA_REPORTS_SCHEDULE_ID", id).put("SCHEDULE_ID", scheduleId).put("FORMAT", "csv")
                .put("reportIds", new JSONArray().put(r1));
        assertTrue(call("updateSchedule", update, true).optBoolean("isSuccess"));
        assertEquals("csv;", UEBAServer.query("SELECT FORMAT FROM UEBAReportsSchedule WHERE UEBA_REPORTS_SCHEDULE_ID = " + id));
        // monthly on the 31st: the last day of a month
        assertTrue(call("updateSchedule", new JSONObject(update.toString()).put("syncFreq", 4).put("syncDate", "31"), true).optBoolean("isSuccess"));
        // Checking for a day of at least 28 lets the assertion pass whatever month the next run
        // falls in, since the last day can be 28, 29, 30 or 31.
        assertEquals("t;", UEBAServer.query("SELECT EXTRACT(DAY FROM SCHEDULE_TIME) >= 28 FROM Task_Input WHERE SCHEDULE_ID = " + scheduleId));

        // An empty answer from query means no rows, so deletion must remove both the schedule row
        // and its Task_Input row.
        assertTrue(call("deleteScheduledReports", new JSONObject().put("scheduleReportIds", new JSONArray().put(id)), false).optBoolean("isSuccess"));
        assertEquals("", UEBAServer.query("SELECT * FROM UEBAReportsSchedule WHERE UEBA_REPORTS_SCHEDULE_ID = " + id));
        assertEquals("", UEBAServer.query("SELECT * FROM Task_Input WHERE SCHEDULE_ID = " + scheduleId));
    }

    /**
     * Report ids 1 and 3 are used without being inserted here, so they must already exist. The
     * listings are compared as whole lists, so no other schedule may exist when this runs.
     */
    @Test
    void scheduleLists() throws Exception {
        // two schedules, one of the logon and file reports, one of the file report: both listed, newest first; a report's own schedules
        for (String name : new String[] {"Logons and files daily", "Files daily"}) {
            JSONObject add = new JSONObject().put("SCHEDULE_DISPLAY_NAME", name).put("SCHEDULE_DESCRIPTION", "").put("FORMAT", "pdf").put("EMAIL_ADDRESS", "")
                    .put("syncFreq", 2).put("syncMin", "15").put("syncHr", "3").put("syncMask", "").put("syncDate", "").put("onlyOnceText", "2030-01-01 00:00:00")
                    .put("reportIds", name.startsWith("Logons") ? new JSONArray().put(1).put(3) : new JSONArray().put(3)).put("STORAGE_PATH", "").put("exportTimeRange", 1);
            assertTrue(call("addSchedule", add, true).optBoolean("isSuccess"));
        }
        JSONObject table = new JSONObject().put("tableparams", new JSONObject()).put("tablenavigate", new JSONObject());
        // "Files daily" was added second, so newest-first order puts it at the head of the list.
        assertEquals(List.of("Files daily", "Logons and files daily"), firstColumn(call("getScheduleDetails", table, true)));
        // Only the first schedule maps report 1, while both schedules map report 3.
        assertEquals(List.of("Logons and files daily"), firstColumn(call("getScheduleDetailsOfReport", new JSONObject(table.toString()).put("reportId", 1), true)));
        assertEquals(List.of("Files daily", "Logons and files daily"), firstColumn(call("getScheduleDetailsOfReport", new JSONObject(table.toString()).put("reportId", 3), true)));
    }

    @Test
    void calendarScheduleInAWeekOfTheYear() {
        // weekly in the tenth week: first run in the tenth week of this year
        CalendarScheduleImpl schedule = new CalendarScheduleImpl("Tenth week", ReportScheduleTask.class.getName());
        schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
        schedule.setUnitsOfTime(UEBABaseScheduleImpl.UnitofTime.HOURS);
        // Week 10 with weekly repetition should place the first run inside week 10 of the current
        // week-based year.
        schedule.setWeek(10);
        DateTime first = new DateTime(schedule.getInitialScheduleTime());
        // Week-based year and week number are joined into one string, so a failure shows both
        // values together.
        assertEquals(DateTime.now().getWeekyear() + " 10", first.getWeekyear() + " " + first.getWeekOfWeekyear());
    }

    /** The first column of each row of a table view's answer. */
    static List<?> firstColumn(JSONObject table) {
        // toList turns the JSON into nested Maps and Lists, hence the casts. For example,
        // {"rowdetails":{"rowlist":[{"rowvalues":[{"columnValue":"Files daily"}]}]}} yields
        // ["Files daily"].
        return table.getJSONObject("rowdetails").getJSONArray("rowlist").toList().stream()
                .map(r -> ((Map<?, ?>) ((List<?>) ((Map<?, ?>) r).get("rowvalues")).get(0)).get("columnValue")).toList();
    }
}
