/*
 * Builds an event tree in the DAE's tables and checks the nested totals that
 * ESDataRetriever.getESData returns over four indexed logs. Setup starts the DAE, indexes the logs
 * through LogIndexingAPI and waits until all four are searchable, then inserts queries,
 * aggregations and events and calls frameEventTree. Each check asks for one event with a time
 * window, an optional type and sub-event selection, a host access map and, for format
 * placeholders, a name-to-id map. It then reads the per-value totals of the first aggregation.
 */
package com.zoho.za.dae.elastic.retriever;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.DAETestHome;

/** The event tree of the EventDetails/QueryDetails/AggDetails tables, aggregated by ESDataRetriever over logs indexed through LogIndexingAPI. */
class EventTreeTest {

    private static final String DATABASE = "dae_eventtree_test";
    /**
     * Taken once, so the log times and every query window are measured from the same instant.
     */
    static final long NOW = System.currentTimeMillis();

    @TempDir
    static Path serverHome;

    @BeforeAll
    static void startDaeIndexAndDefineEvents() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        StandaloneService.init();
        // Drops indices from earlier runs so only this class's four logs are counted.
        Node.getClient().admin().indices().prepareDelete("logs*", "corr*").get();

        LogIndexingAPI api = LogIndexingAPI.getInstance();
        // Each row is USERNAME, EVENT, HOSTID and FORMATID; only carol's log has host 2 and format
        // 20.
        Object[][] logs = {{"alice", "logon", 1L, 10L}, {"bob", "logon", 1L, 10L}, {"alice", "logoff", 1L, 10L}, {"carol", "logon", 2L, 20L}};
        for (int i = 0; i < logs.length; i++) {
            // TIME steps back one second per log, all inside the hour-long window that get asks
            // for.
            Map<String, Object> log = new HashMap<>(Map.of("USERNAME", logs[i][0], "EVENT", logs[i][1], "HOSTID", logs[i][2], "FORMATID", logs[i][3], "TIME", NOW - i * 1000));
            api.generateLogUniqueID(log);
            api.indexRecord(log);
        }
        api.flush();
        // Polls up to 60 times, 500 ms apart, refreshing each time, until all four logs count as
        // hits.
        for (int i = 0; i < 60 && Node.getClient().prepareSearch("logs_*").setSize(0).get().getHits().getTotalHits() < 4; i++) {
            Thread.sleep(500);
            Node.getClient().admin().indices().prepareRefresh().get();
        }

        // The $#...# markers are placeholders; the timeline bucket asserted below shows this
        // aggregation ran.
        String users = "{\"users\": {\"terms\": {\"field\": \"USERNAME\", \"size\": 5}, \"aggregations\": {\"timeline\": {\"date_histogram\": "
                + "{\"field\": \"TIME\", \"interval\": $#interval#, \"time_zone\": $#time_zone#, \"format\": $#format#}}}}}";
        insert("QueryDetails", "QUERY_ID", 1L, "QUERY_STRING", "{ \"term\" : { \"EVENT\" : \"logon\" } }");
        insert("QueryDetails", "QUERY_ID", 2L, "QUERY_STRING", "{ \"term\" : { \"EVENT\" : \"logoff\" } }");
        // $#Windows# is a format name; with Windows mapped to 10 the query matches FORMATID 10.
        insert("QueryDetails", "QUERY_ID", 3L, "QUERY_STRING", "{ \"term\" : { \"FORMATID\" : $#Windows# } }");
        insert("AggDetails", "AGG_ID", 1L, "AGG_STRING", users);
        // $#field# takes the field parameter, which get sets to USERNAME whenever a format map is
        // given.
        insert("AggDetails", "AGG_ID", 2L, "AGG_STRING", "{\"top\": {\"terms\": {\"field\": \"$#field#\", \"size\": 5}}}");
        // Parent 0 makes a root; LogonActivity has no query of its own, and its children Logon and
        // Logoff give its subevents.
        insert("EventDetails", "EVENT_ID", 1L, "EVENT_NAME", "LogonActivity", "EVENT_DISPLAY_NAME", "Logon activity", "TYPE", "user", "PARENT_EVENT_ID", 0L);
        insert("EventDetails", "EVENT_ID", 2L, "EVENT_NAME", "Logon", "EVENT_DISPLAY_NAME", "Logons", "TYPE", "user", "PARENT_EVENT_ID", 1L, "QUERY_ID", 1L, "AGG_ID", 1L);
        insert("EventDetails", "EVENT_ID", 3L, "EVENT_NAME", "Logoff", "EVENT_DISPLAY_NAME", "Logoffs", "TYPE", "user", "PARENT_EVENT_ID", 1L, "QUERY_ID", 2L, "AGG_ID", 1L);
        // A second root, of type host; Logon asked for as host at the end returns nothing because
        // its type is user.
        insert("EventDetails", "EVENT_ID", 4L, "EVENT_NAME", "WindowsEvents", "EVENT_DISPLAY_NAME", "Windows events", "TYPE", "host", "PARENT_EVENT_ID", 0L, "QUERY_ID", 3L, "AGG_ID", 2L);
        // Called after the rows exist, so the tree is framed from them.
        EventTreeManager.frameEventTree();
    }

    /**
     * Takes column names and values in alternation.
     */
    static void insert(String table, Object... columnsAndValues) throws Exception {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        DBManager.executeINSERTQuery(table, row);
    }

    @AfterAll
    static void stop() {
        StandaloneService.destroy();
    }

    /**
     * The window runs from an hour before NOW to one second after it, in UTC.
     */
    static JSONObject get(String eventName, String type, String selectedSubEvents, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsIdMap) {
        Map<String, Object> params = new HashMap<>(Map.of("eventName", eventName, "fromTimeForESQuery", NOW - 3600_000, "toTimeForESQuery", NOW + 1000, "clientTimeZoneID", "UTC"));
        if (type != null) params.put("type", type);
        if (selectedSubEvents != null) params.put("selectedSubEvents", selectedSubEvents);
        if (formatNameVsIdMap != null) params.put("field", "USERNAME");
        return ESDataRetriever.getESData(params, accessMap, formatNameVsIdMap);
    }

    /**
     * Maps each bucket name of the first aggregation to its total, so the comparison with Map.of
     * ignores bucket order.
     */
    static Map<String, Long> values(JSONObject leaf) {
        Map<String, Long> values = new TreeMap<>();
        JSONArray buckets = leaf.getJSONArray("aggregations").getJSONObject(0).getJSONArray("values");
        for (int i = 0; i < buckets.length(); i++) values.put(buckets.getJSONObject(i).getString("name"), buckets.getJSONObject(i).getLong("total"));
        return values;
    }

    @Test
    void aggregatesTheEventsOfTheTree() {
        JSONObject activity = get("LogonActivity", "user", null, Map.of("HOSTID", List.of(1)), null);
        assertEquals("Logon activity", activity.getString("event"));
        // Host 1 has three logs: alice's logon, bob's logon and alice's logoff; carol is on host
        // 2.
        assertEquals(3, activity.getLong("total"));
        JSONArray subevents = activity.getJSONArray("subevent");
        assertEquals("Logons", subevents.getJSONObject(0).getString("name"));
        assertEquals(Map.of("alice", 1L, "bob", 1L), values(subevents.getJSONObject(0)));
        JSONObject timeline = subevents.getJSONObject(0).getJSONArray("aggregations").getJSONObject(0).getJSONArray("values").getJSONObject(0)
                .getJSONArray("aggregations").getJSONObject(0);
        assertEquals("timeline", timeline.getString("name"));
        // alice has one logon, so her timeline totals 1.
        assertEquals(1, timeline.getLong("total"));
        assertEquals(Map.of("alice", 1L), values(subevents.getJSONObject(1)));

        // the selected sub-events only; a leaf searched by name alone
        JSONObject logons = get("LogonActivity", null, "Logon", Map.of("HOSTID", List.of(1)), null);
        // Only Logon is selected: the two host-1 logons, in one subevent.
        assertEquals(2, logons.getLong("total"));
        assertEquals(1, logons.getJSONArray("subevent").length());
        assertEquals(Map.of("alice", 1L, "bob", 1L), values(get("Logon", null, null, Map.of("HOSTID", List.of(1)), null)));

        // the access map limits the hosts; with none the access clause matches nothing
        assertEquals(Map.of("carol", 1L), values(get("Logon", "user", null, Map.of("HOSTID", List.of(2)), null)));
        assertEquals(0, get("LogonActivity", "user", null, Map.of(), null).getLong("total"));

        // a format name replaced by its id, the aggregated field given by the caller
        assertEquals(Map.of("alice", 2L, "bob", 1L), values(get("WindowsEvents", "host", null, Map.of("HOSTID", List.of(1, 2)), Map.of("Windows", 10))));

        // an unknown event, another type, no time range: nothing
        assertEquals(0, get("NoSuchEvent", null, null, Map.of("HOSTID", List.of(1)), null).length());
        assertEquals(0, get("Logon", "host", null, Map.of("HOSTID", List.of(1)), null).length());
        // The two-argument call has no fromTimeForESQuery or toTimeForESQuery and returns empty.
        assertEquals(0, ESDataRetriever.getESData(new HashMap<>(Map.of("eventName", "Logon")), Map.of("HOSTID", List.of(1))).length());
    }
}
