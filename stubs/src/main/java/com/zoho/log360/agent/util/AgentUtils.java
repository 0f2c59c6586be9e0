// Stand-in for the maker's Log360 agent framework (AgentUtils): no registry serves it.
package com.zoho.log360.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's settings: a JVM system property of the same name, else the file conf/agent.properties of the
 * program's home (the parent of the working folder bin/, or the file the system property agent.properties names),
 * read at each call.
 */
public final class AgentUtils {
    private AgentUtils() {
    }

    public static String getProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        File file = new File(System.getProperty("agent.properties", ".." + File.separator + "conf" + File.separator + "agent.properties"));
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                return null;
            }
        }
        return properties.getProperty(key);
    }
}
