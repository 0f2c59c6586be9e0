package com.zoho.za.ueba.server.notification;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The mail server the alert mails go through: the row of MailServerSettings, read with the keys the framework's
 * MailHandler uses (SERVER_NAME, PORT, USER_NAME, PASSWORD, FROM_MAIL_ID, TO_ADDRESSES, TLS).
 */
public class NotificationSettings {

	private static final String TABLE = "MailServerSettings";
	private static final String[] KEYS = {"SERVER_NAME", "PORT", "USER_NAME", "PASSWORD", "FROM_MAIL_ID", "TO_ADDRESSES", "TLS"};
	private static final NotificationSettings INSTANCE = new NotificationSettings();

	private volatile Map<String, String> mailServerSettings = Collections.emptyMap();

	private NotificationSettings() {
	}

	public static NotificationSettings getInstance() {
		return INSTANCE;
	}

	/** (Re)reads the mail-server settings from the database. */
	public void init() {
		Map<String, String> settings = new HashMap<>();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(TABLE, null);
			Row row = dobj.getFirstRow(TABLE);
			if (row != null) {
				for (String key : KEYS) {
					Object value = row.get(key);
					if (value != null) {
						settings.put(key, value.toString());
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		mailServerSettings = Collections.unmodifiableMap(settings);
		LogWriter.ALERT.info("Mail server configured: " + isConfigured(settings));
	}

	/** The current settings (read again, as they may have been changed since the start). */
	public Map<String, String> getMailServerSettings() {
		init();
		return mailServerSettings;
	}

	public boolean isMailServerConfigured() {
		return isConfigured(getMailServerSettings());
	}

	private static boolean isConfigured(Map<String, String> settings) {
		String server = settings.get("SERVER_NAME");
		return server != null && !server.trim().isEmpty();
	}
}
