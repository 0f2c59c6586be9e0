package com.zoho.za.dae.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.DAETestHome;

/** Archiving: an old log index snapshotted, packed with 7-Zip, unpacked and restored again; old archives deleted. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArchiveTest {

    private static final String DATABASE = "dae_archive_test";
    /**
     * Ten days back is older than the archiveTime of 5 set below, so this index gets archived.
     */
    static final long TEN_DAYS_AGO = System.currentTimeMillis() - 10 * 86400_000L;
    static String INDEX;

    @TempDir
    static Path serverHome;

    @BeforeAll
    static void startDae() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        System.setProperty("server.dir", Path.of("..").toAbsolutePath().normalize().toString()); // tools/archiver/7za
        StandaloneService.init();
        // the product's setting that a restore gives the index (ArchiveManager reads it when it loads)
        DBManager.executeINSERTQuery("ESClusterSettings", Map.<String, Object>of("SETTING_NAME", "index.max_result_window", "VALUE", "100000", "IS_DYNAMIC", true));
        Node.getClient().admin().indices().prepareDelete("logs*", "corr*").get();
        // Removes archives from earlier runs so the checks see only this run's file. The folder
        // must exist, or listFiles gives null.
        for (File old : ArchiveManager.getArchiveFolder().listFiles()) old.delete();
        Map<String, Object> log = new HashMap<>(Map.of("USERNAME", "alice", "TIME", TEN_DAYS_AGO));
        LogIndexingAPI.getInstance().generateLogUniqueID(log);
        LogIndexingAPI.getInstance().indexRecord(log); // into the DAE's daily index of ten days ago
        LogIndexingAPI.getInstance().flush();
        // indexRecord puts the name of the daily index it chose into the map.
        INDEX = (String) log.get("INDEX_NAME");
        // Waits up to 30 s for the index to exist and hold the one log. It refreshes only once the
        // index exists, as refreshing a missing index fails.
        for (int i = 0; i < 60 && !(exists(INDEX) && Node.getClient().prepareSearch(INDEX).setSize(0).get().getHits().getTotalHits() == 1); i++) {
            Thread.sleep(500);
            if (exists(INDEX)) Node.getClient().admin().indices().prepareRefresh(INDEX).get();
        }
        // The archive age is set only after indexing, so the index is not archived while it is
        // filled.
        DBManager.executeINSERTQuery("IndexConfigurations", Map.<String, Object>of("CONF_NAME", "archiveTime", "CONF_VALUE", "5"));
    }

    @AfterAll
    static void stopDae() {
        StandaloneService.destroy();
    }

    private static boolean exists(String index) {
        return Node.getClient().admin().indices().prepareExists(index).get().isExists();
    }

    /**
     * The tests run in order and share INDEX: 2 restores the zip made by 1, and 3 deletes what 2
     * restored.
     */
    @Test
    @Order(1)
    void executeTaskArchivesIndicesOlderThanTheArchiveTime() throws Exception {
        new ArchiveManager().executeTask(null);
        File zip = new File(ArchiveManager.getArchiveFolder(), INDEX + ArchiveManager.INDEX_ARCHIVE_SUFFIX);
        // executeTask returns before packing ends, so this polls for up to 30 s until the index is
        // gone.
        for (int i = 0; i < 60 && exists(INDEX); i++) Thread.sleep(500); // packed and cleaned up in the background
        assertFalse(exists(INDEX));
        assertTrue(zip.length() > 0);
        assertTrue(ArchiveManager.getArchivedIndicesSet("logs_").contains(INDEX));
    }

    @Test
    @Order(2)
    void unArchiveIndicesUnpacksAndRestoresTheIndex() throws Exception {
        // on Linux it runs 7-Zip as "sudo -u elasticsearch" (.ci/run adds that user), the node's own user in the product, whose
        // snapshot folders are its own: here the node runs as root, so the index's folder is given to that user
        Path repo = Files.createDirectories(Path.of("..", "ES", "repo", INDEX));
        // Throws if the system has no "elasticsearch" user.
        Files.setOwner(repo, repo.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("elasticsearch"));
        ArchiveManager.unArchiveIndices(INDEX);
        var health = Node.getClient().admin().cluster().prepareHealth(INDEX).setWaitForYellowStatus().get();
        assertFalse(health.isTimedOut(), () -> Node.getClient().admin().cluster().prepareAllocationExplain().get().getExplanation().toString());
        assertEquals(1, Node.getClient().prepareSearch(INDEX).setSize(0).get().getHits().getTotalHits());
    }

    @Test
    @Order(3)
    void deleteOldIndicesDeletesIndexAndArchive() {
        // With 5 days the ten-day-old index is past the limit, so both the restored index and its
        // archive go.
        ArchiveManager.deleteOldIndices(5);
        assertFalse(exists(INDEX));
        assertFalse(new File(ArchiveManager.getArchiveFolder(), INDEX + ArchiveManager.INDEX_ARCHIVE_SUFFIX).exists());
    }
}
