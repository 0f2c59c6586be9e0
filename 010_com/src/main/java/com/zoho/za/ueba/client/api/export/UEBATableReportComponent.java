/*
 * Builds the data and settings for exporting a table-style UEBA report. The caller supplies a
 * SearchQueryParams through setComponentData and a status updater through setStatusUpdater.
 * getDataSource then turns the request JSON into an Elasticsearch bool query via getSearchHits,
 * runs it with scrolling and wraps the response in a TableReportDataSource. getReportParam and
 * getJasperFile read the same SearchQueryParams to supply header labels, title, format, date range
 * and the template path. Every other method dereferences sqp, so setComponentData must be called
 * first.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one export: sqp and status are set by the setters and read by every later
 * call.
 */
public class UEBATableReportComponent implements ReportComponent {

    private static final Logger LOGGER = Logger.getLogger(UEBATableReportComponent.class.getName());
    /**
     * Holds the request JSON, fields, file type, time zone and time range that every method reads;
     * it stays null until setComponentData runs.
     */
    private SearchQueryParams sqp = null;
    /**
     * Not used here directly; it is handed on to the data source built in getDataSource.
     */
    private ReportStatusUpdater status = null;
    /**
     * Passed as the size argument to ESRetriever.executeQueryWithScroll.
     */
    public static final int ES_MAXCOUNT = 10000;

    @Override
    public void setComponentData(Object object) {
        // The cast throws ClassCastException if the object is not a SearchQueryParams.
        sqp = (SearchQueryParams) object;
    }

    @Override
    public void setStatusUpdater(ReportStatusUpdater status) {
        this.status = status;
    }

    @Override
    public ReportDataSource getDataSource() {
        // Returns null whenever any step below throws, because the exception is only logged.
        ArrayList<SearchHit> searchHits = null;
        BoolQueryBuilder formedQuery = null;
        ReportDataSource dataSource = null;

        try {
            // The query is null when ReportUtil.checkUEBAReportStatus is false or when
            // getSearchHits caught an exception.
            formedQuery = getSearchHits(sqp.requestParams);
            JSONObject inputJSONObject = sqp.requestParams;
            JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");
            String sortColumn = tabInputParams.optString("sortColumn");
            // optString gives "" for a missing key, so an absent sortColumn falls back to TIME.
            if(sortColumn.equals("")) sortColumn = "TIME";
            String sortOrder = tabInputParams.optString("sortOrder");
            // Any value other than ASC, in any letter case and including an empty value, sorts
            // descending.
            boolean isAscending = sortOrder.equalsIgnoreCase("ASC"); 
            SearchResponse response = ESRetriever.executeQueryWithScroll(formedQuery, ES_MAXCOUNT, new String[]{}, new String[]{"UEBA_EVENT_DETAILS"}, sortColumn, isAscending);
            // The resource bundle and locale are fetched from requestParams by key and cast, so
            // they must have been stored there as objects.
            dataSource = new TableReportDataSource(response, sqp.getFields(), sqp.isWindowsQuery(), sqp.getTimeZone(), (ADSResourceBundle) sqp.requestParams.get("rb"), (Locale) sqp.requestParams.get("locale"));
            dataSource.setStatusUpdater(status);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dataSource;
    }

    /**
     * Despite its name, this builds and returns the search query rather than hits. It ANDs
     * together base-model ids, the time range, an optional creation-time floor, business hours,
     * custom report filters, a drill-down term and advanced search groups. It returns null when
     * the report status check fails or when anything throws.
     */
    public BoolQueryBuilder getSearchHits(final JSONObject inputJSONObject) {
        try {
        	 // getJSONObject throws if either key is missing; the catch block then makes the
        	 // method return null.
        	 JSONObject reportInputParams = inputJSONObject.getJSONObject("inputParams");
             JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");

             ADSResourceBundle rb  = (ADSResourceBundle) sqp.requestParams.get("rb");
            String languageSuffix = sqp.requestParams.optString("languageSuffix","");

            Long reportId = reportInputParams.getLong("reportId");
            long cvId = tabInputParams.getLong("cvId");

            JSONArray filterArray = new JSONArray();
            // Without advSearchData the array stays empty, so the advanced-filter loop further
            // down adds nothing.
            JSONObject advSearchData = tabInputParams.optJSONObject("advSearchData");
            if(advSearchData != null) {
                filterArray = advSearchData.getJSONArray("searchGroups");
            }

            Integer userOrHostCriteria = reportInputParams.optInt("selectedUserServer");

            Criteria cvCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId,  0);
            DataObject dataObj = CommonUtil.getPersistence().get("UEBACVConfig", cvCriteria);
            if(dataObj.size("UEBACVConfig") > 0) {
            	dataObj.getRow("UEBACVConfig");
            }
            JSONArray customFilterArray = CustomReportsUtil.getCustomReportFilterData(reportId);

            HashMap<String, Object> inputParamsReport = new HashMap<String, Object>();
            // This writes into the caller's tabInputParams object, so totalCount is reset to 0 in
            // the shared request JSON.
            tabInputParams.put("totalCount", 0);

            Long categoryId    = ReportUtil.getCategoryIdFromReportId(reportId);
            String categoryName   = ReportUtil.getcategoryNameFromID(categoryId, rb);
            boolean isWindows =  false;
            // isWindows is passed to every getFilterElementQuery call, so the category decides how
            // each filter is built.
            if(categoryName.equalsIgnoreCase("Windows")){
                isWindows = true;
            }

            if(ReportUtil.checkUEBAReportStatus(reportId)){
            	BoolQueryBuilder query   = new BoolQueryBuilder();
                String inputDays  = reportInputParams.optString("chosenServerValue");     					//for timespan
                if(inputDays==null){
                    inputDays="Last 30 Days";
                }
                inputParamsReport.put("inputDays",inputDays);

                Long startTime   = reportInputParams.getLong("startDate");
                long endTime   = reportInputParams.getLong("endDate");

                // startDate and endDate arrive as epoch seconds and are multiplied by 1000 for
                // Date. The date parts below use the JVM default time zone, because neither the
                // formatter nor Date.getHours is given another.
                Date start = new Date(startTime * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String startDate = sdf.format(start);
                int startHour = start.getHours();
                int startMin = start.getMinutes();
                int startSec = start.getSeconds();

                Date end = new Date(endTime  * 1000L);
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

                // setTimePeriod rebuilds FROM and TO from the split-out pieces. Those values
                // replace startTime and endTime and become the TIME range used below.
                Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
                startTime = Long.parseLong(periodMap.get("FROM").toString());
                endTime = Long.parseLong(periodMap.get("TO").toString());

                //Filter query based on user/host name (0 = user, 1 = host, 2 = both)
                if(tabInputParams.getInt("criteriaType") == -1) {
                	userOrHostCriteria = 2;
                }
                if(userOrHostCriteria == null){
                    userOrHostCriteria = 2;
                }
                String mdlIdsString = ReportUtil.getBaseModels(cvId, userOrHostCriteria);
                LogWriter.GENERAL.fine("BaseModels for CV_id - "+cvId+"is: "+mdlIdsString);
                // The comma-separated id list becomes a terms query, so a document must carry one
                // of the listed models; for example "3,7" gives the terms ["3","7"].
                String[] modelIds = mdlIdsString.split(",");
                TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID",modelIds);
                query.must(termsQuery);

                JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
                // For a custom report created after the range start, anomalies older than the
                // report's creation time are excluded, in addition to the TIME range.
                if(cusReportStatus.getBoolean("IS_CUSTOM_REPORT") && cusReportStatus.getLong("CREATION_TIME") > startTime){
                    RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME"));
                    query.must(timeRangeQuery);
                }
                // Both ends of the range are inclusive.
                RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME")
                        .gte(startTime).lte(endTime);
                query.must(timeRangeQuery);

                //Business Hours
                int businessHour = reportInputParams.optInt("businessHour");
 
                // A value of 0 or a missing key skips the business-hour filter; 1 keeps events
                // inside business hours, and any other value keeps events outside them.
                if(businessHour != 0){
                    // Business Hours
                    Long userId = sqp.getUserID();
                    JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
                    String fromHour = "";
                    String toHour = "";
                    JSONArray days = null;
                    // When nothing is configured, fromHour and toHour stay empty and days stays
                    // null. The first branch below handles that case, so parseInt is never reached
                    // with empty text.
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
                    } else if(businessHour == 1){  //withinHours
                        TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                        query.must(daysQuery);

                        RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY")
                                .gte(Integer.parseInt(fromHour))
                                .lt(Integer.parseInt(toHour));
                        query.must(hourQuery);
                    }
                    else{
                        BoolQueryBuilder businessQuery = new BoolQueryBuilder();
                        TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                        businessQuery.must(inDaysQuery);

                        RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY")
                                .gte(Integer.parseInt(fromHour))
                                .lt(Integer.parseInt(toHour));
                        businessQuery.mustNot(hourQuery);


                        BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
                        TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                        nonBusinessQuery.mustNot(notInDaysQuery);

                        BoolQueryBuilder boolQuery = new BoolQueryBuilder().should(businessQuery).should(nonBusinessQuery);
                        query.must(boolQuery);
                    }
                }

                // The filters are folded left in array order with no precedence. An empty operator
                // replaces the accumulated query, "and" requires both sides and anything else
                // accepts either, so A or B and C becomes (A or B) and C. With no filters, the
                // empty bool query matches every document.
                BoolQueryBuilder customQuery = new BoolQueryBuilder();
                for (int loop = 0; loop < customFilterArray.length(); loop++){
                    JSONObject filter= customFilterArray.getJSONObject(loop);
                    String columnName = ReportUtil.getColumnNameFromId(filter.getLong("columnId"));
                    // The resolved column name is written back into the filter object before it is
                    // turned into a query.
                    filter.put("searchColumn",columnName);
                    BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter, isWindows, languageSuffix);
                    String operator = filter.getString("searchOperator");
                    if(operator.equalsIgnoreCase("")){
                        customQuery = loopQuery;
                    }else if(operator.equalsIgnoreCase("and")){
                        customQuery = new BoolQueryBuilder().must(customQuery).must(loopQuery);
                    }else{
                        customQuery = new BoolQueryBuilder().should(customQuery).should(loopQuery);
                    }
                }
                query.must(customQuery);

                Object inputData = tabInputParams.opt("inputData");
                // The drill-down value restricts results to one exact term, and filterText is
                // stored back into tabInputParams as displayName:value.
                if(inputData != null && !inputData.toString().equalsIgnoreCase("")){
                    tabInputParams.put("filterText",tabInputParams.optString("displayName")+":"+inputData.toString());

                    String keyword;
                    if(userOrHostCriteria == 0){
                    	// For users, FTP categories match on cs_username and every other category
                    	// matches on USERNAME.
                    	if(categoryName.contains("FTP")) {
                    		keyword = "cs_username";
                    	} else {
                    		keyword = "USERNAME";
                    	}
                    }else if(userOrHostCriteria == 1){
                        keyword = "HOSTNAME";
                    }else{
                        // In the both mode the value is read as a day label in MMM dd form. The
                        // year of the end date is appended when the text does not already end in
                        // four digits, and the label is turned into a day-of-year number. Month
                        // names are parsed with the default locale.
                        keyword = "UEBA_DAY_OF_YEAR";
                        String day = inputData.toString().trim();
                        // Date.getYear counts years from 1900, hence the added 1900.
                        Date date = new SimpleDateFormat("MMM dd yyyy").parse(day.matches(".*\\d{4}") ? day : day + " " + (end.getYear() + 1900));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        inputData = cal.get(Calendar.DAY_OF_YEAR);
                    }
                    TermQueryBuilder termQuery = new TermQueryBuilder(keyword, inputData);
                    query.must(termQuery);
                }

                // The advanced search groups are folded with the same left-to-right operator rules
                // as the custom filters above.
                BoolQueryBuilder filterQuery = new BoolQueryBuilder();
                for (int loop = 0; loop < filterArray.length(); loop++){
                    JSONObject filter= filterArray.getJSONObject(loop);
                    BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter, isWindows, languageSuffix);
                    String operator = filter.getString("searchOperator");
                    if(operator.equalsIgnoreCase("")){
                        filterQuery = loopQuery;
                    }else if(operator.equalsIgnoreCase("and")){
                        filterQuery = new BoolQueryBuilder().must(filterQuery).must(loopQuery);
                    }else{
                        filterQuery = new BoolQueryBuilder().should(filterQuery).should(loopQuery);
                    }
                }
                query.must(filterQuery);

            	return query;
            } else {
            	return null;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    @Override
    public HashMap getReportParam() {
        // Builds the labels and values the report template reads, keyed by name.
        HashMap<String, String> param = new HashMap();
        List<ReportsFieldInfo<?>> fieldsList = sqp.getFields().getRowFieldList();
        List<ReportsFieldInfo<?>> viewFields = new ArrayList<>();
        fieldsList.forEach(field -> {
            if (field.isViewField()) {
                viewFields.add(field);
            }
        });
        ADSResourceBundle i18n = null;
        try {
            i18n = (ADSResourceBundle) sqp.requestParams.get("rb");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // View fields become header1 to headerN in list order; for example, three view fields give
        // header1, header2 and header3.
        for (int i = 0; i < viewFields.size(); i++) {
            param.put("header" + (i + 1), viewFields.get(i).getDisplayName());

        }
        param.put("title", sqp.getTitle());
        param.put("FORMAT", sqp.getFileType().toUpperCase());
        param.put("pdf_NoData", i18n.getString("pdf_NoData"));
        param.put("pdf_To", i18n.getString("pdf_To"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
        dateFormat.setTimeZone(sqp.getTimeZone());
        // If the request has no locale entry, get throws, the error is logged and the default
        // locale is kept.
        Locale locale = Locale.getDefault();
        try {
            locale = (Locale)sqp.requestParams.get("locale");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // The start and end times come from sqp rather than from the recomputed query range.
        param.put("startDate", DateTimeUtil.formatDate(Long.valueOf(sqp.getStartTime()), locale));
        param.put("endDate", DateTimeUtil.formatDate(Long.valueOf(sqp.getEndTime()), locale));
        return param;
    }

    @Override
    public String getJasperFile() {
        List<ReportsFieldInfo<?>> fieldsList = sqp.getFields().getRowFieldList();
        List<ReportsFieldInfo<?>> viewFields = new ArrayList<>();
        fieldsList.forEach(field -> {
            if (field.isViewField()) {
                viewFields.add(field);
            }
        });
        String jasperFile = null;
        // CSV with eight or more view columns uses the extra-columns template. PDF always uses the
        // 15-column template. Every other case uses preReportN_table with N equal to the
        // view-field count, so a CSV with five view fields gets /preReport5_table.jasper.
        if ("csv".equalsIgnoreCase(sqp.getFileType()) && viewFields.size() >= 8) {
            jasperFile = "/PreReports_Extra_Columns_csv.jasper";
        } else if ("pdf".equalsIgnoreCase(sqp.getFileType())) {
            jasperFile = "/preReport15_table.jasper";
        } else {
            jasperFile = "/preReport" + viewFields.size() + "_table.jasper";
        }
        LOGGER.info("GETTING JasperFile: " + jasperFile);
        return jasperFile;
    }
}
