// Stand-in for the maker's persistence framework (PersistenceInitializer): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Database settings from {@code <conf>/database_params.conf} (keys url, username, password, DBName); the conf
 * directory is the one given to {@link #initializeDB}, else {@code ${server.home}/conf}.
 */
public final class PersistenceInitializer {
    private static Properties props;

    private PersistenceInitializer() {
    }

    /** Reads the settings of that conf directory and opens the database (creating it and its tables if absent). */
    public static void initializeDB(String confDir) throws Exception {
        synchronized (PersistenceInitializer.class) {
            props = load(confDir);
        }
        RelationalAPI.getInstance().getConnection().close();
    }

    /** Starts the persistence layer over the initialized database. */
    public static void initializeMickey(boolean startServices) throws Exception {
        RelationalAPI.getInstance().getConnection().close();
    }

    public static String getConfigurationValue(String key) {
        return getDefaultDBProps().getProperty(key);
    }

    public static Properties getDefaultDBProps() {
        synchronized (PersistenceInitializer.class) {
            if (props == null) {
                props = load(System.getProperty("server.home", ".") + File.separator + "conf");
            }
            Properties copy = new Properties();
            copy.putAll(props);
            return copy;
        }
    }

    /** True in the JVM that created the tables. */
    public static boolean isColdStart() {
        return RelationalAPI.getInstance().isColdStart();
    }

    private static Properties load(String confDir) {
        Properties p = new Properties();
        p.setProperty("url", "jdbc:postgresql://127.0.0.1:5432/security");
        p.setProperty("username", "postgres");
        p.setProperty("password", "");
        p.setProperty("DBName", "postgres");
        File f = new File(confDir, "database_params.conf");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                Properties read = new Properties();
                read.load(in);
                read.forEach((k, v) -> p.setProperty(k.toString().trim(), v.toString().trim()));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + f, e);
            }
        }
        return p;
    }
}
