/*
 * Lets each kind of alert profile report which AlertProfileTypes constant it represents.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

public interface AlertProfileType {

	public AlertProfileTypes type();

}
