package com.zoho.za.ueba.client.api.settings;

import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.startup.util.StartupUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

/**
 * The web server settings the ADS framework keeps as product parameters (ADSProductParams):
 * SESSION_TIMEOUT (minutes) and ENABLE_SSL (true when the product is served over HTTPS).
 */
public class ProductSettingsHandler
{
	public static final String SESSION_TIMEOUT = "SESSION_TIMEOUT";
	public static final String ENABLE_SSL = "ENABLE_SSL";
	private static final String DEFAULT_SESSION_TIMEOUT = "30";

	/** Writes the settings not yet stored (cold start, upgrade patch): the default session timeout and the SSL state of the product's address. */
	public static void setADSProductSettings()
	{
		Long productId = CommonUtil.getProductId();
		String id = (productId == null) ? null : productId.toString();
		if (isEmpty(CommonUtil.getProductParamValue(productId, SESSION_TIMEOUT)))
		{
			CommonUtil.setProductParamValue(id, SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT);
		}
		if (isEmpty(CommonUtil.getProductParamValue(productId, ENABLE_SSL)))
		{
			CommonUtil.setProductParamValue(id, ENABLE_SSL, String.valueOf(isHttpsURL()));
		}
		LogWriter.GENERAL.info("ADS product settings set");
	}

	/** Whether the product is served over HTTPS: the stored ENABLE_SSL, else the scheme of the product's address. */
	public static boolean checkSSLPortEnabled()
	{
		String enableSSL = CommonUtil.getProductParamValue(CommonUtil.getProductId(), ENABLE_SSL);
		return isEmpty(enableSSL) ? isHttpsURL() : Boolean.parseBoolean(enableSSL.trim());
	}

	/** The session timeout in minutes; the default (30) when none or no positive number is stored. */
	public String getSessionTimeout()
	{
		String timeout = CommonUtil.getProductParamValue(CommonUtil.getProductId(), SESSION_TIMEOUT);
		try
		{
			if (!isEmpty(timeout) && Integer.parseInt(timeout.trim()) > 0)
			{
				return timeout.trim();
			}
		}
		catch (NumberFormatException e)
		{
			LogWriter.GENERAL.warning("Invalid session timeout : " + timeout);
		}
		return DEFAULT_SESSION_TIMEOUT;
	}

	private static boolean isHttpsURL()
	{
		String url = StartupUtil.getProductURL("LOG360UEBA");
		return url != null && url.toLowerCase().startsWith("https:");
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.trim().isEmpty();
	}
}
