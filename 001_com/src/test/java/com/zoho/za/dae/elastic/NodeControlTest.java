/*
 * Starts a standalone DAE on a temporary home and drives its Elasticsearch node through an ordered
 * life cycle: status and recovery, closing and reopening log indices, dynamic index settings, the
 * generated config, two kinds of restart, deleting one product's indices, and stop. The tests
 * share the running node and the single logs_1 document indexed at start, so the @Order values
 * must be kept. Later tests expect the node up and earlier settings applied, and the last one
 * stops the node.
 */
package com.zoho.za.dae.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.DAETestHome;

/** The DAE's control of its Elasticsearch node: status, indices closed and opened, dynamic settings, config, restarts, a product's indices deleted, stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeControlTest {

    private static final String DATABASE = "dae_nodecontrol_test";

    @TempDir
    static Path serverHome;

    @BeforeAll
    static void startDae() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        StandaloneService.init();
        // Clears log and correlation indices a previous run may have left in the cluster, so
        // logs_1 starts with exactly one document.
        Node.getClient().admin().indices().prepareDelete("logs*", "corr*").get();
        // A refresh policy of true makes the document searchable at once, which the hit count
        // after the restarts relies on.
        Node.getClient().prepareIndex("logs_1", "logs", "a").setSource(Map.of("USERNAME", "alice")).setRefreshPolicy("true").get();
    }

    private static IndexMetaData.State state(String index) {
        // The state is read from the cluster metadata rather than by a search, which would fail on
        // a closed index.
        return Node.getClient().admin().cluster().prepareState().get().getState().getMetaData().index(index).getState();
    }

    @Test
    @Order(1)
    void runningNodeIsSeenAndRecovered() throws Exception {
        assertTrue(Elasticsearch.checkESStatus());
        ElasticUtils.waitForESRecovery(); // the poll that LogIndexer.init started
        assertTrue(ElasticUtils.isESRecoveryDone());
        assertNotNull(Elasticsearch.getElasticsearchPID(Elasticsearch.getConfiguration()));
    }

    @Test
    @Order(2)
    void logIndicesAreClosedAndOpenedAgain() {
        Elasticsearch.flushShards();
        assertTrue(Elasticsearch.closeIndices());
        // The index's state is checked after each step, not just the boolean results.
        assertEquals(IndexMetaData.State.CLOSE, state("logs_1"));
        assertTrue(Elasticsearch.openIndices());
        assertEquals(IndexMetaData.State.OPEN, state("logs_1"));
    }

    @Test
    @Order(3)
    void dynamicSettingsAreAppliedAndABadOneFails() throws Exception {
        assertEquals("Success", UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexMaxWindowResult, "20000", "logs_1").getString("Status"));
        // The name is added to the exclude list and only reaches the index when
        // applyRoutingAllocationExcludeSetting runs.
        UpdateDynamicSettings.addNodeTobeExcluded("lostnode", true);
        assertEquals("Success", UpdateDynamicSettings.applyRoutingAllocationExcludeSetting().getString("Status"));
        var settings = Node.getClient().admin().indices().prepareGetSettings("logs_1").get();
        assertEquals("20000", settings.getSetting("logs_1", UpdateDynamicSettings.indexMaxWindowResult));
        assertEquals("lostnode", settings.getSetting("logs_1", UpdateDynamicSettings.indexRoutingAllocationExclude));
        // The excluded name belongs to no node in the cluster.
        UpdateDynamicSettings.removeUnknownExcludeNodes();
        assertEquals("Success", UpdateDynamicSettings.loadDynamicSettings().getString("Status"));
        // An unknown key is reported as Failed in the Status field instead of being thrown.
        assertEquals("Failed", UpdateDynamicSettings.updateSettings("index.no_such_setting", "1", "logs_1").getString("Status"));
    }

    @Test
    @Order(4)
    void theReplicaCountIsReadAndNotAppliedAsAnIndexSetting() throws Exception {
        PrintStream stderr = System.err; // where updateSettings prints a refused setting
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is swapped only around the load and restored in finally, so a failure cannot
        // leave the capture in place for later tests.
        System.setErr(new PrintStream(printed, true));
        try {
            UpdateDynamicSettings.loadDynamicSettings(); // the start's step that applies the dynamic rows of ESClusterSettings
        } finally {
            System.setErr(stderr);
        }
        // The printed output is the message, so an unexpected refusal shows what was printed.
        assertFalse(printed.toString().contains("unknown setting [index.replica]"), printed.toString());
        assertTrue(UpdateDynamicSettings.updateSuperIndexTemplate()); // the templates get the replica count of ESClusterSettings
        // The replica count is checked on the stored logs_indices_template, the first template the
        // lookup returns.
        assertEquals("0", Node.getClient().admin().indices().prepareGetTemplates("logs_indices_template").get().getIndexTemplates().get(0).settings().get("index.number_of_replicas"));
    }

    @Test
    @Order(5)
    void configIsWrittenWithTheNodesPort() throws Exception {
        assertTrue(Elasticsearch.updateElasticConfig());
        String yml = Files.readString(Path.of(DAEUtils.elasticsearchYMLFilePath));
        // The node's transport port must appear in the written elasticsearch.yml.
        assertTrue(yml.contains(String.valueOf(Elasticsearch.getConfiguration().getTcpport())), yml);
    }

    @Test
    @Order(6)
    void restartsBringANewProcessThatAnswers() throws Exception {
        String pid = Elasticsearch.getElasticsearchPID(Elasticsearch.getConfiguration());
        // Each restart must yield a different PID, which shows a new process was started rather
        // than the old one reused.
        assertEquals("Success", Elasticsearch.restartES().getString("Status"));
        String restarted = Elasticsearch.getElasticsearchPID(Elasticsearch.getConfiguration());
        assertNotEquals(pid, restarted);
        // The test waits for yellow health so the shard is allocated before the restart-wrapper
        // step and the search.
        assertNotEquals(ClusterHealthStatus.RED, Node.getClient().admin().cluster().prepareHealth().setWaitForYellowStatus().get().getStatus());
        assertEquals("Success", Elasticsearch.restartWrapper(true, false).getString("Status"));
        assertNotEquals(restarted, Elasticsearch.getElasticsearchPID(Elasticsearch.getConfiguration()));
        Node.getClient().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        // The document indexed in startDae must survive both restarts.
        assertEquals(1, Node.getClient().prepareSearch("logs_1").setSize(0).get().getHits().getTotalHits());
    }

    @Test
    @Order(7)
    void deletingTheProductsIndicesKeepsAnotherProducts() {
        // the UEBA's index as the DAE's template makes it (its shards on the UEBA's nodes), and another product's
        Node.getClient().admin().indices().prepareCreate("logs_2").setSettings(Settings.builder().put("index.routing.allocation.require.ueba", "true")).get();
        // The second index requires the ela attribute and not ueba. ActiveShardCount.NONE lets the
        // create return without waiting for its shard to be allocated.
        Node.getClient().admin().indices().prepareCreate("logs_3").setSettings(Settings.builder().put("index.routing.allocation.require.ueba", "false")
                .put("index.routing.allocation.require.ela", "true")).setWaitForActiveShards(ActiveShardCount.NONE).get();
        // Only the index whose allocation requires ueba=true is removed.
        assertTrue(ESClusterUtil.deleteIndices("Log360 UEBA"));
        assertFalse(Node.getClient().admin().indices().prepareExists("logs_2").get().isExists());
        assertTrue(Node.getClient().admin().indices().prepareExists("logs_3").get().isExists());
        // logs_3 is deleted here because the product deletion keeps it.
        Node.getClient().admin().indices().prepareDelete("logs_3").get();
    }

    @Test
    @Order(8)
    void stopEndsTheProcess() {
        StandaloneService.destroy(); // Node.destroy closes the client, then stopES deletes the wrapper's anchor file
        // After destroy the status check with false reports true, while isESRunnig reports the
        // process as gone.
        assertTrue(Elasticsearch.checkESStatus(false));
        assertFalse(Elasticsearch.isESRunnig());
    }
}
