// Stand-in for the maker's product framework (CreateProcessHandler): no registry serves it.
package com.manageengine.ads.fw.agent.installation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Runs a command on this machine. On Windows the parts are joined into one command line for {@code cmd /c}, as
 * the callers' parts ({@code "/PID 12"}, {@code "|"}) need; elsewhere they are the program's arguments.
 */
public class CreateProcessHandler {
    private final String[] command;
    private final boolean waitForCompletion;

    public CreateProcessHandler(String[] command) {
        this(command, true, true);
    }

    public CreateProcessHandler(String[] command, boolean waitForCompletion) {
        this(command, waitForCompletion, true);
    }

    /** The third argument's meaning is not visible from the callers; it is accepted and not used. */
    public CreateProcessHandler(String[] command, boolean waitForCompletion, boolean unused) {
        this.command = command.clone();
        this.waitForCompletion = waitForCompletion;
    }

    /**
     * Starts the command. When waiting, returns its exit status, output and error text; when not waiting, its
     * output is discarded and the response has status 0 once it has started.
     */
    public ProcessResponse execute() throws IOException, InterruptedException {
        ProcessBuilder pb = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? new ProcessBuilder("cmd", "/c", String.join(" ", command))
                : new ProcessBuilder(command);
        if (!waitForCompletion) {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            return new ProcessResponse(0, "", "");
        }
        return run(pb);
    }

    /** Runs to the end, collecting the exit status, output and error text. */
    static ProcessResponse run(ProcessBuilder pb) throws IOException, InterruptedException {
        Process p = pb.start();
        p.getOutputStream().close();
        CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(p.getErrorStream()));
        String out = read(p.getInputStream());
        int status = p.waitFor();
        return new ProcessResponse(status, out, err.join());
    }

    static String read(InputStream in) {
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(Charset.defaultCharset());
        } catch (IOException e) {
            return "";
        }
    }
}
