// Stand-in for the maker's product framework (FileUtil): no registry serves it.
package com.manageengine.ads.fw.util;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * The files uploaded (multipart) under the field name, each saved to a temporary file (deleted when the JVM
     * exits): {@code {"FILE": File, "FILE_NAME": the browser's name, "FILE_SIZE": bytes}}. Empty when the request
     * is not multipart or has no such file.
     */
    public static JSONArray getFilesFromRequest(HttpServletRequest request, String fieldName) throws IOException, ServletException {
        JSONArray files = new JSONArray();
        String type = request.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            return files;
        }
        for (Part part : request.getParts()) {
            String name = part.getSubmittedFileName();
            if (!fieldName.equals(part.getName()) || name == null || name.isEmpty()) {
                continue;
            }
            name = new File(name.replace('\\', '/')).getName();
            File tmp = Files.createTempFile("upload-", "-" + name).toFile();
            tmp.deleteOnExit();
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            files.put(new JSONObject().put("FILE", tmp).put("FILE_NAME", name).put("FILE_SIZE", tmp.length()));
        }
        return files;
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
