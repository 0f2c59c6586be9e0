/*
 * Marks an alert profile as entity-based; it carries only its fixed type.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

public class EntityBased implements AlertProfileType{
	private final AlertProfileTypes type = AlertProfileTypes.ENTITY;

	@Override
	public AlertProfileTypes type() {
		return type;
	}

}
