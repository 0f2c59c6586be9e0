/*
 * Builds Elasticsearch bool filters from a report's search element, and turns event records into
 * the row-and-cell JSON that a report table renders. A filter on sub-category name is first
 * resolved into numeric ids by getSubcategoryIds, which runs a database query, so the index is
 * searched by id rather than by name. Both table builders share one cell layout. Each event yields
 * one row whose cells follow allColumnList, with the TIME cell moved to the front, the excluded
 * column dropped and missing values shown as a dash. The report's category name decides whether
 * SEVERITY uses the Windows or the syslog mapping.
 */
package com.zoho.za.ueba.client.api.reports.reportsdisplay;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsDisplayUtil {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private ReportsDisplayUtil() {

	}

	/**
	 * Turns one filter element holding searchColumn, searchType and searchValue into a bool query.
	 * Any exception is logged and an empty bool query, which adds no condition, is returned.
	 */
	public static BoolQueryBuilder getFilterElementQuery(JSONObject filterElement, Boolean isWindows,String langSuffix) {
		try {
			BoolQueryBuilder query = new BoolQueryBuilder();
			String selectedField = filterElement.getString("searchColumn");
			String selectionType = filterElement.getString("searchType");
			Object fieldValue = filterElement.get("searchValue");
			// Sub-category names are matched in the database, where searchType already picks the
			// comparison, so the id terms query is a must clause even for notEquals or
			// notContains.
			if (selectedField.equalsIgnoreCase("UEBA_SUB_CATEGORY_NAME")) {
				List idList = getSubcategoryIds(fieldValue.toString(), selectionType,langSuffix);
				query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", idList));
				return query;
			}
			// This check is case-sensitive. Only a column named exactly SEVERITY has its value
			// mapped for search, by the Windows or syslog converter per isWindows.
			if (selectedField.equals("SEVERITY")) {
				fieldValue = isWindows ? WindowsSeverityConverter.convertForSearch(fieldValue)
						: SysLogSeverityConverter.convertForSearch(fieldValue);
			}
			// A searchType outside these six cases leaves the query with no clauses. The wildcard
			// cases cast searchValue to String, so a non-string value throws and ends in the
			// catch.
			switch (selectionType) {
			case "equals":
				query.must(ESQueryUtil.getTermQueryBuilder(selectedField, fieldValue));
				break;
			case "notEquals":
				query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, fieldValue));
				break;
			case "contains":
				query.must(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) fieldValue));
				break;
			case "notContains":
				query.mustNot(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) fieldValue));
				break;
			case "startsWith":
				query.must(ESQueryUtil.getStartsWithWildcardQueryBuilder(selectedField, (String) fieldValue));
				break;
			case "endsWith":
				query.must(ESQueryUtil.getEndsWithWildcardQueryBuilder(selectedField, (String) fieldValue));
				break;
			}
			return query;
		} catch (Exception e) {
			LogWriter.GENERAL.severe("Exception in SearchObject.getFilterElementQuery: " + LogWriter.getStackTrace(e));
			return new BoolQueryBuilder();
		}
	}

	/**
	 * Looks up SubCategory rows whose language-specific name column matches value under the
	 * comparator chosen by queryType, and returns their SUB_CATEGORY_ID values. On any failure the
	 * ids gathered so far are returned, possibly none.
	 */
	public static List<Long> getSubcategoryIds(String value, String queryType,String languageSuffix) {
		List<Long> idList = new ArrayList<Long>();
		try {
			// Criteria comparator codes: 12 contains, 13 not contains, 10 starts with, 11 ends with, 1 not equal, 0 equal
			int queryConstant = 0;
			// equals and any unlisted type keep comparator 0, equal.
			switch (queryType) {
			case "contains":
				queryConstant = 12;
				break;
			case "notContains":
				queryConstant = 13;
				break;
			case "startsWith":
				queryConstant = 10;
				break;
			case "endsWith":
				queryConstant = 11;
				break;
			case "notEquals":
				queryConstant = 1;
			}
			// The suffix picks the language column, e.g. suffix _FR reads SUB_CATEGORY_FR. The
			// selected column and the criteria both use it.
			String columnName="SUB_CATEGORY"+languageSuffix;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory", columnName));
			Criteria criteria = new Criteria(Column.getColumn("SubCategory", columnName), value, queryConstant, false);
			selectQuery.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

			if (!dobj.isEmpty()) {
				Iterator iter = dobj.getRows("SubCategory");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					// The id is parsed through its string form, so the stored value only needs to
					// print as a whole number.
					idList.add(Long.parseLong(row.get("SUB_CATEGORY_ID").toString()));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return idList;
	}

	/**
	 * Builds one page of table rows from JSON event strings, with startValue 1-based and
	 * rangeValue the page size. On an exception the trace is logged and returnData comes back
	 * without the keys that were not yet set.
	 */
	public static JSONObject getEventTableData(List<String> eventDetails,
											   JSONArray allColumnList, JSONObject tableInputParams, Long reportId, ADSResourceBundle rb, Locale locale, String excludeColumnName) {
		JSONObject returnData = new JSONObject();
		// Drops null entries from the caller's list in place, so totalCount and paging count only
		// real events.
		eventDetails.removeAll(Collections.singleton(null));
		try {

			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
			String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);

			boolean isWindows = false;
			// The category name decides which severity converter formats SEVERITY cells.
			if (categoryName.equalsIgnoreCase("Windows")) {
				isWindows = true;
			}

			// Runs before startValue and rangeValue are read from tableInputParams below.
			UEBACustomViewAPI.getReportTableRangeList(tableInputParams);

			int eventLength = eventDetails.size();
			if(eventLength == 0){
				//No result found for this object
				tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
			}
			tableInputParams.put("totalCount", eventLength);


			JSONArray eventDataList = new JSONArray();
			int startValue =tableInputParams.getInt("startValue");
			// Example: startValue 11, rangeValue 10 and 25 events give j from 10 to 19 and rowIds
			// 11 to 20. With 15 events the loop stops at j 14.
			for (int j =  startValue -1 ;j < eventDetails.size() && j < startValue -1 + tableInputParams.getInt("rangeValue"); j++) {


				JSONArray rowArray = new JSONArray();
				for (int i = 0; i < allColumnList.length(); i++) {
					String columnValue = allColumnList.getJSONObject(i).getString("columnalias");
					Iterator iterator;
					Boolean keyFound =false;
					if (eventDetails.get(j) != null) {
						String event = eventDetails.get(j);
						// The event string is parsed again for every column.
						JSONObject eventObject = new JSONObject(event);
						iterator = eventObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next().toString();

							// Keys match column aliases ignoring case. break keeps only the first
							// matching key, and the cell takes the event's own key spelling as its
							// columnalias.
							if (key.equalsIgnoreCase(columnValue)) {
								keyFound = true;
								String value = eventObject.get(key).toString();
								if (key.equalsIgnoreCase("TIME")) {

									// TIME must parse as a long, which is formatted for the given
									// locale. A non-numeric value throws and ends the whole table
									// in the catch.
									value = DateTimeUtil.formatDate(Long.parseLong(value), locale);
								}
								// Unlike the TIME check, this test is case-sensitive, so a key
								// spelled severity stays raw. The value must parse as an integer.
								if (key.equals("SEVERITY")) {
									Integer severity = Integer.parseInt(value);
									value = isWindows ? WindowsSeverityConverter.convertForDisplay(severity).toString() : SysLogSeverityConverter.convertForDisplay(severity).toString();
								}
								JSONObject rowData = new JSONObject();
								rowData.put("bgcolumn", false);
								rowData.put("visible", true);
								rowData.put("isData", true);
								rowData.put("columnalias", key);
								rowData.put("columnValue", value);
								// The TIME cell goes to index 0 by swapping, and the previous
								// first cell moves to the end, so cells [A, B] plus TIME become
								// [TIME, B, A]. TIME is placed even when it is the excluded
								// column.
								if (key.equalsIgnoreCase("TIME")) {
									if (rowArray.length() > 0) {
										JSONObject firstRowData = rowArray.getJSONObject(0);
										rowArray.put(0, rowData);
										rowArray.put(firstRowData);
									} else {
										rowArray.put(rowData);
									}
								} else if (!key.equalsIgnoreCase(excludeColumnName)) {
									rowArray.put(rowData);
								}
								break;
							}
						}
						// A column absent from the event gets a dash cell, placed by the same TIME
						// and exclusion rules.
						if (!keyFound) {
							JSONObject rowData = new JSONObject();
								rowData.put("bgcolumn", false);
								rowData.put("visible", true);
								rowData.put("isData", true);
								rowData.put("columnalias", columnValue);
								rowData.put("columnValue", "-");


								if (columnValue.equalsIgnoreCase("TIME")) {
									if (rowArray.length() > 0) {
										JSONObject firstRowData = rowArray.getJSONObject(0);
										rowArray.put(0,rowData);
										rowArray.put(firstRowData);
									} else {
										rowArray.put(rowData);
									}
								} else if (!columnValue.equalsIgnoreCase(excludeColumnName)) {
									rowArray.put(rowData);
								}
						}
					}
				}

					JSONObject eventObject = new JSONObject();
					eventObject.put("columnValues", rowArray);
					eventObject.put("rowClass", "cur-pointer");
					// rowId is j plus one, the event's 1-based position in the whole list rather
					// than in the page.
					eventObject.put("rowId", j + 1);
					eventDataList.put(eventObject);
			}
			JSONObject tableData = new JSONObject();
			tableData.put("tableDataList", eventDataList);
			tableData.put("tableColumnList", allColumnList);
			returnData.put("tableInputParams", tableInputParams);
			returnData.put("tableData", tableData);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}

	/**
	 * Uses the same cell layout as getEventTableData but takes already parsed event objects, and
	 * it sets no totalCount.
	 */
	public static JSONObject convertSeasonalEventToTableData(JSONArray eventDetails,
															 JSONArray allColumnList, JSONObject tableInputParams, Long reportId, ADSResourceBundle rb, Locale locale, String excludeColumnName) {
		JSONObject returnData = new JSONObject();

		try {

			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
			String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);

			boolean isWindows = false;
			if (categoryName.equalsIgnoreCase("Windows")) {
				isWindows = true;
			}

			UEBACustomViewAPI.getReportTableRangeList(tableInputParams);

			JSONArray eventDataList = new JSONArray();

			// No rows are built when tableInputParams carries emptyTableMessage or the array is
			// null. The table then has an empty tableDataList.
			if (!tableInputParams.has("emptyTableMessage") && eventDetails != null) {
				// Indexing starts at zero whatever startValue holds, so at most the first
				// rangeValue events are shown and rowIds start at 1.
				for (int j = 0; j < eventDetails.length()&& j < tableInputParams.getInt("rangeValue") ;j++) {



					JSONArray rowArray = new JSONArray();
					for (int i = 0; i < allColumnList.length(); i++) {
						String columnValue = allColumnList.getJSONObject(i).getString("columnalias");
						Iterator iterator;
						Boolean keyFound =false;
						if (eventDetails.get(j) != null) {

							// Events are used directly as JSONObjects, without parsing from
							// strings.
							JSONObject eventObject = eventDetails.getJSONObject(j);
							iterator = eventObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next().toString();

								if (key.equalsIgnoreCase(columnValue)) {
									keyFound = true;
									String value = eventObject.get(key).toString();
									if (key.equalsIgnoreCase("TIME")) {

										value = DateTimeUtil.formatDate(Long.parseLong(value), locale);
									}
									if (key.equals("SEVERITY")) {
										Integer severity = Integer.parseInt(value);
										value = isWindows ? WindowsSeverityConverter.convertForDisplay(severity).toString() : SysLogSeverityConverter.convertForDisplay(severity).toString();
									}
									JSONObject rowData = new JSONObject();
									rowData.put("bgcolumn", false);
									rowData.put("visible", true);
									rowData.put("isData", true);
									rowData.put("columnalias", key);
									rowData.put("columnValue", value);
									if (key.equalsIgnoreCase("TIME")) {
										if (rowArray.length() > 0) {
											JSONObject firstRowData = rowArray.getJSONObject(0);
											rowArray.put(0, rowData);
											rowArray.put(firstRowData);
										} else {
											rowArray.put(rowData);
										}
									} else if (!key.equalsIgnoreCase(excludeColumnName)) {
										rowArray.put(rowData);
									}
									break;
								}
							}
							if (!keyFound) {
								JSONObject rowData = new JSONObject();
									rowData.put("bgcolumn", false);
									rowData.put("visible", true);
									rowData.put("isData", true);
									rowData.put("columnalias", columnValue);
									rowData.put("columnValue", "-");


									if (columnValue.equalsIgnoreCase("TIME")) {
										if (rowArray.length() > 0) {
											JSONObject firstRowData = rowArray.getJSONObject(0);
											rowArray.put(0,rowData);
											rowArray.put(firstRowData);
										} else {
											rowArray.put(rowData);
										}
									} else if (!columnValue.equalsIgnoreCase(excludeColumnName)) {
										rowArray.put(rowData);
									}
							}
						}
					}

						JSONObject eventObject = new JSONObject();
						eventObject.put("columnValues", rowArray);
						eventObject.put("rowClass", "cur-pointer");
						eventObject.put("rowId", j + 1);
						eventDataList.put(eventObject);

				}
			}
			JSONObject tableData = new JSONObject();
			tableData.put("tableDataList", eventDataList);
			tableData.put("tableColumnList", allColumnList);
			returnData.put("tableInputParams", tableInputParams);
			returnData.put("tableData", tableData);
		// Logs the final table parameters at info level once the result is assembled.
		LogWriter.GENERAL.info(tableInputParams.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}
}
