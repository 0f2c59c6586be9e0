/*
 * Null-or-empty string checks; isAnyNullOrEmpty returns true at the first null or empty argument,
 * and false when given none.
 */
package com.zoho.za.community.server.util;

/** String checks of the community client. */
public class StringUtil {

	public static boolean isNullorEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isAnyNullOrEmpty(String... values) {
		for (String value : values) {
			if (isNullorEmpty(value)) {
				return true;
			}
		}
		return false;
	}
}
