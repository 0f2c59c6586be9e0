/*
 * Serves the custom-report screens as a Struts dispatch action. Each action method reads a
 * URL-encoded JSON string from the "req" parameter, calls CustomReportsUtil and ReportUtil to read
 * or change report data, and writes a JSON reply straight to the response. A custom report has its
 * own unique id plus the id of the UEBA report it wraps. Most editing handlers first map the
 * unique id to the UEBA id, then call checkIfCustomReportEditable for the current user before
 * doing any work. Save, update, delete and show/hide also start a background GlobalSearchRunnable
 * thread so report search reflects the change, and save, update, delete and share record a
 * technician audit entry. Errors are caught, logged and, for the writing actions, audited, rather
 * than reported back in the reply.
 */
package com.zoho.za.ueba.client.api.reports.customreports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.app.GlobalSearchRunnable;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a DispatchAction, the request's dispatch parameter selects which public method runs. Each
 * action returns null because it writes its reply itself instead of forwarding to a view.
 */
public class CustomReportSettings extends DispatchAction{

	/**
	 * Builds the initial data for the create form: all report categories, the subcategory groups
	 * of the first category, the groups under the custom-reports category, and the report types
	 * allowed for the first group.
	 */
	public ActionForward getCustomReportsFormData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			//CATEGORY DATA
			JSONArray categoryArray = CustomReportsUtil.getReportCategories(request);
			// The first category is the default selection. An empty category array makes
			// getJSONObject(0) throw, and the catch block then logs it without writing any reply.
			JSONArray subCategoryGroupsArray = CustomReportsUtil.getSubCategoryGroups(Long.parseLong(categoryArray.getJSONObject(0).getString("id")), rb);
			long categoryId = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
			JSONArray customReportGroup = CustomReportsUtil.getCustomReportGroups(categoryId, rb);
			JSONObject retObject = new JSONObject();
			retObject.put("categoryData",categoryArray);
			retObject.put("groupData", subCategoryGroupsArray);
			retObject.put("customGroupData", customReportGroup);
			JSONArray reportTypeData = new JSONArray();
			// Report types depend on whether the first subcategory group has patterns.
			// getReportTypes fills reportTypeData in place instead of returning a new array.
			Boolean patternPresent = subCategoryGroupsArray.getJSONObject(0).getBoolean("patternPresent");
			CustomReportsUtil.getReportTypes(request, patternPresent, reportTypeData);
			retObject.put("reportTypeData", reportTypeData);
			GeneralUtil.setResponseJSON(response, retObject.toString());
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	
	}
	
	/**
	 * Maps a custom report's unique id, sent as "id", to the UEBA report id it wraps, and replies
	 * with {UEBA_REPORT_ID: ...}. No edit-permission check is made here.
	 */
	public ActionForward getReportIdForCustomReport(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		try {
			// req is URL-encoded JSON and is decoded as UTF-8 before parsing. A missing parameter
			// makes URLDecoder.decode throw, so nothing is written.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long customReportId = inputJSONObject.getLong("id");
			JSONObject returnObject = new JSONObject();
			Long uebaReportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
			returnObject.put("UEBA_REPORT_ID", uebaReportId);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Returns the share-with-technicians popup data, but only to a user allowed to edit the
	 * report. For any other user the untouched resultObject is printed as {}.
	 */
	public ActionForward shareTechniciansPopUp(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		JSONObject resultObject = new JSONObject();
		try {
			response.setContentType("application/json;charset=utf-8");
	           JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
	           ClientRequest cReq = new ClientRequest(request, response);
	           // optLong yields 0 when reportId is absent, and that 0 is then used as the custom
	           // report id for the lookups below.
	           long customReportId = inputJSONObject.optLong("reportId");
	           long reportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
	           long userId = cReq.getUserId();
	           Boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
	           if(isAccessible){
	           resultObject = CustomReportsUtil.getshareTechnicianPopUpData(cReq, customReportId);
	           }
	           response.getWriter().print(resultObject);
	 	}
	 	catch (Exception e) {
	 		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Serves the technician list in the share popup. With dataOnly true it returns only the table
	 * rows from getTechniciansTableData; otherwise it returns the full popup data from
	 * getTechnicianPopupdata.
	 */
	public ActionForward getTechiniciansPopup(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		JSONObject resultObject = new JSONObject();
		try {
			response.setContentType("application/json;charset=utf-8");
	           JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
	           ClientRequest cReq = new ClientRequest(request, response);
	           long customReportId = inputJSONObject.optLong("reportId");
	           long userId = cReq.getUserId();
	           long reportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
	           Boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
	           // Unlike shareTechniciansPopUp, the print sits inside the check, so a user who may
	           // not edit the report gets an empty body rather than {}.
	           if(isAccessible){
	           // optBoolean treats a missing dataOnly as false, which selects the full popup data.
	           Boolean dataOnly = inputJSONObject.optBoolean("dataOnly");
	           if(dataOnly){
	           resultObject = CustomReportsUtil.getTechniciansTableData(inputJSONObject,customReportId,cReq);
	           }
	           else{
	        	   resultObject=CustomReportsUtil.getTechnicianPopupdata(inputJSONObject, customReportId, cReq);
	           }
	           response.getWriter().print(resultObject);
	           }
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Tells the share popup which technicians are already chosen. If the report is shared to all,
	 * the reply is {selectAll: true}. Otherwise it is the id data from getSharedTechniciansId with
	 * selectAll false added. A user who may not edit gets {}.
	 */
	public ActionForward getSharedTecniciansId(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		try {
			JSONObject resultObject = new JSONObject();
 			response.setContentType("application/json;charset=utf-8");
	           JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
	           ClientRequest cReq = new ClientRequest(request, response);
	           long customReportId = inputJSONObject.optLong("reportId");
	           long reportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
	           Boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,cReq.getUserId());
	           if(isAccessible){
	           Boolean selectAll = CustomReportsUtil.checkIfReportSharedToAll(customReportId);
	           if(!selectAll){
	           resultObject = CustomReportsUtil.getSharedTechniciansId(customReportId);
	           }
	           // The flag is added to whichever object resultObject now holds, either the fresh
	           // one or the one returned by getSharedTechniciansId. putOpt skips it if the Boolean
	           // is null.
	           resultObject.putOpt("selectAll", selectAll);
	           }
	           response.getWriter().print(resultObject);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Saves the share settings for a custom report. The client sends the ids that were
	 * preselected, the ids it added and removed, the full selection, and a selectAll flag. The
	 * handler stores the flag, applies either the all-technicians path or the add/delete lists,
	 * audits the change, and replies with the resulting number of selected technicians.
	 */
	public ActionForward updateShareReportToTechnician(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Declared outside the try so the failure audit in the catch block can name the report. It
		// stays empty if the failure happens before the name lookup below.
		String reportName="";
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			long uniqueReportId = inputJSONObject.optLong("reportId");
			long reportId = CustomReportsUtil.getReportIdForCustomReport(uniqueReportId);
			ClientRequest cReq = new ClientRequest(request, response);
			long userId = cReq.getUserId();
			Boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
			if(isAccessible){
				reportName = ReportUtil.getCustomReportNameFromUniqueId(uniqueReportId);
				JSONArray addTechnicianEntryList = inputJSONObject.optJSONArray("addTechnicianEntryList");
				JSONArray delTechnicianEntryList=inputJSONObject.optJSONArray("delTechnicianEntryList");
				JSONArray selectedTechniciansList=inputJSONObject.optJSONArray("selectedTechniciansList");
				JSONArray preSelectedList = inputJSONObject.optJSONArray("preSelectedList");
				boolean selectAll = inputJSONObject.optBoolean("selectAll");
				// The select-all flag is stored first, before either branch below updates the
				// individual share entries.
				CustomReportsUtil.updateSelectAll(uniqueReportId,selectAll,selectedTechniciansList);
				int totalSelectedTechnicians = 0;
				JSONObject returnJson = new JSONObject();
				if(selectAll){
				// In the select-all case the count is whatever updateShareReportToAllTechnician
				// returns; it is given the preselected list.
				totalSelectedTechnicians=CustomReportsUtil.updateShareReportToAllTechnician(uniqueReportId,preSelectedList);
				}
				else{			
				// The count is worked out from the lists instead of being reread from storage. For
				// example, 5 preselected, 2 removed and 3 added gives 5 - 2 + 3 = 6. If any of the
				// three lists is missing, optJSONArray returns null and this line throws after
				// updateSelectAll has already run; the catch block records that as a failed share.
				totalSelectedTechnicians=preSelectedList.length()-delTechnicianEntryList.length()+addTechnicianEntryList.length();
				CustomReportsUtil.updateShareReportToTechnician(uniqueReportId,addTechnicianEntryList,delTechnicianEntryList);
				}
			       // The success audit is recorded only for users who passed the edit check. A
			       // refused user gets no audit entry and an empty body.
			       TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SHARE, 
							       TechnicianAudit.TechinicianAuditActions.CUSTOM_REPORT_SHARE, 
							       TechnicianAudit.TechinicianAuditStatus.SUCCESS, 
							       "ueba.techAudit.details.report_shared_successfully", reportName);
			returnJson.putOpt("totalSelectedTechnicians", totalSelectedTechnicians);
				response.getWriter().print(returnJson);
			}
		}
		catch (Exception e) {
		       TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SHARE, 
		    		   TechnicianAudit.TechinicianAuditActions.CUSTOM_REPORT_SHARE, 
					       TechnicianAudit.TechinicianAuditStatus.FAILED, 
					       "ueba.techAudit.details.report_shared_failed", reportName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Lists the technicians a custom report is shared with, looked up by uniqueCustomReportId. A
	 * user who may not edit the report gets an empty array [].
	 */
	public ActionForward showTechnicians(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			 response.setContentType("application/json;charset=utf-8");
	           JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
	           ClientRequest cReq = new ClientRequest(request, response);
	           // A missing key gives 0 through optLong, boxed into a Long.
	           Long uniqueId = inputJSONObject.optLong("uniqueCustomReportId");
	           long reportId = CustomReportsUtil.getReportIdForCustomReport(uniqueId);
				long userId = cReq.getUserId();
				boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
				JSONArray techniciansArray = new JSONArray();
				if(isAccessible){
				techniciansArray = CustomReportsUtil.showSharedTechnicians(uniqueId);
				}
				response.getWriter().print(techniciansArray);
	           
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	
		/**
		 * Builds the paged, sortable, searchable table of custom reports for the current user. It
		 * reads tableInputParams from the request and fills in defaults. It then asks
		 * CustomReportsUtil for the columns and for the rows limited to the user's report set. The
		 * columns, the rows and the updated tableInputParams are all sent back together.
		 */
		public ActionForward getConfiguredCustomReports(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			long userId = cReq.getUserId();
			// These are the ids of the reports tied to this user; they are passed to
			// getTableDataList to limit the rows.
			Set<Long> reportSet = ReportUtil.getReportsForUser(userId);
			
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));	
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			JSONObject inputParams = inputJSONObject.getJSONObject("inputParams");
			
			// A request without tableInputParams gets an empty object, so every default below
			// applies.
			JSONObject tabInputParams = (inputParams.has("tableInputParams")) ? inputParams.getJSONObject("tableInputParams") : new JSONObject();
			
			String sortColumn = tabInputParams.optString("sortColumn");
			String sortOrder = tabInputParams.optString("sortOrder");
			JSONObject searchData = tabInputParams.optJSONObject("searchData");
			
			// tabInputParams is changed in place and returned in the reply, so every flag written
			// to it reaches the client.
			tabInputParams.put("showSearch", true);
			tabInputParams.put("showSearchMethod", "searchAction");
			UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			
			// optString returns an empty string for a missing key, so the empty test is what
			// applies the defaults: UNIQUE_ID, sorted descending.
			if(sortColumn == null || sortColumn.equalsIgnoreCase("")){
				sortColumn = "UNIQUE_ID";
				tabInputParams.put("sortColumn", sortColumn);
			}
			if(sortOrder == null || sortOrder.equalsIgnoreCase("")){
				sortOrder = "DESC";
				tabInputParams.put("sortOrder", sortOrder);
			}
			
			// Only ASC, in any letter case, sorts ascending. DESC or any other text sorts
			// descending.
			boolean isAscending = false;
			if(sortOrder.equalsIgnoreCase("ASC")){
				isAscending = true;
			}
			
			// From here on searchData is never null, so the calls and the length check below need
			// no null test.
			if(searchData == null){
				searchData = new JSONObject();
				tabInputParams.put("searchData", searchData);
			}
           
			JSONArray columnList = CustomReportsUtil.getTableColumnList(sortColumn, searchData, rb);
			returnListMap.put("tableColumnList", columnList);
			
			JSONObject tableData = CustomReportsUtil.getTableDataList(columnList, sortColumn, isAscending, searchData, tabInputParams, reportSet, rb);
			// isSearch is set only when at least one search entry was sent.
			if(searchData.length() > 0){
				tabInputParams.put("isSearch", true);
			}
			
			JSONArray tableDataList = tableData.getJSONArray("tableDataListArray");
			// totalCount is parsed from its string form, which works whether it is stored as a
			// number or as text. A count of 0 adds the no-custom-reports message to the table
			// settings.
			int count = Integer.parseInt((tableData.get("totalCount").toString()));
			if(count == 0){
				tabInputParams.put("emptyTableMessage", rb.getString("ueba.custom_reports.no_custom_reports_created"));
			}
			
			returnListMap.put("tableDataList", tableDataList);
			tabInputParams.put("totalCount", tableData.get("totalCount"));
			returnListMap.put("tableInputParams", tabInputParams);
			GeneralUtil.setResponseJSON(response, JSONUtil.mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		
		 catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		    return null;
		}

	//GET ALL VIEWS FOR THE DROP DOWN
		public ActionForward getCustomReportsPopupData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				// Supplies the view dropdown for a chosen subcategory group. The first view is
				// preselected, and that view's subcategory and column-type lists are sent as the
				// initial dropdown contents.
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				// The id is read through toString, so both a numeric value and a quoted number
				// parse.
				Long subCategoryGroupId = Long.parseLong(inputJSONObject.get("subCategoryGroupId").toString());
				JSONArray viewArray = CustomReportsUtil.getViews(subCategoryGroupId, rb);

				JSONObject viewData = new JSONObject();
				JSONObject option = new JSONObject();
				option.put("option",viewArray);
				JSONArray select = new JSONArray();
				select.put(option);
				
				viewData.put("id", "viewData");
				// The first view is the default selection. An empty viewArray makes this throw,
				// and no reply is written.
				viewData.put("selected", viewArray.getJSONObject(0).get("value"));
				viewData.put("style", "btn-default");
				viewData.put("width", (Object) null);
				viewData.put("size", 4);                                                 
				viewData.put("changedAction", "viewDataChange");
				viewData.put("show-subtext", true);
				viewData.put("live-search", false);
				viewData.put("select", select);

				//SUB CATEGORY DATA
				JSONArray subCategoryArray = viewArray.getJSONObject(0).getJSONArray("subCategoryArray");
				JSONObject subCategoryData = new JSONObject();

				subCategoryData.put("id", "subCategoryData");
				subCategoryData.put("style", "width:300px;");
				subCategoryData.put("dropdownList", subCategoryArray);

				//COLUMN TYPE FILTER DATA
				JSONArray columnTypeArray = viewArray.getJSONObject(0).getJSONArray("columnTypeArray");
				JSONObject columnTypeData = new JSONObject();

				columnTypeData.put("id","columnTypeData");
				columnTypeData.put("dropdownList", columnTypeArray);

				JSONArray reportTypeData = new JSONArray();
				// Here the pattern flag passed to getReportTypes is fixed to true instead of being
				// taken from the group.
				CustomReportsUtil.getReportTypes(request, true, reportTypeData);
				JSONObject retObject = new JSONObject();

				retObject.put("viewArray", viewArray);
				retObject.put("viewData", viewData);
				retObject.put("subCategoryData", subCategoryData);
				retObject.put("columnTypeData", columnTypeData);
				retObject.put("reportTypeData", reportTypeData);
				
				GeneralUtil.setResponseJSON(response, retObject.toString());
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}
		
		/**
		 * Creates a custom report. After rejecting a duplicate name, it adds the group if it is
		 * new and creates the UEBA report. It then adds a UEBACustomReports row linking name,
		 * creator, source report and UEBA report id, creates the report's custom views and stores
		 * its filter and subcategory settings. Finally it copies the source report's columns, maps
		 * the report to the user, audits the result and refreshes search.
		 */
		public ActionForward saveCustomReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			String reportName ="";
			try
			{
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				reportName = inputJSONObject.getString("reportName");
				HttpSession session = request.getSession();
				// This credential user id is the one used for the user-report mapping near the
				// end.
				Long userId=AuthUtil.getUserCredential().getUserId();
				JSONObject retObject = new JSONObject();
			        // null is passed as the second argument here, whereas updateCustomReport
			        // passes the report's own id.
			        if(!CustomReportsUtil.isDuplicateReport(reportName, null))
			        {
			        	String description = inputJSONObject.getString("description");
			        	String groupName=inputJSONObject.getString("addGroupName");
			        	Long categoryId = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
						// A group is added only if it does not already exist under the
						// custom-reports category and its name is not, ignoring case, the
						// localised name of the built-in my-reports group.
						if(!CustomReportsUtil.isGroupNameExists(groupName, categoryId) && (!groupName.equalsIgnoreCase(rb.getString("ueba.subcategory_group.my_reports.group_name")))){
							CustomReportsUtil.addGroupName(groupName,categoryId,true);
						}
				        // The new UEBA report id is the key for every row written below.
				        Long reportId = ReportUtil.createUEBAReport(inputJSONObject);
				        Long selectedReportID =inputJSONObject.getLong("selectedReportID") ;
				
				// REPORT_MODEL_ID must be present in the session. If it is missing, toString
				// throws and the catch block records a failed audit. Only the value -1 calls
				// updateReportIds, which writes into retObject.
				long id = Long.parseLong(session.getAttribute("REPORT_MODEL_ID").toString());
				if(id == -1)
				{
					//Update Report Id
					ReportUtil.updateReportIds(request, retObject);
					
				}
				
				//ADD ROW TO UEBA CUSTOM REPORTS TABLE
			    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				// The UEBACustomReports row ties the user-facing name, description and creator to
				// the UEBA report and to the source report it was built from.
				Row symParamRow = new Row("UEBACustomReports");
				symParamRow.set("REPORT_NAME", reportName);
				Long currentUserId = AuthUtil.getUserCredential().getUserId();
				symParamRow.set("CREATED_USER_ID", currentUserId);
				symParamRow.set("UEBA_REPORT_ID", reportId);
				symParamRow.set("DESCRIPTION", description);
				symParamRow.set("REPORT_SOURCE_ID", selectedReportID);
				// A new report starts shared with no technicians, stored as the JSON text of an
				// empty array.
				symParamRow.set("SHARED_TECHNICIANS", new JSONArray().toString());
				// Creation time is stored as epoch milliseconds.
				symParamRow.set("CREATION_TIME",System.currentTimeMillis());
				
				dataObject.addRow(symParamRow);
				CommonUtil.getPersistence().add(dataObject);
				// Custom views are created only after the UEBACustomReports row has been added.
				CustomReportsUtil.createCustomReportCVs(inputJSONObject,reportId);
				JSONArray filterList = inputJSONObject.optJSONArray("filterList");
				JSONArray subCategoryArray = inputJSONObject.getJSONArray("subCategoryList");
				// processFilterData runs on the list before it is serialised into the FILTER
				// column below.
				CustomReportsUtil.processFilterData(filterList);
				
				dataObject = CommonUtil.getPersistence().constructDataObject();
				symParamRow = new Row("UEBACustomReportViewDetails");
				symParamRow.set("UEBA_REPORT_ID", reportId);
				symParamRow.set("FILTER", filterList.toString());
				symParamRow.set("SUB_CATEGORIES", subCategoryArray);
				dataObject.addRow(symParamRow);
				CommonUtil.getPersistence().add(dataObject);
				
				// Column settings are copied from the source report to the new report.
				CustomReportsUtil.duplicateReportColumns(selectedReportID, reportId);
				CustomReportsUtil.userReportMapping(reportId, userId);
				
				TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
								       TechnicianAudit.TechinicianAuditActions.ADD_CUSTOM_REPORT, 
								       TechnicianAudit.TechinicianAuditStatus.SUCCESS, 
								       "ueba.techAudit.details.custom_reports_creation_succesful", reportName);
				retObject.put("isSuccess", true);
					
			 }
		        else
		        {
		        	// On a duplicate name nothing is created. The reply carries isSuccess false
		        	// with a localised error message, and a failed audit is recorded.
		        	retObject.put("isSuccess", false);
					retObject.put("errorMsg", rb.getString("ueba.reprts.report_name_already_used"));
					
					TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
							       TechnicianAudit.TechinicianAuditActions.ADD_CUSTOM_REPORT, 
							       TechnicianAudit.TechinicianAuditStatus.FAILED, 
							       "ueba.techAudit.details.custom_reports_create__failed_duplicate_name", reportName);
		        }
		        
		        //Refresh the global search of reports in the background
		        LogWriter.EXCEPTION.info("Runnable interface created for search the newly created custom reports");
		        // The search refresh runs on its own thread, so the reply does not wait for it. It
		        // also starts when the name was rejected as a duplicate.
		        GlobalSearchRunnable gsr = new GlobalSearchRunnable();
				Thread thread = new Thread(gsr);
				thread.start();
				
				GeneralUtil.setResponseJSON(response, retObject.toString());
				
			}
			catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				
				TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
								       TechnicianAudit.TechinicianAuditActions.ADD_CUSTOM_REPORT, 
								       TechnicianAudit.TechinicianAuditStatus.FAILED, 
								       "ueba.techAudit.details.custom_reports_creation_faied", reportName);
			}
			return null;
			}
		
		/**
		 * Deletes a custom report for a user allowed to edit it. It removes each of the report's
		 * custom views, deletes the report, drops its group if no report is left in it, audits the
		 * deletion and refreshes search.
		 */
		public ActionForward deleteCustomReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			String reportName="";
			Long groupId = 0l;
			try
			{
				// Here req is parsed as is, without the URL decoding that most other handlers
				// apply.
				JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				Long customReportId = Long.parseLong(inputJSONObject.get("customReportId").toString());
				long reportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
				ClientRequest cReq = new ClientRequest(request, response);
				long userId = cReq.getUserId();
				Boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
				// A user who may not edit the report gets no reply body, no audit entry and no
				// search refresh.
				if(isAccessible){
					reportName = ReportUtil.getReportNameFromId(reportId);
					// The group id is read before deleteReport runs, while the report still
					// exists, so the group can be checked for emptiness afterwards.
					groupId = ReportUtil.getGroupIdFromReportId(reportId);
					// Each id in the returned array is read as a long and deleted one at a time
					// before the report itself is removed.
					JSONArray cvArray = CustomReportsUtil.getCustomReportCVs(reportId, false, rb);
					for(int i=0;i<cvArray.length();i++){
						Long cvId = cvArray.getLong(i);
						CustomReportsUtil.deleteCV(cvId);
					}

					JSONObject retObject = new JSONObject();
					CustomReportsUtil.deleteReport(request,reportId, retObject);

					/*delete Group name if it has no associated report*/
					CustomReportsUtil.getgroupNameFromID( groupId,rb);
					// A group with zero remaining reports is deleted; a group with one or more
					// stays.
					if(CustomReportsUtil.getGroupNameCount(groupId) == 0){
						CustomReportsUtil.deleteGroupName(groupId);
					}

					retObject.put("isSuccess", true);
					TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
									       TechnicianAudit.TechinicianAuditActions.DELETE_CUSTOM_REPORT, 
									       TechnicianAudit.TechinicianAuditStatus.SUCCESS, 
									       "ueba.techAudit.details.custom_reports_deletion_succesful", reportName);

					//On successfull deletion, creates a new instance of runnable interface and search the global reports
					LogWriter.EXCEPTION.info("Runnable interface created to delete custom reports");
					GlobalSearchRunnable gsr = new GlobalSearchRunnable();
					Thread thread = new Thread(gsr);
					thread.start();

					GeneralUtil.setResponseJSON(response, retObject.toString());
				}
			}
			catch (Exception e) {
				
				TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
								       TechnicianAudit.TechinicianAuditActions.DELETE_CUSTOM_REPORT, 
								       TechnicianAudit.TechinicianAuditStatus.FAILED, 
								       "ueba.techAudit.details.custom_reports_deletion_failed", reportName);
				
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			return null;
		}
		
		/**
		 * Hides or shows a custom report. An action of DISABLE, in any letter case, picks the
		 * hidden messages; any other value picks the shown messages. isSuccess mirrors the boolean
		 * returned by enableDisableReport. Unlike save, update and delete, no technician audit is
		 * recorded here.
		 */
		public ActionForward enableDisableCustomReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				// As in deleteCustomReport, req is parsed without URL decoding.
				JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
				Long customReportId = Long.parseLong(inputJSONObject.get("customReportId").toString());
				long reportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
				ClientRequest cReq = new ClientRequest(request, response);
				long userId = cReq.getUserId();
				boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
				if(isAccessible){
					String action = inputJSONObject.get("action").toString();
					boolean status = CustomReportsUtil.enableDisableReport(request,reportId, action);
					JSONObject retObject =  new JSONObject();

					retObject.put("isSuccess", status);

					// The action text is passed to enableDisableReport unchanged. This test only
					// chooses which localised message goes back to the client.
					if(action.equalsIgnoreCase("DISABLE")){
						if(status){
							retObject.put("message", rb.getString("ueba.reports.custom_report_hidden_successfully"));
						}
						else{
							retObject.put("message", rb.getString("ueba.reports.custom_report_hidden_failed"));
						}
					}
					else{
						if(status){
							retObject.put("message", rb.getString("ueba.reports.custom_report_shown_successfully"));
						}
						else{
							retObject.put("message", rb.getString("ueba.reports.custom_report_shown_failed"));
						}
					}

					//On enabling/disabling search the custom reports
					GlobalSearchRunnable gsr = new GlobalSearchRunnable();
					Thread thread = new Thread(gsr);
					thread.start();

					GeneralUtil.setResponseJSON(response, retObject.toString());
				}
			}
			catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}	
		
		/**
		 * Saves edits to a custom report, identified here by its UEBA report id rather than the
		 * custom report's unique id. After the edit check and a duplicate-name check, it updates
		 * the custom report data, adds a new group if needed, and updates the report, its custom
		 * views, and its stored filter and subcategory settings.
		 */
		public ActionForward updateCustomReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			String reportName="";
			try
			{
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				JSONObject retObject = new JSONObject();	
				Criteria reportCriteria;
				Long reportId = Long.parseLong(inputJSONObject.get("UEBA_REPORT_ID").toString());
				ClientRequest cReq = new ClientRequest(request, response);
				long userId = cReq.getUserId();
				Boolean isAccessible = CustomReportsUtil.checkIfCustomReportEditable(reportId,userId);
				if(isAccessible){
					reportName = inputJSONObject.get("reportName").toString();
					String groupName = inputJSONObject.get("addGroupName").toString();
					// Here the report's own id is passed to the duplicate-name check, whereas
					// saveCustomReport passes null.
					if(!CustomReportsUtil.isDuplicateReport(reportName, reportId))
					{
						CustomReportsUtil.updateCustomReportData(inputJSONObject);
						Long categoryId = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
						if(!CustomReportsUtil.isGroupNameExists(groupName, categoryId) && (!groupName.equalsIgnoreCase(rb.getString("ueba.subcategory_group.my_reports.group_name")))){
							CustomReportsUtil.addGroupName(groupName,categoryId,true);
						}

						CustomReportsUtil.updateReportData(inputJSONObject, rb);
						CustomReportsUtil.updateCustomReportCVs(inputJSONObject,reportId,rb);
						// getJSONArray throws when filterList is missing, after the report data
						// above has already been updated. saveCustomReport uses optJSONArray
						// instead.
						JSONArray filterList = inputJSONObject.getJSONArray("filterList");
						CustomReportsUtil.processFilterData(filterList);

						// The existing view-details row for this report is updated in place.
						// Subcategories and filter are stored as JSON text.
						reportCriteria = new  Criteria(Column.getColumn("UEBACustomReportViewDetails", "UEBA_REPORT_ID"),reportId, QueryConstants.EQUAL);
						UpdateQuery upquery = new UpdateQueryImpl("UEBACustomReportViewDetails");
						upquery.setUpdateColumn("SUB_CATEGORIES", inputJSONObject.getJSONArray("subCategoryList").toString());
						upquery.setUpdateColumn("FILTER", filterList.toString());

						upquery.setCriteria(reportCriteria);
						CommonUtil.getPersistence().update(upquery);

						retObject.put("isSuccess", true);	
						
						TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
										       TechnicianAudit.TechinicianAuditActions.UPDATE_CUSTOM_REPORT, 
										       TechnicianAudit.TechinicianAuditStatus.SUCCESS, 
										       "ueba.techAudit.details.custom_reports_updation_succesful", reportName);
						
					}
					else
					{
						retObject.put("isSuccess", false);
						retObject.put("errorMsg", rb.getString("ueba.reprts.report_name_already_used"));
						
						// The failure audit names the report's stored name, looked up by id, not
						// the rejected new name.
						TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
										       TechnicianAudit.TechinicianAuditActions.UPDATE_CUSTOM_REPORT, 
										       TechnicianAudit.TechinicianAuditStatus.FAILED, 
										       "ueba.techAudit.details.custom_reports_update_failed_duplicate_name",ReportUtil.getReportNameFromId(reportId));
					}
				}
				//Refresh the global search of reports in the background
				GlobalSearchRunnable gsr = new GlobalSearchRunnable();
				Thread thread = new Thread(gsr);
				thread.start();

				GeneralUtil.setResponseJSON(response, retObject.toString());
			}
			
			catch (Exception e) {
			
				TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, 
								       TechnicianAudit.TechinicianAuditActions.UPDATE_CUSTOM_REPORT, 
								       TechnicianAudit.TechinicianAuditStatus.FAILED, 
								       "ueba.techAudit.details.custom_reports_updation_faied", reportName);
				
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}		
			return null;
		}	
		
		//GET SUB CATEGORY BASED ON CATEGORY ID
		public ActionForward getsubCategoryFormData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				// Returns the subcategory groups of the given category id as a plain JSON array.
				Long categoryId = Long.parseLong(inputJSONObject.get("categoryId").toString());
				JSONArray categoryArray= CustomReportsUtil.getSubCategoryGroups(categoryId, rb);
				
				GeneralUtil.setResponseJSON(response, categoryArray.toString());
			}
			catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}

		/**
		 * Returns the report types allowed for a subcategory group, which depend on whether that
		 * group has pattern data.
		 */
		public ActionForward getsubCategoryGroupFormData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
			try{
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				Long group =Long.parseLong(inputJSONObject.get("groupId").toString());
				JSONArray reportTypeArray = new JSONArray();
				boolean patternPresent = CustomReportsUtil.getPatternDataFromGroupId(group);
				CustomReportsUtil.getReportTypes(request,patternPresent,reportTypeArray);
				GeneralUtil.setResponseJSON(response,reportTypeArray.toString());
			}
			catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}

		/**
		 * Sends the filter builder's setup for a view: its filterable and pattern columns, the
		 * localised relational and logical operators, and any filter already saved for the custom
		 * report.
		 */
		public ActionForward getFilterData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				Long viewId = inputJSONObject.getLong("viewId");
				// optLong gives 0 when customReportId is absent, and that 0 is then used to look
				// up saved filters.
				Long reportId = inputJSONObject.optLong("customReportId");

				Map<Integer, List<HashMap<String, Object>>> relationalOperatorsList = ActionConstants.getEmberRelationalOperations(rb);
				List<HashMap<String, Object>> logicalOperationsList = ActionConstants.getEmberLogicalOperaions(rb);
				JSONObject relationaloperators = JSONUtil.mapToJSONObject(relationalOperatorsList);
				JSONArray logicalOperators = JSONUtil.listToJSONArray(logicalOperationsList);

				JSONObject customReportConfigData = CustomReportsUtil.getUEBAFilterColumnList(viewId, rb);
				// Pattern columns are added into customReportConfigData in place.
				CustomReportsUtil.getUEBAPatternColumnList(viewId, customReportConfigData, rb);

				JSONObject customReportData = new JSONObject();

				/*filter data*/
				JSONArray filterList = CustomReportsUtil.getCustomReportFilterData(reportId);
				customReportData.put("filterList", filterList);
				// dragDropData and removeData are always sent as empty arrays.
				customReportData.put("dragDropData", new JSONArray());
				customReportData.put("removeData", new JSONArray());

				customReportConfigData.put("relationalOperators",relationaloperators);
				customReportConfigData.put("logicalOperators",logicalOperators);

				JSONObject retObject = new JSONObject();
				retObject.put("customReportConfigData", customReportConfigData);
				retObject.put("customReportData", customReportData);
				
				GeneralUtil.setResponseJSON(response, retObject.toString());
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}
		
		//GET DATA OF CUSTOM REPORT AND SET THE INPUT JSON TO FRONTEND
		public ActionForward getCustomReportData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				// Loads everything the edit form needs for one custom report: its saved settings,
				// custom views, category and group selections, report types, source report,
				// filters, patterns, column types and subcategories.
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				Long customReportId = inputJSONObject.getLong("rowId");
				Long reportId = CustomReportsUtil.getReportIdForCustomReport(customReportId);
				// A user who may not edit the report gets no body at all, because this return
				// inside the try skips the reply.
				if(!CustomReportsUtil.checkIfCustomReportEditable(reportId, AuthUtil.getUserCredential().getUserId())){
					return null;
				}
				// reportCategoryId here and groupId below come from the same call with the same
				// argument, so they hold the same group id.
				Long reportCategoryId = ReportUtil.getGroupIdFromReportId(reportId);
				String groupName = CustomReportsUtil.getgroupNameFromID(reportCategoryId,rb);

				JSONObject retObject = new JSONObject();
				CustomReportsUtil.getCustomReportSettingsData(customReportId,retObject);//REPORT_NAME , DESCRIPTION ,SELECTED_REPORT_ID 
				// getCustomReportSettingsData must put selectedReportID into retObject; otherwise
				// getLong throws and nothing is sent.
				long selectedReportID = retObject.getLong("selectedReportID");
				
				JSONArray cvArray = CustomReportsUtil.getCustomReportCVs(reportId, false, rb);
				CustomReportsUtil.getCustomReportBaseModelData(cvArray, retObject, reportId, rb);
			
				Long groupId = ReportUtil.getGroupIdFromReportId(reportId);
				Long categoryId = ReportUtil.getCategoryIdFromGroupId(groupId);

				JSONArray categoryArray = CustomReportsUtil.getReportCategories(request);
				JSONArray subCategoryGroupsArray = CustomReportsUtil.getSubCategoryGroups(categoryId, rb);
				JSONArray reportGroupsArray = CustomReportsUtil.getCustomReportGroups(ReportUtil.getCategoryIdFromName("ueba.category.custom_reports"), rb);

				retObject.put("categoryData",categoryArray);
				retObject.put("groupData", subCategoryGroupsArray);
				retObject.put("groupSelected",CustomReportsUtil.getgroupNameFromID(groupId,rb));
				retObject.put("categorySelected",ReportUtil.getcategoryNameFromID(categoryId,rb));
                retObject.put("customGroupSelected", groupName);                                                    
                retObject.put("customGroupIdSelected", reportCategoryId);
				retObject.put("customGroupData", reportGroupsArray);

				JSONArray reportTypeData = new JSONArray();
				// patternPresent is read from the group details and parsed from text, so a missing
				// entry fails the whole request.
				Boolean patternPresent = Boolean.parseBoolean(CustomReportsUtil.getSubCategoryGroupDetails(groupId).get("patternPresent").toString());
				CustomReportsUtil.getReportTypes(request, patternPresent, reportTypeData);
				retObject.put("reportTypeData", reportTypeData);

				retObject.put("reportId", reportId);
				retObject.put("selectedReportID", selectedReportID);
				// The source report's stored name is passed to rb.getString, so it is used as a
				// resource-bundle key.
				retObject.put("selectSourceDataText", rb.getString(ReportUtil.getReportNameFromId(selectedReportID)));
				
				JSONObject viewData = new JSONObject();
				CustomReportsUtil.getCustomReportViewDetails(reportId, viewData);
				
				JSONObject filterObject = CustomReportsUtil.getFilterDataFromReport(selectedReportID, rb);
				JSONObject customReportData = new JSONObject();
				customReportData.put("filterList", viewData.getJSONArray("filterList"));
				// filterObject is sent only when getFilterDataFromReport returns one, and the
				// saved filterList is then nested inside it.
				if(filterObject!= null){
				filterObject.put("customReportData",customReportData);
				retObject.put("filterObject", filterObject);
				}
				retObject.put("patternArray", CustomReportsUtil.getUEBAPatternColumnListFromReportID(selectedReportID, rb));
				JSONObject columnTypeData = new JSONObject();
				columnTypeData.put("id","columnTypeData");
				columnTypeData.put("dropdownList", CustomReportsUtil.getUserServerCriteriaForReportID(selectedReportID,rb));
				retObject.put("columnTypeData", columnTypeData);
				
				JSONObject subCategoryData = new JSONObject();
				subCategoryData.put("id","subCategData");
				subCategoryData.put("dropdownList", CustomReportsUtil.getSubCategoriesFromReport(selectedReportID,rb));
				subCategoryData.put("subCategoryList", viewData.getJSONArray("subCategoryList"));
				retObject.put("subCategoryData", subCategoryData);
				
				GeneralUtil.setResponseJSON(response, retObject.toString());
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}

		/**
		 * Collects the CV_ID of every UEBACVConfig row for the given UEBA report id into a JSON
		 * array. It returns an empty array when there are no rows, and also when the lookup fails,
		 * because errors are only logged.
		 */
		public static JSONArray getCVsFromReportId(Long reportId)
		{
			JSONArray cvArray = new JSONArray();
			try
			{
				Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				
				DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
				
				if(!dObj.isEmpty())
				{
					Iterator iterator = dObj.getRows("UEBACVConfig");
					
					while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						Long cvId = Long.parseLong(row.get("CV_ID").toString());
						
						cvArray.put(cvId);
					}
				}
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			return cvArray;
		}
		
		/**
		 * Sends the module and category choices used to pick a source report.
		 */
		public ActionForward getSelectSourceData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				
				// The NOT_EQUAL criteria leave out rows whose module id equals the custom module's
				// value.
				Criteria customReportCriteria = new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"), DataObjectUtil.getUVHValues("ModuleTable", "ModuleTable:MODULE_ID:CUSTOM"), QueryConstants.NOT_EQUAL);
				JSONObject returnListMap = ReportUtil.getSelectedModuleAndCategory(inputJSONObject, request, customReportCriteria);
				
				GeneralUtil.setResponseJSON(response, returnListMap.toString());
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			return null;
		}
	
		/**
		 * Returns the categories of the given module as {categData: [...]}. It prints directly
		 * through the writer without setting a content type.
		 */
		public ActionForward getCategoryList(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				Long moduleID = inputJSONObject.getLong("moduleID");
				JSONArray categData = ReportUtil.getCategoriesEmber(request, moduleID);
				JSONObject returnValue = new JSONObject().put("categData", categData);
				response.getWriter().print(returnValue.toString());
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			return null;
		}
		
		/**
		 * Builds a paged, sortable, searchable table limited to the user's report set, in the same
		 * way as getConfiguredCustomReports. The differences are that it defaults to
		 * UEBA_REPORT_NAME ascending and passes the request's language suffix to
		 * getSubCategDataList.
		 */
		public ActionForward getSubcategDataTableData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
			try{
				Long userId = AuthUtil.getUserCredential().getUserId();
		        Set<Long> reportSet = ReportUtil.getReportsForUser(userId);
				
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				ClientRequest cReq = new ClientRequest(request, response);
				ADSResourceBundle rb = cReq.getRb();
				JSONObject inputParams = inputJSONObject.getJSONObject("inputParams");
				
				JSONObject tabInputParams = (inputParams.has("tableInputParams")) ? inputParams.getJSONObject("tableInputParams") : new JSONObject();
				
				String sortColumn = tabInputParams.optString("sortColumn");
				String sortOrder = tabInputParams.optString("sortOrder");
				JSONObject searchData = tabInputParams.optJSONObject("searchData");
				
				tabInputParams.put("showSearch", true);
				tabInputParams.put("showSearchMethod", "searchAction");
				UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
				HashMap<String, Object> returnListMap = new HashMap<String, Object>();
				
				if(sortColumn == null || sortColumn.equalsIgnoreCase("")){
					sortColumn = "UEBA_REPORT_NAME";
					tabInputParams.put("sortColumn", sortColumn);
				}
				if(sortOrder == null || sortOrder.equalsIgnoreCase("")){
					sortOrder = "ASC";
					tabInputParams.put("sortOrder", sortOrder);
				}
				
				boolean isAscending = false;
				if(sortOrder.equalsIgnoreCase("ASC")){
					isAscending = true;
				}
				
				if(searchData == null){
					searchData = new JSONObject();
					tabInputParams.put("searchData", searchData);
				}
				
				JSONArray columnList = CustomReportsUtil.getSubCategColumnList(sortColumn, searchData, rb);
				returnListMap.put("tableColumnList", columnList);
				
				// selectedCategID is copied into tabInputParams only when it was sent, and
				// getSubCategDataList reads it from there.
				if(inputParams.has("selectedCategID")){
					tabInputParams.put("selectedCategID", inputParams.optLong("selectedCategID"));
				}
				
				JSONObject tableData = CustomReportsUtil.getSubCategDataList(columnList, sortColumn, isAscending, searchData, tabInputParams,reportSet, rb, cReq.languageSuffix());
				if(searchData.length() > 0){
					tabInputParams.put("isSearch", true);
				}
				
				JSONArray tableDataList = tableData.getJSONArray("tableDataListArray");
				int count = Integer.parseInt((tableData.get("totalCount").toString()));
				// Only a count of -1 adds the empty-table message here; a count of 0 does not.
				if(count == -1){
					tabInputParams.put("emptyTableMessage", rb.getString("ueba.custom_reports.no_custom_available_for_selection"));
				}
				
				returnListMap.put("tableDataList", tableDataList);
				tabInputParams.put("totalCount", tableData.get("totalCount"));
				returnListMap.put("tableInputParams", tabInputParams);
				GeneralUtil.setResponseJSON(response, JSONUtil.mapToJSONString(new HashMap<String, Object>(returnListMap)));
			}
			catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return null;
		}
		
		/**
		 * For a chosen source report, sends its subcategories, column types, patterns, pattern
		 * flag, allowed report types and filter data.
		 */
		public ActionForward getSubCategDataFromReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		{
			try
			{
				JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				
				Long reportID = Long.parseLong(inputJSONObject.get("reportID").toString());
				JSONObject subCategoryData = new JSONObject();
				subCategoryData.put("id", "subCategData");
				subCategoryData.put("dropdownList", CustomReportsUtil.getSubCategoriesFromReport(reportID, rb));
				JSONObject retObject = new JSONObject().put("subCategoryData", subCategoryData);
				
				JSONObject columnTypeData = new JSONObject();
				columnTypeData.put("id","columnTypeData");
				columnTypeData.put("dropdownList", CustomReportsUtil.getUserServerCriteriaForReportID(reportID,rb));
				retObject.put("columnTypeData", columnTypeData);
				
				retObject.put("patternArray", CustomReportsUtil.getUEBAPatternColumnListFromReportID(reportID,rb));
				
				JSONArray reportTypeData = new JSONArray();
				// The pattern flag comes from the source report's group details. It is returned to
				// the client and also used to choose the report types.
				Boolean patternPresent = Boolean.parseBoolean(CustomReportsUtil.getSubCategoryGroupDetails(ReportUtil.getGroupIdFromReportId(reportID)).get("patternPresent").toString());
				CustomReportsUtil.getReportTypes(request, patternPresent, reportTypeData);
				retObject.put("patternPresent", patternPresent);
				retObject.put("reportTypeData", reportTypeData);
				retObject.put("filterObject", CustomReportsUtil.getFilterDataFromReport(reportID,rb));
				GeneralUtil.setResponseJSON(response, retObject.toString());
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			return null;
		}
	}
