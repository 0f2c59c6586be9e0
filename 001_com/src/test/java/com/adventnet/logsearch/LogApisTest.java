/*
 * Starts the DAE standalone service on a temporary home, clears leftover log and correlation
 * indices, indexes three log records and one correlation record, and waits until the three logs
 * are searchable. Most tests only read that data. The last four tests change it, and each expects
 * the hit count the one before left: 3, then 4, 2 and 3. Under JUnit's OrderAnnotation orderer, a
 * test without @Order takes the default order Integer.MAX_VALUE / 2, so those tests run after the
 * Order(1) test and before the last four.
 */
package com.adventnet.logsearch;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainListenableActionFuture;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.search.*;
import com.zoho.za.commons.controller.ESQueryController;
import com.zoho.za.dae.deletion.DeleteFromES;
import com.zoho.za.dae.elastic.BulkResponseHandler;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.search.AggregatesImpl;
import com.zoho.za.dae.search.AggregatesImpl.AggregateTypes;
import com.zoho.za.dae.search.AggregatesResult;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.DAETestHome;

/** The DAE's public log APIs against its started Elasticsearch 5.6: index records, then search, facet, aggregate, delete them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogApisTest {

    private static final String DATABASE = "dae_logapis_test";
    /**
     * Fixed once per run; record times and search windows derive from it. The window NOW - 1 h to
     * NOW + 1 s covers the logs at NOW, NOW - 1000 and NOW - 2000.
     */
    static final long NOW = System.currentTimeMillis();

    @TempDir
    static Path serverHome;
    /**
     * The map of the first record after indexing; the tests read INDEX_NAME and UUID from it, keys
     * the API wrote into it.
     */
    static Map<String, Object> first;

    @BeforeAll
    static void startDaeAndIndex() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        StandaloneService.init();
        Node.getClient().admin().indices().prepareDelete("logs*", "corr*").get(); // the home's Elasticsearch data outlives a run

        LogIndexingAPI api = LogIndexingAPI.getInstance();
        // FORMATID values 10, 20 and 30 are the basis of the aggregate check: min 10, max 30, sum
        // 60, avg 20.
        String[][] logs = {{"alice", "logon", "10"}, {"bob", "logon", "20"}, {"alice", "logoff", "30"}};
        for (int i = 0; i < logs.length; i++) {
            // A HashMap copy, because Map.of is immutable and generateLogUniqueID and indexRecord
            // add keys to the map. Record i is i seconds older than NOW.
            Map<String, Object> log = new HashMap<>(Map.of("USERNAME", logs[i][0], "EVENT", logs[i][1], "FORMATID", Long.parseLong(logs[i][2]), "HOSTNAME", "host1", "TIME", NOW - i * 1000));
            api.generateLogUniqueID(log);
            api.indexRecord(log);
            if (i == 0) first = log;
        }
        // The "$in$" key names the correlation index for NOW, so this record stays out of "logs_*"
        // searches and the expected count is still three.
        api.indexRecord(new HashMap<>(Map.of("USERNAME", "alice", "EVENT", "bruteForce", "TIME", NOW, "$in$", api.getCorrIndexName(NOW))));
        // Indexing is buffered, so the flush comes before polling for hits.
        api.flush();
        refreshUntil(3);
    }

    /**
     * Refreshes all indices and counts "logs_*" hits up to 60 times, 500 ms apart (about 30 s). It
     * returns only on an exact match, so a count above the target fails too, and the failure
     * message reports the actual count.
     */
    static void refreshUntil(long hits) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Node.getClient().admin().indices().prepareRefresh().get();
            if (Node.getClient().prepareSearch("logs_*").setSize(0).get().getHits().getTotalHits() == hits) return;
            Thread.sleep(500);
        }
        fail("not " + hits + " hits: " + Node.getClient().prepareSearch("logs_*").setSize(0).get().getHits().getTotalHits());
    }

    @AfterAll
    static void stop() {
        StandaloneService.destroy();
    }

    @Test
    @Order(1)
    void indexesIntoDailyLogIndex() throws Exception {
        // Runs first (Order 1) and adds SEVERITY to the first record by its index name and UUID.
        // It then polls up to 40 times, 500 ms apart, because the update is visible only after the
        // flush and a refresh.
        assertTrue(first.get("INDEX_NAME").toString().startsWith("logs_"));
        String id = first.get("UUID").toString();
        LogIndexingAPI.updateIndexedRecord(first.get("INDEX_NAME").toString(), "logs", id, Map.of("SEVERITY", "high"));
        LogIndexer.flush();
        List<Map<String, String>> docs = null;
        for (int i = 0; i < 40 && (docs == null || !docs.get(0).containsKey("SEVERITY")); i++) {
            Thread.sleep(500);
            docs = LogSearchAPI.getDocsForUUID(new HashMap<>(Map.of(first.get("INDEX_NAME").toString(), new ArrayList<>(List.of(id)))));
        }
        assertEquals("alice", docs.get(0).get("USERNAME"));
        assertEquals("high", docs.get(0).get("SEVERITY"));
    }

    @Test
    void facetsTopValuesAndTimeline() throws Exception {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Top USERNAME values on host1: alice 2, bob 1. The correlation record has no HOSTNAME, so
        // it is not counted.
        FacetingImpl.FacetHitsResultStorer top = LogSearchAPI.getTopNFacetFieldValues("HOSTNAME:host1", NOW - 3600_000, NOW + 1000, utc, null, "USERNAME", 5);
        assertEquals(List.of("alice", "bob"), top.getStorerKeyList());
        assertEquals(List.of(2, 1), top.getStorerHitsCountList());
        assertEquals(2, LogSearchAPI.getTimeVsHitsValues("EVENT:logon", NOW - 3600_000, NOW + 1000, utc, null, false).getSearchTotal());
        // One hit for alice with the extra arguments, where the log indices hold two of her
        // records.
        assertEquals(1, LogSearchAPI.getTimeVsHitsValues("USERNAME:alice", NOW - 3600_000, NOW + 1000, utc, null, false, null, "correl").getSearchTotal());
        // STARTS_WITH "logo" matches both logon and logoff, so all three logs count.
        String startsWith = new LuceneCriteria(new Constraint[0], new Constraint[0], new Constraint("EVENT", "logo", FilterResult.Condition.STARTS_WITH, null), true).getQueryString();
        assertEquals(3, LogSearchAPI.getTimeFacetResult(startsWith, NOW - 3600_000, NOW + 1000, utc, null, null).getSearchTotal());
        // The test expects a RuntimeException for a bare "*" query in a top-values request.
        assertThrows(RuntimeException.class, () -> LogSearchAPI.getTopNFacetFieldValues("*", NOW - 3600_000, NOW + 1000, utc, null, "USERNAME", 5));
        assertEquals(0, LogSearchAPI.getTimeVsHitsValues("ok", NOW - 3600_000, NOW + 1000, utc, null, false).getSearchTotal()); // a two-letter query
    }

    @Test
    void fetchesEveryRequestedDocument() {
        // The index matches "logs_*", so the finally block deletes it to keep the later counts at
        // three.
        String index = "logs_uuidlookup";
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < 11; i++) { // more than a search's default page of ten
            ids.add("doc" + i);
            Node.getClient().prepareIndex(index, "logs", "doc" + i).setSource(Map.of("USERNAME", "user" + i, "TIME", NOW)).setRefreshPolicy("true").get();
        }
        try {
            // Eleven ids must all come back, not just the first page.
            assertEquals(11, LogSearchAPI.getDocsForUUID(new HashMap<>(Map.of(index, ids))).size());
        } finally {
            Node.getClient().admin().indices().prepareDelete(index).get();
        }
    }

    @Test
    void suggestsFieldValues() {
        // The prefix "AL" is upper case, yet "alice" is expected.
        String json = LogSearchAPI.getFieldValueSuggestion("logs", NOW - 3600_000, NOW + 1000, null, "USERNAME", "AL", 5).toString();
        assertEquals(List.of("alice"), new JSONObject(json).getJSONArray("values").toList());
        // An unknown field yields an empty "values" array, not an error.
        json = LogSearchAPI.getDistinctFieldValues("logs", NOW - 3600_000, NOW + 1000, null, "NOSUCHFIELD", 5).toString();
        assertTrue(new JSONObject(json).getJSONArray("values").isEmpty());
    }

    @Test
    void combinedSearchPagesThroughCache() {
        // With 2 among the criteria, the first page holds two of the three matching records. After
        // the previous batch's stored points are set, the next call returns the one left.
        CombinedCriteria criteria = new CombinedCriteria("USERNAME:alice OR USERNAME:bob", new String[0], null, -1, -1, new long[] {NOW - 3600_000, NOW + 1000}, null, null, 2, true, false);
        criteria.setCacheEnabled(true);
        CombinedResult page1 = new CombinedSearchHandler().getSearchResults(criteria);
        assertEquals(2, page1.getSearchResultList().size());
        criteria.setPrevSearchBatchStoredPoints(new int[] {0, 1});
        assertEquals(1, new CombinedSearchHandler().getSearchResults(criteria).getSearchResultList().size());
    }

    @Test
    void simpleSearchAndAggregates() {
        // Alice's logs are logon at NOW and logoff at NOW - 2000, so the first hit in ascending
        // TIME order is logoff.
        SearchResponse response = new SimpleSearchHandler().getSearchResult(QueryBuilders.termQuery("USERNAME", "alice"), null, new String[] {"logs_*"}, new String[] {"EVENT"}, null, null, 1, 10, "TIME", "ASC");
        assertEquals("logoff", response.getHits().getAt(0).getSource().get("EVENT"));
        AggregatesResult result = new AggregatesImpl("HOSTNAME:host1", NOW - 3600_000, NOW + 1000, "FORMATID", List.of(AggregateTypes.values())).getAggreGateResult();
        // Only the three host1 logs count: min 10, max 30, sum 10 + 20 + 30 = 60, avg 60 / 3 = 20.
        assertEquals(List.of(10.0, 30.0, 60.0, 20.0), List.of(result.getMin(), result.getMax(), result.getSum(), result.getAvg()));
    }

    @Test
    void queryControllerCancelsOldSearches() {
        ESQueryController controller = ESQueryController.getInstance();
        PlainListenableActionFuture<SearchResponse> future = new PlainListenableActionFuture<>(Node.getClient().threadPool()); // not answered yet
        Long id = controller.addQuery("session1", future, "logs_*", true);
        controller.addQuery("session1", Node.getClient().prepareSearch("logs_*").execute(), "kept", false);
        // A cutoff 1 ms in the future. The test expects the pending future from the first addQuery
        // to be cancelled and its id removed from session1's map.
        controller.clearQueryMap("session1", System.currentTimeMillis() + 1);
        assertTrue(future.isCancelled());
        assertFalse(controller.getEsQueryMap().get("session1").containsKey(id));
    }

    @Test
    @Order(Integer.MAX_VALUE - 3)
    void reconnectsAfterHostFailure() throws Exception {
        // Reports a connection failure for node "dae_vm", then waits up to about 30 s while the
        // disconnect is still being processed.
        NodeConnectionHandler.handleConnection("dae_vm", new java.net.ConnectException("connection reset"));
        for (int i = 0; i < 60 && NodeConnectionHandler.processingNodeDisconnectRequest.get(); i++) Thread.sleep(500);
        assertFalse(Elasticsearch.restartingES.get());
        // The reconnect must keep the three indexed logs.
        assertEquals(3, Node.getClient().prepareSearch("logs_*").setSize(0).get().getHits().getTotalHits()); // the next test indexes through the new indexer
    }

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void failedBulkRequestsAreRequeued() throws Exception {
        // A request with the new id "retried" into the first record's index. Once it is queued as
        // failed and resent, the count rises from 3 to 4.
        BulkRequest failed = new BulkRequest().add(new IndexRequest(first.get("INDEX_NAME").toString(), "logs", "retried").source(Map.of("USERNAME", "carol", "TIME", NOW)));
        BulkResponseHandler.addReqToFailedQueue(failed);
        BulkResponseHandler.executeIfNeeded();
        Thread.sleep(1000);
        LogIndexer.flush();
        refreshUntil(4);
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void deletesByQuery() throws Exception {
        // Removes bob's and carol's records, so 4 - 2 = 2 remain, both alice's.
        assertTrue(new DeleteFromES().deleteByQuery(QueryBuilders.termsQuery("USERNAME", "bob", "carol")));
        assertTrue(new DeleteFromES().deleteByQuery(QueryBuilders.termQuery("USERNAME", "nobody"))); // nothing to delete
        refreshUntil(2);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void reindexesUnmappedIndex() throws Exception {
        // Days since the epoch, times 86400 gives the epoch seconds of that UTC midnight. Example:
        // NOW = 1,700,000,000,000 gives 19675 days, so day = 1,699,920,000.
        long day = NOW / 86400_000 * 86400;
        // The document has no TIME, and the index name is outside "logs_*" until it is reindexed.
        Node.getClient().prepareIndex("logsold_" + day, "logs", "old1").setSource(Map.of("USERNAME", "dave")).setRefreshPolicy("true").get();
        assertTrue(ReIndexingUtil.findUnmappedIndices().contains("logsold_" + day));
        ReIndexingUtil.reIndex("logsold_" + day);
        assertFalse(Node.getClient().admin().indices().prepareExists("logsold_" + day).get().isExists());
        // After reIndex, dave's record joins the two alice logs, so three hits are expected.
        refreshUntil(3);
    }
}
