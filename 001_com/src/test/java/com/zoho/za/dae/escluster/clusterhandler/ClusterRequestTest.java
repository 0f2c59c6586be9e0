package com.zoho.za.dae.escluster.clusterhandler;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.DAETestHome;

/**
 * Cluster-management requests over SSH: the "remote" host is this machine's OpenSSH server, started here on
 * 127.0.0.2 (the code refuses this machine's own address) with a test user whose home holds the added node. The DAE
 * runs with its node; an added node is a second Elasticsearch 5.6 node from the ES home that the code copies there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterRequestTest {

    private static final String DATABASE = "dae_cluster_test";
    private static final String USER = "daetest";
    private static final String PASSWORD = "daepass";
    private static final String HOST = "127.0.0.2";
    /**
     * The node name the tests expect the cluster to report for a node added on HOST; joined() and
     * port() compare against it exactly.
     */
    private static final String NODE = "ueba-" + HOST;
    /**
     * The node is laid out under the test user's home. Requests send this path with a trailing
     * slash, and stopSshd reads the node's pid file from here.
     */
    private static final Path NODE_DIRECTORY = Path.of("/home", USER, "dae-node");

    @TempDir
    static Path serverHome;
    static Process sshd;

    /**
     * Runs a command sharing the test's stdin, stdout and stderr, and blocks until it exits. It
     * returns the exit code so setup can assert success as 0.
     */
    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @BeforeAll
    static void startSshd() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);

        // useradd runs only when id finds no such user, so reruns on the same machine reuse the
        // account. The -M flag creates no home; the install step below provides one.
        if (run("id", USER) != 0) {
            assertEquals(0, run("useradd", "-M", "-s", "/bin/sh", USER));
        }
        // The password is reset on every run so it always matches PASSWORD, which every request
        // sends.
        assertEquals(0, run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd"));
        Files.createDirectories(Path.of("/run/sshd"));
        Path key = serverHome.resolve("ssh_host_key"); // JSch 0.1.55 signs in with ECDSA host keys, not Ed25519
        assertEquals(0, run("ssh-keygen", "-q", "-t", "ecdsa", "-b", "256", "-N", "", "-f", key.toString()));
        // A free port is found by binding port 0 and closing the socket at once, so sshd can bind
        // the same number just after.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path config = serverHome.resolve("sshd_config");
        // Password login is on and PAM is off, so sshd checks the password set by chpasswd. The
        // sftp subsystem is served inside sshd itself.
        Files.writeString(config, "Port " + port + "\nListenAddress 127.0.0.2\nHostKey " + key + "\nPidFile " + serverHome.resolve("sshd.pid")
                + "\nPasswordAuthentication yes\nUsePAM no\nSubsystem sftp internal-sftp\n");
        // -D keeps sshd in the foreground, so the Process handle stays valid for destroy() in
        // stopSshd. -e sends its log to stderr, which is merged into sshd.log.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.toString()).redirectErrorStream(true)
                .redirectOutput(serverHome.resolve("sshd.log").toFile()).start();
        // Waits at most 50 × 100 ms = 5 s for sshd to accept a connection. If it never does, setup
        // goes on and the first request fails instead.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.2", port)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        // The port is set before the DAE starts, since sshd does not listen on the default SSH
        // port.
        System.setProperty("ssh.port", String.valueOf(port));
        // the "remote" machine: the test user's home, where the node is laid out
        assertEquals(0, run("rm", "-rf", NODE_DIRECTORY.toString()));
        // install -d creates the user's home owned by USER, so the SSH session can create dae-node
        // inside it.
        assertEquals(0, run("install", "-d", "-o", USER, "-g", USER, NODE_DIRECTORY.getParent().toString()));
        StandaloneService.init();
    }

    @AfterAll
    static void stopSshd() throws Exception {
        Path pid = NODE_DIRECTORY.resolve("ES/temp/espid.txt"); // an added node still running after a failure
        if (Files.exists(pid)) run("kill", Files.readString(pid).trim());
        StandaloneService.destroy();
        // sshd is null when setup failed before starting it.
        if (sshd != null) sshd.destroy();
    }

    /**
     * The default transport port 19321 is the one restartAndEditConfiguration expects before it
     * moves the node to 19322.
     */
    private static JSONObject act(String action, String host) throws Exception {
        return act(action, host, "19321");
    }

    /**
     * Builds a full node request: the same credentials and LINUX OS for every action, product id
     * 1, the node folder with a trailing slash, and the transport port as a string.
     */
    private static JSONObject act(String action, String host, String tcpPort) throws Exception {
        return RequestHandler.validateRequest(new JSONObject().put("ACTION", action).put("PRODUCT_ID", "1").put("HOSTNAME", host)
                .put("USERNAME", USER).put("PASSWORD", PASSWORD).put("OS", "LINUX").put("DIRECTORY", NODE_DIRECTORY + "/")
                .put("TCPPORT", tcpPort));
    }

    /**
     * Asks the cluster for node info and returns the transport port of the node named NODE. It
     * returns -1 while that node is absent, so the port() == 19322 wait keeps polling.
     */
    private static int port() {
        for (var node : Node.getClient().admin().cluster().prepareNodesInfo().get().getNodes())
            if (NODE.equals(node.getNode().getName())) return node.getNode().getAddress().getPort();
        return -1;
    }

    /**
     * Looks for NODE among the NODENAME entries of the live node details, fetching those details
     * again on each pass of the loop.
     */
    private static boolean joined() {
        for (int i = 0; i < ESNodeDetails.getLiveNodeDetails().length(); i++)
            if (NODE.equals(ESNodeDetails.getLiveNodeDetails().getJSONObject(i).getString("NODENAME"))) return true;
        return false;
    }

    /**
     * Polls the condition up to 180 times at 500 ms, about 90 s. On each miss it fails at once if
     * the STATUS contains failed; a missing row turns into the string null, which passes. After
     * the loop it asserts the condition and puts the table rows in the message.
     */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 180 && !condition.getAsBoolean(); i++) {
            assertFalse(String.valueOf(status()).contains("failed"), what + ": " + status());
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean(), what + "; node row: " + DBManager.getAllRows("ESNodesDetails", new String[] {"NODE_NAME", "STATUS"}, null, null));
    }

    /**
     * Returns the STATUS of the first ESNodesDetails row only, or null when the table is empty.
     */
    private static String status() throws Exception {
        var rows = DBManager.getAllRows("ESNodesDetails", new String[] {"NODE_NAME", "STATUS"}, null, null);
        return rows.length() == 0 ? null : rows.getJSONObject(0).getString("STATUS");
    }

    /**
     * A VERIFYCREDENTIALS request carries only host, user, password and OS, with no DIRECTORY or
     * TCPPORT.
     */
    private static JSONObject request(String host, String password) throws Exception {
        return RequestHandler.validateRequest(new JSONObject().put("ACTION", "VERIFYCREDENTIALS").put("PRODUCT_ID", "1")
                .put("HOSTNAME", host).put("USERNAME", USER).put("PASSWORD", password).put("OS", "LINUX"));
    }

    @Test
    @Order(1)
    void verifyCredentialsSignsInOverSsh() throws Exception {
        JSONObject answer = request("127.0.0.2", PASSWORD);
        assertEquals("Success", answer.getString("Status"), answer.toString());
        assertEquals("ads.admin.serchenginemgmt.display.credentials_verified", answer.getString("Message"));
    }

    @Test
    void aWrongPasswordFailsAuthentication() throws Exception {
        JSONObject answer = request("127.0.0.2", "wrong");
        assertEquals("Failed", answer.getString("Status"));
        assertEquals("ads.admin.serchenginemgmt.display.failed_authenticationfailed", answer.getString("Message"));
    }

    @Test
    void thisMachinesOwnAddressIsRefused() throws Exception {
        // Only the message is checked here, not the Status.
        assertEquals("ads.admin.serchenginemgmt.display.enterhost_notLocalhost", request("127.0.0.1", PASSWORD).getString("Message"));
    }

    @Test
    @Order(2)
    void addNodeCopiesTheEsHomeAndJoinsTheCluster() throws Exception {
        // ADDNODE only starts the work: the answer is the initiated key, and the join is awaited
        // afterwards.
        JSONObject answer = act("ADDNODE", HOST);
        assertEquals("ads.admin.serchenginemgmt.display.initiated", answer.getString("Message"), answer.toString());
        await(NODE + " joins", ClusterRequestTest::joined);
        assertTrue(Files.isRegularFile(NODE_DIRECTORY.resolve("ES/config/elasticsearch.yml")));
        assertEquals(USER, Files.getOwner(NODE_DIRECTORY.resolve("ES/data")).getName());
        // Even after the join, the row still holds the waiting-for-node-to-be-live status key.
        assertEquals("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive", status());
        // A second ADDNODE for the same host is refused while its row exists. The local-address
        // refusal is checked here again, this time with a full node request.
        assertEquals("ads.admin.serchenginemgmt.display.failed.hostAlreadyAdded", act("ADDNODE", HOST).getString("Message"));
        assertEquals("ads.admin.serchenginemgmt.display.enterhost_notLocalhost", act("ADDNODE", "127.0.0.1").getString("Message"));
    }

    @Test
    @Order(3)
    void stopAndStartServer() throws Exception {
        assertEquals("Success", act("STOPSERVER", HOST).getString("Status"));
        await(NODE + " leaves", () -> !joined());
        // status() declares Exception, which a BooleanSupplier cannot throw, so the lambda counts
        // an exception as not yet.
        await("stopped", () -> { try { return "ads.admin.serchenginemgmt.display.loading_waitingfornodetostop".equals(status()); } catch (Exception e) { return false; } });
        assertEquals("Success", act("STARTSERVER", HOST).getString("Status"));
        await(NODE + " joins again", ClusterRequestTest::joined);
        assertEquals("Failed", act("STOPSERVER", "127.0.0.3").getString("Status"));
    }

    @Test
    @Order(4)
    void restartAndEditConfiguration() throws Exception {
        // A restart is detected when this file's content differs from the pid read here, not by
        // the node leaving the cluster.
        Path pidFile = NODE_DIRECTORY.resolve("ES/temp/espid.txt");
        String pid = Files.readString(pidFile);
        assertEquals("Success", act("RESTART", HOST).getString("Status"));
        await("a new process", () -> { try { return Files.exists(pidFile) && !Files.readString(pidFile).equals(pid); } catch (Exception e) { return false; } });
        await(NODE + " joins after the restart", ClusterRequestTest::joined);
        // The node still listens on the 19321 given at ADDNODE.
        assertEquals(19321, port());
        JSONObject answer = act("EDITCONFIGURATION", HOST, "19322"); // a new transport port: config rebuilt, node restarted
        assertEquals("Success", answer.getString("Status"), answer.toString());
        await(NODE + " on port 19322", () -> port() == 19322);
        // The new port is also stored, as a string, in the first ESNodesDetails row.
        assertEquals("19322", DBManager.getAllRows("ESNodesDetails", new String[] {"TCP_PORT"}, null, null).getJSONObject(0).getString("TCP_PORT"));
    }

    @Test
    @Order(5)
    void deleteNodeStopsItAndRemovesItsFiles() throws Exception {
        assertEquals("Success", act("DELETENODE", HOST).getString("Status"));
        await(NODE + " leaves", () -> !joined());
        // Deletion is complete once the row is gone (status() is null) and the ES folder under
        // NODE_DIRECTORY no longer exists.
        await("row and files removed", () -> { try { return status() == null && !Files.exists(NODE_DIRECTORY.resolve("ES")); } catch (Exception e) { return false; } });
    }
}
