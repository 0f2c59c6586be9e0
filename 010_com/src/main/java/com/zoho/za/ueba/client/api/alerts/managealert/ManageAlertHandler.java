/*
 * Reads, changes and deletes UEBA alerts stored as Elasticsearch documents in the ueba_alerts_*
 * indices, and keeps the UEBAAlertActionStatus database table in step when alerts are removed. An
 * alert is addressed by an "index###id" string that getAlerts hands out and that alertObject,
 * updateAlert and deleteALert split back into index name and document id. Read paths copy a
 * document source into a JSONObject and then localise or reshape it for a list, popup or form.
 * Write paths send a partial source map, an update-by-query script or a delete. Most methods catch
 * and log exceptions and return an empty, partial or failure result instead of throwing.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.AlertsDataAnalyzer;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.report.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAlertHandler {

	/**
	 * Every member is static, so the class is used only through its static methods.
	 */
	ManageAlertHandler() {
		
	}
	
	/**
	 * For "idx###42", queries index "idx" for document id "42" and copies the returned source
	 * fields into a new JSONObject; includes and excludes limit which fields come back. A string
	 * without "###" fails on index_id[1]. If the search returns no hit, get(0) throws before the
	 * try block starts, so that exception reaches the caller.
	 */
	private static JSONObject alertObject(String alertIndexwithId, String[] includes, String[] excludes) {
		JSONObject alertObject = new JSONObject();
		String index_id[] = alertIndexwithId.split("###");
		ESRetriever esRetriever = new ESRetriever(index_id[0]);
		esRetriever.setQuery(ESQueryUtil.getIdsQueryBuilder(new String[] { index_id[1] }));
		esRetriever.setIncludeAndExcludeFields(includes, excludes);
		List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
		Map<String, Object> source = searchHits.get(0).getSourceAsMap();
		try {
			for (Object key : source.keySet()) {
				alertObject.put(key.toString(), source.get(key.toString()));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertObject;
	}

	/**
	 * Builds a bool query over every ueba_alerts_* index. ALERT_STATUS must be 1 or 2, and for
	 * non-administrators the alert must also belong to the caller. Only the four fields that
	 * prepareAlertsList reads are fetched, sorted on ALERT_GENERATED_TIME, and from and size page
	 * the hits.
	 */
	static JSONArray getAlerts(int from, int size, ClientRequest cReq) {
		ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");
		esRetriever.addSortField("ALERT_GENERATED_TIME", false);
		esRetriever.setIncludeAndExcludeFields(new String[] { "ALERT_SEVERITY", "ALERT_MESSAGE", "ALERT_MESSAGE_KEYS", "ALERT_GENERATED_TIME" }, null);
		esRetriever.setRange(from, size);
		BoolQueryBuilder bquery = new BoolQueryBuilder();

		List<Integer> value = new ArrayList<>();
		value.add(1);
		value.add(2);
		bquery.must(ESQueryUtil.getTermsQueryBuilder("ALERT_STATUS", value));
		
		if(!UEBATechnicianHandler.isAdministrator()) {
			// The two should clauses sit inside one must, so at least one has to match: the caller
			// is the alert's USER_ID or its ASSIGNED_TO_ID. Administrators skip this filter.
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.should(ESQueryUtil.getTermQueryBuilder("USER_ID", cReq.getUserId()));
			query.should(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", cReq.getUserId()));
			bquery.must(query);
		}		
		esRetriever.setQuery(bquery);
		List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
		return prepareAlertsList(searchHits, cReq);
	}
	
	/**
	 * Wraps the alert's key/value rows in the modal layout from the DASHBOARD_ANOMALY_DATA popup
	 * config. modal_content gets the configured header and footer, with alertPopupData as the
	 * body, and is stored inside the config's popup_data object. On any failure the object built
	 * so far is returned, which may be empty or may lack modal_content.
	 */
	static JSONObject alertMoreDetailsPopupData(String alertIndexwithId, ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try
		{
		    JSONObject popupDetails = PopupConfig.getInstance().popupViewData("DASHBOARD_ANOMALY_DATA", cReq.getRb());
		    popupData = popupDetails.getJSONObject("popup_data");
		    JSONObject modalcontent = new JSONObject();
		    modalcontent.put("modal_header",popupDetails.getJSONObject("modal_header"));
	        modalcontent.put("modal_body", alertPopupData(alertIndexwithId, cReq));
	        modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
	        popupData.put("modal_content", modalcontent);
		}
		catch (Exception e)
		{
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}
	
	/**
	 * Fetches only the listed fields, lets AlertsDataAnalyzer.normalizeData rework ALERT_MESSAGE
	 * for the caller, then flattens the result into key/value rows. Exceptions from alertObject
	 * are not caught here and reach the caller.
	 */
	static JSONArray alertPopupData(String alertIndexwithId, ClientRequest cReq) {
		JSONObject alertObject = alertObject(alertIndexwithId, new String[] { "ALERT_PROFILE_ID", "ALERT_PROFILE_NAME", "ALERT_SEVERITY", "ALERT_TYPE", "ALERT_MESSAGE", "ALERT_MESSAGE_KEYS", "IS_THRESHOLD_ALERT", "THRESHOLD_COUNT", "THRESHOLD_INTERVAL", "RISK_SCORE", "THRESHOLD_RISK_SCORE", "ALERT_STATUS", "ASSIGNED_TO_ID", "ASSIGNED_TO_NAME", "ALERT_GENERATED_TIME", "ENTITY_ID", "ENTITY_TYPE", "SUB_CATEGORY_ID", "CARD_ID" }, null);
		AlertsDataAnalyzer.normalizeData(alertObject, new String[] { "ALERT_MESSAGE" }, cReq);
		return prepareAlertKeyValuePair(alertObject);
	}

	/**
	 * Turns each hit into a list row. INDEX_AND_ID joins the hit's index and id with "###", so
	 * index "a" and id "42" give "a###42". The message is formatted with its stored keys through
	 * the caller's resource bundle, and the time for the caller's locale. An exception on one hit
	 * ends the loop, so only the rows built before it are returned.
	 */
	private static JSONArray prepareAlertsList(List<SearchHit> searchHits, ClientRequest cReq) {
		JSONArray alertsArray = new JSONArray();
		try {
			for (SearchHit hit : searchHits) {
				Map<String, Object> source = hit.getSourceAsMap();
				JSONObject alertObj = new JSONObject();
				alertObj.put("INDEX_AND_ID", hit.getIndex() + "###" + hit.getId());
				alertObj.put("ALERT_SEVERITY", source.get("ALERT_SEVERITY"));
				// ALERT_MESSAGE_KEYS comes back from the source map as a list and is cast raw to
				// ArrayList.
				alertObj.put("ALERT_MESSAGE", ManageAlertUtil.getFormattedAlertMsg((String) source.get("ALERT_MESSAGE"), (ArrayList) source.get("ALERT_MESSAGE_KEYS"), cReq.getRb()));
				alertObj.put("ALERT_GENERATED_TIME", DateTimeUtil.formatDate((Long) source.get("ALERT_GENERATED_TIME"), cReq.getLocale()));
				alertsArray.put(alertObj);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertsArray;
	}

	/**
	 * Flattens {"A":1,"B":"x"} into [{"key":"A","value":1},{"key":"B","value":"x"}]. Row order
	 * follows the JSONObject's key iteration, which org.json does not fix.
	 */
	private static JSONArray prepareAlertKeyValuePair(JSONObject alertObject) {
		JSONArray array = new JSONArray();
		try {
			Iterator itr = alertObject.keys();
			while (itr.hasNext()) {
				Object key = itr.next();
				JSONObject object = new JSONObject();
				object.put("key", key);
				object.put("value", alertObject.get(key.toString()));
				array.put(object);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return array;
	}

	/**
	 * Builds the full alert for the manage view: the whole source is fetched, then stored fields
	 * are replaced by display values one step at a time. A failure at any step leaves the
	 * remaining fields in their stored form, because the catch returns the partly changed object.
	 */
	static JSONObject getAlertObject(String alertIndexwithId, ClientRequest cReq) {
		JSONObject alertData = alertObject(alertIndexwithId, null, null);
		try {
			// The document id after "###" is parsed as the ALERT_ID used to look up
			// UEBAAlertActionStatus. A non-numeric id throws here, before any field is changed.
			Long alertId = Long.parseLong(alertIndexwithId.split("###")[1]);
			// NOTES is removed and put back as the string form of the formatted notes array.
			alertData.put("NOTES", ManageAlertUtil.notesArray((ArrayList) alertData.remove("NOTES"), cReq.getLocale()).toString());
			JSONObject actionStatus = getAlertActionsStatus(alertId);
			// An alert with no status row gets an empty object, so NOTIFICATION_STATUS is left out
			// rather than set to "{}".
			if (actionStatus.length() > 0) {
				alertData.put("NOTIFICATION_STATUS", actionStatus.toString());
			}
			// ALERT_PROFILE_NAME holds a resource bundle key and is replaced by its localized
			// text.
			alertData.put("ALERT_PROFILE_NAME", cReq.getRb().getString(alertData.get("ALERT_PROFILE_NAME").toString()));
			// ENTITY_ID and the numeric ENTITY_TYPE are removed and replaced by the entity's name
			// and the localized type name.
			alertData.put("ENTITY_NAME", ManageAlertUtil.getEntityName(Long.valueOf(Long.parseLong(alertData.remove("ENTITY_ID").toString())), "-"));
			alertData.put("ENTITY_TYPE", cReq.getRb().getString(EntityType.getType(Integer.parseInt(alertData.remove("ENTITY_TYPE").toString())).getNameKey()));
			// An ASSIGNED_TO_ID of -1 marks an unassigned alert, the value that updateAlert and
			// unAssignAlerts write, so the localized unassigned label replaces the name.
			if(alertData.getLong("ASSIGNED_TO_ID") == -1) {
				alertData.put("ASSIGNED_TO_NAME", cReq.getRb().getString("ueba.alerts.unassigned"));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertData;
	}

	/**
	 * Copies the anomaly ids into a String array, fetches those documents with six fields from
	 * every ueba_anomalies_* index, and leaves the popup layout to
	 * DashboardTrendsHandler.prepareAnomaliesPopup. Any failure returns an empty object.
	 */
	static JSONObject anomaliesPopupdata(JSONArray anomalyids, ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try {
			String[] anomalyIds = new String[anomalyids.length()];
			for (int i = 0; i < anomalyids.length(); i++) {
				anomalyIds[i] = anomalyids.get(i).toString();
			}
			ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
			esRetriever.setQuery((new BoolQueryBuilder()).must(ESQueryUtil.getIdsQueryBuilder(anomalyIds)));
			esRetriever.setIncludeAndExcludeFields(new String[] { "TIME", "UEBA_ANOMALY_MESSAGE", "UEBA_ANOMALY_TYPE", "UEBA_SCORE", "UEBA_BASE_MODEL_ID", "UEBA_SUB_CATEGORY_NAME" }, null);
			popupData = DashboardTrendsHandler.prepareAnomaliesPopup(esRetriever.executeAndRetrieveHits(), cReq);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}
	
	/**
	 * Returned by updateAlert and deleteALert on failure. 0 means success, and ManageAlertServlet
	 * turns either value into a BaseStatusCode.
	 */
	private static final int STATUS_CODE_FAILURE = 1;
	
	/**
	 * Applies one change, named by UPDATE_FIELD with its value in UPDATE_VALUE, to each alert
	 * listed in ALERTID, writing each document at once. It stops at the first failed alert and
	 * returns 1, so alerts earlier in the list keep the change. An UPDATE_FIELD outside the four
	 * cases leaves updateMap empty, and that empty map is still sent to updateDocumentInstant.
	 */
	static int updateAlert(ClientRequest cReq, JSONObject reqObject, ResponseBuilder responseBuilder) {
		try {
			Long userId = cReq.getUserId();
			JSONArray alertIds = reqObject.getJSONArray("ALERTID");
			for (int i = 0; i < alertIds.length(); i++) {
				String alertIndexwithId = alertIds.getString(i);
				String[] index_id = alertIndexwithId.split("###");
				String updateField = reqObject.getString("UPDATE_FIELD");
				Map<String, Object> updateMap = new HashMap<>();
				switch (updateField) {
					case "ASSIGNEE" :
						Long assignTo = Long.parseLong(reqObject.getString("UPDATE_VALUE"));
						String assignToName = GeneralUtil.getUserName(assignTo);
						// An unknown user id gives an empty name and fails the call. -1 is
						// accepted as "unassign", and ASSIGNED_TO_NAME is then written as null.
						if (assignToName.equals("") && assignTo!=-1) {
							return STATUS_CODE_FAILURE;
						}
						updateMap.put("ASSIGNED_TO_ID", assignTo);
						updateMap.put("ASSIGNED_TO_NAME", assignTo == -1 ? null : assignToName);
						break;
					case "STATUS" :
						int status = Integer.parseInt(reqObject.getString("UPDATE_VALUE"));
						updateMap.put("ALERT_STATUS", status);
						break;
					case "SEVERITY" :
						String severity = reqObject.getString("UPDATE_VALUE");
						// Severity is stored as the ordinal of the AlertSeverity named by
						// UPDATE_VALUE.
						updateMap.put("ALERT_SEVERITY", AlertSeverity.getSeverity(severity).ordinal());
						break;
					case "NOTES" :
						// The new note is appended to the list read back from the document, and
						// the whole list is written back. An alert with no NOTES field makes get
						// throw, which ends in failure.
						JSONObject alertData = alertObject(alertIndexwithId, new String[] { "NOTES" }, null);
						List<Map<String, Object>> notesList = (List<Map<String, Object>>) alertData.get("NOTES");
						notesList.add(ManageAlertUtil.noteMap(userId, GeneralUtil.getUserName(userId), reqObject.getString("UPDATE_VALUE")));
						updateMap.put("NOTES", notesList);
						JSONObject response = new JSONObject();
						response.put("NOTES", ManageAlertUtil.notesArray(notesList, cReq.getLocale()));
						// With several alerts in ALERTID, the response carries the notes of the
						// last alert processed.
						responseBuilder.setResponse(response);
						break;
				}
				if(!(ESIndexer.updateDocumentInstant(new ESIndexer.Document(index_id[0], "_doc", index_id[1]).setSource(updateMap), false))) {
					return STATUS_CODE_FAILURE;
				}
			}
			return 0;
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return STATUS_CODE_FAILURE;
	}
	
	/**
	 * Clears the assignment on every alert assigned to any of the given users, in one
	 * update-by-query. The painless script sets ASSIGNED_TO_ID to -1, the value getAlertObject
	 * shows as unassigned, and removes ASSIGNED_TO_NAME. Returns ESIndexer's result, or false on
	 * an exception.
	 */
	public static boolean unAssignAlerts(List<Long> userIds) {
		try {
			LogWriter.ALERT.log(Level.INFO, "UnAssign alerts associated with deleted technician(s) : {0}", userIds.toString());
			JSONObject map = new JSONObject();
			map.put("ASSIGNED_TO_ID", new JSONArray(userIds));
			JSONObject script = new JSONObject();
			script.put("source", "ctx._source.ASSIGNED_TO_ID = -1; ctx._source.remove('ASSIGNED_TO_NAME')");
			script.put("lang", "painless");
			return ESIndexer.updateByQuery("ueba_alerts_*", new JSONObject().put("terms", map), script);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * Same pattern as unAssignAlerts, but it matches on USER_ID and sets USER_ID to 1 on every
	 * matching alert.
	 */
	public static boolean mapAlertsToDefaultAdmin(List<Long> userIds) {
		try {
			LogWriter.ALERT.log(Level.INFO, "Map alerts to Default admin associated with deleted technician(s) : {0}", userIds.toString());
			JSONObject map = new JSONObject();
			map.put("USER_ID", new JSONArray(userIds));
			JSONObject script = new JSONObject();
			script.put("source", "ctx._source.USER_ID = 1");
			script.put("lang", "painless");
			return ESIndexer.updateByQuery("ueba_alerts_*", new JSONObject().put("terms", map), script);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * Hands each "index###id" document to ESIndexer.deleteDocumentBulk and collects the numeric
	 * ids, then deletes their UEBAAlertActionStatus rows in one query. A malformed id throws
	 * partway through and returns 1. The documents before it have already been passed for
	 * deletion, and the row cleanup is skipped.
	 */
	static int deleteALert(JSONArray alertIds) {
		try {
			List<Object> alertIdsList = new ArrayList<Object>();
			LogWriter.ALERT.log(Level.INFO, "Deleting alerts, alert Ids:{0}", alertIds.toString());
			for (int i = 0; i < alertIds.length(); i++) {
				String alertIndexwithId = alertIds.getString(i);
				String[] index_id = alertIndexwithId.split("###");
				ESIndexer.deleteDocumentBulk(new ESIndexer.Document(index_id[0],"_doc",index_id[1]));
				alertIdsList.add(Long.parseLong(index_id[1]));
			}
			deleteAlertActionStatusRows(null, alertIdsList);
			return 0;
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return STATUS_CODE_FAILURE;
	}
	
	/**
	 * Removes all alerts of the given profiles with one delete-by-query. Their action status rows
	 * are deleted only when that query reports success.
	 */
	public static boolean deleteProfileAlerts(JSONArray profileIds) {
		try {
			LogWriter.ALERT.log(Level.INFO, "Deleting alerts associated with profileId(s) : {0}", profileIds.toString());
			JSONObject map = new JSONObject();
			map.put("ALERT_PROFILE_ID", profileIds);
			boolean status = ESIndexer.deleteByQuery("ueba_alerts_*", new JSONObject().put("terms", map));
			if(status) {
				deleteAlertActionStatusRows(JSONUtil.JSONArrayToList(profileIds), null);
			}
			return status;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * Reads the alert's UEBAAlertActionStatus row and merges the per-action results.
	 * ACTION_STATUS_OBJECT holds a JSON string keyed by action, each entry with optional SUCCESS
	 * and FAILURE arrays. {"a":{"SUCCESS":[1]},"b":{"SUCCESS":[2],"FAILURE":[3]}} gives
	 * {"SUCCESS":[1,2],"FAILURE":[3]}, in key iteration order. No row, or any error, gives an
	 * empty object.
	 */
	private static JSONObject getAlertActionsStatus(Long alertId) {
		JSONObject status = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertActionStatus"));
			query.addSelectColumn(Column.getColumn("UEBAAlertActionStatus", "*"));
			// comparator 0: equal
			query.setCriteria(new Criteria(Column.getColumn("UEBAAlertActionStatus", "ALERT_ID"), alertId, 0));
			JSONObject object = new JSONObject();
			DBRetriever.executeQueryRelAPI(query, object);
			// An object left empty by executeQueryRelAPI is treated as no status row.
			if (object.length() > 0) {
				JSONArray successArray = new JSONArray();
				JSONArray failureArray = new JSONArray();

				JSONObject statusObject = new JSONObject(object.getString("ACTION_STATUS_OBJECT"));
				for (Iterator<String> keys = statusObject.keys(); keys.hasNext();) {
					JSONObject actionStatus = statusObject.getJSONObject(keys.next());
					JSONArray successList = actionStatus.optJSONArray("SUCCESS");
					JSONArray failureList = actionStatus.optJSONArray("FAILURE");
					if (successList != null) {
						com.manageengine.ads.fw.common.util.JSONUtil.concatJSONArray(successArray, successList);
					}
					if (failureList != null) {
						com.manageengine.ads.fw.common.util.JSONUtil.concatJSONArray(failureArray, failureList);
					}
				}
				status.put("SUCCESS", successArray).put("FAILURE", failureArray);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Deletes UEBAAlertActionStatus rows whose ALERT_PROFILE_ID or ALERT_ID is in the given list.
	 * Each caller in this class passes exactly one list and null for the other. Delete errors are
	 * logged and not reported back.
	 */
	private static void deleteAlertActionStatusRows(List<Object> profileIds, List<Object> alertIds) {
		DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAAlertActionStatus");
		Criteria criteria = null;
		// comparator 8: in
		if(profileIds != null) {
			criteria = new Criteria(Column.getColumn("UEBAAlertActionStatus", "ALERT_PROFILE_ID"), profileIds.toArray(), 8);
		}
		if(alertIds != null) {
			// combineCriteria gets the profile criteria as its first argument, and that is still
			// null when only alert ids are passed.
			criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAAlertActionStatus", "ALERT_ID"), alertIds.toArray(), 8));
		}
		deleteQuery.setCriteria(criteria);
		try {
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	
}
