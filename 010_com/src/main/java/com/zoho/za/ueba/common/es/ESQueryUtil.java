package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.util.Collection;

import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ExtendedBounds;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.joda.time.DateTimeZone;

/**
 * Factory for the Elasticsearch query and aggregation builders used by the UEBA reports, dashboard and alerts.
 */
public class ESQueryUtil {

	private ESQueryUtil() {
	}

	public static QueryBuilder getTermQueryBuilder(String field, Object value) {
		return QueryBuilders.termQuery(field, value);
	}

	public static QueryBuilder getTermsQueryBuilder(String field, Collection<?> values) {
		return QueryBuilders.termsQuery(field, values);
	}

	public static QueryBuilder getRangeQueryBuilder(String field, Long from, Long to) {
		return QueryBuilders.rangeQuery(field).gte(from).lte(to);
	}

	public static QueryBuilder getLessThanOrEqualToRangeQueryBuilder(String field, Long to) {
		return QueryBuilders.rangeQuery(field).lte(to);
	}

	public static QueryBuilder getIdsQueryBuilder(String[] ids) {
		return new IdsQueryBuilder().addIds(ids);
	}

	public static QueryBuilder getContainsWildcardQueryBuilder(String field, String value) {
		return QueryBuilders.wildcardQuery(field, "*" + value + "*");
	}

	public static QueryBuilder getStartsWithWildcardQueryBuilder(String field, String value) {
		return QueryBuilders.wildcardQuery(field, value + "*");
	}

	public static QueryBuilder getEndsWithWildcardQueryBuilder(String field, String value) {
		return QueryBuilders.wildcardQuery(field, "*" + value);
	}

	/**
	 * @param orderKey "count", "key" or the name of a sub aggregation; null keeps the default order (count, descending)
	 * @param order "ASC" or "DESC"
	 */
	public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, int size, String orderKey, String order) {
		TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).field(field).size(size);
		if(orderKey != null) {
			boolean asc = "ASC".equalsIgnoreCase(order);
			if("count".equalsIgnoreCase(orderKey)) {
				aggregation.order(BucketOrder.count(asc));
			}
			else if("key".equalsIgnoreCase(orderKey)) {
				aggregation.order(BucketOrder.key(asc));
			}
			else {
				aggregation.order(BucketOrder.aggregation(orderKey, asc));
			}
		}
		return aggregation;
	}

	/**
	 * @param interval ES interval expression ("1h", "1d", "30m" ...)
	 * @param format key format; null gives epoch milliseconds
	 * @param includeEmptyBuckets when true, buckets without documents are returned, from min to max
	 * @param timeZone zone id of the buckets; null takes the product time zone
	 */
	public static DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String name, String field, String interval, String format, boolean includeEmptyBuckets, Long min, Long max, String timeZone) {
		DateHistogramAggregationBuilder aggregation = AggregationBuilders.dateHistogram(name).field(field)
				.dateHistogramInterval(new DateHistogramInterval(interval))
				.format(format != null ? format : "epoch_millis")
				.timeZone(DateTimeZone.forID(timeZone != null ? timeZone : DateTimeUtil.getTimeZoneId()));
		if(includeEmptyBuckets) {
			aggregation.minDocCount(0);
			if(min != null && max != null) {
				aggregation.extendedBounds(new ExtendedBounds(min, max));
			}
		}
		return aggregation;
	}
}
