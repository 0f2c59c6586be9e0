/*
 * Runs the configured actions for each alert in a batch and stores one status row per alert. run
 * walks the list in order, and doActions looks up the action profile by the alert's profile id and
 * calls each action. It folds the action results into one overall flag and lets each action write
 * its own entry into a shared JSON object. dumpAlertActionStatus then writes both as a
 * UEBAAlertActionStatus row.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.profilemanager.ActionProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertActionProfile;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AlertActionProcessor implements Runnable {


    private List<AlertMap> alertMapList;

    public AlertActionProcessor(List<AlertMap> alertMapList) {
        this.alertMapList = alertMapList;
    }

    @Override
    public void run() {

        for(AlertMap alertMap : alertMapList) {
            doActions(alertMap);
        }
    }

    public boolean doActions(AlertMap alertMap) {

        Long alertProfileId = alertMap.getProfileId();

        AlertActionProfile alertActionProfile = ActionProfileManager.getInstance().getAlertActionProfile(alertProfileId);

        // Alerts whose profile has no configured actions get no status row at all.
        if(alertActionProfile.isConfigured()){

            Set<AlertAction> alertActions = alertActionProfile.getAlertActions();

            // status starts true and is ANDed with each result, so one failed action marks the
            // whole alert as failed; with an empty action set it stays true.
            boolean status = true, actionStatus;

            JSONObject actionStatusObject = new JSONObject();

            for(AlertAction alertAction : alertActions){
                actionStatus = alertAction.doAction(alertActionProfile, alertMap);
                status &= actionStatus;
                // Every action gets the same actionStatusObject, so entries accumulate across
                // actions before the object is stored once.
                alertAction.updateActionStatus(alertActionProfile, alertMap, actionStatusObject, actionStatus);
            }

            dumpAlertActionStatus(alertMap, status, actionStatusObject);
        }
        // Returns true whether or not actions ran or succeeded; the combined result is only
        // recorded in the database row.
        return true;
    }

    private static void dumpAlertActionStatus(AlertMap alertMap, boolean status, JSONObject actionStatusObject) {
        try{
            Row row = new Row("UEBAAlertActionStatus");

            row.set("ALERT_ID", alertMap.get("ALERT_ID"));
            row.set("ALERT_PROFILE_ID", alertMap.getProfileId());
            row.set("ALERT_INDEX", alertMap.getAlertIndex());
            row.set("ACTION_STATUS", status);
            row.set("ACTION_STATUS_OBJECT", actionStatusObject.toString());

            DataObject dObj = new WritableDataObject();

            dObj.addRow(row);

            DataAccess.add(dObj);

        }catch (Exception e){
            // Storage failures are logged and swallowed, so the loop in run goes on to the next
            // alert.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
