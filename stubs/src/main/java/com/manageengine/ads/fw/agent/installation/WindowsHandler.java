// Stand-in for the maker's product framework (WindowsHandler): no registry serves it.
package com.manageengine.ads.fw.agent.installation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Commands and folder copies on a Windows host. The maker's class reaches other hosts remotely; this stand-in
 * does the work only when the host is this machine and answers any other host with a failure. Copies follow
 * {@code xcopy /E /I /EXCLUDE:file}: a folder's contents go into the destination folder, a file goes into it, and
 * every path that contains a line of the exclude file is left out.
 */
public class WindowsHandler {

    /** Runs the command line on this machine; when not waiting for it, returns null once it has started. */
    public static ProcessResponse executeRemoteCommand(String host, String user, String password, String command,
            boolean waitForCompletion, boolean flag) {
        if (!LinuxHandler.isLocalHost(host)) {
            return LinuxHandler.unreachable(host, "remote execution");
        }
        try {
            ProcessResponse r = new CreateProcessHandler(new String[] {command}, waitForCompletion, flag).execute();
            return waitForCompletion ? r : null;
        } catch (IOException e) {
            return new ProcessResponse(-1, "", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ProcessResponse(-1, "", e.toString());
        }
    }

    public static ProcessResponse copyDirectoryToRemoteHost(String host, String user, String password, String source,
            String destination, String excludeFile) {
        if (!LinuxHandler.isLocalHost(host)) {
            return LinuxHandler.unreachable(host, "remote copy");
        }
        return copyDirectory(source, destination, excludeFile);
    }

    public static ProcessResponse copyDirectory(String source, String destination) {
        return copyDirectory(source, destination, "");
    }

    public static ProcessResponse copyDirectory(String source, String destination, String excludeFile) {
        try {
            List<String> excludes = new ArrayList<>();
            if (excludeFile != null && !excludeFile.trim().isEmpty()) {
                for (String line : Files.readAllLines(path(excludeFile), Charset.defaultCharset())) {
                    if (!line.trim().isEmpty()) {
                        excludes.add(line.trim().replace('\\', File.separatorChar).toLowerCase(Locale.ROOT));
                    }
                }
            }
            Path src = path(source);
            Path dst = path(destination);
            Path target = Files.isDirectory(src) ? dst : dst.resolve(src.getFileName());
            LinuxHandler.copyTree(src, target, p -> {
                String s = p.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
                return excludes.stream().anyMatch(s::contains);
            });
            return new ProcessResponse(0, "Copied " + source + " to " + destination, "");
        } catch (IOException e) {
            return new ProcessResponse(1, "", e.toString());
        }
    }

    /** Windows separators in the callers' paths, read as this machine's. */
    private static Path path(String p) {
        return Paths.get(p.replace('\\', File.separatorChar));
    }
}
