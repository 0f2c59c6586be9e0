package com.zoho.za.ueba.client.api.export.util;

import com.zoho.za.ueba.common.util.GeneralUtil;

public class Utils
{
	private Utils()
	{
	}

	/**
	 * The password that protects the user's exported files (PDF encryption, CSV zipped): the system parameter
	 * EXPORT_PASSWORD_&lt;userId&gt;, else the product-wide EXPORT_PASSWORD; null when neither is set (no protection).
	 */
	public static String getExportPasswordForUser(Long userId)
	{
		String password = (userId == null) ? "" : GeneralUtil.getSysParams("EXPORT_PASSWORD_" + userId);
		if (password.isEmpty())
		{
			password = GeneralUtil.getSysParams("EXPORT_PASSWORD");
		}
		return password.isEmpty() ? null : password;
	}
}
