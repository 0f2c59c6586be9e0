/*
 * Checks the log fields buffered in the secondary store against a registered maliciousness test
 * and passes each matching log, fetched from the search index, to a registered callback.
 * tryRegisterMaliciousLogCallback sets both functions. checkSecondaryStore then runs one cycle: it
 * clears the message and source maps, runs a scan of single-valued IP, domain and URL fields and a
 * scan of fields holding JSON arrays of values, deletes the log store, and unregisters the
 * callback. Each scan groups the flagged document ids by the index derived from their stored time,
 * fetches those documents by UUID in one call, and reports each one together with the value that
 * flagged it.
 */
package com.zoho.za.dae.threat.data.taxii;

import com.adventnet.logsearch.search.LogSearchAPI;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.threat.constants.MapDBFieldName;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.data.ThreatSourceValueDataPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MapDBLogCallbackHandler {
    private static final Logger LOGGER = Logger.getLogger(MapDBLogCallbackHandler.class.getName());
    /**
     * Set by the first registration and reset at the end of a completed cycle, so only one
     * isMalicious and maliciousCallback pair is taken per cycle.
     */
    private static final AtomicBoolean IS_MALICIOUS_LOG_CALLBACK_REGISTERED = new AtomicBoolean(false);

    /**
     * Written only by tryRegisterMaliciousLogCallback; maliciousCallback is also set back to null
     * after a cycle, which makes the next checkSecondaryStore return early until a new
     * registration.
     */
    private static Function<ThreatSourceValue, Boolean> isMalicious;
    private static BiConsumer<Map, ThreatSourceValueDataPair> maliciousCallback;

    /**
     * Runs one check cycle. An interrupt or an unregistered callback ends it early and leaves the
     * store and the registration in place; Thread.interrupted also clears the thread's interrupt
     * flag.
     */
    public static void checkSecondaryStore() {
        MapDBLogFieldContainer.pollAndClearLogFieldMap(MapDBFieldName.MESSAGE);
        MapDBLogFieldContainer.pollAndClearLogFieldMap(MapDBFieldName.SOURCE);
        if (Thread.interrupted()) {
            LOGGER.log(Level.INFO, "Compact process callbacks interrupted 1");
            return;
        }
        if (maliciousCallback == null) {
            return;
        }
        // On an IllegalAccessError from a cached map, all cached maps are dropped so that
        // getLogFieldMap reopens them from the store, and the scan is retried once; a second error
        // propagates.
        try {
            processSecondaryStore();
        } catch (IllegalAccessError e) {
            MapDBLogFieldContainer.clearWeakReferences();
            processSecondaryStore();
        }
        try {
            processSecondaryStoreMultipleFields();
        } catch (IllegalAccessError e) {
            MapDBLogFieldContainer.clearWeakReferences();
            processSecondaryStoreMultipleFields();
        }
        // Runs only after both scans, because each scan reads its field maps from this store.
        MapDBLogStore.getLogStore().deleteLogStore();
        // getAndSet(false) reopens registration and at the same time reports whether one was held;
        // isMalicious keeps its old value.
        if (IS_MALICIOUS_LOG_CALLBACK_REGISTERED.getAndSet(false)) {
            maliciousCallback = null;
        }
    }

    /**
     * Checks the maps that hold one value per document id, in the order IP, domain, URL. A
     * document matched by several types keeps only the last match, because compute replaces the
     * entry; for example, an id matching both by IP and by URL is reported with its URL.
     */
    private static void processSecondaryStore() {
        LOGGER.log(Level.INFO, "MapDBCompactHandler callback fired");
        // Maps each index name to its document ids; the contains check keeps an id only once per
        // index even when several of its fields match.
        HashMap<String, ArrayList<String>> indexUUIDMap = new HashMap<>();
        HashMap<String, ThreatSourceValue> docIdSourcesFlagged = new HashMap<>();

        Map<String, Object> ipFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.IP_FIELDS);
        ipFields.entrySet().stream().forEach(entry -> {
            String ip = String.valueOf(entry.getValue());
            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.IP, ip))) {
                String docId = entry.getKey();
                // The index name is derived from the time stored under the same document id in the
                // TIME map.
                String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                if (!idsArray.contains(docId)) {
                    idsArray.add(docId);
                }
                docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.IP, ip));
            }
        });

        Map<String, Object> domainFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.DOMAIN_FIELDS);
        domainFields.entrySet().stream().forEach(entry -> {
            String domain = String.valueOf(entry.getValue());
            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.DOMAIN, domain))) {
                String docId = entry.getKey();
                String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                if (!idsArray.contains(docId)) {
                    idsArray.add(docId);
                }
                docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.DOMAIN, domain));
            }
        });

        Map<String, Object> urlFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.URL_FIELDS);
        urlFields.entrySet().stream().forEach(entry -> {
            String url = String.valueOf(entry.getValue());
            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.URL, url))) {
                String docId = entry.getKey();
                String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                if (!idsArray.contains(docId)) {
                    idsArray.add(docId);
                }
                docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.URL, url));
            }
        });

        // All flagged ids are fetched in one call. Each returned document's UUID field is used to
        // look up the value that flagged it, and a Hashtable copy of the document is passed to the
        // callback.
        List<Map<String, String>> logsFromES = LogSearchAPI.getDocsForUUID(indexUUIDMap);
        String docId;
        for (Map<String, String> logFromES : logsFromES) {
            docId = logFromES.get("UUID");
            if (maliciousCallback != null) {
                maliciousCallback.accept(new Hashtable<>(logFromES), new ThreatSourceValueDataPair(docIdSourcesFlagged.get(docId), null));
            }
        }
    }

    /**
     * Follows the same flow as processSecondaryStore, but over the *_FIELD maps, whose values are
     * JSON array strings written by the set-based addLogToSecondaryStore. Each array element is
     * checked on its own.
     */
    private static void processSecondaryStoreMultipleFields() {
        HashMap<String, ArrayList<String>> indexUUIDMap = new HashMap<>();
        HashMap<String, ThreatSourceValue> docIdSourcesFlagged = new HashMap<>();

        Map<String, Object> ipFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.IP_FIELD);
        ipFields.entrySet().stream().forEach(entry -> {
            String ipField = String.valueOf(entry.getValue());
            if (ipField != null && !ipField.isEmpty()) {
                JSONArray ips = new JSONArray(ipField);
                for (int i = 0; i < ips.length(); i++) {
                    String ip = ips.optString(i);
                    if (ip != null) {
                        if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.IP, ip))) {
                            String docId = entry.getKey();
                            String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                            ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                            if (!idsArray.contains(docId)) {
                                idsArray.add(docId);
                            }
                            // Replaces any earlier entry for this id, so the last matching
                            // element, across all three types, is the one reported.
                            docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.IP, ip));
                        }
                    }
                }
            }
        });

        Map<String, Object> domainFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.DOMAIN_FIELD);
        domainFields.entrySet().stream().forEach(entry -> {
            String domainField = String.valueOf(entry.getValue());
            if (domainField != null && !domainField.isEmpty()) {
                JSONArray domains = new JSONArray(domainField);
                for (int i = 0; i < domains.length(); i++) {
                    String domain = domains.optString(i);
                    if (domain != null) {
                        if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.DOMAIN, domain))) {
                            String docId = entry.getKey();
                            String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                            ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                            if (!idsArray.contains(docId)) {
                                idsArray.add(docId);
                            }
                            docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.DOMAIN, domain));
                        }
                    }
                }
            }
        });

        Map<String, Object> urlFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.URL_FIELD);
        urlFields.entrySet().stream().forEach(entry -> {
            String urlField = String.valueOf(entry.getValue());
            if (urlField != null && !urlField.isEmpty()) {
                JSONArray urls = new JSONArray(urlField);
                for (int i = 0; i < urls.length(); i++) {
                    String url = urls.optString(i);
                    if (url != null) {
                        if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.URL, url))) {
                            String docId = entry.getKey();
                            String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                            ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                            if (!idsArray.contains(docId)) {
                                idsArray.add(docId);
                            }
                            docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.URL, url));
                        }
                    }
                }
            }
        });

        // The documents are fetched and reported apart from the single-field scan, so an id
        // flagged in both scans can reach the callback once from each.
        List<Map<String, String>> logsFromES = LogSearchAPI.getDocsForUUID(indexUUIDMap);
        String docId;
        for (Map<String, String> logFromES : logsFromES) {
            docId = logFromES.get("UUID");
            if (maliciousCallback != null) {
                maliciousCallback.accept(new Hashtable<>(logFromES), new ThreatSourceValueDataPair(docIdSourcesFlagged.get(docId), null));
            }
        }
    }

    /**
     * Registers the <i>isMalicious</i> &amp; <i>maliciousCallback</i> functions, unless they are already registered.
     *
     * @param isMalicious the function to be invoked to check if the called name is malicious
     * @param maliciousCallback the function to be invoked if the called name is malicious
     */
    public static void tryRegisterMaliciousLogCallback(Function<ThreatSourceValue, Boolean> isMalicious, BiConsumer<Map, ThreatSourceValueDataPair> maliciousCallback) {
        // Only the first call after a reset stores its functions; later calls are ignored until a
        // completed checkSecondaryStore clears the flag.
        if (!IS_MALICIOUS_LOG_CALLBACK_REGISTERED.getAndSet(true)) {
            MapDBLogCallbackHandler.isMalicious = isMalicious;
            MapDBLogCallbackHandler.maliciousCallback = maliciousCallback;
        }
    }
}
