/*
 * Maps alert status integer codes to constants, each carrying the localization key for its label.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

public enum AlertStatus {
	CLOSED("ads.common.text.status.closed"),
	OPEN("ads.common.text.status.open"),
	IN_PROGRESS("ads.common.text.status.in_progress");
	
	private final String nameKey;

	AlertStatus(String name){
		this.nameKey = name;
	}
	
	public String getNameKey(){
		return this.nameKey;
	}
	
	/**
	 * 0 is closed, 1 open, 2 in progress; any other code returns null.
	 */
	public static AlertStatus getAlertStatus(int status) {
		if(status ==0) {
			return CLOSED;
		} else if(status ==1) {
			return OPEN;
		} else if(status == 2) {
			return IN_PROGRESS;
		}else {
			return null;
		}
	}
}
