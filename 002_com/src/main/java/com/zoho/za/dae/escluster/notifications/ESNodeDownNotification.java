/*
 * Holds at most one node-down notification in a static JSON object under key "0", which the
 * notification center can poll and fetch. isNotificationAvailable reads IS_ENABLED from that slot.
 * If the slot is empty, it refreshes node details and asks for the inactive-node count, passing a
 * non-zero result to ESHealthCheck. getNotification returns the stored entry once and then removes
 * it. The userId argument is only used to load the user's locale bundle.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.schedule.ESHealthCheck;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESNodeDownNotification{
    private static JSONObject notification = new JSONObject();

    private static Logger logger = Logger.getLogger(ESNodeDownNotification.class.getName());

    public static Boolean isNotificationAvailable(Long userId) throws Exception {
    	boolean isEnabled = false;
		try{
			// This throws when key "0" or its IS_ENABLED entry is missing, which sends control to
			// the fallback check below.
			isEnabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
		}catch(Exception e){
			logger.fine("Notification not available. Checking again");
			ESNodeDetails.getNodesDetails();		
			JSONObject inactiveNodes = ESClusterUtil.inactiveNodesCount(false);
			try {
				// "Message" holds the inactive-node count; only a count above zero is handed to
				// ESHealthCheck and reported as available.
				if(inactiveNodes.getInt("Message")>0){
					ESHealthCheck.setESNotification(inactiveNodes);
					isEnabled = true;
					logger.fine("Notification available For Node Down");
				}
			}catch(Exception e1){
				// A missing or non-integer count is reported as no notification.
				isEnabled = false;
			}
		}
		return isEnabled;
    }

    public static JSONArray getNotification(Long userId) throws Exception {
		// The returned bundle is discarded; the call only loads the bundle for the user's locale.
		I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
		JSONArray arr = new JSONArray();
        // Throws when nothing is stored, so callers are expected to check isNotificationAvailable
        // first.
        JSONObject notificationObj = notification.getJSONObject("0");
		arr.put(notificationObj);
        // Removing the entry after it is read means each notification is delivered once.
        notification.remove("0");
		return arr;
    }

    public static Boolean setNotification(JSONObject obj) {
		try{
			// Each call replaces whatever is already stored in the single slot.
			notification.put("0", obj);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return true;
    }

    public  JSONObject notificationAction(JSONObject obj) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
