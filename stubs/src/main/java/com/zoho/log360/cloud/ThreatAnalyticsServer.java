// Stand-in for the maker's cloud threat-analytics server (Log360 Cloud), which can't be had here.
package com.zoho.log360.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The cloud threat-analytics server over HTTP on 127.0.0.1, answering from the feed versions it was given:
 * GET /getAccessToken?refToken= exchanges the refresh token it knows for an access token; POST
 * /threatAnalytics/feeds (Authorization "Zoho-oauthtoken &lt;access token&gt;", form field PARAMETERS
 * {Version, FeedType[, PartNumber]}) answers the meta of the newest version of that feed above Version
 * (STATUS_CODE 0, Version, FileType FULL, FileName, PartsCount, ProviderID) or STATUS_CODE TA103 when there is none,
 * and with a PartNumber the bytes of that part of the version's file.
 */
public class ThreatAnalyticsServer {
    private final String refreshToken;
    private final long providerId;
    private final int partSize;
    private final Map<String, Object[]> feeds = new HashMap<>();
    private String accessToken;
    private HttpServer server;

    public ThreatAnalyticsServer(String refreshToken, long providerId, int partSize) {
        this.refreshToken = refreshToken;
        this.providerId = providerId;
        this.partSize = partSize;
    }

    /** Publishes a full version of the IP or URL feed: its file, tab-separated records under a JSON header line. */
    public synchronized void publish(String feedType, long version, String file) {
        feeds.put(feedType, new Object[] {version, file.getBytes(StandardCharsets.ISO_8859_1)});
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getAccessToken", this::token);
        server.createContext("/threatAnalytics/feeds", this::feeds);
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String given = query != null && query.startsWith("refToken=") ? URLDecoder.decode(query.substring(9), "UTF-8") : null;
        if (!refreshToken.equals(given)) {
            send(exchange, 401, "text/plain", "invalid refresh token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        accessToken = UUID.randomUUID().toString();
        send(exchange, 200, "application/json; charset=UTF-8", new JSONObject().put("oAuthAccessToken", accessToken).toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void feeds(HttpExchange exchange) throws IOException {
        if (accessToken == null || !("Zoho-oauthtoken " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "not signed in".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject parameters = null;
        for (String field : body.split("&")) {
            if (field.startsWith("PARAMETERS=")) {
                parameters = new JSONObject(URLDecoder.decode(field.substring(11), "UTF-8"));
            }
        }
        if (parameters == null) {
            send(exchange, 400, "text/plain", "no PARAMETERS".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object[] feed = feeds.get(parameters.optString("FeedType"));
        long version = feed == null ? 0 : (Long) feed[0];
        byte[] file = feed == null ? null : (byte[]) feed[1];
        if (parameters.has("PartNumber")) {
            int part = parameters.getInt("PartNumber");
            if (file == null || parameters.getLong("Version") != version || part * partSize >= file.length) {
                send(exchange, 404, "text/plain", "no such part".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] bytes = java.util.Arrays.copyOfRange(file, part * partSize, Math.min(file.length, (part + 1) * partSize));
            send(exchange, 200, "application/octet-stream", bytes);
            return;
        }
        JSONObject meta = new JSONObject();
        if (file == null || parameters.optLong("Version") >= version) {
            meta.put("STATUS_CODE", "TA103");
        } else {
            meta.put("STATUS_CODE", "0").put("Version", version).put("FileType", "FULL").put("ProviderID", providerId)
                    .put("FileName", parameters.getString("FeedType").toLowerCase() + "_" + version + ".txt")
                    .put("PartsCount", (file.length + partSize - 1) / partSize);
        }
        send(exchange, 200, "application/json; charset=UTF-8", meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
