package com.zoho.za.ueba;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test helper: starts the UEBA with the README's command (target/home/bin/startUEBA.sh) before a test class, signs in as
 * admin, and stops it after the class. The web port is read from the home's conf/server.xml. Each class starts from a
 * known state: the database that conf/database_params.conf names is dropped first (a cold start: tables and data.xml
 * rows anew), Elasticsearch is started anew (no node of an earlier run is reused), and every process the UEBA started
 * (Elasticsearch, Redis) is stopped after it.
 */
public class UEBAServer implements BeforeAllCallback, AfterAllCallback {
    public static final File HOME = new File("target/home").getAbsoluteFile();
    private static Process ueba;
    private static HttpClient http;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        reset();
        // Output of each test class is appended to its own log under target.
        ueba = new ProcessBuilder("sh", new File(HOME, "bin/startUEBA.sh").getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ueba-" + context.getRequiredTestClass().getSimpleName() + ".log"))).start();
        // Waits up to 180 s for both the web port and the Elasticsearch port to accept
        // connections. An unreadable port gives -1, which open rejects, so waiting continues.
        if (!waitFor(() -> open(port()) && open(esHttpPort()), 180)) {
            throw new IllegalStateException("the UEBA did not start");
        }
        http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // HttpClient does not follow redirects by default, so a sign-in that succeeds shows its
        // 302 here. The CookieManager keeps the session cookie for every later get and post.
        if (post("/j_security_check", Map.of("j_username", "admin", "j_password", "admin")).statusCode() != 302) {
            throw new IllegalStateException("admin could not sign in");
        }
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        stop(ueba);
        // Waits until the web port is closed, so the next class's start does not find it still
        // taken.
        waitFor(() -> !open(port()), 30);
    }

    /**
     * A cold start for the next UEBA of this home: drops its database, and points the Elasticsearch config at a port
     * nothing answers (ESUtil reuses a node answering at the configured port, else takes the first free one).
     */
    public static void reset() throws Exception {
        Properties db = new Properties();
        try (var in = Files.newInputStream(new File(HOME, "conf/database_params.conf").toPath())) {
            db.load(in);
        }
        String url = db.getProperty("url").trim();
        String name = url.substring(url.lastIndexOf('/') + 1);
        try (Connection c = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres",
                db.getProperty("username", "postgres").trim(), db.getProperty("password", "").trim()); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS \"" + name + "\" WITH (FORCE)");
        }
        File es = new File(HOME, "elasticsearch");
        new File(es, "elasticsearch-pid.txt").delete();
        File yml = new File(es, "config/elasticsearch.yml");
        // Port 0 takes a free port from the system. The socket is closed after the write, so
        // nothing answers at the configured port when Elasticsearch next starts.
        try (ServerSocket unused = new ServerSocket(0)) {
            Files.writeString(yml.toPath(), Files.readString(yml.toPath()).replaceAll("(?m)^http\\.port: .*$", "http.port: " + unused.getLocalPort()));
        }
    }

    /** Stops the UEBA started by startUEBA.sh and then whatever it started (Elasticsearch, Redis) that is still running. */
    public static void stop(Process started) throws Exception {
        // The children are collected before the destroy, since once the parent exits its children
        // are no longer listed as its descendants.
        List<ProcessHandle> children = started.descendants().collect(Collectors.toList());
        started.destroy();
        // A start that does not end within 90 s is left to the forced kill below.
        started.waitFor(90, TimeUnit.SECONDS);
        for (ProcessHandle p : children) {
            p.destroy();
        }
        // Gives the children up to 30 s to exit after the polite destroy. Whatever is still alive
        // after that is killed.
        waitFor(() -> children.stream().noneMatch(ProcessHandle::isAlive), 30);
        Stream.concat(Stream.of(started.toHandle()), children.stream()).filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
    }

    /**
     * For a test that runs the UEBA's classes in its own JVM: server.home is the home, and a database of the test's own,
     * dropped first, is created with the schema (conf/database_params.conf written into the folder conf).
     */
    public static void freshDatabase(java.nio.file.Path conf, String name) throws Exception {
        System.setProperty("server.home", HOME.getPath());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + name);
        }
        Files.writeString(conf.resolve("database_params.conf"), "url=jdbc:postgresql://127.0.0.1:5432/" + name + "\nusername=postgres\npassword=\n");
        com.adventnet.persistence.PersistenceInitializer.initializeDB(conf.toString());
    }

    /** A connection to the database that the home's conf/database_params.conf names. */
    public static java.sql.Connection db() throws Exception {
        java.util.Properties p = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(UEBAServer.HOME, "conf/database_params.conf"))) {
            p.load(in);
        }
        return java.sql.DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"));
    }

    /** The rows of a query, columns joined by "|", each row ended by ";". */
    public static String query(String sql) throws Exception {
        try (java.sql.Connection c = db(); java.sql.Statement s = c.createStatement(); java.sql.ResultSet r = s.executeQuery(sql)) {
            StringBuilder b = new StringBuilder();
            while (r.next()) {
                // Columns are 1-based, and a null column appends "null". Two rows (1,"a") and
                // (2,null) give "1|a;2|null;".
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(r.getString(i));
                }
                b.append(";");
            }
            return b.toString();
        }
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
            // The first match wins, and a missing file or missing setting gives -1.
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
        // Polls every 500 ms. With 0 seconds the check is never run and false is returned.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (check.ok()) {
                return true;
            }
        }
        return false;
    }
}
