/*
 * Checks the forwarder end to end on loopback. A TCP server socket and a UDP socket share one port
 * number, and the config under a temporary server.home names that port. One warning record is sent
 * over UDP and then over TCP. The UDP datagram must match an exact syslog line, and each TCP
 * connection is accepted and read after the forwarder closes its side. The last pair of TCP
 * forwards shows how a dropped connection is handled.
 */
package com.zoho.za.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Forwards syslog lines to a listener on 127.0.0.1 named by server.home/conf/logging.properties. */
class LogForwarderTest {

    @TempDir
    static Path serverHome;

    @Test
    void forwardsOverUdpAndTcpToTheConfiguredListener() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // UDP binds the same number the system picked for TCP; the two protocols keep separate
        // port spaces, so one configured port reaches both listeners.
        try (ServerSocket tcp = new ServerSocket(0, 1, loopback);
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), loopback)) {
            Path conf = Files.createDirectories(serverHome.resolve("conf"));
            Files.writeString(conf.resolve("logging.properties"),
                    "com.zoho.za.logger.LogForwarder.host=127.0.0.1\ncom.zoho.za.logger.LogForwarder.port=" + tcp.getLocalPort() + "\n");
            // Set after the file is written, so the forwarder finds conf/logging.properties under
            // the temporary home.
            System.setProperty("server.home", serverHome.toString());

            Log log = new Log();
            log.setSeverity(Log.getSeverity("Warning"));
            log.setHost("host1");
            log.setAppName("Log360 UEBA");
            log.setMessage("user alice logged on");

            LogForwarder.forwardUDP(log);
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.setSoTimeout(5000);
            udp.receive(packet);
            // No timestamp was set, so its field is "-", and the space in the app name becomes an
            // underscore; 188 modulo 8 is 4, syslog's Warning severity.
            assertEquals("<188>1 - host1 Log360_UEBA - - - user alice logged on",
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            LogForwarder.forwardTCP(log);
            tcp.setSoTimeout(5000);
            try (Socket peer = tcp.accept()) {
                // Closing the forwarder's side ends the stream, so readLine returns the one line
                // sent instead of waiting for more.
                LogForwarder.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                assertEquals(log.toString(), reader.readLine());
            }
            // the connection closed: the forward on it fails, the next one connects anew
            LogForwarder.forwardTCP(log);
            LogForwarder.forwardTCP(log);
            try (Socket peer = tcp.accept()) {
                LogForwarder.close();
                assertEquals(log.toString(), new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        }
    }
}
