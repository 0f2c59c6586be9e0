/*
 * Lists the three kinds of alert profile, each with a numeric code, a display name and a message
 * key, plus helpers that list the kinds and map codes back to constants.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Other code matches stored types against ordinal(), so the declaration order must keep each
 * ordinal equal to its type code of 0, 1 or 2.
 */
public enum AlertProfileTypes {
	
	ENTITY(0, "Entity", "ueba.alert.type.entity_alert"),
	REPORT(1, "Report", "ueba.alert.type.report_alert"),
	CARD(2, "Card", "ueba.alert.type.card_alert");
	
	private final int type;
	private String typeString;
	private String typeStrKey;
	
	private AlertProfileTypes(int type, String typeString, String typeStrKey) {
		this.type = type;
		this.typeString = typeString;
		this.typeStrKey = typeStrKey;
	}

	public int getType() {
		return type;
	}
	
	public String getTypeString() {
		return typeString;
	}

	public String getTypeStrKey() {
		return typeStrKey;
	}

	public static List<AlertProfileTypes> getTypes() {

		List<AlertProfileTypes> types = new ArrayList<>();

		types.add(ENTITY);
		types.add(REPORT);
		types.add(CARD);

		return types;
	}

	public static AlertProfileTypes getProfileType(int type) {

		if(type == 0) return ENTITY;
		if(type == 1) return REPORT;
		if(type == 2) return CARD;
		return null;
	}

}
