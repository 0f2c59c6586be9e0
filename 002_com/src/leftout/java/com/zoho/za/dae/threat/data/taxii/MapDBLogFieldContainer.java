/*
 * Buffers per-document log fields in named maps taken from the MapDB log store, keyed by document
 * id, and caches each map handle by field name. Writers add either single IP, domain and URL
 * values or JSON arrays of threat values grouped by type, and readers fetch the same maps. A
 * handle that fails with IllegalAccessError, or with a closed stream, is fetched again from the
 * store.
 */
package com.zoho.za.dae.threat.data.taxii;

import com.zoho.za.dae.threat.constants.MapDBFieldName;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.mapdb.DBException;

public class MapDBLogFieldContainer {
    /**
     * Maps a field name to its store map. Removing an entry only makes the next access fetch the
     * map from MapDBLogStore again.
     */
    private static final HashMap<String, Map<String, Object>> LOG_FIELDS_CONTAINER = new HashMap<>();

    public static void addLogToSecondaryStore(String docId, String time, String ip, String domain, String url) {
        // Ids that are null, or the literal text null in any case, are skipped entirely.
        if (docId == null || "null".equalsIgnoreCase(docId)) {
            return;
        }

        // Each field is written only when non-null, and a later call for the same id overwrites
        // the earlier value.
        if (ip != null) {
            addLogField(MapDBFieldName.IP_FIELDS, docId, ip);
        }

        if (time != null) {
            addLogField(MapDBFieldName.TIME, docId, time);
        }

        if (domain != null) {
            addLogField(MapDBFieldName.DOMAIN_FIELDS, docId, domain);
        }

        if (url != null) {
            addLogField(MapDBFieldName.URL_FIELDS, docId, url);
        }
    }

    public static void addLogToSecondaryStore(String docId, String time, Set<ThreatSourceValue> threatSourceValues) {
        if (docId == null || "null".equalsIgnoreCase(docId)) {
            return;
        }

        if (time != null) {
            addLogField(MapDBFieldName.TIME, docId, time);
        }

        final JSONArray ips = new JSONArray();
        final JSONArray urls = new JSONArray();
        final JSONArray domains = new JSONArray();

        // Values are split by feed type into the singular *_FIELD maps. For example, {IP a, IP b,
        // URL u} stores ["a","b"] under IP_FIELD and ["u"] under URL_FIELD, with no DOMAIN_FIELD
        // entry.
        for (ThreatSourceValue threatSourceValue : threatSourceValues) {
            switch (threatSourceValue.threatFeedType) {
                case IP:
                    ips.put(threatSourceValue.threatValue);
                    break;
                case URL:
                    urls.put(threatSourceValue.threatValue);
                    break;
                case DOMAIN:
                    domains.put(threatSourceValue.threatValue);
                    break;
            }
        }

        if (ips.length() > 0) {
            addLogField(MapDBFieldName.IP_FIELD, docId, ips.toString());
        }

        if (domains.length() > 0) {
            addLogField(MapDBFieldName.DOMAIN_FIELD, docId, domains.toString());
        }

        if (urls.length() > 0) {
            addLogField(MapDBFieldName.URL_FIELD, docId, urls.toString());
        }
    }

    private static void addLogField(MapDBFieldName mapDBFieldName, String docId, String fieldValue) {
        final String fieldName = mapDBFieldName.toString();
        Map<String, Object> logFieldMap = LOG_FIELDS_CONTAINER.computeIfAbsent(fieldName, f -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
        try {
            logFieldMap.put(docId, fieldValue);
        } catch (DBException.VolumeIOError e) {
            // Only a volume error caused by an IOException with the message Stream Closed is
            // retried, once, with a freshly fetched map; any other cause is rethrown.
            if (e.getCause()!=null && e.getCause() instanceof IOException && "Stream Closed".equals(e.getCause().getMessage())) {
                logFieldMap = LOG_FIELDS_CONTAINER.compute(fieldName, (n, m) -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
                logFieldMap.put(docId, fieldValue);
            } else throw e;
        } catch (IllegalAccessError e) {
            logFieldMap = LOG_FIELDS_CONTAINER.compute(fieldName, (n, m) -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
            logFieldMap.put(docId, fieldValue);
        }
    }

    public static void clearWeakReferences() {
        LOG_FIELDS_CONTAINER.clear();
    }

    public static Map<String, Object> getLogFieldMap(MapDBFieldName mapDBFieldName) {
        final String fieldName = mapDBFieldName.toString();
        return LOG_FIELDS_CONTAINER.computeIfAbsent(fieldName, f -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
    }

    public static void pollAndClearLogFieldMap(MapDBFieldName mapDBFieldName) {
        final String fieldName = mapDBFieldName.toString();
        // The cache entry is removed in every branch, so the next access fetches the map anew.
        Map<String, Object> logFieldMap = LOG_FIELDS_CONTAINER.remove(fieldName);
        if (logFieldMap != null) {
            try {
                logFieldMap.clear();
            } catch (IllegalAccessError e) {
                // If the cached handle fails, the map is cleared through a fresh handle from the
                // store instead.
                MapDBLogStore.getLogStore().getLogFieldMap(fieldName).clear();
            }
        } else {
            // When nothing was cached, the map is polled from the store, and a null result means
            // there is nothing to clear.
            logFieldMap = MapDBLogStore.getLogStore().pollLogFieldMap(fieldName);
            if (logFieldMap != null) {
                logFieldMap.clear();
            }
        }
    }
}
