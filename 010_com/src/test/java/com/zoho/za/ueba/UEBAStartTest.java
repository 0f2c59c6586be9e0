/*
 * Starts the UEBA with its home's start script as a child shell process and then checks it only
 * from outside. A form sign-in with a wrong password must get 401 and the right one 302, and the
 * same cookie-holding client must then read the signed-in user from an Application action as JSON.
 * Elasticsearch's and Redis's ports must also come up. After the script process is destroyed, the
 * Elasticsearch process named in its pid file must end and both ports must close. Ports and the
 * pid are read from files under the home on every check, so values written while the UEBA starts
 * are seen.
 */
package com.zoho.za.ueba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zoho.za.ueba.UEBAServer.open;
import static com.zoho.za.ueba.UEBAServer.waitFor;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The README command starts the UEBA: sign-in over HTTP, an Application action answers JSON, the stop stops Elasticsearch and Redis. */
class UEBAStartTest {
    /**
     * Absolute, so the script path handed to sh and the config and pid files read below name the
     * same files however the paths are resolved.
     */
    private static final File HOME = new File("target/home").getAbsoluteFile();
    private static final String BASE = "http://127.0.0.1:18480/analytics";

    @Test
    void startsSignsInAnswersAndStops() throws Exception {
        UEBAServer.reset();
        // Filled with the script's descendants just before it is destroyed; the last finally
        // force-kills whatever of them is still running.
        List<ProcessHandle> started = new ArrayList<>();
        // Output and errors are merged into one log file, so the child never waits on a pipe that
        // nobody reads.
        Process ueba = new ProcessBuilder("sh", new File(HOME, "bin/startUEBA.sh").getPath()).redirectErrorStream(true)
                .redirectOutput(new File("target/ueba-start-test.log")).start();
        try {
            // The port polled here is the one in BASE; 120 is the limit handed to waitFor.
            assertTrue(waitFor(() -> open(18480), 120), "the web server listens");
            // The CookieManager keeps the session cookie from the sign-in at 40; without it the
            // getUserInfo request at 42 would not be signed in.
            HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(401, login(http, "wrong-password").statusCode());
            HttpResponse<String> in = login(http, "admin");
            // The java.net.http client does not follow redirects unless told to, so the redirect
            // that ends a successful form sign-in is seen here as 302.
            assertEquals(302, in.statusCode());
            HttpResponse<String> info = http.send(HttpRequest.newBuilder(URI.create(BASE + "/Application.do?methodToCall=getUserInfo")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, info.statusCode());
            // LOGON_USER must be the name signed in with at 40.
            assertEquals("admin", new JSONObject(info.body()).getJSONObject("userInfo").getString("LOGON_USER"));
            // Both the pid file and the port are re-read on each check; before the config exists
            // esPort() gives -1.
            assertTrue(waitFor(() -> esPid().isPresent() && open(esPort()), 120), "Elasticsearch answers");
            // The Redis port comes from the line starting with "redis.port=" in
            // conf/redis_settings.conf, read again on each check.
            assertTrue(waitFor(() -> open(setting("conf/redis_settings.conf", "redis.port=")), 120), "Redis answers");
        } finally {
            // Descendants are collected before destroy, because once the shell has exited its
            // children can no longer be found through it.
            ueba.descendants().forEach(started::add);
            ueba.destroy();
            ueba.waitFor(60, TimeUnit.SECONDS);
        }
        // Read after the stop; an empty Optional, from a missing file or a pid with no live
        // process, counts as stopped at 55.
        Optional<ProcessHandle> es = esPid().flatMap(ProcessHandle::of);
        try {
            assertTrue(waitFor(() -> es.map(p -> !p.isAlive()).orElse(true), 60), "Elasticsearch stopped");
            // Checked once and not polled, because the Elasticsearch process has already ended at
            // this point.
            assertFalse(open(esPort()), "port " + esPort() + " of " + es + " closed");
            assertTrue(waitFor(() -> !open(setting("conf/redis_settings.conf", "redis.port=")), 30), "Redis stopped");
        } finally {
            started.forEach(ProcessHandle::destroyForcibly); // whatever of it is left when an assertion failed
        }
    }

    /**
     * Posts the container's form sign-in for user admin; the password goes into the body as given,
     * and both values used here are plain words.
     */
    private static HttpResponse<String> login(HttpClient http, String password) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(BASE + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any failure to read the pid file or to parse its trimmed text as a number gives an empty
     * Optional.
     */
    private static Optional<Long> esPid() {
        try {
            return Optional.of(Long.parseLong(Files.readString(new File(HOME, "elasticsearch/elasticsearch-pid.txt").toPath()).trim()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * The HTTP port set in Elasticsearch's config, or -1 while that file or line is not there.
     */
    private static int esPort() {
        return setting("elasticsearch/config/elasticsearch.yml", "http.port: ");
    }

    /** The number after the prefix on the file's line that starts with it, or -1. */
    private static int setting(String file, String prefix) {
        try {
            // The first line that starts with the prefix wins; for example "http.port: 1234"
            // yields 1234 once the prefix is cut off and the rest is trimmed.
            for (String line : Files.readAllLines(new File(HOME, file).toPath())) {
                if (line.startsWith(prefix)) {
                    return Integer.parseInt(line.substring(prefix.length()).trim());
                }
            }
        } catch (Exception e) {
            // no config yet
        }
        // Reached when the file is missing, when no line matches, or when the number fails to
        // parse, since the catch covers all three.
        return -1;
    }
}
