/*
 * Looks a URL up through a caller-supplied function, trying keys from most to least specific and
 * stopping at the first hit: host plus path plus query, host plus path, up to six parent
 * directories of the path, then the host alone. A URL that cannot be parsed gives null or false.
 */
package com.zoho.za.dae.threat.util.analytics;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Function;

public class ThreatAnalyticsURI {
	
	private static String dirname(String url) {
		return new File(url).getParent().replace('\\', '/');
	}

	public static <T> T getValueForURL(String url, Function<String, T> getValue) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return null;
		}
		String domain = uri.getHost(), path = uri.getPath(), query = uri.getQuery();
		if (query != null) {
			T result = getValue.apply(domain == null ? path + query : domain + path + query);
			if (result != null) {
				return result;
			}
		}

		T result = getValue.apply(domain == null ? path : domain + path);
		if (result != null) {
			return result;
		}

		for (int countLeft = 6; countLeft > 0; countLeft--) {
			try {
				path = dirname(path);
				result = getValue.apply(domain == null ? path : domain + path);
				if (result != null) {
					return result;
				}
			} catch (NullPointerException e) {
				// dirname throws a NullPointerException once the path has no parent, as at the
				// root or for an empty path, and that ends the walk early.
				break;
			}
		}

		return domain == null ? null : getValue.apply(domain);
	}

	/**
	 * Same search order as getValueForURL, returning true at the first key the function marks
	 * malicious.
	 */
	public static boolean isMalicious(String url, Function<String, Boolean> IsURLMalicious) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return false;
		}
		String domain = uri.getHost(), path = uri.getPath(), query = uri.getQuery();
		while (query != null) { // this is simple if block, not while loop
			boolean mal = IsURLMalicious.apply(domain == null ? path + query : domain + path + query);
			if (mal) {
				return true;
			}
			break;
		}

		boolean malicious = IsURLMalicious.apply(domain == null ? path : domain + path);
		if (malicious) {
			return true;
		}

		for (int countLeft = 6; countLeft > 0; countLeft--) {
			try {
				path = dirname(path);
				malicious = IsURLMalicious.apply(domain == null ? path : domain + path);
				if (malicious) {
					return true;
				}
			} catch (NullPointerException e) {
				break;
			}
		}

		return domain == null ? false : IsURLMalicious.apply(domain);
	}
}
