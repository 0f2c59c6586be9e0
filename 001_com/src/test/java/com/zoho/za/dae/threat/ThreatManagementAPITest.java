/*
 * Runs the threat intelligence pipeline on a temporary home whose threat store folder is wiped at
 * start. It uses a local TAXII server holding one STIX package and a local Threat Analytics
 * server. The ordered tests share state. The first registers servers in ThreatServers, lets the
 * executor discover and poll, and keeps serverId and feedId in static fields. The second
 * whitelists sources and switches the store implementation, then polls again with those IDs. The
 * third publishes IP and URL reputation feeds, and the last two act on the MapDB file itself. Work
 * queued through ThreatManagementAPI runs in the background, so await polls the database or a
 * look-up for the result.
 */
package com.zoho.za.dae.threat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.action.ThreatScheduleExecutorServiceAPI;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.constants.taxii.ServerStatusException;
import com.zoho.za.dae.threat.data.MapDB;
import com.zoho.za.dae.threat.data.MapDBCompactHandler;
import com.zoho.za.dae.threat.data.StoreSwitchHandler;
import com.zoho.za.dae.threat.data.ThreatStore;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.log360.cloud.ThreatAnalyticsServer;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import taxii.standin.TAXIIServer;
import com.zoho.za.dae.DAETestHome;

/**
 * Threat intelligence through ThreatManagementAPI: a TAXII server (the stand-in on loopback, holding one STIX
 * document) is discovered and its feed polled into the MapDB threat store, IPs/ranges/URLs/domains are looked up,
 * sources whitelisted, the stores switched to the JVM ones, the Threat Analytics IP and URL feeds polled from the
 * cloud server's stand-in for reputation look-ups, and the MapDB file compacted by the schedule.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThreatManagementAPITest {

    private static final String DATABASE = "threat_test";
    /**
     * A single STIX 1.1.1 package with four observables: one IPv4 address, one /24 CIDR, one URL
     * with a trailing slash and one domain.
     */
    private static final String STIX = "<stix:STIX_Package xmlns:stix=\"http://stix.mitre.org/stix-1\" xmlns:cybox=\"http://cybox.mitre.org/cybox-2\""
            + " xmlns:AddressObj=\"http://cybox.mitre.org/objects#AddressObject-2\" xmlns:URIObj=\"http://cybox.mitre.org/objects#URIObject-2\""
            + " xmlns:DomainNameObj=\"http://cybox.mitre.org/objects#DomainNameObject-1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:example=\"http://example.com\""
            + " id=\"example:Package-1\" version=\"1.1.1\"><stix:Observables cybox_major_version=\"2\" cybox_minor_version=\"1\">"
            + observable(1, "AddressObj:AddressObjectType\" category=\"ipv4-addr", "<AddressObj:Address_Value>185.220.101.5</AddressObj:Address_Value>")
            + observable(2, "AddressObj:AddressObjectType\" category=\"cidr", "<AddressObj:Address_Value>185.220.102.0/24</AddressObj:Address_Value>")
            + observable(3, "URIObj:URIObjectType\" type=\"URL", "<URIObj:Value>http://malware.example.net/payload.exe/</URIObj:Value>")
            + observable(4, "DomainNameObj:DomainNameObjectType\" type=\"FQDN", "<DomainNameObj:Value>bad.example.com</DomainNameObj:Value>")
            + "</stix:Observables></stix:STIX_Package>";

    @TempDir
    static Path serverHome;
    static TAXIIServer taxii;
    static long serverId;
    static long feedId;

    /**
     * type holds the xsi:type value and may also contain a closing quote plus an extra attribute
     * such as category, which is how the caller puts those attributes inside the Properties tag.
     */
    private static String observable(int id, String type, String value) {
        return "<cybox:Observable id=\"example:Observable-" + id + "\"><cybox:Object><cybox:Properties xsi:type=\"" + type + "\">"
                + value + "</cybox:Properties></cybox:Object></cybox:Observable>";
    }

    @BeforeAll
    static void start() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        // Deletes the folder two levels above the store file, so stores kept from an earlier run
        // cannot answer look-ups.
        FileUtils.deleteDirectory(new File(ThreatConfigInfo.getThreatStorePath()).getParentFile().getParentFile()); // the home's threat stores outlive a run

        taxii = new TAXIIServer("feeduser", "feedpass");
        taxii.addCollection("botnet-c2", "Botnet command and control indicators");
        // Port 0 picks a free port, which getDiscoveryURL then reports.
        taxii.start(0);

        ThreatActionExecutorServiceAPI.init();
        ThreatStore.init();
    }

    @AfterAll
    static void stop() {
        taxii.stop();
    }

    /**
     * Inserts an enabled server row in the IDLE state and reads its generated ID back by display
     * name, so names must be unique within a run.
     */
    private static long addServer(String name, String password) throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("DISPLAY_NAME", name);
        row.put("URL", taxii.getDiscoveryURL());
        row.put("USERNAME", "feeduser");
        row.put("PASSWORD", password);
        // The status column holds the enum's ordinal as a long, which is also how the refused
        // server's status is compared later.
        row.put("STATUS", (long) ThreatServerStatus.IDLE.ordinal());
        row.put("IS_ENABLED", true);
        DBManager.executeINSERTQuery("ThreatServers", row);
        return (Long) DBManager.getSingleResult("ThreatServers", new String[] {"ID", "DISPLAY_NAME"}, criteria("DISPLAY_NAME", name), null, "ID");
    }

    private static JSONArray criteria(String column, Object value) {
        // Builds one criterion in the column, value and condition form that the DBManager queries
        // here take.
        return new JSONArray().put(new JSONObject().put("column", column).put("value", value).put("condition", 0));
    }

    /**
     * Polls every 200 ms for up to 30000 ms. If the condition throws, the test fails at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }

    @Test
    @Order(1)
    void discoversAndPollsATaxiiFeedIntoTheStoreForLookups() throws Exception {
        taxii.addContent("botnet-c2", STIX);
        ThreatManagementAPI.makeDiscoveryRequest(taxii.getDiscoveryURL(), "feeduser", "feedpass");
        // A wrong password is reported as a ServerStatusException whose statusType is
        // UNAUTHORIZED, not as a normal return.
        ServerStatusException refused = assertThrows(ServerStatusException.class,
                () -> ThreatManagementAPI.makeDiscoveryRequest(taxii.getDiscoveryURL(), "feeduser", "wrong"));
        assertEquals("UNAUTHORIZED", refused.statusType);

        serverId = addServer("Botnet feeds", "feedpass");
        long refusedId = addServer("Refused feeds", "wrong");
        ThreatManagementAPI.updateServerIdsSet(serverId, true);
        // Both discoveries get a time one hour (3600000 ms) before now.
        ThreatManagementAPI.addDiscoveryAction(serverId, System.currentTimeMillis() - 3600000, false);
        ThreatManagementAPI.addDiscoveryAction(refusedId, System.currentTimeMillis() - 3600000, false);
        // The good server's feed row shows that discovery stored its collection. The refused
        // server instead ends in DISCOVERY_FAILED_UNAUTHORIZED.
        await(() -> DBManager.getSingleResult("ThreatFeeds", new String[] {"FEEDS_ID", "SERVER_ID"}, criteria("SERVER_ID", serverId), null, "FEEDS_ID") != null);
        await(() -> Long.valueOf(ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal()).equals(
                DBManager.getSingleResult("ThreatServers", new String[] {"ID", "STATUS"}, criteria("ID", refusedId), null, "STATUS")));
        assertEquals(3, DBManager.getAllRows("ThreatServices", new String[] {"SERVICE_ID", "SERVER_ID"}, criteria("SERVER_ID", serverId), null).length());
        // The feed ID found here is kept for the poll and for the store-switch test.
        feedId = (Long) DBManager.getSingleResult("ThreatFeeds", new String[] {"FEEDS_ID", "SERVER_ID"}, criteria("SERVER_ID", serverId), null, "FEEDS_ID");
        assertEquals("botnet-c2", DBManager.getSingleResult("ThreatFeeds", new String[] {"FEEDS_ID", "NAME"}, criteria("FEEDS_ID", feedId), null, "NAME"));

        assertFalse(ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.101.5"), "nothing polled yet");
        ThreatManagementAPI.addPollTask(serverId, feedId);
        // This waits for any activity row; the next line ties the row to this feed and checks its
        // MESSAGE.
        await(() -> !DBManager.isEmpty("ThreatActivities"));
        assertEquals(0L, DBManager.getSingleResult("ThreatActivities", new String[] {"FEED_ID", "MESSAGE"}, criteria("FEED_ID", feedId), null, "MESSAGE"));

        assertTrue(ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.101.5"));
        // An address in the same /24 as the polled CIDR matches even though it is not listed
        // alone, while an address in the next /24 does not.
        assertTrue(ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.102.77"), "inside the polled CIDR");
        assertFalse(ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.103.1"));
        // The URL is looked up without the trailing slash it had in the feed, and still matches.
        assertTrue(ThreatManagementAPI.isURLFlaggedInSTIXTAXIIFeeds("http://malware.example.net/payload.exe"));
        assertFalse(ThreatManagementAPI.isURLFlaggedInSTIXTAXIIFeeds("http://example.org/index.html"));
        assertTrue(ThreatManagementAPI.isDomainFlaggedInSTIXTAXIIFeeds("bad.example.com"));
        assertFalse(ThreatManagementAPI.isDomainFlaggedInSTIXTAXIIFeeds("good.example.com"));
        assertTrue(ThreatManagementAPI.isPrimaryStoreAvailable());

        // updateServerIdsSet decides which servers' feeds look-ups consult. It is set back to true
        // so the later tests still see this feed.
        ThreatManagementAPI.updateServerIdsSet(serverId, false);
        assertFalse(ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.101.5"), "a disabled server's feeds are not looked at");
        ThreatManagementAPI.updateServerIdsSet(serverId, true);
    }

    @Test
    @Order(2)
    void whitelistsSourcesAndKeepsThemAcrossAStoreSwitch() throws Exception {
        ThreatSourceValue scanner = new ThreatSourceValue(ThreatFeedType.IP, "185.220.101.5");
        // The status is compared in lower case.
        assertEquals("success", ThreatManagementAPI.addWhitelistedSource(scanner, "our scanner", "admin").getString("STATUS").toLowerCase());
        assertTrue(ThreatManagementAPI.isWhiteListed(scanner));
        assertFalse(ThreatManagementAPI.isWhiteListed(new ThreatSourceValue(ThreatFeedType.IP, "185.220.101.6")));

        // An IP range is written as start-end.
        ThreatSourceValue lab = new ThreatSourceValue(ThreatFeedType.IP, "10.1.1.1-10.1.1.50");
        assertEquals("success", ThreatManagementAPI.addWhitelistedSource(lab, "lab", "admin").getString("STATUS").toLowerCase());
        assertTrue(ThreatManagementAPI.isWhiteListed(new ThreatSourceValue(ThreatFeedType.IP, "10.1.1.20")));
        // A range that lies wholly inside the lab range is refused, with OVERLAP_RANGE_TYPE 1 in
        // the reply.
        JSONObject overlap = ThreatManagementAPI.addWhitelistedSource(new ThreatSourceValue(ThreatFeedType.IP, "10.1.1.10-10.1.1.30"), "inside lab", "admin");
        assertEquals("failed", overlap.getString("STATUS").toLowerCase());
        assertEquals(1, overlap.getInt("OVERLAP_RANGE_TYPE"));

        String[] columns = {"WHITELISTED_SOURCE_ID", "WHITELISTED_SOURCE", "WHITELISTED_DESCRIPTION"};
        Object labId = DBManager.getSingleResult("WhiteListedSources", columns, criteria("WHITELISTED_SOURCE", lab.threatValue), null, "WHITELISTED_SOURCE_ID");
        ThreatManagementAPI.updateWhitelistedSourceDescription(labId.toString(), "lab network");
        assertEquals("lab network", DBManager.getSingleResult("WhiteListedSources", columns, criteria("WHITELISTED_SOURCE", lab.threatValue), null, "WHITELISTED_DESCRIPTION"));
        ThreatManagementAPI.deleteWhitelistedSource(scanner);
        assertFalse(ThreatManagementAPI.isWhiteListed(scanner));
        // After the single address is deleted, only the lab range row is left.
        assertEquals(1, DBManager.getAllRows("WhiteListedSources", columns, null, null).length());

        StoreSwitchHandler switchHandler = new StoreSwitchHandler();
        // convertTo returns false when the requested implementation is already in use.
        assertFalse(switchHandler.convertTo("com.zoho.za.dae.threat.data.OffHeapDataStore"), "already the MapDB stores");
        assertTrue(switchHandler.convertTo("com.zoho.za.dae.threat.data.JVMDataStore"));
        assertEquals("com.zoho.za.dae.threat.data.JVMDataStore", StoreSwitchHandler.getImplementationInfo());
        // After the switch, whitelist entries are read back from the database but feed indicators
        // are not, so the feed must be polled again.
        assertTrue(ThreatManagementAPI.isWhiteListed(new ThreatSourceValue(ThreatFeedType.IP, "10.1.1.20")), "whitelist reloaded into the JVM store");
        assertFalse(ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.101.5"), "the JVM store starts empty");
        ThreatManagementAPI.addPollTask(serverId, feedId); // the switch set the feed back 12 hours
        // The poll runs in the executor, so the test waits on the look-up itself.
        await(() -> ThreatManagementAPI.isIPFlaggedInSTIXTAXIIFeeds("185.220.101.5"));
        assertTrue(ThreatManagementAPI.isDomainFlaggedInSTIXTAXIIFeeds("bad.example.com"));
    }

    @Test
    @Order(3)
    void pollsThreatAnalyticsFeedsForReputationLookups() throws Exception {
        // The server takes the refresh token and the provider ID that appears later in
        // ThreatAnalyticsServers.
        ThreatAnalyticsServer cloud = new ThreatAnalyticsServer("refresh-1", 7, 64);
        cloud.start(0);
        try {
            System.setProperty("log360.host.url", cloud.getURL());
            // An unknown refresh token makes the connection test return null.
            assertNull(ThreatManagementAPI.testThreatAnalyticsConnection("not-my-token"), "an unknown refresh token is refused");
            System.setProperty("threat.refresh.token", "refresh-1");
            String categories = "{\"_NAME\":\"CATEGORIES\",\"_MAPPINGS\":{\"1\":\"Botnet\",\"2\":\"Scanner\"}}";
            // Each feed is a JSON header line naming its tab-separated columns, followed by one
            // row per entry. IP rows give the address as a long, a reputation, category IDs that
            // CATEGORIES maps to names, and a prefix length. The IP feed is published as version
            // 5.
            cloud.publish("IP", 5, "[{\"_NAME\":\"IP\"},{\"_NAME\":\"REPUTATION\"}," + categories + ",{\"_NAME\":\"CIDR\"}]\n"
                    + IPtoCIDR.ip2long("45.155.205.0") + "\t10\t1,2\t24\n" + IPtoCIDR.ip2long("92.63.197.153") + "\t30\t2\t32\n"
                    + IPtoCIDR.ip2long("1.1.1.1") + "\t90\t2\t32\n");
            // URL entries are keyed by the upper-case MD5 hex of host and path, without scheme or
            // query. This feed is version 3.
            cloud.publish("URL", 3, "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"REPUTATION\"}," + categories + "]\n"
                    + DigestUtils.md5Hex("phish.example.org/login.php").toUpperCase() + "\t20\t1\n");

            ThreatManagementAPI.addThreatAnalyticsPollTask();
            String[] columns = {"ANALYTICS_FEED_TYPE", "ANALYTICS_FEED_CURRENT_FULL_VERSION"};
            // Only the URL feed's version is awaited; the IP assertion that follows assumes that
            // poll has also finished by then.
            await(() -> Long.valueOf(3).equals(DBManager.getSingleResult("ThreatAnalyticsFeeds", columns, criteria("ANALYTICS_FEED_TYPE", "URL"), null, "ANALYTICS_FEED_CURRENT_FULL_VERSION")));
            assertEquals(5L, DBManager.getSingleResult("ThreatAnalyticsFeeds", columns, criteria("ANALYTICS_FEED_TYPE", "IP"), null, "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
            assertEquals(7L, DBManager.getSingleResult("ThreatAnalyticsServers", new String[] {"ANALYTICS_SERVER_ID", "ANALYTICS_SERVER_PROVIDER_ID"}, null, null, "ANALYTICS_SERVER_PROVIDER_ID"));
            // The store is initialised again so the look-ups use the provider and versions just
            // stored.
            ThreatStore.init(); // the look-ups read the provider and versions the DAE loads at start

            // An address inside the /24 row gets that row's reputation of 10 and its categories 1
            // and 2, mapped to Botnet and Scanner.
            assertEquals(10L, ThreatManagementAPI.getReputationForIP(IPtoCIDR.ip2long("45.155.205.9")), "inside the /24");
            assertEquals("[\"Botnet\",\"Scanner\"]", ThreatManagementAPI.getCategoriesForIP(IPtoCIDR.ip2long("45.155.205.9")).toString());
            assertEquals(30L, ThreatManagementAPI.getReputationForIP(IPtoCIDR.ip2long("92.63.197.153")));
            assertNull(ThreatManagementAPI.getReputationForIP(IPtoCIDR.ip2long("1.1.1.1")), "a trustworthy reputation is not kept");
            // The query string is dropped before hashing, so the URL with ?id=3 finds the
            // login.php row and its reputation of 20.
            assertEquals(20L, ThreatManagementAPI.getReputationForURLHash("http://phish.example.org/login.php?id=3"));
            assertEquals("[\"Botnet\"]", ThreatManagementAPI.getCategoriesForURL("http://phish.example.org/login.php").toString());
            // The same path on another host hashes to a different key and finds nothing.
            assertNull(ThreatManagementAPI.getReputationForURLHash("http://example.org/login.php"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    @Order(4)
    void opensANewStoreWhenTheCorruptStoreCannotBeMovedToTheBackup() throws Exception {
        // The primary store file is overwritten with text that is not a MapDB store, and a file is
        // put where the backup goes. MapDB.getInstance must still end up with an open store.
        FileUtils.writeStringToFile(new File(ThreatConfigInfo.getThreatStorePath()), "not a MapDB store", "UTF-8"); // closed and deleted by the store switch
        FileUtils.writeStringToFile(new File(ThreatConfigInfo.getThreatStoreBackupFilePath()), "an earlier corrupt store", "UTF-8");
        assertFalse(MapDB.getInstance().isClosed());
    }

    @Test
    @Order(5)
    void scheduleCompactsTheMapDBStoreAfterAServerDeletion() throws Exception {
        File store = new File(ThreatConfigInfo.getThreatStorePath());
        // The flag tells the compaction handler that a server was removed.
        MapDBCompactHandler.setIsServerDeleted(true);
        long before = store.lastModified();
        ThreatScheduleExecutorServiceAPI.initStatic(); // starts the schedule: compaction, secondary store check, re-discovery
        // isFile is checked as well, so a moment when the store file is missing does not count as
        // done.
        await(() -> store.isFile() && store.lastModified() > before);
    }
}
