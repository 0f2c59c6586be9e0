/*
 * Serves two JSON endpoints through a Struts DispatchAction: a paged anomaly table and a bar-chart
 * summary for one UEBA report view. Both read a URL-encoded JSON "req" parameter. Each resolves
 * the view's base model ids and time period, then builds one Elasticsearch bool query over the
 * ueba_anomalies_* indices. Its clauses are base models, time range, an optional business-hour
 * window, the report's stored custom filters and the client's advanced-search groups.
 * getReportData also adds a drill-down term, fetches a page of hits and turns each into a row of
 * column cells. getReportChartData runs a terms aggregation by user, host or day of year instead.
 * Both write the JSON straight to the response and return null.
 */
package com.zoho.za.ueba.client.api.reports.reportsdisplay;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.util.MapFormat;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method with the Struts action signature is a dispatch target; neither keeps state
 * between calls, as all data lives in locals and the request.
 */
public class ReportsDisplay extends DispatchAction
{
   /**
    * Returns the report table. tabInputParams is changed in place (defaults, totalCount,
    * filterText, empty-table messages) and echoed back, so the client can send those values again
    * on its next call.
    */
   public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	  try {
	    // A missing "req" parameter or malformed JSON throws here; the catch at the end only logs
	    // it, so the client gets an empty body.
	    JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
        response.setContentType("application/json;charset=utf-8");
        ClientRequest cReq = new ClientRequest(request, response);
        JSONObject reportInputParams;
		// A request attribute, when present, wins over the posted JSON, so code that forwards here
		// can supply its own parameters.
		if(request.getAttribute("reportInputParams") != null){    
		   reportInputParams = (JSONObject) request.getAttribute("reportInputParams");
		} else {
		   reportInputParams = inputJSONObject.getJSONObject("reportInputParams");
		}
		
		JSONObject tabInputParams;
		if(request.getAttribute("tabInputParams") != null){    
		   tabInputParams = (JSONObject) request.getAttribute("tabInputParams");
		} else {
		   tabInputParams = inputJSONObject.getJSONObject("tabInputParams");
		}
		
        Long reportId = reportInputParams.getLong("reportId");
        long cvId = tabInputParams.getLong("cvId");
		
		// Stays empty when no advancedSearchData is posted, so the search-group loop below adds
		// nothing.
		JSONArray filterArray = new JSONArray();
		JSONObject advSearchData  = tabInputParams.optJSONObject("advSearchData");
		if(advSearchData != null){
			filterArray = advSearchData.getJSONArray("searchGroups");
		}
		
		// startValue is 1-based while the search offset is 0-based: startValue 1 with rangeValue
		// 25 asks for hits 0 to 24.
		int from = tabInputParams.getInt("startValue") - 1;
		int size = tabInputParams.getInt("rangeValue");
		
		// optInt yields 0 when the key is absent, which selects user mode: 0 is user, 1 is host,
		// and any other value is day.
		int userOrHostCriteria = reportInputParams.optInt("selectedUserServer");
		// criteriaType -1 forces day mode whatever selectedUserServer says.
		if(tabInputParams.getInt("criteriaType") == -1){
			userOrHostCriteria = 2;
		}

		String sortColumn = "";
	    if(tabInputParams.has("sortColumn"))
	    {
	    	sortColumn = tabInputParams.optString("sortColumn");
	    }
	
	    // An absent or empty sort column falls back to TIME, and an absent sort order falls back
	    // to DESC below.
	    if(sortColumn == null || sortColumn.equals("")){
	    	sortColumn = "TIME";
	    }
	
	    String sortOrder = "";
	    if(tabInputParams.has("sortOrder"))
	    {
	        sortOrder = tabInputParams.optString("sortOrder");
	    }
	
	    if(sortOrder == null || sortOrder.equals("")){
	    	sortOrder = "DESC";
	    }
		
	    ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
	    
	    // Both flags are looked up only when the client has not sent them; once stored, they
	    // travel back in tabInputParams.
	    if(!tabInputParams.has("defaultflag")){
	    //Select all Column Selection Visibility
		Boolean defaultflag = UEBACustomViewAPI.checkDefaultFlag(cvId, reportId);
		tabInputParams.put("defaultflag", defaultflag);
	    }
	    if(!tabInputParams.has("showAllColFlag")){
	    Boolean showAllColFlag = UEBACustomViewAPI.checkShowAllColFlag(cvId, reportId);
		tabInputParams.put("showAllColFlag", showAllColFlag);
	    }
	    
		// The column list is built with the chosen sort column and order and is later used to pick
		// the cells of each row.
		JSONArray columnList = ReportUtil.getInstance().getReportColumnList(cvId, reportId, sortColumn, sortOrder, rb);
	    JSONArray filterColumnList = ReportUtil.getInstance().getFilterColumnList(reportId, cvId, rb);
	    JSONArray customFilterArray = CustomReportsUtil.getCustomReportFilterData(reportId);
        
		PrintWriter out = response.getWriter();
		
		HashMap inputParamsReport = new HashMap();
		
        JSONArray anomaliesArray = new JSONArray();
        JSONArray reportRowArray = new JSONArray();
        
        // Preset to 0 so the response carries a count even when the search below is skipped.
        tabInputParams.put("totalCount", 0);
        
     	// A custom report borrows the category of the report it was made from (REPORT_SOURCE_ID);
     	// this decides the Windows check and the FTP username field.
     	JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
     	Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
     	if(cusReportStatus.getBoolean("IS_CUSTOM_REPORT")){
    			categoryId = ReportUtil.getCategoryIdFromReportId(cusReportStatus.getLong("REPORT_SOURCE_ID"));
    	}
    	String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
    	boolean isWindows = false;
    	// isWindows selects the severity converter for display and is passed to every filter
    	// clause builder.
    	if(categoryName.equalsIgnoreCase("Windows")){
    	isWindows  = true;
    	}
        // When this check fails, no search runs, the row array stays empty and the empty-table
        // message logic below fills in the reason.
        if(ReportUtil.checkUEBAReportStatus(reportId)){
        	
        	BoolQueryBuilder query = new BoolQueryBuilder();
        	
			ESRetriever retriever  = new ESRetriever("ueba_anomalies_*");
			// The chosen period label goes into inputParamsReport with the start and end parts
			// below, and setTimePeriod reads them together.
			String inputDays = reportInputParams.optString("chosenServerValue");
			if(inputDays == null ){
				inputDays = "Last 30 Days";// NO I18N
			}
			inputParamsReport.put("inputDays", inputDays);
			Long startTime = reportInputParams.getLong("startDate");
			long endTime = reportInputParams.getLong("endDate");
			
			// startDate and endDate arrive as epoch seconds, hence the multiply by 1000; the
			// deprecated Date getters give hour, minute and second in the JVM default time zone.
			Date start = new Date(startTime * 1000);
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        String startDate = sdf.format(start);
	        int startHour = start.getHours();
	        int startMin = start.getMinutes();
	        int startSec = start.getSeconds();
	        
	        Date end = new Date(endTime * 1000);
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
	    	
	    	// setTimePeriod turns the label and these date parts into FROM and TO values, which
	    	// replace the raw bounds for every later comparison.
	    	Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
	    	
	    	startTime = Long.parseLong(periodMap.get("FROM").toString());// No I18N
			endTime = Long.parseLong(periodMap.get("TO").toString());// No I18N
			
			// A comma-separated id list; an empty string means the view has no models for this
			// criteria, and the whole search is skipped.
			String mdlIdsString = ReportUtil.getBaseModels(cvId, userOrHostCriteria);
			LogWriter.GENERAL.fine("BaseModels for CV_id - " + cvId + "is: "+mdlIdsString);
			if(!(mdlIdsString.equalsIgnoreCase(""))){

			String[] modelIds = mdlIdsString.split(",");
			TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);// NO I18N
			query.must(termsQuery);
			
			// A custom report created after the period starts only shows anomalies from its
			// creation on. CREATION_TIME is compared directly with startTime, so both must share
			// one unit.
			if(cusReportStatus.getBoolean("IS_CUSTOM_REPORT") && cusReportStatus.getLong("CREATION_TIME") > startTime){
				RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME"));// NO I18N
				query.must(timeRangeQuery);
			}
			
			// Both ends of the period are inclusive.
			RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);// NO I18N
			query.must(timeRangeQuery);
			
			// businessHour 0 applies no filter, 1 keeps anomalies inside business hours, and any
			// other value keeps those outside them.
			int businessHour = reportInputParams.optInt("businessHour");
			if(businessHour != 0){
	            Long userId = AuthUtil.getUserCredential().getUserId();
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
	            // With no configuration, days is null and the list stays empty.
	            for(int loop = 0 ; days != null && loop < days.length() ; loop++){
	                int day = days.getInt(loop);
	                businessDays.add(day);
	            }
	            // Without configured business hours, the filter is dropped rather than failing the
	            // request.
	            if (businessHours == null) {
	                LogWriter.GENERAL.fine("No business hours configured for user " + userId + "; business hour filter not applied");
	            } else if(businessHour == 1){
	            	// Inside business hours means a listed day and an hour in [FROM_TIME,
	            	// TO_TIME): with 9 and 18, hours 9 to 17 match and 18 does not.
	            	TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);// NO I18N
	            	query.must(daysQuery);
	            	
	            	RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));// NO I18N
		        	query.must(hourQuery);
	            }
	            else{
	            	// Outside business hours is either a business day at an hour outside the
	            	// window, or any hour on a day not in the list; the two branches are joined as
	            	// should clauses.
	            	BoolQueryBuilder businessQuery = new BoolQueryBuilder();
	            	TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);// NO I18N
	            	businessQuery.must(inDaysQuery);
		        	
	            	RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));// NO I18N
		        	businessQuery.mustNot(hourQuery);
		        	
		        	BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
		        	TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);// NO I18N
		        	nonBusinessQuery.mustNot(notInDaysQuery);
		        	
		        	BoolQueryBuilder boolQuery = new BoolQueryBuilder().should(businessQuery).should(nonBusinessQuery);
		        	query.must(boolQuery);
	            }
	       }
			
            // Stored custom filters are folded left to right. An empty operator replaces
            // everything built so far, "and" wraps the result and the new clause as must, and any
            // other operator wraps them as should. So A(""), B("and"), C("or") gives (A and B) or
            // C.
            BoolQueryBuilder customQuery = new BoolQueryBuilder();
            for(int loop = 0 ; loop < customFilterArray.length() ; loop++){
            		JSONObject filter = customFilterArray.getJSONObject(loop);
            	    // The stored filter holds a column id; its name is written into the filter as
            	    // searchColumn before the clause is built from it.
            	    String columnName = ReportUtil.getColumnNameFromId(filter.getLong("columnId"));
            	    filter.put("searchColumn",columnName);
                    BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter,isWindows, cReq.languageSuffix());
                    String operator = filter.getString("searchOperator");
                    if(operator.equalsIgnoreCase("")){
                        customQuery = loopQuery;
                    }
                    else if(operator.equalsIgnoreCase("and")){
                        customQuery = new BoolQueryBuilder().must(customQuery).must(loopQuery);
                        
                    }
                    else{
                        customQuery = new BoolQueryBuilder().should(customQuery).should(loopQuery);
                    }
                }
            // With no custom filters, customQuery has no clauses, and an empty Elasticsearch bool
            // query matches every document, so this must adds no restriction.
            query.must(customQuery);
			
			// inputData is a drill-down value picked by the client: a user name, a host name or a
			// day, matching the criteria mode.
			Object inputData = tabInputParams.opt("inputData");
			if(inputData != null && !inputData.toString().equalsIgnoreCase("")){
				//to display filters 
				String filterText;
			 	String keyword;
			 	if(userOrHostCriteria == 0){
			 		filterText = rb.getString("ueba.common.user") + ": "+ inputData.toString();
			 		// FTP categories keep the user name in cs_username instead of USERNAME.
			 		if(categoryName.contains("FTP")){
			 			keyword = "cs_username";
			 		}else{
			 			keyword = "USERNAME";
			 		}
			 	}else if(userOrHostCriteria == 1){
			 		filterText = rb.getString("ueba.common.host") + ": "+  inputData.toString();
			 		keyword = "HOSTNAME";// NO I18N
			 	}else{
			 		filterText = rb.getString("ueba.common.day") + ": "+  inputData.toString();
			 		keyword = "UEBA_DAY_OF_YEAR";// NO I18N
			 		// In day mode the value is text in "MMM dd yyyy" form and becomes its
			 		// day-of-year number (1 to 366). A parse failure throws to the outer catch, so
			 		// nothing is written.
			 		Date date = new SimpleDateFormat("MMM dd yyyy").parse(inputData.toString());// No I18N
			 		Calendar cal = Calendar.getInstance();
			 		cal.setTime(date);
			 		inputData = cal.get(Calendar.DAY_OF_YEAR);
			 	}
			 	// filterText is sent back so the client can show which drill-down is active.
			 	tabInputParams.put("filterText", filterText);
			 	TermQueryBuilder termQuery = new TermQueryBuilder(keyword, inputData);
				query.must(termQuery);	
            }
				
			// Advanced-search groups are folded with the same operator rules as the custom filters
			// above.
			BoolQueryBuilder filterQuery = new BoolQueryBuilder();
		    
            for(int loop = 0 ; loop < filterArray.length() ; loop++){
                JSONObject filter = filterArray.getJSONObject(loop);
                BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter,isWindows, cReq.languageSuffix());
                String operator = filter.getString("searchOperator");
                if(operator.equalsIgnoreCase("")){
                	filterQuery = loopQuery;
                }
                else if(operator.equalsIgnoreCase("and")){
                	filterQuery = new BoolQueryBuilder().must(filterQuery).must(loopQuery);
                    
                }
                else{
                	filterQuery = new BoolQueryBuilder().should(filterQuery).should(loopQuery);
                }
            }
            
            query.must(filterQuery);
            
            retriever.setQuery(query);
			
			// Leaves UEBA_EVENT_DETAILS out of every hit's source.
			retriever.setIncludeAndExcludeFields(new String[0], new String[]{"UEBA_EVENT_DETAILS"});//no i18n
			
			// Fetches one page: from is the 0-based offset and size the page length.
			retriever.setRange(from, size);
			
			// The flag passed is true for any sort order other than DESC, including lowercase
			// "desc", since the test ignores case.
			retriever.addSortField(sortColumn, !sortOrder.equalsIgnoreCase("DESC"));

			List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			// totalCount is the number of all matching documents, not only this page, so the
			// client can page.
			tabInputParams.put("totalCount", retriever.getTotalHits());		
			for(SearchHit hit : searchHits){
                Map<String,Object> data = hit.getSourceAsMap();
                // The hit's document id becomes ANOMALY_ID, which the VIEW_DETAILS cell later
                // sends as its value.
                String anomalyId = hit.getId();
                JSONObject event = new JSONObject();
                	event.put("ANOMALY_ID", anomalyId);// NO I18N
                    for(Map.Entry<String,Object> map : data.entrySet()){
                    	event.put(map.getKey(), map.getValue());
                    }
                    // TIME must be numeric here; it is replaced by a locale-formatted string, so
                    // later code sees only the display form.
                    String formattedTime = DateTimeUtil.formatDate(event.getLong("TIME"), cReq.getLocale());
                    event.put("TIME", formattedTime);
                    
                    // Severity is only converted when present; the converter depends on whether
                    // the category is Windows.
                    if(event.has("SEVERITY")){
	                    Integer severity = event.getInt("SEVERITY");
	                    event.put("SEVERITY", isWindows ? WindowsSeverityConverter.convertForDisplay(severity) : SysLogSeverityConverter.convertForDisplay(severity));
                    }
                    
                    // getString throws when a hit has no sub-category, which aborts the whole
                    // response.
                    String subcategory=event.getString("UEBA_SUB_CATEGORY_NAME");
                    // Values stored as resource keys are translated by appending
                    // ".sub_category_name"; other values are shown as stored.
                    if (subcategory.startsWith("ueba.sub_category.")){
                    	subcategory=rb.getString(subcategory+".sub_category_name");
                    }
                    event.put("UEBA_SUB_CATEGORY_NAME", subcategory);
                    // The stored message is run through MapFormat with the map from
                    // DashboardUtil.anomalyHashMap before display.
                    event.put("UEBA_ANOMALY_MESSAGE", MapFormat.format(event.get("UEBA_ANOMALY_MESSAGE").toString(), DashboardUtil.anomalyHashMap(rb)));
                    anomaliesArray.put(event);
			}
			
       	// Builds one row per anomaly, with cells in column-list order; hidden columns produce no
       	// cell.
       	for(int j = 0 ; j < anomaliesArray.length() ; j++){
       	JSONObject event = anomaliesArray.getJSONObject(j);
       	JSONArray rowArray = new JSONArray();
        List eventList = new ArrayList();
    	for(int i=0 ; i<columnList.length() ; i++) {

    		JSONObject columnObj = columnList.getJSONObject(i);

    		String columnalias = columnObj.get("columnalias").toString();
    		
    		// Only the anomaly message column is marked escapehtml false; every other data cell is
    		// true.
    		boolean escapehtml = true;
    		if(columnalias.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE")){
    			escapehtml = false;
    		}
    			if(Boolean.parseBoolean(columnObj.get("visible").toString())) {

    				Iterator iterator = event.keys();
    				
    				boolean flag = false;
    				
    				// Scans the event's keys for one equal to the column alias, case-sensitively;
    				// the first match gives the cell.
    				while(iterator.hasNext()){		
    					String key = iterator.next().toString();

    					if (columnalias.equals(key)) {
    						String value = event.get(key).toString();
    						JSONObject rowData = new JSONObject();
    						rowData.put("bgcolumn", false);// NO I18N
    						rowData.put("visible", true);// NO I18N
    						rowData.put("isData", true);// NO I18N
    						rowData.put("escapehtml",escapehtml); // NO I18N
    						rowData.put("columnalias", key);// NO I18N
    						// An empty string value is shown as "-".
    						rowData.put("columnValue", value.isEmpty() ? "-" : value );// NO I18N
    						rowArray.put(rowData);
    						flag = true;
    						break;
    					}
    					else{
    						if(eventList.isEmpty() && key.equalsIgnoreCase("UEBA_EVENT_DETAILS")){
    							eventList = (List) event.get(key);
    						}
    					}
    				}
    				
    				// VIEW_DETAILS is not a stored field; it becomes a link cell whose value is
    				// the anomaly id, with the translated sub-category attached.
    				if(columnalias.equals("VIEW_DETAILS")){
    					JSONObject rowData = new JSONObject();
    					rowData.put("bgcolumn", false);// NO I18N
						rowData.put("visible", true);// NO I18N
						rowData.put("isData", false);// NO I18N
						rowData.put("actionName", "viewdetails");// NO I18N
						rowData.put("linkText", rb.getString("ueba.reports.view_details"));// NO I18N
						rowData.put("isLink", true); // NO I18N
						rowData.put("columnalias", "VIEW_DETAILS");// NO I18N
						rowData.put("columnValue", event.get("ANOMALY_ID"));// NO I18N
						rowData.put("subCategory", event.has("UEBA_SUB_CATEGORY_NAME") ? event.get("UEBA_SUB_CATEGORY_NAME") : "-");// NO I18N
						rowArray.put(rowData);
						flag = true;
    				}
    				
    				// A visible column with no matching key still gets a "-" cell, so rows line up
    				// with the visible headers.
    				if(!flag){
    					JSONObject rowData = new JSONObject();
    					rowData.put("bgcolumn", false);// NO I18N
    					rowData.put("visible", true);// NO I18N
    					rowData.put("isData", true);// NO I18N
    					rowData.put("columnalias", columnalias);// NO I18N
    					rowData.put("columnValue", "-");// NO I18N
    					rowArray.put(rowData);
    				}
    					
    			}

    		}
        JSONObject reportRow = new JSONObject();
        reportRow.put("columnValues", rowArray);// NO I18N
        reportRowArray.put(reportRow);
       }
	}
	else{
		LogWriter.GENERAL.fine("Skipping ES query since no base model id present for the cv: " + cvId + "and user/server criteria:" + userOrHostCriteria + " selected");
		}
	}

			// With no rows, the message depends on integration state: first one general product
			// check, then a category- or module-specific product check, then a final product
			// check. The missing-integration cases also set a troubleshoot line and analyzer
			// "integration_err".
			if(reportRowArray.length() == 0)
	        {
	            if(!CommonUtil.isProductIntegrated("ManageEngine Log360"))// No I18N
	            {
	                tabInputParams.put("emptyTableMessage",rb.getString("ueba.reports.no_data_available_report_log360_ueba"));
	                tabInputParams.put("emptyTableMessage2",'('+rb.getString("ueba.common.troubleshoot")+')');// No I18N
	                tabInputParams.put("analyzer","integration_err");// No I18N
	            }
	            else if(ReportUtil.getCategoryIdFromReportId(reportId) == ReportUtil.getCategoryIdFromName("ueba.category.adap_reports"))// No I18N
	            {
					if(!CommonUtil.isProductIntegrated("ManageEngine ADAudit Plus"))// No I18N
					{
					    tabInputParams.put("emptyTableMessage",rb.getString("ueba.reports.no_data_available_report_adap"));
					    tabInputParams.put("emptyTableMessage2", '('+rb.getString("ueba.common.troubleshoot")+')');// No I18N
					    tabInputParams.put("analyzer","integration_err");// No I18N
	                }
					else{
					    tabInputParams.put("emptyTableMessage",rb.getString("ueba.common.no_data_available"));// No I18N
					}
	            }
				else if(ReportUtil.getModuleIDFromCategID(ReportUtil.getCategoryIdFromReportId(reportId)) == DataObjectUtil.getUVHValues("ModuleTable", "ModuleTable:MODULE_ID:CLOUD_SERVICES"))// NO I18N
				{
					if(!CommonUtil.isProductIntegrated("ManageEngine Cloud Security Plus"))// No I18N
					{
						tabInputParams.put("emptyTableMessage",rb.getString("ueba.reports.no_data_available_report_csp"));
						tabInputParams.put("emptyTableMessage2",'('+rb.getString("ueba.common.troubleshoot")+')');// No I18N
						tabInputParams.put("analyzer","integration_err");// No I18N
					}else{
						tabInputParams.put("emptyTableMessage",rb.getString("ueba.common.no_data_available"));// No I18N
					}
	            }
	            else if(!CommonUtil.isProductIntegrated("ManageEngine EventLog Analyzer"))// No I18N
	            {
	                tabInputParams.put("emptyTableMessage",rb.getString("ueba.reports.no_data_available_report_ela"));
	                tabInputParams.put("emptyTableMessage2",'('+rb.getString("ueba.common.troubleshoot")+')');// No I18N
	                tabInputParams.put("analyzer","integration_err");// No I18N
	            }
	            else
	            {
	                tabInputParams.put("emptyTableMessage",rb.getString("ueba.common.no_data_available"));// No I18N
	            }
	        }
	        else
	        {
	        	// A message echoed back from an earlier empty result is removed once rows exist.
	        	tabInputParams.remove("emptyTableMessage");
	        }
			
			// The response holds the report params, column list, search options built from
			// tabInputParams, the updated tabInputParams and the rows.
			JSONObject returnData = new JSONObject();
	        
	        returnData.put("inputParams", reportInputParams);// No I18N
	        returnData.put("reportColumnList", columnList);// No I18N
	        returnData.put("tableSearchOptions", ReportUtil.getAdvSearchOptions(tabInputParams, filterColumnList, rb));// No I18N
	        returnData.put("tabInputParams", tabInputParams);// No I18N
	        returnData.put("reportData", reportRowArray);// No I18N
	        out.println(returnData.toString());
	        
	  }catch(Exception e){
	    // Any failure is only logged; output already printed is not undone, and if nothing was
	    // printed the body stays empty.
	    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	  }
	  // Returning null means Struts does no forward; the JSON written above is the whole response.
	  return null;
	}  
	
   /**
    * Returns chart data for the same report. The query matches the table's except that it has no
    * drill-down term, and it aggregates by user, host or day instead of fetching hits.
    */
   public ActionForward getReportChartData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	  try {
		response.setContentType("application/json;charset=utf-8");// No I18N
	    ClientRequest cReq = new ClientRequest(request, response); 
		SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");
		Calendar cal = Calendar.getInstance();
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
		// This handler reads report params from "inputParams", not from "reportInputParams" as
		// getReportData does, and it does not look at request attributes.
		JSONObject reportInputParams = inputJSONObject.getJSONObject("inputParams");
		JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");
		Long cvId = tabInputParams.getLong("cvId");
		Long reportId = reportInputParams.getLong("reportId");
		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
		
		ArrayList<String> xlist = new ArrayList<String>();
		ArrayList<Long> ylist = new ArrayList<Long>();
		HashMap inputParamsReport = new HashMap();
		// Stays null when the search is skipped, so limitValue is sent as null in that case.
		Integer chartItemsCount = null;
		String xLabel = "";
		String yLabel = rb.getString("ueba.report.graph_y_label");
		
		JSONArray filterArray = new JSONArray();
		JSONObject advSearchData  = tabInputParams.optJSONObject("advSearchData");
		if(advSearchData != null){
			filterArray = advSearchData.getJSONArray("searchGroups");
		}
		
        // When this check fails, the lists stay empty and an empty chart is returned.
        if(ReportUtil.checkUEBAReportStatus(reportId)){
        	BoolQueryBuilder query = new BoolQueryBuilder();
        	
			String inputDays = reportInputParams.optString("chosenServerValue");
			if(inputDays == null ){
				inputDays = "Last 30 Days";// NO I18N
			}
			inputParamsReport.put("inputDays", inputDays);
			// The same seconds-to-FROM/TO conversion as in getReportData.
			Long startTime = reportInputParams.getLong("startDate");
			long endTime = reportInputParams.getLong("endDate");
			
			Date start = new Date(startTime * 1000);
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        String startDate = sdf.format(start);
	        int startHour = start.getHours();
	        int startMin = start.getMinutes();
	        int startSec = start.getSeconds();
	        
	        Date end = new Date(endTime * 1000);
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
	    	
	    	Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
	    	
	    	startTime = Long.parseLong(periodMap.get("FROM").toString());// No I18N
			endTime = Long.parseLong(periodMap.get("TO").toString());// No I18N
			
			// Same mode rules as the table: 0 user, 1 host, anything else day, and criteriaType -1
			// forces day.
			int userOrHostCriteria = reportInputParams.optInt("selectedUserServer");
			if(tabInputParams.getInt("criteriaType") == -1){
				userOrHostCriteria = 2;
			}
			
			String mdlIdsString = ReportUtil.getBaseModels(cvId, userOrHostCriteria);
			LogWriter.GENERAL.fine("BaseModels for CV_id - " + cvId.toString() + "is: "+mdlIdsString);

			String[] modelIds = mdlIdsString.split(",");
			
			if(!(mdlIdsString.equalsIgnoreCase(""))){

			TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);// NO I18N
			query.must(termsQuery);
			
			// Loaded only inside the base-model branch and used both for the creation-time bound
			// and for the category below.
			JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
			
			if(cusReportStatus.getBoolean("IS_CUSTOM_REPORT") && cusReportStatus.getLong("CREATION_TIME") > startTime){
				RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME"));// NO I18N
				query.must(timeRangeQuery);
			}
			
			RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);// NO I18N
			query.must(timeRangeQuery);
			
			int businessHour = reportInputParams.optInt("businessHour");
			if(businessHour != 0){
	            Long userId = AuthUtil.getUserCredential().getUserId();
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
	            for(int loop = 0 ; days != null && loop < days.length() ; loop++){
	                int day = days.getInt(loop);
	                businessDays.add(day);
	            }
	            if (businessHours == null) {
	                LogWriter.GENERAL.fine("No business hours configured for user " + userId + "; business hour filter not applied");
	            } else if(businessHour == 1){
	            	TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);// NO I18N
	            	query.must(daysQuery);
	            	
	            	RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));// NO I18N
		        	query.must(hourQuery);
	            }
	            else{
	            	BoolQueryBuilder businessQuery = new BoolQueryBuilder();
	            	TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);// NO I18N
	            	businessQuery.must(inDaysQuery);
	            	
	            	RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));// NO I18N
		        	businessQuery.mustNot(hourQuery);
		        	
		        	BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
		        	TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);// NO I18N
		        	nonBusinessQuery.mustNot(notInDaysQuery);
		        	
		        	BoolQueryBuilder boolQuery = new BoolQueryBuilder().should(businessQuery).should(nonBusinessQuery);
		        	query.must(boolQuery);
	            }           
	       }
			JSONObject viewDetails = ReportUtil.getViewDetailsFromCVID(cvId, rb);
            viewDetails.getLong("viewId");
            // Custom reports use the source report's category, as in getReportData.
            Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
        	if(cusReportStatus.getBoolean("IS_CUSTOM_REPORT")){
    			categoryId = ReportUtil.getCategoryIdFromReportId(cusReportStatus.getLong("REPORT_SOURCE_ID"));
    		}
        	String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
        	boolean isWindows = false;
        	if(categoryName.equalsIgnoreCase("Windows")){
        	isWindows  = true;
        	}
            // Custom filters and advanced-search groups are folded with the same left-to-right
            // operator rules as in getReportData.
            JSONArray customFilterArray = CustomReportsUtil.getCustomReportFilterData(reportId);
            BoolQueryBuilder customQuery = new BoolQueryBuilder();
            for(int loop = 0 ; loop < customFilterArray.length() ; loop++){
            		JSONObject filter = customFilterArray.getJSONObject(loop);
            	    String columnName = ReportUtil.getColumnNameFromId(filter.getLong("columnId"));
            	    filter.put("searchColumn",columnName);
                    BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter,isWindows, cReq.languageSuffix());
                    String operator = filter.getString("searchOperator");
                    if(operator.equalsIgnoreCase("")){
                        customQuery = loopQuery;
                    }
                    else if(operator.equalsIgnoreCase("and")){
                        customQuery = new BoolQueryBuilder().must(customQuery).must(loopQuery);
                        
                    }
                    else{
                        customQuery = new BoolQueryBuilder().should(customQuery).should(loopQuery);
                    }
                }
            query.must(customQuery);
            
            BoolQueryBuilder filterQuery = new BoolQueryBuilder();
            
            for(int loop = 0 ; loop < filterArray.length() ; loop++){
                JSONObject filter = filterArray.getJSONObject(loop);
                BoolQueryBuilder loopQuery = ReportsDisplayUtil.getFilterElementQuery(filter,isWindows, cReq.languageSuffix());
                String operator = filter.getString("searchOperator");
                if(operator.equalsIgnoreCase("")){
                    filterQuery = loopQuery;
                }
                else if(operator.equalsIgnoreCase("and")){
                    filterQuery = new BoolQueryBuilder().must(filterQuery).must(loopQuery);
                    
                }
                else{
                    filterQuery = new BoolQueryBuilder().should(filterQuery).should(loopQuery);
                }
            }
            query.must(filterQuery);
			
			// Day buckets are ordered by day number ascending; user and host buckets keep the
			// terms aggregation's default order by document count.
			Boolean sortBucketsByKey = false;
			String keyword;
			if(userOrHostCriteria == 0){
				if(categoryName.contains("FTP")){
					keyword = "cs_username";
				}else{
					keyword = "USERNAME";
				}
				xLabel = rb.getString("ueba.report.graph_x_label_users");
			}else if(userOrHostCriteria == 1){
				keyword = "HOSTNAME";// NO I18N
				xLabel = rb.getString("ueba.report.graph_x_label_hosts");
			}else{
				sortBucketsByKey = true;
				keyword = "UEBA_DAY_OF_YEAR";// NO I18N
				xLabel = rb.getString("ueba.report.graph_x_label_days");
			}
			// The view's configured column count caps how many buckets the aggregation returns.
			chartItemsCount = ReportUtil.getNumberOfColumn(cvId);
			// The aggregation is named "TERMS"; the same name is used to read it back below.
			TermsAggregationBuilder aggregation = ESQueryUtil.getTermsAggregationBuilder("TERMS", keyword, chartItemsCount, null, null);

			ESRetriever retriever  = new ESRetriever("ueba_anomalies_*");
			retriever.setQuery(query);
			// Size 0 returns no hits, only the total count and the buckets.
			retriever.setSize(0);
			if(sortBucketsByKey){
				aggregation.order(BucketOrder.key(true));
			}
			retriever.setAggregation(aggregation);
			retriever.executeWithRetry();
			// With no matching documents, the lists stay empty and the chart is flagged empty
			// further down.
			if(retriever.getTotalHits() > 0){
				Aggregations aggregations =  retriever.getAggregations();
				Terms terms = aggregations.get("TERMS");
				List termsList = terms.getBuckets();
				// Counts buckets that belong to the year before. If the period ends on day 10 and
				// the buckets are 3, 5, 10, 360 and 365, then 360 and 365 count, giving 2.
				// Rotating by 2 then gives 360, 365, 3, 5, 10, which is calendar order.
				int lastYearDays = 0;
				for(Object term : termsList){
					String key = ((Terms.Bucket) term).getKey().toString();
					if(keyword.equals("UEBA_DAY_OF_YEAR")){
						// a day after the period's last day is of the year before it
						cal.setTime(end);
						// The calendar is reset to the period's end before each bucket, so every
						// step back is exactly one year from that end and does not accumulate.
						if(Integer.parseInt(key) > cal.get(Calendar.DAY_OF_YEAR)){
							cal.add(Calendar.YEAR, -1);
							lastYearDays++;
						}
						// Setting DAY_OF_YEAR on the chosen year turns the number into a date,
						// which is shown as "MMM dd yyyy" text.
						cal.set(Calendar.DAY_OF_YEAR,Integer.parseInt(key));
						Date date = cal.getTime();
						key = format.format(date);
					}
					xlist.add(key);
					long count = ((Terms.Bucket) term).getDocCount();
					// The y value is the bucket's document count, kept at the same index as its x
					// label.
					ylist.add(count);
				}
				// the year before's days, last by day number, go first
				Collections.rotate(xlist, lastYearDays);
				Collections.rotate(ylist, lastYearDays);
		       }
			}
        else{
		LogWriter.GENERAL.fine("Skipping ES query since no base model id present for the cv: " + cvId + "and user/server criteria:" + userOrHostCriteria + " selected");

        	}
		}

		// xList and yList are parallel arrays: label i goes with count i.
		JSONObject chartData = new JSONObject();
		chartData.put("xList", new JSONArray(xlist));
		chartData.put("yList", new JSONArray(ylist)); // NO I18N
		
		HashMap graphData = new HashMap();
		String chartType = "verticalbar3d";
		// The view id doubles as the graph option id and forms the graphId and graphName strings.
		long graphOptId = cvId;
		
		JSONArray chartInputList = new JSONArray();
		// Only the entry whose value equals chartType gets the name "highlight"; the others keep
		// an empty name.
		String[] chartInputNames = {"", "", ""};// NO I18N
		String[] chartInputValues = {"verticalbar3d", "horizontalbar3d", "pie3d"};// NO I18N
		String[] chartInputClasses = {"icn-chart-bar", "icn-chart-horizontal", "icn-chart-pie"};// NO I18N
		String[] chartInputDisplayNames = {rb.getString("ueba.graph.vertial_bar"), rb.getString("ueba.graph.horizontalbbar"), rb.getString("ueba.graph.pie")};// NO I18N
		for(int i = 0; i < chartInputNames.length; i++) {
			if(chartType.equalsIgnoreCase(chartInputValues[i]))
				chartInputNames[i] = "highlight";// NO I18N
			JSONObject obj = new JSONObject();
			obj.put("name", chartInputNames[i]);// NO I18N
			obj.put("value", chartInputValues[i]);// NO I18N
			obj.put("class", chartInputClasses[i]);// NO I18N
			obj.put("displayName", chartInputDisplayNames[i]);// NO I18N
			chartInputList.put(obj);
		}
		
		// The chart's JSON object is nested in the map with labels, sizes and chart-type choices
		// for the client's renderer.
		graphData.put("graphData", (JSONObject)chartData);// NO I18N
		graphData.put("xlabel", xLabel);// NO I18N
		graphData.put("ylabel", yLabel);// NO I18N
		graphData.put("graphTitle", "");// NO I18N
		graphData.put("chartInputList", chartInputList);// NO I18N
		graphData.put("graphOptId", graphOptId);// NO I18N
		graphData.put("cvID", cvId);// NO I18N
		graphData.put("chartType", "verticalbar3d");// NO I18N
		graphData.put("defaultChartType", "verticalbar3d");// NO I18N
		graphData.put("limitValue", chartItemsCount);// NO I18N
		graphData.put("isHomeGraph", false);// NO I18N
		graphData.put("graphId", "graphId_"+graphOptId);// NO I18N
		graphData.put("graphName", "graphName_"+graphOptId);// NO I18N
		graphData.put("width", 550);// NO I18N
		graphData.put("height", 300);// NO I18N
		graphData.put("isChartNotEmpty", true);// NO I18N
		graphData.put("reportId", reportId);// NO I18N
		
        JSONArray xList = chartData.getJSONArray("xList");// NO I18N
        // optString returns "" for an empty list, so a chart with no buckets is flagged
        // isChartNotEmpty false.
        String xValue = xList.optString(0);
		if(xValue == null || xValue.equals("") || xValue.equals("null") ){// NO I18N
		   graphData.put("isChartNotEmpty", false);// NO I18N
		}
		graphData.put("isGraphNotAdded", false);// NO I18N
		
		HashMap returnListMap = new HashMap();
		returnListMap.put("chartData", graphData);
		// The map is copied and turned into a JSON string by JSONUtil before it is written.
		String returnString = JSONUtil.mapToJSONString(new HashMap(returnListMap));
		response.getWriter().print(returnString);
		
		} catch (Exception e) {
			// Failures are only logged; the handler still returns null, with nothing written if
			// the error came first.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	    
	    return null;
  	}
}
