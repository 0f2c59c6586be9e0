/*
 * Maps an alert profile type and a text purpose to a macro group whose id is the key into
 * AlertUtil.ALERT_MACROS. The ids group by tens: 1 to 3 for entity, 11 to 13 for report and 21 to
 * 23 for card. The unit digit selects the alert message, the mail subject or the mail content.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;

public enum AlertMacroGroups {
	ENTITY_ALERT_MESSAGE(1),	ENTITY_MAIL_SUBJECT(2),		ENTITY_MAIL_CONTENT(3),
	REPORT_ALERT_MESSAGE(11),	REPORT_MAIL_SUBJECT(12),	REPORT_MAIL_CONTENT(13),
	CARD_ALERT_MESSAGE(21),		CARD_MAIL_SUBJECT(22),		CARD_MAIL_CONTENT(23);
	
	private final int id;

	private AlertMacroGroups(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	/**
	 * macroGroup 0 selects the alert message, 1 the mail subject and 2 the mail content. Any other
	 * number returns null, and so does an unknown type; a null argument throws
	 * NullPointerException. For example, (REPORT, 1) gives REPORT_MAIL_SUBJECT, whose id is 12.
	 */
	public static AlertMacroGroups getAlertMacroGroup(AlertProfileTypes alertType,Integer macroGroup) {
		if(macroGroup.equals(0)) {
			return 	getAlertMsgMacroGroup(alertType);
		}else if(macroGroup.equals(1)) {
			return getMailSubjectMacroGroup(alertType);
		}else if(macroGroup.equals(2)) {
			 return getMailContentMacroGroup(alertType);
		}
		return null;
	}
	public static AlertMacroGroups getAlertMsgMacroGroup(AlertProfileTypes alertType){
		if(alertType.equals(AlertProfileTypes.ENTITY)) {
			return ENTITY_ALERT_MESSAGE;
		}else if(alertType.equals(AlertProfileTypes.REPORT)) {
			return REPORT_ALERT_MESSAGE;
		}else if(alertType.equals(AlertProfileTypes.CARD)) {
			return CARD_ALERT_MESSAGE;
		}
		return null;
	}
	public static AlertMacroGroups getMailSubjectMacroGroup(AlertProfileTypes alertType){
		if(alertType.equals(AlertProfileTypes.ENTITY)) {
			return ENTITY_MAIL_SUBJECT;
		}else if(alertType.equals(AlertProfileTypes.REPORT)) {
			return REPORT_MAIL_SUBJECT;
		}else if(alertType.equals(AlertProfileTypes.CARD)) {
			return CARD_MAIL_SUBJECT;
		}
		return null;
	}
	public static AlertMacroGroups getMailContentMacroGroup(AlertProfileTypes alertType){
		if(alertType.equals(AlertProfileTypes.ENTITY)) {
			return ENTITY_MAIL_CONTENT;
		}else if(alertType.equals(AlertProfileTypes.REPORT)) {
			return REPORT_MAIL_CONTENT;
		}else if(alertType.equals(AlertProfileTypes.CARD)) {
			return CARD_MAIL_CONTENT;
		}
		return null;
	}
}
