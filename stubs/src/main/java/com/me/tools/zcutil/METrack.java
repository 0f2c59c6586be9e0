// Stand-in for the maker's usage-tracking library (METrack): no registry serves it.
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Usage tracking that stays on this machine: {@link #updateRecord} writes each named record as a properties file
 * {@code <homeDir>/metrack/<productCode>/<recordName>.properties} (the latest record of that name); nothing is sent
 * anywhere. Run on a thread, it keeps the data handler's {@code getInstallationDetails()} as the record
 * InstallationDetails and calls its {@code uploadData()} after {@code initial.delay.minutes}
 * (default 5) and then every {@code interval.minutes} (default 1440), as set in {@code <confDir>/metrack.properties};
 * the handler is the constructor's, else the class named there by {@code data.handler}, else none.
 */
public class METrack implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());
    private static volatile METrack current;
    private final File recordDir;
    private final ZCDataHandler handler;
    private final long initialDelayMillis;
    private final long intervalMillis;
    private volatile boolean stopped;
    private volatile Thread thread;

    public METrack(String confDir, String homeDir, String productCode, ZCDataHandler handler) {
        Properties conf = new Properties();
        File confFile = new File(confDir, "metrack.properties");
        if (confFile.isFile()) {
            try (InputStream in = new FileInputStream(confFile)) {
                conf.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read " + confFile, e);
            }
        }
        this.recordDir = new File(new File(homeDir, "metrack"), productCode);
        this.initialDelayMillis = Long.parseLong(conf.getProperty("initial.delay.minutes", "5").trim()) * 60000L;
        this.intervalMillis = Math.max(1, Long.parseLong(conf.getProperty("interval.minutes", "1440").trim())) * 60000L;
        ZCDataHandler h = handler;
        String cls = conf.getProperty("data.handler");
        if (h == null && cls != null && !cls.trim().isEmpty()) {
            try {
                h = (ZCDataHandler) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOGGER.log(Level.WARNING, "Cannot create the usage data handler " + cls, e);
            }
        }
        this.handler = h;
        current = this;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        long delay = initialDelayMillis;
        while (!stopped && handler != null) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                break;
            }
            if (stopped) {
                break;
            }
            try {
                updateRecord(handler.getInstallationDetails(), "InstallationDetails", null);
                handler.uploadData();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Usage data collection failed", e);
            }
            delay = intervalMillis;
        }
    }

    /** Keeps the record (values as text) under its name (plus {@code _<recordId>} when given), replacing the previous one. */
    public static void updateRecord(Properties record, String recordName, String recordId) {
        METrack m = current;
        File dir = m != null ? m.recordDir : new File(System.getProperty("server.home", "."), "metrack");
        String name = (recordName + (recordId == null ? "" : "_" + recordId)).replaceAll("[^A-Za-z0-9_.-]", "_");
        synchronized (METrack.class) {
            try {
                Files.createDirectories(dir.toPath());
                File tmp = new File(dir, name + ".properties.tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    Properties text = new Properties();
                    record.forEach((k, v) -> text.setProperty(String.valueOf(k), String.valueOf(v)));
                    text.store(out, "Usage record " + recordName + ", kept on this machine only");
                }
                Files.move(tmp.toPath(), new File(dir, name + ".properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot keep the usage record " + name + " in " + dir, e);
            }
        }
    }

    /** Stops the periodic collection. */
    public static void shutdown() {
        METrack m = current;
        if (m != null) {
            m.stopped = true;
            Thread t = m.thread;
            if (t != null) {
                t.interrupt();
            }
        }
    }
}
