package com.zoho.za.dae.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.DAETestHome;

/** The DAE hosted by the app server: the host stand-in (com.adventnet.mfw.Starter, README command) creates and starts DAEService, and stops it on shutdown. */
class HostedDAETest {

    private static final String DATABASE = "dae_hosted_test";

    @TempDir
    static Path serverHome;

    @Test
    void hostStartsDaeServiceAndStopsItOnShutdown() throws Exception {
        Path conf = DAETestHome.prepare(serverHome, DATABASE);
        Files.copy(Path.of("..", "conf", "services.conf"), conf.resolve("services.conf"));
        DBManager.executeINSERTQuery("EventDetails", Map.of("EVENT_ID", 1L, "EVENT_NAME", "LogonActivity", "PARENT_EVENT_ID", 0L));
        DBManager.executeINSERTQuery("EventDetails", Map.of("EVENT_ID", 2L, "EVENT_NAME", "Logon", "PARENT_EVENT_ID", 1L));

        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", "../lib/*" + File.pathSeparator + "../lib/classes", "com.adventnet.mfw.Starter", serverHome.toString())
                .redirectErrorStream(true).start();
        StringBuffer log = new StringBuffer();
        Thread reader = new Thread(() -> {
            try {
                host.getInputStream().transferTo(new java.io.OutputStream() {
                    @Override
                    public void write(int b) {
                        log.append((char) b);
                    }
                });
            } catch (java.io.IOException ended) {
            }
        });
        reader.start();
        try {
            for (int i = 0; i < 240 && !log.toString().contains("Server started") && host.isAlive(); i++) Thread.sleep(500);
            assertTrue(log.toString().contains("Server started: 1 service(s)"), log.toString());
            assertTrue(log.toString().contains("event tree framed with 2 events"), log.toString());
            long esPid = Long.parseLong(Files.readString(Path.of("..", "ES", "temp", "espid.txt")).trim());
            assertTrue(ProcessHandle.of(esPid).map(ProcessHandle::isAlive).orElse(false), "the DAE's Elasticsearch process runs");
            Matcher port = Pattern.compile("clusterName:dae Port=(\\d+)").matcher(log);
            assertTrue(port.find(), log.toString());
            try (Socket answering = new Socket("127.0.0.1", Integer.parseInt(port.group(1)))) {
                assertTrue(answering.isConnected());
            }

            host.destroy(); // SIGTERM: the host's shutdown stops and destroys DAEService, which stops Elasticsearch
            assertEquals(List.of(true), List.of(host.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)));
            boolean answering = true;
            for (int i = 0; i < 60 && answering; i++) {
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port.group(1)))) {
                    Thread.sleep(500);
                } catch (java.io.IOException closed) {
                    answering = false;
                }
            }
            assertFalse(answering, "Elasticsearch stopped with the DAE");
            ProcessHandle.of(esPid).ifPresent(es -> es.onExit().completeOnTimeout(es, 30, java.util.concurrent.TimeUnit.SECONDS).join());
            assertFalse(ProcessHandle.of(esPid).map(ProcessHandle::isAlive).orElse(false), "the Elasticsearch process has ended");
        } finally {
            host.destroyForcibly();
        }
    }
}
