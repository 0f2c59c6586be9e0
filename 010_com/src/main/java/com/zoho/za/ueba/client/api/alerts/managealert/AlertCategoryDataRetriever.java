/*
 * Counts UEBA alerts per category bucket over a time window for a dashboard widget.
 * getCategoryBasedCount walks a JSON list of criteria. For each entry, getAggMap runs an
 * Elasticsearch terms aggregation on the entry's agg_field over the ueba_alerts_* indices and
 * returns a map from bucket key to document count. That map is reused while consecutive criteria
 * name the same field, and getAllAggValue sums it for the All key.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertCategoryDataRetriever {
	
	/**
	 * criteria must be a JSON array of objects with key, title and agg_field strings; the result
	 * keeps that order, name is the bundle text for title, and value is 0 when no bucket matches.
	 */
	public static JSONArray getCategoryBasedCount(String criteria, Long startTime, Long endTime, Long userId, ClientRequest cReq) throws JSONException {
		JSONArray resultArr = new JSONArray();
		JSONArray criteriaArr = new JSONArray(criteria);
		ADSResourceBundle rb = cReq.getRb();
		String aggField = "";
		Map<String, Long> aggMap = new HashMap<String, Long>();
		for (int i = 0; i < criteriaArr.length(); i++) {
			JSONObject resultObj = new JSONObject();
			JSONObject criteriaObj = criteriaArr.getJSONObject(i);
			String key = criteriaObj.getString("key");
			String title = criteriaObj.getString("title");
			String tempAggField = criteriaObj.getString("agg_field");
			// Only the previous field is remembered, ignoring case, so agg_fields x, x, y, x run
			// three queries: x, y, then x again.
			if (!tempAggField.equalsIgnoreCase(aggField)) {
				aggField = tempAggField;
				aggMap = getAggMap(aggField, startTime, endTime, userId, cReq.isAdmin());
			}
			Long value = aggMap.get(key);
			// An All key, in any case, gets the sum of every bucket for the current field instead
			// of one bucket's count.
			if (key.equalsIgnoreCase("All")) {
				value = getAllAggValue(aggMap);
			}
			resultObj.put("key", key);
			resultObj.put("title", title);
			resultObj.put("name", rb.getString(title));
			resultObj.put("value", value == null ? 0L : value);
			resultArr.put(resultObj);
		}
		return resultArr;

	}
	
	private static Map<String, Long> getAggMap(String aggField, Long startTime, Long endTime, Long userId, Boolean isAdmin) throws JSONException {
		ESRetriever retriever = new ESRetriever("ueba_alerts_*");
		retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("agg", aggField, 4, "key", "ASC"));
		BoolQueryBuilder query = new BoolQueryBuilder();
		query.must(ESQueryUtil.getRangeQueryBuilder("ALERT_GENERATED_TIME", startTime, endTime));
		// Alerts in the non_ml category never count.
		query.mustNot(ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", ReportUtil.getCategoryIdFromName("ueba.category.non_ml")));
		// Non-admins only see alerts that are in one of their alert profiles or assigned to them;
		// the two should clauses inside a must make either one enough.
		if(!isAdmin) {
			BoolQueryBuilder accessQuery = new BoolQueryBuilder();
			JSONArray alertProfiles = ManageProfileUtil.alertProfiles(userId, isAdmin, false);
			List<Long> profileIds = new ArrayList<Long>();
			for(int i = 0; i < alertProfiles.length(); i++) {
				profileIds.add(alertProfiles.getJSONObject(i).getLong("ALERT_PROFILE_ID"));
			}
			accessQuery.should(ESQueryUtil.getTermsQueryBuilder("ALERT_PROFILE_ID", profileIds));
			accessQuery.should(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", userId));
			query.must(accessQuery);
		}
		
		retriever.setQuery(query);
		// Size 0 fetches no documents; only the buckets are needed.
		retriever.setSize(0);
		retriever.executeWithRetry();
		Map<String, Long> aggMap = new HashMap<String, Long>();
		// With no hits the aggregation is not read and the map stays empty, which the caller
		// reports as zeros.
		if(retriever.getTotalHits() > 0L) {
			Terms termsAgg = (Terms) retriever.getAggregations().get("agg");
			for (Terms.Bucket entry : termsAgg.getBuckets()) {
				String key = entry.getKeyAsString(); // bucket key
				Long docCount = entry.getDocCount(); // Doc count
				aggMap.put(key, docCount);
			}
		}
		return aggMap;

	}
	
	private static Long getAllAggValue(Map<String, Long> aggMap) {
		Long value = 0L;
		for (String key : aggMap.keySet()) {
			value = value + Long.parseLong(aggMap.get(key).toString());
		}
		return value;
	}

}
