/*
 * Shows a critical, dismissable notification when the integration check for the product named in
 * the call returns false. The entry is kept under key "0" in a static JSON map that all instances
 * share. The constructor seeds the key, isNotificationAvailable rebuilds or disables the entry,
 * and getNotification returns the enabled entries. The check must run first, and each new instance
 * empties the entry.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationNotifier implements NotificationInterface, NotificationConstants
{
	/**
	 * Key of the only entry and the value of its NOTIFICATION_ID.
	 */
	private static final String PRODUCT_INREGRATED = "0";

	private static JSONObject notifications = new JSONObject();

	private static String notificationName = "INTEGRATION_NOTIFIER";

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public IntegrationNotifier()
	{
		try
		{
			notifications.put(PRODUCT_INREGRATED, new JSONObject());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in instantiating class: SSLPortNotifier " + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		
		JSONObject obj = new JSONObject();

		try
		{
			// Not being integrated is the condition that turns the notification on; this entry
			// sets neither ACTION nor ACTION_TEXT.
			if (!CommonUtil.isProductIntegrated("ManageEngine Log360"))
			{
				obj.put("ICON", Icon.CRITICAL);
				obj.put("MESSAGE", "ueba.notification.not_integrated");
				obj.put("NOTIFICATION_NAME", notificationName);
				obj.put("NOTIFICATION_ID", PRODUCT_INREGRATED);
				obj.put("IS_ENABLED", true);
				obj.put("IS_DISMISSABLE", true);

				// The finished object replaces the whole entry, so no fields from an earlier state
				// carry over.
				notifications.put(PRODUCT_INREGRATED, obj);

				isNotificationAvailable = true;
			}
			else
			{
				// Relies on the key seeded by the constructor; getJSONObject throws if it is
				// missing, and that exception is caught below.
				notifications.getJSONObject(PRODUCT_INREGRATED).put("IS_ENABLED", false);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and reported as false, leaving the stored entry untouched.
			logger.log(Level.INFO, "Exception in SSLPortNotifier.isNotificationAvailable(" + userId + ")", e);
		}

		return isNotificationAvailable;
	}
	
	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray arr = new JSONArray();
		JSONObject obj;
		
		Iterator iterator = notifications.keys();
		
		String name;

		while (iterator.hasNext())
		{
			name = (String) iterator.next();
			
			obj = notifications.getJSONObject(name);
			
			// optBoolean treats the empty placeholder's missing flag as false, so only a built and
			// enabled entry is returned.
			if (obj.optBoolean("IS_ENABLED"))
			{
				arr.put(obj);
			}
		}
		
		return arr;
	}
	
	@Override
	public Boolean setNotification(JSONObject obj) throws Exception
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
