/*
 * Gives each level a numeric weight: HIGH 10, MEDIUM 20, DEFAULT 50, LOW 100.
 */
package com.zoho.za.ueba.common.general;

public enum Priority {
	HIGH,MEDIUM,LOW,DEFAULT;
	public int getPriority()
	{
		switch (this) {
		case HIGH:
			return 10;

		case MEDIUM:
			return 20;

		case LOW:
			return 100;

		default:
			return 50;
		}
	}
}
