/*
 * Fetches the events behind a seasonal anomaly from the event source one page at a time, using a
 * table-parameter object that the caller keeps between pages. getSeasonalEventsFromELA looks up
 * the report, group and format names for the anomaly's sub-category with getQueryForSubCategory.
 * It builds an entity criterion and a day or month window with getStartOrEndTime. It then calls
 * retriveEventsFromELA once to get a count and again for the page itself. The count and start
 * position are written back into tableInputParams, so later pages skip the count request. Failures
 * are logged and give null.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.server.users.EventUserMapping;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchUtil {
        
	public static JSONArray getSeasonalEventsFromELA(Map<String, Object> anomalyData, JSONObject tableInputParams, ADSResourceBundle rb) {
		try {

			// If no mapping row exists, this is null; the request built from it then fails and
			// returns null, which the count branch below reports as the contact-failure message.
			JSONObject elaQueryGenerator = getQueryForSubCategory((int)anomalyData.get("UEBA_SUB_CATEGORY_ID"));
			int entityType = (int) anomalyData.get("UEBA_ENTITY_TYPE");

			// Entity type 0 selects user criteria; any other value selects host criteria.
			String entityCriteria = EventUserMapping.getEntityESCriteria(anomalyData, entityType == 0 ? "user" : "host");

				boolean isMonthlyAnom = anomalyData.get("UEBA_SEASONAL_ANOMALY").toString().equals("MONTHLY_ANOMALY") ? true : false;

				// An event time on the 15th of a 30-day month gives a window from the 1st at start
				// of day to the 30th at end of day for a monthly anomaly; otherwise the window is
				// just that event's own day.
				long startTime = getStartOrEndTime(Long.parseLong(anomalyData.get("TIME").toString()), false, isMonthlyAnom);
				long endTime = getStartOrEndTime(Long.parseLong(anomalyData.get("TIME").toString()), true, isMonthlyAnom);

				// The count request runs only while totalCount is missing or not positive; once a
				// positive count is stored, later page requests go straight to the fetch.
				if (!tableInputParams.has("totalCount") || (tableInputParams.has("totalCount") && tableInputParams.getLong("totalCount") <= 0)) {

					// From and size of 0 (sent as -1 and 0) make up the count request; only the
					// Count field of the first returned element is read.
					JSONArray countArray =  retriveEventsFromELA(elaQueryGenerator, entityCriteria, startTime, endTime, 0, 0);
					if (countArray == null) {
						tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.unable_contact_ela"));
						return null;
					} else if (countArray.length() <= 0) {
						tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.data_at_source_unavailable_currently"));
						return null;
										
					}
					JSONObject cntObj = countArray.getJSONObject(0);
					// Count arrives as a string; a non-numeric value throws, and the catch below
					// turns that into null.
					int totalEventsCnt = Integer.parseInt(cntObj.getString("Count"));
					tableInputParams.put("totalCount", totalEventsCnt);
					if (totalEventsCnt <= 0) {
						tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.data_at_source_unavailable_currently"));
						return null;
					}
					// Positions are 1-based here and are converted to 0-based by
					// retriveEventsFromELA.
					if (!tableInputParams.has("startValue")) {
						tableInputParams.put("startValue", 1);
					}
				}

		
				// rangeValue must already be set by the caller; without it getInt throws and the
				// method returns null.
				return retriveEventsFromELA(elaQueryGenerator, entityCriteria, startTime, endTime, tableInputParams.getInt("startValue"), tableInputParams.getInt("rangeValue"));


			

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return null;
	}

	/**
	 * Reads the first QueryMapping row for the sub-category and copies its three name columns as
	 * strings; no row, or any error, gives null.
	 */
	public static JSONObject getQueryForSubCategory(long subcategoryID) {

		try {
			Criteria crit = new Criteria(Column.getColumn("QueryMapping","SUB_CATEGORY_ID"), subcategoryID, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", crit);
			if (dobj.isEmpty()) {
				return null;
			}
			Row row = dobj.getFirstRow("QueryMapping");
			JSONObject returnObject = new JSONObject();
			returnObject.put("REPORT_NAME", row.get("REPORT_NAME").toString());
			returnObject.put("GROUP_NAME", row.get("GROUP_NAME").toString()); 
			returnObject.put("FORMAT_NAME", row.get("FORMAT_NAME").toString());

			return returnObject;

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return null;
		}
	}


	/**
	 * Each property is URL-encoded as UTF-8, and the criterion is prefixed with " AND ". fromValue
	 * is shifted to 0-based, so startValue 1 is sent as "0" and 21 as "20". The reply text is
	 * parsed as a JSON array, and any failure gives null.
	 */
	public static JSONArray retriveEventsFromELA(JSONObject queryGenerator, String addCriteria, long startTime, long endTime, int fromValue, int sizeValue) {
		try {

			java.util.Properties eventProps = new java.util.Properties();

			eventProps.put("reportName", java.net.URLEncoder.encode(queryGenerator.get("REPORT_NAME").toString(), "UTF-8"));
			eventProps.put("grpName", java.net.URLEncoder.encode(queryGenerator.get("GROUP_NAME").toString(), "UTF-8"));
			eventProps.put("formatName", java.net.URLEncoder.encode(queryGenerator.get("FORMAT_NAME").toString(), "UTF-8"));
			eventProps.put("addCriteria", java.net.URLEncoder.encode(" AND "+addCriteria, "UTF-8"));
			eventProps.put("isAsc", java.net.URLEncoder.encode(Boolean.toString(true), "UTF-8"));

			eventProps.put("startTime", java.net.URLEncoder.encode(Long.toString(startTime), "UTF-8"));
			eventProps.put("endTime",  java.net.URLEncoder.encode(Long.toString(endTime), "UTF-8"));

			eventProps.put("fromValue", java.net.URLEncoder.encode(Integer.toString(fromValue - 1), "UTF-8"));
			eventProps.put("size", java.net.URLEncoder.encode(Integer.toString(sizeValue), "UTF-8"));
			eventProps.put("scrollTime", java.net.URLEncoder.encode(Long.toString(1), "UTF-8"));

			LogWriter.GENERAL.info(eventProps.toString());
			String cntValue = "";
			LogWriter.ML.fine("before synchronized");
	  		// Locking on the class lets only one request run at a time across all threads in this
	  		// JVM.
	  		synchronized (FetchUtil.class) {
	  			cntValue = RestAPIUtil.executeWithRetry(ProductConstants.PRODUCT_ID_ME_ELA, "UEBA_FETCH", eventProps);
	  		}
	  		LogWriter.ML.fine("after synchronized");
			LogWriter.ML.fine("In retriveEventsFromELA(): events count: " +cntValue);
			return new JSONArray(cntValue);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Nothing is escaped; ("a", "b", " OR ") gives "(a OR b)".
	 */
	public static String makeESCriteria(String firstCriteria, String secondCriteria, String joinString) {
		return "(" + firstCriteria + joinString + secondCriteria + ")";
	}
	/**
	 * Uses the default time zone. For a month it first moves to the actual first or last day, so
	 * February's end is its 28th or 29th.
	 */
	private static long getStartOrEndTime (long eventTime, boolean obtainEOD, boolean forMonth) {
		Date anomalyDate = new Date(eventTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(anomalyDate);

		if (obtainEOD) {
			if (forMonth) 
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			DateFormatUtil.setTimeToEndofDay(calendar);
		} else {
			if (forMonth) 
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
			DateFormatUtil.setTimeToBeginningOfDay(calendar);
		}

		return calendar.getTimeInMillis(); 

	}
}
