/*
 * Holds at most one disk-storage notification in a static slot under key "0", following the same
 * one-shot pattern as the node-down notifier. When the slot is empty, isNotificationAvailable
 * checks the disk status and, only for "High", asks ESHealthCheck to build the storage
 * notification. getNotification returns the entry once and then clears it.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.zoho.za.dae.escluster.schedule.ESHealthCheck;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeStorageNotification{
    private static JSONObject notification = new JSONObject();

    private static Logger logger = Logger.getLogger(ESNodeDownNotification.class.getName());

    public static Boolean isNotificationAvailable(Long userId) throws Exception {
    	boolean isenabled=false;
		try{
			// This throws when no notification is stored, and the catch then runs the disk check.
			isenabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
		}catch(Exception e){
			logger.fine("Notification not available for storage.Checking again");
			// Only the exact status "High" triggers the notification; any other status leaves
			// availability false.
			if(ESHealthCheck.diskStatus(false).equals("High")){
				ESHealthCheck.setNodeStorageNotification();	
				isenabled=true;
			}
		}
		return isenabled;
    }

    public static JSONArray getNotification(Long userId) throws Exception {
		// Only loads the user's locale bundle; the result is not used.
		I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
		JSONArray arr = new JSONArray();
        JSONObject notificationObj = notification.getJSONObject("0");
		arr.put(notificationObj);
        // Each stored notification is handed out only once.
        notification.remove("0");
		return arr;
    }

    public static Boolean setNotification(JSONObject obj) throws Exception{
		// Replaces any earlier storage notification.
		notification.put("0", obj);
		return true;
    }

    public  JSONObject notificationAction(JSONObject obj) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
