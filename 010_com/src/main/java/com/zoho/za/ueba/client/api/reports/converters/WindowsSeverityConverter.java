/*
 * Translates Windows event severity codes 0 to 4 to display names and back, with its own
 * numbering, so "Error" is 0 here but 3 in the syslog converter.
 */
package com.zoho.za.ueba.client.api.reports.converters;

public class WindowsSeverityConverter
{
	private WindowsSeverityConverter()
	{
	}
	
	public static Object convertForDisplay(Object inputData) {
		// A non-Integer argument throws ClassCastException, null throws NullPointerException on
		// unboxing, and unknown codes yield the text "null".
		Integer inputDataInt = (Integer) inputData;

		if (inputDataInt == 0) {
			return "Error";
		} else if (inputDataInt == 1) {
			return "Warning";
		} else if (inputDataInt == 2) {
			return "Information";
		} else if (inputDataInt == 3) {
			return "Success";
		} else if (inputDataInt == 4) {
			return "Failure";
		}
		return "null";
	}
	
	public static Object convertForSearch(Object fieldValue) {
		// Matching ignores case and returns the code as a String, so "SUCCESS" gives "3".
		String inputData = fieldValue.toString();
		if (inputData.equalsIgnoreCase("Error")) {
			return "0";
		} else if (inputData.equalsIgnoreCase("Warning")) {
			return "1";
		} else if (inputData.equalsIgnoreCase("Information")) {
			return "2";
		} else if (inputData.equalsIgnoreCase("Success")) {
			return "3";
		} else if (inputData.equalsIgnoreCase("Failure")) {
			return "4";
		}
		return "null";
	}
	
}
