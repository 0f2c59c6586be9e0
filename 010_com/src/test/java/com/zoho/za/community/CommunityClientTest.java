/*
 * Runs against a UEBA server started by the UEBAServer extension and a local CommunitySite seeded
 * from SITE_DATA. The site listens on the port that the home's CommunityLinks.properties gives for
 * communityAPIURL. Requests are form posts through client (/CommunityClient) or action
 * (/CommunityAction.do), which both add methodToCall and parse the JSON reply. multipart sends
 * ticket forms, and count queries the product database directly. The HttpClient comes from
 * UEBAServer by reflection, so its cookie store, and with it the signed-in session and communityID
 * cookie, carries across the ordered tests. Tests that share an Order value run in no fixed order
 * among themselves.
 */
package com.zoho.za.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.community.CommunitySite;
import com.zoho.za.ueba.UEBAServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The community client in the running UEBA: CommunityClientAPI through the host's /CommunityClient, CommunityAction as
 * the Struts action /CommunityAction.do, both calling the community site stand-in at the address of the home's
 * CommunityLinks.properties.
 */
@ExtendWith(UEBAServer.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityClientTest {

    /**
     * The seed holds two users (the first with licences for two products, the second with none),
     * two departments, three topics of which two are announcements, the latest build and one
     * promotion.
     */
    private static final String SITE_DATA = "{\"users\":["
            + "{\"email\":\"alice@example.com\",\"password\":\"secret1\",\"name\":\"Alice\",\"licenses\":["
            + "{\"LICENSE_IDENTIFIER\":\"L-1001\",\"product\":\"ueba\",\"edition\":\"Professional\",\"expiry\":\"2027-01-31\"},"
            + "{\"LICENSE_IDENTIFIER\":\"L-1002\",\"product\":\"ela\",\"edition\":\"Premium\",\"expiry\":\"2026-06-30\"}]},"
            + "{\"email\":\"bob@example.com\",\"password\":\"secret2\",\"name\":\"Bob\"}],"
            + "\"departments\":[{\"id\":\"d1\",\"name\":\"UEBA support\"},{\"id\":\"d2\",\"name\":\"Licensing\"}],"
            + "\"topics\":[{\"title\":\"Build 2 released\",\"topictypestring\":\"ANNOUNCEMENT\"},{\"title\":\"Risk score question\",\"topictypestring\":\"DISCUSSION\"},"
            + "{\"title\":\"Webinar\",\"topictypestring\":\"ANNOUNCEMENT\"}],"
            + "\"latest\":[{\"Product_name\":\"Log360 UEBA\",\"Latest_build\":\"2\"}],\"promotions\":[{\"key\":\"ueba\",\"text\":\"UEBA webinar\"}]}";

    private static CommunitySite site;
    private static HttpClient http;

    @BeforeAll
    static void startSite() throws Exception {
        Properties links = new Properties();
        // The port is read from the file rather than chosen, because the site must listen where
        // the server is configured to call it.
        try (InputStream in = new FileInputStream(new File(UEBAServer.HOME, "webapps/analytics/community/CommunityLinks.properties"))) {
            links.load(in);
        }
        site = new CommunitySite(new JSONObject(SITE_DATA));
        site.start(URI.create(links.getProperty("communityAPIURL")).getPort());
        // Reflection reads UEBAServer's private static http field so the requests share that
        // client's cookie handler and session.
        Field f = UEBAServer.class.getDeclaredField("http");
        f.setAccessible(true);
        http = (HttpClient) f.get(null);
    }

    @AfterAll
    static void stopSite() {
        site.stop();
    }

    @Test
    @Order(1)
    void signInWithGoodAndWrongPassword() throws Exception {
        JSONObject wrong = client("authUser", Map.of("email", "alice@example.com", "password", "nope"));
        assertTrue(wrong.getJSONObject("data").getString("result").startsWith("failure"), wrong.toString());
        // A failed sign-in returns no sid.
        assertFalse(wrong.getJSONObject("data").has("sid"));
        JSONObject unknown = action("authUser", Map.of("email", "carol@example.com", "password", "x"));
        assertTrue(unknown.getString("data").contains("no such user"), unknown.toString());
        // The unknown user's reply still carries an ID, which checkUser resolves to a user whose
        // no field is 1.
        assertEquals("1", new JSONObject(action("checkUser", Map.of("id", unknown.getString("ID"), "user", "carol@example.com")).get("user").toString()).get("no").toString());

        JSONObject good = client("authUser", Map.of("email", "alice@example.com", "password", "secret1"));
        assertEquals("success", good.getJSONObject("data").getString("result"), good.toString());
        // The sid is stored as the communityID cookie, as the page would do, so later client calls
        // are signed in to the site.
        setCookie("communityID", good.getJSONObject("data").getString("sid"));

        // CommunityAction: the licence stand-in answers the Free edition, which its trial check lets through; the sign-in is kept in CommunityLogin
        JSONObject bob = action("authUser", Map.of("email", "bob@example.com", "password", "secret2"));
        assertEquals("licensed", bob.getString("status"));
        assertEquals("success", new JSONObject(bob.getString("data")).getString("result"));
        JSONObject checked = new JSONObject(action("checkUser", Map.of("id", bob.getString("ID"), "user", "bob@example.com")).get("user").toString());
        assertEquals("bob@example.com", checked.getString("EMAIL"));
        // The sign-in is stored with its CREATEDTIME set.
        assertEquals(1, count("SELECT count(*) FROM CommunityLogin WHERE EMAIL = 'bob@example.com' AND CREATEDTIME IS NOT NULL"));
    }

    @Test
    @Order(2)
    void forumData() throws Exception {
        JSONObject forum = client("forumData", Map.of());
        assertEquals(0, forum.getInt("error"), forum.toString());
        // forum and announcement come back as JSON strings inside the reply, which is why they are
        // parsed a second time. There are three topics; the second of the two announcements is the
        // webinar.
        assertEquals(3, new JSONObject(forum.getString("forum")).getJSONArray("topiclist").length());
        JSONObject announcements = new JSONObject(forum.getString("announcement"));
        assertEquals(2, announcements.getInt("listsize"));
        assertEquals("Webinar", announcements.getJSONArray("topiclist").getJSONObject(1).getString("title"));
    }

    @Test
    @Order(2)
    void signInFromClient() throws Exception {
        // the client's sign-in is kept in CommunityLogin for the email the session signed in with, not for another
        client("authUser", Map.of("email", "alice@example.com", "password", "secret1"));
        // authUserClient relies on the session the client sign-in just above left behind; a
        // different email is refused.
        JSONObject alice = action("authUserClient", Map.of("email", "alice@example.com"));
        assertEquals("success", alice.getString("status"), alice.toString());
        assertEquals("alice@example.com", new JSONObject(action("checkUser", Map.of("id", alice.getString("ID"), "user", "alice@example.com")).get("user").toString()).getString("EMAIL"));
        assertEquals("failed", action("authUserClient", Map.of("email", "bob@example.com")).getString("status"));
    }

    @Test
    @Order(3)
    void supportLinksAndHomeTiles() throws Exception {
        // the rows came in through SupportLinkPopulator, which stamped their CREATEDTIME
        assertEquals(4, count("SELECT count(*) FROM SupportLinks WHERE CREATEDTIME IS NOT NULL"));
        assertEquals(0, count("SELECT count(*) FROM HomeCustomization WHERE CREATEDTIME IS NULL"));
        JSONObject links = client("supportLinks", Map.of());
        assertEquals("User community", links.getJSONObject("Community").getString("customName"), links.toString());
        assertEquals("support-icon", links.getJSONObject("SupportTile").getString("imageClass"));
        assertEquals("http://127.0.0.1:18590/support", links.getJSONObject("SupportTile").getString("tileLinkRedirect"));
        assertFalse(links.getJSONObject("Community").has("imageClass"));
        // The update entry arrives in UpdateArray with ueba_update as its Product_name rather than
        // as a top-level key.
        assertEquals("ueba_update", links.getJSONArray("UpdateArray").getJSONObject(0).getString("Product_name"));
        assertFalse(links.has("ueba_update"));

        JSONObject home = client("homeCustomization", Map.of());
        assertEquals("SupportTilesWrapper,SixSupportTiles,PostsWrapper", home.getString("parent"));
        assertEquals("CreateTicketTile,LicenseTile", home.getString("tileWrapperChild"));
        assertEquals("ForumPosts", home.getString("postWrapperChild"));
        JSONObject six = new JSONObject(home.getString("sixSupportTilesChild"));
        // Key 1 of sixSupportTilesChild holds an array of two tiles and key 2 a single tile name.
        assertEquals(new JSONArray("[\"ForumTile\",\"AnnouncementTile\"]").toString(), six.getJSONArray("1").toString());
        assertEquals("RenewalTile", six.getString("2"));
    }

    @Test
    @Order(4)
    void licenceDetailsAndDownload() throws Exception {
        JSONObject details = client("fetchLicenseDetails", Map.of("product", "ueba"));
        JSONArray licenses = details.getJSONArray("licenses");
        // Filtering by product keeps one of the first user's two licences; without a product both
        // come back.
        assertEquals(1, licenses.length(), details.toString());
        assertEquals("L-1001", licenses.getJSONObject(0).getString("LICENSE_IDENTIFIER"));
        assertEquals(2, client("fetchLicenseDetails", Map.of()).getJSONArray("licenses").length());

        // downloadLicense returns a filename, which getLicenseFromServer then serves as an XML
        // attachment named after the licence ID.
        JSONObject download = client("downloadLicense", Map.of("pid", "7", "product", "ueba", "license_identifier", "L-1001"));
        assertEquals("success", download.getString("status"), download.toString());
        HttpResponse<String> file = send("/CommunityClient", Map.of("methodToCall", "getLicenseFromServer", "filename", download.getString("filename"),
                "pid", "7", "product", "ueba", "license_identifier", "L-1001"));
        assertTrue(file.body().contains("<LicenseID>L-1001</LicenseID>"), file.body());
        assertEquals("attachment; filename=L-1001.xml", file.headers().firstValue("Content-Disposition").orElse(""));
        // A licence of another product than the one asked for is refused.
        assertEquals("failed", client("downloadLicense", Map.of("pid", "7", "product", "ueba", "license_identifier", "L-1002")).getString("status"));
        HttpResponse<String> none = send("/CommunityClient", Map.of("methodToCall", "getLicenseFromServer", "filename", "x.xml", "license_identifier", "L-9"));
        // A failed download is reported through a download=failed cookie rather than in the body.
        assertTrue(none.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("download=failed")), none.headers().toString());

        // the downloaded file is not applied: the product stays the Free edition (no licence ID to renew)
        JSONObject local = client("localDetails", Map.of());
        assertEquals("no", local.getString("Renew_license"), local.toString());
        // The latest build comes from the site's latest list.
        assertEquals("2", local.getString("Latest_build"));
    }

    @Test
    @Order(5)
    void createListReplyCloseTicket() throws Exception {
        assertEquals(2, client("getDepartments", Map.of("offset", "0")).getJSONArray("departments").length());
        // The fields use the upload form's names. BROWSER_LIST names the browser and
        // Firefox_NOTE_INP gives its version, which must reach the site in the ticket details.
        JSONObject created = new JSONObject(multipart(Map.of("methodToCall", "createTicket", "subject-txt", "Alerts stop after upgrade",
                "description-txt", "No alerts since build 1", "departmentID", "d1", "BROWSER_LIST", "Firefox", "Firefox_NOTE_INP", "115"), "ueba.log", "line 1\nline 2\n"));
        assertEquals("success", created.getString("STATUS"), created.toString());
        String id = created.getString("ticketId");
        // site.getTickets holds what the client sent, so the fields and the attachment name are
        // checked on the site's side.
        JSONObject sent = site.getTickets().get(0);
        assertEquals("115", sent.getJSONObject("details").getString("Firefox_NOTE_INP"));
        assertEquals("ueba.log", sent.getJSONArray("threads").getJSONObject(0).getString("attachment"));
        // Without subject-txt, the create is answered with STATUS error.
        JSONObject noSubject = new JSONObject(multipart(Map.of("methodToCall", "createTicket", "departmentID", "d1", "BROWSER_LIST", "Chrome"), null, null));
        assertEquals("error", noSubject.getString("STATUS"));

        assertEquals("success", new JSONObject(multipart(Map.of("methodToCall", "createTicket", "subject-txt", "Renewal quote",
                "departmentID", "d2", "BROWSER_LIST", "Chrome"), null, null)).getString("STATUS"));

        // There are two open tickets in all, one per department, so the department filter below
        // leaves one.
        assertEquals(2, client("getUserTickets", Map.of("status", "Open")).getInt("count"));
        JSONObject open = client("getUserTickets", Map.of("status", "Open", "departmentID", "d1"));
        assertEquals(1, open.getInt("count"), open.toString());
        assertEquals(id, open.getJSONArray("tickets").getJSONObject(0).getString("ticketId"));
        assertEquals("Alerts stop after upgrade", client("getSupportTicketDetails", Map.of("ticketId", id)).getJSONObject("ticket").getString("subject"));

        // For replies, subject-txt carries the ticket ID, not a subject.
        JSONObject reply = new JSONObject(multipart(Map.of("methodToCall", "replyToTicket", "subject-txt", id, "description-txt", "Still failing", "departmentID", "d1"), null, null));
        assertEquals("success", reply.getString("STATUS"), reply.toString());
        assertEquals("Still failing", client("getSupportTicketThreads", Map.of("ticketId", id, "threadId", reply.getString("threadId"))).getJSONObject("thread").getString("content"));
        // A thread ID that does not exist gives STATUS error.
        assertEquals("error", client("getSupportTicketThreads", Map.of("ticketId", id, "threadId", id + "-9")).getString("STATUS"));

        // Closing also takes the ticket ID in subject-txt. Afterwards a reply is refused and the
        // counts split into one open and one closed.
        assertEquals("Closed", client("closeTicket", Map.of("subject-txt", id, "departmentID", "d1")).getString("status"));
        assertEquals("error", new JSONObject(multipart(Map.of("methodToCall", "replyToTicket", "subject-txt", id, "description-txt", "again"), null, null)).getString("STATUS"));
        assertEquals(1, client("getUserTickets", Map.of("status", "Open")).getInt("count"));
        assertEquals(1, client("getUserTickets", Map.of("status", "Closed")).getInt("count"));
        assertEquals("error", client("getSupportTicketDetails", Map.of("ticketId", "999")).getString("STATUS"));
        // no browser ticked
        assertEquals("success", new JSONObject(multipart(Map.of("methodToCall", "createTicket", "subject-txt", "Licence question", "departmentID", "d2"), null, null)).getString("STATUS"));
    }

    @Test
    @Order(6)
    void signOut() throws Exception {
        // The client session is still signed in at this point.
        assertEquals("success", client("loadSupportData", Map.of()).getString("STATUS"));
        JSONObject out = client("signOut", Map.of("email", "alice@example.com"));
        assertEquals("signed out", new JSONObject(out.getString("data")).getString("result"), out.toString());
        // the community session is gone: the client answers its sign-in form
        assertTrue(send("/CommunityClient", Map.of("methodToCall", "loadSupportData")).body().contains("j_security_check"));

        JSONObject bob = action("authUser", Map.of("email", "bob@example.com", "password", "secret2"));
        String sid = new JSONObject(bob.getString("data")).getString("sid");
        // The action's sign-out takes the sid explicitly as communityID, with serverSignout set.
        // Afterwards the second user has no CommunityLogin row.
        JSONObject actionOut = action("signOut", Map.of("email", "bob@example.com", "serverSignout", "true", "communityID", sid));
        assertEquals("signed out", new JSONObject(actionOut.getString("data")).getString("result"), actionOut.toString());
        assertEquals(0, count("SELECT count(*) FROM CommunityLogin WHERE EMAIL = 'bob@example.com'"));
    }

    @Test
    @Order(2)
    void signedInUser() throws Exception {
        // the UEBA's signed-in user, as the container gives it: in the network check of both and in the credentials the client shows
        for (JSONObject checked : new JSONObject[] {client("checkNet", Map.of()), action("checkNet", Map.of())}) {
            // Both endpoints must report the container's user admin with the result online, joined
            // so one assertion covers both.
            assertEquals("admin online", checked.getString("user") + " " + checked.getString("result"), checked.toString());
        }
        // userCredentials gives no as 0 and the container user name as both name and email.
        assertEquals("{\"no\":0,\"name\":\"admin\",\"email\":\"admin\"}", action("userCredentials", Map.of()).toString());
    }

    @Test
    @Order(7)
    void installServerCertificate() throws Exception {
        // a loopback TLS server of a self-signed certificate; the trust store starts empty
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("communitytest-cert");
        // keytool writes a self-signed RSA key pair for the loopback address into a temporary
        // store; a non-zero exit fails the test.
        String site = dir.resolve("site.p12").toString(), trust = dir.resolve("trust.p12").toString();
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "site", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-keystore", site, "-storepass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        java.security.KeyStore siteStore = java.security.KeyStore.getInstance(new File(site), "changeit".toCharArray());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(siteStore, "changeit".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        // No trust managers are given, because the server only presents its key.
        tls.init(kmf.getKeyManagers(), null, null);
        java.security.KeyStore empty = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        // An empty store is saved as the trust file, so the certificate can only get there through
        // the install call.
        empty.load(null, null);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(trust)) {
            empty.store(out, "changeit".toCharArray());
        }
        // The server is bound to loopback on a free port with a backlog of one, for the single
        // connection the install makes.
        try (javax.net.ssl.SSLServerSocket server = (javax.net.ssl.SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // A background thread accepts that connection, because the install call below connects
            // from this thread and would otherwise wait forever.
            new Thread(() -> {
                try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) server.accept()) {
                    s.startHandshake();
                } catch (Exception e) {
                    // the client refuses the unknown certificate
                }
            }).start();
            // The install reads the trust store path from this property; it is cleared in finally
            // so other code keeps the default.
            System.setProperty("javax.net.ssl.trustStore", trust);
            try {
                com.zoho.za.communityclient.connection.CSTrustStoreUtil.installCertificateToTrustStore("127.0.0.1", server.getLocalPort());
            } finally {
                System.clearProperty("javax.net.ssl.trustStore");
            }
            // the server's own certificate is now trusted
            assertEquals(siteStore.getCertificate("site"), java.security.KeyStore.getInstance(new File(trust), "changeit".toCharArray())
                    .getCertificate("127.0.0.1-" + server.getLocalPort() + "-1"));
        }
    }

    private static JSONObject client(String method, Map<String, String> params) throws Exception {
        // The map is copied because Map.of maps cannot be changed, and methodToCall is then added.
        Map<String, String> form = new java.util.HashMap<>(params);
        form.put("methodToCall", method);
        return new JSONObject(send("/CommunityClient", form).body());
    }

    private static JSONObject action(String method, Map<String, String> params) throws Exception {
        Map<String, String> form = new java.util.HashMap<>(params);
        form.put("methodToCall", method);
        return new JSONObject(send("/CommunityAction.do", form).body());
    }

    private static HttpResponse<String> send(String path, Map<String, String> form) throws Exception {
        // Each key and value is URL-encoded in UTF-8 and the pairs are joined as a form body; the
        // map's iteration order does not matter to form parameters.
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        return http.send(HttpRequest.newBuilder(URI.create(UEBAServer.base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A multipart form post to the client (as its upload form sends), with a file as ticket-attachment when named. */
    private static String multipart(Map<String, String> form, String fileName, String fileText) throws Exception {
        // nanoTime makes the boundary unlikely to appear in the content.
        String b = "----test" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        if (fileName != null) {
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"ticket-attachment\"; filename=\"").append(fileName)
                    .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(fileText).append("\r\n");
        }
        // The closing boundary with two trailing dashes ends the body.
        body.append("--").append(b).append("--\r\n");
        return http.send(HttpRequest.newBuilder(URI.create(UEBAServer.base() + "/CommunityClient")).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** A cookie of the web application, as the client's page sets it. */
    private static void setCookie(String name, String value) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setPath("/");
        // Version 0 gives the plain cookie form that a page's script sets, and path / sends it
        // with every request to the application; the cookie handler is assumed to be a
        // CookieManager.
        cookie.setVersion(0);
        ((CookieManager) http.cookieHandler().get()).getCookieStore().add(URI.create(UEBAServer.base()), cookie);
    }

    private static long count(String sql) throws Exception {
        Properties db = new Properties();
        // The connection settings come from the home's database_params.conf, so count sees the
        // server's own database.
        try (InputStream in = new FileInputStream(new File(UEBAServer.HOME, "conf/database_params.conf"))) {
            db.load(in);
        }
        try (Connection c = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            // A count query always returns exactly one row.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
