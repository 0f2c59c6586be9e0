/*
 * Runs one metric-aggregation search over the time-based log indices and wraps the outcome.
 * getSearchResponse refreshes the known index set, unarchives indices for the window, keeps only
 * indices in range, and sends a zero-hit query that combines the query string with a time filter.
 * It adds one named metric aggregation on fieldName per requested type. getAggreGateResult hands
 * the response and the same type list to AggregatesResult, which reads each metric back under
 * these same names.
 */
package com.zoho.za.dae.search;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.HashSet;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;

public class AggregatesImpl {
	String searchQueryStr;
	long startTimeInMills;
	long endTimeInMills;
	String fieldName;
	List<AggregateTypes> aggregateTypes;
	/**
	 * These names are shared with AggregatesResult, which looks up each aggregation by them, so
	 * both classes must keep using the same constants.
	 */
	static final String AVG_AGGS_NAME = "avg";
	static final String SUM_AGGS_NAME = "sum";
	static final String MAX_AGGS_NAME = "max";
	static final String MIN_AGGS_NAME = "min";
	
	public static enum AggregateTypes{
		MIN,
		MAX,
		SUM,
		AVG;
	}
	
	public AggregatesImpl(String searchQueryStr,long startTimeInMills,long endTimeInMills, String fieldName,List<AggregateTypes> aggregateTypes) {
		this.searchQueryStr = searchQueryStr;
		this.startTimeInMills = startTimeInMills;
		this.endTimeInMills = endTimeInMills;
		this.fieldName = fieldName;
		this.aggregateTypes = aggregateTypes;
	}

	public AggregatesResult getAggreGateResult() {
		return new AggregatesResult(getSearchResponse(),aggregateTypes);
	}

	public SearchResponse getSearchResponse() {
		LogIndexer.updateLogIndicesSetAndMap();
		HashSet<String> allLogIndicesSet = LogIndexer.getLogIndicesSet();
		// Integer division truncates to whole seconds for the index and archive helpers, so 1500
		// ms becomes 1 s; the query filter further down still gets the full milliseconds.
		long startTimeInSec = startTimeInMills/1000;
		long endTimeInSec = endTimeInMills/1000;
		Client client = Node.getClient();
		String indexPrefix = "logs_";
		// Archived indices for the window are restored before the search is built.
		ArchiveManager.unArchiveIndices(client, startTimeInSec, endTimeInSec, false, indexPrefix);
		HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allLogIndicesSet, startTimeInSec, endTimeInSec);
		// With no index in range there is nothing to search, and null is returned;
		// getAggreGateResult then passes that null on to AggregatesResult.
		if(selIndicesSet.size() == 0) {
			return null;
		}
		String[] selIndicesArray = new String[selIndicesSet.size()];
		selIndicesSet.toArray(selIndicesArray);	
		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(selIndicesArray);
		// The first two flags ignore unavailable indices and allow no match, so an index missing
		// from the selection does not fail the whole search.
		searchRequestBuilder.setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
		// Size 0 returns no hits, only the aggregation values.
		searchRequestBuilder.setSize(0);
		String query = LogSearchUtils.formatLogSearchQuery(searchQueryStr);
		QueryBuilder searchQueryBuilder = QueryBuilders.queryStringQuery(query).defaultField(null)
				.allowLeadingWildcard(true).analyzeWildcard(true);
		BoolQueryBuilder boolQueryBuilder = LogSearchUtils.applyTimeRangeAndSelectHosts(searchQueryBuilder, startTimeInMills, endTimeInMills, null);
		searchRequestBuilder.setQuery(boolQueryBuilder);
		// Each type adds at most one aggregation because contains is checked, so a type listed
		// twice is still computed only once.
		if(aggregateTypes.contains(AggregateTypes.AVG)) {
			searchRequestBuilder.addAggregation(AggregationBuilders.avg(AVG_AGGS_NAME).field(fieldName));
		}
		if(aggregateTypes.contains(AggregateTypes.SUM)) {
			searchRequestBuilder.addAggregation(AggregationBuilders.sum(SUM_AGGS_NAME).field(fieldName));
		}
		if(aggregateTypes.contains(AggregateTypes.MAX)) {
			searchRequestBuilder.addAggregation(AggregationBuilders.max(MAX_AGGS_NAME).field(fieldName));
		}
		if(aggregateTypes.contains(AggregateTypes.MIN)) {
			searchRequestBuilder.addAggregation(AggregationBuilders.min(MIN_AGGS_NAME).field(fieldName));
		}
		return searchRequestBuilder.get();
	}
}
