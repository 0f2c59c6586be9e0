/*
 * Maps alert severity levels to display names and localization keys, and converts stored integer
 * codes or names back into constants.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

public enum AlertSeverity {
	
	ATTENTION("Attention", "ueba.alert.severity.attention"),
	TROUBLE("Trouble", "ueba.alert.severity.trouble"),
	CRITICAL("Critical", "ueba.alert.severity.critical");
	
	private String name;
	private String nameKey;
	
	AlertSeverity(String name, String nameKey){
		this.name = name;
		this.nameKey = nameKey;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNameKey() {
		return nameKey;
	}
	
	/**
	 * Codes 0, 1 and 2 map in rising severity; any other value, negatives included, returns null.
	 */
	public static AlertSeverity getSeverity(int severity) {
		if(severity == 0) {
			return ATTENTION;
		} else if(severity == 1) {
			return TROUBLE;
		} else if(severity == 2) {
			return CRITICAL;
		}else {
			return null;
		}
	}
	
	/**
	 * Matches the display names exactly and case-sensitively, so "critical" returns null.
	 */
	public static AlertSeverity getSeverity(String name) {
		if(name.equals("Attention")) {
			return ATTENTION;
		} else if(name.equals("Trouble")) {
			return TROUBLE;
		} else if(name.equals("Critical")) {
			return CRITICAL;
		}else {
			return null;
		}
	}
}
