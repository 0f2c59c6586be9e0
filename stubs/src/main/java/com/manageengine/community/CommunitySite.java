// Stand-in for the maker's community and support web site (its API for the products' community client): can't be had.
package com.manageengine.community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The community site on a loopback port. It holds accounts (with their licences), support departments, forum topics,
 * the latest builds and promotions (given at start as JSON: {@code {"users":[{"email","password","name",
 * "licenses":[{"LICENSE_IDENTIFIER","product","edition","expiry"}]}], "departments":[{"id","name"}], "topics":[{"title",
 * "topictypestring"}], "latest":[{"Product_name","Latest_build"}], "promotions":[{"key","text"}]}}), and the sessions
 * and support tickets made through it. Answers:
 * <ul>
 * <li>{@code /api}: the client's calls, their parameters an encrypted JSON ({@code params}, in the query or a multipart
 * part) naming the call in {@code requestURL} (and {@code method}): sign-in, user check, sign-out, licence details,
 * licence download and file, product details, promotions, support tickets (load, departments, list, view, thread,
 * create, reply, close);</li>
 * <li>{@code /forums/api} the forum topics, {@code /renewal} the renewal details of a product,
 * {@code /displayDetails} the promotions (the client's network check).</li>
 * </ul>
 * Run: {@code java -cp <stubs jar>:<org.json jar> com.manageengine.community.CommunitySite <port> <data.json>}.
 */
public class CommunitySite {

    private static final String SHARED_SECRET = "community-client-params";

    private final JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JSONObject> tickets = new ArrayList<>();
    private HttpServer server;

    public CommunitySite(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        new CommunitySite(new JSONObject(Files.readString(Path.of(args[1])))).start(Integer.parseInt(args[0]));
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The tickets made through the site (for a look at what it was sent). */
    public synchronized List<JSONObject> getTickets() {
        return new ArrayList<>(tickets);
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        String type = "application/json";
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/api")) {
                    Map<String, Object> parts = "POST".equals(ex.getRequestMethod()) && header(ex, "Content-Type").startsWith("multipart/")
                            ? parseMultipart(ex.getRequestBody().readAllBytes(), header(ex, "Content-Type")) : new HashMap<>(query);
                    JSONObject params = new JSONObject(decrypt((String) parts.get("params")));
                    answer = api(params, parts);
                    if (answer.startsWith("<")) {
                        type = "application/xml";
                    }
                } else if (path.equals("/forums/api")) {
                    answer = new JSONObject().put("topiclist", data.optJSONArray("topics") == null ? new JSONArray() : data.getJSONArray("topics")).toString();
                } else if (path.equals("/renewal")) {
                    answer = renewal(query.get("product"));
                } else if (path.equals("/displayDetails")) {
                    answer = promotions(query.get("key")).toString();
                } else {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
            }
        } catch (Exception e) {
            answer = new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", String.valueOf(e.getMessage())).toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String api(JSONObject p, Map<String, Object> parts) {
        String call = p.optString("requestURL");
        switch (call) {
            case "/authUser":
                return authUser(p).toString();
            case "/checkUser": {
                JSONObject user = p.has("communityID") ? user(p) : sessions.containsValue(p.optString("email")) ? userByEmail(p.optString("email")) : null;
                return user == null ? new JSONObject().put("no", "1").put("error", "Not signed in").toString()
                        : new JSONObject().put("no", "0").put("EMAIL", user.getString("email")).put("email", user.getString("email")).put("name", user.optString("name")).toString();
            }
            case "/signOut":
                return new JSONObject().put("result", sessions.remove(p.optString("communityID")) != null ? "signed out" : "no such session").toString();
            case "/latestBuilds":
                return new JSONObject().put("latest", data.optJSONArray("latest") == null ? new JSONArray() : data.getJSONArray("latest")).toString();
            case "/displayDetails":
                if ("promotions".equals(p.optString("content"))) {
                    return promotions(p.optString("key")).toString();
                }
                break;
            default:
        }
        JSONObject user = user(p);
        if (user == null) {
            return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "Invalid Session").toString();
        }
        switch (call) {
            case "/licenseDetails":
                return new JSONObject().put("STATUS", "success").put("licenses", licenses(user, p)).toString();
            case "/downloadLicense": {
                JSONArray found = licenses(user, p);
                return found.length() == 0 ? new JSONObject().put("status", "failed").put("error", "no such licence").toString()
                        : new JSONObject().put("status", "success").put("pid", p.optString("pid"))
                                .put("filename", found.getJSONObject(0).getString("LICENSE_IDENTIFIER") + ".xml").toString();
            }
            case "/licenseFile": {
                JSONArray found = licenses(user, p);
                if (found.length() == 0) {
                    return "<error>no such licence</error>";
                }
                JSONObject l = found.getJSONObject(0);
                return "<License><LicenseID>" + l.getString("LICENSE_IDENTIFIER") + "</LicenseID><Product>" + l.optString("product")
                        + "</Product><Edition>" + l.optString("edition") + "</Edition><Expiry>" + l.optString("expiry")
                        + "</Expiry><PrimaryContact>" + user.getString("email") + "</PrimaryContact></License>";
            }
            case "/productDetails":
                return productDetails(user, p).toString();
            case "/supportTickets":
                return support(user, p, parts).toString();
            default:
                return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "Unknown call " + call).toString();
        }
    }

    private JSONObject authUser(JSONObject p) {
        for (JSONObject user : users()) {
            if (user.getString("email").equalsIgnoreCase(p.optString("email"))) {
                if (!user.getString("password").equals(p.optString("password"))) {
                    return new JSONObject().put("result", "failure: wrong password");
                }
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, user.getString("email"));
                return new JSONObject().put("result", "success").put("sid", sid).put("name", user.optString("name")).put("email", user.getString("email"));
            }
        }
        return new JSONObject().put("result", "failure: no such user");
    }

    private JSONObject user(JSONObject p) {
        return userByEmail(sessions.get(p.optString("communityID")));
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : users()) {
            if (user.getString("email").equals(email)) {
                return user;
            }
        }
        return null;
    }

    private List<JSONObject> users() {
        List<JSONObject> list = new ArrayList<>();
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            list.add(users.getJSONObject(i));
        }
        return list;
    }

    /** The user's licences, narrowed to the product and licence identifier when given. */
    private static JSONArray licenses(JSONObject user, JSONObject p) {
        JSONArray all = user.optJSONArray("licenses");
        JSONArray found = new JSONArray();
        String id = p.has("license_identifier") ? p.optString("license_identifier") : p.optString("LICENSE_IDENTIFIER");
        String product = p.optString("product");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject l = all.getJSONObject(i);
            if ((id.isEmpty() || id.equals(l.optString("LICENSE_IDENTIFIER"))) && (product.isEmpty() || product.equalsIgnoreCase(l.optString("product")))) {
                found.put(l);
            }
        }
        return found;
    }

    private JSONObject productDetails(JSONObject user, JSONObject p) {
        JSONArray found = licenses(user, p);
        String method = p.optString("method");
        if (found.length() == 0) {
            return new JSONObject().put("error", "no such licence");
        }
        JSONObject l = found.getJSONObject(0);
        if ("renewLicense".equals(method)) {
            l.put("renewalRequested", p.optString("RENEW_MESSAGE"));
        } else if ("addAlternateMailID".equals(method)) {
            l.put("RELEASE_MAIL_ID", p.optString("RELEASE_MAIL_ID")).put("RENEWAL_MAIL_ID", p.optString("RENEWAL_MAIL_ID"));
        } else if ("addAdditionalProductInformation".equals(method)) {
            l.put("ADDITIONAL_INFO", p.opt("ADDITIONAL_INFO"));
        }
        return new JSONObject().put("STATUS", "success").put("license", l);
    }

    private JSONObject support(JSONObject user, JSONObject p, Map<String, Object> parts) {
        String method = p.optString("method");
        String email = user.getString("email");
        JSONArray departments = data.optJSONArray("departments") == null ? new JSONArray() : data.getJSONArray("departments");
        switch (method) {
            case "loadSupportData":
                return new JSONObject().put("STATUS", "success").put("email", email).put("departments", departments)
                        .put("licenses", licenses(user, new JSONObject()));
            case "getDeparments":
                return new JSONObject().put("STATUS", "success").put("departments", departments);
            case "getUserTickets": {
                JSONArray list = new JSONArray();
                for (JSONObject t : tickets) {
                    if (t.getString("email").equals(email) && (p.optString("status").isEmpty() || p.optString("status").equalsIgnoreCase(t.getString("status")))
                            && (p.optString("departmentID").isEmpty() || p.optString("departmentID").equals(t.optString("departmentID")))) {
                        list.put(new JSONObject(t.toMap()).put("threadCount", t.getJSONArray("threads").length()));
                    }
                }
                return new JSONObject().put("STATUS", "success").put("count", list.length()).put("tickets", list);
            }
            case "createTicket": {
                if (p.optString("subject-txt").isEmpty() || p.optString("departmentID").isEmpty()) {
                    return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "subject and department are needed");
                }
                JSONObject t = new JSONObject().put("ticketId", String.valueOf(1000 + tickets.size() + 1)).put("email", email)
                        .put("status", "Open").put("departmentID", p.optString("departmentID")).put("subject", p.optString("subject-txt"))
                        .put("details", new JSONObject(p.toMap())).put("threads", new JSONArray());
                t.getJSONObject("details").remove("communityID");
                addThread(t, p, parts);
                tickets.add(t);
                return new JSONObject().put("STATUS", "success").put("ticketId", t.getString("ticketId"));
            }
            default:
        }
        JSONObject ticket = null;
        String id = p.has("ticketId") ? p.optString("ticketId") : p.optString("subject-txt");
        for (JSONObject t : tickets) {
            if (t.getString("ticketId").equals(id) && t.getString("email").equals(email)) {
                ticket = t;
            }
        }
        if (ticket == null) {
            return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "No such ticket " + id);
        }
        switch (method) {
            case "viewTicket":
                return new JSONObject().put("STATUS", "success").put("ticket", ticket);
            case "getThread": {
                JSONArray threads = ticket.getJSONArray("threads");
                for (int i = 0; i < threads.length(); i++) {
                    if (threads.getJSONObject(i).getString("threadId").equals(p.optString("threadId"))) {
                        return new JSONObject().put("STATUS", "success").put("thread", threads.getJSONObject(i));
                    }
                }
                return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "No such thread " + p.optString("threadId"));
            }
            case "replyToTicket":
                if ("Closed".equals(ticket.getString("status"))) {
                    return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "The ticket is closed");
                }
                return new JSONObject().put("STATUS", "success").put("threadId", addThread(ticket, p, parts));
            case "closeTicket":
                ticket.put("status", "Closed");
                return new JSONObject().put("STATUS", "success").put("ticketId", ticket.getString("ticketId")).put("status", "Closed");
            default:
                return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "Unknown method " + method);
        }
    }

    private static String addThread(JSONObject ticket, JSONObject p, Map<String, Object> parts) {
        JSONArray threads = ticket.getJSONArray("threads");
        String threadId = ticket.getString("ticketId") + "-" + (threads.length() + 1);
        JSONObject thread = new JSONObject().put("threadId", threadId).put("content", p.optString("description-txt"));
        if (parts.get("ticket-attachment.name") != null) {
            thread.put("attachment", parts.get("ticket-attachment.name")).put("attachmentSize", ((byte[]) parts.get("ticket-attachment")).length);
        }
        threads.put(thread);
        return threadId;
    }

    private String renewal(String product) {
        JSONArray found = new JSONArray();
        for (JSONObject user : users()) {
            JSONArray l = licenses(user, new JSONObject().put("product", product == null ? "" : product));
            for (int i = 0; i < l.length(); i++) {
                found.put(new JSONObject().put("LICENSE_IDENTIFIER", l.getJSONObject(i).getString("LICENSE_IDENTIFIER")).put("expiry", l.getJSONObject(i).optString("expiry")));
            }
        }
        return new JSONObject().put("product", product).put("renewals", found).toString();
    }

    private JSONArray promotions(String key) {
        JSONArray all = data.optJSONArray("promotions");
        JSONArray found = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (key == null || key.isEmpty() || java.util.Arrays.asList(key.split(",")).contains(all.getJSONObject(i).optString("key"))) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** The client's {@code params}: URL-safe Base64 of a 16-byte IV and the AES/CBC cipher text, the key shared with the client. */
    static String decrypt(String params) throws Exception {
        byte[] in = Base64.getUrlDecoder().decode(params.trim());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(SHARED_SECRET.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Parts of a multipart body: a text part by its name, a file part's bytes by its name and its file name as name + ".name". */
    private static Map<String, Object> parseMultipart(byte[] body, String contentType) {
        Map<String, Object> parts = new HashMap<>();
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headerStart = pos + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                parts.put(name, content);
                parts.put(name + ".name", fileName);
            } else if (name != null) {
                parts.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
