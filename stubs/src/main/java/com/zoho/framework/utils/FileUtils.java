// Stand-in for the maker's product framework (FileUtils): no registry serves it.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Copies the file over the destination file (replacing it), keeping its times and attributes. */
    public static void copyFile(String source, String destination) throws IOException {
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Makes the file executable for everyone ({@code chmod a+x}); false when that failed. */
    public static boolean changePermissionForFile(String path) {
        return new File(path).setExecutable(true, false);
    }
}
