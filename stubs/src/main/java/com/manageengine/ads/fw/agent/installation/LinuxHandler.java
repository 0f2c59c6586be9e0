// Stand-in for the maker's product framework (LinuxHandler): no registry serves it.
package com.manageengine.ads.fw.agent.installation;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Commands and copies on a Linux host: commands over SSH, copies and permission changes over SFTP (JSch, password
 * sign-in, port {@code ssh.port} of the system properties, else 22), as the signed-in user.
 */
public class LinuxHandler {
    private static final Logger LOGGER = Logger.getLogger(LinuxHandler.class.getName());

    /**
     * Runs the command over SSH (JSch, password authentication, port {@code ssh.port} of the system properties, else
     * 22); status, output and error text as the remote shell gives them. A refused sign-in throws an exception whose
     * message is JSch's ("Auth fail"), which callers test.
     */
    public static ProcessResponse executeCommand(String host, String user, String password, String command) {
        Session session = null;
        try {
            session = new JSch().getSession(user, host, Integer.getInteger("ssh.port", 22));
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(30000);
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream out = channel.getInputStream();
            channel.connect(30000);
            String output = new String(out.readAllBytes(), StandardCharsets.UTF_8);
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            return new ProcessResponse(channel.getExitStatus(), output, err.toString(StandardCharsets.UTF_8));
        } catch (JSchException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (IOException e) {
            return new ProcessResponse(-1, "", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ProcessResponse(-1, "", e.toString());
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    public static Boolean copyToRemoteHost(String host, String user, String password, String source, String destination)
            throws JSchException, SftpException {
        return copyToRemoteHost(host, user, password, source, destination, new String[0]);
    }

    /**
     * Copies a file or folder over SFTP (as the signed-in user) like {@code scp -r}: into the destination when that is
     * an existing folder, else to the destination itself. Entries whose name ends with one of {@code excludes} are
     * left out. A refused sign-in or a failed transfer throws, with JSch's message.
     */
    public static Boolean copyToRemoteHost(String host, String user, String password, String source, String destination,
            String[] excludes) throws JSchException, SftpException {
        Session session = connect(host, user, password);
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(30000);
            Path src = Paths.get(source);
            String target = destination;
            if (isFolder(sftp, destination)) {
                target = destination.replaceAll("/+$", "") + "/" + src.getFileName();
            }
            put(sftp, src, target, excludes);
            sftp.disconnect();
            return true;
        } finally {
            session.disconnect();
        }
    }

    /** Makes the files executable for everyone ({@code chmod a+x}) over SFTP. */
    public static void setCHMOD(String host, String user, String password, String[] files) throws JSchException {
        Session session = connect(host, user, password);
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(30000);
            for (String f : files) {
                try {
                    sftp.chmod(sftp.stat(f).getPermissions() | 0111, f);
                } catch (SftpException e) {
                    LOGGER.warning("Could not make " + f + " executable: " + e.getMessage());
                }
            }
            sftp.disconnect();
        } finally {
            session.disconnect();
        }
    }

    static Session connect(String host, String user, String password) throws JSchException {
        Session session = new JSch().getSession(user, host, Integer.getInteger("ssh.port", 22));
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(30000);
        return session;
    }

    private static boolean isFolder(ChannelSftp sftp, String path) {
        try {
            return sftp.stat(path).isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    private static void put(ChannelSftp sftp, Path src, String target, String[] excludes) throws SftpException {
        if (!Files.isDirectory(src)) {
            sftp.put(src.toString(), target);
            if (Files.isExecutable(src)) {
                sftp.chmod(0755, target);
            }
            return;
        }
        if (!isFolder(sftp, target)) {
            sftp.mkdir(target);
        }
        File[] entries = src.toFile().listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            boolean skip = false;
            for (String e : excludes) {
                skip |= entry.getName().endsWith(e);
            }
            if (!skip) {
                put(sftp, entry.toPath(), target + "/" + entry.getName(), excludes);
            }
        }
    }

    /** Whether the name is this machine: a loopback or wildcard address or one of its interfaces' addresses. */
    static boolean isLocalHost(String host) {
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        try {
            InetAddress a = InetAddress.getByName(host.trim());
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (IOException e) {
            return false;
        }
    }

    static ProcessResponse unreachable(String host, String how) {
        return new ProcessResponse(-1, "", "The stand-in has no " + how + " client: " + host + " is not this machine");
    }

    /** Copies a file, or a folder with its contents, to {@code target}, leaving out the entries {@code skip} names. */
    static void copyTree(Path src, Path target, Predicate<Path> skip) throws IOException {
        if (!Files.isDirectory(src)) {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return;
        }
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!dir.equals(src) && skip.test(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Files.createDirectories(target.resolve(src.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (!skip.test(file)) {
                    Files.copy(file, target.resolve(src.relativize(file).toString()),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
