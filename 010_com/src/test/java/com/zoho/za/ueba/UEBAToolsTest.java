/*
 * Runs two of the UEBA's command-line main classes in separate JVMs, with the home's lib jars on
 * the class path, alongside the server that the UEBAServer extension provides. The startup utility
 * runs once against the real home, where the UEBA answers, and once against a temporary home whose
 * server.xml names a port nothing listens on; the exit codes must differ. The password reset tool
 * runs after the admin password has been changed over HTTP and the account locked in the database.
 * Sign-ins afterwards show that only the default password works again.
 */
package com.zoho.za.ueba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The UEBA's command-line tools run as the README runs them (java on the home's lib), against the started UEBA. */
@ExtendWith(UEBAServer.class)
class UEBAToolsTest {
    private static final File HOME = UEBAServer.HOME;

    @Test
    void startupUtilExitsOneWhileTheUEBAAnswersAndZeroWhenItIsDown(@TempDir Path other) throws Exception {
        // Run with the real home, whose server is up, so exit code 1 is expected.
        assertEquals(1, run(HOME, "com.zoho.za.ueba.startup.UEBAStartupUtil").exit);
        int closed;
        // Port 0 lets the system pick a free port; the socket is closed straight away, so nothing
        // listens on that port afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Files.createDirectories(other.resolve("conf"));
        // The temporary home holds just an HTTP Connector pointing at that closed port, for which
        // the utility is expected to exit with 0.
        Files.writeString(other.resolve("conf/server.xml"), "<Server><Service><Connector name=\"HTTP\" address=\"127.0.0.1\" port=\"" + closed + "\"/></Service></Server>");
        assertEquals(0, run(other.toFile(), "com.zoho.za.ueba.startup.UEBAStartupUtil").exit);
    }

    @Test
    void resetPasswordRestoresTheDefaultAdminLogin() throws Exception {
        // The action's req carries the old and new password as JSON text; the answer must contain
        // isSuccess "true".
        HttpResponse<String> changed = UEBAServer.post("/LoginAction", Map.of("type", "CHANGE_PASSWORD", "req", "{\"oldPwd\":\"admin\",\"newPwd\":\"Changed#2026\"}"));
        assertTrue(changed.body().contains("\"isSuccess\":\"true\""), changed.body());
        assertEquals(401, signIn("admin"));
        assertEquals(302, signIn("Changed#2026"));
        try (Connection c = UEBAServer.db(); Statement st = c.createStatement()) {
            // The lock is set directly in the database, so the right changed password also gets
            // 401 at 145, and the 302 at 150 shows that the reset tool lifts the lock as well.
            st.executeUpdate("UPDATE aaauserstatus SET status = 'LOCKED' WHERE user_id = (SELECT user_id FROM aaalogin WHERE name = 'admin')");
        }
        assertEquals(401, signIn("Changed#2026"));

        Result reset = run(HOME, "com.zoho.za.ueba.client.admin.ResetUEBAPassword");
        assertEquals(0, reset.exit, reset.output);
        assertTrue(reset.output.contains("Password Changed to 'admin'"), reset.output);
        assertEquals(302, signIn("admin"));
        assertEquals(401, signIn("Changed#2026"));
    }

    private static int signIn(String password) throws Exception {
        // A fresh client with its own cookie store for each sign-in, so no session from an earlier
        // attempt carries over.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        return http.send(HttpRequest.newBuilder(URI.create(UEBAServer.base() + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=" + java.net.URLEncoder.encode(password, "UTF-8"))).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * The child's exit code and its merged output and error text.
     */
    record Result(int exit, String output) {
    }

    /** java -Dserver.home=home -cp "home/lib/*:home/lib/classes" mainClass */
    static Result run(File home, String mainClass) throws Exception {
        // The class path always comes from HOME's lib, while -Dserver.home can name another home,
        // as at 133; the JVM is the one running the tests.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + home.getAbsolutePath(),
                "-cp", HOME + "/lib/*:" + HOME + "/lib/classes", mainClass).redirectErrorStream(true).start();
        // All output is read before waiting, so the child never stalls on a full pipe; the read
        // ends when the child closes its output.
        String output = new String(p.getInputStream().readAllBytes());
        // Fails the test if the child has not exited within 120 seconds; exitValue at 170 would
        // throw for a live process.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return new Result(p.exitValue(), output);
    }
}
