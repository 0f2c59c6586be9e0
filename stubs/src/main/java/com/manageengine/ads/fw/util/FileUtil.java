// Stand-in for the maker's product framework (FileUtil): no registry serves it.
package com.manageengine.ads.fw.util;

import java.io.File;

/** File helpers. */
public final class FileUtil {
    private FileUtil() {
    }

    /** Deletes the folder with everything in it (or the file); true when it is gone. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory() && !java.nio.file.Files.isSymbolicLink(c.toPath())) {
                    deleteDir(c);
                } else {
                    c.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
