/*
 * Tracks whether the configured shared location is reachable and reports problems through a
 * one-slot notification and a one-time mail. checkSharedLocationAccess probes the path. On success
 * it clears both the notification and the mail flag. On failure it stores a critical notification
 * that cannot be dismissed and, when mail is configured, sends one mail per outage. Because the
 * entry is not dismissable, getNotification keeps returning it until removeNotification runs.
 * Unlike the node-down notifier, isNotificationAvailable does no fresh check of its own.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESSharedStorageNotification{
    private static JSONObject notification = new JSONObject();

    private static Logger logger = Logger.getLogger(ESNodeDownNotification.class.getName());
    private static String sharedStorageNotificationName = "NODE_SHARED_STORAGE_NOTIFIER";
	/**
	 * Stops a repeat mail on every failed check; only removeNotification resets it, after access
	 * is restored.
	 */
	private static AtomicBoolean notifiedByMail = new AtomicBoolean(false);

    public static Boolean isNotificationAvailable(Long userId) throws Exception {
    	boolean isenabled=false;
		try{
			// Reads only what is already stored; a missing entry simply yields false.
			isenabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
		}catch(Exception e){
			logger.fine("Notification not available for SharedLocation.");
		}
		return isenabled;
    }

    public static JSONArray getNotification(Long userId) throws Exception {
		I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
		JSONArray arr = new JSONArray();
        JSONObject notificationObj = notification.getJSONObject("0");
		arr.put(notificationObj);
		// A non-dismissable entry stays stored after being read, so it shows on every poll;
		// getBoolean throws when the key is absent.
		if(notificationObj.getBoolean("IS_DISMISSABLE"))
		{
			notification.remove("0");
		}
		return arr;
    }

    public static Boolean setNotification(JSONObject obj) throws Exception{
		notification.put("0", obj);
		return true;
    }

	/**
	 * Clears the stored entry and re-arms the mail so that the next outage is mailed again.
	 */
	public static Boolean removeNotification() {
        try
        {
            notification.remove("0");
			notifiedByMail.set(false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

	/**
	 * Builds the critical entry with resource keys rather than text for MESSAGE and ACTION_TEXT.
	 * NOTIFICATION_ID is 0, matching the slot key, and IS_DISMISSABLE false keeps the entry across
	 * reads. Errors are only printed, and the method returns true on every path.
	 */
	public static boolean setNodeStorageNotification() {
		JSONObject obj = new JSONObject();
		boolean flag=true;
		StringBuffer content = new StringBuffer();
		content.append("ads.notification_center.shared_location_not_accessible");
		try {
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			obj.put("MESSAGE", content.toString());
			obj.put("ACTION_TEXT","ads.notification_center.troubleshoot");
			obj.put("ACTION","redirectToSharedLocHelpDoc");
			obj.put("NOTIFICATION_NAME", sharedStorageNotificationName);
			obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
			obj.put("IS_ENABLED", true);
			obj.put("IS_DISMISSABLE",false);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			ESSharedStorageNotification.setNotification(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * A null or empty location returns false without a probe and leaves the notification and mail
	 * state unchanged.
	 */
	public static boolean checkSharedLocationAccess(String sharedLocation) {
		if (sharedLocation != null && !sharedLocation.equalsIgnoreCase("")) {
			boolean response = ESClusterUtil.checkSharedLocation(sharedLocation);
			if (response) {
				ESSharedStorageNotification.removeNotification();
				return true;
			} else {
				logger.severe(
						"Shared location not accessible");
				// The notification is stored again on every failed check, while the mail goes out
				// at most once.
				ESSharedStorageNotification.setNodeStorageNotification();
				try {
					if(MailHandler.isMailConfigured()){
						sendMailNotification(sharedLocation);
					}
				}
				catch (Exception e) {
					logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + e.getMessage());
				}
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * The body joins the first resource part, the location and the second resource part. The flag
	 * is set only after sendMail returns, so a send that throws is tried again on the next failed
	 * check.
	 */
	private static void sendMailNotification(String sharedLocation) {
		try {
			if(notifiedByMail.get()){
				logger.info("Already notified by mail for Unaccessible shared location");
				return;
			}
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject mailprops = new JSONObject();
			mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT"));
			mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1") + sharedLocation + rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2"));
			MailAction.sendMail(mailprops);
			notifiedByMail.set(true);
		}
		catch (JSONException e) {
			logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + e.getMessage());
		}
		catch (Exception e) {
			logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + e.getMessage());
		}
	}

    public  JSONObject notificationAction(JSONObject obj) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
