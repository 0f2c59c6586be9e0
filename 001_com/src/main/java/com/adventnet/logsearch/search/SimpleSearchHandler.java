/*
 * Runs a single Elasticsearch search built from optional parts: indices, source field filter,
 * 1-based offset, page size, aggregations and one sort. Each part is applied only when it is
 * supplied. The raw SearchResponse is returned for the caller to read.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashSet;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class SimpleSearchHandler {

	public SearchResponse getSearchResult(QueryBuilder query,List<AbstractAggregationBuilder> aggregations,String[] indices,String[] selectFields,Long startTime,Long endTime,Integer start,Integer pageLength, String sortField, String sortOrder) {

		Client client = Node.getClient();
		// With no indices given, the search falls back to "incident_" indices in the time range.
		// If that also finds none, the search names no indices at all.
		if(indices == null || indices.length < 1 ) {
			HashSet<String> indicesInRange = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(client,"incident_"), startTime, endTime);
			indices = indicesInRange.toArray(new String[indicesInRange.size()]);
		}
		SearchRequestBuilder builder = null;
		if (indices.length>0) {
			builder = client.prepareSearch(indices).setQuery(query);
		}
		else {
			builder = client.prepareSearch().setQuery(query);
		}
		if(selectFields != null && selectFields.length > 0) {
			builder.setFetchSource(selectFields,null);
		}
		if(start != null) {
			// start is 1-based. For example, start = 1 becomes from = 0 and start = 11 becomes
			// from = 10.
			builder.setFrom(start-1);
		}
		// A null or non-positive page length leaves the size at the search default.
		if(pageLength != null && pageLength > 0) {
			builder.setSize(pageLength);
		}
		if(aggregations != null) {
			for(AbstractAggregationBuilder aggregation : aggregations) {
				builder=builder.addAggregation(aggregation);
			}
		}

		if(sortField != null) {
			// SortOrder.valueOf needs an exact constant name such as "ASC" or "DESC". Any other
			// string throws IllegalArgumentException, and null throws NullPointerException.
			SortBuilder sortBuilder = SortBuilders.fieldSort(sortField).order(SortOrder.valueOf(sortOrder));
			builder.addSort(sortBuilder);
		}

		// actionGet blocks until the search completes.
		return builder.execute().actionGet();
	}
}
