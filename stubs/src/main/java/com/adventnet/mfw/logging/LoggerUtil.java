// Stand-in for the maker's app server (LoggerUtil): no registry serves it.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/** JUL set-up for the host and its standalone tools. */
public final class LoggerUtil {
    private LoggerUtil() {
    }

    /**
     * Sends the root logger's records also to {@code ${server.home}/logs/<name>.txt} (appended), formatted by
     * {@link DefaultFormatter}.
     */
    public static void initLog(String name) {
        File dir = new File(System.getProperty("server.home", "."), "logs");
        dir.mkdirs();
        try {
            FileHandler handler = new FileHandler(new File(dir, name + ".txt").getPath(), true);
            handler.setFormatter(new DefaultFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the log file " + name + " in " + dir, e);
        }
    }
}
