/*
 * Runs a separate JVM for each log record using the shipped home/conf/logging.properties. It
 * checks the console line and the syslog datagram, first with the forwarder port pointed at a
 * local UDP socket and then with the file unchanged. The test method rewrites the configuration,
 * then calls log. log starts a child JVM with server.home and java.util.logging.config.file set
 * and this class as its entry point, and returns what the child printed. main writes exactly one
 * record. The socket is bound before the configuration is written because its randomly chosen port
 * is what gets substituted into the file.
 */
package com.zoho.za.logger;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UEBA's logging configuration (home/conf/logging.properties) in a JVM of its own: the SyslogFormatter writes the
 * console line and forwards the record to the syslog listener the file names; with port -1 nothing is sent.
 */
class SyslogFormatterTest {

    @Test
    void theUEBAsLoggingFormatsAndForwardsToTheNamedListener(@TempDir Path home) throws Exception {
        // The path is relative to the working directory, so the test needs the module root as its
        // directory. The port must appear exactly as LogForwarder.port=-1, or the replace below
        // changes nothing.
        String shipped = Files.readString(Path.of("home/conf/logging.properties"));
        Files.createDirectories(home.resolve("conf"));
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Without a timeout, a datagram that never arrives would block receive forever instead
            // of failing the test.
            listener.setSoTimeout(5000);
            Files.writeString(home.resolve("conf/logging.properties"),
                    shipped.replace("LogForwarder.port=-1", "LogForwarder.port=" + listener.getLocalPort()));
            String console = log(home, "user alice logged on", "WARNING");
            // The console line carries pipe-separated fields: level, logger name, 1, then the
            // message. contains skips whatever precedes them.
            assertTrue(console.contains("|WARNING|com.zoho.za.ueba.test|1|user alice logged on"), console);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            listener.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Syslog priority is facility times 8 plus severity, so 188 is facility 23 and
            // severity 4 (warning) for a WARNING record. Then come version 1, a timestamp to the
            // second, the host, the logger name, 1, two nil fields and the message. (?s) and the
            // trailing \s* allow a line break at the end.
            assertTrue(line.matches("(?s)<188>1 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d \\S+ com.zoho.za.ueba.test 1 - - user alice logged on\\s*"), line);
            log(home, "disk full", "SEVERE");
            packet = new DatagramPacket(new byte[2048], 2048);
            listener.receive(packet);
            line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(line.startsWith("<187>1 "), line); // a SEVERE record: facility 23, severity 3 (error)

            // Restoring the shipped file puts the port back to -1. The console line must still
            // appear, but nothing may reach the socket.
            Files.writeString(home.resolve("conf/logging.properties"), shipped);
            console = log(home, "user bob logged on", "WARNING");
            assertTrue(console.contains("|WARNING|com.zoho.za.ueba.test|1|user bob logged on"), console);
            // The shorter timeout only bounds how long the test spends proving that nothing was
            // sent.
            listener.setSoTimeout(3000);
            assertThrows(SocketTimeoutException.class, () -> listener.receive(new DatagramPacket(new byte[2048], 2048)));
        }
    }

    /**
     * Returns the child's stdout and stderr together. redirectErrorStream matters because the
     * java.util.logging console handler writes to stderr.
     */
    private static String log(Path home, String message, String level) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + home,
                "-Djava.util.logging.config.file=" + home.resolve("conf/logging.properties"), "-cp", System.getProperty("java.class.path"),
                SyslogFormatterTest.class.getName(), message, level).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from stalling on a full output
        // pipe. The 60-second bound then fails the test if the child does not exit.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /** Runs in the JVM that reads the logging configuration: one record of a UEBA logger at the level given. */
    public static void main(String[] args) {
        // Level.parse accepts names such as WARNING or SEVERE. The record goes to the logger named
        // com.zoho.za.ueba.test, the name both assertions look for.
        Logger.getLogger("com.zoho.za.ueba.test").log(Level.parse(args[1]), args[0]);
    }
}
