/*
 * Runs DBManager's table-name and JSON-criteria calls against a PostgreSQL database that
 * DAETestHome drops and configures once for the class. Rows go in singly and by batch, are read
 * back with equality, pattern and comparator criteria, updated through both update forms and
 * deleted. Each criteria entry is a JSON object of column, value and a numeric condition. The two
 * tests write to different tables, so they hold in either order.
 */
package com.zoho.za.dae.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.zoho.za.dae.DAETestHome;

/** The DAE's DBManager against the local PostgreSQL, on a database created from the DAE's schema at a cold start. */
class DBManagerTest {

    /**
     * A database of this class's own, so rows from other test classes never reach these
     * assertions.
     */
    private static final String DATABASE = "dae_dbmanager_test";

    @TempDir
    static Path serverHome;

    /**
     * Must run before any DBManager call, since prepare sets server.home and writes the conf that
     * names this database.
     */
    @BeforeAll
    static void coldStart() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
    }

    /**
     * Wraps one criterion in a one-element array; the comparator test takes the object back out
     * with getJSONObject(0) to join two criteria in one array.
     */
    private static JSONArray criteria(String column, Object value, int condition) {
        return new JSONArray().put(new JSONObject().put("column", column).put("value", value).put("condition", condition));
    }

    @Test
    void insertsSelectsUpdatesAndDeletesByTableNameAndJsonCriteria() throws Exception {
        // ADSProductParams starts empty, which the final row count of 2 relies on.
        assertTrue(DBManager.isEmpty("ADSProductParams"));
        assertFalse(DBManager.isEmpty("ThreatAnalyticsServers"), "the schema's seed rows are in place after the cold start");

        Map<String, Object> param = new HashMap<>();
        param.put("PARAM_NAME", "DAE_HOME");
        param.put("PARAM_VALUE", "/opt/dae");
        DBManager.executeINSERTQuery("ADSProductParams", param);
        Set<Map<String, Object>> batch = new LinkedHashSet<>();
        for (String name : new String[] {"ES_PORT", "ES_HOST"}) {
            Map<String, Object> row = new HashMap<>();
            row.put("PARAM_NAME", name);
            row.put("PARAM_VALUE", name.toLowerCase());
            batch.add(row);
        }
        // Two more rows, so the table now holds DAE_HOME, ES_PORT and ES_HOST.
        DBManager.executeBatchINSERTQuery("ADSProductParams", batch);

        String[] columns = {"PARAM_NAME", "PARAM_VALUE"};
        assertEquals("/opt/dae", DBManager.getSingleStringResult("ADSProductParams", columns,
                criteria("PARAM_NAME", "DAE_HOME", 0), null, "PARAM_VALUE"));
        // Condition 2 with ES_* picks ES_PORT and ES_HOST but not DAE_HOME, hence the count of 2.
        JSONArray esParams = DBManager.getAllRows("ADSProductParams", columns, criteria("PARAM_NAME", "ES_*", 2), null);
        assertEquals(2, esParams.length());

        // The single column-and-value form; the next update passes a column-to-value map instead,
        // and both are read back below.
        DBManager.executeUPDATEQuery("ADSProductParams", criteria("PARAM_NAME", "ES_PORT", 0), "PARAM_VALUE", "9300");
        Map<String, Object> values = new HashMap<>();
        values.put("PARAM_VALUE", "127.0.0.1");
        DBManager.executeUPDATEQuery("ADSProductParams", criteria("PARAM_NAME", "ES_HOST", 0), values);
        assertEquals("9300", DBManager.getSingleResult("ADSProductParams", columns, criteria("PARAM_NAME", "ES_PORT", 0), null, "PARAM_VALUE"));
        assertEquals("127.0.0.1", DBManager.getSingleResult("ADSProductParams", columns, criteria("PARAM_NAME", "ES_HOST", 0), null, "PARAM_VALUE"));
        // DAE_HOME is unchanged, so each update touched only the row its criteria named.
        assertEquals("/opt/dae", DBManager.getSingleResult("ADSProductParams", columns, criteria("PARAM_NAME", "DAE_HOME", 0), null, "PARAM_VALUE"));

        Map<String, Object> which = new HashMap<>();
        which.put("PARAM_NAME", "ES_PORT");
        // Here the criteria come from formCriteriaMap over a column-to-value map instead of the
        // criteria helper.
        DBManager.executeDELETEQuery("ADSProductParams", DBManager.formCriteriaMap(which));
        // getSingleResult yields null when no row matches.
        assertNull(DBManager.getSingleResult("ADSProductParams", columns, criteria("PARAM_NAME", "ES_PORT", 0), null, "PARAM_VALUE"));
        // Null criteria read the whole table: three rows less the deleted one.
        assertEquals(2, DBManager.getAllRows("ADSProductParams", columns, null, null).length());
    }

    @Test
    void generatesIdsAndCombinesComparatorCriteria() throws Exception {
        Set<Map<String, Object>> feeds = new LinkedHashSet<>();
        for (long time : new long[] {100L, 200L, 300L}) {
            Map<String, Object> feed = new HashMap<>();
            feed.put("NAME", "feed-" + time);
            feed.put("LAST_POLL_TIME", time);
            // Only feed-300 is disabled, so the enabled criterion below sets it apart.
            feed.put("IS_FEED_ENABLED", time != 300L);
            feeds.add(feed);
        }
        // No FEEDS_ID is given; the table fills it in, and one is read back below.
        DBManager.executeBatchINSERTQuery("ThreatFeeds", feeds);

        String[] columns = {"FEEDS_ID", "NAME", "LAST_POLL_TIME"};
        // Both criteria must hold: feed-100 is enabled yet not found, so condition 4 with 200
        // rejects a time of 100, and feed-300 fails the enabled check, which leaves feed-200.
        JSONArray recentEnabled = new JSONArray()
                .put(criteria("LAST_POLL_TIME", 200L, 4).getJSONObject(0))
                .put(criteria("IS_FEED_ENABLED", true, 0).getJSONObject(0));
        JSONArray found = DBManager.getAllRows("ThreatFeeds", columns, recentEnabled, null);
        assertEquals(1, found.length());
        assertEquals("feed-200", found.getJSONObject(0).getString("NAME"));

        Object id = DBManager.getSingleResult("ThreatFeeds", columns, criteria("NAME", "feed-100", 0), null, "FEEDS_ID");
        assertTrue(id instanceof Long, "generated ids come back as Long");
        // Condition 7 with 300 yields feed-100 and feed-200 but not feed-300.
        JSONArray older = DBManager.getAllRows("ThreatFeeds", columns, criteria("LAST_POLL_TIME", 300L, 7), null);
        // Row order is not fixed, so the names are checked by membership.
        List<Object> names = Arrays.asList(older.getJSONObject(0).get("NAME"), older.getJSONObject(1).get("NAME"));
        assertTrue(names.contains("feed-100") && names.contains("feed-200") && older.length() == 2);
    }
}
