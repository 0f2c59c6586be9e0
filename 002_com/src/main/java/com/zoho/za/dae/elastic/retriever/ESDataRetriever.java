/*
 * Turns an event name and a time range into Elasticsearch count and aggregation queries for that
 * event and its sub-events, and returns the totals as nested JSON. The servlet overload gathers
 * inputs from request parameters, then request attributes, then session values, and hands a
 * parameter map to the map overload. That overload checks and normalizes the map, finds the
 * event's node in the event tree and passes it to traverse. traverse recurses to the leaves; each
 * selected leaf runs executeResult, which fills a query template through placeholder passes that
 * must run in a fixed order. getJSONFromResponse then flattens the aggregation buckets into name
 * and total pairs, and traverse sums those totals back up the tree.
 */
package com.zoho.za.dae.elastic.retriever;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.tree.Node;
import com.zoho.za.dae.tree.Tree;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the one piece of shared state is the lazily filled interval cache
 * below.
 */
public class ESDataRetriever {

    private static final Logger LOGGER = Logger.getLogger(ESDataRetriever.class.getName());
    /**
     * Stays null until the first getDateHistogramInterval call fills it.
     */
    private static Map<String, DateHistogramInterval> dateHistogramIntervalMap = null;

    public static JSONObject getESData(HttpServletRequest request, Map<String, Collection<?>> accessMap) {
        return getESData(request, accessMap, null);
    }

    /**
     * Each value is looked up as a request parameter first, then as a request attribute turned
     * into a string with String.valueOf. An absent value stays null, and the map overload treats a
     * null event name or time bound as a reason to return empty JSON.
     */
    public static JSONObject getESData(HttpServletRequest request, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsIdMap) {
        String eventName = (request.getParameter("eventName") == null) ? (request.getAttribute("eventName") == null) ? null : String.valueOf(request.getAttribute("eventName")) : request.getParameter("eventName");
        String type = (request.getParameter("type") == null) ? (request.getAttribute("type") == null) ? null : String.valueOf(request.getAttribute("type")) : request.getParameter("type");
        // Kept as a raw Object rather than a String; the map overload later applies String.valueOf
        // to it before splitting on commas.
        Object selectedSubEventsListObject = (request.getParameter("selectedSubEvents") == null) ? request.getAttribute("selectedSubEvents") : request.getParameter("selectedSubEvents");
        String zoneID = (request.getParameter("clientTimeZoneID") == null) ? (request.getAttribute("clientTimeZoneID") == null) ? null : String.valueOf(request.getAttribute("clientTimeZoneID")) : request.getParameter("clientTimeZoneID");
        // The client time zone has a third fallback, the session; getSession() creates a session
        // when none exists.
        if (zoneID == null) {
            HttpSession session = request.getSession();
            zoneID = (session.getAttribute("clientTimeZoneID") == null) ? null : String.valueOf(session.getAttribute("clientTimeZoneID"));
        }
        String field = (request.getParameter("field") == null) ? (request.getAttribute("field") == null) ? null : String.valueOf(request.getAttribute("field")) : request.getParameter("field");
        String format = (request.getParameter("format") == null) ? (request.getAttribute("format") == null) ? null : String.valueOf(request.getAttribute("format")) : request.getParameter("format");
        Map<String, Object> parameterMap = new HashMap<>();
        HttpSession session = request.getSession();
        try {
            // A value that does not parse as a long throws here. The catch logs it and skips the
            // put, so the key is absent and the map overload returns empty JSON.
            Long from = (request.getParameter("fromTimeForESQuery") == null) ? (request.getAttribute("fromTimeForESQuery") == null) ? null : Long.valueOf(String.valueOf(request.getAttribute("fromTimeForESQuery"))) : Long.valueOf(request.getParameter("fromTimeForESQuery"));
            // Only when neither a parameter nor an attribute gives the start does the session
            // start date apply, parsed with the request's date formatter into epoch milliseconds.
            if (from == null && session.getAttribute("startDate") != null) {
                Date startDate = Utils.getDateFormatter(request).parse(String.valueOf(session.getAttribute("startDate")));
                from = startDate.getTime();
            }
            parameterMap.put("fromTimeForESQuery", from);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting from date", exception);
        }
        try {
            // Mirrors the start-time lookup: parameter, then attribute, then the session end date,
            // and a failure leaves the key out of the map.
            Long to = (request.getParameter("toTimeForESQuery") == null) ? (request.getAttribute("toTimeForESQuery") == null) ? null : Long.valueOf(String.valueOf(request.getAttribute("toTimeForESQuery"))) : Long.valueOf(request.getParameter("toTimeForESQuery"));
            if (to == null && session.getAttribute("endDate") != null) {
                Date endDate = Utils.getDateFormatter(request).parse(String.valueOf(session.getAttribute("endDate")));
                to = endDate.getTime();
            }
            parameterMap.put("toTimeForESQuery", to);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting to date", exception);
        }
        String interval = (request.getParameter("interval") == null) ? (request.getAttribute("interval") == null) ? null : String.valueOf(request.getAttribute("interval")) : request.getParameter("interval");
        parameterMap.put("eventName", eventName);
        parameterMap.put("type", type);
        parameterMap.put("selectedSubEvents", selectedSubEventsListObject);
        parameterMap.put("clientTimeZoneID", zoneID);
        parameterMap.put("field", field);
        parameterMap.put("interval", interval);
        parameterMap.put("format", format);
        return getESData(parameterMap, accessMap, formatNameVsIdMap);
    }

    public static JSONObject getESData(Map<String, Object> parameterMap, Map<String, Collection<?>> accessMap) {
        return getESData(parameterMap, accessMap, null);
    }

    /**
     * Requires an event name and both time bounds; each bound may be any object whose string form
     * parses as a long. The map is changed in place: interval, time zone and format are written
     * back as JSON-quoted strings.
     */
    public static JSONObject getESData(Map<String, Object> parameterMap, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsIdMap) {
        LOGGER.log(Level.FINE, "in getESData : parameterMap : " + parameterMap);
        String eventName = (parameterMap.get("eventName") != null) ? String.valueOf(parameterMap.get("eventName")) : null;
        Long to = (parameterMap.get("toTimeForESQuery") != null) ? Long.valueOf(String.valueOf(parameterMap.get("toTimeForESQuery"))) : null;
        Long from = (parameterMap.get("fromTimeForESQuery") != null) ? Long.valueOf(String.valueOf(parameterMap.get("fromTimeForESQuery"))) : null;
        if (eventName != null && to != null && from != null) {
            String type = (parameterMap.get("type") != null) ? String.valueOf(parameterMap.get("type")) : null;
            String selectedSubEventsList = (parameterMap.get("selectedSubEvents") != null) ? String.valueOf(parameterMap.get("selectedSubEvents")) : null;
            Set<String> selectedSubEvents = null;
            // A blank or absent selection leaves selectedSubEvents null, which traverse reads as
            // include every leaf. Items are split on commas with no trimming, so "a, b" selects
            // "a" and " b".
            if (selectedSubEventsList != null && selectedSubEventsList.length() > 0) {
                String[] selectedSubEventsArray;
                if (selectedSubEventsList.contains(",")) {
                    selectedSubEventsArray = selectedSubEventsList.split(",");
                } else {
                    selectedSubEventsArray = new String[]{selectedSubEventsList};
                }
                selectedSubEvents = new HashSet<>(Arrays.asList(selectedSubEventsArray));
            }
            // A probe node with only the event name and type set; if Tree.search finds no match,
            // traverse receives null and the result is empty JSON.
            EventNode inputNodeForSearch = new EventNode(null, eventName, null, type, null, null);
            EventNode mainEventNode = (EventNode) Tree.search(EventTreeManager.getRootEventNode(), inputNodeForSearch);
            String interval = (parameterMap.get("interval") != null) ? String.valueOf(parameterMap.get("interval")) : null;
            // With no explicit interval, one is derived from the span in milliseconds, to minus
            // from, by Utils.analyzerForHistogram.
            if (interval == null) {
                long delta = to - from;
                interval = Utils.analyzerForHistogram(delta);
            }
            // Quoting yields a complete JSON string literal, quotes included; for example 1h
            // becomes "1h". The template placeholder can therefore stand bare in the JSON text,
            // and the same holds for the zone and format below.
            interval = JSONObject.quote(interval);
            parameterMap.put("interval", interval);
            // Falls back to the JVM default zone ID when the caller gave none.
            String zoneID = (parameterMap.get("clientTimeZoneID") != null) ? String.valueOf(parameterMap.get("clientTimeZoneID")) : TimeZone.getDefault().getID();
            zoneID = JSONObject.quote(zoneID);
            parameterMap.put("clientTimeZoneID", zoneID);
            String format = (parameterMap.get("format") != null) ? String.valueOf(parameterMap.get("format")) : "epoch_millis";
            format = JSONObject.quote(format);
            parameterMap.put("format", format);
            LOGGER.log(Level.FINE, "in getESData : parameterMap before ES call : " + parameterMap);
            JSONObject resultJSON = traverse(parameterMap, mainEventNode, selectedSubEvents, accessMap, formatNameVsIdMap);
            // includeStatus only marks included nodes during traverse and is stripped before the
            // JSON leaves this class.
            if (resultJSON != null) {
                resultJSON.remove("includeStatus");
                LOGGER.log(Level.FINE, "in getESData : returning resultJSON : " + resultJSON);
                return resultJSON;
            }
        }
        LOGGER.log(Level.FINE, "in getESData : returning empty JSON");
        return new JSONObject();
    }

    /**
     * Returns null for a null node, for a leaf that is not selected or whose query fails, and for
     * a branch with no included child. Any exception is logged, and whatever was built so far,
     * often null, is returned.
     */
    private static JSONObject traverse(Map<String, Object> parameterMap, EventNode node, Set<String> selectedSubEvents, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsIdMap) {
        JSONObject resultJSON = null;
        if (node != null) {
            try {
                String eventName = node.getEventName();
                String eventDisplayName = node.getEventDisplayName();
                String queryString = node.getQueryString();
                if (queryString == null) {
                    queryString = "";
                }
                String aggString = node.getAggString();
                if (aggString == null) {
                    aggString = "";
                }
                // A leaf runs one search. Its result carries name, total, took and, when present,
                // aggregations.
                if (node.isLeaf()) {
                    if (selectedSubEvents == null || selectedSubEvents.contains(eventName)) {
                        LOGGER.log(Level.FINE, "in traverse : going to execute result for " + eventName);
                        // The extra query is appended only when the node already has a query. It
                        // must be a String holding one or more JSON query objects, because it
                        // becomes further entries in the must array.
                        if (queryString.length() > 0 && parameterMap.containsKey("additionalQuery")) {
                            queryString = queryString + "," + (String) parameterMap.get("additionalQuery");
                            LOGGER.log(Level.FINE, "adding additionalQuery : " + (String) parameterMap.get("additionalQuery"));
                        }
                        LOGGER.log(Level.FINE, "queryString with additionalQuery from method call : " + queryString);
                        SearchResponse searchResponse = executeResult(parameterMap, queryString, aggString, accessMap, formatNameVsIdMap);
                        if (searchResponse != null) {
                            resultJSON = getJSONFromResponse(searchResponse, eventDisplayName);
                            resultJSON.put("includeStatus", true);
                        }
                    }
                } else {
                    // A branch adds up its included children, for example totals 5 and 7 with took
                    // 3 and 4 give total 12 and took 7. Took is therefore the sum of the separate
                    // search times, not elapsed wall time. Branch results use the key event where
                    // leaves use name.
                    resultJSON = null;
                    long total = 0;
                    long took = 0;
                    JSONArray subEventArray = new JSONArray();
                    Boolean finalIncludeStatus = false;
                    for (Node nodeChild : node.getChildren()) {
                        EventNode child = (EventNode) nodeChild;
                        Boolean includeStatus = false;
                        JSONObject subEventJSON = traverse(parameterMap, child, selectedSubEvents, accessMap, formatNameVsIdMap);
                        // Children without includeStatus true are dropped, so a branch's totals
                        // cover only selected leaves that returned a response.
                        if (subEventJSON != null && subEventJSON.has("includeStatus") && subEventJSON.getBoolean("includeStatus")) {
                            subEventJSON.remove("includeStatus");
                            subEventArray.put(subEventJSON);
                            total += subEventJSON.getLong("total");
                            took += subEventJSON.getLong("took");
                            includeStatus = true;
                        }
                        finalIncludeStatus = finalIncludeStatus || includeStatus;
                    }
                    if (finalIncludeStatus) {
                        resultJSON = new JSONObject();
                        resultJSON.put("event", eventDisplayName);
                        resultJSON.put("total", total);
                        resultJSON.put("took", took);
                        if (subEventArray.length() > 0) {
                            resultJSON.put("subevent", subEventArray);
                        }
                        resultJSON.put("includeStatus", true);
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occured while traversing for ES execution for node : " + node.getDataAsJSON(), exception);
            }
        }
        return resultJSON;
    }

    /**
     * Returns null on any exception, and traverse then leaves the leaf out. From and to go into
     * the template as bare numbers, while field is escaped without surrounding quotes, so the
     * template must supply those quotes itself.
     */
    private static SearchResponse executeResult(Map<String, Object> parameterMap, String queryString, String aggString, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsIdMap) {
        try {
            String fromString = String.valueOf(parameterMap.get("fromTimeForESQuery"));
            String toString = String.valueOf(parameterMap.get("toTimeForESQuery"));
            long from = Long.valueOf(fromString);
            long to = Long.valueOf(toString);
            Map<String, String> valuesForReplacement = new HashMap<>();
            valuesForReplacement.put("from", fromString);
            valuesForReplacement.put("to", toString);
            valuesForReplacement.put("time_zone", String.valueOf(parameterMap.get("clientTimeZoneID")));
            valuesForReplacement.put("interval", String.valueOf(parameterMap.get("interval")));
            if (parameterMap.containsKey("field")) {
                valuesForReplacement.put("field", escapeJsonText(String.valueOf(parameterMap.get("field"))));
            }
            valuesForReplacement.put("format", String.valueOf(parameterMap.get("format")));
            HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
            // Index selection takes seconds, so the millisecond bounds are divided by 1000, for
            // example 1700000 ms becomes 1700.
            HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, (from/1000), (to/1000));
            String[] indices = (String[]) selIndicesSet.toArray(new String[selIndicesSet.size()]);

            // This event name ignores the time-based index selection and searches every index that
            // getIndicesSet returns for the alerts_ prefix.
            if (parameterMap.containsKey("eventName") && parameterMap.get("eventName").equals("AlertCountOverview"))
            {
            	HashSet<String> indicesSet = ElasticUtils.getIndicesSet(com.zoho.za.dae.elastic.Node.getClient(), "alerts_");
                indices = (String[]) indicesSet.toArray(new String[indicesSet.size()]);
            }	
                 
            SearchRequestBuilder searchRequestBuilder = com.zoho.za.dae.elastic.Node.getClient().prepareSearch(indices);
           
            // The substitution order matters. General values go in first, then format IDs, then
            // access values. replaceAccessMapKeys must stay last because it turns every
            // placeholder still left into [], which would wipe out format IDs if it ran earlier.
            String queryClause = ESDataRetriever.prepareQueryClause(queryString);
            String finalQueryClause = ESDataRetriever.replaceKeys(queryClause, valuesForReplacement);
            finalQueryClause = ESDataRetriever.replaceFormatNameVsIdMap(finalQueryClause, formatNameVsIdMap);
            finalQueryClause = ESDataRetriever.replaceAccessMapKeys(finalQueryClause, accessMap);
            // Size 0 returns no documents, only the hit count and aggregations. The index options
            // ignore unavailable indices and allow an empty index list, so a range that matches no
            // index does not throw.
            searchRequestBuilder = searchRequestBuilder.setSize(0).setQuery(new WrapperQueryBuilder(finalQueryClause)).setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            LOGGER.log(Level.FINE, "in executeResult : finalQueryClause : " + finalQueryClause);
            // The aggregation JSON only gets the general values; access-map and format
            // placeholders are not replaced in it.
            if (!aggString.equals("")) {
                aggString = ESDataRetriever.replaceKeys(aggString, valuesForReplacement);
                LOGGER.log(Level.FINE, "in executeResult : aggString : " + aggString);
                searchRequestBuilder = ESDataRetriever.frameAggregation(new JSONObject(aggString), searchRequestBuilder);
            }
            SearchResponse response = (SearchResponse) searchRequestBuilder.execute().actionGet();
            LOGGER.log(Level.FINE, "in executeResult : response : " + response);
            if (response == null) {
                return null;
            }
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured while executing query : " + queryString + " and aggregation : " + aggString, exception);
        }
        return null;
    }

    /**
     * On any failure this returns an empty object, which has no total or took.
     */
    private static JSONObject getJSONFromResponse(SearchResponse searchResponse, String eventName) {
        JSONObject resultJSON = new JSONObject();
        try {
            JSONArray aggregationJSON;
            Long total = 0L;
            Aggregations aggregations = searchResponse.getAggregations();
            if (aggregations != null) {
                // Rendering the aggregations inside an outer object produces JSON with an
                // aggregations key wrapping each named result, and that key is read back just
                // below.
                InternalAggregations internalAggregations = (InternalAggregations) aggregations;
                XContentBuilder jsonBuilder = JsonXContent.contentBuilder();
                jsonBuilder = jsonBuilder.startObject();
                internalAggregations.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
                jsonBuilder = jsonBuilder.endObject();
                String rawAggregations = jsonBuilder.string();
                JSONObject rawJSONAgg = new JSONObject(rawAggregations);
                aggregationJSON = ESDataRetriever.getJSONFromRawJSONAgg(rawJSONAgg.getJSONObject("aggregations"));
                resultJSON.put("aggregations", aggregationJSON);
                // The event total is the sum of the top-level aggregation totals; for example, two
                // aggregations of 10 each give 20 even when they count the same documents. Without
                // aggregations, the hit count is used instead.
                for (int index = 0; index < aggregationJSON.length(); ++index) {
                    JSONObject aggregationObject = (JSONObject) aggregationJSON.get(index);
                    if (!aggregationObject.has("total")) continue;
                    total+=aggregationObject.getLong("total");
                }
            } else {
                total = searchResponse.getHits().getTotalHits();
            }
            resultJSON.put("name", eventName);
            resultJSON.put("total", total);
            resultJSON.put("took", searchResponse.getTookInMillis());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured while framing JSON for event name : " + eventName, exception);
            return new JSONObject();
        }
        return resultJSON;
    }

    /**
     * Converts Elasticsearch aggregation JSON into an array of name, values and total entries,
     * recursing into sub-aggregations. An aggregation without a buckets array, such as a metric
     * result, is skipped.
     */
    private static JSONArray getJSONFromRawJSONAgg(JSONObject rawJSONAgg) {
        JSONArray aggregationArray = new JSONArray();
        try {
            Iterator<?> aggConstants = rawJSONAgg.keys();
            while (aggConstants.hasNext()) {
                JSONArray aggregationBuckets;
                JSONObject aggregationObject = new JSONObject();
                String aggConstant = String.valueOf(aggConstants.next());
                aggregationObject.put("name", aggConstant);
                JSONObject overallBuckets = (JSONObject) rawJSONAgg.get(aggConstant);
                Object bucketsValue = overallBuckets.get("buckets");
                if (!(bucketsValue instanceof JSONArray)) {
                    continue;
                }
                JSONArray buckets = (JSONArray) bucketsValue;
                JSONArray subAggregationArray = new JSONArray();
                long total = 0L;
                for (int i = 0; i < buckets.length(); ++i) {
                    JSONObject subAggregationObject = new JSONObject();
                    String name = "";
                    JSONObject bucket = (JSONObject) buckets.get(i);
                    // key_as_string wins over key, so a formatted date-histogram bucket is named
                    // by its formatted date rather than by its epoch key. Both are removed so that
                    // they are not read as sub-aggregations.
                    if (bucket.has("key_as_string")) {
                        name = String.valueOf(bucket.get("key_as_string"));
                        bucket.remove("key_as_string");
                        bucket.remove("key");
                    } else if (bucket.has("key")) {
                        name = String.valueOf(bucket.get("key"));
                        bucket.remove("key");
                    }
                    // Buckets whose name is empty or that lack a doc_count are dropped entirely.
                    if (name.equals("") || !bucket.has("doc_count")) continue;
                    long subAggTotal = 0L;
                    long docCount = bucket.getLong("doc_count");
                    bucket.remove("doc_count");
                    // After the key and count fields are removed, any field still present is
                    // treated as a sub-aggregation. The bucket total is then the sum of the
                    // sub-aggregation totals, not its doc_count. For example, a bucket with key a
                    // and doc_count 4 and nothing else becomes name a, total 4. If the remaining
                    // fields are all skipped aggregations without buckets, the total is 0.
                    if (bucket.length() > 0) {
                        aggregationBuckets = ESDataRetriever.getJSONFromRawJSONAgg(bucket);
                        for (int index = 0; index < aggregationBuckets.length(); ++index) {
                            JSONObject aggregationBucketObject = (JSONObject) aggregationBuckets.get(index);
                            if (!aggregationBucketObject.has("total")) continue;
                            subAggTotal+=aggregationBucketObject.getLong("total");
                        }
                        subAggregationObject.put("aggregations", aggregationBuckets);
                    } else {
                        subAggTotal = docCount;
                    }
                    subAggregationObject.put("name", name);
                    subAggregationObject.put("total", subAggTotal);
                    subAggregationArray.put(subAggregationObject);
                    total+=subAggTotal;
                }
                aggregationObject.put("values", subAggregationArray);
                aggregationObject.put("total", total);
                aggregationArray.put(aggregationObject);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured: ", exception);
        }
        return aggregationArray;
    }

    /**
     * Expects JSON shaped as name to type to settings, with an optional aggregations object beside
     * the type for nesting. Entries that are not objects, and types that getAggregation does not
     * build, are skipped rather than failing the search.
     */
    private static SearchRequestBuilder frameAggregation(JSONObject aggJSONObject, SearchRequestBuilder searchRequestBuilder) {
        try {
            AggregationBuilder overallAggregation = null;
            Iterator<?> keys = aggJSONObject.keys();
            while (keys.hasNext()) {
                overallAggregation = null;
                String aggConst = String.valueOf(keys.next());
                Object overallAggString = aggJSONObject.get(aggConst);
                if (!(overallAggString instanceof JSONObject)) continue;
                JSONObject overallAggObject = (JSONObject) overallAggString;
                if (overallAggObject.has("aggregations")) {
                    overallAggregation = ESDataRetriever.frameSubAggregation(aggConst, overallAggObject);
                } else {
                    // Only the first key the iterator yields is read as the aggregation type, so
                    // each entry should hold exactly one type.
                    Iterator<?> aggkeys = overallAggObject.keys();
                    if (aggkeys.hasNext()) {
                        String aggType;
                        Object aggString;
                        if (!((aggString = overallAggObject.get(aggType = String.valueOf(aggkeys.next()))) instanceof JSONObject)) continue;
                        overallAggregation = ESDataRetriever.getAggregation(aggType, aggConst, String.valueOf(aggString));
                    }
                }
                if (overallAggregation == null) continue;
                searchRequestBuilder = searchRequestBuilder.addAggregation(overallAggregation);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured: ", exception);
        }
        return searchRequestBuilder;
    }

    /**
     * Checks each supported type in order; if several are present, the last one found wins. If
     * none match, the result is null and the child aggregations are never read.
     */
    private static AggregationBuilder frameSubAggregation(String aggConstant, JSONObject overallAggObject) {
        AggregationBuilder parentAggregation = null;
        try {
            for (int i = 0; i < Utils.SUPPORTED_AGG_TYPES.length; ++i) {
                if (!overallAggObject.has(Utils.SUPPORTED_AGG_TYPES[i])) continue;
                String parentObject = String.valueOf(overallAggObject.get(Utils.SUPPORTED_AGG_TYPES[i]));
                parentAggregation = ESDataRetriever.getAggregation(Utils.SUPPORTED_AGG_TYPES[i], aggConstant, parentObject);
            }
            if (parentAggregation != null) {
                JSONObject childObject = overallAggObject.getJSONObject("aggregations");
                Iterator<?> aggKeys = childObject.keys();
                while (aggKeys.hasNext()) {
                    Object childAggObject;
                    String childAggConst = String.valueOf(aggKeys.next());
                    if (!((childAggObject = childObject.get(childAggConst)) instanceof JSONObject)) continue;
                    JSONObject childAggJSONObject = (JSONObject) childAggObject;
                    // A child with its own aggregations key recurses; otherwise, as at the top
                    // level, its first key is taken as the type.
                    if (childAggJSONObject.has("aggregations")) {
                        parentAggregation = parentAggregation.subAggregation(ESDataRetriever.frameSubAggregation(childAggConst, childAggJSONObject));
                        continue;
                    }
                    Iterator<?> keys = childAggJSONObject.keys();
                    if (keys.hasNext()) {
                        String childAggType = String.valueOf(keys.next());
                        Object childSubAggObject = childAggJSONObject.get(childAggType);
                        parentAggregation = parentAggregation.subAggregation(ESDataRetriever.getAggregation(childAggType, childAggConst, String.valueOf(childSubAggObject)));
                        continue;
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured: ", exception);
        }
        return parentAggregation;
    }

    /**
     * Returns null for a type that is not one of the first two supported entries, and for any
     * parse error. One such error is DateTimeZone.forID rejecting an unknown zone ID.
     */
    private static AggregationBuilder getAggregation(String aggType, String aggConstant, String aggString) {
        try {
            // Only field, interval, time_zone and format are applied; any other setting key is
            // ignored. The quoted values substituted earlier arrive here unquoted because the JSON
            // was parsed.
            if (aggType.equals(Utils.SUPPORTED_AGG_TYPES[0])) {
                DateHistogramAggregationBuilder dateHistogramBuilder = AggregationBuilders.dateHistogram(aggConstant);
                JSONObject jsonObj = new JSONObject(aggString);
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    Object value = jsonObj.get(key);
                    if (key.equals("field")) {
                        dateHistogramBuilder.field(String.valueOf(value));
                        continue;
                    }
                    if (key.equals("interval")) {
                        dateHistogramBuilder.dateHistogramInterval(new DateHistogramInterval(String.valueOf(value)));
                        continue;
                    }
                    if (key.equals("time_zone")) {
                        dateHistogramBuilder.timeZone(DateTimeZone.forID(String.valueOf(value)));
                        continue;
                    }
                    if (!key.equals("format")) continue;
                    dateHistogramBuilder.format(String.valueOf(value));
                }
                return dateHistogramBuilder;
            }
            // Only field and size are applied; a size that is not an integer throws, and the catch
            // returns null.
            if (aggType.equals(Utils.SUPPORTED_AGG_TYPES[1])) {
                TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms(aggConstant);
                JSONObject jsonObj = new JSONObject(aggString);
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    Object value = jsonObj.get(key);
                    if (key.equals("field")) {
                        termsAggregationBuilder.field(String.valueOf(value));
                        continue;
                    }
                    if (!key.equals("size")) continue;
                    termsAggregationBuilder.size(Integer.parseInt(String.valueOf(value)));
                }
                return termsAggregationBuilder;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occured: ", exception);
        }
        return null;
    }

    /**
     * Wraps the node's query in a bool query whose must array always holds match_all, a TIME range
     * between the from and to placeholders, and a should that matches either the HOSTID or the
     * APPID terms. A non-empty query is appended as further must entries, so it must be
     * comma-separated JSON objects with no surrounding brackets.
     */
    private static String prepareQueryClause(String query) {
        String queryClause = "{ \"bool\" : { \"must\" : [ { \"match_all\" : { } }, { \"range\" : { \"TIME\" : { \"from\" : $#from#, \"to\" : $#to# } } }, { \"bool\" : { \"should\" : [ { \"terms\" : { \"HOSTID\" : $#HOSTID# } }, { \"terms\" : { \"APPID\" : $#APPID# } } ] } } ";
        if (!query.equals("")) {
            queryClause = queryClause + " , " + query;
        }
        queryClause = queryClause + " ] } }";
        return queryClause;
    }

    /**
     * Each key becomes the literal text $#key#. Pattern.quote and Matcher.quoteReplacement make
     * the match and the value literal, so a $ or backslash in a value is inserted as is. A null
     * map leaves the clause unchanged.
     */
    private static String replaceKeys(String clause, Map<String, String> valuesForReplacement) {
        if (valuesForReplacement != null) {
            for (Map.Entry<String, String> replacementData : valuesForReplacement.entrySet()) {
                String value = replacementData.getValue();
                String key = "$#" + replacementData.getKey() + "#";
                clause = clause.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(value));
            }
        }
        return clause;
    }

    /**
     * JSONObject.quote escapes the text and wraps it in quotes, and the outer quotes are cut off;
     * for example, the text a"b becomes a\"b.
     */
    private static String escapeJsonText(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Each collection is inserted as its toString text, which serves as the JSON array for the
     * terms filters; for example, a list of 1 and 2 becomes [1, 2].
     */
    private static String replaceAccessMapKeys(String clause, Map<String, Collection<?>> accessMap) {
        String replacementString;
        if (accessMap != null) {
            for (Map.Entry<String, Collection<?>> replacementData : accessMap.entrySet()) {
                String key = "$#" + replacementData.getKey() + "#";
                Collection<?> value = replacementData.getValue();
                clause = clause.replaceAll(Pattern.quote(key), value.toString());
            }
        }
        // Any placeholder left unresolved becomes an empty list
        while (clause.contains("$#")) {
            // The loop ends when no $# remains, when $# sits at the very end of the text, or when
            // no closing # follows. In that last case indexOf returns -1, so the end is 0 and not
            // greater than the start.
            int replacementStringStart = clause.indexOf("$#");
            if (replacementStringStart + 2 >= clause.length()) {
                break;
            }
            int replacementStringEnd = clause.indexOf("#", replacementStringStart + 2) + 1;
            if (replacementStringEnd <= replacementStringStart) break;
            replacementString = clause.substring(replacementStringStart, replacementStringEnd);
            // Every copy of the same placeholder is replaced in one pass; for example, $#HOSTID#
            // left unset makes that terms filter match against an empty list.
            clause = clause.replaceAll(Pattern.quote(replacementString), "[]");
        }
        return clause;
    }

    /**
     * Values are inserted through String.valueOf without quoting, so a value meant as a JSON
     * string must already carry its quotes. A null or empty map leaves the query unchanged.
     */
    private static String replaceFormatNameVsIdMap(String query, Map<String, Object> formatNameVsIdMap) {
        if (formatNameVsIdMap != null && !formatNameVsIdMap.isEmpty()) {
            String replacementKey;
            for (Map.Entry<String, Object> replacementData : formatNameVsIdMap.entrySet()) {
                replacementKey = "$#" + replacementData.getKey() + "#";
                query = query.replaceAll(Pattern.quote(replacementKey), String.valueOf(replacementData.getValue()));
            }
        }
        return query;
    }

    /**
     * Maps six shorthand interval strings to the matching constants, building the cache on first
     * use; any other string gives null. Keys are case-sensitive, so 1M means month and 1m means
     * minute.
     */
    private static DateHistogramInterval getDateHistogramInterval(String intervalString) {
        if (dateHistogramIntervalMap == null) {
            dateHistogramIntervalMap = new HashMap<String, DateHistogramInterval>();
            dateHistogramIntervalMap.put("1y", DateHistogramInterval.YEAR);
            dateHistogramIntervalMap.put("1M", DateHistogramInterval.MONTH);
            dateHistogramIntervalMap.put("1d", DateHistogramInterval.DAY);
            dateHistogramIntervalMap.put("1h", DateHistogramInterval.HOUR);
            dateHistogramIntervalMap.put("1m", DateHistogramInterval.MINUTE);
            dateHistogramIntervalMap.put("1s", DateHistogramInterval.SECOND);
        }
        return (DateHistogramInterval) dateHistogramIntervalMap.get(intervalString);
    }
}
