/*
 * Turns a queued AlertMap into a stored alert document. dump looks up the alert profile by the
 * map's profile id, writes the message and general fields into the map, then indexes it through
 * one shared ESIndexer. dumpAlert reads ALERT_GENERATED_TIME and ALERT_ID, so the map must be
 * prepared first. dumpedAlertsCount is read and reset by AlertProcessor when it stops.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileType;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertStatus;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.json.JSONObject;

public class AlertDumper {

	private static ESIndexer alertIndexer = new ESIndexer("alertIndexListener");

	/**
	 * Package-visible so AlertProcessor can read it and set it back to zero with getAndSet when it
	 * stops.
	 */
	static AtomicLong dumpedAlertsCount = new AtomicLong(0);
	public static boolean dump(AlertMap alertMap) {

		Long alertProfileId = alertMap.getProfileId();
		AlertProfile alertProfile = AlertProfileManager.getInstance().getAlertProfile(alertProfileId);
		prepareAlertMap(alertMap, alertProfile);
		if(!dumpAlert(alertMap)){
			LogWriter.ALERT.log(Level.INFO, "Alert dump to ES failed fro alertId:{0} for alert profile {1}", new Object[] {alertMap.get("ALERT_ID"), alertProfile.getProfileId()});
			return false;
		}
		LogWriter.ALERT.log(Level.INFO, "Alert dumped to ES alertId:{0} for alert profile {1}", new Object[] {alertMap.get("ALERT_ID"), alertProfile.getProfileId()});
		dumpedAlertsCount.incrementAndGet();
		return true;
	}

	
	
	/**
	 * REPORT and ENTITY profiles copy the anomaly fields into the map and fill the message macros
	 * from the anomaly, using their own macro group. Every other type uses the CARD_ALERT_MESSAGE
	 * group with no anomaly. Any exception is logged and not rethrown, and the puts after it are
	 * skipped.
	 */
	private static void prepareAlertMap(AlertMap alertMap, AlertProfile alertProfile) {
		try {
			//ALERT_MESSAGE
			AlertProfileType type = alertProfile.getAlertProfileType();
			String alertMessage = alertProfile.getAlertMessage();
			List<String> keyList = new ArrayList<>();
			if (type.type().equals(AlertProfileTypes.REPORT) || type.type().equals(AlertProfileTypes.ENTITY)) {
				JSONObject anomaly = alertMap.getAnomaly();
				prepareAnomlyAlertMap(alertMap,anomaly);
				alertMessage = AlertUtil.replaceMacrosandFormat(alertMessage, alertMap, anomaly, alertProfile, keyList, AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getAlertMsgMacroGroup(type.type()).getId()));
			} else {
				alertMessage = AlertUtil.replaceMacrosandFormat(alertMessage, alertMap, null, alertProfile, keyList, AlertUtil.ALERT_MACROS.get(AlertMacroGroups.CARD_ALERT_MESSAGE.getId()));
				
			}
			alertMap.put("ALERT_MESSAGE", alertMessage);
			alertMap.put("ALERT_MESSAGE_KEYS", keyList);
			putGeneralAlertInfo(alertMap, alertProfile);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * getInt and getLong throw on a missing or non-numeric field; that exception is logged and
	 * leaves the later keys unset. optString yields an empty string instead of throwing.
	 */
	public static void prepareAnomlyAlertMap(AlertMap alertMap, JSONObject anomaly) {
		try {
			alertMap.put("ANOMALY_ID", alertMap.getAnomalyId());
			alertMap.put("ANOMALY_TYPE", anomaly.getInt("UEBA_ANOMALY_TYPE"));
			alertMap.put("ENTITY_ID", anomaly.getLong("UEBA_ENTITY_ID"));
			alertMap.put("BASE_MODEL_ID", anomaly.getLong("UEBA_BASE_MODEL_ID"));
			alertMap.put("INNER_MODEL_ID", anomaly.optString("UEBA_INNER_MODEL_ID"));
			alertMap.put("ENTITY_TYPE", anomaly.getInt("UEBA_ENTITY_TYPE"));
			alertMap.put("SUB_CATEGORY_ID", anomaly.getInt("UEBA_SUB_CATEGORY_ID")); 
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
	}



	/**
	 * Enums are stored as ordinals, so reordering the severity, profile type or AlertStatus
	 * constants changes the meaning of alerts already stored. Each alert starts OPEN and
	 * unassigned (-1), with no notes.
	 */
	private static void putGeneralAlertInfo(AlertMap alertMap, AlertProfile alertProfile) {
		alertMap.put("ALERT_PROFILE_ID", alertProfile.getProfileId());
		alertMap.put("ALERT_PROFILE_NAME", alertProfile.getProfileName());
		alertMap.put("ALERT_SEVERITY", alertProfile.getSeverity().ordinal());
		alertMap.put("ALERT_TYPE", alertProfile.getAlertProfileType().type().ordinal());
		alertMap.put("IS_MAIL_ACTION_CONFIGURED", alertProfile.isAlertActionConfigured());
		alertMap.put("ALERT_STATUS", AlertStatus.OPEN.ordinal());
		alertMap.put("NOTES", new ArrayList<>());
		alertMap.put("ASSIGNED_TO_ID", -1);
		alertMap.put("USER_ID", alertProfile.getUserId());
		alertMap.put("ALERT_ID", EsIndices.ALERT_INDEX.generateUniqueId());
		alertMap.put("ALERT_GENERATED_TIME", System.currentTimeMillis());
	}



	public static boolean dumpAlert(AlertMap alertMap) {

		// The day of generation, formatted as MM-dd-yyyy, is appended to the base index name, so
		// alerts generated on the same day share one index.
		String indexName = EsIndices.ALERT_INDEX.getIndexName() + DateTimeUtil.formatDate((Long) alertMap.get("ALERT_GENERATED_TIME"), "MM-dd-yyyy");
		// The map entries become the document source and ALERT_ID becomes the document id. Data
		// held in the AlertMap fields is not among the entries, so it is not stored.
		alertIndexer.indexDocument(new ESIndexer.Document(indexName, "_doc", alertMap.get("ALERT_ID").toString()).setSource(new JSONObject(alertMap)));
		alertMap.setAlertIndex(indexName);
		return true;
	}
	/**
	 * Called by AlertProcessor after a stop, to send the buffered documents and wait for them to
	 * finish.
	 */
	public static void flushBulkProcessor() {
		alertIndexer.flush();
		alertIndexer.waitForCompletion();
	}
}
