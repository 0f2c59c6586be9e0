package com.zoho.za.ueba.common.util;

import java.util.List;

public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return the items joined with commas, or null when there is no list (callers then fetch it afresh)
	 */
	public static String listToString(List<String> list) {
		return list == null ? null : String.join(",", list);
	}
}
