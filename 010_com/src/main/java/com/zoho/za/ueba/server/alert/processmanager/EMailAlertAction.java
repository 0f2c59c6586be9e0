/*
 * Sends an alert by email, using a subject and body template taken from a notification row.
 * doAction resolves the alert's profile and a bundle for its locale, then expands macros in the
 * subject and body using separate macro groups from AlertUtil.ALERT_MACROS. It appends a footer
 * message and sends the mail through MailAction, and updateActionStatus records the outcome per
 * recipient under MAIL_NOTIFICATION_STATUS.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.mail.MailAction;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.server.alert.profilemanager.AlertActionProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class EMailAlertAction implements AlertAction
{

	/**
	 * Copied from ProductConstants at construction, so it fixes the choice of HTML or plain
	 * content for this instance.
	 */
	private boolean ishtmlFormat;
	private Long notificationId;
	/**
	 * Comma-separated recipients, sent as one string and split per address only when the status is
	 * recorded.
	 */
	private String to;
	private String mailSubject;
	private String mailContent;
	private String mailContentPlain;

	public EMailAlertAction(Row row) {
		this.notificationId = (Long) row.get("NOTIFICATION_ID");
		this.to = (String) row.get("MAIL_ID");
		this.mailSubject = (String) row.get("MAIL_SUBJECT");
		this.mailContent = (String) row.get("MAIL_CONTENT");
		this.mailContentPlain = (String) row.get("MAIL_CONTENT_PLAIN");
		ishtmlFormat = ProductConstants.isHtmlFormat;
	}

	@Override
	public boolean doAction(AlertActionProfile alertActionProfile, AlertMap alertMap) 
	{
		String subject = mailSubject;
		String mailcontent = ishtmlFormat ? mailContent : mailContentPlain;
		AlertProfile alertProfile = AlertProfileManager.getInstance().getAlertProfile(alertMap.getProfileId());
		ADSResourceBundle rb = null;
		try {
			// If no bundle can be loaded, the error is logged and rb stays null.
			rb = UEBAI18N.getInstance().getBundle(new Locale(alertProfile.getLocale()));
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		List<String> macrosLst = AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getMailSubjectMacroGroup(alertProfile.getAlertProfileType().type()).getId());
		subject = AlertUtil.replaceMacros(subject, alertMap, alertMap.getAnomaly(), alertProfile, macrosLst, rb, ishtmlFormat);
		macrosLst = AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getMailContentMacroGroup(alertProfile.getAlertProfileType().type()).getId());
		mailcontent = AlertUtil.replaceMacros(mailcontent, alertMap, alertMap.getAnomaly(), alertProfile, macrosLst, rb, ishtmlFormat);
		
		if(ishtmlFormat)
		{
			mailcontent = mailcontent.replaceAll("\n", Matcher.quoteReplacement("<br>"));
			// Restores the bold markers left by processAnoamlyMessageHTML after replaceMacros has
			// escaped < and > in values, so only these markers become real tags.
			mailcontent = mailcontent.replaceAll("###bopen", Matcher.quoteReplacement("<b>"));
			mailcontent = mailcontent.replaceAll("###bclose", Matcher.quoteReplacement("</b>"));
			mailcontent = mailcontent + "<br><br>" + rb.getString("ads.admin.server_settings.mail_settings.message");
		}
		else
		{
			// In the plain footer, the bundle message's "<br> " breaks become newlines.
			mailcontent = mailcontent + "\n\n" + (rb.getString("ads.admin.server_settings.mail_settings.message").replace("<br> ", "\n"));

		}
		boolean status = false;
		try {
			// A throw here is logged and leaves status false.
			status = sendAlertMail(subject, mailcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		LogWriter.ALERT.log(Level.INFO, "EmailAlertAction stats:{0} for alertId:{1}", new Object[]{status,alertMap.get("ALERT_ID")});
		return status;
	}

	@Override
	public void updateActionStatus(AlertActionProfile alertActionProfile, AlertMap alertMap, JSONObject actionStatusObject, boolean status) 
	{
		// Split without trimming, so "a, b" records "a" and " b".
		String[] address = to.split(",");
		AlertUtil.setActionStatusToAlert(address, actionStatusObject, "MAIL_NOTIFICATION_STATUS", status);
	}

	/**
	 * Returns true once MailAction.sendMail returns without throwing, and false with the error
	 * logged otherwise; the sender address and the server settings both come from
	 * NotificationSettings.
	 */
	private  boolean sendAlertMail( String subject, String content ) 
	{
		Map<String,String> mailSettings = NotificationSettings.getInstance().getMailServerSettings();
		try 
		{
			JSONObject mail = new JSONObject();
			mail.put("FROM_MAIL_ID", mailSettings.get("FROM_MAIL_ID"));
			mail.put("TO_ADDRESSES", to);
			mail.put("ENABLE_HTML_FORMAT", ishtmlFormat);
			mail.put("SUBJECT", subject);
			mail.put("MESSAGE", content);
			MailAction.sendMail(mail,new JSONObject(mailSettings));
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.log(Level.SEVERE, "Exception in sending Alert Mail : {0}", e.getMessage());
			return false;
		}
	}
}
