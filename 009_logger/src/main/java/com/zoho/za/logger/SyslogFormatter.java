/*
 * Returns the parent formatter's output for each record and also builds a syslog Log from it,
 * which it sends over UDP through LogForwarder. The logger name becomes the app name, the thread
 * ID the process ID and the level name the severity. A thrown exception's stack trace is appended
 * to the message.
 */
package com.zoho.za.logger;

import com.adventnet.mfw.logging.DefaultFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SyslogFormatter extends DefaultFormatter {

    private static Logger logger = Logger.getLogger(SyslogFormatter.class.getName());

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static String ip = "";

    @Override
    public String format(LogRecord record) {

        Log log = new Log();

        // An empty string means no lookup has succeeded yet, so a failed lookup is retried on the
        // next record.
        if("".equals(ip))
        {
            getHost();
        }

        String name = record.getLoggerName();

        long time = record.getMillis();

        String message = formatMessage(record);

        Throwable thrown = record.getThrown();

        StringBuilder fullMessage = new StringBuilder();

        fullMessage.append(message);

        if (thrown != null) {
            fullMessage.append(" ").append(LINE_SEPARATOR);
            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
            thrown.printStackTrace(pw);
            pw.close();
            fullMessage.append(sw.toString());
        }

        fullMessage.append(LINE_SEPARATOR);

        log.setTimeStamp(time);
        log.setAppName(name);
        log.setHost(ip);
        log.setSeverity(Log.getSeverity(record.getLevel().toString()));
        log.setProcessID(String.valueOf(record.getThreadID()));
        log.setMessage(fullMessage.toString());

        LogForwarder.forwardUDP(log);
        return super.format(record);
    }

    public static void getHost() {
        try {
            InetAddress inetAddr = InetAddress.getLocalHost();
            byte[] addr = inetAddr.getAddress();
            for (int i = 0; i < addr.length; i++) {
                if (i > 0) {
                    ip += ".";
                }
                // Masking turns each signed byte into 0 to 255; for example, byte -64 becomes 192,
                // giving dotted text like 192.168.1.5.
                ip += addr[i] & 0xFF;
            }
        } catch (UnknownHostException exc) {
            logger.log(Level.SEVERE,"Exception occured: ",exc);
        }
    }
}
