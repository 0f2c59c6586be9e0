/*
 * Runs one page of a log or correlation search against Elasticsearch and fills a CombinedResult
 * with normalized hits, the total hit count and the position ids the caller sends back for the
 * next page. getCorrelSearchResults stores the criteria and calls getSearchResults, which first
 * has prepareFields work out the requested position range, sort order and SearchCache. It then
 * serves the page from cached positions, from the saved scroll id, or from a head search that
 * pages through hits from position 0. The range, order and cache sit in instance fields that each
 * call overwrites, so prepareFields must run before any search path. Each path ends in
 * finalizeResult unless the head search finds no index in the time range.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.highlight.HighlightField;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class BaseSearchHandler {

    private static Logger logger = Logger.getLogger(BaseSearchHandler.class.getName());
    CombinedCriteria combinedCriteria;
    CombinedResult combinedResult;
    /**
     * Picks the "logs_" or "corr_" indices in prepareHeadSearch; a null value is treated the same
     * as LOGINDEX.
     */
    protected DAEUtils.IndexType indexType = DAEUtils.IndexType.CORRINDEX;

    /**
     * LOGTYPE plus its alias field names; hits skip highlights on these fields, and numeric values
     * in them are mapped to type names.
     */
    private Set<String> logTypeAlias;
    private Map<String, List<String>> customTypeVsFieldsMap;
    private HashSet<String> excludeFields;
    private Map<Long, String> formatIdVsTypeNameMap;

    boolean isOrderAsc;
    int pageLength;
    /**
     * Inclusive, zero-based hit positions of the page in the cache's sort order; prepareFields may
     * mirror them when the request's order differs from the cache's.
     */
    int searchLogsFrom;
    int searchLogsTo;
    /**
     * Last position already added from the cache; the head search adds only positions after it, so
     * no hit is added twice.
     */
    int addedFromCacheTo;

    long startTime;
    long endTime;
    long currentSearchStartTime;

    /**
     * Taken from the criteria but replaced by the id of the cache SearchCache.getCache actually
     * returns.
     */
    long cacheId;
    SearchCache searchCache;

    /**
     * Returns the CombinedResult built by this call; a later call on the same instance replaces
     * the field with a new object.
     */
    public CombinedResult getCorrelSearchResults(CombinedCriteria combinedCrit) {
        logger.info("calling combinedSearchHandler.getSearchResult, but for correlation");
        combinedCriteria = combinedCrit;
        getSearchResults();
        return combinedResult;
    }

    protected void getSearchResults() {
        prepareFields();
        // One below searchLogsFrom means nothing has come from the cache yet, so without the cache
        // every position in the range is accepted.
        addedFromCacheTo = searchLogsFrom - 1;
        if (combinedCriteria.isCacheEnabled()) {
            getSearchResultsWithCache();
        } else {
            getSearchResultsWithoutCache();
        }
    }

    private void prepareFields() {

        currentSearchStartTime = System.currentTimeMillis();
        startTime = combinedCriteria.getStartTimeInMillis();
        endTime = combinedCriteria.getEndTimeInMillis();
        pageLength = combinedCriteria.getPageLength();

        int[] storedIndexDocIds = combinedCriteria.getStoredIndexDocIds();
        searchLogsFrom = 0;
        isOrderAsc = combinedCriteria.isSearchOnDocIdASC();
        boolean isFwdSearch = combinedCriteria.isForwardSearch();
        boolean isFirstSearch = false;

        // Stored ids are the first and last positions of the previous page; a missing, short or
        // negative pair marks a first search that starts at 0.
        if (storedIndexDocIds == null || storedIndexDocIds.length < 2 || storedIndexDocIds[0] < 0 || storedIndexDocIds[1] < 0) {
            isFirstSearch = true;
            logger.info("stored_index is not valid, searchLogsFrom=0");
        } else {
            logger.info("prev indexids:" + storedIndexDocIds[0] + "," + storedIndexDocIds[1]);
            // Example with stored ids {20,39} and pageLength 20: forward gives 40, backward gives
            // 0; with {10,29} backward gives -10, which the clamp below sets to 0.
            searchLogsFrom = isFwdSearch ? storedIndexDocIds[1] + 1 : storedIndexDocIds[0] - pageLength;
            logger.info("searching from " + searchLogsFrom + " with length:" + pageLength);
        }

        if (searchLogsFrom < 0) {
            logger.warning("searchLogsFrom is negative:" + searchLogsFrom);
            searchLogsFrom = 0;
        }

        // From 40 with pageLength 20 gives the inclusive end 59.
        searchLogsTo = searchLogsFrom + pageLength - 1;

        combinedResult = new CombinedResult();
        HashMap<String, HashSet<String>> allFieldNamesForKVP = new HashMap<String, HashSet<String>>();
        HashMap<String, List<String>> apiPairs = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
        //put the original KVP in the fieldnames for KPV
        for (Map.Entry<String, List<String>> e : apiPairs.entrySet()) {
            // Each alias list is copied into a set so the result can carry it without sharing the
            // API's lists.
            allFieldNamesForKVP.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        combinedResult.addFieldNamesForKVPair(allFieldNamesForKVP);
        customTypeVsFieldsMap = combinedCriteria.getLogTypeVsViewFieldsMap();
        excludeFields = combinedCriteria.getExcludeFields();
        formatIdVsTypeNameMap = combinedCriteria.getFormatIdVsTypeNameMap();
        // The set is copied before adding LOGTYPE, so the immutable emptySet or the set stored in
        // the result map is never modified.
        logTypeAlias = allFieldNamesForKVP.containsKey("LOGTYPE") ? allFieldNamesForKVP.get("LOGTYPE") : Collections.emptySet();
        logTypeAlias = new HashSet<>(logTypeAlias);
        logTypeAlias.add("LOGTYPE");

        cacheId = combinedCriteria.getCacheId();
        // Cache entries live for 5 minutes; the returned cache may carry a different id, which is
        // written back to the criteria and the result.
        searchCache = SearchCache.getCache(cacheId, 5L * 60 * 1000);
        cacheId = searchCache.cacheId;
        combinedCriteria.setCacheId(cacheId); //in case it got reassigned
        combinedResult.setCacheId(cacheId);

        // A first search drops cached hits and the scroll id so positions restart from 0.
        if (isFirstSearch) {
            searchCache.reset();
        }

        logger.info("range:" + searchLogsFrom + "," + searchLogsTo);
        // An ascending request on a descending cache always resets it, because cached positions
        // follow the old order.
        if (isOrderAsc && !searchCache.isOrderAsc) {
            logger.info("order switched to ascending");
            searchCache.isOrderAsc = true;
            searchCache.reset();
        } else if (!isOrderAsc && searchCache.isOrderAsc && searchLogsFrom != 0) {
            //mirror the requested range against the cached total hits count
            int total = (int) searchCache.totalHitsCount;
            logger.info("cached totalHits:" + total);
            int fromTmp = searchLogsFrom;
            searchLogsFrom = total - searchLogsTo;
            searchLogsTo = total - fromTmp;
            logger.info("new range:" + searchLogsFrom + "," + searchLogsTo);
        } else if (!isOrderAsc && searchCache.isOrderAsc && searchLogsFrom == 0) {
            logger.info("order switched to descending");
            searchCache.isOrderAsc = false;
            searchCache.reset();
        }

        // From here on the cache's order rules, so a mirrored request keeps searching ascending.
        isOrderAsc = searchCache.isOrderAsc;
        logger.info("finalOrder:" + isOrderAsc);
        logger.info("currCacheId:" + cacheId + ",cacheSize:" + searchCache.totalHitsCount + ",cacheTo:" + searchCache.availCacheTo);
        logger.info("scrollid:" + searchCache.scrollId);
    }

    /**
     * Builds the initial scrolling request for the time range, or returns null when no index falls
     * in it.
     */
    private SearchRequestBuilder prepareHeadSearch(Client client) {
        logger.info("prepareHeadSearch");
        long startTimeInSec = startTime / 1000;
        long endTimeInSec = endTime / 1000;
        boolean isLogIndexSearch = indexType == null || indexType == DAEUtils.IndexType.LOGINDEX;
        if (isLogIndexSearch) {
            LogIndexer.updateLogIndicesSetAndMap();
        } else {
            LogIndexingAPI.getInstance().updateCorrIndicesSet();
        }
        // Index sets are refreshed and archived indices in the range restored before the indices
        // are selected below.
        String indexPrefix = isLogIndexSearch ? "logs_" : "corr_";
        //its not enough to ASYNC this as the fetching of indices after unarchiving has to be done immediately
        ArchiveManager.unArchiveIndices(client, startTimeInSec, endTimeInSec, false, indexPrefix);

        SearchRequestBuilder searchRequestBuilder = client.prepareSearch();
        searchRequestBuilder.setFrom(0); // we always get all till we want using scroll
        // The head search always starts at 0, so the first page holds to+1 hits up to 5000: a
        // range ending at 59 fetches 60 hits, one ending at 9999 needs two pages of 5000.
        searchRequestBuilder.setSize((5000 < searchLogsTo + 1 ? 5000 : searchLogsTo + 1));
        searchRequestBuilder.setScroll(TimeValue.timeValueMillis(5 * 60 * 1000));

        String luceneQueryString = combinedCriteria.getBasicSearchQueryStr();
        luceneQueryString = LogSearchUtils.formatLogSearchQuery(luceneQueryString);

        QueryBuilder searchQuery = QueryBuilders.queryStringQuery(luceneQueryString).defaultField(null).allowLeadingWildcard(true).analyzeWildcard(true);
        // Host restrictions from the access map apply only to log index searches.
        searchQuery = LogSearchUtils.applyTimeRangeAndSelectHosts(searchQuery, startTime, endTime, isLogIndexSearch ? combinedCriteria.getAccessMap() : null);
        searchRequestBuilder.setQuery(searchQuery);

        // Hits are ordered by TIME in the cache's order, which is what gives cached positions
        // their meaning.
        SortBuilder timeSortBuilder = SortBuilders.fieldSort("TIME").order(isOrderAsc ? SortOrder.ASC : SortOrder.DESC).sortMode("min");
        searchRequestBuilder.addSort(timeSortBuilder);

        if (combinedCriteria.isHighLightResults()) {
            //we will just add this to all fields since we cant know which fields will have a match, and it should work just the same
            searchRequestBuilder.addHighlightedField("*")
                    .setHighlighterPreTags("<em class='searchNewHighLight'>")
                    .setHighlighterPostTags("</em>")
                    .setHighlighterNumOfFragments(0); //avoids cutting off the middle when the value is large
        }

        //fetching indices here will make sure that the unarchiving was successful and the new indices are available
        HashSet<String> allLogIndicesSet;
        if (isLogIndexSearch) {
            allLogIndicesSet = LogIndexer.getLogIndicesSet();
        } else {
            allLogIndicesSet = LogIndexingAPI.getInstance().getCorrIndicesSet();
        }
        HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allLogIndicesSet, startTimeInSec, endTimeInSec);
        String selIndicesArray[] = new String[selIndicesSet.size()];
        selIndicesArray = selIndicesSet.toArray(selIndicesArray);
        logger.info("selected indices : " + selIndicesSet);
        // Returning null makes the caller return without finalizeResult, so total count and stored
        // ids stay unset.
        if (selIndicesSet.size() == 0) {
            logger.info("No indices found for the given range");
            return null;
        }
        logger.info("searching on the selected indices...");
        searchRequestBuilder.setIndices(selIndicesArray);
        //this will ensure if there are some errors, the other indices will still be searched even if some archived indices are missing in the fielddata
        searchRequestBuilder.setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        logger.info("elastic-json-query:" + searchRequestBuilder);
        return searchRequestBuilder;
    }

    /**
     * Records the total on both the result and the cache and sets the position ids the caller
     * sends back for the next page.
     */
    private void finalizeResult(long totalCount) {
        combinedResult.setTotalCount(totalCount);
        searchCache.totalHitsCount = totalCount;

        logger.info("searchTime:" + (System.currentTimeMillis() - currentSearchStartTime));
        combinedResult.setSearchingTime(System.currentTimeMillis() - currentSearchStartTime);
        if (isOrderAsc) {
            // Ascending positions are turned back into descending numbering: total 100 with range
            // 61..80 gives "20_39".
            String indexIds = (totalCount - searchLogsTo) + "_" + (totalCount - searchLogsFrom);
            logger.info("setting new stored_index_ids : " + indexIds);
            combinedResult.setBatchStored_Index_Doc_Ids(indexIds);
        } else {
            // The end comes from the hits actually added: from 40 with 20 results gives "40_59",
            // with none "40_39".
            logger.info("setting new stored_index_ids: " + (searchLogsFrom) + "_" + (searchLogsFrom + combinedResult.getSearchResultList().size() - 1));
            combinedResult.setBatchStored_Index_Doc_Ids((searchLogsFrom) + "_" + (searchLogsFrom + combinedResult.getSearchResultList().size() - 1));
        }
    }

    private void getSearchResultsWithCache() {
        logger.info("searchWithCache");

        // Takes consecutive cached positions from the start of the range and stops at the first
        // gap, leaving addedFromCacheTo at the last one used.
        for (int i = searchLogsFrom; i <= searchLogsTo; ++i) {
            List<?> currProcessedData = searchCache.get(i);
            if (currProcessedData == null) {
                break;
            }
            combinedResult.addResultListToSearchList(currProcessedData, !isOrderAsc);
            addedFromCacheTo = i;
        }

        // The cache already covers the range, so the cached total is used and no query is sent.
        if (searchLogsTo <= searchCache.availCacheTo) //no head search needed
        {
            finalizeResult(searchCache.totalHitsCount);
            return;
        }

        getSearchResultsWithoutCache();
    }

    /**
     * Continues an existing scroll when there is a scroll id, otherwise pages from position 0 with
     * a head search; hits are cached at their positions when caching is enabled.
     */
    private void getSearchResultsWithoutCache() {
        logger.info("searching without cache");

        SearchResponse response = null;
        SearchScrollRequestBuilder searchScrollRequestBuilder = null;
        int currSearchStart = -1;
        int currSearchEnd = -1;
        boolean gotAllResults = false;
        Client client = Node.getClient();

        //before doing anything else, we will try using scroll
        if (searchCache.scrollId != null) {
            // Any failure while scrolling, such as an expired scroll id, falls through to a full
            // head search.
            try {
                logger.info("scrolling for cache id:" + searchCache.cacheId);
                int prevCacheSize = searchCache.availCacheTo;
                do {
                    searchScrollRequestBuilder = client.prepareSearchScroll(searchCache.scrollId).setScroll(TimeValue.timeValueMillis(5 * 60 * 1000));
                    response = searchScrollRequestBuilder.get();
                    List<List<?>> normalizedSearchHits = normalizeSearchHits(response.getHits());
                    for (List<?> normalizedSearchHit : normalizedSearchHits) {
                        // Scrolled hits continue right after the last cached position, so
                        // availCacheTo is each hit's position.
                        ++searchCache.availCacheTo;
                        if (combinedCriteria.isCacheEnabled()) {
                            searchCache.put(searchCache.availCacheTo, normalizedSearchHit);
                        }

                        if (searchCache.availCacheTo >= searchLogsFrom && searchLogsTo >= searchCache.availCacheTo) {
                            combinedResult.addResultListToSearchList(normalizedSearchHit, !isOrderAsc);
                        }
                    }
                    // The loop stops when no hit has arrived since it started, the range end is
                    // reached, caching is off (one page only) or a page is empty.
                    searchCache.scrollId = response.getScrollId();
                    logger.info("response Hits Length : " + response.getHits().hits().length);
                } while (prevCacheSize != searchCache.availCacheTo && searchCache.availCacheTo < searchLogsTo && combinedCriteria.isCacheEnabled() && response.getHits().hits().length > 0);
                logger.info("total Hits:" + response.getHits().getTotalHits());
                finalizeResult(response.getHits().getTotalHits());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                logger.warning("given scroll id invalid. switching to head search");
            }
        } else {
            logger.info("scroll id is null. switching to head search");
        }

        //cant scroll, do head search
        SearchRequestBuilder searchRequestBuilder = prepareHeadSearch(client);
        // No index in the time range: the result keeps no hits and is not finalized.
        if (searchRequestBuilder == null) {
            return;
        }
        response = searchRequestBuilder.get();

        // The first pass uses the head response; later passes fetch the next scroll page built at
        // the end of the previous pass.
        do {
            if (searchScrollRequestBuilder != null) {
                response = searchScrollRequestBuilder.get();
            }

            searchCache.scrollId = response.getScrollId();
            // When the total equals a nonzero searchLogsFrom, positions are counted one further,
            // e.g. the first page starts at 1 instead of 0.
            if( (response.getHits().getTotalHits() == searchLogsFrom) && (searchLogsFrom != 0)){
                currSearchStart = currSearchEnd + 2; //taking only from searchLogsFrom resultlist size
            } else{
                currSearchStart = currSearchEnd + 1;
            }
            // Page of 5000 hits starting at 0 ends at position 4999.
            currSearchEnd = currSearchStart + response.getHits().getHits().length - 1;
            gotAllResults = (currSearchEnd >= response.getHits().getTotalHits());

            String scrollId = response.getScrollId();
            logger.info("got,scrollid:" + scrollId);
            logger.info("response Hits Length : " + response.getHits().hits().length);
            logger.info("total Hits:" + response.getHits().getTotalHits());

            int count = currSearchStart;
            List<List<?>> normalizedSearchHits = normalizeSearchHits(response.getHits());
            for (List<?> normalizedSearchHit : normalizedSearchHits) {
                // Positions up to addedFromCacheTo were already added from the cache; positions
                // past the range are only cached.
                if (count > addedFromCacheTo && count <= searchLogsTo) {
                    combinedResult.addResultListToSearchList(normalizedSearchHit, !isOrderAsc);
                }

                if (combinedCriteria.isCacheEnabled()) {
                    searchCache.put(count, normalizedSearchHit);
                }

                ++count;
            }

            // On an early end, searchLogsTo is cut to the last position seen so finalizeResult
            // reports the real range.
            if (currSearchEnd >= searchLogsTo || response.getHits().getHits().length == 0) {
                searchLogsTo = Math.min(searchLogsTo, currSearchEnd);
                break;
            }

            logger.info("new scrollid:" + scrollId);
            searchScrollRequestBuilder = client.prepareSearchScroll(scrollId).setScroll(TimeValue.timeValueMillis(5 * 60 * 1000));
        } while (!gotAllResults && currSearchStart <= searchLogsTo);
        // Positions up to here are now cached, so a later page can be served by the cache or
        // continue by scrolling.
        searchCache.availCacheTo = currSearchEnd;
        logger.info("resultListLength:" + response.getHits().getHits().length);
        finalizeResult(response.getHits().getTotalHits());
    }

    /**
     * Turns raw hits into result rows: a map-based record wrapped in a one-element list, or a list
     * of view-field values, depending on the result format.
     */
    private List<List<?>> normalizeSearchHits(SearchHits searchHits) {
        String timeZoneId = this.combinedCriteria.getTimeZoneID();
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        // Times are shown in the client's own format and time zone.
        SimpleDateFormat clientDateFormat = new SimpleDateFormat(combinedCriteria.getTimeFormat());
        clientDateFormat.setTimeZone(timeZone);
        List<List<?>> result = new ArrayList<>();
        if (combinedCriteria.getResultFormat() == null || combinedCriteria.getResultFormat() == LuceneConstants.ResultFormat.LIST_OF_MAP) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> searchSource = searchHit.getSource();
                Map<String, HighlightField> highlightSearch = searchHit.getHighlightFields();
                //dont add highlights for LOGTYPE field as this is just the format number and folks don't mind looking for the *most-accurate* matching format
                for (String key : highlightSearch.keySet()) {
                    // LOGTYPE highlights are skipped so the numeric format id can still be mapped
                    // to a type name below.
                    if (logTypeAlias.contains(key)) {
                        continue;
                    }
                    HighlightField value = highlightSearch.get(key);
                    // With fragments set to 0 in the query, the first fragment is the whole
                    // highlighted value.
                    searchSource.put(key, value.fragments()[0]);
                }
                //get the TIME field to a formatted string
                if (searchSource.containsKey("TIME")) {
                    String formattedTimeStr = searchSource.get("TIME").toString();
                    try {
                        // TIME is stored as epoch milliseconds; a value that is not a number is
                        // left as it is.
                        long dateLong = Long.parseLong(formattedTimeStr);
                        formattedTimeStr = clientDateFormat.format(new Date(dateLong));
                        searchSource.put("TIME", formattedTimeStr);
                    } catch (NumberFormatException e) {
                        logger.warning("cannot parse value for the TimeField :" + formattedTimeStr);
                        //do nothing
                    }
                }
                records.add(searchHit.getSource());
            }

            // Records are reduced to the fields configured per log type, without the excluded
            // fields.
            List<LinkedHashMap<String, String>> normalizedRecords = LogSearchUtils.normalizeRecords(records, customTypeVsFieldsMap, excludeFields);
            for (LinkedHashMap<String, String> normalizedRecord : normalizedRecords) {
                for (String field : logTypeAlias) {
                    if (!normalizedRecord.containsKey(field)) {
                        continue;
                    }
                    String value = normalizedRecord.get(field);
                    try {
                        // A numeric LOGTYPE such as "12" with the map {12 → "typeA"} becomes
                        // "typeA" and FORMATID "12"; an unknown id keeps its number, and a
                        // non-numeric value is left unchanged.
                        Long valueLong = Long.valueOf(value.toString());
                        if (formatIdVsTypeNameMap != null && formatIdVsTypeNameMap.containsKey(valueLong)) {
                            value = formatIdVsTypeNameMap.get(valueLong);
                            normalizedRecord.put(field, value);
                        } //else its a -11 or something like that (format id at the source of the log stream), so we just add the original value
                        normalizedRecord.put("FORMATID", valueLong.toString());
                    } catch (NumberFormatException e) { //its a string corresponding to logtype
                        
                    }
                }
                // Each record is wrapped in its own list so both formats return one list per hit.
                List<LinkedHashMap<String, String>> resultList = new ArrayList<>();
                resultList.add(normalizedRecord);
                result.add(resultList);
            }
        } else if (combinedCriteria.getResultFormat() == LuceneConstants.ResultFormat.LIST_OF_LIST) {
            /**
             * [[value1,value2,value3],
             * [value1,value2,value3]]
             */
            HashMap<String, List<String>> fieldNamesAliases = LogIndexingAPI.getInstance().getAliasFieldNamesMap();

            for (SearchHit searchHit : searchHits) {
                Map<String, Object> singleRecordMapStringVsObject = searchHit.sourceAsMap();
                Map<String, HighlightField> highlightSearch = searchHit.getHighlightFields();
                // Unlike the map format, highlights replace every field here, LOGTYPE included.
                for (String key : highlightSearch.keySet()) {
                    HighlightField value = highlightSearch.get(key);
                    singleRecordMapStringVsObject.put(key, value.fragments()[0]);
                }
                //get the TIME field to a formatted string
                if (singleRecordMapStringVsObject.containsKey("TIME")) {
                    String formattedTimeStr = singleRecordMapStringVsObject.get("TIME").toString();
                    try {
                        long dateLong = Long.parseLong(formattedTimeStr);
                        formattedTimeStr = clientDateFormat.format(new Date(dateLong));
                        singleRecordMapStringVsObject.put("TIME", formattedTimeStr);
                    } catch (NumberFormatException e) {
                        logger.warning("cannot parse value for the TimeField :" + formattedTimeStr);
                        //do nothing
                    }
                }
                List<String> rowValues = new ArrayList<>();
                // Values follow the order of the view fields; alias names are resolved, and a
                // missing field shows as "-".
                for (String key : combinedCriteria.getViewFields()) {
                    Object viewFieldValue = LogSearchUtils.getFieldValue(singleRecordMapStringVsObject, fieldNamesAliases, key);
                    if (viewFieldValue == null) {
                        rowValues.add("-");
                    } else {
                        String fieldValueStr = viewFieldValue.toString();
                        // Two-character breaks are listed first, so "a\r\nb" becomes "a b" with
                        // one space, not two.
                        fieldValueStr = fieldValueStr.replaceAll("\n\r|\r\n|\r|\n", " ");//Replace without escape characters //Single scan only
                        rowValues.add(fieldValueStr);
                    }
                }

                result.add(rowValues);
            }
        } else {
            // An unknown format yields an empty list, so callers add no hits for this page.
            Thread.dumpStack();
            logger.warning("Unsupported ResultFormat required!");
        }
        return result;

    }
}
