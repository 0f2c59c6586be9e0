/*
 * Runs the global search for the UEBA client. It returns recent or frequently viewed reports, new
 * features, settings pages, help documents and reports that match a search string, each as a
 * JSONArray. Report search reads the row cache built by GlobalSearchRunnable and keeps rows that
 * strCompare matches. getSearchResult then nests them as module, category and report through
 * getCategoryForSearch and getReportForSearch, which pass totals back through the static count and
 * reportCount fields. Database methods close their data set and connection in finally, and errors
 * are logged so that whatever was collected so far is returned.
 */
package com.zoho.za.ueba.client.api.app;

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
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchHandler {

	/**
	 * Running number of report entries that getReportForSearch has added for the module being
	 * built. getSearchResult reads it and sets it back to 0 after each module.
	 */
	public static int count=0;
	/**
	 * Per module, the sum over its categories of min(3, reports in that category), added up by
	 * getCategoryForSearch and reset by getSearchResult.
	 */
	public static int reportCount=0;
	
	/**
	 * Joins the user's viewed-report rows to enabled reports, their subcategory group and their
	 * category. It returns up to limit entries, each with a localized "group - report" name and
	 * the report id as a string.
	 */
	public static JSONArray getRecentFavouriteReports(Long userId,ADSResourceBundle rb,Boolean isFrequent,int limit) {
		JSONArray ret=new JSONArray();
		SelectQuery query=new SelectQueryImpl(Table.getTable("UEBAFrequentlyViewedReports"));
		Join innerJoin = new Join(Table.getTable("UEBAFrequentlyViewedReports"), Table.getTable("UEBAReports"), new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN);
		Join reportJoin = new Join(Table.getTable("UEBAReports"), Table.getTable("SubCategoryGroup"),new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
		Join categoryJoin = new Join(Table.getTable("SubCategoryGroup"), Table.getTable("CategoryTable"),new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN);
		query.addJoin(innerJoin);
		query.addJoin(reportJoin);
		query.addJoin(categoryJoin);
		query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
		query.addSelectColumn(Column.getColumn("SubCategoryGroup","GROUP_NAME"));
		Criteria crit=new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "USER_ID"), userId, QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"), true, QueryConstants.EQUAL));
		crit=crit.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"), true, QueryConstants.EQUAL));
		crit=crit.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"), true, QueryConstants.EQUAL));
		query.setCriteria(crit);
		// Frequent mode orders by view count, highest first; otherwise the most recently viewed
		// report comes first.
		if(isFrequent) {
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAFrequentlyViewedReports", "COUNT"), false));
		}
		else {
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAFrequentlyViewedReports", "REPORT_VIEW_TIME"), false));
		}
		DataSet dataset=null;
		Connection connection=null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			// This local counter hides the static reportCount, so the static field is not touched
			// here. It starts at 1, so with limit 0 or less it never equals limit and every row is
			// returned.
			int reportCount=1;
			while(dataset!=null && dataset.next()) {
				JSONObject jsonObject=new JSONObject();
				String groupName= dataset.getAsString("GROUP_NAME");
				// Group names that contain this key prefix are stored without their suffix, so
				// ".group_name" is added before the resource bundle lookup.
				if(groupName.contains("ueba.subcategory_group"))
				{
					groupName= groupName.concat(".group_name");
				}
				String group=rb.getString(groupName);
				String reportName=rb.getString(dataset.getAsString("UEBA_REPORT_NAME"));
				jsonObject.put("REPORT_NAME", group.concat(" - ").concat(reportName));
				jsonObject.put("REPORT_ID",dataset.getAsLong("UEBA_REPORT_ID").toString());
				ret.put(jsonObject);
				// After the limit-th row the method returns early, and the finally block still
				// closes the data set and connection.
				if(reportCount==limit) {
					return ret;
				}
				reportCount++;
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return ret;
	}
	/**
	 * Lists every UEBANewFeature row as a route name with a localized display name, but only rows
	 * that pass the role check below.
	 */
	public static JSONArray getLatestUEBAFeatures(ADSResourceBundle rb,ClientRequest cReq) {
		JSONArray ret=new JSONArray();
		Connection connection=null;
		DataSet dataSet=null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBANewFeature"));
			query.addSelectColumn(Column.getColumn("UEBANewFeature", "*"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet!=null && dataSet.next()) {
				JSONObject jsonObject = new JSONObject();
				Long roleId = dataSet.getAsLong("ROLE_ID");
				Long roleIdfromUVHvalues = UVHConstants.ROLE_OPERATOR;
				// A row is kept when the caller's user id is 1, or when the row's ROLE_ID equals
				// UVHConstants.ROLE_OPERATOR.
				if(cReq.getUserId()==1L || roleId.equals(roleIdfromUVHvalues))
				{
					jsonObject.put("routeName", dataSet.getAsString("route_name"));
					jsonObject.put("routeDisplayName", rb.getString(dataSet.getAsString("display_name")));
					ret.put(jsonObject);
				}
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return ret;
	
	}
	/**
	 * Filters the features from getLatestUEBAFeatures by their localized display name, using the
	 * same word matching as report search.
	 */
	public static JSONArray getnewFeature(String searchString, ADSResourceBundle rb,ClientRequest cReq)
	{
		JSONArray ret=new JSONArray();
		JSONArray jsonArray =getLatestUEBAFeatures(rb,cReq);
		try {
			// The words are split once so that strCompare can fall back to matching word by word.
			String[] searchStringArr = searchString.split(" ");
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				String displayName = object.getString("routeDisplayName");
				if(strCompare(displayName, searchString, searchStringArr))
				{
					ret.put(object);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return ret;
	}
	
	/**
	 * Runs the role-filtered action query from getRolefromAction and keeps left-menu entries under
	 * the settings parent whose localized name matches the search. Each match becomes a display
	 * name with its action name as the route.
	 */
	public static JSONArray getSettings(String searchString, ADSResourceBundle rb,ClientRequest cReq) {
		JSONArray ret=new JSONArray();	
		Connection connection=null;
		DataSet dataset=null;
		try {
			SelectQuery query=getRolefromAction(cReq);
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			
			String[] searchStringArr = searchString.split(" ");
			String displayName = "";
			while(dataset!=null && dataset.next())
			{
				Long actionTypeId = UVHConstants.ADSACTIONTYPE_LHS_MENU;
				Long parentId = UVHConstants.ADSACTION_SETTINGS;
				
				// Both the action type and the parent action must match; any other action row is
				// skipped.
				if(dataset.getAsLong("ACTION_TYPE_ID").equals(actionTypeId) && dataset.getAsLong("PARENT_ACTION_ID").equals(parentId)){
					displayName = rb.getString(dataset.getAsString("DISPLAY_NAME"));
					if(strCompare(displayName, searchString, searchStringArr))
					{
						JSONObject rep = new JSONObject();
						rep.put("routeDisplayName", displayName);
						rep.put("routeName", dataset.getAsString("ACTION_NAME"));
						ret.put(rep);
					}
				}
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return ret;
	}
	
	/**
	 * Matches help documents by a case-insensitive substring in either the URL or the localized
	 * document name.
	 */
	public static JSONArray getHelpSearch(String searchString, ADSResourceBundle rb) {
		JSONArray ret=new JSONArray();
		Connection connection=null;
		DataSet dataSet=null;
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAHelpFeature"));
			query.addSelectColumn(Column.getColumn("UEBAHelpFeature", "*"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet!=null && dataSet.next()) {
				boolean canAdd=false;
				JSONObject jsonObject = new JSONObject();
				String documentName = rb.getString(dataSet.getAsString("DOCUMENT_NAME"));

				// The URL is tested first, and the else-if means a document that matches on both
				// is added only once.
				if(dataSet.getAsString("url").toLowerCase().contains(searchString.toLowerCase())){
					jsonObject.put("url",dataSet.getAsString("url"));
					jsonObject.put("name",documentName);
					ret.put(jsonObject);
				}
				else if (documentName.toLowerCase().contains(searchString.toLowerCase())) {
					jsonObject.put("url",dataSet.getAsString("url"));
					jsonObject.put("name",documentName);
					ret.put(jsonObject);
				}
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return ret;
	}
	
	/*
	 * this method gets the matching reports from getReportSearch
	 * We will traverse that JsonArray and if MODULE_ID is not there in moduleObject then
	 * we will put it to moduleObject and add search result json to moduleJson
	 */
	
	public static synchronized JSONArray getSearchResult(String searchReport,ADSResourceBundle rb,ClientRequest cReq){

		// Report rows come from getReportSearch in cache order, so modules appear in the order of
		// their first matching row.
		JSONArray ret=getReportSearch(searchReport,rb,cReq);
		int length = ret.length();
		JSONArray moduleJson=new JSONArray();
		JSONObject moduleObject=new JSONObject();
		
		try {
			for(int i=0;i<length;i++)
			{
				JSONObject json=ret.getJSONObject(i);
				String moduleId=json.getString("MODULE_ID");
				// moduleObject records modules already emitted, so each module is built once from
				// the first row that carries it.
				if(!moduleObject.has(moduleId))
				{
					moduleObject.put(moduleId,json.getString("MODULE_NAME"));
					JSONArray array=getCategoryForSearch(moduleId,ret);
					JSONObject object1=new JSONObject();
					object1.put("MODULE_NAME",json.getString("MODULE_NAME"));
					object1.put("MODULE_ID",json.getString("MODULE_ID"));
					// These values were filled in by the getCategoryForSearch call just above, for
					// this module only.
					object1.put("REPORT_TOTAL_COUNT", count);
					object1.put("COUNT", reportCount);
					object1.put("CATEGORY_LIST",array);
					
					// Resetting here keeps the next module's totals from including this module's
					// reports.
					count=0;
					reportCount=0;
					moduleJson.put(object1);
				}
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return moduleJson;
	}
	
	/*
	 * this method take module_id as parameter and complete searchTable json generated from getsearch method
	 * then we will traverse searchTable json and if module_id is same in searchTable json and category_id is not there in Object
	 * then we will put category_id to object and create category json contains category name and list of reports for that category 
	 * by calling the method getReportForSearch
	 */
	
	public static synchronized JSONArray getCategoryForSearch(String module_id,JSONArray ret) {
		JSONObject categoryObject=new JSONObject();
		JSONArray category=new JSONArray();
		
		try {
			// tempCount holds count as it stood before the current category, so count minus
			// tempCount is that category's report count.
			int tempCount=0;
			int categoryCount=3;
			for(int i=0;i<ret.length();i++) {
				JSONObject json=ret.getJSONObject(i);
				// A category is built only for rows of the given module and only the first time
				// its CATEGORY_ID is seen.
				if(module_id.equals(json.getString("MODULE_ID")) && !categoryObject.has(json.getString("CATEGORY_ID"))) {
					categoryObject.put(json.getString("CATEGORY_ID"),json.getString("CATEGORY"));
					JSONObject jsonObject=new JSONObject();
					// Numbering starts at 1 for every category, so UNIQUE_ID is unique only within
					// one category's REPORT_LIST.
					int id=1;
					JSONArray array=getReportForSearch(json.getString("CATEGORY_ID"),ret,id);
					jsonObject.put("CATEGORY",json.getString("CATEGORY"));
					// Each category adds at most 3 to reportCount. For example, categories with 5
					// and 2 reports give count 5, then reportCount 3; then count 7, so 7-5=2 is
					// added and reportCount becomes 5.
					if(categoryCount<count-tempCount) {
						reportCount=reportCount+3;
					}
					else {
						reportCount=reportCount+(count-tempCount);
					}
					tempCount=count;
					jsonObject.put("REPORT_LIST",array);
					category.put(jsonObject);
				}
			}
			
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return category;
	}
	
	/*
	 * this method will take category_id then searchTable json then id
	 * id is the starting UNIQUE_ID given to the reports
	 * here we will traverse the whole searchTable json and if category_id is same then
	 * we will create reportObject and that object will added to reportJson.
	 */
	
	public static synchronized JSONArray getReportForSearch(String category_id,JSONArray ret,int id) {
		JSONArray reportJson=new JSONArray();
		try {
			for(int i=0;i<ret.length();i++) {
				JSONObject json=ret.getJSONObject(i);
				if(category_id.equals(json.getString("CATEGORY_ID")))
				{	
					JSONObject reportObject=new JSONObject();
					reportObject.put("REPORT_ID",json.getString("REPORT_ID"));
					reportObject.put("REPORT_NAME",json.getString("REPORT_NAME"));
					reportObject.put("UNIQUE_ID",id++);
					reportJson.put(reportObject);
					// Each appended report raises the shared total that getCategoryForSearch and
					// getSearchResult read.
					count++;
				}
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportJson;
	}
	
	/*
	 * this method will take searchReport as a parameter
	 * then searchReport will compared with report name or category name or subcategory(group_name) name
	 * if matches then json will be constructed and added to json array  
	 */
			
	public static JSONArray getReportSearch(String searchReport,ADSResourceBundle rb,ClientRequest cReq) {
		// The cache is loaded when GlobalSearchRunnable is first used. Each row is localized for
		// report name, category and subcategory before matching.
		JSONArray searchReportsTempTable=GlobalSearchRunnable.getSearchReportsTempTable();
		JSONArray ret=new JSONArray();

		try {
			int searchReportsTempTableLength=searchReportsTempTable.length();
			String[] searchReportArr = searchReport.split(" ");
			for(int i=0;i<searchReportsTempTableLength;i++) {
				JSONObject jsonObject=searchReportsTempTable.getJSONObject(i);
				Long categoryId=Long.parseLong(jsonObject.getString("CATEGORY_ID"));
				String name = rb.getString(jsonObject.getString("UEBA_REPORT_NAME"));
				String category = rb.getString(jsonObject.getString("CATEGORY"));
				String groupName= jsonObject.getString("GROUP_NAME");
				// The same suffix rule as for favourites applies, so the subcategory name can be
				// resolved from the bundle.
				if(groupName.contains("ueba.subcategory_group"))
				{
					groupName= jsonObject.getString("GROUP_NAME").concat(".group_name");
				}
				String subCategory = rb.getString(groupName);
				boolean canAdd = false;
				// Matching tries the report name, then the subcategory, then the category, and
				// stops at the first hit.
				if(!canAdd) {
					canAdd = strCompare(name, searchReport, searchReportArr);
				}
				if(!canAdd) {
					canAdd = strCompare(subCategory, searchReport, searchReportArr);
				}
				if(!canAdd) {
					canAdd = strCompare(category , searchReport, searchReportArr); 
				}
				if(canAdd) {	
					JSONObject rep=new JSONObject();
					String groupReport=subCategory.concat(" - ").concat(name);
					rep.put("MODULE_NAME",rb.getString(jsonObject.getString("MODULE_NAME")));
					rep.put("MODULE_ID",jsonObject.getString("MODULE_ID"));
					rep.put("CATEGORY",category);
					rep.put("CATEGORY_ID",jsonObject.getString("CATEGORY_ID"));
					rep.put("REPORT_NAME",groupReport);
					rep.put("REPORT_ID",jsonObject.get("UEBA_REPORT_ID"));
					Long moduleId=UVHConstants.MODULE_CUSTOM_REPORT;
					// Rows of the custom-report module are added only when
					// ReportUtil.customReportViewable allows this user to see that report; rows of
					// other modules are always added.
					if(jsonObject.getLong("MODULE_ID")==moduleId) {
						if(ReportUtil.customReportViewable(jsonObject.getLong("UEBA_REPORT_ID"), cReq.getUserId())) {
							ret.put(rep);
						}
					}
					else {
						ret.put(rep);
					}	
				}
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return ret;

	}
	
	/**
	 * Returns true when the whole search string occurs in the term, ignoring case. Otherwise, for
	 * searches of two or more words, every word must occur and none may be a single character. For
	 * example, "Logon Failures by User" matches "logon user" word by word, while "logon a" fails
	 * because "a" has one character.
	 */
	private static boolean strCompare(String searchTerm, String searchReport, String[] searchReportArray) {
	    Boolean ret = false;
	    int arrlength = searchReportArray.length;
	    // A single-word search is decided by this containment check alone, because the
	    // word-by-word pass needs more than one word.
	    ret = searchTerm.toLowerCase().contains(searchReport.toLowerCase());
	    if (!ret && arrlength > 1) {
	        int found = 0;
	        for (int j = 0; j < arrlength; j++) {
	            // Any missing or one-character word ends the search at once. An empty word, such
	            // as one from a double space, is contained in every term and is counted as found.
	            if (searchTerm.toLowerCase().contains(searchReportArray[j].toLowerCase()) && searchReportArray[j].length() != 1) {
	                found++;
	            } else {
	                return false;
	            }
	        }
	        ret = found == arrlength;
	    }
	    return ret;
	}
	
	/**
	 * Builds a query that left-joins actions to their role mappings, filtered on ROLE_ID against
	 * UVHConstants.ROLE_ADMIN.
	 */
	private static SelectQuery getRolefromAction(ClientRequest cReq) {
		SelectQuery query=new SelectQueryImpl(Table.getTable("ADSActions"));
		query.addSelectColumn(Column.getColumn("ADSActions", "*"));
		query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
		Join leftJoin = new Join(Table.getTable("ADSActions"), Table.getTable("ADSRoleVsActions"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN);
		Criteria crit;
		Long roleIdfromUVHvalues=UVHConstants.ROLE_ADMIN;
		ArrayList list=CustomReportsUtil.getAdminUserList();
		// Users in the admin list get only rows mapped to the admin role; every other user gets
		// rows whose role is not the admin role.
		if(list.contains(cReq.getUserId())) {
			crit=new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleIdfromUVHvalues, QueryConstants.EQUAL);
		}
		else {
			crit=new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleIdfromUVHvalues, QueryConstants.NOT_EQUAL);
		}
		query.addJoin(leftJoin);
		query.setCriteria(crit);
		return query;
	}
}
