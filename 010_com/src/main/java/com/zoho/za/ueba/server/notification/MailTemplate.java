package com.zoho.za.ueba.server.notification;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.util.MapFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * A mail template of <server.home>/conf/mailtemplates: its {key} placeholders are replaced by the values of the
 * key-value map (HTML-escaped in an HTML template); alert macros (%MACRO%) are left for the alert to fill.
 */
public class MailTemplate {

	private static final String TEMPLATE_DIR = System.getProperty("server.home") + File.separator + "conf" + File.separator + "mailtemplates";

	private final String templateFile;
	private final boolean isHtml;
	/**
	 * Empty by default, and MapFormat returns the pattern unchanged for an empty map, so without
	 * setKeyValueMap the template comes back exactly as read.
	 */
	private Map<String, String> keyValueMap = new HashMap<>();

	public MailTemplate(String templateFile, boolean isHtml) {
		this.templateFile = templateFile;
		this.isHtml = isHtml;
	}

	public void setKeyValueMap(Map<String, String> keyValueMap) {
		this.keyValueMap = keyValueMap;
	}

	/**
	 * Reads the file again on every call, so edits on disk take effect without a restart. Any read
	 * or format failure is logged and yields an empty string instead of an exception.
	 */
	public String getContent() {
		File file = new File(TEMPLATE_DIR, templateFile);
		try {
			String template = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			if (!isHtml) {
				return MapFormat.format(template, keyValueMap);
			}
			// Escapes into a copy, so the caller's map keeps its raw values.
			Map<String, String> escaped = new HashMap<>();
			keyValueMap.forEach((key, value) -> escaped.put(key, escapeHtml(value)));
			return MapFormat.format(template, escaped);
		} catch (Exception e) {
			LogWriter.ALERT.log(Level.SEVERE, "Unable to read the mail template " + file, e);
			return "";
		}
	}

	private static String escapeHtml(String text) {
		// A null value becomes an empty string rather than the text null in the mail.
		if (text == null) {
			return "";
		}
		// The & must be replaced first; otherwise the ampersands of the entities added afterwards
		// would be escaped again, e.g. < would end up as &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
