/*
 * Keeps one process-wide registry of alert action profiles keyed by profile id, created lazily
 * with double-checked locking on a volatile field; configureActionProfile builds or replaces
 * entries and getAlertActionProfile reads them.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionProfileManager {
	
	private static volatile ActionProfileManager instance = null;
	
	public static ActionProfileManager getInstance() {

		if(instance == null) {
			synchronized(ActionProfileManager.class) {
				if(instance == null) {
					instance = new ActionProfileManager();
				}
			}
		}
		return instance;
	}
	
	public Map<Long, AlertActionProfile> actionProfileMap = new ConcurrentHashMap<>();

	/**
	 * Replaces any earlier entry for the id, and when isConfigured is true the new profile runs
	 * its database lookup before this returns.
	 */
	public void configureActionProfile(Long profileId, boolean isConfigured) {
		actionProfileMap.put(profileId, new AlertActionProfile(profileId, isConfigured));
	}
	
	public AlertActionProfile getAlertActionProfile(Long profileId) {
		return actionProfileMap.get(profileId);
	}
}
