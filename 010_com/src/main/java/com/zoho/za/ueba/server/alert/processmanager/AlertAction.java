/*
 * Contract for one alert action: doAction runs it and returns success, then updateActionStatus
 * records that outcome in a shared JSON object.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.server.alert.profilemanager.AlertActionProfile;

import org.json.JSONObject;

public interface AlertAction {

	public boolean doAction(AlertActionProfile alertActionProfile, AlertMap alertMap);

	public void updateActionStatus(AlertActionProfile alertActionProfile, AlertMap alertMap, JSONObject actionStatusObject, boolean actionStatus);

}
