/*
 * Serves the report screens' AJAX calls. Struts picks a public method by name; the method parses
 * the JSON in the "req" request parameter, resolves report, category and module ids through
 * ReportUtil, UEBACustomViewAPI and the persistence layer, and prints JSON or plain text straight
 * to the response. Three session attributes, REPORT_MODEL_ID, REPORT_CATEGORY_ID and
 * REPORT_MODULE_ID, carry the user's current selection between calls: the update methods write
 * them, and getReportCategories and getModules fall back on them when the request carries no model
 * id. Category order and visibility are kept in CategoryTable rows, and report views are counted
 * per user in UEBAFrequentlyViewedReports. Every action catches its exceptions and only logs them,
 * so a failing call answers with an empty body rather than an error status.
 */
package com.zoho.za.ueba.client.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.delegation.role.RoleHandler;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * Each action returns null, so Struts forwards nowhere and the text already printed to the
 * response is the whole reply.
 */
public class ReportClient extends DispatchAction {

	/**
	 * Makes the given category current and selects its first report: both ids go into the session,
	 * and the reply is {"reportId": id}. putOpt skips a null value, so when the category has no
	 * first report the reply is {} and REPORT_MODEL_ID is set to null, which the servlet session
	 * treats as removing it.
	 */
	public ActionForward updateReportForCategoryId(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {

			// The parameter is URL-decoded as UTF-8 before parsing; a missing "req" makes the
			// decode throw, and the catch below logs it with nothing written.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			Long categoryId = Long.parseLong(inputJSONObject.get("categoryId").toString());
			HttpSession session = request.getSession();

			// The category id is stored before the report lookup, so it stays in the session even
			// if getFirstReportId throws.
			session.setAttribute("REPORT_CATEGORY_ID", categoryId);

			Long reportId = ReportUtil.getFirstReportId(categoryId);

			session.setAttribute("REPORT_MODEL_ID", reportId);

			JSONObject jsonObject = new JSONObject();
			jsonObject.putOpt("reportId", reportId);

			response.getWriter().print(jsonObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Saves a new category order: every id in reportCategoryList becomes visible with a priority
	 * equal to its 1-based position, and every other loaded row is hidden and numbered after the
	 * list. Example: list [5,3] over loaded rows 3,5,7,9 gives 5→1 and 3→2, then 7→3 and 9→4 in
	 * the DataObject's row order. All changes go out in one update at the end.
	 */
	public ActionForward updateReportCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			JSONArray categoryArray = inputJSONObject.getJSONArray("reportCategoryList");
			Criteria crit;

			// Only CategoryTable rows matched by this criteria on the CATEGORY column against the
			// non_ml key are loaded; ids outside that set are ignored by both loops.
			crit = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"),
					"ueba.category.non_ml", 1);
			DataObject dataObject = CommonUtil.getPersistence().get("CategoryTable", crit);
			for (int index = 0; index < categoryArray.length(); index++) {
				int categoryId = Integer.parseInt(categoryArray.get(index).toString());

				Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"),
						categoryId, 0);
				Row row = dataObject.getRow("CategoryTable", columnCriteria);
				// An id with no loaded row is skipped but still uses up its position, so
				// priorities can have gaps: list [5,8,3] with 8 absent gives 5→1 and 3→3.
				if (row != null) {
					row.set("PRIORITY", (index + 1));
					row.set("REPORT_VISIBLE", true);
					dataObject.updateRow(row);
				}

			}
			// Hidden rows start numbering after the full list length, so they always sort after
			// every listed position, including skipped ones.
			int priority = categoryArray.length();
			ArrayList<Object> colIdList = (ArrayList<Object>) JSONUtil
					.JSONArrayToList(categoryArray);

			// Each entry must parse as an integer; a bad entry throws here, before the final
			// update, so nothing is persisted.
			Integer[] visibleCategories = new Integer[colIdList.size()];
			for (int i = 0; i < colIdList.size(); i++) {
				visibleCategories[i] = Integer.valueOf(colIdList.get(i).toString());
			}
			Iterator catIterator =  dataObject.getRows("CategoryTable");
			while(catIterator.hasNext()) {
				Row catRow = (Row) catIterator.next();
				Integer categoryId = Integer.parseInt(catRow.get("CATEGORY_ID").toString());
				// The check is against every id in the request, so a listed category keeps the
				// priority set by the first loop.
				boolean present = ReportUtil.isIdPresent(categoryId,visibleCategories);
				if(!present) {
					priority++;
					Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"),
							categoryId, 0);
					Row row = dataObject.getRow("CategoryTable", columnCriteria);
					if (row != null) {
						row.set("PRIORITY", priority);
						row.set("REPORT_VISIBLE", false);
						dataObject.updateRow(row);
					}

				}
			}
			// The single update writes every modified row together; any earlier exception leaves
			// the table untouched and no "success" is printed.
			CommonUtil.getPersistence().update(dataObject);
			response.getWriter().print("success");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Builds the parameters the client needs to render one report, but only when
	 * ReportUtil.isValidReport accepts the report for the current user; otherwise nothing is
	 * written. The reply is {"inputParams": {...}, "tabList": [...]}, and a successful build also
	 * records the view for this user.
	 */
	public ActionForward getReportInputParams(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			Long reportId = Long.parseLong(inputJSONObject.get("reportId").toString());
			ClientRequest cReq = new ClientRequest(request, response);
			long userId = cReq.getUserId();
			Boolean isValid = ReportUtil.isValidReport(reportId, userId);
			if (isValid) {
				HashMap<String, Object> returnListMap = new HashMap<String, Object>();
				HashMap<String, Object> inputParams = new HashMap<String, Object>();
				Integer reportCategoryType = ReportUtil.getCategoryType(reportId);
				response.setContentType("application/json;charset=utf-8");

				String FROM_TIME = "";

				ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
				Map<String, Object> reportMap = UEBACustomViewAPI.getReportDetailsEmber(reportId, rb);
				List<HashMap<String, Object>> cvIdList = UEBACustomViewAPI.getReportCVIdArray(reportId, rb);
				JSONArray reportTabList = UEBACustomViewAPI.getReportTabDetails(cvIdList, rb);
				inputParams.put("reportDetailsMap", reportMap);
				inputParams.put("cvIdList", cvIdList);

				JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
				// Business hours count as configured only when a business-hours object exists and
				// its FROM_TIME text is non-empty; an object without a FROM_TIME key makes get
				// throw, and the whole request fails.
				if (businessHours != null) {
					FROM_TIME = businessHours.get("FROM_TIME").toString();
				}
				if (FROM_TIME.equals("")) {
					inputParams.put("isBusinessHourConfigured", false);
				} else {
					inputParams.put("isBusinessHourConfigured", true);
				}
				// The make-default option is offered only when the report's category type is
				// exactly 1; a null type would throw on unboxing.
				if (reportCategoryType != 1) {
					inputParams.put("showMakeAsDefaultReport", false);
				} else {
					inputParams.put("showMakeAsDefaultReport", true);
				}

				// getChartInputList is handed the live inputParams map before the fixed keys below
				// are put, so those keys win over any entry of the same name it adds.
				ReportUtil.getInstance().getChartInputList(inputParams, rb);
				inputParams.put("reportId", reportId);
				inputParams.put("reportType", reportMap.get("TILE_NAME"));
				// The selected-hour and business-hour filters always start at 0 on a fresh load.
				inputParams.put("selectedHour", 0);
				inputParams.put("reportCategoryType", reportCategoryType);
				inputParams.put("businessHour", 0);

				returnListMap.put("inputParams", inputParams);
				returnListMap.put("tabList", reportTabList);
				// The view is recorded only after every parameter has been built; that method logs
				// its own failures, so a failed count never blocks the reply.
				updateFrequentlyViewedReports(reportId, cReq.getUserId());
				response.getWriter().print(JSONUtil
						.mapToJSONString(new HashMap<String,Object>(returnListMap)));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns every category together with the model and category to select. A modelId of 0 or
	 * absent (optLong's default) leaves the choice to the session; -1 selects the last category of
	 * the list; any other value selects the category of that report.
	 */
	public ActionForward getReportCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject returnListMap = new JSONObject();

			// for categories list
			JSONArray resultList = ReportUtil.getAllCategoriesEmber(request);
			returnListMap.put("reportCategories", resultList);
			long modelId = inputJSONObject.optLong("modelId");
			if (modelId != 0) {
				Long categoryId;
				// With -1 and an empty category list, getJSONObject(-1) throws and nothing is
				// written.
				if (modelId == -1) {
					categoryId = Long
							.parseLong(resultList.getJSONObject(resultList.length() - 1).get("id").toString());
				} else {
					categoryId = ReportUtil.getCategoryIDFromReportId(modelId);
				}
				returnListMap.put("modelId", modelId);
				returnListMap.put("categoryId", categoryId);
			}
			HttpSession session = request.getSession();
			// org.json's put with a null value removes the key instead of storing it, so a missing
			// session attribute simply leaves that key out of the reply.
			if (!returnListMap.has("modelId")) {
				returnListMap.put("modelId", session.getAttribute("REPORT_MODEL_ID"));
			}
			if (!returnListMap.has("categoryId")) {
				returnListMap.put("categoryId", session.getAttribute("REPORT_CATEGORY_ID"));
			}
			// moduleID is never set above, so it always comes from the session's REPORT_MODULE_ID.
			if (!returnListMap.has("moduleID")) {
				returnListMap.put("moduleID", session.getAttribute("REPORT_MODULE_ID"));
			}



			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(returnListMap.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Lists the categories of one module and picks the category to select. A positive modelId
	 * overrides the requested module with the module of that report's category; a module still 0
	 * falls back to the default DEVICES module. Example: modelId 0 and no moduleID give the
	 * default module and the first category in its list.
	 */
	public ActionForward getReportCategoriesForModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject returnListMap = new JSONObject();

			long moduleID = inputJSONObject.optLong("moduleID");

			long modelId = inputJSONObject.optLong("modelId");
			Long categoryId = null;

			// Only positive ids are looked up, so -1 keeps the requested or default module.
			if(modelId>0) {

				categoryId = ReportUtil.getCategoryIDFromReportId(modelId);
				moduleID = ReportUtil.getModuleIDFromCategID(categoryId);
			}

			if(moduleID == 0) {
				//default module
				moduleID = DataObjectUtil.getUVHValues("ModuleTable", "ModuleTable:MODULE_ID:DEVICES");
			}
			// for categories list
			JSONArray resultList = ReportUtil.getCategoriesEmber(request, moduleID);

			returnListMap.put("reportCategories", resultList);


			// -1 selects the last category; any other id without a resolved category, including 0
			// or other negative values, selects the first. An empty list makes either lookup
			// throw, and nothing is written.
			if(modelId == -1) {

				categoryId = Long
						.parseLong(resultList.getJSONObject(resultList.length() - 1).get("id").toString());
			} else if(categoryId == null) {
				// if 1st time open
				categoryId = Long.parseLong(resultList.getJSONObject(0).get("id").toString());
			}

			returnListMap.put("modelId", modelId);
			returnListMap.put("categoryId", categoryId);
			returnListMap.put("moduleID", moduleID);


			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(returnListMap.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * Lists every module and resolves the module and category to select, preferring the session
	 * for the category. allModules wraps the module list in a further array, so the reply holds
	 * [[...]] and the client reads its first element.
	 */
	public ActionForward getModules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		try {

			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject returnListMap = new JSONObject();

			// for modules list
			JSONArray resultList = ReportUtil.getModulesEmber(request);
			returnListMap.put("allModules", new JSONArray().put(resultList));

			long modelId = inputJSONObject.optLong("modelId");
			long categoryID = 0L;
			HttpSession session = request.getSession();

			// An absent modelId falls back to the session's current report.
			if (modelId == 0 && session.getAttribute("REPORT_MODEL_ID") != null) {
				modelId = Long.parseLong(session.getAttribute("REPORT_MODEL_ID").toString());


			}
			// The default DEVICES module stays unless the model id says otherwise: -1 uses the
			// module of the custom-reports category, and any other nonzero id uses the module of
			// that report's category.
			long moduleID = DataObjectUtil.getUVHValues("ModuleTable", "ModuleTable:MODULE_ID:DEVICES");
			if (modelId == -1 ) {
				moduleID = ReportUtil.getModuleIDFromCategID(
						ReportUtil.getCategoryIdFromName("ueba.category.custom_reports"));
			} else if (modelId != 0) {
				categoryID = ReportUtil.getCategoryIDFromReportId(modelId);
				moduleID = ReportUtil.getModuleIDFromCategID(categoryID);
			}
			// A session category wins over the one derived from modelId; with neither, the
			// category of ReportUtil.getFirstReport() is used. Example: modelId -1 and no session
			// category leave categoryID at 0, so it falls to the first report's category.
			if (session.getAttribute("REPORT_CATEGORY_ID") != null) {
				categoryID = Long.parseLong(session.getAttribute("REPORT_CATEGORY_ID").toString());
			} else if (categoryID == 0) {
				categoryID = ReportUtil.getCategoryIDFromReportId(ReportUtil.getFirstReport());
			}
			// The category list is rebuilt for the resolved module, replacing the module list held
			// in resultList; the returned categoryId may come from the session and is not looked
			// up in this list.
			resultList = ReportUtil.getCategoriesEmber(request, moduleID);

			returnListMap.put("reportCategories", resultList);
			returnListMap.put("moduleID", moduleID);
			returnListMap.put("categoryId", categoryID);

			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(returnListMap.toString());

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * Returns the report tree built from ReportUtil's category ids, plus, as
	 * bottomReportCategories, the role actions under parentActionId for the logged-in user's role.
	 */
	public ActionForward getReportLeftTreeData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);

			JSONArray repIds = ReportUtil.getReportCategoryIDs();

			JSONObject repList = ReportUtil.getLeftTree(repIds, rb);
			Long parentActionId = Long.parseLong(inputJSONObject.get("parentActionId").toString());
			HttpSession session = request.getSession();
			// LOGIN_ID must hold a Long; the cast throws for any other type, and an absent
			// attribute passes null to getUsersRoleId.
			Long loginId = (Long) session.getAttribute("LOGIN_ID");
			Long roleId = UEBATechnicianHandler.getUsersRoleId(loginId);
			JSONArray roleActions = RoleHandler.getRoleActionsList(roleId, parentActionId);
			JSONObject returnListMap = new JSONObject();
			returnListMap.put("reportCategories", repList);
			returnListMap.put("bottomReportCategories", roleActions);

			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(returnListMap.toString());

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Stores the report the user is viewing as REPORT_MODEL_ID, which getReportCategories and
	 * getModules read when a request has no model id.
	 */
	public ActionForward updateCurrentreportId(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {

			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long reportId = Long.parseLong(inputJSONObject.get("reportId").toString());
			HttpSession session = request.getSession();
			session.setAttribute("REPORT_MODEL_ID", reportId);
			response.getWriter().print("success");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Saves the category order of one module: each object in "data" gives an id, which gets a
	 * priority equal to its 1-based position and is made visible. Unlike updateReportCategories,
	 * categories of the module missing from the list keep their priority and visibility. The reply
	 * is the module's refreshed category list, read after the update.
	 */
	public ActionForward updateCurrentreportPriority(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			JSONArray data = inputJSONObject.getJSONArray("data");

			Long moduleId = Long.parseLong(inputJSONObject.get("moduleID").toString());


			Criteria crit;

			crit = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), moduleId, 0);

			DataObject dataObject = CommonUtil.getPersistence().get("CategoryTable", crit);

			for (int index = 0; index < data.length(); index++) {

				// Round-tripping through toString accepts an element that is either a JSON object
				// or a string holding one.
				JSONObject getCategoryValues = new JSONObject(data.get(index).toString());
				Long categoryId = Long.parseLong(getCategoryValues.get("id").toString());
				Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"),
						categoryId, 0);
				Row row = dataObject.getRow("CategoryTable", columnCriteria);
				if (row != null) {
					row.set("PRIORITY", (index + 1));
					row.set("REPORT_VISIBLE", true);
					dataObject.updateRow(row);
				}


			}
			CommonUtil.getPersistence().update(dataObject);
			JSONArray updateData = ReportUtil.getCategoriesEmber(request, moduleId);

			JSONObject returnData = new JSONObject();
			returnData.put("reportCategories", updateData);


			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(returnData.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * The value sent under "reportId" is stored as the session's REPORT_CATEGORY_ID, which
	 * getModules and getReportCategories then use as the current category.
	 */
	public ActionForward updateCurrentReportCategoryId(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {

			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long reportId = Long.parseLong(inputJSONObject.get("reportId").toString());
			HttpSession session = request.getSession();
			session.setAttribute("REPORT_CATEGORY_ID", reportId);
			response.getWriter().print("success");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * The value under "reportId" becomes the session's REPORT_MODULE_ID, which getReportCategories
	 * returns as moduleID.
	 */
	public ActionForward updateCurrentReportModuleId(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {

			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long reportId = Long.parseLong(inputJSONObject.get("reportId").toString());
			HttpSession session = request.getSession();
			session.setAttribute("REPORT_MODULE_ID", reportId);
			response.getWriter().print("success");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Replies with the bare category id of a report as plain text.
	 */
	public ActionForward getCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			Long reportId = Long.valueOf(inputJSONObject.get("reportId").toString());
			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);

			// A report id of -1 whose lookup also gives -1 is mapped to the custom-reports
			// category; other results are returned as they are.
			if (reportId.equals(-1L) && categoryId.equals(-1L)) {
				categoryId = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
			}

			response.getWriter().print(categoryId.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;

	}
	/**
	 * Same resolution as getCategory, then adds the category's module; the reply uses the key
	 * "moduleId", unlike "moduleID" in the other replies.
	 */
	public ActionForward getCategoryAndModule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			Long reportId = Long.valueOf(inputJSONObject.get("reportId").toString());
			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);

			if (reportId.equals(-1L) && categoryId.equals(-1L)) {
				categoryId = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
			}
			long moduleID = ReportUtil.getModuleIDFromCategID(categoryId);
			JSONObject returnValue = new JSONObject().put("categoryId", categoryId)
					.put("moduleId", moduleID);
			response.getWriter().print(returnValue.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;

	}
	/**
	 * Builds the advanced-search configuration for one report table: the searchable columns, which
	 * of them take only the integer search types, the localized search types and AND/OR operators,
	 * a blank search group for new rows, and any search groups already saved in tabInputParams.
	 * Exceptions propagate to the caller.
	 */
	public static JSONObject getAdvSearchOptions(JSONObject tabInputParams, JSONArray tableAllColumnList, ADSResourceBundle rb) throws Exception{

		JSONObject tableSearchOptions = new JSONObject();


		JSONArray columnsList = new JSONArray();
		JSONArray nonCharColumns = new JSONArray();
		// column divs
		for (int i = 0; i < tableAllColumnList.length(); i++) {
			JSONObject column = tableAllColumnList.getJSONObject(i);
			// A column is offered only when it is not a background column and is both visible and
			// search-enabled; each flag must be a real Boolean, since the casts throw on a string
			// such as "true".
			if (!(Boolean) column.get("bgcolumn")) {
				if ((Boolean) column.get("visible") && (Boolean) column.get("searchenabled")) {
					JSONObject searchRowColumn = new JSONObject();
					String columnName = (String) column.get("columnalias");
					searchRowColumn.put("id", columnName);
					searchRowColumn.put("value", column.get("displayname"));
					columnsList.put(searchRowColumn);
					// Columns whose dataType is "2" go into nonCharColumns, which is returned next
					// to the narrower integerSearchTypes list.
					if (column.get("dataType").toString().equalsIgnoreCase("2")) {
						nonCharColumns.put(columnName);
					}
				}
			}
		}

		//search types
		String searchTypesArr[] = {"contains","notContains","startsWith","endsWith","equals","notEquals"}; 
		StringBuilder searchTypesStr = new StringBuilder();
		for(String str : searchTypesArr) {
			// Each type becomes JSON text such as {value:'<label>',id:'equals'}, which org.json
			// parses even though keys are unquoted and strings single-quoted; the label comes from
			// rb under ueba.advsearch.searchtypes.<type>.
			searchTypesStr.append("{").append("value").append(":'").append(rb.getString("ueba.advsearch.searchtypes."+str)).append("',").append("id").append(":'").append(str).append("'},");
		}
		// Dropping the last character removes the trailing comma; the type arrays are never empty,
		// so the builder always has one.
		JSONArray searchTypes = new JSONArray("["+searchTypesStr.substring(0,searchTypesStr.length()-1)+"]");

		//integer search types
		String integerSearchTypesArr[] = {"equals","notEquals"};
		StringBuilder integerSearchTypesStr = new StringBuilder();
		for(String str : integerSearchTypesArr) {
			integerSearchTypesStr.append("{").append("value").append(":'").append(rb.getString("ueba.advsearch.searchtypes."+str)).append("',").append("id").append(":'").append(str).append("'},");
		}
		JSONArray integerSearchTypes = new JSONArray("["+integerSearchTypesStr.substring(0,integerSearchTypesStr.length()-1)+"]");

		//search operators
		JSONArray searchOperators = new JSONArray("[{"+"value"+":'"+rb.getString("ueba.advsearch.operator.and")+"',id:'AND'},{"+"value"+":'"+rb.getString("ueba.advsearch.operator.or")+"',id:'OR'}]");


		//empty search group
		JSONObject emptySearchGroup = new JSONObject();
		emptySearchGroup.put("openBraces",new JSONArray());
		// searchColumn defaults to the first offered column and is left out when no column is
		// searchable.
		if(columnsList.length() > 0) {
			emptySearchGroup.put("searchColumn",((JSONObject) columnsList.get(0)).get("id"));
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
		
		
		// Saved groups are copied from advSearchData.searchGroups; an advSearchData without that
		// array throws.
		if(tabInputParams.has("advSearchData")) {
			tableSearchOptions.put("searchGroups",tabInputParams.getJSONObject("advSearchData").getJSONArray("searchGroups"));
		}
		else {
			tableSearchOptions.put("searchGroups",new JSONArray());
		}
		return tableSearchOptions;
	
	}
	

	/**
	 * Reports whether the custom-reports category has any reports, by joining CategoryTable
	 * through SubCategoryGroup to UEBAReports and checking for rows. A failed query also answers
	 * true, the same as an empty one.
	 */
	private static boolean isCustomReportsEmpty() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(new Column(null, "*"));
			query.addJoin(new Join("CategoryTable", "SubCategoryGroup",
					new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports",
					new String[] { "GROUP_ID" }, new String[] { "REPORT_CATEGORY_ID" }, 2));
			query.setCriteria(new Criteria(
					Column.getColumn("CategoryTable", "CATEGORY"),
					"ueba.category.custom_reports", 0));
			DataObject dObj = DataAccess.get(query);

			if (dObj.isEmpty()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return true;
	}

	/**
	 * Saves the column count of one custom view and replies {"success": true}; both values must
	 * parse as longs, or nothing is saved or written.
	 */
	public ActionForward saveNumberOfColumn(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject;
			inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long cvId = Long.parseLong(inputJSONObject.get("cvId").toString());
			Long columnValue = Long.parseLong(inputJSONObject.get("columnValue").toString());
			ReportUtil.updateNumberOfColumns(cvId, columnValue);
			JSONObject retObj = new JSONObject();
			retObj.put("success", true);
			response.getWriter().print(retObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * Changes which columns a report tab shows, choosing one of three modes from tabInputParams:
	 * reset to the default columns, show all columns, or show exactly columnIds. The reply always
	 * carries the success message; a flag not computed by the chosen mode stays false.
	 */
	public ActionForward saveAddOrRemoveColumns(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		String message = "Successfully updated report columns";
		Boolean type = true;
		Boolean defaultflag = false;
		Boolean showAllColFlag = false;

		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			// This "req" is parsed without URL-decoding, unlike the actions above.
			JSONObject reportReqData = new JSONObject(request.getParameter("req"));

			JSONObject reportInputParams = null;

			reportInputParams = reportReqData.getJSONObject("inputParams");

			JSONObject tabInputParams = null;
			tabInputParams = reportReqData.getJSONObject("tabInputParams");
			Long cvId = tabInputParams.optLong("cvId");

			Long reportId = reportInputParams.getLong("reportId");

			// Both keys are required, since getString throws when one is missing; the text "null"
			// counts as not set, and defaultCol is checked first.
			String defaultCol = tabInputParams.getString("defaultCol");
			String allCol =tabInputParams.getString("allCol");
			if (defaultCol!= null && !defaultCol.equalsIgnoreCase("null")) {
				UEBACustomViewAPI.setToDefaultColumn(cvId, reportId);
				showAllColFlag = UEBACustomViewAPI.checkShowAllColFlag(cvId, reportId);
			}else if(allCol !=null && !allCol.equalsIgnoreCase("null")) {
				// A null column list is passed for the show-all mode.
				UEBACustomViewAPI.getInstance().updateColumnList(cvId, reportId, null, rb);
				defaultflag = UEBACustomViewAPI.checkDefaultFlag(cvId, reportId);
			} else {
				ArrayList<Object> colIdList = (ArrayList<Object>) JSONUtil
						.JSONArrayToList(reportInputParams.getJSONArray("columnIds"));

				Long[] visibleColumns = new Long[colIdList.size()];
				for (int i = 0; i < colIdList.size(); i++) {
					// Entries reading "null" leave a null at their index, so [4,null,9] becomes
					// {4,null,9}.
					if(!(colIdList.get(i).toString().equalsIgnoreCase("null"))) {
						visibleColumns[i]=Long.valueOf(colIdList.get(i).toString());
					}
				}

				UEBACustomViewAPI.getInstance().updateColumnList(cvId, reportId, visibleColumns, rb);
				defaultflag = UEBACustomViewAPI.checkDefaultFlag(cvId, reportId);
				showAllColFlag = UEBACustomViewAPI.checkShowAllColFlag(cvId, reportId);
			}

			JSONObject returnListMap = new JSONObject();
			returnListMap.put("msgTxt", message);
			returnListMap.put("msgType", type);
			returnListMap.put("defaultflag", defaultflag);
			returnListMap.put("showAllColFlag", showAllColFlag);
			response.getWriter().print(returnListMap.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return null;

	}
	
	/**
	 * Turns a report id from the URL into one the user may open and prints it as plain text.
	 * "custom-report" gives the first custom report, -1 is returned unchanged, and an id that
	 * fails isValidReport falls back to ReportUtil.getFirstReport().
	 */
	public ActionForward checkValidReportUrl(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject inputParams = new JSONObject(request.getParameter("req"));
			String reportId = inputParams.getString("reportId");
			ClientRequest cReq = new ClientRequest(request, response);
			long userId = cReq.getUserId();
			response.setContentType("application/json;charset=utf-8");
			Long repId;
			// The inner catch covers parse and lookup failures: "abc" throws NumberFormatException
			// here and also ends at the first report.
			try {
				// to load first tile of customReport Category.
				if (reportId.equals("custom-report")) {
					repId = ReportUtil.getFirstCustomReport();
				} else {


					repId = Long.parseLong(reportId);
					if(repId !=-1 && !ReportUtil.isValidReport(repId, userId)) {
						repId = ReportUtil.getFirstReport();
					}
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				repId = ReportUtil.getFirstReport();
			}

			response.getWriter().print(repId);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Prints the event rows of one anomaly in a report table, using the report's column list
	 * fetched with 0 and "MSGFIELD". The report id is read from the lower-case key "reportid", and
	 * anomalyId is passed on with whatever JSON type it has.
	 */
	public ActionForward getEventDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject inputParams = new JSONObject(request.getParameter("req"));
			ClientRequest cReq = new ClientRequest(request, response);
			Object anomalyId = inputParams.get("anomalyId");
			Long reportId = inputParams.getLong("reportid");

			inputParams.getLong("cvId");
			JSONObject tabInputParams = inputParams.getJSONObject("tableInputParams");
			UEBACustomViewAPI.getReportTableRangeList(tabInputParams);

			JSONArray allColumnList = ReportUtil.getInstance().getColumnList(reportId, 0, cReq.getRb(), "MSGFIELD");

			response.getWriter().print(ReportUtil.getTableData(anomalyId, tabInputParams, reportId, allColumnList, cReq));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Prints ReportUtil's filter data for the report as JSON; the content type is set first, so a
	 * failure leaves an empty body typed as JSON.
	 */
	public ActionForward getReportFilterData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			ClientRequest cReq = new ClientRequest(request, response);

			Long reportId = inputJSONObject.getLong("reportId");
			JSONObject resultObject = ReportUtil.reportFilterData(reportId, cReq);

			response.getWriter().print(resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Keeps one UEBAFrequentlyViewedReports row per report and user: the first view inserts COUNT
	 * 1 with the current time, and each later view rewrites the time and raises COUNT by one, e.g.
	 * from 4 to 5. Failures are logged and not passed to the caller.
	 */
	public void updateFrequentlyViewedReports(Long reportId, Long userId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "UEBA_REPORT_ID"), reportId,
					0);
			crit = crit.and(new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "USER_ID"), userId, 0));
			DataObject dObj = CommonUtil.getPersistence().get("UEBAFrequentlyViewedReports", crit);
			if (dObj.isEmpty()) {
				Row row = ReportUtil.formRow("UEBAFrequentlyViewedReports",
						new String[] { "UEBA_REPORT_ID", "USER_ID", "REPORT_VIEW_TIME", "COUNT" },
						new Object[] { reportId, userId, System.currentTimeMillis(), new Long(1) });
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
			} else {
				Row row = dObj.getFirstRow("UEBAFrequentlyViewedReports");
				row = ReportUtil.formRow(row,
						new String[] { "UEBA_REPORT_ID", "USER_ID", "REPORT_VIEW_TIME", "COUNT" },
						new Object[] { reportId, userId, System.currentTimeMillis(), (Long) row.get("COUNT") + 1 });
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
