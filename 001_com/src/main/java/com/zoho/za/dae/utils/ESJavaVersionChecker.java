/*
 * Decides whether a dotted version string is at least 1.8, and trims a version string down to its
 * leading numeric parts.
 */
package com.zoho.za.dae.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ESJavaVersionChecker {
public static Logger logger = Logger.getLogger(ESJavaVersionChecker.class.getName());

	/**
	 * A string the parser rejects, such as "1.8.0_292", is logged and returns false. Passing it
	 * through trimVersion first yields "1.8", which passes. "11" gives [11], which is above [1,
	 * 8], so it is compatible.
	 */
	public static boolean checkVersion(String version) {
		try {
			logger.log(Level.INFO, "Checking version " + version);
			List<Integer> current = parse(version);
			if (compare(current, JAVA_8) < 0) {
				logger.log(Level.INFO, "Version incompatible");
				return false;
			}
			logger.log(Level.INFO, "Version compatible");
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking Version " + e.getMessage());
		}
		return false;
	}

	private static List<Integer> parse(String value) {
		if (!value.matches("^0*[0-9]+(\\.[0-9]+)*$"))
			throw new IllegalArgumentException(value);
		List<Integer> version = new ArrayList<Integer>();
		for (String token : value.split("\\."))
			version.add(Integer.valueOf(token));
		return version;
	}

	private static final List<Integer> JAVA_8 = Arrays.asList(1, 8);

	private static int compare(List<Integer> left, List<Integer> right) {
		// Missing parts count as 0, so "1.8" and "1.8.0" compare equal.
		for (int i = 0, len = Math.max(left.size(), right.size()); i < len; ++i) {
			int l = (i < left.size()) ? left.get(i) : 0;
			int r = (i < right.size()) ? right.get(i) : 0;
			if (l < r)
				return -1;
			if (r < l)
				return 1;
		}
		return 0;
	}

	/**
	 * Keeps segments up to the first non-numeric or empty one and drops leading zeros, so
	 * "08.1x.2" gives "8". It returns "" when the first segment is not numeric.
	 */
	public static String trimVersion(String version) {
		String[] splits = version.split("\\.");
		StringBuilder stringBuilder = new StringBuilder();
		String toReturn = "";
		for(String number : splits) {
			if(!StringUtils.isNumeric(number)) {
				break;
			}
			
			stringBuilder.append(Integer.valueOf(number));
			stringBuilder.append(".");
		}
		if(stringBuilder.length()>0) {
			toReturn = stringBuilder.toString();
			toReturn = toReturn.substring(0,toReturn.length() -1);
		}
		return toReturn;
	}
}
