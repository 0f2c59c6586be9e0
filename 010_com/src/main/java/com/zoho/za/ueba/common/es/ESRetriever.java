/*
 * Wraps one Elasticsearch search. The setters fill a single SearchSourceBuilder, and
 * executeWithRetry sends it to the comma-separated indices and keeps the response. The getters
 * then read hits, total and aggregations from that response. A failed search leaves the response
 * null, so the getters give an empty list, 0 or null. The static scroll methods work apart from
 * any instance, over the fixed anomalies pattern: open a scroll with a query, page on with its
 * scroll id, then clear it.
 */
package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Runs one search over the REST high level client: set the query, paging, sorting, source filtering and
 * aggregations, execute, then read the hits, the total count and the aggregations.
 */
public class ESRetriever {

	private static final Logger LOGGER = LogWriter.ES;

	/** index searched by the export scroll (anomaly reports) */
	private static final String SCROLL_INDEX = "ueba_anomalies_*";
	/**
	 * Each scroll call sets this keep-alive again, so the scroll context lasts five minutes past
	 * the last page fetched.
	 */
	private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(5);

	private final String indices;
	/**
	 * Shared by all setters and reused on every execute, so settings from earlier calls stay in
	 * later searches on the same instance.
	 */
	private final SearchSourceBuilder source = new SearchSourceBuilder();
	private SearchResponse response;

	public ESRetriever(String indices) {
		this.indices = indices;
	}

	public void setQuery(QueryBuilder query) {
		source.query(query);
	}

	public void setSize(int size) {
		source.size(size);
	}

	/**
	 * From is the offset of the first hit: from 20 with size 10 returns hits 21 to 30.
	 */
	public void setRange(int from, int size) {
		source.from(from);
		source.size(size);
	}

	public void addSortField(String field, boolean isAscending) {
		source.sort(field, isAscending ? SortOrder.ASC : SortOrder.DESC);
	}

	public void setIncludeAndExcludeFields(String[] includes, String[] excludes) {
		source.fetchSource(includes, excludes);
	}

	public void setAggregation(AggregationBuilder aggregation) {
		source.aggregation(aggregation);
	}

	public void executeWithRetry() {
		// alwaysRetry is true, so any exception is retried, retryable or not, and a final failure
		// sets the response to null.
		response = execute(ESUtil.getRestHighLevelClient(), true, 0, newRequest(indices, source));
	}

	public List<SearchHit> executeAndRetrieveHits() {
		executeWithRetry();
		// Copies the hits into a fresh ArrayList, so callers may change the list.
		return response == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(response.getHits().getHits()));
	}

	public Long getTotalHits() {
		return response == null ? 0L : response.getHits().getTotalHits();
	}

	public Aggregations getAggregations() {
		return response == null ? null : response.getAggregations();
	}

	private static SearchRequest newRequest(String indices, SearchSourceBuilder source) {
		// A value such as "a_*,b_*" becomes two index patterns. lenientExpandOpen ignores missing
		// indices and patterns matching nothing instead of failing.
		SearchRequest request = new SearchRequest(indices.split(","));
		request.indicesOptions(IndicesOptions.lenientExpandOpen());
		return request.source(source);
	}

	private static SearchResponse execute(RestHighLevelClient client, boolean alwaysRetry, int retriedCount, SearchRequest request) {
		try {
			return client.search(request);
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			// Retries while the count is below ESUtil.RETRY_COUNT: with a count of 3 the search
			// runs at most four times. Each retry gets a client from ESUtil by attempt number and
			// retryable flag, recurses, and closes that client once the nested call returns.
			if((isRetryableException || alwaysRetry) && retriedCount < ESUtil.RETRY_COUNT) {
				LOGGER.severe("Retryable Exception in ESRetriever.execute: indices: "+Arrays.toString(request.indices())+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				client = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				SearchResponse returnValue = execute(client, alwaysRetry, retriedCount, request);
				ESUtil.closeClient(client);
				return returnValue;
			}
			// When retries run out, or retrying is not allowed, the failure is logged with the
			// request source and null is returned instead of throwing.
			LOGGER.severe("Exception in ESRetriever.execute: indices: "+Arrays.toString(request.indices())+" source: "+request.source()+" Stacktrace:\n"+LogWriter.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Opens a scroll over the anomalies for an export; continue with {@link #executeQueryWithScroll(String)} and end with {@link #clearScroll(String)}.
	 */
	public static SearchResponse executeQueryWithScroll(QueryBuilder query, int size, String[] includes, String[] excludes, String sortField, boolean isAscending) {
		SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(size).fetchSource(includes, excludes);
		if(sortField != null && !sortField.isEmpty()) {
			source.sort(sortField, isAscending ? SortOrder.ASC : SortOrder.DESC);
		}
		// A sort is added only for a non-empty field name. The first page comes back together with
		// the scroll id used by the paging overload.
		SearchRequest request = newRequest(SCROLL_INDEX, source).scroll(SCROLL_KEEP_ALIVE);
		return execute(ESUtil.getRestHighLevelClient(), true, 0, request);
	}

	public static SearchResponse executeQueryWithScroll(String scrollId) {
		try {
			// No retry here: any error is logged and the caller gets null.
			return ESUtil.getRestHighLevelClient().searchScroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE));
		} catch (Exception e) {
			LOGGER.severe("Exception in ESRetriever.executeQueryWithScroll: scrollId: "+scrollId+" Stacktrace:\n"+LogWriter.getStackTrace(e));
			return null;
		}
	}

	public static void clearScroll(String scrollId) {
		try {
			ClearScrollRequest request = new ClearScrollRequest();
			request.addScrollId(scrollId);
			// Errors are logged and swallowed, so clearing an unknown or expired scroll does not
			// throw.
			ESUtil.getRestHighLevelClient().clearScroll(request);
		} catch (Exception e) {
			LOGGER.severe("Exception in ESRetriever.clearScroll: scrollId: "+scrollId+" Stacktrace:\n"+LogWriter.getStackTrace(e));
		}
	}
}
