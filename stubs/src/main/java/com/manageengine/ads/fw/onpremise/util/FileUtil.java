// Stand-in for the maker's product framework (onpremise FileUtil): no registry serves it.
package com.manageengine.ads.fw.onpremise.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/** File helpers. */
public final class FileUtil {
    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    private FileUtil() {
    }

    /** The file's whole text in the named charset (empty or null: UTF-8), or null when it cannot be read. */
    public static String getFileContent(String path, String charset) {
        try {
            Charset cs = charset == null || charset.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset.trim());
            return new String(Files.readAllBytes(Paths.get(path)), cs);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not read " + path, e);
            return null;
        }
    }
}
