/*
 * Global flags; LicenseUtil.setLicenseData fills isDefaultPassword from a system parameter check.
 */
package com.zoho.za.ueba.common.general;

public class AppData {
	
	private AppData(){}
	
	public static String isDefaultPassword;
	public static String isUsersImported;

}
