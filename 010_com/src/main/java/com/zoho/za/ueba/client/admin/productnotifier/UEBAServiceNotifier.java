/*
 * Raises a critical notification with an install action when the application is not installed as a
 * service. The entry is stored under key "0" in a static map, and getNotification returns it while
 * its flag is set. There is no constructor seed and no catch, so exceptions from the service check
 * reach the caller. Set requests return null, and actions go to ServiceNotifier.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.notifications.impl.ServiceNotifier;
import com.zoho.za.ueba.client.util.WrapperUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAServiceNotifier extends ServiceNotifier
{
	private static final String SERVICE_INSTALLATION = "0";

	private static final String NOTIFICATION_NAME = "SERVICE_NOTIFIER";

	private static final JSONObject NOTIFICATION = new JSONObject();

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		JSONObject obj = new JSONObject();

		if (!WrapperUtil.isInstalledAsService())
		{
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			obj.put("MESSAGE", "ads.notification_center.service_installation");
			obj.put("ACTION_TEXT", "ads.notification_center.install");
			obj.put("ACTION", "ServiceInstallation");
			obj.put("NOTIFICATION_NAME", NOTIFICATION_NAME);
			// Unlike the map key, NOTIFICATION_ID is stored as the integer 0.
			obj.put("NOTIFICATION_ID", Integer.parseInt(SERVICE_INSTALLATION));
			obj.put("IS_ENABLED", true);
			obj.put("IS_DISMISSABLE", true);

			NOTIFICATION.put(SERVICE_INSTALLATION, obj);

			return true;
		}

		// When installed as a service, false is returned without changing any stored entry.
		return false;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray arr = new JSONArray();

		// getJSONObject throws until an entry has been stored, so isNotificationAvailable must
		// have returned true at least once before this call.
		if (NOTIFICATION.getJSONObject(SERVICE_INSTALLATION).optBoolean("IS_ENABLED"))
		{
			arr.put(NOTIFICATION.getJSONObject(SERVICE_INSTALLATION));
		}

		return arr;
	}

	@Override
	public Boolean setNotification(JSONObject obj)
	{
		return null;
	}

	@Override
	public JSONObject notificationAction(JSONObject jsonObject) throws Exception
	{
		// Action handling is left entirely to ServiceNotifier.
		return super.notificationAction(jsonObject);
	}

}
