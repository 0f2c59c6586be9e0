/*
 * Builds a single dismissable, critical notification that asks the administrator to change the
 * default password. It is stored under key "0" in a class-wide JSON map that every instance
 * shares. The constructor seeds that key with an empty object, isNotificationAvailable rebuilds or
 * disables the entry from a system parameter, and getNotification returns the enabled entries. The
 * check must therefore run before the fetch for the result to be current. Creating another
 * instance resets the entry to empty, which hides it until the next check.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordNotifier implements NotificationInterface, NotificationConstants
{
	/**
	 * Key of the only entry in NOTIFICATIONS, also sent as that entry's NOTIFICATION_ID.
	 */
	private static final String CHANGE_DEFAULT_PASSWORD = "0";
	
	private static final JSONObject NOTIFICATIONS = new JSONObject();
	
	private static final String NOTIFICATION_NAME = "CHANGE_DEFAULT_PASSWORD_NOTIFIER";
	
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	
	public ChangePasswordNotifier()
	{
		try
		{
			NOTIFICATIONS.put(CHANGE_DEFAULT_PASSWORD, new JSONObject());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in instantiating class: ChangePasswordNotifier " + e.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable(Long userId)
	{
		boolean isNotificationAvailable = false;
		
		JSONObject obj = new JSONObject();
		
		try
		{
			// The entry is rebuilt only when the parameter reads exactly "true"; any other value
			// disables it.
			if (GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD", "true").equals("true"))
			{
				obj.put("ICON", Icon.CRITICAL);
				obj.put("MESSAGE", "ads.notification_center.change_default_password");
				obj.put("ACTION_TEXT", "ads.notification_center.change");
				obj.put("ACTION", "changeDefaultPwd");
				obj.put("NOTIFICATION_NAME", NOTIFICATION_NAME);
				obj.put("NOTIFICATION_ID", CHANGE_DEFAULT_PASSWORD);
				obj.put("IS_ENABLED", true);
				obj.put("IS_DISMISSABLE", true);
				
				// Stored only after every field is set, so an exception part way through leaves
				// the previous entry as it was and returns false.
				NOTIFICATIONS.put(CHANGE_DEFAULT_PASSWORD, obj);
				
				isNotificationAvailable = true;
			}
			else
			{
				// Only the flag changes and the other fields are kept; this relies on the
				// constructor having put the key, because getJSONObject throws on a missing key
				// and the catch below would then report false.
				NOTIFICATIONS.getJSONObject(CHANGE_DEFAULT_PASSWORD).put("IS_ENABLED", false);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in ChangePasswordNotifier.isNotificationAvailable(" + userId + ")", e);
		}
		
		return isNotificationAvailable;
	}
	
	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray arr = new JSONArray();
		JSONObject obj;
		
		Iterator iterator = NOTIFICATIONS.keys();
		
		String name = null;
		
		while (iterator.hasNext())
		{
			name = (String) iterator.next();
			
			obj = NOTIFICATIONS.getJSONObject(name);
			
			// optBoolean gives false for a missing flag, so the empty placeholder is skipped and
			// the array can come back empty.
			if (obj.optBoolean("IS_ENABLED"))
			{
				arr.put(obj);
			}
		}
		
		return arr;
	}
	
	@Override
	public Boolean setNotification(JSONObject obj)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public JSONObject notificationAction(JSONObject params)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
