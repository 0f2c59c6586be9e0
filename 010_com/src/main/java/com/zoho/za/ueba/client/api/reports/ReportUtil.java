/*
 * Reads and writes report metadata (reports, categories, subcategory groups, modules, columns and
 * custom views) through the persistence layer, and shapes the results into JSON for the report
 * screens. Most lookups run one criteria query, take the first matching row and return a sentinel
 * (-1, 0, "" or an empty JSON value) when nothing matches or an exception is caught and logged.
 * The navigation tree is built top down: categories feed getSubCategoryGroups, which calls
 * getReports for the current user's enabled reports and drops groups with none. Event tables are
 * filled from Elasticsearch indices, first from per-event detail documents and otherwise from the
 * anomaly document itself.
 */
package com.zoho.za.ueba.client.api.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.datafetcher.FetchUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static lookups plus a few instance methods (time period, chart options and column lists),
 * which is why a singleton accessor exists alongside the static API.
 */
public class ReportUtil {
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * every thread.
	 */
	private static volatile ReportUtil instance=null;
	
	/**
	 * 
	 * @return Instance of the class
	 */
	public static ReportUtil getInstance(){
		// The unsynchronized check skips the lock once the instance exists, and the second check
		// inside the lock stops two threads that both passed the first check from each creating
		// one.
		if(instance==null) {
            synchronized(ReportUtil.class) {
                if(instance==null) {
                    instance=new ReportUtil();
                }
            }
        }
        return instance;
    }
	
	private ReportUtil(){
		//to prevent instantiation
	}
	
	/**
	 * Returns IS_CUSTOM_REPORT true with CREATION_TIME and REPORT_SOURCE_ID when the id has a
	 * UEBACustomReports row, and IS_CUSTOM_REPORT false otherwise. If parsing fails midway, the
	 * object is returned with only the keys put before the failure.
	 */
	public static JSONObject getReportCreationTime(Long reportId){
		JSONObject returnObject = new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports","UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			// Only the first matching row is read; the report id is expected to identify at most
			// one custom report.
			DataObject dobj = CommonUtil.getPersistence().get("UEBACustomReports",criteria);
			if(!dobj.isEmpty()){
				returnObject.put("IS_CUSTOM_REPORT",true);
				returnObject.put("CREATION_TIME",Long.parseLong(dobj.getFirstValue("UEBACustomReports","CREATION_TIME").toString()));
				returnObject.put("REPORT_SOURCE_ID",Long.parseLong(dobj.getFirstValue("UEBACustomReports","REPORT_SOURCE_ID").toString()));
			}else{
				returnObject.put("IS_CUSTOM_REPORT",false);
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}
	
	/**
	 * Returns the stored UEBA_REPORT_NAME as is, without resource lookup, or "" when the report is
	 * missing or the query fails.
	 */
	public static String getReportNameFromId(Long reportId){
		String reportName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAReports",criteria);
			if(!dobj.isEmpty()){
				reportName = dobj.getFirstValue("UEBAReports","UEBA_REPORT_NAME").toString();
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportName;
	}
	
	/**
	 * Builds a new row for the table and fills it through the Row overload below.
	 */
	public static Row formRow(String tableName,String[] columnNames,Object[] columnValues) throws Exception{
        Row row=new Row(tableName);
        return formRow(row, columnNames,columnValues);
    }
	
	/**
	 * Sets columnNames[i] to columnValues[i] pairwise. The loop is driven by columnNames, so a
	 * shorter columnValues array throws ArrayIndexOutOfBoundsException and extra values are
	 * ignored.
	 */
	public static Row formRow(Row row,String[] columnNames,Object[] columnValues) throws Exception{
        for(int i=0;i<columnNames.length;i++){
            row.set(columnNames[i],columnValues[i]);
        }
        return  row;
    }
	
	/**
	 * Inserts a UEBAReports row for a new report and returns its generated id, or -1 when a
	 * required JSON key is missing or the insert fails.
	 */
	public static  Long createUEBAReport(JSONObject inputJSONObject){
		long reportId = -1l;
		try {
			String reportName = inputJSONObject.getString("reportName");
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			String addGroupName = inputJSONObject.getString("addGroupName");
			// A GroupNameId of -1 means the caller sent a group name instead of an id; the name is
			// then resolved, and an unknown name resolves to 0.
			Long groupId =inputJSONObject.getLong("GroupNameId");
			if (groupId == -1l) {
				groupId = getgroupIDFromName(addGroupName);
			}
			// The row is added only when the freshly constructed data object holds no rows;
			// otherwise reportId stays -1.
			if(dataObject.isEmpty()) {		
				// The same report name is written into every locale-specific name column, so the
				// report shows one name in every language.
				List<String> columnNames = UEBAI18N.getLocaleColumnsList("UEBA_REPORT_NAME");
				Row symParamRow = new Row("UEBAReports");
				symParamRow.set("REPORT_CATEGORY_ID",groupId);
				for(String columnName : columnNames){
					symParamRow.set(columnName,reportName);
				}
				symParamRow.set("TITLE",reportName);
				symParamRow.set("DISPLAY_TYPE","BOTH");
				symParamRow.set("REPORT_TYPE",2);
				symParamRow.set("PRIORITY",1l);
				dataObject.addRow(symParamRow);
				CommonUtil.getPersistence().add(dataObject);
				// The id is read from the row after add, so the value is the one the persisted row
				// carries rather than anything set above.
				reportId = Long.parseLong(symParamRow.get("UEBA_REPORT_ID").toString());
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}
	
	
	/**
	 * Collects the ids of every report mapped to the user in UserUEBAReports. A HashSet merges
	 * duplicate mappings, and getReports casts the result back to HashSet, so the concrete type
	 * must stay HashSet.
	 */
	public static Set<Long> getReportsForUser(Long userId) {
		Set<Long> reportSet = new HashSet<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId,
					QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UserUEBAReports", criteria);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("UserUEBAReports");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					reportSet.add(reportId);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportSet;
	}
	
	/**
	 * Returns the internal COLUMN_NAME, not the display name, or "" when the column id is unknown.
	 */
	public static String getColumnNameFromId(Long columnId){
		String columnName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_ID"),columnId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAColumns",criteria);
			if(!dObj.isEmpty()){
				columnName = dObj.getFirstValue("UEBAColumns","COLUMN_NAME").toString();
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnName;
	}
	
	/**
	 * Returns the localized subcategory name. Stored values that start with "ueba.sub_category."
	 * are resource keys: "ueba.sub_category.abc" is looked up as
	 * "ueba.sub_category.abc.sub_category_name". Any other value is returned unchanged.
	 */
	public static String getSubCategoryName(long subCategoryId, ADSResourceBundle rb) {
		String subCategoryName = "";
		try {
			Criteria dcCriteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("SubCategory", dcCriteria);
			if(!dobj.isEmpty()) {
				subCategoryName = dobj.getFirstValue("SubCategory", "SUB_CATEGORY").toString();
				if(subCategoryName.startsWith("ueba.sub_category.")) {
					subCategoryName = rb.getString(subCategoryName+".sub_category_name");
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subCategoryName;
	}
	
	/**
	 * Finds the columns of every report mapped to the subcategory by joining UEBAColumns to
	 * UEBAReportColumnsReRev on COLUMN_ID, then to UEBAReportSubCategoryMapping on UEBA_REPORT_ID.
	 * No distinct is applied, so a column shared by two mapped reports can yield two rows.
	 */
	public static JSONArray getColumnsofSubcategory(Long subcategoryId) {
		JSONArray columns = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
			query.addJoin(new Join("UEBAColumns", "UEBAReportColumnsReRev", new String[] {"COLUMN_ID"},new String[] {"COLUMN_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAReportSubCategoryMapping", new String[] {"UEBA_REPORT_ID"},new String[] {"UEBA_REPORT_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subcategoryId,QueryConstants.EQUAL));
			DBRetriever.executeQueryRelAPI(query, columns);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columns;	
	}
	
	/**
	 * Same lookup as getSubCategoryName but returns the raw stored SUB_CATEGORY value without
	 * localizing it.
	 */
	public static String getSubCategoryNameI18NKey(long subCategoryId) {
		String subCategoryName = "";
		try {
			Criteria dcCriteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("SubCategory", dcCriteria);
			if(!dobj.isEmpty()) {
				subCategoryName = dobj.getFirstValue("SubCategory", "SUB_CATEGORY").toString();
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subCategoryName;
	}
	
	/**
	 * Maps a subcategory group to its category, or -1 when the group is unknown.
	 */
	public static Long getCategoryIdFromGroupId(Long groupId){
		long categoryId = -1l;
		try{
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup","GROUP_ID"), groupId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
			if(!dObj.isEmpty()){
				categoryId=Long.parseLong(dObj.getFirstValue("SubCategoryGroup", "CATEGORY_ID").toString());
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;
	}
	
	/**
	 * REPORT_CATEGORY_ID on UEBAReports holds the subcategory group id, not the category id;
	 * getCategoryIdFromReportId relies on this to climb one more level.
	 */
	public static Long getGroupIdFromReportId(Long reportId){
		long groupId = -1l;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAReports", criteria);
			if(!dObj.isEmpty()){
				groupId=Long.parseLong(dObj.getFirstValue("UEBAReports", "REPORT_CATEGORY_ID").toString());
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;
	}
	
	/**
	 * Returns the module owning the category, or -1 when the category is unknown.
	 */
	public static Long getModuleIDFromCategID(Long categoryID){
		long moduleID = -1l;
		try{
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable","CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("CategoryTable", criteria);
			if(!dObj.isEmpty()){
				moduleID=Long.parseLong(dObj.getFirstValue("CategoryTable", "MODULE_ID").toString());
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return moduleID;
	}
	
	/**
	 * Two-step lookup: report to group, then group to category. A missing report gives group -1,
	 * which normally matches no group, so the result is -1 either way. getCategoryIDFromReportId
	 * does the same with one joined query.
	 */
	public static Long getCategoryIdFromReportId(Long reportId) {
		Long categoryId = -1l;
		try {
			long grpId = getGroupIdFromReportId(reportId);
			categoryId = getCategoryIdFromGroupId(grpId);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;
	}
	
	/**
	 * The CATEGORY column holds a resource key, so the name returned is always localized. Returns
	 * "" when the category is missing or the key lookup throws.
	 */
	public static String getcategoryNameFromID(Long categoryId, ADSResourceBundle rb){
		String categoryName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("CategoryTable",criteria);
			if(!dobj.isEmpty()){
				categoryName = rb.getString(dobj.getFirstValue("CategoryTable","CATEGORY").toString());
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryName;
	}
	
	/**
	 * Returns viewId and the localized viewName for a custom view, or an empty object when the
	 * view does not exist.
	 */
	public static JSONObject getViewDetailsFromCVID(Long cvId, ADSResourceBundle rb) {
		JSONObject viewObject = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("UEBACVConfig");
				Long viewId = Long.parseLong(row.get("CV_ID").toString());
				String view = rb.getString(row.get("CV_NAME").toString());
				viewObject.put("viewId", viewId);
				viewObject.put("viewName", view);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return viewObject;
	}

	/**
	 * Returns the ids of subcategories whose SUB_CATEGORY column matches value, joined with ";".
	 * The column is chosen by appending languageSuffix, and relationalOp is translated to a query
	 * constant first. For ids 4 and 7 the loop builds "4;7;" and the trailing separator is cut
	 * off, giving "4;7". No match gives "".
	 */
	public static String getSubcategoryIds(String value, int relationalOp, String languageSuffix) {
		String idStr = "";
		try {
			int queryConstant = ActionConstants.getQueryConstants(relationalOp);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategory","SUB_CATEGORY"+languageSuffix),value,queryConstant,false));
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			if (!dobj.isEmpty()){
				Iterator iter = dobj.getRows("SubCategory");
				while(iter.hasNext()){
					Row row = (Row) iter.next();
					idStr += row.get("SUB_CATEGORY_ID")+";";
   		   		}
				idStr = idStr.substring(0,idStr.length()-1);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return idStr;
	}
	
	/**
	 * Converts the start and end date/hour/minute/second strings into epoch-based FROM and TO
	 * values stored as strings. serverValue is "customPeriod" for the "Custom Range" choice (any
	 * case) and the raw inputDays otherwise. If conversion fails, the map is returned without FROM
	 * and TO.
	 */
	public Map<String, Object> setTimePeriod (Map<String, Object> inputParams){
		HashMap<String, Object> inputParamsMap = new HashMap<>();
		String inputDays= (String) inputParams.get("inputDays");
		try {
			Long from = DateTimeUtil.getTimePeriod(((String) inputParams.get("startTime")),(String)(inputParams.get("startHour")),(String)(inputParams.get("startMinute")),(String)(inputParams.get("startSecond")));
			Long to = DateTimeUtil.getTimePeriod(((String) inputParams.get("endTime")),(String)(inputParams.get("endHour")),(String)(inputParams.get("endMinute")),(String)(inputParams.get("endSecond")));
			inputParamsMap.put("FROM",from.toString());
			inputParamsMap.put("TO",to.toString());
			if(inputDays != null && inputDays.equalsIgnoreCase("Custom Range")){
				inputParamsMap.put("serverValue","customPeriod");
			}else{
				inputParamsMap.put("serverValue",inputDays);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return inputParamsMap;

	}
	
	/**
	 * Method to get the list of options for the day duration dropdown in the Chart API calls
	 * @param inputParams
	 */
	
	public void getChartInputList(Map<String, Object> inputParams, ADSResourceBundle rb){
		// l1 holds the chart duration options and l2 the business-hours options; both are put into
		// inputParams only after both are built.
		JSONArray l1 = new JSONArray();
		JSONArray l2 = new JSONArray();
		String[] chartInputNames = {rb.getString("ueba.ReportGraphs.oneday_twoday"),rb.getString("ueba.ReportGraphs.oneday_oneweek"),rb.getString("ueba.ReportGraphs.oneweek_onemonth")};
		// The option values are passed to the client unchanged; each pairs with the label at the
		// same index in chartInputNames.
		String[] chartInputValues = {"1;;;2","1;;;7","7;;;30"};
		try
		{
		for(int i = 0; i < chartInputNames.length; i++){
			JSONObject obj = new JSONObject();
			obj.put("name",chartInputNames[i]);
			obj.put("value",chartInputValues[i]);
			l1.put(obj);
		}
		String[] businessHoursNames = {rb.getString("ueba.BusinessReports.ReportsAllHours"), rb.getString("ueba.BusinessReports.ReportsBusiness"),rb.getString("ueba.BusinessReports.ReportsNonBusiness")};
		// These ids line up with getReportTimeRange: 0 all hours, 1 business hours, 2 non-business
		// hours. Note that here the label goes under "value" and the code under "id", the opposite
		// of the chart options.
		String[] businessHoursValues = {"0", "1", "2"};
			
		for(int j = 0; j < businessHoursNames.length; j++){
			JSONObject obj = new JSONObject();
			obj.put("value",businessHoursNames[j]);
			obj.put("id",businessHoursValues[j]);
			l2.put(obj);
		}
		inputParams.put("chartInputList",l1);
		inputParams.put("businessInputList",l2);
	}
	catch(Exception ex){
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
	}
	}

	/**
	 * True when the custom view has no saved column rows. Callers then fall back to the report's
	 * default columns. A failed query also yields true, so errors lead to the defaults rather than
	 * to an empty column set.
	 */
	public boolean isUebaCvColumnsEmpty(Long cvId) {
		boolean isEmpty = true;
		try {
			Table table = Table.getTable("UEBACVColumns");
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBACVColumns", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				isEmpty = false;
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isEmpty;
	}
	
	/**
	 * Returns the saved REPORT_VISIBLE flag for one column of a view, or false when the view has
	 * no row for that column.
	 */
	public static boolean isCvColumnVisible(Long cvId, Long columnId) {
		boolean visible = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("UEBACVColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBACVColumns", criteria);
			if (!dataObject.isEmpty()) {
				visible = Boolean.parseBoolean(dataObject.getFirstValue("UEBACVColumns", "REPORT_VISIBLE").toString());
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return visible;
	}

	/**
	 * Builds the column list for a report from its default column configuration, ordered by
	 * PRIORITY_ID. Three columns resolved from UVH keys are always excluded by NOT_IN. With
	 * visible non-zero, the stored visibility, mandatory and search flags are copied; with zero,
	 * every column is simply visible. A column with no UEBAColumns row makes getColumnDetails
	 * return an empty object, and the next get throws, so the list built so far is returned.
	 */
	public JSONArray getColumnList(Long reportId, int visible, ADSResourceBundle rb, String excludeColumnName) {
		JSONArray columnList = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			List<Long> list = new ArrayList<>();
			list.add(DataObjectUtil.getUVHValues("UEBAColumns", "UEBAColumns:COLUMN_ID:93"));
			list.add(DataObjectUtil.getUVHValues("UEBAColumns", "UEBAColumns:COLUMN_ID:94"));
			list.add(DataObjectUtil.getUVHValues("UEBAColumns", "UEBAColumns:COLUMN_ID:95"));
			criteria = criteria.and(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), list.toArray(), QueryConstants.NOT_IN);
			Table table = Table.getTable("UEBAReportColumnsReRev");
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator<?> iterator = dataObject.getRows("UEBAReportColumnsReRev");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject columnDetailsMap = new JSONObject();
					Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
					boolean searchEnabled = Boolean.parseBoolean(row.get("FILTER_VISIBLE").toString());
					JSONObject columnDetails = getColumnDetails(columnId, rb);
					columnDetailsMap.put("columnalias", columnDetails.get("COLUMN_NAME"));
					columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
					columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
					columnDetailsMap.put("column_conf_id", columnId);
					boolean reportVisible = Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString());
					if(visible!=0) {
						columnDetailsMap.put("visible", reportVisible);
						columnDetailsMap.put("defaultvisible", Boolean.parseBoolean(row.get("REPORT_DEFAULT_VISIBLE").toString()));
						columnDetailsMap.put("mandatory",Boolean.parseBoolean(row.get("MANDATORY").toString()));
						columnDetailsMap.put("bgcolumn", false);
						columnDetailsMap.put("searchenabled", searchEnabled);
					} else {
						columnDetailsMap.put("visible", true);
						columnDetailsMap.put("bgcolumn", false);
					}
					// Time column is always placed first
					if(columnDetails.get("COLUMN_NAME").toString().equalsIgnoreCase("TIME")){
						if(columnList.length() > 0){
							JSONObject firstColumnDetails = columnList.getJSONObject(0);
							columnList.put(0, columnDetailsMap);
							columnList.put(firstColumnDetails);
						} else{
							columnList.put(columnDetailsMap);
						}
					} else {
					if(!columnDetails.get("COLUMN_NAME").toString().equalsIgnoreCase(excludeColumnName)){columnList.put(columnDetailsMap);}
					}
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnList;
	}
	
	/**
	 * Builds the visible table columns for a report view. It uses the custom view's saved columns
	 * if it has any, otherwise the report's defaults, ordered by PRIORITY_ID. The column whose
	 * name equals sortColumn is flagged with its direction; any sortOrder other than "DESC" counts
	 * as ascending. A null sortOrder throws at once and the empty list is returned.
	 */
	public JSONArray getReportColumnList(Long cvId, Long reportId, String sortColumn, String sortOrder, ADSResourceBundle rb) {
		JSONArray columnList = new JSONArray();
		try {
			boolean isSortASC=true;
			if(sortOrder.equalsIgnoreCase("DESC")){
				isSortASC=false;
			}
			
			boolean getFromCvColumns = !isUebaCvColumnsEmpty(cvId);
			
			Map<String, Object> reportMap = UEBACustomViewAPI.getReportDetailsEmber(reportId, rb);
			// REPORT_TYPE decides whether the VIEW_DETAILS column is kept: it is dropped for every
			// type except 2.
			int reportType = Integer.parseInt(reportMap.get("REPORT_TYPE").toString());
			
			String tableName;
			Criteria criteria;
			if (getFromCvColumns) {
				tableName = "UEBACVColumns";
				criteria = new Criteria(Column.getColumn("UEBACVColumns","CV_ID"),cvId,QueryConstants.EQUAL);
			}
			else {
				tableName = "UEBAReportColumnsReRev";
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId,QueryConstants.EQUAL);
			}
			
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName,"*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			
			if(!dataObject.isEmpty()) {
				Iterator<?> iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					JSONObject columnDetailsMap = new JSONObject();
					Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
					JSONObject columnDetails = getColumnDetails(columnId, rb);
					if (columnDetails.get("COLUMN_NAME").toString().equalsIgnoreCase("VIEW_DETAILS") && reportType != 2) {
						continue;
					}
					columnDetailsMap.put("columnalias", columnDetails.get("COLUMN_NAME"));
					columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
					columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
					columnDetailsMap.put("column_conf_id", columnId);
					boolean reportVisible = Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString());
					columnDetailsMap.put("visible", reportVisible);
					columnDetailsMap.put("bgcolumn", false);
					columnDetailsMap.put("sortenabled",columnDetails.get("SORT_ENABLED"));
					// The match is exact and case-sensitive, unlike the case-insensitive checks
					// elsewhere in this class.
					if(columnDetails.get("COLUMN_NAME").equals(sortColumn)){
						columnDetailsMap.put("isSortedColumn",true);
						columnDetailsMap.put("isSortASC",isSortASC);
					}
					
					columnList.put(columnDetailsMap);
				}
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnList;
	}
	
	/**
	 * Returns the columns a user can filter on. The table is chosen as in getReportColumnList,
	 * then only rows with REPORT_VISIBLE true whose column definition has SEARCH_ENABLED true are
	 * kept. Every entry is marked visible and searchable.
	 */
	public JSONArray getFilterColumnList(Long reportId, Long cvId, ADSResourceBundle rb) {
		JSONArray columnList = new JSONArray();
		try {
			
			boolean getFromCvColumns = !isUebaCvColumnsEmpty(cvId);
			
			String tableName;
			Criteria criteria;
			if (getFromCvColumns) {
				tableName = "UEBACVColumns";
				criteria = new Criteria(Column.getColumn("UEBACVColumns","CV_ID"),cvId,QueryConstants.EQUAL);
			}
			else {
				tableName = "UEBAReportColumnsReRev";
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId,QueryConstants.EQUAL);
			}
			
			criteria = criteria.and(Column.getColumn(tableName, "REPORT_VISIBLE"),true,QueryConstants.EQUAL);	
			
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName,"*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			
			if(!dataObject.isEmpty()) {
				Iterator<?> iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					JSONObject columnDetailsMap = new JSONObject();
					Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
					JSONObject columnDetails = getColumnDetails(columnId, rb);
					if(!Boolean.parseBoolean(columnDetails.get("SEARCH_ENABLED").toString())){
						continue;
					}
					columnDetailsMap.put("columnalias", columnDetails.get("COLUMN_NAME"));
					columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
					columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
					columnDetailsMap.put("column_conf_id", columnId);
					columnDetailsMap.put("visible", true);
					columnDetailsMap.put("bgcolumn", false);
					columnDetailsMap.put("searchenabled", true);
					
					columnList.put(columnDetailsMap);
				}
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnList;
	}
	
	/**
	 * Loads a column definition as COLUMN_NAME, localized COLUMN_DISPLAY_NAME, numeric
	 * COLUMN_DATA_TYPE and the sort and search flags. An unknown id gives an empty object, so
	 * callers that read keys from it without checking throw JSONException.
	 */
	public static JSONObject getColumnDetails(Long columnId, ADSResourceBundle rb){
		JSONObject columnObject = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAColumns", criteria);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("UEBAColumns");
				String columnName = row.get("COLUMN_NAME").toString();
				String columnDisplayName = rb.getString(row.get("COLUMN_DISPLAY_NAME").toString());
				Long columnDataType = Long.parseLong(row.get("COLUMN_DATA_TYPE").toString());
				Boolean isSortEnabled = Boolean.parseBoolean(row.get("SORT_ENABLED").toString()); 
				Boolean isSearchEnabled = Boolean.parseBoolean(row.get("SEARCH_ENABLED").toString());
				columnObject.put("COLUMN_NAME", columnName);
				columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName);
				columnObject.put("COLUMN_DATA_TYPE", columnDataType);
				columnObject.put("SORT_ENABLED", isSortEnabled);
				columnObject.put("SEARCH_ENABLED", isSearchEnabled);
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnObject;
	}
	
	/**
	 * Loads every UserUEBAReports row, removes the user's rows from that in-memory copy by
	 * criteria, then persists the difference through update. Rows of other users are loaded but
	 * left unchanged.
	 */
	public static void deleteReportsForUser(Long userId){
		try{
			DataObject delrow=CommonUtil.getPersistence().get("UserUEBAReports", (Criteria)null);
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL);
			delrow.deleteRows("UserUEBAReports", criteria);
			CommonUtil.getPersistence().update(delrow);
		} catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	
	/**
	 * Linear search using equals, so boxed values compare by value; null entries in ids are
	 * skipped safely, but a null id throws NullPointerException.
	 */
	public static boolean isIdPresent(Integer id, Integer[] ids) {
		for(Integer long1 : ids) {
			 if (id.equals(long1)) {
				return true;
			 }
		}
		return false;
	 }
	

	/**
	 * Appends one node per default-visible category, ordered by CATEGORY_ID, each holding its
	 * localized name and its subcategory groups. The custom reports category is skipped when no
	 * report belongs to it. The method returns true even after a logged failure, so the return
	 * value carries no status.
	 */
	public static boolean reportsListHierarchy(JSONArray reportsList, ADSResourceBundle rb){
		try {
			Long customReportCategoryId = getCategoryIdFromName("ueba.category.custom_reports");
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable","*"));
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable","REPORT_DEFAULT_VISIBLE"), true, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"),true),0);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("CategoryTable");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject categoryMap = new JSONObject();
					Long categoryid = Long.parseLong(row.get("CATEGORY_ID").toString());
					if(categoryid.equals(customReportCategoryId) && isCustomReportsEmpty()) {
						continue;
					}
					categoryMap.put("name", rb.getString(row.get("CATEGORY").toString()));
					categoryMap.put("id", categoryid.toString());
					categoryMap.put("list", getSubCategoryGroups(categoryid,rb));
					reportsList.put(categoryMap);
				}
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}
	
	
	/**
	 * Single joined query from UEBAReports to SubCategoryGroup on REPORT_CATEGORY_ID = GROUP_ID.
	 * It returns the group's CATEGORY_ID, or -1 when the report or its group is missing.
	 */
	public static Long getCategoryIDFromReportId(Long reportId) {
		long categoryId = -1l;
		try {
			Table table = Table.getTable("UEBAReports");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("UEBAReports","*"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup","*"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), Column.getColumn("SubCategoryGroup", "GROUP_ID"), QueryConstants.EQUAL);
			Join join = new Join("UEBAReports","SubCategoryGroup", criteria,Join.INNER_JOIN);
			query.addJoin(join);
			Criteria idCriteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			query.setCriteria(idCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				categoryId = Long.parseLong(dObj.getFirstValue("SubCategoryGroup","CATEGORY_ID").toString());
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;
	}
	
	/**
	 * Lists default-visible categories ordered by PRIORITY, with visibility and checkbox state
	 * taken from REPORT_VISIBLE. Query exceptions propagate to the caller instead of being logged.
	 */
	public static JSONArray getAllCategoriesEmber(HttpServletRequest request) throws Exception{
		ADSResourceBundle rb=UEBAI18N.getInstance().getBundle(request);
		JSONArray reportCategoryList = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
		query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"),true));
		Criteria criteria = new Criteria(Column.getColumn("CategoryTable","REPORT_DEFAULT_VISIBLE"), true, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dObj = CommonUtil.getPersistence().get(query);
		if(!dObj.isEmpty()){
			Iterator iterator = dObj.getRows("CategoryTable");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				JSONObject categoryMap = new JSONObject();
				Integer categoryid = Integer.valueOf(row.get("CATEGORY_ID").toString());
				categoryMap.put("value", rb.getString((String) row.get("CATEGORY")));
				boolean visible = true;
				String checked = "checked";
				if(!Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString())){visible =false;checked="";}
				categoryMap.put("visible",visible);
				categoryMap.put("checked",checked);
				categoryMap.put("id", categoryid.toString());
				categoryMap.put("checkBoxId", "check" + categoryid.toString());
				// Category id 1 is given the "active" class; every other category gets "".
				categoryMap.put("class", (categoryid.equals(1)) ? "active" : "");
				reportCategoryList.put(categoryMap);
			}
		}			
		return reportCategoryList;
	}

	
	/**
	 * Like getAllCategoriesEmber but limited to one module and to categories that are enabled and
	 * default-visible. A category is listed only if at least one of its enabled groups holds an
	 * enabled report, and the custom reports category is always listed.
	 */
	public static JSONArray getCategoriesEmber(HttpServletRequest request,Long moduleID) throws Exception{
		ADSResourceBundle rb=UEBAI18N.getInstance().getBundle(request);
		JSONArray reportCategoryList = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
		query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"),true));
		Criteria criteria = new Criteria(Column.getColumn("CategoryTable","MODULE_ID"), moduleID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_DEFAULT_VISIBLE"), true, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"), true, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject dObj = CommonUtil.getPersistence().get(query);
		if(!dObj.isEmpty()){
			Iterator iterator = dObj.getRows("CategoryTable");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Integer categoryid = Integer.valueOf(row.get("CATEGORY_ID").toString());
				// Looked up on every row. If the custom reports category is missing it resolves to
				// 0, so no row is treated as custom.
				long customCategoryId = getCategoryIdFromName("ueba.category.custom_reports");
				Boolean hasEnabledReports;
				if(categoryid.intValue() == customCategoryId) {
					hasEnabledReports = true;
				}
				else{
					hasEnabledReports = hasEnabledReports(categoryid.intValue());
				}
				if(hasEnabledReports){
					JSONObject categoryMap = new JSONObject();
					categoryMap.put("value", rb.getString((String) row.get("CATEGORY")));
					boolean visible = true;
					String checked = "checked";
					if(!Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString())){visible =false;checked="";}
					categoryMap.put("visible",visible);
					categoryMap.put("checked",checked);
					categoryMap.put("id", categoryid.toString());
					categoryMap.put("checkBoxId", "check" + categoryid.toString());
					categoryMap.put("class", (categoryid.equals(1)) ? "active" : "");
					reportCategoryList.put(categoryMap);
				}
				
			}
		}			
		return reportCategoryList;
	}	
	
	/**
	 * Walks the category's enabled groups and stops at the first one that holds an enabled report.
	 * It returns false when there are no groups or the query fails.
	 */
	public static Boolean hasEnabledReports(long catogoryId){
		Boolean status = false;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), catogoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("SubCategoryGroup");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long groupId = Long.parseLong(row.get("GROUP_ID").toString());
					status=hasReportsInGroup(groupId);
					if(status){
						break;
					}
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * True when at least one report in the group has REPORT_ENABLED set; IS_ENABLED is not checked
	 * here.
	 */
	public static Boolean hasReportsInGroup(long groupId){
		Boolean status = false;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				status = true;
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Lists enabled modules ordered by MODULE_ID. All modules are wrapped in one inner array, so
	 * the result is [[module, ...]], or [] when none are enabled. title and value both carry the
	 * localized name.
	 */
	public static JSONArray getModulesEmber(HttpServletRequest request) throws Exception{
		ADSResourceBundle rb=UEBAI18N.getInstance().getBundle(request);
		
		JSONArray reportModuleList = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleTable"));
		query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
		query.addSortColumn(new SortColumn("ModuleTable", "MODULE_ID",true));
		Criteria criteria = new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"),true,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dObj = CommonUtil.getPersistence().get(query);
		if(!dObj.isEmpty()){
			JSONArray optGroup = new JSONArray();
			Iterator iterator = dObj.getRows("ModuleTable");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				JSONObject moduleMap = new JSONObject();
				Integer moduleID = Integer.valueOf(row.get("MODULE_ID").toString());
				moduleMap.put("id", moduleID);
				moduleMap.put("title", rb.getString((String) row.get("NAME")));
				moduleMap.put("value", rb.getString((String) row.get("NAME")));
				optGroup.put(moduleMap);
			}
			reportModuleList.put(optGroup);
		}			
		return reportModuleList;
	}

	/**
	 * Flat list of enabled modules, further narrowed by customReportCriteria when it is not null.
	 * No sort is applied, so the order is whatever the query returns.
	 */
	public static JSONArray getModules(HttpServletRequest request, Criteria customReportCriteria) throws Exception{
		ADSResourceBundle rb=UEBAI18N.getInstance().getBundle(request);
		JSONArray reportModuleList = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleTable"));
		query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"),true,QueryConstants.EQUAL);
		if(customReportCriteria != null) {
			criteria = criteria.and(customReportCriteria);
		}
		query.setCriteria(criteria);
		DataObject dObj = CommonUtil.getPersistence().get(query);
		if(!dObj.isEmpty()){
			Iterator iterator = dObj.getRows("ModuleTable");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				JSONObject moduleMap = new JSONObject();
				Integer moduleID = Integer.valueOf(row.get("MODULE_ID").toString());
				moduleMap.put("id", moduleID);
				moduleMap.put("value", rb.getString((String) row.get("NAME")));
				reportModuleList.put(moduleMap);
			}
		}
		return reportModuleList;
	}
	
	/**
	 * Resolves a category by its stored CATEGORY key. Unlike most id lookups here it returns 0,
	 * not -1, when nothing matches.
	 */
	public static long getCategoryIdFromName(String categoryName) {
		long categoryId=0l;
		try{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
			Criteria dcCriteria =  new Criteria(Column.getColumn("CategoryTable","CATEGORY"),categoryName,QueryConstants.EQUAL,false);
			query.setCriteria(dcCriteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if(!dobj.isEmpty()){
				categoryId = Long.parseLong(dobj.getFirstValue("CategoryTable","CATEGORY_ID").toString());
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;
	}

    /**
     * Returns the ids of report-enabled categories in ascending CATEGORY_ID order, or an empty
     * array if the query fails.
     */
    public static JSONArray getReportCategoryIDs(){
    	JSONArray reportCategoryList = new JSONArray();
		try {
			
			DataObject dObj = getReportCategoriesDO();
			if(!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("CategoryTable");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long categoryid = Long.parseLong(row.get("CATEGORY_ID").toString());
					reportCategoryList.put(categoryid);
				}
			}
			
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    	return reportCategoryList;
    }
    
    
	/**
	 * Shared query for getReportCategoryIDs; exceptions propagate so the caller decides how to
	 * handle them.
	 */
	private static DataObject getReportCategoriesDO() throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
		query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable","CATEGORY_ID"),true),0);
		query.setCriteria(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"),true,QueryConstants.EQUAL));
		return  CommonUtil.getPersistence().get(query);
	}
    
	
	/**
	 * Maps each category id, as a string key, to its subcategory groups. For input [3, 5] the
	 * result is {"3": [...], "5": [...]}.
	 */
	public static JSONObject getLeftTree(JSONArray categoryArray, ADSResourceBundle rb) {
		JSONObject array = new JSONObject();
		try {
			for (int i = 0; i < categoryArray.length(); i++) {
				long categoryId = categoryArray.getLong(i);
				JSONArray subCategories = getSubCategoryGroups(categoryId,rb);
				array.put(Long.toString(categoryId), subCategories);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} 
		return array;
	}
	
	/**
	 * Returns the category's enabled groups ordered by PRIORITY, each with the reports the current
	 * user may see. Groups with no visible reports are omitted. Group names starting with
	 * "ueba.subcategory_group" are resource keys and get ".group_name" appended before lookup.
	 */
	private static JSONArray getSubCategoryGroups(Long categoryId, ADSResourceBundle rb){
		JSONArray subCategoryArray = new JSONArray();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"),true));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("SubCategoryGroup");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
					String groupName = row.get("GROUP_NAME").toString();
					if(groupName.startsWith("ueba.subcategory_group")){
						groupName = rb.getString(row.get("GROUP_NAME")+".group_name");
					}
					JSONArray getReportsArray = getReports(groupId, rb);
					if( getReportsArray.length() > 0) {
						JSONObject groupDetails = new JSONObject();
						groupDetails.put("subCategoryId", groupId);
						groupDetails.put("name", groupName);
						groupDetails.put("hasDropdown", true);
						groupDetails.put("list", getReportsArray);
						subCategoryArray.put(groupDetails);
					}
				}
			}
			// When the custom reports category ends up empty, a single placeholder group is added
			// so the tree still shows an entry. Its one item has modelId -1. The category is
			// recognized by comparing localized names.
			if(subCategoryArray.length() == 0 && getcategoryNameFromID(categoryId,rb).equals(rb.getString("ueba.category.custom_reports"))){
				JSONArray reportArray = new JSONArray();
				JSONObject reportDetails = new JSONObject();
				reportDetails.put("modelId", -1);
				reportDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
				reportDetails.put("routeName", "reports.all-reports");
				reportArray.put(reportDetails);
				JSONObject groupDetails = new JSONObject();
				groupDetails.put("subCategoryId", getgroupIDFromName(rb.getString("ueba.subcategory_group.my_reports.group_name")));
				groupDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
				groupDetails.put("hasDropdown", true);
				groupDetails.put("list", reportArray);
				subCategoryArray.put(groupDetails);				
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subCategoryArray;
	}

	/**
	 * Lists the enabled reports of a group that are mapped to the logged-in user, ordered by
	 * PRIORITY. The user comes from the current credential, so this works only inside an
	 * authenticated request.
	 */
	private static JSONArray getReports(Long groupId, ADSResourceBundle rb){
		JSONArray subCategoryArray = new JSONArray();
		try{
			Long userId = AuthUtil.getUserCredential().getUserId();
			HashSet<Long> reportSet = (HashSet<Long>) getReportsForUser(userId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			Criteria idCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, QueryConstants.EQUAL);
			// The user's report ids are applied as an IN list, so reports not mapped to the user
			// never reach the tree.
			Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"), reportSet.toArray(), QueryConstants.IN);
			Criteria enableCriteria = new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"), true, QueryConstants.EQUAL);
			enableCriteria = enableCriteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"), true, QueryConstants.EQUAL));
			Criteria criteria = DBUtil.combineCriteria(idCriteria, reportCriteria);
			criteria = DBUtil.combineCriteria(criteria, enableCriteria);
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"),true),0);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("UEBAReports");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long subCategoryId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					String subCategoryName = rb.getString(row.get("UEBA_REPORT_NAME").toString());
					JSONObject groupDetails = new JSONObject();
					groupDetails.put("modelId", subCategoryId);
					groupDetails.put("name", subCategoryName);
					groupDetails.put("routeName", "reports.all-reports");
					subCategoryArray.put(groupDetails);
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subCategoryArray;
	}
	
	
	/**
	 * Returns REPORT_CATEGORY_TYPE for the report, defaulting to 1 when the report is missing.
	 * Only DataAccessException is caught; a value that is not an Integer makes the cast throw to
	 * the caller.
	 */
	public static Integer getCategoryType(Long auditReportId){
		Integer categoryId = 1;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"),auditReportId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports",criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getRow("UEBAReports");
				categoryId = (Integer) row.get("REPORT_CATEGORY_TYPE");
			}
		} catch(DataAccessException dae){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(dae));
		}
		return categoryId;
	}
	
	/**
	 * Builds the advanced search settings for a table. Searchable columns are those that are
	 * visible, searchenabled and not background columns. Columns with dataType 2 are also listed
	 * as nonCharColumns. Search types, integer search types and AND/OR operators are built from
	 * localized labels. The saved search groups are copied from advSearchData when present, and an
	 * empty list is used otherwise.
	 */
	public static JSONObject getAdvSearchOptions(JSONObject tabInputParams,JSONArray tableAllColumnList,ADSResourceBundle rb) throws Exception{
		JSONObject tableSearchOptions = new JSONObject();
		JSONArray columnsList = new JSONArray();
		JSONArray nonCharColumns = new JSONArray();
		for(int i=0;i<tableAllColumnList.length();i++){
			JSONObject column = tableAllColumnList.getJSONObject(i);
			// Each of the three flags must be present as a Boolean; a column object missing one
			// throws and the whole call fails.
			if(!(Boolean)column.get("bgcolumn") && (Boolean)column.get("visible") && (Boolean)column.get("searchenabled")){
				JSONObject searchRowColumn = new JSONObject();
				String columnName = (String) column.get("columnalias");
				searchRowColumn.put("id",columnName);
				searchRowColumn.put("value",column.get("displayname"));
				columnsList.put(searchRowColumn);
				if(column.get("dataType").toString().equalsIgnoreCase("2")){
					nonCharColumns.put(columnName);
				}
			}
		}
    	String[] searchTypesArr = {"contains","notContains","startsWith","endsWith","equals","notEquals"};
    	StringBuilder searchTypesStr = new StringBuilder();
    	for(String str : searchTypesArr){
    		// Each option is written as JSON text with the localized label inside single quotes
    		// and then parsed by org.json. A label containing an unescaped single quote would
    		// therefore change the parsed structure.
    		searchTypesStr.append("{value:'").append(rb.getString("ueba.advsearch.searchtypes."+str)).append("',id:'").append(str).append("'},");
    	}
    	// The substring drops the trailing comma left by the loop before the text is wrapped in
    	// brackets and parsed.
    	JSONArray searchTypes = new JSONArray("["+searchTypesStr.substring(0, searchTypesStr.length() - 1)+"]");
    	String[] integerSearchTypesArr = {"equals","notEquals"};
    	StringBuilder integerSearchTypesStr = new StringBuilder();
    	for(String str : integerSearchTypesArr){
    		integerSearchTypesStr.append("{value:'").append(rb.getString("ueba.advsearch.searchtypes."+str)).append("',id:'").append(str).append("'},");
    	}
    	JSONArray integerSearchTypes = new JSONArray("["+integerSearchTypesStr.substring(0, integerSearchTypesStr.length() - 1)+"]");
    	JSONArray searchOperators = new JSONArray("[{value:'"+rb.getString("ueba.advsearch.operator.and")+"',id:'AND'},{value:'"+rb.getString("ueba.advsearch.operator.or")+"',id:'OR'}]");
    	JSONObject emptySearchGroup = new JSONObject();
    	emptySearchGroup.put("openBraces",new JSONArray());
    	// The blank search row defaults to the first searchable column; with no searchable
    	// columns, searchColumn is left out.
    	if(columnsList.length() > 0){
    		emptySearchGroup.put("searchColumn",((JSONObject)columnsList.get(0)).get("id"));
    	}
    	emptySearchGroup.put("searchType","contains");
    	emptySearchGroup.put("searchValue","");
    	emptySearchGroup.put("closeBraces",new JSONArray());
    	emptySearchGroup.put("searchOperator","AND");
    	tableSearchOptions.put("columnsList", columnsList);
    	tableSearchOptions.put("nonCharColumns", nonCharColumns);
    	tableSearchOptions.put("searchTypes", searchTypes);
    	tableSearchOptions.put("integerSearchTypes", integerSearchTypes);
    	tableSearchOptions.put("searchOperators", searchOperators);
    	tableSearchOptions.put("emptySearchGroup", emptySearchGroup);
    	// When advSearchData is present, it must contain searchGroups, searchQuery and errorText,
    	// or a JSONException is thrown to the caller.
    	if(tabInputParams.has("advSearchData")){
    		tableSearchOptions.put("searchGroups", tabInputParams.getJSONObject("advSearchData").getJSONArray("searchGroups"));
			tableSearchOptions.put("searchQuery", tabInputParams.getJSONObject("advSearchData").get("searchQuery"));
			tableSearchOptions.put("errorText", tabInputParams.getJSONObject("advSearchData").get("errorText"));
    	} else {
    		tableSearchOptions.put("searchGroups", new JSONArray());
    	}
		return tableSearchOptions;
	}
	
	/**
	 * Returns the base model ids mapped to the view whose FEATURE_LIST matches the chosen
	 * features, joined with commas: for ids 3 and 5 the result is "3,5", and "" when none match.
	 * userOrHostCriteria 0 selects the user features, 1 the host feature, and any other value all
	 * three.
	 */
	public static String getBaseModels(Long cvId, int userOrHostCriteria) {
		StringBuilder baseModels = new StringBuilder();
		try {
			ArrayList<String> features = new ArrayList<>();
			// The comparison constant is passed to the criteria as a raw int: 8 for the user-only
			// and host-only lists, 9 for the combined list.
			int compare = 8;
			if(userOrHostCriteria == 0) {
				features.add("cs_username");
				features.add("USERNAME");
			} else if (userOrHostCriteria == 1) {
				features.add("HOSTNAME");
			} else {
				features.add("cs_username");
				features.add("USERNAME");
				features.add("HOSTNAME");
				compare = 9;
			}
			
			Table table = Table.getTable("UEBACVBaseModelMapping");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping","*"));
			query.addSelectColumn(Column.getColumn("ModelTable", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","BASE_MODEL_ID"), Column.getColumn("ModelTable","BASE_MODEL_ID"), QueryConstants.EQUAL);
			Join join = new Join("UEBACVBaseModelMapping","ModelTable", criteria,Join.INNER_JOIN);
			query.addJoin(join);
			Criteria idCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","CV_ID"), cvId, QueryConstants.EQUAL);
			Criteria featureCriteria = new Criteria(Column.getColumn("ModelTable", "FEATURE_LIST"), features.toArray(), compare);
			query.setCriteria(idCriteria.and(featureCriteria));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("ModelTable");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					int baseModelId = Integer.parseInt(row.get("BASE_MODEL_ID").toString());
					// An empty builder means no id has been written yet, so the first id is
					// written without a leading comma.
					if(baseModels.toString().equalsIgnoreCase("")){
						baseModels = new StringBuilder(String.valueOf(baseModelId));
					} else {
						baseModels.append(",").append(baseModelId);
					}
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return baseModels.toString();
	}
	
	/**
	 * Returns the highest-priority enabled report in the category's first enabled group, or 0 when
	 * none exists. A category with no enabled group yields group 0, which normally matches no
	 * reports.
	 */
	public static Long getFirstReportId(Long categoryId) {
		long reportId=0l;
		try {
			Long groupId = getFirstGroupId(categoryId);
			Table table = Table.getTable("UEBAReports");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("UEBAReports","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"),true),0);
			Criteria categoryCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, QueryConstants.EQUAL);
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"), true, QueryConstants.EQUAL));
			query.setCriteria(categoryCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
			reportId = Long.parseLong(dObj.getFirstValue("UEBAReports","UEBA_REPORT_ID").toString());
			}
				
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;			
	}
	
	/**
	 * Returns the lowest-PRIORITY enabled group of the category, or 0.
	 */
	private static Long getFirstGroupId(Long categoryId) {
		long groupId=0l;
		try {
			Table table = Table.getTable("SubCategoryGroup");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("SubCategoryGroup","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"),true),0);
			Criteria categoryCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"), true, QueryConstants.EQUAL));
			query.setCriteria(categoryCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
			groupId = Long.parseLong(dObj.getFirstValue("SubCategoryGroup","GROUP_ID").toString());
			}
				
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;			
	}

	/**
	 * Picks the first visible and enabled category, ordered by MODULE_ID and then PRIORITY, or
	 * returns 0 when none exists.
	 */
	static Long getFirstCategoryId() {
		long categoryId=0l;
		try {
			Table table = Table.getTable("CategoryTable");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("CategoryTable","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "MODULE_ID"),true),0);
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"),true),1);
			Criteria visibleCriteria = new Criteria(Column.getColumn("CategoryTable","REPORT_VISIBLE"), true, QueryConstants.EQUAL);
			visibleCriteria=visibleCriteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"), true, QueryConstants.EQUAL));
			query.setCriteria(visibleCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
			categoryId = Long.parseLong(dObj.getFirstValue("CategoryTable","CATEGORY_ID").toString());
			}
				
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;			
	}
	
	/**
	 * Stores the default category and its first report both in the HTTP session and in
	 * returnObject under the same keys. The category must be resolved first because the report
	 * lookup depends on it.
	 */
	public static void updateReportIds(HttpServletRequest request, JSONObject returnObject){
		try{
			HttpSession session = request.getSession();
			Long categoryId = getFirstCategoryId();
			session.setAttribute("REPORT_CATEGORY_ID", categoryId);
			returnObject.put("REPORT_CATEGORY_ID", categoryId);
			Long reportId = getFirstReportId(categoryId);
			session.setAttribute("REPORT_MODEL_ID", reportId);
			returnObject.put("REPORT_MODEL_ID", reportId);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * True when the custom reports category has no report reachable through its groups. A failed
	 * query also returns true, which makes callers hide the custom reports category.
	 */
	private static boolean isCustomReportsEmpty() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(new Column(null, "*"));
			query.addJoin(new Join("CategoryTable","SubCategoryGroup",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("SubCategoryGroup","UEBAReports",new String[]{"GROUP_ID"},new String[]{"REPORT_CATEGORY_ID"},Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("CategoryTable","CATEGORY"),"ueba.category.custom_reports",QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(query);
			if(dObj.isEmpty()) {
				return true;
			}else {
				return false;
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}
	
	/**
	 * Writes NO_OF_COLUMNS for the view with a direct update query, without loading the row first.
	 */
	public static void updateNumberOfColumns(Long cvId, Long columnValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig","CV_ID"),cvId,QueryConstants.EQUAL);
			UpdateQuery upquery = new UpdateQueryImpl("UEBACVConfig");
			upquery.setUpdateColumn("NO_OF_COLUMNS", columnValue);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns the stored column count for the view, or 0 when the view is missing.
	 */
	public static int getNumberOfColumn(Long cvId) {
		int columnValue=0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig","CV_ID"),cvId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig",criteria);
			if(!dObj.isEmpty()){
				columnValue = Integer.parseInt(dObj.getFirstValue("UEBACVConfig","NO_OF_COLUMNS").toString());
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnValue;
	}
	
	/**
	 * Reads IS_ENABLED, not REPORT_ENABLED; false when the report does not exist.
	 */
	public static boolean checkUEBAReportStatus(Long reportId){
		boolean status=false;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAReports",criteria);
			if(!dObj.isEmpty()){
				status = Boolean.parseBoolean(dObj.getFirstValue("UEBAReports","IS_ENABLED").toString());
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}

	/**
	 * Fetches across the category, group, report and user-mapping tables together, with criteria
	 * spanning all four. Any returned row means the report and its group and category are enabled,
	 * the category is visible, and the report is mapped to the user.
	 */
	public static boolean isValidReport(Long reportId, long userId) {
		boolean status=false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_VISIBLE"),true,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports","USER_ID"),userId,QueryConstants.EQUAL));
			DataObject dataObject=CommonUtil.getPersistence().get(Arrays.asList(new String[] {"CategoryTable","SubCategoryGroup","UEBAReports","UserUEBAReports"}),criteria);
			if(!dataObject.isEmpty()){
				status =  true;		
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Returns the first enabled, visible, non-custom report in display order: module id, then
	 * category, group and report priority. It returns -1 when nothing qualifies.
	 */
	public static Long getFirstReport(){
		Long reportId=-1l;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
			selectQuery.addJoin(new Join(Table.getTable("UEBAReports"),Table.getTable("SubCategoryGroup"),new String[] {"REPORT_CATEGORY_ID"},new String[] {"GROUP_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("SubCategoryGroup"),Table.getTable("CategoryTable"),new String[] {"CATEGORY_ID"},new String[] {"CATEGORY_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("CategoryTable"),Table.getTable("ModuleTable"),new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn("UEBAReports","UEBA_REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup","GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CategoryTable","CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ModuleTable","MODULE_ID"));

			Criteria criteria=new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"),true,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("CategoryTable","CATEGORY"),"ueba.category.custom_reports",QueryConstants.NOT_EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_VISIBLE"),true,QueryConstants.EQUAL));
			
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ModuleTable", "MODULE_ID"),true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"),true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"),true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"),true));
					
			DataSet dataset=null;
			Connection connection = null;
			try{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery,connection);
				// Only the first row is read; the loop exits after one iteration because the sort
				// order already places the wanted report first.
				while(dataset != null && dataset.next()){
					reportId=  dataset.getAsLong("UEBA_REPORT_ID");
					break;
				}
			}catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally {
				// Closing in finally releases the connection even when the query throws.
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}   
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}
	
	/**
	 * Returns the ids of all reports, or only those matching criteria when it is not null.
	 */
	public static ArrayList getReportList(Criteria criteria) {
		ArrayList<Long> reportArray = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("UEBAReports");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					reportArray.add(reportId);
				}
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	/**
	 * Resolves a group by its exact stored GROUP_NAME; returns 0, not -1, when nothing matches.
	 */
	public static Long getgroupIDFromName(String groupName) {
		long groupId=0l;
		try{
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup","GROUP_NAME"), groupName, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
			if(!dobj.isEmpty()){
				groupId = Long.parseLong(dobj.getFirstValue("SubCategoryGroup","GROUP_ID").toString());
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;
	}
	
	/**
	 * Returns the view's CRITERIA_TYPE, or 0 when the view is missing.
	 */
	public static int getCriteriaType(Long cvId) {
		int criteriaType = 0;
		try {
			Criteria viewCriteria = new Criteria(Column.getColumn("UEBACVConfig","CV_ID"), cvId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("UEBACVConfig",viewCriteria);
			if(!dataObj.isEmpty()){
				criteriaType = Integer.parseInt(dataObj.getFirstValue("UEBACVConfig","CRITERIA_TYPE").toString());
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return criteriaType;
	}
	
	
	/**
	 * Maps 0 to the user label and 1 to the host label; any other value gets the "not applicable"
	 * label.
	 */
	public static String getUserHostLabel(int selectedUserServer,ADSResourceBundle rb){
		switch(selectedUserServer){
		case 0:  return rb.getString("ueba.common.user"); 
		case 1:  return rb.getString("ueba.common.host"); 
		default: return rb.getString("ueba.common.na");
		}
	}
	
	/**
	 * Maps the business-hours code to a localized label: 0 and unknown codes give all hours, 1
	 * business hours, 2 non-business hours. It returns null only when the resource lookup throws.
	 */
	public static String getReportTimeRange(int businessHour, Long userId, ADSResourceBundle rb)
	{
		try
		{
			switch(businessHour)
			{
			case 0 :
					return rb.getString("ueba.all_hours");
			case 1 :
					return rb.getString("ueba.business_hours");
			case 2 :
					return rb.getString("ueba.non_business_hours");
			default:
					return rb.getString("ueba.all_hours");				
			}		
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}	
		return null;
	}
	
	
	/**
	 * Returns VIEW_ID for the custom view, or -1 when no config row exists.
	 */
	public static Long getViewIDFromCVID(Long cvId)
	{
		Long viewId = -1l;
		try {
			Criteria cvCriteria = new Criteria(Column.getColumn("UEBACVConfig","CV_ID"), cvId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("UEBACVConfig",cvCriteria);
			if(dataObj.size("UEBACVConfig")>0)
			{
				Row descRow = dataObj.getRow("UEBACVConfig");
				viewId=  Long.parseLong(descRow.get("VIEW_ID").toString());
				}
			}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return viewId;
	}

	/**
	 * Searches every index whose name starts with "ueba_anomalies_" for the anomaly document; the
	 * first index holding it with a source decides the result. Anomalies whose type is not 2 are
	 * shown through the dashboard popup and flagged isRawLog. Type 2 builds table data from
	 * seasonal events when UEBA_SEASONAL_ANOMALY exists, and from the stored UEBA_EVENT_DETAILS
	 * list otherwise. If no index holds the document, an empty object is returned.
	 */
	public static JSONObject getEventDetailsFromAnomaly(String anomalyId,JSONArray allColumnList,JSONObject tabInputParams, Long reportId,ClientRequest cReq,String excludeColumnName) {
		JSONObject returnData = new JSONObject();
		try
		{
			Set<String> indicesSet = ESIndexer.getIndicesSet("ueba_anomalies_");
			Iterator indexIterator = indicesSet.iterator();
			while(indexIterator.hasNext())
			{
				String index = (String)indexIterator.next();
				GetResponse response = ESIndexer.getResponse(index, "_doc", anomalyId, null, null);
				if(response.isExists())
				{
					Map<String,Object> data = response.getSource();
					if(data!=null){
					// Long.parseLong requires the id string to be numeric, both here and for the
					// popup call; a non-numeric id throws and yields the empty result.
					if(Long.parseLong(data.get("UEBA_ANOMALY_TYPE").toString()) != 2){
						returnData = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId), "DASHBOARD_ANOMALY_DATA", cReq);
						returnData.put("isRawLog", true);
						return returnData;
					}
					else {
						if(data.containsKey("UEBA_SEASONAL_ANOMALY")){
							LogWriter.GENERAL.info(data.get("UEBA_SEASONAL_ANOMALY").toString());
							JSONArray seasonalData = FetchUtil.getSeasonalEventsFromELA(data,tabInputParams,cReq.getRb());
							returnData = ReportsDisplayUtil.convertSeasonalEventToTableData(seasonalData, allColumnList, tabInputParams, reportId, cReq.getRb(),cReq.getLocale(),excludeColumnName);
						} else {
							List<String> eventList = (List<String>)data.get("UEBA_EVENT_DETAILS");
							returnData = ReportsDisplayUtil.getEventTableData(eventList, allColumnList, tabInputParams, reportId, cReq.getRb(),cReq.getLocale(),excludeColumnName);
						}
						return returnData;
					}
					}
				}
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}

	/**
	 * Turns event objects into table rows: one cell per entry of allColumnList, in column order.
	 * The category's localized name decides the severity conversion, with "Windows" using the
	 * Windows converter and every other name the syslog one. An empty event list still returns a
	 * table, with the no-data message set in tableInputParams.
	 */
	public static JSONObject getEventDetailsFromIndex(JSONArray eventDetails,JSONArray allColumnList,JSONObject tableInputParams, Long reportID,ADSResourceBundle rb, Locale locale) {
		JSONObject returnData = new JSONObject();
		try
		{
			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportID);
			String categoryName = ReportUtil.getcategoryNameFromID(categoryId,rb);
			boolean isWindows = false;
			if(categoryName.equalsIgnoreCase("Windows")){
				isWindows = true;
			}
			int eventLength = eventDetails.length();
			if(eventLength == 0){
				tableInputParams.put("emptyTableMessage",rb.getString("ueba.common.no_data_available"));
			}
			JSONArray columnsList = new JSONArray();
			JSONArray eventDataList = new JSONArray();
			for(int j=0;j<eventLength;j++){
				JSONArray rowArray = new JSONArray();
				for(int i=0;i<allColumnList.length();i++){
					String columnValue = allColumnList.getJSONObject(i).getString("columnalias");
					boolean keyFound = false;
					if(eventDetails.get(j) != null){
						JSONObject eventObject = eventDetails.getJSONObject(j);
						Iterator iterator = eventObject.keys();
						while(iterator.hasNext())
						{
							String key = iterator.next().toString();
							// Keys match column aliases case-insensitively, and only the first
							// matching key is used for a cell.
							if(!key.equalsIgnoreCase(columnValue)){
								continue;
							}
							keyFound = true;
							String value = eventObject.get(key).toString();
							// TIME values must be epoch milliseconds in string form; a non-numeric
							// value throws and aborts the whole table.
							if(key.equalsIgnoreCase("TIME")){
								value = DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(value)),locale);
							}
							// Unlike the alias match above, this check is case-sensitive, so only
							// a key spelled exactly SEVERITY is converted.
							if(key.equals("SEVERITY")) {
								Integer severity = Integer.parseInt(value);
								value = isWindows ? WindowsSeverityConverter.convertForDisplay(severity).toString():SysLogSeverityConverter.convertForDisplay(severity).toString();
							}
							JSONObject rowData = new JSONObject();
							rowData.put("bgcolumn",false);
							rowData.put("visible",true);
							rowData.put("isData",true);
							rowData.put("columnalias",key);
							rowData.put("columnValue",value);
							rowArray.put(rowData);
							break;
						}
						// Columns with no matching key still get a "-" cell, so every row has as
						// many cells as allColumnList has entries.
						if(!keyFound){
							JSONObject rowData = new JSONObject();
							rowData.put("bgcolumn",false);
							rowData.put("visible",true);
							rowData.put("isData",true);
							rowData.put("columnalias",columnValue);
							rowData.put("columnValue","-");
							rowArray.put(rowData);
						}
					}
				}
				JSONObject eventObject = new JSONObject();
				eventObject.put("columnValues",rowArray);
				eventObject.put("rowClass","cur-pointer");
				// Row ids start at 1, one more than the event's index in the array.
				eventObject.put("rowId",j+1);
				eventDataList.put(eventObject);
			}
			JSONObject tableData = new JSONObject();
			tableData.put("tableDataList",eventDataList);
			tableData.put("tableColumnList",allColumnList);
			returnData.put("tableInputParams", tableInputParams);
			returnData.put("tableData", tableData);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}
	/**
	 * Pages through event detail documents for the anomaly across all "ueba_event_details_"
	 * indices, newest TIME first. The total hit count is written into tabInputParams. When those
	 * indices don't exist or hold no hits, it falls back to the anomaly document and excludes the
	 * MSGFIELD column.
	 */
	public static JSONObject getTableData(Object anomalyId, JSONObject tabInputParams,Long reportId,JSONArray allColumnList ,ClientRequest cReq){
		JSONObject returnData = new JSONObject();
		try{
			Set<String> indicesSet = ESIndexer.getIndicesSet("ueba_event_details_");
			if(indicesSet.size() > 0){
				BoolQueryBuilder query = new BoolQueryBuilder();
				ESRetriever retriever = new ESRetriever("ueba_event_details_*");
				query.must(ESQueryUtil.getTermQueryBuilder("anomaly_id", anomalyId));
				retriever.setQuery(query);
				// startValue is 1-based, so 1 is subtracted to get the offset: startValue 1 with
				// rangeValue 25 asks for hits 0 to 24.
				retriever.setRange(tabInputParams.getInt("startValue")-1, tabInputParams.getInt("rangeValue"));
				String sortColumn = "TIME.keyword";
				String sortOrder = "DESC";
				// The sort flag is the negation of a DESC check on a fixed "DESC" order, so false
				// is always passed here.
				retriever.addSortField(sortColumn, !sortOrder.equalsIgnoreCase("DESC") );
				List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
				Long totalCount = retriever.getTotalHits();
				tabInputParams.put("totalCount",totalCount);
				JSONArray eventDetails = new JSONArray();
				if(totalCount > 0){
					for(SearchHit hit : searchHits){
						Map<String,Object> data =hit.getSourceAsMap();
						JSONObject event = new JSONObject();
						for(Map.Entry<String, Object> map : data.entrySet())
						{
							event.put(map.getKey(), map.getValue());
						}
						eventDetails.put(event);
					}
					returnData = getEventDetailsFromIndex(eventDetails, allColumnList, tabInputParams, reportId, cReq.getRb(),cReq.getLocale());	
				}else{
					returnData = getEventDetailsFromAnomaly(anomalyId.toString(),allColumnList,tabInputParams,reportId, cReq,"MSGFIELD");
				}
			}else{
				returnData = getEventDetailsFromAnomaly(anomalyId.toString(),allColumnList,tabInputParams,reportId, cReq,"MSGFIELD");
			}
		}catch(Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return returnData;
	}
	
	/**
	 * Returns the module list and the categories of the selected module. The first module is
	 * selected by default; if wasLoaded is true, selectedSource's selectedModuleID is used
	 * instead. With no modules, get(0) throws and only moduleData is returned. With wasLoaded true
	 * and no selectedSource, the call fails in the same way.
	 */
	public static JSONObject getSelectedModuleAndCategory(JSONObject inputJSONObject,HttpServletRequest request , Criteria customReportCriteria) {
		
		JSONObject returnListMap = new JSONObject();
		try {
			Boolean wasLoaded = inputJSONObject.getBoolean("wasLoaded");
			JSONObject selectedSource = inputJSONObject.optJSONObject("selectedSource");
			JSONArray moduleData = ReportUtil.getModules(request, customReportCriteria);
			returnListMap.put("moduleData", moduleData);
			long selectedModuleID = ((JSONObject) moduleData.get(0)).getLong("id");
			if(wasLoaded){
				selectedModuleID = selectedSource.getLong("selectedModuleID");
			}
			JSONArray categData = ReportUtil.getCategoriesEmber(request,selectedModuleID);
			returnListMap.put("categData", categData);
		} catch(Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return returnListMap;
	}
	
	/**
	 * Returns REPORT_NAME for the custom report with this UNIQUE_ID; if several rows match, the
	 * last one read wins. It returns "" when there is none.
	 */
	public static String getCustomReportNameFromUniqueId(Long uniqueId) {
		String reportName = "";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
			query.setCriteria(new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("UEBACustomReports", "*"));
			DataSet dataset =null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				while(dataset != null && dataset.next()) {
					reportName=dataset.getAsString("REPORT_NAME");
				}
			} catch(Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportName;
	}
	
	
	/**
	 * Returns custom report ids the user has no access to: reports that are not shared to all, not
	 * shared to this user and not created by this user. For example, with SHARE_TO_ALL false,
	 * SHARED_TECHNICIANS "[5,9]" and creator 3, user 7 gets the report back but users 3, 5 and 9
	 * do not.
	 */
	public static ArrayList getCustomReportListWithoutSharedReport(Long userId) {
		ArrayList<Long> reportArray = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
			query.addSelectColumn(Column.getColumn("UEBACustomReports", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("UEBACustomReports");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					Boolean status = true;
					if(Boolean.parseBoolean(row.get("SHARE_TO_ALL").toString())){
						status=false;
					}else{
						// SHARED_TECHNICIANS is stored as JSON array text of user ids; text that
						// is not a valid array throws and ends the whole scan.
						JSONArray sharedTechnicians = new JSONArray(row.get("SHARED_TECHNICIANS").toString());
						int jsonArrayLength = sharedTechnicians.length();
						for(int i=0;i<jsonArrayLength;i++){
							if(userId == sharedTechnicians.getLong(i)){
								status=false;
							}
						}
					}
					// equals compares a boxed value with the Long userId, so the stored
					// CREATED_USER_ID must also be a Long for a match.
					if(row.get("CREATED_USER_ID").equals(userId)){
						status=false;
					}
					if(status){
						reportArray.add(reportId);		
					}
				}
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	/**
	 * Returns the ids of custom reports whose SHARE_TO_ALL is false, read through a direct
	 * connection that is closed in finally.
	 */
	public static ArrayList getCustomReportListWithoutShareAllReport() {
		ArrayList<Long> reportArray = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
			query.addSelectColumn(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBACustomReports", "SHARE_TO_ALL"));
			query.setCriteria(new Criteria(Column.getColumn("UEBACustomReports", "SHARE_TO_ALL"), false, QueryConstants.EQUAL));
			DataSet dataSet = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				while (dataSet != null && dataSet.next()) {
					Long reportId = dataSet.getAsLong("UEBA_REPORT_ID");
					reportArray.add(reportId);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	/**
	 * Removes from reportsList, in place, every custom report already mapped to the user, and
	 * returns the same list. reportId is a Long, so remove(Object) drops the value; passing a
	 * primitive long would select remove(int) and remove by index instead.
	 */
	public static ArrayList removeMappedCustomReports(ArrayList<Long> reportsList,Long userId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserUEBAReports"));
			selectQuery.addJoin(new Join("UserUEBAReports", "UEBACustomReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("UserUEBAReports");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					if(reportsList.contains(reportId)){
						reportsList.remove(reportId);
					}
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportsList;
	}
	
	/**
	 * Returns the ids of every custom report, with no sharing or user filter.
	 */
	public static ArrayList getCustomReportList() {
		ArrayList<Long> reportArray = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
			query.addSelectColumn(Column.getColumn("UEBACustomReports", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("UEBACustomReports");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					reportArray.add(reportId);
				}
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	
	/**
	 * Returns the lowest-id report in the custom reports category, or -1 when there is none.
	 */
	public static Long getFirstCustomReport(){
		return getFirstReportFromCategoryId(getCategoryIdFromName("ueba.category.custom_reports"),-1l);
	}
	
	/**
	 * Returns the lowest UEBA_REPORT_ID among reports whose group belongs to the category, or
	 * defaultValue. The join is a left join, but the criteria filters on the group's CATEGORY_ID,
	 * so reports without a matching group drop out.
	 */
	public static Long getFirstReportFromCategoryId(Long categoryId, Long defaultValue){
		try {
			Table table = Table.getTable("UEBAReports");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("UEBAReports","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),true),0);
			query.addJoin(new Join("UEBAReports","SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" }, new String[] {"GROUP_ID"},Join.LEFT_JOIN) );
			Criteria categoryCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			query.setCriteria(categoryCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(dObj.isEmpty()){
				return defaultValue;
			}else{
				return Long.parseLong(dObj.getFirstValue("UEBAReports","UEBA_REPORT_ID").toString());
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return defaultValue;	
	}
	
	/**
	 * Repackages the custom report filter metadata: columnsArray becomes columnsList and
	 * columnOperatorMap becomes columnRelOpMap.
	 */
	static JSONObject reportFilterData(Long reportId, ClientRequest cReq){
		JSONObject filterData = new JSONObject();
		try{
			JSONObject filterColumnObj = CustomReportsUtil.getUEBAFilterColumnList(reportId,cReq.getRb());
			filterData.put("columnsList",filterColumnObj.get("columnsArray"));
			filterData.put("columnRelOpMap",filterColumnObj.get("columnOperatorMap"));
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return filterData;
	}

	/**
	 * True when a UserUEBAReports row maps this report to the user. It doesn't check that the
	 * report is a custom report, and connection or query failures are logged and give false.
	 */
	public static Boolean customReportViewable(Long reportId, Long userId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserUEBAReports"));
		query.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));
		Criteria crit= new Criteria(Column.getColumn("UserUEBAReports","UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("UserUEBAReports","USER_ID"), userId, QueryConstants.EQUAL));
		query.setCriteria(crit);
		DataSet dataSet = null;
		Connection connection = null;
		Boolean customReport = false;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet != null && dataSet.next()) {
				customReport = true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return customReport;
	}
}
