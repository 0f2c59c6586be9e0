/*
 * Runs the DAE inside a separate JVM started the way the app server host is started, and watches
 * that JVM's output for startup lines. The first test checks three things: the host starts
 * DAEService and builds the event tree, the Elasticsearch process named in espid.txt is alive, and
 * its transport port accepts connections. It then checks that a SIGTERM ends both. The second test
 * adds ThreatLookups as a second service and starts the host twice over one threat store. Only the
 * first run polls a TAXII feed, and both runs must find the polled IP and not the unknown one.
 */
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

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.ThreatManagementAPI;
import com.zoho.za.dae.DAETestHome;
import taxii.standin.TAXIIServer;

/** The DAE hosted by the app server: the host stand-in (com.adventnet.mfw.Starter, README command) creates and starts DAEService, and stops it on shutdown. */
class HostedDAETest {

    private static final String DATABASE = "dae_hosted_test";

    @TempDir
    static Path serverHome;

    /** Starts the host as the README does (the test classes added, for a test's service) and waits until it has started its services or ended; its output goes to log. */
    static Process startHost(Path home, StringBuffer log) throws Exception {
        // The child uses this JVM's java binary with two packages opened to unnamed modules. Its
        // class path holds the home's libraries and classes plus the test classes, so test
        // services named in services.conf can load.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", String.join(File.pathSeparator, "../lib/*", "../lib/classes", "../../test-classes"), "com.adventnet.mfw.Starter", home.toString())
                .redirectErrorStream(true).start();
        // A reader thread copies the child's merged output into log. Without this draining, the
        // child could block on a full pipe. Each byte is cast to a char, so only single-byte text
        // comes through unchanged.
        new Thread(() -> {
            try {
                host.getInputStream().transferTo(new java.io.OutputStream() {
                    @Override
                    public void write(int b) {
                        log.append((char) b);
                    }
                });
            } catch (java.io.IOException ended) {
            }
        }).start();
        // Waits at most 240 × 500 ms = 120 s for Server started, and returns earlier if the host
        // exits; callers assert on log themselves.
        for (int i = 0; i < 240 && !log.toString().contains("Server started") && host.isAlive(); i++) Thread.sleep(500);
        return host;
    }

    @Test
    void hostStartsDaeServiceAndStopsItOnShutdown() throws Exception {
        Path conf = DAETestHome.prepare(serverHome, DATABASE);
        Files.copy(Path.of("..", "conf", "services.conf"), conf.resolve("services.conf"));
        // Two events, the second under the first through PARENT_EVENT_ID 1, which the host must
        // report as an event tree of 2 events.
        DBManager.executeINSERTQuery("EventDetails", Map.of("EVENT_ID", 1L, "EVENT_NAME", "LogonActivity", "PARENT_EVENT_ID", 0L));
        DBManager.executeINSERTQuery("EventDetails", Map.of("EVENT_ID", 2L, "EVENT_NAME", "Logon", "PARENT_EVENT_ID", 1L));

        StringBuffer log = new StringBuffer();
        Process host = startHost(serverHome, log);
        try {
            assertTrue(log.toString().contains("Server started: 1 service(s)"), log.toString());
            assertTrue(log.toString().contains("event tree framed with 2 events"), log.toString());
            // The pid file path is relative to the working folder, where the home's ES folder lies
            // one level up.
            long esPid = Long.parseLong(Files.readString(Path.of("..", "ES", "temp", "espid.txt")).trim());
            assertTrue(ProcessHandle.of(esPid).map(ProcessHandle::isAlive).orElse(false), "the DAE's Elasticsearch process runs");
            // The transport port comes from the host's log line. find() must succeed before
            // group(1) is read below.
            Matcher port = Pattern.compile("clusterName:dae Port=(\\d+)").matcher(log);
            assertTrue(port.find(), log.toString());
            try (Socket answering = new Socket("127.0.0.1", Integer.parseInt(port.group(1)))) {
                assertTrue(answering.isConnected());
            }

            host.destroy(); // SIGTERM: the host's shutdown stops and destroys DAEService, which stops Elasticsearch
            // waitFor with a timeout returns false if the host is still running after 60 s.
            assertEquals(List.of(true), List.of(host.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)));
            boolean answering = true;
            // Tries the port up to 60 times, 500 ms apart, until a connection is refused.
            for (int i = 0; i < 60 && answering; i++) {
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port.group(1)))) {
                    Thread.sleep(500);
                } catch (java.io.IOException closed) {
                    answering = false;
                }
            }
            assertFalse(answering, "Elasticsearch stopped with the DAE");
            // Waits up to 30 s for the Elasticsearch process to end. completeOnTimeout completes
            // the future at the deadline instead of failing, so the assertion below decides the
            // outcome.
            ProcessHandle.of(esPid).ifPresent(es -> es.onExit().completeOnTimeout(es, 30, java.util.concurrent.TimeUnit.SECONDS).join());
            assertFalse(ProcessHandle.of(esPid).map(ProcessHandle::isAlive).orElse(false), "the Elasticsearch process has ended");
        } finally {
            // Kills the host in every case, including when an assertion failed before the SIGTERM.
            host.destroyForcibly();
        }
    }

    /** A service that the host starts after DAEService, as a caller of its threat API: polls a TAXII feed once (the stand-in, holding one IP), then looks that IP and an unknown one up. */
    public static class ThreatLookups implements Service {
        @Override
        public void create(DataObject serviceConfig) {
        }

        @Override
        public void start() throws Exception {
            // Polls only when ThreatActivities is empty, so the second host start skips the feed
            // and only looks up the stored indicators.
            if (DBManager.isEmpty("ThreatActivities")) {
                // A local TAXII server with one collection holding a STIX package with a single
                // IPv4 address, started on port 0 so it takes a free port.
                TAXIIServer taxii = new TAXIIServer(null, null);
                taxii.addCollection("botnet-c2", "C2 indicators");
                taxii.addContent("botnet-c2", "<stix:STIX_Package xmlns:stix='http://stix.mitre.org/stix-1' xmlns:cybox='http://cybox.mitre.org/cybox-2' xmlns:example='http://example.com'"
                        + " xmlns:AddressObj='http://cybox.mitre.org/objects#AddressObject-2' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' id='example:P-1' version='1.1.1'>"
                        + "<stix:Observables cybox_major_version='2' cybox_minor_version='1'><cybox:Observable id='example:O-1'><cybox:Object><cybox:Properties xsi:type='AddressObj:AddressObjectType'"
                        + " category='ipv4-addr'><AddressObj:Address_Value>185.220.101.5</AddressObj:Address_Value></cybox:Properties></cybox:Object></cybox:Observable></stix:Observables></stix:STIX_Package>");
                taxii.start(0);
                // Registers the server by its discovery URL and enables it, then asks for
                // discovery with a time one hour before now.
                DBManager.executeINSERTQuery("ThreatServers", Map.of("ID", 1L, "DISPLAY_NAME", "Botnet feeds", "URL", taxii.getDiscoveryURL(), "STATUS", 0L, "IS_ENABLED", true));
                ThreatManagementAPI.updateServerIdsSet(1L, true);
                ThreatManagementAPI.addDiscoveryAction(1L, System.currentTimeMillis() - 3600000, false);
                while (DBManager.isEmpty("ThreatFeeds")) Thread.sleep(200);
                ThreatManagementAPI.addPollTask(1L, (Long) DBManager.getSingleResult("ThreatFeeds", new String[] {"FEEDS_ID"}, null, null, "FEEDS_ID"));
                while (DBManager.isEmpty("ThreatActivities")) Thread.sleep(200);
                taxii.stop();
            }
            // Prints both look-up results in the one line the test searches for.
            System.out.println("polled found: " + ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.101.5") + ", unknown found: " + ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("8.8.8.8"));
        }

        @Override
        public void stop() {
        }

        @Override
        public void destroy() {
        }
    }

    @Test
    void polledThreatIndicatorsAreFoundAfterARestart(@TempDir Path home) throws Exception {
        Path conf = DAETestHome.prepare(home, "hosted_threat_store_test");
        // DAEService is listed first and ThreatLookups second, one class name per line.
        Files.writeString(conf.resolve("services.conf"), DAEService.class.getName() + "\n" + ThreatLookups.class.getName() + "\n");
        FileUtils.deleteDirectory(new File("../ES/threat")); // a fresh threat store
        for (int start = 1; start <= 2; start++) { // the poll and the look-ups, then after a stop the look-ups again
            StringBuffer log = new StringBuffer();
            Process host = startHost(home, log);
            try {
                assertTrue(log.toString().contains("polled found: true, unknown found: false"), log.toString());
                assertFalse(new File("../ES/threat/store/threatstore.db.bak").exists(), log.toString());
                // The host is stopped with SIGTERM and must exit within 60 s before the next run
                // starts on the same home.
                host.destroy();
                assertTrue(host.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
            } finally {
                host.destroyForcibly();
            }
        }
    }
}
