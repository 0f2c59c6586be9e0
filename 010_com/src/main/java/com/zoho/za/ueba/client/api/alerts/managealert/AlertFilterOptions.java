/*
 * Builds the option lists for the alert page's filter dropdowns. Each option is a JSON object with
 * key, title, name, selected and display, and selected always starts false. Technician options
 * begin with an unassigned entry, profile options come from ManageProfileUtil, and severity and
 * status options are child rows of a named entry in ADSUITableFilters. getAlertToolData gathers
 * the technician, severity and status lists into one response.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFilterOptions {
	
	/**
	 * requestObj needs a numeric userId and a Locale object under conversionLocale; admin status
	 * comes from UEBATechnicianHandler.isAdministrator(), not from the request.
	 */
	public static JSONArray getTechnicianFilterOptions(JSONObject requestObj) throws Exception {
		
		Long userId = requestObj.getLong("userId");
		boolean isAdmin = UEBATechnicianHandler.isAdministrator();
		JSONArray resultArr = new JSONArray();
		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) requestObj.get("conversionLocale"));
		
		JSONObject unassigned = new JSONObject();
		// Key -1 marks the unassigned choice; it is added before usersList gets the array so it
		// heads the list.
		unassigned.put("key", -1);
		unassigned.put("title", rb.getString("ueba.alerts.unassigned"));
		unassigned.put("name", unassigned.getString("title"));
		unassigned.put("selected", false);
		unassigned.put("display", true);
		resultArr.put(unassigned);
		
		ManageProfileUtil.usersList(userId, isAdmin, resultArr);
		
		return resultArr;
	}
	
	public static JSONArray getProfileFilterOptions(JSONObject requestObj) throws Exception {
		JSONArray resultArray = new JSONArray();
		Long userId = requestObj.getLong("userId");
		boolean isAdmin = UEBATechnicianHandler.isAdministrator();
		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) requestObj.get("conversionLocale"));
		// title and name both hold the bundle text for the profile name, and key is the profile
		// id.
		JSONArray profiles = ManageProfileUtil.alertProfiles(userId, isAdmin, true);
		for(int i = 0; i < profiles.length(); i++) {
			JSONObject object = new JSONObject();
			JSONObject profile = profiles.getJSONObject(i);
			object.put("key", profile.get("ALERT_PROFILE_ID"));
			object.put("title", rb.getString(profile.get("ALERT_PROFILE_NAME").toString()));
			object.put("name", object.get("title"));
			object.put("selected", false);
			object.put("display", true);
			resultArray.put(object);
		}
		return resultArray;
	}
	
	/**
	 * Finds the filter row whose FILTER_NAME equals key, then returns the rows whose PARENT_ID is
	 * that row's TABLE_FILTER_ID. title keeps the raw DISPLAY_NAME, name holds its bundle text,
	 * and display is copied from the row.
	 */
	public static JSONArray getFilterOptionFromDB(String key, ADSResourceBundle rb) throws JSONException, DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableFilters", "FILTER_NAME"), key, 0));
		Long filterId = Long.parseLong(CommonUtil.getPersistence().get(selectQuery).getFirstRow("ADSUITableFilters").get("TABLE_FILTER_ID").toString());

		SelectQuery filterQuery = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		filterQuery.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		filterQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableFilters", "PARENT_ID"), filterId, 0));
		JSONArray resultArr = new JSONArray();

		DataObject dataObj = CommonUtil.getPersistence().get(filterQuery);
		Iterator it = dataObj.getRows("ADSUITableFilters");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject job = new JSONObject();
			job.put("key", row.get("FILTER_NAME"));
			job.put("title", row.get("DISPLAY_NAME"));
			job.put("name", rb.getString(row.get("DISPLAY_NAME").toString()));
			job.put("selected", false);
			job.put("display", row.get("DISPLAY"));
			resultArr.put(job);
		}
		return resultArr;
	}
	
	public static void getAlertToolData(boolean isAdmin, Long userId, ClientRequest cReq, ResponseBuilder responseBuilder) throws Exception {

		// These entries match what getTechnicianFilterOptions reads; isAdmin is put, but that
		// method does not read it.
		JSONObject req = new JSONObject();
		req.put("userId", userId);
		req.put("isAdmin", isAdmin);
		req.put("conversionLocale", cReq.getLocale());
		JSONArray userList = getTechnicianFilterOptions(req);
		JSONArray severityList = getFilterOptionFromDB("ALERT_SEVERITY", cReq.getRb());
		JSONArray statusList = getFilterOptionFromDB("ALERT_STATUS", cReq.getRb());

		JSONObject responseObj = new JSONObject();
		// USER, SEVERITY and STATUS become the response body; no status is set here.
		responseObj.put("USER", userList);
		responseObj.put("SEVERITY", severityList);
		responseObj.put("STATUS", statusList);
		responseBuilder.setResponse(responseObj);

	}

}
