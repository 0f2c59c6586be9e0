/*
 * Warns, with a link-style action to product settings, when the SSL port is reported as not
 * enabled. The entry lives under key "0" in a static JSON map that all instances share. The
 * constructor seeds the key with an empty object, isNotificationAvailable rebuilds or disables the
 * entry, and getNotification returns the enabled entries. The check must run before the fetch, and
 * each new instance resets the entry.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSLPortNotifier implements NotificationInterface, NotificationConstants
{
	/**
	 * Key of the only entry, reused as its NOTIFICATION_ID.
	 */
	private static final String ENABLE_SSL_PORT = "0";

	private static final JSONObject NOTIFICATIONS = new JSONObject();

	private static final String NOTIFICATION_NAME = "ENABLE_SSL_PORT_NOTIFIER";

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	
	public SSLPortNotifier()
	{
		try
		{
			NOTIFICATIONS.put(ENABLE_SSL_PORT, new JSONObject());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in instantiating class: SSLPortNotifier " + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId)
	{
		boolean isNotificationAvailable = false;
		
		JSONObject obj = new JSONObject();

		try
		{
			// A disabled SSL port turns the notification on; this one uses the WARNING icon rather
			// than CRITICAL.
			if (!ProductSettingsHandler.checkSSLPortEnabled())
			{
				obj.put("ICON", Icon.WARNING);
				obj.put("MESSAGE", "ueba.notification.ssl_port_disabled");
				obj.put("ACTION_TEXT", "ueba.notification.enable_ssl_port");
				obj.put("ACTION", "gotoProductSettings");
				obj.put("NOTIFICATION_NAME", NOTIFICATION_NAME);
				obj.put("NOTIFICATION_ID", ENABLE_SSL_PORT);
				obj.put("IS_ENABLED", true);
				obj.put("IS_DISMISSABLE", true);

				// The complete object replaces the entry only after every put has succeeded.
				NOTIFICATIONS.put(ENABLE_SSL_PORT, obj);

				isNotificationAvailable = true;
			}
			else
			{
				// Keeps the earlier fields and only sets the flag to false, which requires the
				// seeded key to exist.
				NOTIFICATIONS.getJSONObject(ENABLE_SSL_PORT).put("IS_ENABLED", false);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and turn into a false result with the stored entry unchanged.
			LOGGER.log(Level.INFO, "Exception in SSLPortNotifier.isNotificationAvailable(" + userId + ")", e);
		}

		return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray arr = new JSONArray();
		JSONObject obj;
		
		Iterator iterator = NOTIFICATIONS.keys();
		
		String name;

		while (iterator.hasNext())
		{
			name = (String) iterator.next();
			
			obj = NOTIFICATIONS.getJSONObject(name);
			
			// optBoolean returns false for the empty seed, so it is never added to the array.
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
		// Both operations throw at runtime; callers must not send set or action requests here.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public JSONObject notificationAction(JSONObject params)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
