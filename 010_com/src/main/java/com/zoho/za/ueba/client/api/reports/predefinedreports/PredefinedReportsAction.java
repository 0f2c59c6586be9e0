/*
 * Serves Struts dispatch requests that list modules, categories, groups and sub-categories of
 * predefined reports, reorder them, and turn reports on or off. Each handler URL-decodes the JSON
 * in the req parameter and delegates to CustomReportsUtil, PredefinedReportsHandler or the
 * persistence layer. It writes JSON straight to the response with GeneralUtil.setResponseJSON.
 * Every handler returns null, so Struts forwards nowhere and the written JSON is the whole reply.
 * Display names are resolved through the locale bundle that UEBAI18N picks for the request.
 */
package com.zoho.za.ueba.client.api.reports.predefinedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.app.GlobalSearchRunnable;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.Module;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class PredefinedReportsAction extends DispatchAction{

	/**
	 * 
	 * @param mapping - ActionMapping object.
	 * @param form - ActionForm object.
	 * @param request - HttpServletRequest object.
	 * @param response - HttpServletResponse object
	 * @return nothing as this method writes the modules and the categories of module 1 to the response.
	 */	

	public ActionForward getModulesAndCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Every handler has this shape. Any failure, including a missing req parameter or bad
		// JSON, is caught and logged, so the client receives no body rather than an error status.
		try{
			// parsed only so that a malformed request fails here
			new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject returnObject = new JSONObject();
			// Modules are listed in the map's iteration order, and each name is a resource key
			// translated through the request's bundle.
			Map<Integer, Module> moduleMap = CollectionManager.getInstance().getModules();
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			JSONArray modules = new JSONArray();
			for (Map.Entry<Integer, Module> moduleEntry : moduleMap.entrySet()) {
				JSONObject jsonObject = new JSONObject();
				Module module = moduleEntry.getValue();
				Integer moduleId = module.getModuleId();
				jsonObject.putOpt("moduleId", moduleId);
				jsonObject.putOpt("moduleName", rb.getString(module.getName()));
				modules.put(jsonObject);
			}
			// The req JSON is not consulted here, so the category list does not depend on anything
			// the client sends.
			JSONArray categoryData = CustomReportsUtil.getcategoryData(1,rb);
			returnObject.putOpt("modules", modules);
			returnObject.putOpt("category", categoryData);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the categories of the module named in req. optInt gives 0 when moduleId is missing
	 * or not a number, so the lookup runs for module 0 instead of failing.
	 */
	public ActionForward getCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Integer moduleId = inputJSONObject.optInt("moduleId");
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			JSONArray returnObject = CustomReportsUtil.getcategoryData(moduleId,rb);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * 
	 * @param mapping - ActionMapping object.
	 * @param form - ActionForm object.
	 * @param request - HttpServletRequest object.
	 * @param response - HttpServletResponse object
	 * @return nothing as this method writes the groups of the selected category to the response.
	 */	

	public ActionForward getCategoryGroup(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// get throws when categoryId is absent and parseInt throws when it is not numeric.
			// Either way control ends in the catch block and no response is written.
			int categoryId = Integer.parseInt(inputJSONObject.get("categoryId").toString());
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			JSONArray jsonArray = PredefinedReportsHandler.getCategoryGroup(categoryId, rb);
			JSONObject returnData = new JSONObject();
			returnData.put("result", "Success");
			GeneralUtil.setResponseJSON(response, jsonArray.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * 
	 * @param mapping - ActionMapping object.
	 * @param form - ActionForm object.
	 * @param request - HttpServletRequest object.
	 * @param response - HttpServletResponse object
	 * @return nothing as this method responsible for updating the priority of categories, groups or reports.
	 */

	public ActionForward updateReportPriority(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// data holds the new order of child ids, and id is the parent whose children are
			// reordered: a module for "module", a category for "group", and a report category for
			// any other reportType.
			JSONArray data = inputJSONObject.getJSONArray("data");
			Long id = Long.parseLong(inputJSONObject.get("id").toString());
			String reportType= inputJSONObject.get("reportType").toString();
			JSONObject returnData = new JSONObject();
			if(reportType.equalsIgnoreCase("module")) {
				Criteria crit = new Criteria(Column.getColumn("CategoryTable","MODULE_ID"),id,QueryConstants.EQUAL);
				// One read loads every category of the module, so the loop matches rows in memory
				// instead of querying once per id.
				DataObject dataObject = CommonUtil.getPersistence().get("CategoryTable",crit);
				for(int index=0;index<data.length();index++){
					Long categoryId = Long.parseLong(data.get(index).toString());
					Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
					Row row = dataObject.getRow("CategoryTable",columnCriteria);
					if(null!=row){
						// Priority is the 1-based position in data: for data [12, 7, 30], category
						// 12 gets 1, 7 gets 2 and 30 gets 3. Ids not found under the parent are
						// skipped, and rows not listed keep their old priority.
						row.set("PRIORITY",index+1);
						dataObject.updateRow(row);
					}
				}
				// All priority changes are persisted in one update after the loop; until then they
				// exist only in the DataObject.
				CommonUtil.getPersistence().update(dataObject);
				returnData.put("result", "Success");
			}
			else if(reportType.equalsIgnoreCase("group")){
				// Same pattern for groups: the parent id is a category and each element of data is
				// a group id.
				Criteria crit = new Criteria(Column.getColumn("SubCategoryGroup","CATEGORY_ID"),id,QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("SubCategoryGroup",crit);
				for(int index=0;index<data.length();index++){
					Long categoryId = Long.parseLong(data.get(index).toString());
					Criteria columnCriteria = new Criteria(Column.getColumn("SubCategoryGroup","GROUP_ID"),categoryId,QueryConstants.EQUAL);
					Row row = dataObject.getRow("SubCategoryGroup",columnCriteria);
					if(null!=row){
						row.set("PRIORITY",index+1);
						dataObject.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
				returnData.put("result", "Success");
			}
			else{
				// Any reportType other than module or group, including an empty or misspelled one,
				// reorders reports within a report category.
				Criteria crit = new Criteria(Column.getColumn("UEBAReports","REPORT_CATEGORY_ID"),id,QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports",crit);
				for(int index=0;index<data.length();index++){
					Long categoryId = Long.parseLong(data.get(index).toString());
					Criteria columnCriteria = new Criteria(Column.getColumn("UEBAReports","UEBA_REPORT_ID"),categoryId,QueryConstants.EQUAL);
					Row row = dataObject.getRow("UEBAReports",columnCriteria);
					if(null!=row){
						row.set("PRIORITY",index+1);
						dataObject.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
				returnData.put("result", "Success");
			}
			GeneralUtil.setResponseJSON(response, returnData.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * 
	 * @param mapping - ActionMapping object.
	 * @param form - ActionForm object.
	 * @param request - HttpServletRequest object.
	 * @param response - HttpServletResponse object
	 * @return nothing as this method writes the sub-categories of the selected category to the response.
	 */

	public ActionForward getSubCategory(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// getInt throws when categoryId is missing or not numeric, which ends in the catch
			// block with nothing written.
			int id = inputJSONObject.getInt("categoryId");
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			JSONArray jsonArray = PredefinedReportsHandler.getSubCategory(id, rb);
			new JSONObject().put("data", jsonArray);
			GeneralUtil.setResponseJSON(response, jsonArray.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * 
	 * @param mapping - ActionMapping object.
	 * @param form - ActionForm object.
	 * @param request - HttpServletRequest object.
	 * @param response - HttpServletResponse object
	 * @return nothing as this method responsible to toggle the status of a report, group or category.
	 */

	public ActionForward toggleReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			JSONObject jsonObject = new JSONObject();
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The opt getters fall back to false, 0 and the empty string. A request without
			// reportType therefore takes the single-report branch, and one without reportStatus
			// passes false.
			Boolean reportStatus = inputJSONObject.optBoolean("reportStatus");
			Long reportid = inputJSONObject.optLong("reportId");
			Long moduleId = inputJSONObject.optLong("moduleId");
			String reportType = inputJSONObject.optString("reportType");
			// reportType picks the scope: a whole category, a group, or otherwise a single report.
			// The handler's JSON result is written back unchanged.
			if(reportType.equalsIgnoreCase("category")) {
				jsonObject = PredefinedReportsHandler.toggleReportforCategory(moduleId, reportid, reportStatus,request);
			}
			else if(reportType.equalsIgnoreCase("group")) {
				jsonObject = PredefinedReportsHandler.toggleReportforGroup(moduleId, reportid, reportStatus,request);
			}
			else {
				jsonObject = PredefinedReportsHandler.toggleReport(moduleId, reportid, reportStatus,request);
			}
			// A new thread runs GlobalSearchRunnable after every successful toggle, and the
			// response is sent without waiting for it. If the toggle handler throws, the thread is
			// never started.
			Thread thread = new Thread(new GlobalSearchRunnable());
			thread.start();
			GeneralUtil.setResponseJSON(response, jsonObject.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
