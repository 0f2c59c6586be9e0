/*
 * Describes a report-based alert profile. It reads the criteria pattern and locale straight from
 * the profile row, then loads the profile's base model ids and a locale-specific filter map
 * through AlertProfileUtil. The filter map keeps the insertion order of its integer keys.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;

public class ReportBased implements AlertProfileType {
	private Long profileId;
	private final AlertProfileTypes type = AlertProfileTypes.REPORT;
	private Set<Long> baseModelIds;
	private String filterPattern;
	private LinkedHashMap<Integer,HashMap<String,Object>> filterDetails;

	/**
	 * Exceptions from the lookups are not caught here and reach the caller. baseModelIds must be
	 * non-null, because the log call invokes toString on it.
	 */
	public ReportBased(Row profileRow) {
		this.profileId = (Long) profileRow.get("ALERT_PROFILE_ID");
		this.filterPattern = (String) profileRow.get("CRITERIA_PATTERN");
		this.baseModelIds = AlertProfileUtil.getBaseModelIds(this.profileId);
		// The suffix is an underscore followed by the LOCALE value, so a locale of "en_US" gives
		// "_en_US".
		String languageSuffix = "_" + profileRow.get("LOCALE");
		this.filterDetails = AlertProfileUtil.getfilterMap(profileId,languageSuffix);

		LogWriter.ALERT.log(Level.FINE, "ReportBased AlertProfileType Created for alert profile {0}, BaseModelIds:{1}",
				new Object[] { profileId, baseModelIds.toString() });
	}

	@Override
	public AlertProfileTypes type() {
		return type;
	}

	/**
	 * Returns the same fixed value as type().
	 */
	public AlertProfileTypes getType() {
		return type;
	}

	public Set<Long> getBaseModelIds() {
		return baseModelIds;
	}

	public String getFilterPattern() {
		return filterPattern;
	}

	public void setFilterPattern(String filterPattern) {
		this.filterPattern = filterPattern;
	}

	public LinkedHashMap<Integer,HashMap<String,Object>> getFilterDetails(){
		return this.filterDetails;
	}

	public void setFilterDetails(LinkedHashMap<Integer,HashMap<String,Object>> reportParams) {
		this.filterDetails =  reportParams;
	}

	public Long getProfileId() {
		return this.profileId;
	}

}
