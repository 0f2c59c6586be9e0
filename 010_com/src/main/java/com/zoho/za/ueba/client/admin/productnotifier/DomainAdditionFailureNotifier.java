/*
 * Raises a critical notification with a troubleshooting action whenever the
 * UEBAUnConfiguredDomains table holds any row, and passes the failed domains as the message
 * argument. The entry lives under key "0" in a static JSON map shared by all instances. The
 * constructor seeds that key with an empty object, isNotificationAvailable rebuilds or disables
 * it, and getNotification returns what is enabled. The check must therefore run before the fetch,
 * and constructing a new instance empties the entry again.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.adventnet.ds.query.SortColumn;
import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.DomainHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainAdditionFailureNotifier implements NotificationInterface, NotificationConstants
{
	private static final String DOMAIN_ADDITION_FAILURE_NOTIFIER = "0";
	
	private static JSONObject notifications = new JSONObject();
	
	private static String notificationName = "DOMAIN_ADDITION_FAILURE_NOTIFIER";
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public DomainAdditionFailureNotifier()
	{
		try
		{
			notifications.put(DOMAIN_ADDITION_FAILURE_NOTIFIER, new JSONObject());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in instantiating class: DomainAdditionFailureNotifier " + e.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		
		JSONObject obj = new JSONObject();

		try
		{
			// A table with at least one row enables the notification; an empty table takes the
			// else branch and disables it.
			if (!DBUtil.isTableEmpty("UEBAUnConfiguredDomains", new SortColumn("UEBAUnConfiguredDomains", "UNIQUE_ID", true)))
			{
				obj.put("ICON", Icon.CRITICAL);
				obj.put("MESSAGE", "ueba.notification.domain_addition_failed");
				// Whatever getFailedDomains returns becomes the single element of the message
				// argument array, so the message receives it as one argument. It is only looked up
				// when the table is non-empty.
				obj.put("NOTIFICATION_MSG_ARGS", new JSONArray().put(DomainHandler.getFailedDomains()));
				obj.put("NOTIFICATION_NAME", notificationName);
				obj.put("NOTIFICATION_ID", DOMAIN_ADDITION_FAILURE_NOTIFIER);
				obj.put("IS_ENABLED", true);
				obj.put("IS_DISMISSABLE", true);
				obj.put("ACTION", "gotoTroubleshoot");
				obj.put("ACTION_TEXT", "ads.notification_center.troubleshoot");

				// Put into the shared map only once the object is complete, so a failure above
				// leaves the old entry in place.
				notifications.put(DOMAIN_ADDITION_FAILURE_NOTIFIER, obj);

				isNotificationAvailable = true;
			}
			else
			{
				// Flips only the flag on the seeded entry and keeps its earlier fields.
				notifications.getJSONObject(DOMAIN_ADDITION_FAILURE_NOTIFIER).put("IS_ENABLED", false);
			}
		}
		catch (Exception e)
		{
			// Exceptions from the table check or the domain lookup are logged here and become a
			// false result, despite the throws clause.
			logger.log(Level.INFO, "Exception in DomainAdditionFailureNotifier.isNotificationAvailable(" + userId + ")", e);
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
			
			// A missing flag reads as false, so the constructor's empty placeholder is never
			// returned.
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
		// Both remaining operations throw at runtime, so callers must not route set or action
		// requests to this notifier.
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
