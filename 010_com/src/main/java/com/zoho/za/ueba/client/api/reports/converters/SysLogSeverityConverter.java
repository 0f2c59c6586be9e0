/*
 * Translates syslog severity levels between numeric codes 0 to 7 and display names, so reports can
 * show a name and a searched name can be turned back into its code. The two methods are inverses
 * over those eight values, and anything else maps to the text "null", not a null reference.
 */
package com.zoho.za.ueba.client.api.reports.converters;

public class SysLogSeverityConverter
{
	private SysLogSeverityConverter()
	{
	}
	
	public static Object convertForDisplay(Object inputData) {
		// A non-Integer argument throws ClassCastException, and null throws NullPointerException
		// when it is unboxed.
		Integer inputDataInt = (Integer) inputData;

		if (inputDataInt == 0) {
			return "Emergency";
		} else if (inputDataInt == 1) {
			return "Alert";
		} else if (inputDataInt == 2) {
			return "Critical";
		} else if (inputDataInt == 3) {
			return "Error";
		} else if (inputDataInt == 4) {
			return "Warning";
		} else if (inputDataInt == 5) {
			return "Notice";
		} else if (inputDataInt == 6) {
			return "Information";
		} else if (inputDataInt == 7) {
			return "Debug";
		}
		return "null";
	}
	
	public static Object convertForSearch(Object fieldValue) {
		// Matching ignores case, so "warning" gives "4", and the code is returned as a String.
		String inputData = fieldValue.toString();
		if (inputData.equalsIgnoreCase("Emergency")) {
			return "0";
		} else if (inputData.equalsIgnoreCase("Alert")) {
			return "1";
		} else if (inputData.equalsIgnoreCase("Critical")) {
			return "2";
		} else if (inputData.equalsIgnoreCase("Error")) {
			return "3";
		} else if (inputData.equalsIgnoreCase("Warning")) {
			return "4";
		} else if (inputData.equalsIgnoreCase("Notice")) {
			return "5";
		} else if (inputData.equalsIgnoreCase("Information")) {
			return "6";
		} else if (inputData.equalsIgnoreCase("Debug")) {
			return "7";
		}
		return "null";
	}
	
}
