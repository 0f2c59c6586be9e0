/*
 * In-memory model of one alert profile, covering its identity, severity, type, target entities,
 * message, threshold and business-hour settings, owner and locale. AlertProfileManager fills it
 * from database rows through the setters. The two threshold maps start empty and are handed out
 * live so callers can keep sorted values per key.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AlertProfile {
	
	private Long profileId;
	private String profileName;
	private AlertSeverity severity;
	private AlertProfileType alertProfileType;
	/**
	 * These default to empty sets, so the getters never return null unless a setter is given null;
	 * the setters replace the set rather than copying it.
	 */
	private Set<Long> entityList = new HashSet<>();
	private Set<Integer> entityGroups = new HashSet<>();
	private String alertMessage;
	/**
	 * The threshold defaults mean disabled with a count of 1, which are the same values
	 * AlertProfileManager applies when a profile has no threshold row.
	 */
	private boolean isThresholdEnabled = false;
	private int thresholdInterval;
	private int thresholdCount = 1;
	/**
	 * Holds the int taken straight from the BUSSINESSHOURS_CONF column, and stays 0 when it is
	 * never set.
	 */
	private int bussinessHourConfigured = 0;
	private boolean isAlertActionConfigured;
	private boolean isCustomProfile;
	private boolean isEnabled;
	private Long userId;
	private String locale;
	
	/**
	 * Both maps are created in the constructor, each keyed by String with a sorted set of Long
	 * values; nothing here clears them, so entries last as long as this instance.
	 */
	private Map<String, TreeSet<Long>> thresholdTimeSet;
	private Map<String, TreeSet<Long>> thresholdAnomalyIdSet;

	public AlertProfile(Long profileId) {
		this.profileId = profileId;
		thresholdTimeSet = new HashMap<>();
		thresholdAnomalyIdSet = new HashMap<>();
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public AlertSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(AlertSeverity severity) {
		this.severity = severity;
	}

	public AlertProfileType getAlertProfileType() {
		return alertProfileType;
	}

	public void setAlertProfileType(AlertProfileType alertProfileType) {
		this.alertProfileType = alertProfileType;
	}

	public Set<Long> getEntityList() {
		return entityList;
	}

	public void setEntityList(Set<Long> entityList) {
		this.entityList = entityList;
	}

	public Set<Integer> getEntityGroups() {
		return entityGroups;
	}

	public void setEntityGroups(Set<Integer> entityGroups) {
		this.entityGroups = entityGroups;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	/**
	 * Sets all three threshold fields together so the enabled state, interval and count stay
	 * consistent; no range checks are made on interval or count.
	 */
	public void configureThreshold(boolean isThresholdEnabled, int interval, int count) {
		this.isThresholdEnabled = isThresholdEnabled;
		this.thresholdInterval = interval;
		this.thresholdCount = count;
	}

	public boolean isThresholdEnabled() {
		return isThresholdEnabled;
	}

	public void setThresholdEnabled(boolean isThresholdEnabled) {
		this.isThresholdEnabled = isThresholdEnabled;
	}

	public int getThresholdInterval() {
		return thresholdInterval;
	}

	public void setThresholdInterval(int thresholdInterval) {
		this.thresholdInterval = thresholdInterval;
	}

	public int getThresholdCount() {
		return thresholdCount;
	}

	public void setThresholdCount(int thresholdCount) {
		this.thresholdCount = thresholdCount;
	}

	public int getBussinessHourConfigured() {
		return bussinessHourConfigured;
	}

	public void setBussinessHourConfigured(int bussinessHourConfigured) {
		this.bussinessHourConfigured = bussinessHourConfigured;
	}

	public boolean isAlertActionConfigured() {
		return isAlertActionConfigured;
	}

	public void setAlertActionConfigured(boolean isAlertActionConfigured) {
		this.isAlertActionConfigured = isAlertActionConfigured;
	}

	public boolean isCustomProfile() {
		return isCustomProfile;
	}

	public void setCustomProfile(boolean isCustomProfile) {
		this.isCustomProfile = isCustomProfile;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Long getUserId() {
		return userId;
	}

	/**
	 * Stores the given login id as the profile's user id; AlertProfileManager passes the USER_ID
	 * column here.
	 */
	public void setUserId(Long loginId) {
		this.userId = loginId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Map<String, TreeSet<Long>> getThresholdTimeSet() {
		return thresholdTimeSet;
	}

	public Map<String, TreeSet<Long>> getThresholdAnomalyIdSet() {
		return thresholdAnomalyIdSet;
	}
	
}
