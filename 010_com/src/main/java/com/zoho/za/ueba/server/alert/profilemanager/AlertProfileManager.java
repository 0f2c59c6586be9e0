/*
 * Caches enabled, non-deleted alert profiles in two maps split by type, with card profiles in one
 * and every other type in the other. A full reload or a single-profile refresh runs one joined
 * query and builds an AlertProfile for each profile row. For each profile it also registers an
 * action profile and the owner's business hours with their managers. Readers look profiles up by
 * id.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.bussiness.BusinessHourManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class AlertProfileManager {

	private static volatile AlertProfileManager instance = null;
	public Map<Long, AlertProfile> anomlyAlertProfiles = new ConcurrentHashMap<>();
	public Map<Long, AlertProfile> cardAlertProfiles = new ConcurrentHashMap<>();

	public static AlertProfileManager getInstance() {
		if (instance == null) {
			instance = new AlertProfileManager();
		}
		return instance;
	}

	/**
	 * Snapshots the current profile objects, reloads all profiles, then removes only the snapshot
	 * objects. AlertProfile does not override equals, so removal matches by identity and the newly
	 * built instances survive. A profile that is now disabled or deleted is dropped, and ids that
	 * still load are replaced in place rather than briefly missing.
	 */
	public void populateAlertProfileInstance() {

		LogWriter.ALERT.info("AlertProfileManager Alertprofile instance creation");
		List<AlertProfile> staleProfiles = new ArrayList<>(anomlyAlertProfiles.values());
		staleProfiles.addAll(cardAlertProfiles.values());
		CreateAlertProfileInstance(null);
		anomlyAlertProfiles.values().removeAll(staleProfiles);
		cardAlertProfiles.values().removeAll(staleProfiles);
		LogWriter.ALERT.log(Level.INFO, "Alert Profiles created. AnomalyProfiles:{0}, CardProfiles:{1}", new Object[] { anomlyAlertProfiles.size(), cardAlertProfiles.size() });
	}
	
	/**
	 * A null argument loads every enabled, non-deleted profile, and a list restricts the load to
	 * those ids. Any exception ends the loop and is only logged, so profiles handled before the
	 * failure stay in the maps and the rest are missing.
	 */
	private void CreateAlertProfileInstance(List<Long> alertProfileIds) {

		try {
			DataObject profileDobj = CommonUtil.getPersistence().get(getAlertProfilesQuery(alertProfileIds));
			Iterator profileRows = profileDobj.getRows("UEBAAlertProfile");

			while (profileRows.hasNext()) {
				Row profileRow = (Row) profileRows.next();

				Long profileId = (Long) profileRow.get("ALERT_PROFILE_ID");
				Integer profileType = (Integer) profileRow.get("ALERT_PROFILE_TYPE");

				AlertProfile profile = new AlertProfile(profileId);
				// The DataObject holds rows from all the joined tables together, so each child
				// table is filtered by this profile's id to pick out its own rows.
				Criteria entityMapCrit = new Criteria(Column.getColumn("UEBAAlertProfileEntityMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL);
				Criteria entityTypeMapCrit = new Criteria(Column.getColumn("UEBAAlertProfileEntityTypeMap", "ALERT_PROFILE_ID"), profileId,QueryConstants.EQUAL);
				Criteria thresholdCrit = new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL);

				setProfileThreshold(profile, profileDobj.getRow("UEBAAlertProfileThreshold", thresholdCrit));

				profile.setProfileName((String) profileRow.get("ALERT_PROFILE_NAME"));
				profile.setSeverity(AlertSeverity.getSeverity(((int) profileRow.get("SEVERITY"))));
				profile.setEntityList(getProfileEntityList(profileDobj.getRows("UEBAAlertProfileEntityMap", entityMapCrit)));
				profile.setEntityGroups(getProfileEntityGroups(profileDobj.getRows("UEBAAlertProfileEntityTypeMap", entityTypeMapCrit)));
				profile.setAlertProfileType(AlertProfileTypeFactory.getAlertTypeInstance(profileRow));
				// toString throws if ALERT_MESSAGE is null, which ends the whole load through the
				// outer catch.
				profile.setAlertMessage(profileRow.get("ALERT_MESSAGE").toString());
				profile.setBussinessHourConfigured((int) profileRow.get("BUSSINESSHOURS_CONF"));
				profile.setAlertActionConfigured((boolean) profileRow.get("IS_ALERT_ACTION_CONFIGURED"));
				profile.setCustomProfile((boolean) profileRow.get("IS_CUSTOM_PROFILE"));
				profile.setEnabled((boolean) profileRow.get("IS_ENABLED"));
				profile.setUserId((Long) profileRow.get("USER_ID"));
				profile.setLocale((String) profileRow.get("LOCALE"));

				// Type codes are compared with enum ordinals. A stored 2 equals CARD.ordinal() and
				// goes to the card map, while 0, 1 or any other code goes to the anomaly map.
				if (profileType.equals(AlertProfileTypes.CARD.ordinal())) {
					cardAlertProfiles.put(profileId, profile);
				} else {
					anomlyAlertProfiles.put(profileId, profile);
				}
				// Runs for every loaded profile and replaces its action profile; when actions are
				// configured this costs one more database read per profile.
				ActionProfileManager.getInstance().configureActionProfile(profile.getProfileId(), profile.isAlertActionConfigured());
				BusinessHourManager.getInstance().configureBussinessHour(profile.getUserId());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	private SelectQuery getAlertProfilesQuery(List<Long> alertProfileIds) {

		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		query.addSelectColumn(new Column("UEBAAlertProfile", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileEntityMap", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileEntityTypeMap", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileThreshold", "*"));

		String[] profileId = new String[] { "ALERT_PROFILE_ID" };
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityMap", profileId, profileId, 1));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityTypeMap", profileId, profileId, 1));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileThreshold", profileId, profileId, 1));
		
		// The IN criterion is added only when ids are given.
		Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "IS_ENABLED"), true, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, QueryConstants.EQUAL));
		
		if(alertProfileIds != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), alertProfileIds, QueryConstants.IN));
		}
		query.setCriteria(criteria);

		return query;
	}

	/**
	 * A missing threshold row turns the threshold off with interval 0 and count 1; otherwise both
	 * values come from the row.
	 */
	private void setProfileThreshold(AlertProfile profile, Row thresholdRow) {

		if (thresholdRow == null) {
			profile.configureThreshold(false, 0, 1);
		} else {
			profile.configureThreshold(true, (int) thresholdRow.get("TIME_INTERVAL"), (int) thresholdRow.get("THRESHOLD_COUNT"));
		}
	}

	private Set<Long> getProfileEntityList(Iterator entityMapRows) {

		Set<Long> entityList = new HashSet<>();
		while (entityMapRows.hasNext()) {
			Row entityRow = (Row) entityMapRows.next();
			entityList.add((Long) entityRow.get("ENTITY_ID"));
		}
		return entityList;
	}

	private Set<Integer> getProfileEntityGroups(Iterator entityTypeMapRows) {

		Set<Integer> entityGroups = new HashSet<>();
		while (entityTypeMapRows.hasNext()) {
			Row entityTypeRow = (Row) entityTypeMapRows.next();
			entityGroups.add((Integer) entityTypeRow.get("ENTITY_TYPE"));
		}
		return entityGroups;
	}
	
	/**
	 * Removes the profile from both maps before reloading only that id, so a profile that is now
	 * disabled or deleted ends up absent. Between the removal and the reload, lookups for it
	 * return null.
	 */
	public void updateProfileMethod(Long profileId) {

		List<Long> profileIds = new ArrayList<>();
		profileIds.add(profileId);
		anomlyAlertProfiles.remove(profileId);
		cardAlertProfiles.remove(profileId);
		CreateAlertProfileInstance(profileIds);
	}
	
	public Map<Long, AlertProfile> getAnomlayAlertProfiles() {
		
		return anomlyAlertProfiles;
	}
	
	public Map<Long, AlertProfile> getCardAlertProfiles() {
		
		return cardAlertProfiles;
	}
	

	public AlertProfile getAnomlayAlertProfile(Long alertProfileId) {
	
		return anomlyAlertProfiles.get(alertProfileId);
	}
	
	public AlertProfile getCardAlertProfile(Long alertProfileId) {
		
		return cardAlertProfiles.get(alertProfileId);
	}
	
	/**
	 * Checks the anomaly map first, then the card map, and returns null when neither holds the id.
	 */
	public AlertProfile getAlertProfile(Long alertProfileId) {
		
		AlertProfile alertProfile =  anomlyAlertProfiles.get(alertProfileId);
		
		if(alertProfile == null) {
			alertProfile = cardAlertProfiles.get(alertProfileId);
		}
		return alertProfile;
	}

}
