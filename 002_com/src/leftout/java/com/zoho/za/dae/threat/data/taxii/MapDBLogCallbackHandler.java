/*
 * Runs a registered threat check over log fields buffered in the MapDB log store and passes each
 * flagged log document to a registered callback. tryRegisterMaliciousLogCallback installs a
 * predicate and a callback. checkSecondaryStore later scans the buffered IP, domain and URL
 * fields, looks the flagged documents up through LogSearchAPI, deletes the log store and drops the
 * callback, so a new pair can be registered. Both scan methods group flagged document ids by an
 * index name derived from each document's stored time, and collect for each document the set of
 * values that matched.
 */
package com.zoho.za.dae.threat.data.taxii;

import com.adventnet.logsearch.search.LogSearchAPI;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.threat.constants.MapDBFieldName;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MapDBLogCallbackHandler {
    private static final Logger LOGGER = Logger.getLogger(MapDBLogCallbackHandler.class.getName());
    /**
     * True from a successful registration until the end of a completed checkSecondaryStore; it
     * guards both the assignment of the two fields below and their reset.
     */
    private static final AtomicBoolean IS_MALICIOUS_LOG_CALLBACK_REGISTERED = new AtomicBoolean(false);
    /**
     * Set together with the callback and not cleared afterwards; it is only consulted while a
     * callback is set.
     */
    private static Function<ThreatSourceValue, Boolean> isMalicious;
    private static BiConsumer<Map, Set<ThreatSourceValue>> maliciousCallback;

    /**
     * Runs in a fixed order: clear the MESSAGE and SOURCE maps, stop on interrupt or when no
     * callback is set, scan the single-value maps, then scan the JSON-array maps, delete the store
     * and reset the registration. The early returns leave the store and any registration in place.
     */
    public static void checkSecondaryStore() {
        MapDBLogFieldContainer.pollAndClearLogFieldMap(MapDBFieldName.MESSAGE);
        MapDBLogFieldContainer.pollAndClearLogFieldMap(MapDBFieldName.SOURCE);

        // Thread.interrupted also clears the thread's interrupt flag, so the caller no longer sees
        // the interrupt after this return.
        if (Thread.interrupted()) {
            LOGGER.log(Level.INFO, "Compact process callbacks interrupted 1");
            return;
        }
        if (maliciousCallback == null) {
            return;
        }

        // An IllegalAccessError from a cached map clears the cache in MapDBLogFieldContainer, and
        // the scan runs once more with maps fetched again from the log store. A second failure
        // propagates, and the store is then not deleted.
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

        // Runs only after both scans finish, because the scans read their maps from this store.
        MapDBLogStore.getLogStore().deleteLogStore();

        // getAndSet(false) clears the flag and reports whether it was set, so the callback is
        // dropped once and a later tryRegisterMaliciousLogCallback call can install a new pair.
        if (IS_MALICIOUS_LOG_CALLBACK_REGISTERED.getAndSet(false)) {
            maliciousCallback = null;
        }
    }

    /**
     * Each of IP_FIELDS, DOMAIN_FIELDS and URL_FIELDS maps a document id to one value, and a value
     * the predicate flags adds its document to the lookup. For example, if document d1 has a
     * flagged IP a and a flagged domain b, indexUUIDMap lists d1 once under its index and
     * docIdSourcesFlagged maps d1 to {IP a, DOMAIN b}.
     */
    private static void processSecondaryStore() {
        LOGGER.log(Level.INFO, "MapDBCompactHandler callback fired");

        // Maps an index name to document ids, the shape passed to LogSearchAPI.getDocsForUUID.
        final HashMap<String, ArrayList<String>> indexUUIDMap = new HashMap<>();
        final HashMap<String, Set<ThreatSourceValue>> docIdSourcesFlagged = new HashMap<>();
        final Map<String, Object> ipFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.IP_FIELDS);
        ipFields.entrySet().stream().forEach(entry -> {
            // String.valueOf turns a null value into the text null, which is then checked like any
            // other value.
            final String ip = String.valueOf(entry.getValue());

            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.IP, ip))) {
                final String docId = entry.getKey();
                // The index comes from the document's TIME entry, so a document buffered without a
                // time passes null to LogIndexer.getIndexName.
                final String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));

                final ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                // The list keeps a document once even when several of its fields are flagged.
                if (!idsArray.contains(docId)) {
                    idsArray.add(docId);
                }

                // Adds to the document's existing set or starts a new one, so values from all
                // three field maps accumulate under one id.
                docIdSourcesFlagged.compute(docId, (id, set) -> {
                    final ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.IP, ip);
                    if (set == null) {
                        return new HashSet<>(Collections.singleton(threatSourceValue));
                    }
                    set.add(threatSourceValue);
                    return set;
                });
            }
        });

        final Map<String, Object> domainFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.DOMAIN_FIELDS);
        domainFields.entrySet().stream().forEach(entry -> {
            final String domain = String.valueOf(entry.getValue());

            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.DOMAIN, domain))) {
                final String docId = entry.getKey();
                final String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));

                final ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                if (!idsArray.contains(docId)) {
                    idsArray.add(docId);
                }

                docIdSourcesFlagged.compute(docId, (id, set) -> {
                    final ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.DOMAIN, domain);
                    if (set == null) {
                        return new HashSet<>(Collections.singleton(threatSourceValue));
                    }
                    set.add(threatSourceValue);
                    return set;
                });
            }
        });

        final Map<String, Object> urlFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.URL_FIELDS);
        urlFields.entrySet().stream().forEach(entry -> {
            final String url = String.valueOf(entry.getValue());

            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.URL, url))) {
                final String docId = entry.getKey();
                final String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));

                final ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                if (!idsArray.contains(docId)) {
                    idsArray.add(docId);
                }

                docIdSourcesFlagged.compute(docId, (id, set) -> {
                    final ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.URL, url);
                    if (set == null) {
                        return new HashSet<>(Collections.singleton(threatSourceValue));
                    }
                    set.add(threatSourceValue);
                    return set;
                });
            }
        });

        // Only documents the search returns reach the callback, and each is matched back to its
        // flagged set by its UUID field.
        final List<Map<String, String>> logsFromES = LogSearchAPI.getDocsForUUID(indexUUIDMap);
        for (Map<String, String> logFromES : logsFromES) {
            final String docId = logFromES.get("UUID");
            if (maliciousCallback != null) {
                // The document is copied into a Hashtable, which rejects null keys and values, so
                // a returned field holding null would throw here.
                maliciousCallback.accept(new Hashtable<>(logFromES), docIdSourcesFlagged.get(docId));
            }
        }
    }

    /**
     * Groups the same way as processSecondaryStore, but IP_FIELD, DOMAIN_FIELD and URL_FIELD hold
     * JSON array strings, so each element is checked on its own. For example, an IP value of
     * ["a","b"] with only b flagged records IP b for that document.
     */
    private static void processSecondaryStoreMultipleFields() {
        final HashMap<String, ArrayList<String>> indexUUIDMap = new HashMap<>();
        final HashMap<String, Set<ThreatSourceValue>> docIdSourcesFlagged = new HashMap<>();
        final Map<String, Object> ipFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.IP_FIELD);
        ipFields.entrySet().stream().forEach(entry -> {
            final String ipField = String.valueOf(entry.getValue());
            if (ipField != null && !ipField.isEmpty()) {
                // A stored value that is not a JSON array makes the JSONArray constructor throw,
                // which ends this scan.
                final JSONArray ips = new JSONArray(ipField);
                for (int i = 0; i < ips.length(); i++) {
                    final String ip = ips.optString(i);
                    if (ip != null && isMalicious.apply(new ThreatSourceValue(ThreatFeedType.IP, ip))) {
                        final String docId = entry.getKey();
                        final String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));

                        final ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                        if (!idsArray.contains(docId)) {
                            idsArray.add(docId);
                        }

                        docIdSourcesFlagged.compute(docId, (id, set) -> {
                            final ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.IP, ip);
                            if (set == null) {
                                return new HashSet<>(Collections.singleton(threatSourceValue));
                            }
                            set.add(threatSourceValue);
                            return set;
                        });
                    }
                }
            }
        });

        final Map<String, Object> domainFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.DOMAIN_FIELD);
        domainFields.entrySet().stream().forEach(entry -> {
            final String domainField = String.valueOf(entry.getValue());
            if (domainField != null && !domainField.isEmpty()) {
                final JSONArray domains = new JSONArray(domainField);
                for (int i = 0; i < domains.length(); i++) {
                    final String domain = domains.optString(i);
                    if (domain != null && isMalicious.apply(new ThreatSourceValue(ThreatFeedType.DOMAIN, domain))) {
                        final String docId = entry.getKey();
                        final String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));

                        final ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                        if (!idsArray.contains(docId)) {
                            idsArray.add(docId);
                        }

                        docIdSourcesFlagged.compute(docId, (id, set) -> {
                            final ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.DOMAIN, domain);
                            if (set == null) {
                                return new HashSet<>(Collections.singleton(threatSourceValue));
                            }
                            set.add(threatSourceValue);
                            return set;
                        });
                    }
                }
            }
        });

        final Map<String, Object> urlFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.URL_FIELD);
        urlFields.entrySet().stream().forEach(entry -> {
            final String urlField = String.valueOf(entry.getValue());
            if (urlField != null && !urlField.isEmpty()) {
                final JSONArray urls = new JSONArray(urlField);
                for (int i = 0; i < urls.length(); i++) {
                    final String url = urls.optString(i);
                    if (url != null && isMalicious.apply(new ThreatSourceValue(ThreatFeedType.URL, url))) {
                        final String docId = entry.getKey();
                        final String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));

                        final ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                        if (!idsArray.contains(docId)) {
                            idsArray.add(docId);
                        }

                        docIdSourcesFlagged.compute(docId, (id, set) -> {
                            final ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.URL, url);
                            if (set == null) {
                                return new HashSet<>(Collections.singleton(threatSourceValue));
                            }
                            set.add(threatSourceValue);
                            return set;
                        });
                    }
                }
            }
        });

        // This is a separate search from the single-value pass, so a document flagged in both
        // passes reaches the callback twice, each time with only that pass's values.
        final List<Map<String, String>> logsFromES = LogSearchAPI.getDocsForUUID(indexUUIDMap);
        for (Map<String, String> logFromES : logsFromES) {
            final String docId = logFromES.get("UUID");
            if (maliciousCallback != null) {
                maliciousCallback.accept(new Hashtable<>(logFromES), docIdSourcesFlagged.get(docId));
            }
        }
    }

    /**
     * Only the first call after a reset takes effect; later calls are ignored until
     * checkSecondaryStore completes and clears the flag.
     */
    public static void tryRegisterMaliciousLogCallback(Function<ThreatSourceValue, Boolean> isMalicious, BiConsumer<Map, Set<ThreatSourceValue>> maliciousCallback) {
        if (!IS_MALICIOUS_LOG_CALLBACK_REGISTERED.getAndSet(true)) {
            MapDBLogCallbackHandler.isMalicious = isMalicious;
            MapDBLogCallbackHandler.maliciousCallback = maliciousCallback;
        }
    }
}
