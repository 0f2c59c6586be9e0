/*
 * Indexes three logs into the DAE's Elasticsearch and waits until they are searchable. It then
 * queues their ids and threat values in the secondary store, plus one entry without an id,
 * registers a set-based isMalicious test and a recording callback, and runs one check of the
 * store. The callback records each flagged log's REMOTEHOST with the matched threat value, and the
 * test expects exactly the bad IP and the bad domain.
 */
package com.zoho.za.dae.threat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.data.taxii.MapDBLogCallbackHandler;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.zoho.za.dae.DAETestHome;

/**
 * Logs whose threat check had to wait (primary store busy) go to the secondary MapDB log store; the threat schedule's
 * check (MapDBLogCallbackHandler.checkSecondaryStore) tests them with the registered isMalicious function and hands the
 * malicious ones, read back from the DAE's Elasticsearch, to the registered callback, then empties the store.
 */
class SecondaryLogStoreTest {

    private static final String DATABASE = "threat_logstore_test";
    /**
     * NOW and offsets of 1 s and 2 s give each log a distinct TIME, which is also passed to the
     * store as a string.
     */
    static final long NOW = System.currentTimeMillis();

    @TempDir
    static Path serverHome;

    @BeforeAll
    static void startDae() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        // Deletes the folder holding the log store before the DAE starts, so entries from an
        // earlier run cannot reach the callback.
        FileUtils.deleteDirectory(new File(ThreatConfigInfo.getLogStorePath()).getParentFile());
        StandaloneService.init();
        Node.getClient().admin().indices().prepareDelete("logs*").get(); // the home's Elasticsearch data outlives a run
    }

    @AfterAll
    static void stop() {
        StandaloneService.destroy();
    }

    /**
     * The map must be mutable, because the indexing API sets the UUID that callers read from the
     * returned log.
     */
    private static Map<String, Object> index(String host, long time) throws Exception {
        Map<String, Object> log = new HashMap<>(Map.of("REMOTEHOST", host, "USERNAME", "alice", "TIME", time));
        LogIndexingAPI.getInstance().generateLogUniqueID(log);
        LogIndexingAPI.getInstance().indexRecord(log);
        return log;
    }

    @Test
    void maliciousLogsOfTheSecondaryStoreReachTheCallback() throws Exception {
        Map<String, Object> fromBadIp = index("185.220.101.5", NOW);
        Map<String, Object> fromGoodIp = index("8.8.8.8", NOW - 1000);
        Map<String, Object> toBadDomain = index("bad.example.com", NOW - 2000);
        LogIndexingAPI.getInstance().flush();
        // Refreshes every 500 ms for up to 30 s until all three logs are searchable, since the
        // check reads them back from Elasticsearch.
        for (int i = 0; i < 60 && Node.getClient().prepareSearch("logs_*").setSize(0).get().getHits().getTotalHits() < 3; i++) {
            Thread.sleep(500);
            Node.getClient().admin().indices().prepareRefresh().get();
        }

        ThreatManagementAPI.addLogToSecondaryStore(fromBadIp.get("UUID").toString(), String.valueOf(NOW), "185.220.101.5", null, null);
        ThreatManagementAPI.addLogToSecondaryStore(fromGoodIp.get("UUID").toString(), String.valueOf(NOW - 1000), "8.8.8.8", "good.example.com", null);
        // The set form takes typed values. Only the DOMAIN value is in the malicious set, so the
        // callback gets DOMAIN:bad.example.com and not the IP.
        ThreatManagementAPI.addLogToSecondaryStore(toBadDomain.get("UUID").toString(), String.valueOf(NOW - 2000),
                Set.of(new ThreatSourceValue(ThreatFeedType.DOMAIN, "bad.example.com"), new ThreatSourceValue(ThreatFeedType.IP, "10.0.0.1")));
        ThreatManagementAPI.addLogToSecondaryStore(null, String.valueOf(NOW), "185.220.101.5", null, null); // no document: ignored

        Set<String> malicious = Set.of("185.220.101.5", "bad.example.com");
        Map<String, String> flagged = new ConcurrentHashMap<>();
        // isMalicious tests each source's threatValue. The callback receives the log read back and
        // the matched pair, and the map keeps the last pair for each REMOTEHOST.
        ThreatManagementAPI.tryRegisterMaliciousLogCallback(source -> malicious.contains(source.threatValue),
                (log, pair) -> flagged.put((String) log.get("REMOTEHOST"), pair.threatSourceValue.toString()));
        MapDBLogCallbackHandler.checkSecondaryStore(); // as ThreatScheduleExecutorServiceAPI's schedule does
        assertEquals(Map.of("185.220.101.5", "IP:185.220.101.5", "bad.example.com", "DOMAIN:bad.example.com"), flagged);
    }
}
