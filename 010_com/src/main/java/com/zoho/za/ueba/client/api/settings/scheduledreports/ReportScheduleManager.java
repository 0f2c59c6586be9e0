/*
 * Serves the scheduled-report settings screens: it reads schedules, their chosen reports and their
 * run history from the UEBAReportsSchedule, UEBASchedulesReportsMapping and
 * UEBAReportsScheduleOperations tables, turns them into JSON, and creates, updates and reassigns
 * schedules. The three table-view methods follow one pipeline: URL-decode the "req" parameter, let
 * EmberTableConfig fill table defaults, build a paged SelectQuery, run it through the
 * TableViewManager custom view, flatten each row into a map keyed by column alias, and return the
 * list with a total count through EmberTableConfig. When the caller is not an administrator, two
 * of them add a criterion that keeps only schedules whose USER_ID is the caller's. Writes get a
 * DataObject from TableScheduleUtil, add report mapping rows to it, and save it with one
 * persistence update, after any given storage folder has passed the path and write check.
 */
package com.zoho.za.ueba.client.api.settings.scheduledreports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.export.util.TableScheduleUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.scheduler.ReportScheduleTask;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportScheduleManager {

	 /**
	  * The constants are declared in the same order as the keys in status, so
	  * status[constant.ordinal()] gives the resource key for that state, e.g. RUNNING has ordinal
	  * 2 and maps to "ueba.common.running".
	  */
	 public static enum StatusEnum {		
			FAILED,SUCCESS,RUNNING,NOT_STARTED;
		};
		public static String[] status = {"ueba.common.failed","ueba.common.success","ueba.common.running","ueba.common.not_started"};
		
		/**
		 * Builds the picker model for a schedule's reports as
		 * {"groups":[{"groupName":"Category-Group","groupReports":[{"value":"REPORT_ID_<id>","title":...}]}]};
		 * when the query finds nothing the returned object has no "groups" key at all.
		 */
		public static JSONObject getSelectedReports(Long reportsScheduleId,ADSResourceBundle rb) throws Exception {

		    JSONObject selectedReports = new JSONObject();

		    // The ids come from the schedule's mapping rows and become the array matched against
		    // UEBA_REPORT_ID below.
		    ArrayList reportIds = TableScheduleUtil.getReportIds(reportsScheduleId);

		    SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
		    query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
		    query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
		    query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
		    // Category, sub-category group and report rows are fetched in one query so that the
		    // loops below can filter the same DataObject in memory instead of querying again per
		    // category or group.
		    query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
		    query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"}, 1));
		    Criteria crit = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"), reportIds.toArray(), 8);
		    // Adds a condition on the CATEGORY key column against the non_ml key, combined with
		    // the report id filter by AND.
		    Criteria nonMlCrit=new Criteria(Column.getColumn("CategoryTable","CATEGORY"), "ueba.category.non_ml",13);
		    query.setCriteria(crit.and(nonMlCrit));
		    DataObject doo = CommonUtil.getPersistence().get(query);
		    if (!doo.isEmpty()) {
		        JSONArray groups = new JSONArray();
		        Iterator<Row> categoryIterator = doo.getRows("CategoryTable");
		        while (categoryIterator.hasNext()) {
		            Row category = categoryIterator.next();
		            Long categoryId = Long.parseLong(category.get("CATEGORY_ID").toString());
		            String categoryName=rb.getString(category.get("CATEGORY").toString());

		            // Filters the already fetched SubCategoryGroup rows to the current category,
		            // so each group appears under exactly one category heading.
		            Iterator<Row> gIT = doo.getRows("SubCategoryGroup", new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0));
		            while (gIT.hasNext()) {
		                Row gr = gIT.next();
		                JSONObject eachGroup = new JSONObject();
		                Long groupID = (Long) gr.get("GROUP_ID");
		                String groupName=gr.get("GROUP_NAME").toString();
		                // Group names carrying the subcategory_group prefix are resource keys and
		                // are localised with the ".group_name" suffix; any other stored name is
		                // shown as it is.
		                if(groupName.startsWith("ueba.subcategory_group")) {
		                    groupName=rb.getString(gr.get("GROUP_NAME").toString()+".group_name");
		                }
		                // The label joins the localised category and group names with a hyphen,
		                // e.g. "Logon-Failures" for category "Logon" and group "Failures".
		                eachGroup.put("groupName", categoryName+"-"+groupName);
		                Iterator<?> it = doo.getRows("UEBAReports", new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupID, 0));
		                JSONArray reports = new JSONArray();

		                while (it.hasNext()) {
		                    Row r = (Row) it.next();
		                    JSONObject eachReport = new JSONObject();
		                    // The value is the id prefixed with "REPORT_ID_", e.g. report 42
		                    // becomes "REPORT_ID_42".
		                    eachReport.put("value", "REPORT_ID_" + r.get("UEBA_REPORT_ID").toString());
		                    eachReport.put("title",rb.getString((String) r.get("UEBA_REPORT_NAME")));
		                    reports.put(eachReport);
		                }
		                eachGroup.put("groupReports", reports);
		                groups.put(eachGroup);
		            }
		            
		        }
		        selectedReports.put("groups", groups);
		    }
		    return selectedReports;
		}

		/**
		 * Returns one schedule's stored settings as a flat JSON object keyed by column alias; with
		 * no matching row the object is empty.
		 */
		public static JSONObject getScheduleInfo(Long reportsScheduleId) throws Exception{
			JSONObject scheduleInfo = new JSONObject();
			
			SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsSchedule"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DESCRIPTION"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_TIME_TYPE"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "ADDITIONAL_PARAMS_STR"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "FORMAT"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_ADDRESS"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_SUBJECT"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "USER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "STORAGE_PATH"));
			query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "BUSINESS_HOUR"));
			
			Criteria c = new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"),reportsScheduleId,0);
			query.setCriteria(c);
			// The filter is on a single schedule id, so the descending sort only sets the order if
			// several rows match, in which case the loop's later rows overwrite earlier keys.
			query.addSortColumn(new SortColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID", false));
			
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			Column columns[] = model.getColumns();
			int rowcount = model.getRowCount();
			for(int i=0;i<rowcount;i++){
			    HashMap row = (HashMap)model.getRow(i);
			    for (Column column : columns) {
			        // The key is the column's own alias if set, otherwise the alias of the
			        // underlying column, so keys match the selected column names.
			        String colName =  (column.getColumnAlias()!=null)?column.getColumnAlias():column.getColumn().getColumnAlias();
			        // Null cells are written as JSONObject.NULL so that every selected column is
			        // still present as a key in the result.
			        scheduleInfo.put(colName, row.get(column)!=null ? row.get(column):JSONObject.NULL);
			    }
			}
			return scheduleInfo;
		}

		/**
		 * Returns at most five recent runs of a schedule, newest first, each with its id, a
		 * locale-formatted end time and its download path.
		 */
		public static JSONArray getScheduleReportHistory(Long reportsScheduleId,ClientRequest cReq) throws Exception{
			JSONArray historyList = new JSONArray();
			Criteria c = new Criteria(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_ID"),reportsScheduleId,0);		
			SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsScheduleOperations"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_START_TIME"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_END_TIME"));
			query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "DOWNLOAD_PATH"));
			query.setCriteria(c);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"), false));
			// A range of 1 to 5 on the descending operation id keeps only the latest five runs.
			query.setRange(new Range(1, 5));
			
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			model.getColumns();
			int rowcount = model.getRowCount();
			for(int i=0;i<rowcount;i++){
				JSONObject operation = new JSONObject();
				// getValueAt reads by position in select order: 0 is the operation id, 2 the end
				// time and 3 the download path; the start time at position 1 is not read.
				operation.put("UEBA_REPORTS_SCHEDULE_OPERATION_ID",Long.parseLong(model.getValueAt(i, 0).toString()));
				// EXPORT_END_TIME must hold a numeric epoch value, since Long.parseLong throws on
				// a null or non-numeric cell and the whole call then fails.
				operation.put("EXPORT_END_TIME",DateTimeUtil.formatDate(Long.parseLong(model.getValueAt(i, 2).toString()),cReq.getLocale()));
				operation.put("DOWNLOAD_PATH", model.getValueAt(i, 3).toString());
				historyList.put(operation);
			}
			return historyList;
		}

		/**
		 * Fills the "ScheduleReports" table: one page of schedules with a readable run time and an
		 * email fallback, plus the total count. Any exception is logged and the method then
		 * returns an empty JSON object rather than a partial table.
		 */
		@SuppressWarnings("rawtypes")
		public static JSONObject getScheduleDetails(HttpServletRequest request,ClientRequest cReq){
			 final ArrayList<HashMap> scheduleDetialsArray = new ArrayList<HashMap>();
		        JSONObject tableData = new JSONObject();
		        try {
		        	 ADSResourceBundle rb=cReq.getRb();
		            String tableviewid = "ScheduleReports";
		            String searchColumn = null;
		            Object searchValue = null;
		            // The "req" parameter carries URL-encoded JSON; "tableparams" and
		            // "tablenavigate" default to empty objects before EmberTableConfig fills in
		            // the table's basic inputs.
		            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

		            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
		            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
		            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);

		            final JSONArray rawTableData = new JSONArray();
		            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsSchedule"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DESCRIPTION"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "FORMAT"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_ADDRESS"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "IS_ENABLED"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
		            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "LAST_RUN_STATUS"));
		            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), false));
		            Criteria criteria = null;

		            // only the first search key is used
		            JSONObject searchdata = tableInputParams.getJSONObject("searchData");
		            Iterator keys = searchdata.keys();
		            if (keys.hasNext()) {
		                searchColumn = keys.next().toString();
		                searchValue = searchdata.get(searchColumn);
		            }
		            // An empty search value adds no filter; a non-empty one adds a criterion on
		            // the named UEBAReportsSchedule column, with the false argument passed as the
		            // Criteria case flag.
		            if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("")) {
		                criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", searchColumn), searchValue, 12, false);
		            }

		            // combineCriteria is used here because criteria may still be null when no
		            // search was given.
		            if(!UEBATechnicianHandler.isAdministrator()){
		                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAReportsSchedule","USER_ID"), cReq.getUserId(), 0));
		            }
		            query.setCriteria(criteria);

		            // Paging comes from tablenavigate's "start" and "rangevalue", which must be
		            // present once buildTableBasicInputData has run, otherwise getInt throws.
		            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
		            CustomViewRequest cvRequest = new CustomViewRequest(query);
		            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		            ViewData viewData = cvManager.getData(cvRequest);
		            CVTableModel model = (CVTableModel)viewData.getModel();
		            Column columns[] = model.getColumns();
		            int rowcount = model.getRowCount();
		            for(int i=0;i<rowcount;i++){
		                HashMap row = (HashMap)model.getRow(i);
		                HashMap<String,Object> obj = new HashMap();
		                for (Column column : columns) {
		                    String colName =  (column.getColumnAlias()!=null)?column.getColumnAlias():column.getColumn().getColumnAlias();
		                    obj.put(colName, row.get(column)!=null?row.get(column):JSONObject.NULL);
		                }
		                // Frequency and schedule id drive getScheduleRunTime, which reads the
		                // scheduler's periodic or calendar row to build the displayed run time.
		                Integer exportFrequency = Integer.parseInt(obj.get("EXPORT_FREQUENCY").toString());
		                Long scheduleId = Long.parseLong(obj.get("SCHEDULE_ID").toString());
		                obj.put("SCHEDULE_RUN_TIME", getScheduleRunTime(scheduleId, exportFrequency,rb,cReq.getLocale()));
		                // parseValue turns an empty email string into "-" so the table cell is
		                // never blank.
		                obj.put("EMAIL_ADDRESS", parseValue(obj.get("EMAIL_ADDRESS").toString()));
		                scheduleDetialsArray.add(obj);
		            }
		            
		            // The total count comes from the same query and criteria as the page, so it
		            // reflects the search and owner filters.
		            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
		            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, scheduleDetialsArray, tableInputParams, tableNavigate, "UEBA_REPORTS_SCHEDULE_ID", null, cReq);
		            // When a search was applied, the empty-table text is replaced by the
		            // no-reports message so an empty result reads as "no match" rather than "no
		            // schedules".
		            if(searchValue!=null && !searchValue.toString().isEmpty()){
		                JSONObject tableParams = tableData.getJSONObject("tableparams");
		                tableParams.put("emptyTableMessage",rb.getString("ueba.schedule_reports.no_reports_available"));
		            }
		        }catch(Exception e){
		            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		        }
		        return tableData;
		}

		/**
		 * Returns the value unchanged when it is non-null and non-empty, and "-" otherwise.
		 */
		private static String parseValue(String value) {

		    if(value!=null && !value.isEmpty()){
		        return value;
		    }

		    return "-";
		}

		/**
		 * Fills the "StatusHistory" table with one page of runs for the schedule whose id comes
		 * from "reportsScheduleId" in the decoded request. Exceptions are logged and leave an
		 * empty JSON object as the result.
		 */
		@SuppressWarnings("rawtypes")
		public static JSONObject getReportHistoryTableData(HttpServletRequest request,ClientRequest cReq){
	        final ArrayList<HashMap> scheduleDetialsArray = new ArrayList<HashMap>();
	        JSONObject tableData = new JSONObject();
	        try
	        {
	           
	            UEBAI18N.getInstance().getBundle(request);
	            String tableviewid = "StatusHistory";
	            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
	            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
	            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
	            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
	            
	            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsScheduleOperations"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_START_TIME"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_END_TIME"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "DOWNLOAD_PATH"));
	            // getLong throws if "reportsScheduleId" is missing from the request, and the catch
	            // below then leaves the table empty.
	            Criteria c = new Criteria(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_ID"),inputJSONObject.getLong("reportsScheduleId"),0);
	            query.setCriteria(c);
	            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"), false));
	            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
	 
	            CustomViewRequest cvRequest = new CustomViewRequest(query);
	            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
	            ViewData viewData = cvManager.getData(cvRequest);
	            CVTableModel model = (CVTableModel)viewData.getModel();
	            Column columns[] = model.getColumns();
	            int rowcount = model.getRowCount();

	            for(int i=0;i<rowcount;i++){
	                HashMap row = (HashMap)model.getRow(i);
	                HashMap<String,Object> obj = new HashMap();
	                for (Column column : columns) {
	                    String colName =  (column.getColumnAlias()!=null)?column.getColumnAlias():column.getColumn().getColumnAlias();
	                    obj.put(colName, row.get(column)!=null?row.get(column):JSONObject.NULL);
	                }
	                // Start and end times are stored as epoch numbers and are replaced in place by
	                // strings formatted for the caller's locale.
	                obj.put("EXPORT_START_TIME", DateTimeUtil.formatDate(Long.parseLong(obj.get("EXPORT_START_TIME").toString()),cReq.getLocale()));
	                obj.put("EXPORT_END_TIME", DateTimeUtil.formatDate(Long.parseLong(obj.get("EXPORT_END_TIME").toString()),cReq.getLocale()));
	                // DOWNLOAD_PATH is overwritten with the operation id, so the client receives
	                // an id in that field instead of the stored path.
	                obj.put("DOWNLOAD_PATH", obj.get("UEBA_REPORTS_SCHEDULE_OPERATION_ID").toString());
	                scheduleDetialsArray.add(obj);
	            }
	            
	            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
	            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, scheduleDetialsArray, tableInputParams, tableNavigate, "UEBA_REPORTS_SCHEDULE_ID", null, cReq);
	        }catch(Exception e){
	            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	        }
	        return tableData;
	    }
		
		/**
		 * Fills the "SchedulesOfReport" table: schedules that include the report given as
		 * "reportId", limited by owner and the first search key, each with a readable run time.
		 * Errors are logged and leave an empty JSON object.
		 */
		public static JSONObject getScheduleDetailsOfReport(HttpServletRequest request,ClientRequest cReq){
	    	final ArrayList<HashMap> scheduleDetialsArray = new ArrayList<HashMap>();
	    	JSONObject tableData = new JSONObject();
	    	try {
	    		
	    		String tableviewid = "SchedulesOfReport";
	            String searchColumn = null;
	            Object searchValue = null;
	            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
	            Long reportId = inputJSONObject.getLong("reportId");
	            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
	            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
	            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
	           
	            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsSchedule"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
	            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
	            query.addSelectColumn(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORT_ID"));
	            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), false));
	            // The join to the mapping table lets a schedule be selected by one of its report
	            // ids; a schedule that lists the report appears once per matching mapping row.
	            Join join = new Join("UEBAReportsSchedule", "UEBASchedulesReportsMapping", new String[] { "UEBA_REPORTS_SCHEDULE_ID" }, new String[] { "UEBA_REPORTS_SCHEDULE_ID" }, 2);
	            query.addJoin(join);
	            
	            // Unlike getScheduleDetails, criteria is never null here, so owner and search
	            // filters are chained with and().
	            Criteria criteria = new Criteria(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORT_ID"), reportId, 0);
	            if(!UEBATechnicianHandler.isAdministrator()){
	                criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportsSchedule","USER_ID"), cReq.getUserId(), 0));
	            }
	            // only the first search key is used
	            JSONObject searchdata = tableInputParams.getJSONObject("searchData");
	            Iterator keys = searchdata.keys();
	            if (keys.hasNext()) {
	                searchColumn = keys.next().toString();
	                searchValue = searchdata.get(searchColumn);
	            }
	            if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("")) {
	                criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportsSchedule",searchColumn), searchValue, 12, false));
	            }
	            
	            query.setCriteria(criteria);
	            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
	            CustomViewRequest cvRequest = new CustomViewRequest(query);
	            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
	            ViewData viewData = cvManager.getData(cvRequest);
	            CVTableModel model = (CVTableModel)viewData.getModel();
	            Column columns[] = model.getColumns();
	            int rowcount = model.getRowCount();

	            for(int i=0;i<rowcount;i++){
	              HashMap row = (HashMap)model.getRow(i);
	              HashMap<String,Object> obj = new HashMap();
	              for (Column column : columns) {
	                String colName =  (column.getColumnAlias()!=null)?column.getColumnAlias():column.getColumn().getColumnAlias();
	                obj.put(colName, row.get(column)!=null?row.get(column):JSONObject.NULL);
	              }
	              Integer exportFrequency = Integer.parseInt(obj.get("EXPORT_FREQUENCY").toString());
	              Long scheduleId = Long.parseLong(obj.get("SCHEDULE_ID").toString());
	              obj.put("SCHEDULE_RUN_TIME", getScheduleRunTime(scheduleId, exportFrequency,cReq.getRb(),cReq.getLocale()));
	              scheduleDetialsArray.add(obj);
	            }

	            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
	            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, scheduleDetialsArray, tableInputParams, tableNavigate, "UEBA_REPORTS_SCHEDULE_ID", null, cReq);
	        } catch (Exception e) {
	            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	        }
	    	return tableData;
	    }

	    // periodic schedules (once, hourly, daily) come from the periodic table, weekly and monthly from the calendar table
	    private static String getScheduleRunTime(Long scheduleId,Integer exportFrequency,ADSResourceBundle rb,Locale locale) throws Exception{
	       
	        // Frequencies below WEEKLY read START_DATE from the periodic table, those from WEEKLY
	        // up to MONTHLY read the calendar table; any other value, or one matching no case,
	        // yields null.
	        if(exportFrequency < TableScheduleUtil.Frequency.WEEKLY.ordinal()){
	            Row ibPeriodicRow = SchedulerUtil.getScheduleDetailsFromPriodicTable(scheduleId);
	            String startDate = ibPeriodicRow.get("START_DATE").toString();
	            // START_DATE is parsed with the pattern yyyy-MM-dd HH:mm:ss, so "2000-01-01
	            // 09:30:00" gives 9 hours and 30 minutes.
	            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startDate);
	            switch (exportFrequency) {
	                case 0:
	                    return rb.getString("ueba.common.only_once_at")+" "+DateTimeUtil.formatDate(date.getTime(),locale);
	                case 1:
	                    // Hourly shows only the minute past the hour, e.g. 30 for a start of
	                    // 09:30; daily shows hour and minute, 9 and 30.
	                    return rb.getString("ueba.common.Hourly_at")+" "+date.getMinutes()+" "+rb.getString("ueba.common.calendar.mins_sp");
	                case 2:
	                    return rb.getString("ueba.common.Daily_at")+" "+date.getHours()+" "+rb.getString("ueba.common.calendar.hrs_sp")+" "+date.getMinutes()+" "+rb.getString("ueba.common.calendar.mins_sp");
	            }
	        }else if(exportFrequency <= TableScheduleUtil.Frequency.MONTHLY.ordinal()){
	            Row ibCalendarRow = SchedulerUtil.getScheduleDetailsFromCalendar(scheduleId);
	            Integer dayOfWeek = Integer.parseInt(ibCalendarRow.get("DAY_OF_WEEK").toString());
	            Integer dateOfMonth = Integer.parseInt(ibCalendarRow.get("DATE_OF_MONTH").toString());
	            // With the reverse flag set, the stored date counts back from 31, so a stored 1 is
	            // shown as 30.
	            Boolean useDateInReverse = Boolean.parseBoolean(ibCalendarRow.get("USE_DATE_IN_REVERSE").toString());
	            if(useDateInReverse){
	                dateOfMonth = 31 - dateOfMonth;
	            }
	            // TIME_OF_DAY is read as seconds since midnight: 34200 gives 34200/60/60 = 9 hours
	            // and (34200/60)%60 = 30 minutes.
	            Long time = Long.parseLong(ibCalendarRow.get("TIME_OF_DAY").toString());
	            switch (exportFrequency) {
	                case 3:
	                    // The week day number indexes TableScheduleUtil.DAYS_OF_WEEK, whose entry
	                    // is a resource key that is then localised.
	                    return rb.getString("ueba.common.Weekly_on")+" "+rb.getString(TableScheduleUtil.DAYS_OF_WEEK[dayOfWeek])+" "+rb.getString("ueba.common.at")+" "+(time/60/60)+" "+rb.getString("ueba.common.calendar.hrs_sp")+" "+((time/60)%60)+" "+rb.getString("ueba.common.calendar.mins_sp");
	                case 4:
	                    return rb.getString("ueba.common.Monthly_on")+" "+dateOfMonth+" "+rb.getString("ueba.common.at")+" "+(time/60/60)+" "+rb.getString("ueba.common.calendar.hrs_sp")+" "+((time/60)%60)+" "+rb.getString("ueba.common.calendar.mins_sp");
	            }
	        }

	        return null;
	    }

		/**
		 * Creates a schedule owned by the current user together with its report mappings in one
		 * persistence update; a failed check or write propagates as an exception, and success
		 * always returns true.
		 */
		public static Boolean addSchedule(JSONObject inputJSONObject,ADSResourceBundle rb) throws Exception {
		    // optString gives an empty string when STORAGE_PATH is missing, and the folder is
		    // validated only when a path is given.
		    String storagePath = inputJSONObject.optString("STORAGE_PATH");
		    if(storagePath != null && !storagePath.isEmpty()){
		        validateRepository(storagePath,rb);
		    }
		    // Sets the scheduled task class to ReportScheduleTask so the scheduler runs report
		    // exports for this entry.
		    inputJSONObject.put("SCHEDULE_CLASS", ReportScheduleTask.class.getCanonicalName());
			DataObject scheduleDO = TableScheduleUtil.getNewScheduleDO(inputJSONObject,AuthUtil.getUserCredential().getUserId(),rb);
			// Mapping rows are added to the same DataObject before the update so the schedule and
			// its report list are written together.
			createReportProfile(inputJSONObject, scheduleDO);
			CommonUtil.getPersistence().update(scheduleDO);
            
			// With overwrite on, the folder storagePath/<SCHEDULE_ID>/ is cleared, e.g.
			// "D:\reports" and id 7 give "D:\reports\7\"; SCHEDULE_ID is read from the DataObject
			// after the update.
			Boolean isOverwrite = inputJSONObject.optBoolean("IS_OVERWRITE");
            if(storagePath != null && !storagePath.isEmpty()){
                if(isOverwrite){
                    Row exportRow = scheduleDO.getFirstRow("UEBAReportsSchedule");
                    Long scheduleId = (Long) exportRow.get("SCHEDULE_ID");
                    String path = storagePath + File.separator + scheduleId + File.separator;
                    TableScheduleUtil.clearDirectory(path);
                }
            }
			return true;
		}

		// checks that the path is canonical, exists and allows creating and deleting a test file
		private static void validateRepository(String repoPath, ADSResourceBundle rb)
				throws Exception {
			// Checks a storage folder by comparing its canonical path with the given path,
			// ignoring case, then creating and deleting a timestamped test file in it; each
			// failure throws with a localised message.
			File folder = new File(repoPath);
			String canonicalPath = null;
			try {
				// An IOException while resolving the path is reported as an invalid storage path.
				canonicalPath = folder.getCanonicalPath();
			} catch (Exception e) {
				throw new Exception(
					rb.getString("ueba.schedule_reports.storage_path_invalid"));
			}
			// A relative path, one with "." or ".." segments, or one that the platform's canonical
			// form changes in any other way fails this comparison and is rejected as invalid.
			if (!repoPath.equalsIgnoreCase(canonicalPath)) {
				throw new Exception(
						rb.getString("ueba.schedule_reports.storage_path_invalid"));
			} else if (folder.exists()) {
				Date tempDate = new Date();
				Long currentmillis = tempDate.getTime();
				// The test file name includes the current milliseconds so repeated checks use
				// different names; it is joined with a backslash separator.
				File testFile = new File(repoPath + "\\TestFile" + currentmillis
						+ ".txt");
				try {
					if (!testFile.exists()) {
						if (testFile.createNewFile()) {
							if (!testFile.delete()) {
								throw new Exception();
							} else {
								LogWriter.EXCEPTION
										.info("User has both modify and write access to the folder.");
							}
						} else {
							throw new Exception();
						}
					} else {
						// A leftover file with the same name is deleted first and then created and
						// deleted again, so both modify and write access are still proven.
						if (!testFile.delete()) {
							throw new Exception();
						} else {
							if (testFile.createNewFile()) {
								if (!testFile.delete()) {
									throw new Exception();
								} else {
									LogWriter.EXCEPTION
											.info("User has both modify and write access to the folder.");
								}
							} else {
								throw new Exception();
							}
						}
					}
				} catch (Exception e) {
					// Every failed create or delete step ends here and is reported as denied
					// folder access rather than an invalid path.
					LogWriter.EXCEPTION
							.info("Error : The user doesn't have write or modify access on the specified folder");
					throw new Exception(
						rb.getString("ueba.schedule_reports.folder_access_denied_msg"));
				}
			} else {
				// A path that is canonical but does not exist is reported as invalid.
				throw new Exception(
						rb.getString("ueba.schedule_reports.storage_path_invalid"));
			}
		}

		/**
		 * Validates any given storage path, rebuilds the schedule DataObject from the input,
		 * replaces its report mappings when "reportIds" is present, and saves it in one update.
		 */
		public static void updateSchedule(JSONObject inputJSONObject,ADSResourceBundle rb) throws Exception {
		    String storagePath = inputJSONObject.optString("STORAGE_PATH");
		    // optString returns an empty string for a missing key, so this check is enough to skip
		    // validation when no path is sent.
		    if(!storagePath.isEmpty()){
		        validateRepository(storagePath,rb);
		    }

            DataObject doo = TableScheduleUtil.getUpdatedScheduleDO(inputJSONObject,rb);
			updateReportProfile(inputJSONObject,doo);
			CommonUtil.getPersistence().update(doo);
		}
		
		/**
		 * When "reportIds" is absent the existing mappings are left untouched; when present they
		 * are replaced as a whole.
		 */
		private static void updateReportProfile(JSONObject inputJSONObject,DataObject doo) throws Exception{
			if (inputJSONObject.has("reportIds")) {
				removeReportProfiles(inputJSONObject,doo);
				createReportProfile(inputJSONObject, doo);
			}
		}
		
		private static void removeReportProfiles(JSONObject inputJSONObject,DataObject doo) throws Exception{
			Long reportScheduleId = inputJSONObject.getLong("UEBA_REPORTS_SCHEDULE_ID");

			// Deletes every mapping row of the schedule straight through persistence, before and
			// apart from the later DataObject update that adds the new rows.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORTS_SCHEDULE_ID"), reportScheduleId, 0));
		}
		
		/**
		 * Adds one UEBASchedulesReportsMapping row per id in "reportIds" to the DataObject;
		 * getJSONArray throws if that key is missing.
		 */
		private static void createReportProfile(JSONObject data,DataObject doo) throws Exception{
			JSONArray reports = data.getJSONArray("reportIds");
			Row exportRow = doo.getFirstRow("UEBAReportsSchedule");
			// The schedule id is taken from the DataObject's first UEBAReportsSchedule row, so the
			// caller must have put that row in before this runs.
			Long profileID = (Long) exportRow.get("UEBA_REPORTS_SCHEDULE_ID");

			if (reports != null) {
				for (int i = 0; i < reports.length(); i++) {
					Row mapRow = new Row("UEBASchedulesReportsMapping");
					mapRow.set("UEBA_REPORTS_SCHEDULE_ID", profileID);
					mapRow.set("UEBA_REPORT_ID", Long.valueOf(reports.getLong(i)));
					doo.addRow(mapRow);
				}
			}
		}

		/**
		 * Stores a run status code on one schedule; the code is written as given, and StatusEnum
		 * ordinals line up with the keys in status. Only DataAccessException is caught and logged.
		 */
		public static void updateScheduleReportStatus(Long scheduleReportId,int status){
			try{
				Criteria c = new Criteria(Column.getColumn("UEBAReportsSchedule",  "UEBA_REPORTS_SCHEDULE_ID"),scheduleReportId,0);
				DataObject dObj = CommonUtil.getPersistence().get("UEBAReportsSchedule", c);
				Row row = dObj.getFirstRow("UEBAReportsSchedule");
				row.set("LAST_RUN_STATUS", status);
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}catch (DataAccessException e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}	
		
		/**
		 * Hands every schedule owned by any of the given users over to user id 1 in a single
		 * update; errors are logged and not rethrown.
		 */
		public static void mapScheduleReportsToDefaultAdmin(List<Long> userIds) {
			try {
				UpdateQuery query = new UpdateQueryImpl("UEBAReportsSchedule");
				query.setUpdateColumn("USER_ID", 1L);
				// Matches USER_ID against the array of given ids, so an empty list selects no
				// rows.
				query.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule","USER_ID"),userIds.toArray(), 8));
				CommonUtil.getPersistence().update(query);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}

}
