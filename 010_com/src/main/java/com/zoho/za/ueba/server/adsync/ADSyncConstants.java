/*
 * String keys naming the three directory object types a sync handles.
 */
package com.zoho.za.ueba.server.adsync;

public class ADSyncConstants {
	public static final String USER = "user";
	public static final String GROUP = "group";
	public static final String GROUP_MEMBER = "groupMember";
}
