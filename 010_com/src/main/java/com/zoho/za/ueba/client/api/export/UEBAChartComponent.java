/*
 * Builds the data and parameters for a bar chart report that counts UEBA anomalies. The
 * SearchQueryParams given to setComponentData is the shared state that every other method reads.
 * getDataSource turns the request's report and tab inputs into one Elasticsearch bool query over
 * the ueba_anomalies_* indices, runs a terms aggregation, and returns its buckets as rows of [key,
 * count]. getReportParam fills in the header, title, format and date entries. When there is
 * exactly one row field, it also renders a bar chart whose dataset comes from a second
 * getDataSource run. getJasperFile picks the report template from the column count and the file
 * type.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAChartComponent implements ReportComponent {
	
	private static final Logger	LOGGER	= Logger.getLogger(UEBATableReportComponent.class.getName());
	
	/**
	 * Set only by setComponentData. getDataSource, getReportParam and getJasperFile all
	 * dereference it, so they throw a NullPointerException until that call has been made.
	 */
	private SearchQueryParams	sqp		= null;
	
	public void setComponentData(Object object) {
		// The cast throws ClassCastException for any object that is not a SearchQueryParams.
		this.sqp = (SearchQueryParams) object;
	}
	
	public void setStatusUpdater(ReportStatusUpdater status) {
	}
	
	public ReportDataSource getDataSource() {
		Long startTime = sqp.getStartTime();
		
		Long endTime = sqp.getEndTime();
		sqp.setDuration(startTime, endTime);
		try {
			// The private overload catches its own exceptions, so a null result here comes only
			// from a failure before it runs, such as reading the times, fields or time zone.
			return getDataSource(sqp.requestParams, sqp.getFields(), sqp.getTimeZone());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * The result is empty when checkUEBAReportStatus is false or no document matches. On any
	 * exception it keeps the rows added before the failure, because the catch at the end only
	 * logs.
	 */
	private ReportDataSource getDataSource(JSONObject inputJSONObject, FieldDetails fields, TimeZone timeZone) {
		ReportDataSource rds = new ReportDataSource();
		try {
			ADSResourceBundle rb = (ADSResourceBundle) sqp.requestParams.get("rb");
			String languageSuffix = sqp.requestParams.optString("languageSuffix", "");
			// Used only to label day-of-year buckets, in the default locale; for example, day 45
			// of a leap year becomes "Feb 14".
			SimpleDateFormat format = new SimpleDateFormat("MMM dd");
			// Reused for every bucket, but reset with setTime(end) each time, so a year moved back
			// for one key never carries over to the next.
			Calendar cal = Calendar.getInstance();
			JSONObject reportInputParams = inputJSONObject.getJSONObject("inputParams");
			JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");
			Long cvId = tabInputParams.getLong("cvId");
			Long reportId = reportInputParams.getLong("reportId");
			JSONArray filterArray = new JSONArray();
			JSONObject advSearchData = tabInputParams.optJSONObject("advSearchData");
			if (advSearchData != null) {
				filterArray = advSearchData.getJSONArray("searchGroups");
			}
			HashMap<String, Object> inputParamsReport = new HashMap<String, Object>();
			if (ReportUtil.checkUEBAReportStatus(reportId)) {
				BoolQueryBuilder query = new BoolQueryBuilder();
				String inputDays = reportInputParams.optString("chosenServerValue");
				if (inputDays == null) {
					inputDays = "Last 30 Days";
				}
				inputParamsReport.put("inputDays", inputDays);
				Long startTime = reportInputParams.getLong("startDate");
				long endTime = reportInputParams.getLong("endDate");
				// startDate and endDate are epoch seconds, so they are multiplied by 1000 for
				// Date. The hour, minute and second getters below use the JVM default time zone.
				Date start = new Date(startTime * 1000l);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String startDate = sdf.format(start);
				int startHour = start.getHours();
				int startMin = start.getMinutes();
				int startSec = start.getSeconds();
				Date end = new Date(endTime * 1000l);
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
				String endDate = sdf1.format(end);
				int endHour = end.getHours();
				int endMin = end.getMinutes();
				int endSec = end.getSeconds();
				inputParamsReport.put("startTime", startDate);
				inputParamsReport.put("endTime", endDate);
				inputParamsReport.put("startHour", Integer.toString(startHour));
				inputParamsReport.put("endHour", Integer.toString(endHour));
				inputParamsReport.put("startMinute", Integer.toString(startMin));
				inputParamsReport.put("endMinute", Integer.toString(endMin));
				inputParamsReport.put("startSecond", Integer.toString(startSec));
				inputParamsReport.put("endSecond", Integer.toString(endSec));
				// The date and time parts are passed as strings. The FROM and TO values returned
				// replace the raw bounds for the TIME range and the creation-time check.
				Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
				startTime = Long.parseLong(periodMap.get("FROM").toString());
				endTime = Long.parseLong(periodMap.get("TO").toString());
				// optInt reads a missing key as 0, which selects the username chart. A
				// criteriaType of -1 forces 2, the per-day chart.
				Integer userOrHostCriteria = reportInputParams.optInt("selectedUserServer");
				if (tabInputParams.getInt("criteriaType") == -1) {
					userOrHostCriteria = 2;
				}
				if (userOrHostCriteria == null) {
					userOrHostCriteria = 2;
				}
				String mdlIdsString = ReportUtil.getBaseModels(cvId, userOrHostCriteria);
				LogWriter.GENERAL.fine("BaseModels for CV_id - " + cvId.toString() + "is: " + mdlIdsString);
				// The base model ids come as one comma-separated string. Each id becomes a term
				// value, so an anomaly must belong to one of these models.
				String[] modelIds = mdlIdsString.split(",");
				TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);
				query.must(termsQuery);
				JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
				if (cusReportStatus.getBoolean("IS_CUSTOM_REPORT")) {
					// A custom report counts only anomalies from its creation onward. The extra
					// bound is added only when creation falls after the period start, since
					// otherwise the TIME range already excludes earlier data.
					if (cusReportStatus.getLong("CREATION_TIME") > startTime) {
						RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME"));
						query.must(timeRangeQuery);
					}
				}
				RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
				query.must(timeRangeQuery);
				int businessHour = reportInputParams.optInt("businessHour");
				// 0 applies no filter, 1 keeps anomalies inside business hours, and any other
				// value keeps those outside. With FROM_TIME 9 and TO_TIME 18, hours 9 through 17
				// count as inside.
				if (businessHour != 0) {
					Long userId = sqp.getUserID();
					JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
					String fromHour = "";
					String toHour = "";
					JSONArray days = null;
					if (businessHours != null) {
						fromHour = businessHours.get("FROM_TIME").toString();
						toHour = businessHours.get("TO_TIME").toString();
						days = businessHours.getJSONArray("DAYS");
					}
					ArrayList<Integer> businessDays = new ArrayList<Integer>();
					for (int loop = 0; days != null && loop < days.length(); loop++) {
						int day = days.getInt(loop);
						businessDays.add(day);
					}
					if (businessHours == null) {
						LogWriter.GENERAL.fine("No business hours configured for user " + userId + "; business hour filter not applied");
					} else if (businessHour == 1) {
						TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
						query.must(daysQuery);
						RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
						query.must(hourQuery);
					} else {
						// Outside business hours: a business day outside the hour range, or any non-business day
						BoolQueryBuilder businessQuery = new BoolQueryBuilder();
						TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
						businessQuery.must(inDaysQuery);
						RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
						businessQuery.mustNot(hourQuery);
						// This branch covers every day not in the business days, at any hour. The
						// branch above covers business days outside the hour range.
						BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
						TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
						nonBusinessQuery.mustNot(notInDaysQuery);
						// This bool has only should clauses, so Elasticsearch requires at least
						// one of the two branches to match.
						BoolQueryBuilder boolQuery = new BoolQueryBuilder().should(businessQuery).should(nonBusinessQuery);
						query.must(boolQuery);
					}
				}
				
				JSONObject viewDetails = ReportUtil.getViewDetailsFromCVID(cvId, rb);
				viewDetails.getLong("viewId");
				Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
				// A custom report takes its category from the report it was built from, so the
				// username field and the Windows flag follow that source.
				if (cusReportStatus.getBoolean("IS_CUSTOM_REPORT")) {
					categoryId = ReportUtil.getCategoryIdFromReportId(cusReportStatus.getLong("REPORT_SOURCE_ID"));
				}
				String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
				boolean isWindows = false;
				Boolean sortBucketsByKey = false;
				if (categoryName.equalsIgnoreCase("Windows")) isWindows = true;
				JSONArray customFilterArray = CustomReportsUtil.getCustomReportFilterData(reportId);
				BoolQueryBuilder customQuery = new BoolQueryBuilder();
				// The filters fold left to right. An empty operator restarts from this filter
				// alone, "and" requires both sides, and any other value accepts either. Filters
				// A(""), B("and"), C("or") give (A and B) or C.
				for (int loop = 0; loop < customFilterArray.length(); loop++) {
					JSONObject filter = customFilterArray.getJSONObject(loop);
					String columnName = ReportUtil.getColumnNameFromId(filter.getLong("columnId"));
					filter.put("searchColumn", columnName);
					BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter, isWindows, languageSuffix);
					String operator = filter.getString("searchOperator");
					if (operator.equalsIgnoreCase("")) {
						customQuery = loopQuery;
					} else if (operator.equalsIgnoreCase("and")) {
						customQuery = new BoolQueryBuilder().must(customQuery).must(loopQuery);
					} else {
						customQuery = new BoolQueryBuilder().should(customQuery).should(loopQuery);
					}
				}
				// With no custom filters, customQuery stays an empty bool, which Elasticsearch
				// treats as matching every document.
				query.must(customQuery);
				BoolQueryBuilder filterQuery = new BoolQueryBuilder();
				// Advanced search groups from the tab are combined with the same fold as the
				// custom filters, and the result is ANDed into the main query.
				for (int loop = 0; loop < filterArray.length(); loop++) {
					JSONObject filter = filterArray.getJSONObject(loop);
					BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter, isWindows, languageSuffix);
					String operator = filter.getString("searchOperator");
					if (operator.equalsIgnoreCase("")) {
						filterQuery = loopQuery;
					} else if (operator.equalsIgnoreCase("and")) {
						filterQuery = new BoolQueryBuilder().must(filterQuery).must(loopQuery);
					} else {
						filterQuery = new BoolQueryBuilder().should(filterQuery).should(loopQuery);
					}
				}
				query.must(filterQuery);
				String keyword;
				// 0 groups by user name, using cs_username for FTP categories. 1 groups by host.
				// Any other value groups by day of year, with buckets sorted by key.
				if (userOrHostCriteria == 0) {
					if (categoryName.contains("FTP")) {
						keyword = "cs_username";
					} else {
						keyword = "USERNAME";
					}
				} else if (userOrHostCriteria.intValue() == 1) {
					keyword = "HOSTNAME";
				} else {
					sortBucketsByKey = true;
					keyword = "UEBA_DAY_OF_YEAR";
				}
				Integer chartItemsCount = ReportUtil.getNumberOfColumn(cvId);
				TermsAggregationBuilder aggregation = ESQueryUtil.getTermsAggregationBuilder("TERMS", keyword, chartItemsCount, null, null);
				ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
				retriever.setQuery(query);
				retriever.setSize(0);
				// Ascending key order is set only for day-of-year buckets. The year-wrap rotation
				// below depends on it.
				if (sortBucketsByKey) aggregation.order(BucketOrder.key(true));
				retriever.setAggregation(aggregation);
				retriever.executeWithRetry();
				// With zero hits no rows are added, so the chart and table show no data.
				if (retriever.getTotalHits() > 0l) {
					Aggregations aggregations = retriever.getAggregations();
					Terms terms = aggregations.get("TERMS");
					List termsList = terms.getBuckets();
					// Counts the buckets moved into the earlier year. Sorted keys 1, 2, 3, 364,
					// 365 with end on day 3 give 2, and rotating the rows by 2 yields 364, 365, 1,
					// 2, 3.
					int lastYearDays = 0;
					for (Object term : termsList) {
						String key = ((Terms.Bucket) term).getKey().toString();
						if (keyword.equals("UEBA_DAY_OF_YEAR")) {
							// a day after the period's last day is of the year before it
							cal.setTime(end);
							// With end on day 3, key 364 is greater than 3, so the calendar steps
							// back one year before setting the day. Keys 1 to 3 stay in end's
							// year.
							if (Integer.parseInt(key) > cal.get(Calendar.DAY_OF_YEAR)) {
								cal.add(Calendar.YEAR, -1);
								lastYearDays++;
							}
							cal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(key));
							Date date = cal.getTime();
							key = format.format(date);
						}
						// Each row is [label, document count]. getChartDetails reads index 0 as
						// the category and index 1 as the value.
						ArrayList<Object> eachRow = new ArrayList<Object>();
						eachRow.add(key);
						long count = ((Terms.Bucket) term).getDocCount();
						eachRow.add(count);
						rds.addRow(eachRow);
					}
					// the year before's days, last by day number, go first
					Collections.rotate(rds.getDataList(), lastYearDays);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return rds;
		
	}
	
	/**
	 * Header entries are numbered from 1 in field order. The count column takes the number after
	 * the last field.
	 */
	public HashMap getReportParam() {
		HashMap<String, Object> param = new HashMap<String, Object>();
		String[] showFields = sqp.getFields().getRowFieldsAsString();
		ADSResourceBundle i18n = null;
		try {
			i18n = (ADSResourceBundle) sqp.requestParams.get("rb");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		int i = 0;
		for (; i < showFields.length; i++) {
			param.put("header" + (i + 1), showFields[i]);
		}
		// After the loop, i equals the field count, so two fields produce header1, header2 and a
		// count label under header3.
		param.put("header" + (i + 1), i18n.getString("ueba.column_disply_name.count"));
		param.put("title", sqp.getTitle());
		// Only a single grouping field gets a chart image. Building it runs getDataSource again,
		// so the Elasticsearch query is executed a second time.
		if (showFields.length == 1) {
			ChartDetails cd = getChartDetails(i18n);
			ChartGenerator cg = new ChartGenerator(cd);
			try {
				BufferedImage image = cg.createImage(i18n);
				param.put("imageName", image);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// A failed render still leaves the imageName key present, but null.
				param.put("imageName", null);
			}
		}
		
		param.put("FORMAT", sqp.getFileType().toUpperCase());
		param.put("pdf_NoData", i18n.getString("pdf_NoData"));
		param.put("pdf_To", i18n.getString("pdf_To"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
		dateFormat.setTimeZone(sqp.getTimeZone());
		Locale locale = Locale.getDefault();
		try {
			// JSONObject.get throws when the key is absent. In that case the exception is logged
			// and the default locale is kept.
			locale = (Locale) sqp.requestParams.get("locale");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		param.put("startDate", DateTimeUtil.formatDate(sqp.getStartTime(), locale));
		param.put("endDate", DateTimeUtil.formatDate(sqp.getEndTime(), locale));
		return param;
		
	}
	
	/**
	 * Builds a bar chart with the first row field as the X label and the localized count label as
	 * the Y label, backed by fresh data from getDataSource.
	 */
	private ChartDetails getChartDetails(ADSResourceBundle i18n) {
		ChartDetails cd = new ChartDetails();
		cd.setChartType(ChartType.BAR);
		String[] showFields = sqp.getFields().getRowFieldsAsString();
		cd.setXLabel(showFields[0]);
		cd.setYLabel(i18n.getString("ueba.column_disply_name.count"));
		ReportDataSource rds = getDataSource();
		ArrayList<?> list = rds.getDataList();
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		// Every point uses the field name as its series and the row label as its category. Bars
		// therefore follow row order, with the previous year's days first.
		list.forEach(subList -> {
			Comparable<?> xColumn = (Comparable<?>) ((List) subList).get(0);
			Number yColumn = (Number) ((List) subList).get(1);
			ds.addValue(yColumn, showFields[0], xColumn);
		});
		cd.setDataSet(ds);
		return cd;
	}
	
	public String getJasperFile() {
		// The +1 accounts for the count column that follows the row fields.
		int columns = sqp.getFields().getRowFieldList().size() + 1;
		String jasperFile;
		// One field gives 2 columns and /preReport2.jasper. Seven fields exported as csv give 8
		// columns and the extra-columns template. Three fields in any other format give 4 columns
		// and preReport15_table.jasper.
		if ("csv".equalsIgnoreCase(sqp.getFileType())&&columns>=8) {
			jasperFile = "/PreReports_Extra_Columns_csv.jasper";
		} else
		{
			if(columns==2)
			jasperFile = "/preReport" + columns + ".jasper";
			else
			jasperFile = "preReport15_table.jasper";
		}
		LOGGER.info("GETTING JasperFile: " + jasperFile);
		return jasperFile;
	}
	
}
