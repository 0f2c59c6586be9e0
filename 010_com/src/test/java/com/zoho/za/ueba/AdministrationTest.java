/*
 * Exercises the server's administration endpoints over HTTP, each ordered test building on what
 * earlier ones left. The domain added first supplies domainId and the directory's users to the
 * technician, picker and delete tests, and the local technician made in order 2 signs in during
 * order 3. An in-memory LDAP directory and a small JDK HTTP server that records rows posted to
 * /DBSync start before all tests, and both hosts are written into the product tables and
 * product.conf. Requests go through action and raw, which post methodToCall and a JSON req to
 * "/<action>.do", while column reads and changes the database directly. Leftovers of an earlier
 * run are removed up front, and product rows and kept domain data after all tests.
 */
package com.zoho.za.ueba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * The UEBA's administration jobs over HTTP: domains and their Active Directory sync (the directory is an in-memory LDAP
 * server on loopback), DB sync, technicians, login and passwords, settings.
 */
@ExtendWith(UEBAServer.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdministrationTest {
    /**
     * The domain's DNS-style name; BASE is the same name written as an LDAP base DN.
     */
    static final String DOMAIN = "admintest.test";
    static final String BASE = "dc=admintest,dc=test";
    /**
     * The only bind account the directory accepts, with the password "secret";
     * domainRequest("wrong") fails this bind.
     */
    static final String BIND_DN = "cn=admin," + BASE;
    /**
     * Listens on an ephemeral loopback port, so requests name it through getListenPort.
     */
    static InMemoryDirectoryServer ldap;
    /** Log360 here: answers its web address and takes the rows DB sync sends to its REST API "DBSync". */
    static com.sun.net.httpserver.HttpServer log360;
    /**
     * Filled on the HTTP server's thread while the tests read it, hence a copy-on-write list.
     */
    static final List<JSONObject> SYNCED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Starts the directory and the HTTP server, and points product 2's row and the DBSync entry of
     * product.conf at that server. It then deletes technicians, the domain and its groups left by
     * an earlier run, so the ordered tests start from a known state.
     */
    @BeforeAll
    static void directory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checks, so entries may carry attributes such as
        // objectGUID and sAMAccountName that the standard LDAP schema lacks.
        config.setSchema(null);
        // the root entry of an Active Directory controller
        config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", BASE), new Attribute("rootDomainNamingContext", BASE),
                new Attribute("configurationNamingContext", "cn=Configuration," + BASE), new Attribute("schemaNamingContext", "cn=Schema,cn=Configuration," + BASE),
                new Attribute("domainFunctionality", "7")));
        config.addAdditionalBindCredentials(BIND_DN, "secret");
        // Port 0 lets the system choose the port; the null socket factory gives plain LDAP.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        // Parents go in before children: first the base entry, then the OU that every user and
        // group entry sits under.
        ldap.add(new Entry(BASE, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "admintest")));
        ldap.add(new Entry("ou=Users," + BASE, new Attribute("objectClass", "top", "organizationalUnit")));
        user("alice", "Alice Archer");
        user("bob", "Bob Baker");
        // Two groups with three memberships in all, two in Analysts and one in Admins, the count
        // the first test checks.
        group("Analysts", "alice", "bob");
        group("Admins", "alice");
        // Backlog 0 takes the system default.
        log360 = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with no body (-1), so a reachability check sees the server as up;
        // only /DBSync bodies are parsed.
        log360.createContext("/", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            if (x.getRequestURI().getPath().equals("/DBSync")) {
                // Takes the form field after "ROWS=" up to the next '&' and URL-decodes it; for
                // "A=1&ROWS=%5B%5D" that gives "[]", an empty array.
                JSONArray rows = new JSONArray(java.net.URLDecoder.decode(form.substring(form.indexOf("ROWS=") + 5).split("&")[0], "UTF-8"));
                rows.forEach(r -> SYNCED.add((JSONObject) r));
            }
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        log360.start();
        String log360Url = "http://127.0.0.1:" + log360.getAddress().getPort();
        // Deleting first lets each run insert a details row holding this run's port; the
        // ADSProducts insert keeps an existing row through on conflict do nothing.
        column("delete from ADSProductDetails where PRODUCT_ID = 2 returning 1");
        column("insert into ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) values (2, 'ManageEngine Log360', 'Log360', 'LOG360') on conflict do nothing returning 1");
        column("insert into ADSProductDetails (PRODUCT_ID, INTEGRATED_PRODUCT_NAME, HOST) values (2, 'ManageEngine Log360', '" + log360Url + "') returning 1");
        File conf = new File(UEBAServer.HOME, "conf/product.conf");
        // (?m) makes ^ match at each line start, so any earlier DBSync line and its newline go
        // before the new one is appended; a missing file starts from empty text.
        String text = conf.exists() ? Files.readString(conf.toPath()).replaceAll("(?m)^restapi\\.2/DBSync=.*\n", "") : "";
        Files.writeString(conf.toPath(), text + "restapi.2/DBSync=" + log360Url + "/DBSync\n");
        // Deleted through the technician endpoint, with "-" passed as the domain name.
        for (String name : new String[] {"alice", "bob", "testtech"}) { // left by an earlier run
            JSONObject t = technician(name);
            if (t != null) {
                action("UEBATechnicianAction", "deleteTechnician", new JSONObject().put("userId", t.getLong("USER_ID")).put("domainName", "-").put("userName", name));
            }
        }
        for (String id : column("select DOMAIN_ID from ADSDomainConfiguration where DOMAIN_NAME = '" + DOMAIN + "'")) {
            action("DomainSettings", "deleteDomain", new JSONObject().put("domainId", id)); // left by an earlier run
        }
        // the groups of a deleted domain stay (the product keeps them); start without those of an earlier run
        column("delete from UEBADomainGroupMemberDetails where OBJECT_GUID in (select OBJECT_GUID from UEBADomainGroupDetails where DOMAIN_NAME = '" + DOMAIN + "') returning 1");
        // Runs after the member delete, since that delete finds its rows through this table's
        // OBJECT_GUIDs.
        column("delete from UEBADomainGroupDetails where DOMAIN_NAME = '" + DOMAIN + "' returning 1");
    }

    @AfterAll
    static void stopDirectory() throws Exception {
        // true also closes open client connections.
        ldap.shutDown(true);
        log360.stop(0);
        column("delete from ADSProductDetails where PRODUCT_ID = 2 returning 1");
        // Product 3 is added by the settings test, which removes only its details row.
        column("delete from ADSProducts where PRODUCT_ID in (2, 3) returning 1");
        // what the product keeps of a deleted domain and host: not left for the next test class
        column("delete from UEBAUniqueEntitiesTable where ENTITY_NAME = 'admintest-ws01' or lower(DOMAIN_NAME) in ('admintest', 'admintest.test') returning 1");
        column("delete from UEBADeletedDomainUserDetails where lower(DOMAIN_NAME) in ('admintest', 'admintest.test') returning 1");
    }

    /**
     * Adds a person entry shaped like a directory user: the login name serves as cn, name and
     * sAMAccountName, with principal name and mail at the test domain. Its GUID and SID come from
     * the name alone, so every run gives the same ones. The SID's last part is the name's hash
     * code masked to 0..65535.
     */
    static void user(String name, String display) throws Exception {
        Entry e = new Entry("cn=" + name + ",ou=Users," + BASE);
        e.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
        e.addAttribute("sn", name);
        e.addAttribute("name", name);
        e.addAttribute("displayName", display);
        e.addAttribute("sAMAccountName", name);
        e.addAttribute("userPrincipalName", name + "@" + DOMAIN);
        e.addAttribute("mail", name + "@" + DOMAIN);
        e.addAttribute(new Attribute("objectGUID", guid(name)));
        e.addAttribute(new Attribute("objectSid", sid(name.hashCode() & 0xffff)));
        ldap.add(e);
    }

    /**
     * Adds a group entry whose member values are DNs built the way user() builds them; the names
     * are not checked against existing entries.
     */
    static void group(String name, String... members) throws Exception {
        Entry e = new Entry("cn=" + name + ",ou=Users," + BASE);
        e.addAttribute("objectClass", "top", "group");
        e.addAttribute("name", name);
        e.addAttribute("sAMAccountName", name);
        e.addAttribute("groupType", "-2147483646");
        e.addAttribute(new Attribute("objectGUID", guid(name)));
        List<String> dns = new ArrayList<>();
        for (String m : members) {
            dns.add("cn=" + m + ",ou=Users," + BASE);
        }
        e.addAttribute("member", dns);
        ldap.add(e);
    }

    /**
     * A type-3 UUID from the name's bytes, written as 16 bytes with the most significant half
     * first, in the buffer's default big-endian order; equal names give equal GUIDs.
     */
    static byte[] guid(String name) {
        UUID u = UUID.nameUUIDFromBytes(name.getBytes());
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    /** S-1-5-21-1-2-3-rid */
    static byte[] sid(int rid) {
        // 28 bytes: the revision, the sub-authority count 5, the six authority bytes as written,
        // then five 32-bit sub-authorities in little-endian order. For rid 0x1234 the last four
        // bytes are 34 12 00 00.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * 5).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) 5).put(new byte[] {0, 0, 0, 0, 0, 5});
        for (int sub : new int[] {21, 1, 2, 3, rid}) {
            b.putInt(sub);
        }
        return b.array();
    }

    static JSONObject action(String action, String method, JSONObject req) throws Exception {
        String body = raw(action, method, req);
        // An empty body is read as an empty object; a body that is not a JSON object throws.
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }

    /**
     * The request body for addDomain and editDomain: the domain, its single controller at the
     * directory's port, the bind account with the given password and a daily sync at 02:00.
     * Callers may put over any field, as editDomain does with syncHr.
     */
    static JSONObject domainRequest(String password) {
        return new JSONObject().put("DOMAIN_NAME", DOMAIN).put("DC_LIST", new JSONArray().put("127.0.0.1:" + ldap.getListenPort()))
                .put("USERNAME", BIND_DN).put("PASSWORD", password).put("syncFreq", "Daily").put("syncHr", "02").put("syncMin", "00")
                .put("syncMask", "1").put("syncDate", "01");
    }

    /**
     * Opens a new connection per call and closes it again. executeQuery needs a result set, which
     * is why every insert, update and delete passed here ends in "returning 1". Each row's first
     * column comes back as text, null for SQL NULL.
     */
    static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = UEBAServer.db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    static List<String> users(long domainId) throws Exception {
        JSONObject req = new JSONObject().put("domainId", domainId)
                .put("popupTableInputParams", new JSONObject().put("startValue", 1).put("rangeValue", 50));
        // Asks for rows 1 to 50, enough for this directory's four users; each name is the first
        // column value of its row.
        JSONArray rows = action("DomainSettings", "getUsers", req).getJSONObject("tableData").getJSONArray("tableDataList");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getJSONArray("columnValues").getJSONObject(0).getString("columnValue"));
        }
        return names;
    }

    static String syncStatus(long domainId) throws Exception {
        List<String> s = column("select LAST_SYNC_STATUS from UEBAConfiguredDomains where DOMAIN_ID = " + domainId);
        // An empty string when the domain has no row yet.
        return s.isEmpty() ? "" : s.get(0);
    }

    /**
     * Set by the first ordered test and read by all later ones; a later test run alone sees 0.
     */
    static long domainId;

    @Test
    @Order(1)
    void domainsAddSyncEditAndDelete() throws Exception {
        JSONObject wrong = action("DomainSettings", "addDomain", domainRequest("wrong"));
        assertFalse(wrong.getBoolean("isSuccess"));
        // The wrong password fails the bind to the directory, so the domain is not added.
        assertEquals("ads.domain_confg.native.failure.username/password.wrong", wrong.getString("statusMsg"));

        JSONObject added = action("DomainSettings", "addDomain", domainRequest("secret"));
        assertTrue(added.getBoolean("isSuccess"), added.toString());
        // The new domain's id is read from the database by domain name.
        domainId = Long.parseLong(column("select DOMAIN_ID from UEBAConfiguredDomains where DOMAIN_NAME = '" + DOMAIN + "'").get(0));
        // the first sync starts by itself
        assertTrue(UEBAServer.waitFor(() -> syncStatus(domainId).equals("ueba.import_users.completed"), 60), syncStatus(domainId));
        assertEquals(List.of("alice", "bob"), users(domainId));
        // ilike matches the domain name in any case, and the names are lowered so the check does
        // not depend on how the sync stored them.
        assertEquals(List.of("admins", "analysts"), column("select lower(SAMACCOUNT_NAME) from UEBADomainGroupDetails where DOMAIN_NAME ilike '" + DOMAIN + "' order by 1"));
        // Three membership rows: Analysts' two and Admins' one.
        assertEquals(3, column("select MEMBER_ID from UEBADomainGroupMemberDetails m join UEBADomainGroupDetails g on m.OBJECT_GUID = g.OBJECT_GUID where g.DOMAIN_NAME = '" + DOMAIN + "'").size());
        // A second add of the same domain is refused.
        assertEquals("ads.domain_confg.domain.exist", action("DomainSettings", "addDomain", domainRequest("secret")).getString("statusMsg"));
        // DB sync: the new domain's row went to Log360 (UEBAPublisherImpl.addRow, sent by DBSyncHandler.synchronizeNow)
        assertTrue(UEBAServer.waitFor(() -> !SYNCED.isEmpty(), 30));
        // The first posted row is this domain's; the list also keeps any later ones.
        JSONObject synced = SYNCED.get(0);
        assertEquals("DomainConfiguration", synced.getString("MODULE_NAME"));
        assertEquals(1, synced.getInt("OPERATION"));
        java.util.Map<String, Object> cols = new java.util.TreeMap<>();
        // opt gives null for a column without VALUE; the TreeMap lets the whole set be compared
        // with one map.
        synced.getJSONArray("COLUMNS").forEach(c -> cols.put(((JSONObject) c).getString("NAME"), ((JSONObject) c).opt("VALUE")));
        // DomainFlatName is the domain's first label in upper case: "admintest.test" gives
        // "ADMINTEST".
        assertEquals(Map.of("DomainName", DOMAIN, "DomainFlatName", "ADMINTEST", "IsAuthRequired", "true", "STATUS_MESSAGE", "ads.domain_confg.native.success.configured",
                "DCList", "127.0.0.1:" + ldap.getListenPort(), "UserName", BIND_DN, "Password", "secret"), cols);

        // the daily DomainSync task, run by the task engine when its time has come
        user("carol", "Carol Clark");
        // carol was added to the directory after the first sync, so only a later sync can import
        // her; the domain's schedule id leads to its task.
        long scheduleId = Long.parseLong(column("select SYNC_SCHEDULE_ID from UEBAConfiguredDomains where DOMAIN_ID = " + domainId).get(0));
        assertEquals(List.of("com.zoho.za.ueba.common.domain.schedule.DomainSync"), column("select t.CLASS_NAME from Task_Input i join TaskEngine_Task t on i.TASK_ID = t.TASK_ID where i.SCHEDULE_ID = " + scheduleId));
        // Moving SCHEDULE_TIME to now makes the daily task due at once instead of at 02:00.
        column("update Task_Input set SCHEDULE_TIME = now() where SCHEDULE_ID = " + scheduleId + " returning 1");
        assertTrue(UEBAServer.waitFor(() -> users(domainId).contains("carol"), 60));
        // sync now, while the page polls the active syncs
        user("dave", "Dave Dale");
        // Waits until the scheduled sync reports completion before asking for another.
        assertTrue(UEBAServer.waitFor(() -> syncStatus(domainId).equals("ueba.import_users.completed"), 30));
        assertTrue(action("DomainSettings", "syncNow", new JSONObject().put("domainId", domainId)).getBoolean("isSuccess"));
        assertTrue(UEBAServer.waitFor(() -> users(domainId).contains("dave"), 60));
        // The page sends the ids it watches as strings; inactive counts those whose sync has
        // ended, here the one domain.
        JSONObject active = action("DomainSettings", "getActiveSyncCount", new JSONObject().put("activeList", new JSONArray().put(String.valueOf(domainId))));
        // The domain name follows the message key with no separator.
        assertEquals("ueba.import_users.domain_sync_completed_for" + DOMAIN, active.getString("notifySuccessMsg"));
        assertEquals(1, active.getLong("inactive"));
        // All four users after the two syncs, each listed once.
        assertEquals(List.of("alice", "bob", "carol", "dave"), users(domainId));

        JSONObject configured = action("DomainSettings", "getConfiguredDomains", new JSONObject().put("sortOrder", "ASC"));
        // The count of 1 holds only while no other domain is configured.
        assertEquals(1, configured.getJSONObject("tableInputParams").getInt("totalCount"), configured.toString());
        JSONObject form = action("DomainSettings", "getDomainFormData", new JSONObject().put("domainId", domainId));
        assertEquals(BIND_DN, form.getJSONObject("domainData").getString("USER_NAME"));
        assertEquals("ADMINTEST", form.getJSONObject("domainData").getString("DOMAIN_FLAT_NAME"));
        assertEquals("02", form.getJSONObject("scheduleInfo").getString("sync_hr"));
        // Edits through the same request with only the hour changed, then reads 05 back from the
        // form data.
        JSONObject edited = action("DomainSettings", "editDomain", domainRequest("secret").put("syncHr", "05"));
        assertTrue(edited.getBoolean("isSuccess"), edited.toString());
        assertEquals("05", action("DomainSettings", "getDomainFormData", new JSONObject().put("domainId", domainId)).getJSONObject("scheduleInfo").getString("sync_hr"));
        // An edit whose bind fails is refused as well.
        assertFalse(action("DomainSettings", "editDomain", domainRequest("wrong")).getBoolean("isSuccess"));
        JSONArray domains = new JSONArray(UEBAServer.post("/DomainSettings.do", Map.of("methodToCall", "getDomains")).body());
        // The answer is a plain array, and this domain is its second entry.
        assertEquals(DOMAIN, domains.getJSONObject(1).getString("value"));
    }

    static String raw(String action, String method, JSONObject req) throws Exception {
        // req is left out when null, for methods that take no input.
        var r = UEBAServer.post("/" + action + ".do", req == null ? Map.of("methodToCall", method) : Map.of("methodToCall", method, "req", req.toString()));
        // A failing status names action.method in the message.
        assertEquals(200, r.statusCode(), action + "." + method);
        return r.body();
    }

    /**
     * The technician list is an array whose first object holds "technicians". The match on NAME is
     * exact, and null means no such technician, which the cleanup and the deletion checks rely on.
     */
    static JSONObject technician(String name) throws Exception {
        JSONArray all = new JSONArray(raw("UEBATechnicianAction", "getTechnicians", null)).getJSONObject(0).getJSONArray("technicians");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("NAME").equals(name)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    @Order(2)
    void technicians() throws Exception {
        // The role list is compared as exact JSON text.
        assertEquals("[{\"id\":1,\"value\":\"ueba.role.admin\"},{\"id\":2,\"value\":\"ueba.role.operator\"}]", raw("UEBATechnicianAction", "getRoles", null));
        // operators from the domain's users (their ENTITY_IDs, as the user picker gives them) and one with a password
        List<String> ids = column("select ENTITY_ID from UEBAADUserDetails_" + domainId + " where NAME in ('alice', 'bob') order by NAME");
        // The ids come from the domain's own user table ordered by name, so alice's is first; the
        // results come back per user in that order.
        JSONArray created = new JSONArray(raw("UEBATechnicianAction", "createTechnicians", new JSONObject().put("isDomainUser", true).put("roleId", 2)
                .put("domainId", domainId).put("userList", new JSONArray(ids))));
        assertEquals(List.of(true, true), List.of(created.getJSONObject(0).getBoolean("isSuccess"), created.getJSONObject(1).getBoolean("isSuccess")), created.toString());
        // Adding alice again is refused, since she is already a technician; this records the
        // failed-add audit event.
        JSONObject again = new JSONArray(raw("UEBATechnicianAction", "createTechnicians", new JSONObject().put("isDomainUser", true).put("roleId", 2)
                .put("domainId", domainId).put("userList", new JSONArray().put(ids.get(0))))).getJSONObject(0);
        assertFalse(again.getBoolean("isSuccess"), again.toString());
        // A local technician with a password of its own; the login test in order 3 signs in with
        // it.
        JSONObject local = new JSONArray(raw("UEBATechnicianAction", "createTechnicians", new JSONObject().put("isDomainUser", false).put("roleId", 2)
                .put("loginName", "testtech").put("password", "Tech-pass1"))).getJSONObject(0);
        assertTrue(local.getBoolean("isSuccess"), local.toString());
        JSONObject alice = technician("alice");
        assertEquals(DOMAIN, alice.getString("DOMAIN_NAME"));
        // Her first delegated role is Operator, from roleId 2.
        assertEquals("Operator", alice.getJSONArray("DELEGATED_DOMAIN_ROLES").getJSONObject(0).getString("ROLE_NAME"));
        assertEquals("ACTIVE", technician("testtech").getString("STATUS"));
        JSONArray domainTechs = new JSONArray(raw("UEBATechnicianAction", "getDomainTechnicians", new JSONObject().put("DOMAIN_NAME", DOMAIN)));
        // Only alice and bob belong to the domain; the local technician does not.
        assertEquals(2, domainTechs.length(), domainTechs.toString());

        long aliceId = alice.getLong("USER_ID");
        // editTechnician returns the form data of a technician; user 1, the default admin, is
        // refused, and 999999 has no account.
        assertTrue(new JSONArray(raw("UEBATechnicianAction", "editTechnician", new JSONObject().put("userId", aliceId))).getJSONObject(0).getJSONObject("status").getBoolean("isSuccess"));
        assertEquals("ueba.technicians.default_admin_account_cannot_be_modified",
                new JSONArray(raw("UEBATechnicianAction", "editTechnician", new JSONObject().put("userId", 1))).getJSONObject(0).getJSONObject("status").getString("errMsg"));
        assertEquals("ueba.admin.technicians.technician_account_does_not_exist",
                new JSONArray(raw("UEBATechnicianAction", "editTechnician", new JSONObject().put("userId", 999999))).getJSONObject(0).getJSONObject("status").getString("errMsg"));
        // Grants role 1, Admin, in the domain, and sends an empty password string with the change.
        JSONObject modified = action("UEBATechnicianAction", "modifyTechnician", new JSONObject().put("loginId", aliceId)
                .put("delegatedDomainRole", new JSONArray().put(new JSONObject().put("ROLE_ID", 1).put("DOMAIN_NAME", DOMAIN))).put("password", ""));
        assertTrue(modified.getBoolean("isSuccess"), modified.toString());
        assertEquals("Admin", technician("alice").getJSONArray("DELEGATED_DOMAIN_ROLES").getJSONObject(0).getString("ROLE_NAME"));
        // An empty role list is refused.
        assertEquals("ueba.technicians.select_atleast_one_domain_to_continue", action("UEBATechnicianAction", "modifyTechnician",
                new JSONObject().put("loginId", aliceId).put("delegatedDomainRole", new JSONArray()).put("password", "")).getString("errMsg"));

        long techId = technician("testtech").getLong("USER_ID");
        // Disables the local technician, then enables it again; between the two, disabling user 1
        // is refused.
        assertTrue(action("UEBATechnicianAction", "enableDisableTechnician", new JSONObject().put("USERS_LIST", new JSONArray().put(techId)).put("isEnable", false)).getBoolean("isSuccess"));
        assertEquals("DISABLED", technician("testtech").getString("STATUS"));
        assertEquals("ueba.technicians.you_cannot_disable_logged_in_user", action("UEBATechnicianAction", "enableDisableTechnician",
                new JSONObject().put("USERS_LIST", new JSONArray().put(1)).put("isEnable", false)).getString("errMsg"));
        assertTrue(action("UEBATechnicianAction", "enableDisableTechnician", new JSONObject().put("USERS_LIST", new JSONArray().put(techId)).put("isEnable", true)).getBoolean("isSuccess"));
        assertEquals("ACTIVE", technician("testtech").getString("STATUS"));

        // a domain with technicians stays
        assertEquals("ueba.import_users.domain_deletion_failed_technicians_exist",
                action("DomainSettings", "deleteDomain", new JSONObject().put("domainId", String.valueOf(domainId))).getString("statusMsg"));
        // The default admin cannot be deleted either.
        assertEquals("ueba.technicians.default_admin_account_cannot_be_deleted", action("UEBATechnicianAction", "deleteTechnician",
                new JSONObject().put("userId", 1).put("domainName", "Log360 UEBA Authentication").put("userName", "admin")).getString("errMsg"));
        // With both domain technicians gone, the order-9 test can delete the domain.
        for (String name : new String[] {"alice", "bob"}) {
            assertTrue(action("UEBATechnicianAction", "deleteTechnician", new JSONObject().put("userId", technician(name).getLong("USER_ID"))
                    .put("domainName", DOMAIN).put("userName", name)).getBoolean("isSuccess"));
        }
        // No technician named alice is left.
        assertEquals(null, technician("alice"));

        // the audit report: what the actions above recorded, newest first
        JSONObject audit = action("TechnicianAudit", "getTechnicianAudits", new JSONObject().put("inputParams", new JSONObject()));
        // Collects the DETAILS value of each audit row, found by its column alias rather than by
        // position.
        List<String> events = new ArrayList<>();
        JSONArray rows = audit.getJSONObject("tableData").getJSONArray("tableDataList");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray cols = rows.getJSONObject(i).getJSONArray("columnValues");
            for (int j = 0; j < cols.length(); j++) {
                if (cols.getJSONObject(j).getString("columnalias").equals("DETAILS")) {
                    events.add(cols.getJSONObject(j).getString("columnValue"));
                }
            }
        }
        // Each key comes from a step above or from the first test: techAddFailed from the repeated
        // add, edit_technician_failed from a refused edit, disable_technician_failed from
        // disabling user 1, domain_delete_failed from the refused domain delete and
        // domain_sync_completed from the syncs.
        for (String e : new String[] {"techAddSuccess", "techAddFailed", "edit_technician_success", "edit_technician_failed", "disable_technician_success",
                "disable_technician_failed", "enable_technician_success", "domain_delete_failed", "technician_delete_success", "domain_sync_completed"}) {
            assertTrue(events.contains("ueba.techAudit.details." + e), e + " in " + events);
        }
    }

    @Test
    @Order(2)
    void technicianIdsAreNotReused() throws Exception {
        // a custom report shared with no one: an administrator added gets it, an operator not; ids are new after a delete
        String report = column("insert into UEBAReports (UEBA_REPORT_NAME, REPORT_CATEGORY_ID) values ('Admins only', 3) returning UEBA_REPORT_ID").get(0);
        // SHARED_TECHNICIANS '[]' shares the report with no one.
        column("insert into UEBACustomReports (UEBA_REPORT_ID, REPORT_NAME, REPORT_SOURCE_ID, SHARED_TECHNICIANS) values (" + report + ", 'Admins only', 1, '[]') returning 1");
        // roleId 1 makes this local technician an administrator.
        long first = new JSONArray(raw("UEBATechnicianAction", "createTechnicians", new JSONObject().put("isDomainUser", false).put("roleId", 1)
                .put("loginName", "reportadmin").put("password", "Admin-pass1"))).getJSONObject(0).getLong("userId");
        // The administrator got the unshared report on creation.
        assertEquals(List.of(report), column("select UEBA_REPORT_ID from UserUEBAReports where USER_ID = " + first + " and UEBA_REPORT_ID = " + report));
        assertTrue(action("UEBATechnicianAction", "deleteTechnician", new JSONObject().put("userId", first).put("domainName", "Log360 UEBA Authentication")
                .put("userName", "reportadmin")).getBoolean("isSuccess"));
        JSONObject second = new JSONArray(raw("UEBATechnicianAction", "createTechnicians", new JSONObject().put("isDomainUser", false).put("roleId", 2)
                .put("loginName", "reportoperator").put("password", "Operator-pass1"))).getJSONObject(0);
        assertTrue(second.getBoolean("isSuccess"), second.toString());
        // The new id lies above the deleted one, so the freed id was not handed out again.
        assertTrue(second.getLong("userId") > first, second.toString());
        // The operator's reports are exactly 1, 2 and 3.
        assertEquals(List.of("1", "2", "3"), column("select UEBA_REPORT_ID from UserUEBAReports where USER_ID = " + second.getLong("userId") + " order by 1"));
    }

    /** A client of its own, signed in (or not: null) as that user. */
    static java.net.http.HttpClient signIn(String user, String password) throws Exception {
        // A client of its own keeps its own session cookie, so the sessions of different users do
        // not mix.
        var client = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        var r = send(client, "/j_security_check", "j_username=" + user + "&j_password=" + password);
        // The JDK client does not follow redirects unless told to, so a successful sign-in shows
        // up as the 302 and a failed one as any other status.
        return r.statusCode() == 302 ? client : null;
    }

    static java.net.http.HttpResponse<String> send(java.net.http.HttpClient client, String path, String form) throws Exception {
        // Posts a URL-encoded form to the server's base address; the form text is sent exactly as
        // given.
        return client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(UEBAServer.base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(form)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
    }

    static String changePassword(java.net.http.HttpClient client, String oldPwd, String newPwd) throws Exception {
        // Both passwords travel as one JSON text, URL-encoded into the req field of a
        // CHANGE_PASSWORD request.
        String req = java.net.URLEncoder.encode(new JSONObject().put("oldPwd", oldPwd).put("newPwd", newPwd).toString(), "UTF-8");
        return send(client, "/LoginAction", "type=CHANGE_PASSWORD&req=" + req).body();
    }

    @Test
    @Order(3)
    void loginAndPasswords() throws Exception {
        // the sign-in page (not the demo one: no demo.conf), the domains a login name can sign in to
        var page = UEBAServer.get("/LoginController.do");
        // Fetched without signing in.
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("j_security_check"), page.body());
        // The local technician may sign in only to the local authentication domain; an unknown
        // name gets an empty object.
        assertEquals("{\"DOMAIN\":\"Log360 UEBA Authentication\"}", UEBAServer.post("/DomainForUserAuth", Map.of("GET_POSSIBLE_DOMAINS", "true", "username", "testtech")).body().trim());
        assertEquals("{}", UEBAServer.post("/DomainForUserAuth", Map.of("GET_POSSIBLE_DOMAINS", "true", "username", "nobody")).body().trim());

        // the technician changes the password: once with a wrong old password, then rightly; the new one signs in, the old one no more
        var tech = signIn("testtech", "Tech-pass1");
        // Signs in as testtech with the password set in the technicians test.
        assertTrue(tech != null);
        // Answers are wrapped in "d", with isSuccess as the string "false" or "true".
        JSONObject wrong = new JSONObject(changePassword(tech, "not-the-password", "Tech-pass2")).getJSONObject("d");
        assertEquals("false", wrong.getString("isSuccess"));
        assertEquals("The old password is incorrect.", wrong.getString("errorMsg"));
        assertEquals("true", new JSONObject(changePassword(tech, "Tech-pass1", "Tech-pass2")).getJSONObject("d").getString("isSuccess"));
        // After the change the old password is refused and the new one accepted; the first
        // client's session still serves the logout below.
        assertEquals(null, signIn("testtech", "Tech-pass1"));
        assertTrue(signIn("testtech", "Tech-pass2") != null);
        assertEquals("true", send(tech, "/LoginAction", "type=LOGOUT").body().trim());
        // Exactly one logout audit row, for testtech.
        assertEquals(List.of("testtech"), column("select USERNAME from TechnicianAudit where DETAILS like '%UserLoggedout_user%'"));

        // password expiry (what the notification centre's PasswordExpiryNotifier asks): after 25 days for a local technician
        long techId = technician("testtech").getLong("USER_ID");
        // Product code is called directly in this JVM below, so server.home is set to the server's
        // home for it.
        System.setProperty("server.home", UEBAServer.HOME.getPath());
        assertFalse(com.zoho.za.ueba.client.api.login.LoginAction.checkPasswordExpiry(techId));
        // Moves the last password change back 30 days, past the 25-day limit. 30 * 86400_000L is
        // 2,592,000,000 ms, above Integer.MAX_VALUE, so the long literal is needed.
        column("update AaaPasswordStatus set UPDATEDTIME = " + (System.currentTimeMillis() - 30 * 86400_000L) + " where LOGIN_ID = (select LOGIN_ID from AaaLogin where NAME = 'testtech') returning 1");
        assertTrue(com.zoho.za.ueba.client.api.login.LoginAction.checkPasswordExpiry(techId));
        // The local technician is not used after this test.
        assertTrue(action("UEBATechnicianAction", "deleteTechnician", new JSONObject().put("userId", techId).put("domainName", "Log360 UEBA Authentication")
                .put("userName", "testtech")).getBoolean("isSuccess"));

        // the default administrator's password: shown while it is the default one, not after a change
        column("update SystemParams set PARAM_VALUE = 'true' where PARAM_NAME = 'IS_DEFAULT_PASSWORD' returning 1");
        // With the flag set, the default password is handed out in this exact form.
        assertEquals("{\"d\": {\"password\":\"admin\"}}", UEBAServer.post("/LoginAction", Map.of("type", "GET_DEFAULT_PASSWORD")).body());
        // No expiry is reported for user 1.
        assertFalse(com.zoho.za.ueba.client.api.login.LoginAction.checkPasswordExpiry(1L));
        var admin = signIn("admin", "admin");
        assertEquals("true", new JSONObject(changePassword(admin, "admin", "Admin-pass1")).getJSONObject("d").getString("isSuccess"));
        // After a real change the answer no longer holds a password.
        assertEquals("{\"d\": {}}", UEBAServer.post("/LoginAction", Map.of("type", "GET_DEFAULT_PASSWORD")).body());
        // Setting "admin" again through the API fails a length rule, so the account is written
        // through the tables below.
        assertTrue(new JSONObject(changePassword(admin, "Admin-pass1", "admin")).getJSONObject("d").getString("errorMsg").contains("at least"));
        // Writes a fixed PBKDF2-format hash for LOGIN_ID 1 straight into AaaPassword, outside that
        // rule; the next line sets the default flag again.
        column("update AaaPassword set PASSWORD = 'PBKDF2WithHmacSHA256$65536$K8Z0MO5t9iXLf8r3RreQkA==$6/eMnrq1ZwjBYlaIJGIr1g7J+ikmHZKwXMDZWH90fa8=' where LOGIN_ID = 1 returning 1");
        column("update SystemParams set PARAM_VALUE = 'true' where PARAM_NAME = 'IS_DEFAULT_PASSWORD' returning 1");
    }

    /** DB sync from the other side: rows Log360 sends, applied by UEBAExecutorImpl (called here as the framework's receiver would). */
    @Test
    @Order(4)
    void dbSyncExecutor() throws Exception {
        // The executor runs in this JVM, so server.home must name the server's home.
        System.setProperty("server.home", UEBAServer.HOME.getPath());
        var executor = new com.zoho.za.ueba.server.dbsync.UEBAExecutorImpl();
        // Removes a host left by an earlier run, so the checks below start with no row.
        column("delete from HostDetails where HOST_NAME = 'admintest-ws01' returning 1");
        // the domain, as Log360 has it (an update): its controller list and credential
        JSONObject domain = new JSONObject().put("MODULE_NAME", "DomainConfiguration").put("OPERATION", 2).put("COLUMNS", new JSONArray()
                .put(new JSONObject().put("NAME", "DomainName").put("VALUE", DOMAIN)).put(new JSONObject().put("NAME", "IsAuthRequired").put("VALUE", "true"))
                .put(new JSONObject().put("NAME", "UserName").put("VALUE", BIND_DN)).put(new JSONObject().put("NAME", "Password").put("VALUE", "secret"))
                .put(new JSONObject().put("NAME", "DCList").put("VALUE", "localhost:" + ldap.getListenPort() + ",127.0.0.1:" + ldap.getListenPort())));
        // An update (OPERATION 2) whose DCList holds two controllers separated by a comma.
        assertEquals("success", executor.execute(domain));
        // The controllers are stored in list order, as PRIORITY_ID shows.
        assertEquals(List.of("localhost:" + ldap.getListenPort(), "127.0.0.1:" + ldap.getListenPort()),
                column("select DOMAIN_CONTROLLER_NAME from ADSDomainControllers where DOMAIN_ID = " + domainId + " order by PRIORITY_ID"));
        // a host another product added, then deleted; one without the product's stamp is not taken
        JSONArray hostColumns = new JSONArray().put(new JSONObject().put("NAME", "HOST_NAME").put("VALUE", "admintest-ws01")).put(new JSONObject().put("NAME", "DOMAIN_NAME").put("VALUE", DOMAIN))
                .put(new JSONObject().put("NAME", "HOST_IPADDRESS").put("VALUE", "127.0.0.5")).put(new JSONObject().put("NAME", "HOST_TYPE").put("VALUE", "Windows"));
        // A separate copy of the columns, so adding the stamp further down leaves this request
        // unstamped.
        JSONObject unstamped = new JSONObject().put("MODULE_NAME", "HostAddDeleteSync").put("OPERATION", 1).put("COLUMNS", new JSONArray(hostColumns.toString()));
        assertEquals("success", executor.execute(unstamped));
        // The executor answers success yet adds no row for a host without PRODUCT_SEQ_NUMBER.
        assertEquals(List.of(), column("select HOST_NAME from HostDetails where HOST_NAME = 'admintest-ws01'"));
        // The stamp goes into the original array, which the add and delete requests below both
        // use.
        hostColumns.put(new JSONObject().put("NAME", "PRODUCT_SEQ_NUMBER").put("VALUE", "ELA-admintest"));
        assertEquals("success", executor.execute(new JSONObject().put("MODULE_NAME", "HostAddDeleteSync").put("OPERATION", 1).put("COLUMNS", hostColumns)));
        assertEquals(List.of("admintest-ws01 127.0.0.5 Windows"), column("select concat_ws(' ', HOST_NAME, HOST_IPADDRESS, HOST_TYPE) from HostDetails where HOST_NAME = 'admintest-ws01'"));
        // OPERATION 3 marks the host deleted and keeps the row; PostgreSQL prints true as "t".
        assertEquals("success", executor.execute(new JSONObject().put("MODULE_NAME", "HostAddDeleteSync").put("OPERATION", 3).put("COLUMNS", hostColumns)));
        assertEquals(List.of("admintest-ws01 t"), column("select concat_ws(' ', HOST_NAME, IS_DELETED) from HostDetails where HOST_NAME = 'admintest-ws01'"));
        // a module with no table here
        assertEquals("No table is configured for the module Unknown", executor.execute(new JSONObject().put("MODULE_NAME", "Unknown").put("OPERATION", 1).put("COLUMNS", new JSONArray())));
    }

    @Test
    @Order(5)
    void settings() throws Exception {
        // risk-score customisation: a top card of two cards, its weights changed as the page sends them
        column("delete from UEBACardCatalog where CARD_ID between 9001 and 9003 returning 1");
        // 9001 is a displayed card group with two children: 9002, a single card, and 9003, a
        // hidden card group.
        column("insert into UEBACardCatalog (CARD_ID, CARD_NAME, CARD_CATEGORY, IS_CARD_GROUP, TO_DISPLAY, HAS_CHANGED, RISK_SCORE_DENOM) values"
                + " (9001, 'admintest.card.top', 'custom_card', true, true, false, 1), (9002, 'admintest.card.logons', 'custom_card', false, false, false, 1),"
                + " (9003, 'admintest.card.files', 'custom_card', true, false, false, 1) returning 1");
        // The two child weights, 0.6 and 0.4, sum to 1.
        column("insert into UEBACardDetails (PARENT_CARD_ID, CHILD_CARD_ID, WEIGHT, WEIGHT_CLIENT, DECAY_FACTOR, DECAY_FACTOR_CLIENT, IS_DELETED, MERGE_LOGIC) values"
                + " (9001, 9002, 0.6, 0.6, 10, 10, false, 1), (9001, 9003, 0.4, 0.4, 10, 10, false, 1) returning 1");
        JSONArray topCards = new JSONArray(); // this test's cards among the top cards (the schema's data.xml seeds its own)
        // Of this test's three cards, only 9001 is expected among the top cards.
        new JSONObject(raw("RiskClient", "rscTopCards", null)).getJSONArray("topCards").forEach(c -> { if (((JSONObject) c).getInt("CARD_ID") >= 9001) topCards.put(c); });
        assertEquals("[{\"CARD_NAME\":\"admintest.card.top\",\"CARD_ID\":9001}]", topCards.toString());
        // Only 9003, the child that is itself a card group, shows in the layout, with its weight
        // under 9001.
        JSONArray layout = new JSONArray(raw("RiskClient", "rscLayoutData", new JSONObject().put("CARD_ID", 9001))); // the card groups below the top card
        assertEquals(1, layout.length(), layout.toString());
        assertEquals("admintest.card.files 0.4", layout.getJSONObject(0).getString("CARD_NAME") + " " + layout.getJSONObject(0).get("WEIGHT_WITH_PARENT"));
        JSONObject details = new JSONObject(raw("RiskClient", "rscCardsDetails", null));
        // cardMappings is keyed by parent id, then by child id.
        assertEquals(0.6, details.getJSONObject("cardMappings").getJSONObject("9001").getJSONObject("9002").getDouble("WEIGHT_CLIENT"));
        assertEquals("9003", details.getJSONObject("cardNames").getString("admintest.card.files"));
        // An update in the page's form: new weights 0.7 and 0.3, which still sum to 1, and decay
        // 20 for 9002.
        JSONObject mappings = new JSONObject().put("9001", new JSONObject().put("9002", new JSONObject().put("CARD_NAME", "admintest.card.logons").put("WEIGHT_CLIENT", 0.7).put("DECAY_FACTOR_CLIENT", 20.0))
                .put("9003", new JSONObject().put("CARD_NAME", "admintest.card.files").put("WEIGHT_CLIENT", 0.3).put("DECAY_FACTOR_CLIENT", 10.0)));
        assertTrue(action("RiskClient", "updateRSCValues", new JSONObject().put("CARD_ID", 9001).put("cardMappings", mappings)).getBoolean("status"));
        assertEquals(List.of("9002 0.7 20", "9003 0.3 10"), column("select CHILD_CARD_ID || ' ' || WEIGHT_CLIENT || ' ' || DECAY_FACTOR_CLIENT from UEBACardDetails where PARENT_CARD_ID = 9001 order by 1"));
        // Only the first character is compared, so both "t" and "true" pass.
        assertEquals(List.of("t"), column("select HAS_CHANGED::text from UEBACardCatalog where CARD_ID = 9001").stream().map(v -> v.substring(0, 1)).toList());
        // A new card named like the existing child 9003 is refused.
        JSONObject sameName = new JSONObject().put("9001", new JSONObject().put("newcard1", new JSONObject().put("IS_NEW", true).put("CARD_NAME", "admintest.card.files")
                .put("WEIGHT_CLIENT", 0.1).put("DECAY_FACTOR_CLIENT", 1.0)));
        assertFalse(action("RiskClient", "updateRSCValues", new JSONObject().put("CARD_ID", 9001).put("cardMappings", sameName)).getBoolean("status"));
        assertTrue(action("RiskClient", "isRiskUpdateCompletes", null).getBoolean("status"));
        // Removes the three cards again.
        column("delete from UEBACardCatalog where CARD_ID between 9001 and 9003 returning 1");

        // business hours: Monday to Friday 9 to 18 (the days not chosen become the weekend), then back to none
        assertTrue(action("BusinessHours", "setBusinessHoursDetails", new JSONObject().put("FROM_TIME", 9).put("TO_TIME", 18)
                .put("DAYS", new JSONArray().put(1).put(2).put(3).put(4).put(5))).getBoolean("status"));
        JSONObject hours = action("BusinessHours", "getBusinessHoursSettings", null).getJSONObject("businessHours");
        // The hours are stored together with days 1 to 5, and IS_USER_CONFIGURED turns true.
        assertEquals("9-18 [1,2,3,4,5] true", hours.getInt("FROM_TIME") + "-" + hours.getInt("TO_TIME") + " " + hours.getJSONArray("DAYS") + " " + hours.getBoolean("IS_USER_CONFIGURED"));
        // The chosen days set LAST_DAY to Friday, and the others, Saturday and Sunday, become
        // WEEKENDS.
        assertEquals(List.of("LAST_DAY=FRIDAY", "WEEKENDS=SATURDAY,SUNDAY"), column("select PARAM_NAME || '=' || PARAM_VALUE from SystemParams where PARAM_NAME in ('WEEKENDS', 'LAST_DAY') order by 1"));
        // Without DAYS the save is refused.
        assertFalse(action("BusinessHours", "setBusinessHoursDetails", new JSONObject().put("FROM_TIME", 9).put("TO_TIME", 18)).getBoolean("status"));
        assertTrue(action("BusinessHours", "deleteBusinessHoursDetails", null).getBoolean("status"));
        hours = action("BusinessHours", "getBusinessHoursSettings", null).getJSONObject("businessHours"); // the defaults again
        // After the delete the defaults of 10 to 20 come back, and IS_USER_CONFIGURED is false.
        assertEquals("10-20 [1,2,3,4,5] false", hours.getInt("FROM_TIME") + "-" + hours.getInt("TO_TIME") + " " + hours.getJSONArray("DAYS") + " " + hours.getBoolean("IS_USER_CONFIGURED"));

        // the integrated products (Log360 answers; a second one, on a closed port, does not)
        column("insert into ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) values (3, 'ManageEngine EventLog Analyzer', 'EventLog Analyzer', 'ELA') on conflict do nothing returning 1");
        // Port 1 on loopback is taken to be closed, so this product reports down; on conflict do
        // nothing lets reruns pass.
        column("insert into ADSProductDetails (PRODUCT_ID, INTEGRATED_PRODUCT_NAME, HOST) values (3, 'ManageEngine EventLog Analyzer', '127.0.0.1:1') on conflict do nothing returning 1");
        JSONArray products = new JSONArray(raw("JumpToHandler", "getADSProductDetails", null));
        // Products 2 and 3.
        assertEquals(2, products.length(), products.toString()); // the UEBA's own row (schema data) is not listed
        JSONArray status = new JSONArray(raw("JumpToHandler", "getIntegratedProductsStatus", null));
        Map<String, String> up = new java.util.TreeMap<>();
        // A product without SERVER_STATUS shows as "-", and the TreeMap makes the compare
        // independent of order.
        status.forEach(p -> up.put(((JSONObject) p).getString("TAG_NAME"), ((JSONObject) p).optString("SERVER_STATUS", "-")));
        assertEquals(Map.of("ELA", "down", "LOG360", "up"), up);
        // The ADSProducts row for 3 is removed after all tests.
        column("delete from ADSProductDetails where PRODUCT_ID = 3 returning 1");

        // the Windows service: on this machine no service is installed, so uninstalling answers true (none there) and installing fails
        assertEquals("true", raw("NTserviceHandler", "uninstallService", null).trim());
        // The failure key comes back in eSTATUS.
        assertEquals("ads.notification_center.service_installation.failure", action("NTserviceHandler", "installService",
                new JSONObject().put("ACCOUNT_NAME", "svc").put("DOMAIN", ".").put("PASSWORD", "pw")).getString("eSTATUS"));
    }

    /** The framework's hooks: enabling SSL (ADSSSLImpl, run as the framework runs it, from a home's bin folder), the security provider. */
    @Test
    @Order(5)
    void personalizeSettings() throws Exception {
        // the date-time formats offered; one of them chosen is the one in use
        assertEquals(List.of("yyyy-MM-dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm"), action("PersonalizeAction", "getPersonalizeSettings", null)
                .getJSONArray("AVAILABLE_DATE_TIME_FORMATS").toList().stream().map(f -> ((Map<?, ?>) f).get("value")).toList());
        // DATE_TIME_FORMAT goes as a form field of its own, not inside req.
        assertEquals("ads.admin.personalize.message.success", new JSONObject(UEBAServer.post("/PersonalizeAction.do",
                Map.of("methodToCall", "updatePersonalizeSettings", "DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm")).body()).getString("sSTATUS"));
        assertEquals("dd/MM/yyyy HH:mm", action("PersonalizeAction", "getPersonalizeSettings", null).getString("DATE_TIME_FORMAT"));
        // The chosen format is split at its space: "dd/MM/yyyy HH:mm" is stored as DATE_FORMAT
        // "dd/MM/yyyy" and TIME_FORMAT "HH:mm".
        assertEquals(List.of("DATE_FORMAT=dd/MM/yyyy", "TIME_FORMAT=HH:mm"), column("select PARAM_NAME || '=' || PARAM_VALUE from SystemParams where PARAM_NAME in ('DATE_FORMAT', 'TIME_FORMAT') order by 1"));
        // A format not among those offered, here one without a time, is refused.
        assertEquals("ads.admin.personalize.message.fail_to_save", new JSONObject(UEBAServer.post("/PersonalizeAction.do",
                Map.of("methodToCall", "updatePersonalizeSettings", "DATE_TIME_FORMAT", "yyyy-MM-dd")).body()).getString("eSTATUS"));
        // Sets the first offered format again; this answer is not checked.
        UEBAServer.post("/PersonalizeAction.do", Map.of("methodToCall", "updatePersonalizeSettings", "DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
        JSONObject profile = action("PersonalizeAction", "userPersonalize", null).getJSONObject("userProfile");
        // The profile answered is the admin's, with the role Admin.
        assertEquals("admin Admin", profile.getString("NAME") + " " + profile.getString("ROLE_NAME"));
    }

    @Test
    @Order(6)
    void sslAndSecurityProvider() throws Exception {
        // A home of its own in a temporary folder, holding copies of the database parameters and
        // of web.xml, so the rewrite leaves the server's own files alone.
        java.nio.file.Path home = Files.createTempDirectory("admintest-ssl");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(UEBAServer.HOME, "conf/database_params.conf").toPath(), home.resolve("conf/database_params.conf"));
        java.nio.file.Path webXml = home.resolve("webapps/analytics/WEB-INF/web.xml");
        Files.createDirectories(webXml.getParent());
        Files.copy(new File(UEBAServer.HOME, "webapps/analytics/WEB-INF/web.xml").toPath(), webXml);
        // The java launcher can run a single source file directly, so this small class needs no
        // compile step.
        Files.writeString(home.resolve("bin/EnableSSL.java"), "public class EnableSSL { public static void main(String[] a) { new com.zoho.za.ueba.client.api.ADSSSLImpl().enableSSLConfiguration(); } }");
        // The copied web.xml starts without transport security.
        assertTrue(Files.readString(webXml).contains("<transport-guarantee>NONE</transport-guarantee>"));
        Process ssl = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=..", "-cp",
                new File(UEBAServer.HOME, "lib").getPath() + "/*:" + new File(UEBAServer.HOME, "lib/classes").getPath(), "EnableSSL.java")
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Exit code 0 is required, and the output is discarded.
        assertEquals(0, ssl.waitFor());
        String rewritten = Files.readString(webXml);
        // Every NONE guarantee became CONFIDENTIAL.
        assertTrue(rewritten.contains("<transport-guarantee>CONFIDENTIAL</transport-guarantee>") && !rewritten.contains(">NONE<"), rewritten);
        // The servlet declarations are kept.
        assertTrue(rewritten.contains("<servlet-class>com.zoho.za.ueba.client.api.login.LoginAction</servlet-class>"));

        // dynamic parameters get a String rule of at most 50 characters; AES with the application's key
        System.setProperty("com.adventnet.iam.secretkey", "admintest-secret");
        Map<String, String[]> params = Map.of("req", new String[] {"{}"}, "methodToCall", new String[] {"getUsers"});
        // A proxy request that answers only two methods, the parameter names sorted by a TreeSet
        // and the parameter map; every other method returns null.
        javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (proxy, m, args) -> m.getName().equals("getParameterNames")
                        ? java.util.Collections.enumeration(new java.util.TreeSet<>(params.keySet())) : m.getName().equals("getParameterMap") ? params : null);
        var rules = new com.zoho.za.ueba.client.api.security.SecurityProvider().getDynamicParameterRules(request);
        // One rule per parameter, in sorted name order.
        assertEquals(List.of("methodToCall", "req"), rules.stream().map(r -> r.getParamName()).toList());
        // validate returns null when the value passes; 51 characters, one over the limit, gives a
        // message.
        assertEquals(null, rules.get(0).validate(new String[] {"getUsers"}));
        assertTrue(rules.get(0).validate(new String[] {"x".repeat(51)}).contains("characters"));
        JSONObject encrypted = com.zoho.za.ueba.client.api.security.SecurityProvider.encrypt("domain-password");
        assertEquals("success", encrypted.getString("status"));
        // The value is not the plain text, and decrypting it gives the text back.
        assertFalse(encrypted.getString("value").contains("domain-password"));
        assertEquals("domain-password", com.zoho.za.ueba.client.api.security.SecurityProvider.decrypt(encrypted.getString("value")).getString("value"));
        // A Base64 string that encrypt did not produce yields status "error".
        assertEquals("error", com.zoho.za.ueba.client.api.security.SecurityProvider.decrypt("bm90IGVuY3J5cHRlZA==").getString("status"));
        // Encrypting an empty string gives an object with no keys.
        assertEquals(0, com.zoho.za.ueba.client.api.security.SecurityProvider.encrypt("").length());
    }

    /** The pickers: the technicians page's domain users, groups and a group's members (popup, then table only), the risk page's anomaly cards. */
    @Test
    @Order(7)
    void pickers() throws Exception {
        // tableDataOnly false returns the whole popup with header and body; true returns only the
        // table.
        JSONObject users = action("UEBATechnicianAction", "getDomainUsersPopup", new JSONObject().put("DOMAIN_ID", domainId).put("tableDataOnly", false));
        JSONObject content = users.getJSONObject("modal_content");
        assertEquals("ueba.technician.select_users (" + DOMAIN + ")", content.getJSONObject("modal_header").getString("popup_title"));
        assertEquals(List.of("alice alice", "bob bob", "carol carol", "dave dave"), UEBAWebJobsTest.tableRows(content.getJSONObject("modal_body")));
        // The search matches part of SAMACCOUNT_NAME: "carol" holds "ar", while alice, bob and
        // dave do not.
        JSONObject search = new JSONObject().put("searchData", new JSONObject().put("SAMACCOUNT_NAME", "ar"));
        assertEquals(List.of("carol carol"), UEBAWebJobsTest.tableRows(action("UEBATechnicianAction", "getDomainUsersPopup",
                new JSONObject().put("DOMAIN_ID", domainId).put("tableDataOnly", true).put("tableparams", search))));
        // An unknown domain gives no rows.
        assertEquals(List.of(), UEBAWebJobsTest.tableRows(action("UEBATechnicianAction", "getDomainUsersPopup",
                new JSONObject().put("DOMAIN_ID", 999999).put("tableDataOnly", true))));

        JSONObject groups = action("UEBATechnicianAction", "getDomainGroupsPopup", new JSONObject().put("DOMAIN_ID", domainId).put("tableDataOnly", false));
        // Each row carries the group's member count from the directory: Admins 1, Analysts 2.
        assertEquals(List.of("admins 1", "analysts 2"), UEBAWebJobsTest.tableRows(groups.getJSONObject("modal_content").getJSONObject("modal_body")));
        assertEquals(List.of("admins 1", "analysts 2"), UEBAWebJobsTest.tableRows(action("UEBATechnicianAction", "getDomainGroupsPopup",
                new JSONObject().put("DOMAIN_ID", domainId).put("tableDataOnly", true))));
        // Ordered by SAMACCOUNT_NAME, so the first id is Admins'.
        JSONArray groupIds = new JSONArray(column("select GROUP_ID from UEBADomainGroupDetails where DOMAIN_NAME ilike '" + DOMAIN + "' order by SAMACCOUNT_NAME"));
        JSONObject members = action("UEBATechnicianAction", "getUsersFromGroups", new JSONObject().put("DOMAIN_ID", domainId).put("tableDataOnly", false)
                .put("GROUPS", new JSONArray().put(groupIds.get(0))));
        // Admins' only member.
        assertEquals(List.of("alice alice"), UEBAWebJobsTest.tableRows(members.getJSONObject("modal_content").getJSONObject("modal_body")));
        // With both groups, alice, who belongs to both, is listed once.
        assertEquals(List.of("alice alice", "bob bob"), UEBAWebJobsTest.tableRows(action("UEBATechnicianAction", "getUsersFromGroups",
                new JSONObject().put("DOMAIN_ID", domainId).put("tableDataOnly", true).put("GROUPS", groupIds))));

        // the cards a top card can take: the overall card's picker lists every card but card groups, less those the page has
        column("delete from UEBACardCatalog where CARD_ID between 9011 and 9013 returning 1");
        // 9011 is a card with model 1, 9012 a displayed card with no model, and 9013 a card group.
        column("insert into UEBACardCatalog (CARD_ID, CARD_NAME, CARD_CATEGORY, IS_CARD_GROUP, TO_DISPLAY, HAS_CHANGED, MODEL_ID) values"
                + " (9011, 'admintest.card.logons', 'custom_card', false, false, false, 1), (9012, 'admintest.card.files', 'custom_card', false, true, false, null),"
                + " (9013, 'admintest.card.group', 'custom_card', true, false, false, null) returning 1");
        // Card 1 is the overall card, and the search limits the rows to this test's cards; the
        // same object is reused, so each put replaces excludeCards.
        JSONObject cards = new JSONObject().put("CARD_ID", 1).put("tableparams", new JSONObject().put("searchData", new JSONObject().put("CARD_NAME", "admintest.card")));
        // The group 9013 is left out; 9012 has no model, so its category and subcategory show as
        // "-".
        assertEquals(List.of("admintest.card.files - -", "admintest.card.logons ueba.category.logon_activity ueba.subcategory.logon.sub_category_name"),
                UEBAWebJobsTest.tableRows(action("RiskClient", "anomalyCardsPopup", cards.put("excludeCards", new JSONArray()))));
        // Excluding 9012, as the page would for a card it already shows, leaves only 9011.
        assertEquals(List.of("admintest.card.logons ueba.category.logon_activity ueba.subcategory.logon.sub_category_name"),
                UEBAWebJobsTest.tableRows(action("RiskClient", "anomalyCardsPopup", cards.put("excludeCards", new JSONArray().put(9012)))));
        // Removes the three cards.
        column("delete from UEBACardCatalog where CARD_ID between 9011 and 9013 returning 1");
    }

    @Test
    @Order(9)
    void domainDelete() throws Exception {
        // Runs last; the technicians that blocked the delete in order 2 were deleted there.
        JSONObject deleted = action("DomainSettings", "deleteDomain", new JSONObject().put("domainId", String.valueOf(domainId)));
        assertTrue(deleted.getBoolean("isSuccess"), deleted.toString());
        assertEquals(List.of(), column("select DOMAIN_ID from UEBAConfiguredDomains where DOMAIN_ID = " + domainId));
        // The per-domain user table is dropped; pg_tables holds unquoted names in lower case.
        assertEquals(List.of(), column("select tablename from pg_tables where tablename = 'uebaaduserdetails_" + domainId + "'"));
        // A second delete of the same id is refused.
        assertFalse(action("DomainSettings", "deleteDomain", new JSONObject().put("domainId", String.valueOf(domainId))).getBoolean("isSuccess"));
    }
}
