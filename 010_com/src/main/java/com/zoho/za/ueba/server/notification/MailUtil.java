package com.zoho.za.ueba.server.notification;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

public class MailUtil {

	/** The resource bundle keys the alert mail templates (AlertMailContent.html / .txt) use as {key} placeholders. */
	public static final String[] alertMailKeys = {
		"ueba.alert.mail.greeting",
		"ueba.alert.mail.alert_details",
		"ueba.alert.mail.profile_name",
		"ueba.alert.mail.severity",
		"ueba.alert.mail.message",
		"ueba.alert.mail.time",
		"ueba.alert.mail.footer"
	};

	private MailUtil() {
	}

	/** Each key with its text in the given resource bundle (the key itself when the bundle has no text for it). */
	public static Map<String, String> prepareLocaleMap(String[] keys, ADSResourceBundle rb) {
		Map<String, String> localeMap = new HashMap<>();
		for (String key : keys) {
			try {
				localeMap.put(key, rb.getString(key));
			} catch (MissingResourceException e) {
				localeMap.put(key, key);
			}
		}
		return localeMap;
	}
}
