/*
 * Starts the stand-alone DAE in a prepared home and reads its node's transport port. The cluster
 * health API must then report cluster name dae, one node and a status other than red. After
 * destroy, the test polls that port for at most 30 seconds until connections are refused.
 */
package com.zoho.za.dae.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.Socket;
import java.nio.file.Path;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.DAETestHome;

/** The stand-alone DAE from its home (the working folder is target/home/bin): it starts its Elasticsearch 5.6 node and stops it. */
class StandaloneServiceTest {

    private static final String DATABASE = "dae_standalone_test";

    @TempDir
    static Path serverHome;

    @Test
    void startsElasticsearchAnswersAndStops() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);

        StandaloneService.init();
        // The port is read before destroy, because the check afterwards needs it.
        int port = Node.getTcpPort();
        ClusterHealthResponse health = Elasticsearch.getClient().admin().cluster().prepareHealth().get();
        assertEquals("dae", health.getClusterName());
        assertEquals(1, health.getNumberOfNodes());
        assertNotEquals(ClusterHealthStatus.RED, health.getStatus());

        StandaloneService.destroy();
        long deadline = System.currentTimeMillis() + 30000;
        boolean answering = true;
        // Each accepted connection waits 500 ms before the next try; a refused connection ends the
        // loop.
        while (answering && System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                Thread.sleep(500);
            } catch (java.io.IOException closed) {
                answering = false;
            }
        }
        assertFalse(answering, "the Elasticsearch process is stopped with the DAE");
    }
}
