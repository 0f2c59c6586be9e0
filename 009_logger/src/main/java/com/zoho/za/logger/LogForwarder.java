/*
 * Sends Log messages to a remote collector, as UDP datagrams or over one persistent TCP
 * connection, either as the syslog line or as the text of the map. All state is static and shared
 * by every caller: the cached properties, the destination host and port, and the lazily opened
 * sockets. Each forward call first refreshes host and port from the properties, then opens a
 * socket if needed and sends. I/O failures are logged, not thrown. A failed TCP write discards the
 * connection so that the next call reconnects.
 */
package com.zoho.za.logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogForwarder {

    private static Logger logger = Logger.getLogger(LogForwarder.class.getName());

    private static Socket tcpSocket;
    private static DataOutputStream tcpPacket;

    private static DatagramSocket udpSocket;
    private static DatagramPacket udpPacket;

    private static String host;
    private static int port;
    private static Properties properties;
    /**
     * Built once at class load from the server.home system property.
     */
    private static String confPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "logging.properties";

    public static void init(String host,int port) {
        LogForwarder.host = host;
        LogForwarder.port = port;
    }

    /**
     * The file is read from disk only on the first call and then cached. getProperties returns an
     * empty set rather than null when the file can't be read, so a missing file fails the port
     * lookup and returns false. A port of -1 turns forwarding off, and a non-numeric port throws
     * NumberFormatException to the caller. On success, host and port overwrite any values set by
     * init.
     */
    private static boolean initHost() {
        boolean result = false;
        if(properties == null)
        {
            properties = PropertiesHandler.getProperties(confPath);
        }
        if(properties == null || properties.getProperty("com.zoho.za.logger.LogForwarder.port") == null)
        {
            return result;
        }
        int localport = Integer.valueOf(properties.getProperty("com.zoho.za.logger.LogForwarder.port"));
        if(localport != -1)
        {
            result = true;
            host = properties.getProperty("com.zoho.za.logger.LogForwarder.host");
            port = localport;
        }
        return result;
    }

    /**
     * An already open socket is reused, so host and port only matter when none exists yet. If
     * connecting fails, the error is logged and tcpPacket stays null, and the forward methods
     * check for that before writing.
     */
    private static void initTCP(String host,int port) {
        try {
            if (tcpSocket == null) {
                tcpSocket = new Socket(host, port);
            }
            if (tcpPacket == null) {
                tcpPacket = new DataOutputStream(tcpSocket.getOutputStream());
            }
        }
        catch (UnknownHostException exc) {
            logger.log(Level.SEVERE,"Exception occured: ",exc);
        }
        catch (IOException exc) {
            logger.log(Level.SEVERE,"Exception occured: ",exc);
        }
    }

    private static void resetTCP() {
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
            }
        }
        catch (IOException exc) {
            logger.log(Level.SEVERE,"Exception occured: ",exc);
        }
        // Clearing both fields makes the next initTCP call open a new connection.
        tcpSocket = null;
        tcpPacket = null;
    }

    private static void initUDP() {
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket();
            } catch (SocketException exc) {
                logger.log(Level.SEVERE,"Exception occured: ",exc);
            }
        }
    }

    public static void forwardUDP(Log log) {
        if(log != null && initHost() )
        {
            try {
                initUDP();
                InetAddress IPAddress = InetAddress.getByName(host);
                // getBytes uses the platform default charset, and each message goes out as one
                // whole datagram.
                udpPacket = new DatagramPacket(log.toString().getBytes(), (log.toString().getBytes()).length, IPAddress, port);
                udpSocket.send(udpPacket);
            } catch(IOException exc) {
                logger.log(Level.SEVERE,"Exception occured: ",exc);
            }
        }
    }

    public static void forwardTCP(Log log) {
        if(log != null && initHost())
        {
            try {
                initTCP(host, port);
                if (tcpPacket != null) {
                    // Messages are written back to back with no separator added here, so the
                    // receiver can split them only by their content, such as a trailing newline
                    // inside the message.
                    tcpPacket.write(log.toString().getBytes());
                }
            } catch (IOException exc) {
                logger.log(Level.SEVERE,"Exception occured: ",exc);
                // The failed message is not resent; only the connection is dropped, so the
                // following message reconnects.
                resetTCP();
            }
        }
    }

    public static void forwardUDPAsMap(Log log) {
        if(log != null && initHost())
        {
            try {
                initUDP();
                InetAddress IPAddress = InetAddress.getByName(host);
                // HashMap.toString produces "{Key=value, ...}" with no guaranteed key order.
                byte[] data = log.toMap().toString().getBytes();
                udpPacket = new DatagramPacket(data, data.length, IPAddress, port);
                udpSocket.send(udpPacket);
            } catch(IOException exc) {
                logger.log(Level.SEVERE,"Exception occured: ",exc);
            }
        }
    }

    public static void forwardTCPAsMap(Log log){
        if(log != null && initHost())
        {
            try {
                initTCP(host, port);
                if (tcpPacket != null) {
                    tcpPacket.write(log.toMap().toString().getBytes());
                }
            } catch (IOException exc) {
                logger.log(Level.SEVERE,"Exception occured: ",exc);
                resetTCP();
            }
        }
    }

    public static void close() {
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
            }
            if (udpSocket != null) {
                udpSocket.close();
            }
        }
        catch(IOException exc) {
            logger.log(Level.SEVERE,"Exception occured: ",exc);
        }
    }
}
