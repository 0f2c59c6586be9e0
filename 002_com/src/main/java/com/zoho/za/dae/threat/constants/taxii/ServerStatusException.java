/*
 * Checked exception carrying a status type string in a public field.
 */
package com.zoho.za.dae.threat.constants.taxii;

public class ServerStatusException extends Exception {
	public String statusType;

	public ServerStatusException(String statusType) {
		this.statusType = statusType;
	}
}
