package com.zoho.za.ueba.client.api.license;

import com.manageengine.ads.fw.license.LicenseManager;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;

import org.json.JSONObject;

public class LicenseHandler
{
	/** Days before the expiry from which the licence notification is shown. */
	private static final int NOTIFY_BEFORE_DAYS = 15;

	private LicenseHandler()
	{
	}

	/**
	 * The licence notification of a new session: LICENSE_TYPE, SUBSCRIPTION_TYPE (EditionType ordinal), NEVER_EXPIRES,
	 * DAYS_TO_EXPIRE, IS_EXPIRED and SHOW_NOTIFICATION (expired, or expiring within NOTIFY_BEFORE_DAYS days).
	 */
	public static JSONObject getNotification()
	{
		JSONObject notification = new JSONObject();
		try
		{
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			boolean neverExpires = "never".equalsIgnoreCase(licenseDetails.optString("EXPIRY_DATE"));
			int daysToExpire = LicenseUtil.getDaysToExpire(licenseDetails);
			notification.put("LICENSE_TYPE", licenseDetails.optString("LICENSE_TYPE"));
			notification.put("SUBSCRIPTION_TYPE", ProductSubscriptionInfo.subscriptionType);
			notification.put("NEVER_EXPIRES", neverExpires);
			notification.put("DAYS_TO_EXPIRE", daysToExpire);
			notification.put("IS_EXPIRED", !neverExpires && daysToExpire <= 0);
			notification.put("SHOW_NOTIFICATION", !neverExpires && daysToExpire <= NOTIFY_BEFORE_DAYS);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return notification;
	}
}
