/*
 * Holds the metric values read from a search built by AggregatesImpl, using the same aggregation
 * names. Only the requested types are read; the others stay null, so callers should only use the
 * getters for types they asked for.
 */
package com.zoho.za.dae.search;

import java.util.List;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;

public class AggregatesResult {
	
	private Min min = null;
	private Max max = null;
	private Avg avg = null;
	private Sum sum = null;
	
	/**
	 * The response and type list must be those used for the search, or the named lookups will not
	 * match.
	 */
	public AggregatesResult(SearchResponse response, List<AggregatesImpl.AggregateTypes> aggregateTypes) {
		if(aggregateTypes.contains(AggregatesImpl.AggregateTypes.AVG)) {
			avg = response.getAggregations().get(AggregatesImpl.AVG_AGGS_NAME);
		}
		if(aggregateTypes.contains(AggregatesImpl.AggregateTypes.SUM)) {
			sum = response.getAggregations().get(AggregatesImpl.SUM_AGGS_NAME);
		}
		if(aggregateTypes.contains(AggregatesImpl.AggregateTypes.MAX)) {
			max = response.getAggregations().get(AggregatesImpl.MAX_AGGS_NAME);
		}
		if(aggregateTypes.contains(AggregatesImpl.AggregateTypes.MIN)) {
			min = response.getAggregations().get(AggregatesImpl.MIN_AGGS_NAME);
		}	
	}
	
	public double getAvg() {		
        return avg.getValue();
	}

	public double getSum() {
        return sum.getValue();
	}

	public double getMax() {
        return max.getValue();
	}

	public double getMin() {
        return min.getValue();
	}
}
