package com.zoho.za.dae.escluster.clusterhandler;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cluster-management requests checked over SSH: the "remote" host is this machine's OpenSSH server, started here on
 * 127.0.0.2 (the code refuses this machine's own address) with a test user.
 */
class ClusterRequestTest {

    private static final String DATABASE = "dae_cluster_test";
    private static final String USER = "daetest";
    private static final String PASSWORD = "daepass";

    @TempDir
    static Path serverHome;
    static Process sshd;

    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @BeforeAll
    static void startSshd() throws Exception {
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = admin.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
        }
        Path conf = Files.createDirectories(serverHome.resolve("conf"));
        Files.writeString(conf.resolve("database_params.conf"), "url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE + "\n");
        Files.copy(Path.of("..", "conf", "product.conf"), conf.resolve("product.conf"));
        System.setProperty("server.home", serverHome.toString());

        if (run("id", USER) != 0) {
            assertEquals(0, run("useradd", "-M", "-s", "/bin/sh", USER));
        }
        assertEquals(0, run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd"));
        Files.createDirectories(Path.of("/run/sshd"));
        Path key = serverHome.resolve("ssh_host_key"); // JSch 0.1.55 signs in with ECDSA host keys, not Ed25519
        assertEquals(0, run("ssh-keygen", "-q", "-t", "ecdsa", "-b", "256", "-N", "", "-f", key.toString()));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path config = serverHome.resolve("sshd_config");
        Files.writeString(config, "Port " + port + "\nListenAddress 127.0.0.2\nHostKey " + key + "\nPidFile " + serverHome.resolve("sshd.pid")
                + "\nPasswordAuthentication yes\nUsePAM no\n");
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.toString()).redirectErrorStream(true)
                .redirectOutput(serverHome.resolve("sshd.log").toFile()).start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.2", port)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        System.setProperty("ssh.port", String.valueOf(port));
    }

    @AfterAll
    static void stopSshd() {
        if (sshd != null) sshd.destroy();
    }

    private static JSONObject request(String host, String password) throws Exception {
        return RequestHandler.validateRequest(new JSONObject().put("ACTION", "VERIFYCREDENTIALS").put("PRODUCT_ID", "1")
                .put("HOSTNAME", host).put("USERNAME", USER).put("PASSWORD", password).put("OS", "LINUX"));
    }

    @Test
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
        assertEquals("ads.admin.serchenginemgmt.display.enterhost_notLocalhost", request("127.0.0.1", PASSWORD).getString("Message"));
    }
}
