/*
 * Turns facet hit counts held in a shared FacetHitsResultStorer into export rows or a chart-style
 * JSON object. Both methods read parallel key and count lists from the storer. Each can add every
 * count's share of the search total as a percentage. getResultsListForExport also rewrites the
 * storer's time pattern from its time field name, which changes how a later getResultsInJSON call
 * parses keys.
 */
package com.adventnet.logsearch.facet;

import com.adventnet.logsearch.search.FacetingImpl;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEFacetResult {

	private static Logger logger = Logger.getLogger(MEFacetResult.class.getName());

	private FacetingImpl.FacetHitsResultStorer resultStorer;

	public enum FacetResultOrder {
		TOP, LEAST;
	}

	public MEFacetResult(FacetingImpl.FacetHitsResultStorer resultStorer) {
		this.resultStorer = resultStorer;
	}

	/**
	 * Each returned row is key, count and, when asked, a percent string; synchronized on this
	 * instance so the pattern rewrite and list reads in one call are not interleaved with another
	 * call to it.
	 */
	public synchronized List<List> getResultsListForExport(FacetResultOrder facetOrder, int requiredCount, boolean percentageReq, boolean finalCall) {
		logger.info("facetOrder:" + facetOrder);
		logger.info("requiredCount:" + requiredCount);
		logger.info("percentageReq:" + percentageReq);
		logger.info("finalCall:" + finalCall);
		String timeFieldName= resultStorer.getTimeFieldName();
		
		String newTimePattern= resultStorer.getTimePattern();
		// Any time field name not listed here falls back to the HH:mm pattern.
		if(timeFieldName.equals("MON_TIME")){
			newTimePattern="MMM yyyy";
		}else if(timeFieldName.equals("WM_TIME")){
			newTimePattern="MMM dd";			
		}else if(timeFieldName.equals("D_TIME")){
			newTimePattern="MMM dd";
		}else if(timeFieldName.equals("H_TIME")){				
			newTimePattern="HH";
		}else{
			newTimePattern="HH:mm";
		}
		
		// Stored on the storer itself, so it outlives this call and is seen by anyone sharing the
		// storer.
		resultStorer.setTimePattern(newTimePattern);
		
		List<List> returnList = new ArrayList<List>();
		List<String> keys = null;
		List<Integer> values = null;
		// A null order is treated like TOP.
		if (facetOrder == null || facetOrder == FacetResultOrder.TOP) {
			keys = resultStorer.getStorerKeyList();
			values = resultStorer.getStorerHitsCountList();
		} else {
			keys = resultStorer.getStorerLeastKeyList();
			values = resultStorer.getStorerLeastHitsCountList();
		}
		DecimalFormat format = new DecimalFormat("#.##");
		int resCnt;
		List<Object> retlist;
		String keyName;
		for (Integer integer : values) {
			resCnt = integer.intValue();
		}
		// The bound comes from getResultsCount, so both lists must hold at least that many entries
		// or get throws IndexOutOfBoundsException.
		for (int i = 0; i < resultStorer.getResultsCount(); i++) {
			retlist = new ArrayList<Object>();
			keyName = keys.get(i);
			int keyCount = values.get(i).intValue();
			retlist.add(keyName);
			retlist.add(keyCount);
			if (percentageReq) {
				// The hit count's share of the search total, formatted by #.## to at most two
				// decimals, so 3 hits of 8 gives 37.5.
				double percent = (keyCount * 100) / ((double) resultStorer.getSearchTotal());
				retlist.add(format.format(percent));
			}
			returnList.add(retlist);
		}
		logger.info("facet returned:" + returnList);
		return returnList;
	}

	public JSONObject getResultsInJSON(FacetResultOrder facetOrder, int requiredCount, boolean hitsPercentReq) {
		logger.info("facet order :" + facetOrder);
		logger.info("requiredCount:" + requiredCount);
		logger.info("percentageReq:" + hitsPercentReq);
		JSONObject result = new JSONObject();
		// Reads the top key and count lists whatever facetOrder is.
		List<String> keys = resultStorer.getStorerKeyList();
		List<Integer> values = resultStorer.getStorerHitsCountList();
		long searchTotalCount = resultStorer.getSearchTotal();
		JSONArray keysArr = new JSONArray();
		String dateFormatStr = resultStorer.getTimePattern();
		SimpleDateFormat dateformat = new SimpleDateFormat(dateFormatStr);
		dateformat.setTimeZone(resultStorer.getTimeZone());
		logger.info("parsing keys:" + keys + " with dateFormatStr:" + dateFormatStr + " and TimeZone:" + resultStorer.getTimeZone());
		// A key that parses with the storer's pattern and time zone becomes epoch milliseconds;
		// one that does not is kept as its raw string, so the array can mix numbers and strings.
		for (String key : keys) {
			try {
				keysArr.put(dateformat.parse(key).getTime());
			} catch (ParseException e) {
				keysArr.put(key);
			}
		}
		JSONArray valuesArr = new JSONArray(values);
		try {
			result.put("xColumn", keysArr);
			result.put("yColumn_count", valuesArr);
			if (hitsPercentReq) {
				JSONArray persArr = new JSONArray();
				logger.info("percentage asked for hitsCount:" + searchTotalCount + " and bucket:" + values);
				DecimalFormat format = new DecimalFormat("#.##");
				for (int i : values) {
					// Same percent rule as the export rows, so 1 hit of 3 gives 33.33.
					double percent = (i * 100) / ((double) searchTotalCount);
					persArr.put(format.format(percent));
				}
				logger.info("percentages:" + persArr);
				result.put("yColumn_percent", persArr);
			}
			result.put("timeType", resultStorer.getTimeFieldName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		logger.info("returing jsonResult :" + result);
		return result;
	}

	public long getSearchTotal() {
		return resultStorer.getSearchTotal();
	}

	public String getTimeFieldName() {
		return resultStorer.getTimeFieldName();
	}
}
