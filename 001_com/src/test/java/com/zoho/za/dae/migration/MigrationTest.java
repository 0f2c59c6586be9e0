/*
 * Builds old Lucene 4.6 indices on disk: a universal index with the MEFast41 codec, a batch index,
 * a correlation index and an empty folder. It then points the DAE at them, starts the DAE, waits
 * for its migration thread, and checks what reached Elasticsearch. Folder names carry the start
 * and end second of a day counted from DAY, and the expected target indices are named from the
 * same bounds. So today's universal index becomes logs_DAY_(DAY+86399) and yesterday's batch index
 * becomes logs_(DAY-86400)_(DAY-1).
 */
package com.zoho.za.dae.migration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.apache.lucene46.codecs.Codec;
import org.apache.lucene46.document.Document;
import org.apache.lucene46.document.StoredField;
import org.apache.lucene46.index.IndexWriter;
import org.apache.lucene46.index.IndexWriterConfig;
import org.apache.lucene46.store.FSDirectory;
import org.apache.lucene46.util.Version;
import org.elasticsearch.action.get.GetResponse;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.DAETestHome;

/** Old Lucene 4.6 indices (universal, batch, correlation; one empty) migrated into Elasticsearch by the DAE's start (LuceneToESManager.manageForAfterPPM). */
class MigrationTest {

    private static final String DATABASE = "dae_migration_test";
    static final long NOW = System.currentTimeMillis();
    /**
     * DAY is the start of the current UTC day in seconds: NOW is divided by 86400000 ms,
     * truncated, then multiplied by 86400. For example, NOW = 172800123456 gives 2000 whole days
     * and DAY = 172800000.
     */
    static final long DAY = NOW / 86400_000 * 86400;

    @TempDir
    static Path serverHome;
    @TempDir
    static Path oldIndices;

    /**
     * Writes a Lucene 4.6 index to the folder. Each String[] holds name/value pairs stored as
     * StoredFields of one document. A null codec keeps the writer's default, and no analyzer is
     * given because nothing is indexed for search.
     */
    static void writeIndex(File folder, Codec codec, String[]... docs) throws Exception {
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_46, null);
        if (codec != null) config.setCodec(codec);
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(folder), config)) {
            for (String[] fields : docs) {
                Document doc = new Document();
                // Steps through the pairs two at a time; an odd-length array would throw on its
                // last name.
                for (int i = 0; i < fields.length; i += 2) doc.add(new StoredField(fields[i], fields[i + 1]));
                writer.addDocument(doc);
            }
        }
    }

    @Test
    void migratesOldLuceneIndicesIntoElasticsearch() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);

        String time = String.valueOf(NOW);
        File univ = oldIndices.resolve("univindexes/hot/univ_" + DAY + "_" + (DAY + 86399)).toFile();
        // MEFast41 is looked up by name, so the codec must be registered for Lucene's codec
        // lookup. The second document has no UUID.
        writeIndex(univ, Codec.forName("MEFast41"), new String[] {"UUID", "u1", "USERNAME", "alice", "EVENT", "logon", "TIME", time},
                new String[] {"USERNAME", "bob", "EVENT", "logoff", "TIME", time});
        File batch = oldIndices.resolve("hot/batch_" + (DAY - 86400) + "_" + (DAY - 1)).toFile();
        // In FIELD, <__> separates a document's logs and <-->, the values of one log; MSGFIELD is
        // split the same way. So alice<-->logon<__>bob<-->logoff yields two logs, and the second
        // becomes id 0_1 with USERNAME bob and EVENT logoff.
        writeIndex(batch, null, new String[] {"HOSTID", "1", "TIME", time, "STARTTIME", time, "FIELD", "alice<-->logon<__>bob<-->logoff", "MSGFIELD", "alice logged on<-->bob logged off"},
                new String[] {"HOSTID", "9", "TIME", time, "FIELD", "carol<-->logon"});
        File correl = oldIndices.resolve("correl/hot/corr_" + DAY + "_" + (DAY + 86399)).toFile();
        writeIndex(correl, null, new String[] {"USERNAME", "alice", "EVENT", "bruteForce", "TIME", time});
        // An empty folder named like a universal index. It counts toward the four indices in
        // total.
        File empty = Files.createDirectories(oldIndices.resolve("univindexes/hot/univ_1_2")).toFile();

        DAEUtils.setOldIndicesPath(oldIndices.toString());
        // The need for migration is checked against the old indices path before the DAE starts.
        assertTrue(LogSearchIndex.isMigrationNeeded());
        StandaloneService.init(); // starts the migration thread
        try {
            Node.getClient().admin().indices().prepareDelete("logs*", "corr*").get();
            // Waits at most 120 × 500 ms = 60 s for the migration to finish.
            for (int i = 0; i < 120 && LuceneToESManager.isMigrationRunning(); i++) Thread.sleep(500);
            assertFalse(LuceneToESManager.isMigrationRunning());
            assertEquals(4, LuceneToESManager.getTotalIndices());
            assertEquals(4, LuceneToESManager.getCompletedIndices());
            LogIndexer.flush();
            String logs = "logs_" + DAY + "_" + (DAY + 86399), batchLogs = "logs_" + (DAY - 86400) + "_" + (DAY - 1);
            // Refreshes every 500 ms for up to 30 s until five documents are searchable: two
            // universal logs, two batch logs from HOSTID 1 and one correlation document.
            for (int i = 0; i < 60 && Node.getClient().prepareSearch("logs_*", "corr_*").setSize(0).get().getHits().getTotalHits() < 5; i++) {
                Thread.sleep(500);
                Node.getClient().admin().indices().prepareRefresh().get();
            }
            assertEquals(5, Node.getClient().prepareSearch("logs_*", "corr_*").setSize(0).get().getHits().getTotalHits());

            // a universal index: one log a document, its UUID as the id, else the document number
            assertEquals("alice", Node.getClient().prepareGet(logs, "logs", "u1").get().getSource().get("USERNAME"));
            assertEquals("bob", Node.getClient().prepareGet(logs, "logs", "1").get().getSource().get("USERNAME"));
            // a batch index: the logs of a document split by the field names of its HOSTID (miglib/fieldNameMap.json); an unknown HOSTID is not sent
            GetResponse second = Node.getClient().prepareGet(batchLogs, "logs", "0_1").get();
            assertEquals(Map.of("HOSTID", "1", "TIME", time, "USERNAME", "bob", "EVENT", "logoff", "MSGFIELD", "bob logged off"), second.getSource());
            assertTrue(Node.getClient().prepareGet(batchLogs, "logs", "0_0").get().isExists());
            assertFalse(Node.getClient().prepareGet(batchLogs, "logs", "1_0").get().isExists());
            assertEquals(1, Node.getClient().prepareSearch("corr_" + DAY + "_" + (DAY + 86399)).setSize(0).get().getHits().getTotalHits());
            // migrated indices are deleted, and so is one that is no Lucene index
            assertFalse(univ.exists() || batch.exists() || correl.exists() || empty.exists());
        } finally {
            StandaloneService.destroy();
        }
    }
}
