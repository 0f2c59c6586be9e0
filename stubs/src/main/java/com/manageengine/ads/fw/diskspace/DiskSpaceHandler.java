// Stand-in for the maker's product framework (DiskSpaceHandler): no registry serves it.
package com.manageengine.ads.fw.diskspace;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The space on the drive (file system) that holds the product (server.home, else the working folder). */
public final class DiskSpaceHandler {
    private static final Logger LOGGER = Logger.getLogger(DiskSpaceHandler.class.getName());

    private DiskSpaceHandler() {
    }

    /** {@code {DRIVE, TOTAL_SPACE, USED_SPACE, FREE_SPACE}} in bytes; empty when the drive cannot be read. */
    public static JSONObject getDriveSpaceDetails() {
        JSONObject o = new JSONObject();
        Path home = new File(System.getProperty("server.home", ".")).getAbsoluteFile().toPath();
        try {
            FileStore store = Files.getFileStore(home);
            long total = store.getTotalSpace();
            long free = store.getUsableSpace();
            String drive = home.getRoot() == null ? "" : home.getRoot().toString();
            String s = store.toString();
            if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows") && s.contains(" (")) {
                drive = s.substring(0, s.lastIndexOf(" ("));
            }
            o.put("DRIVE", drive).put("TOTAL_SPACE", total).put("FREE_SPACE", free).put("USED_SPACE", total - store.getUnallocatedSpace());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read the drive of " + home, e);
        }
        return o;
    }
}
