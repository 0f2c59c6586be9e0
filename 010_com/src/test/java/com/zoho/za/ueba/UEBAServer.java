package com.zoho.za.ueba;

import java.io.File;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test helper: starts the UEBA with the README's command (target/home/bin/startUEBA.sh) before a test class, signs in as
 * admin, and stops it after the class. The web port is read from the home's conf/server.xml.
 */
public class UEBAServer implements BeforeAllCallback, AfterAllCallback {
    public static final File HOME = new File("target/home").getAbsoluteFile();
    private static Process ueba;
    private static HttpClient http;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        ueba = new ProcessBuilder("sh", new File(HOME, "bin/startUEBA.sh").getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ueba-" + context.getRequiredTestClass().getSimpleName() + ".log"))).start();
        if (!waitFor(() -> open(port()) && open(esHttpPort()), 180)) {
            throw new IllegalStateException("the UEBA did not start");
        }
        http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        if (post("/j_security_check", Map.of("j_username", "admin", "j_password", "admin")).statusCode() != 302) {
            throw new IllegalStateException("admin could not sign in");
        }
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        ueba.destroy();
        ueba.waitFor(90, TimeUnit.SECONDS);
        waitFor(() -> !open(port()), 30);
    }

    public static String base() {
        return "http://127.0.0.1:" + port() + "/analytics";
    }

    /** GET of a path under /analytics, signed in. */
    public static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Form POST of a path under /analytics, signed in. */
    public static HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        return http.send(HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static int port() {
        return setting("conf/server.xml", Pattern.compile("port=\"(\\d+)\""));
    }

    static int esHttpPort() {
        return setting("elasticsearch/config/elasticsearch.yml", Pattern.compile("(?m)^http\\.port: *(\\d+)"));
    }

    private static int setting(String file, Pattern pattern) {
        try {
            Matcher m = pattern.matcher(Files.readString(new File(HOME, file).toPath()));
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (check.ok()) {
                return true;
            }
        }
        return false;
    }
}
