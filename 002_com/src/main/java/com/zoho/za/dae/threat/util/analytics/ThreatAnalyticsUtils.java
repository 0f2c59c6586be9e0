/*
 * Caches two flags for threat analytics in static AtomicBoolean holders, where null means not yet
 * known: whether the server row has a schedule set, and whether an auth token exists. Reads fill
 * an empty holder from the database on first use. Updating the schedule ID sets the enabled flag
 * and then writes the ThreatAnalyticsServers row keyed by ThreatConstants.THREAT_ANALYTICS_ROW_ID.
 * clearIsRefreshTokenAvailable empties the token holder so the next check reads again.
 */
package com.zoho.za.dae.threat.util.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.zoho.log360.agent.util.DBUtils;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreatAnalyticsUtils {
	
	private static AtomicBoolean isServerEnabled = null;
	private static AtomicBoolean isRefreshTokenAvailable = null;
	
	public static void clearIsRefreshTokenAvailable() {
		isRefreshTokenAvailable = null;
	}
	
	private static void setServerEnabled(boolean isEnabled) {
		// The first call creates the holder; later calls only change its value.
		if(ThreatAnalyticsUtils.isServerEnabled==null) {
			ThreatAnalyticsUtils.isServerEnabled = new AtomicBoolean(isEnabled);
		}
		else {
			ThreatAnalyticsUtils.isServerEnabled.set(isEnabled);
		}
	}

	public static Boolean isServerEnabled() {
		// With nothing cached, isScheduleEnabled queries the table, and that query also fills the
		// cache.
		return ThreatAnalyticsUtils.isServerEnabled == null ? ThreatAnalyticsUtils.isScheduleEnabled() : ThreatAnalyticsUtils.isServerEnabled.get();
	}
	
	public static Long getThreatAnalyticsScheduleID() throws Exception {
		return (Long) DBManager.getSingleResult("ThreatAnalyticsServers", 
				new String[] {"ANALYTICS_SERVER_ID", "ANALYTICS_SERVER_SCHEDULE_ID"}, 
				null, null, "ANALYTICS_SERVER_SCHEDULE_ID");
	}
	
	public static boolean isRefreshTokenAvailable() {
		// The first call stores whether DBUtils.getThreatAuthToken() returned non-null and returns
		// that; later calls return the stored flag until clearIsRefreshTokenAvailable resets it to
		// null.
		return ThreatAnalyticsUtils.isRefreshTokenAvailable==null ? (ThreatAnalyticsUtils.isRefreshTokenAvailable
			= new AtomicBoolean(DBUtils.getThreatAuthToken()!=null)).get() : ThreatAnalyticsUtils.isRefreshTokenAvailable.get();
	}
	
	public static void updateThreatAnalyticsScheduleID(Long scheduleID) throws Exception {
		// A non-null ID marks the server enabled and null marks it disabled; the cache changes
		// before the update runs, so it keeps the new value even if the update throws.
		if (scheduleID != null) {
			ThreatAnalyticsUtils.setServerEnabled(true);
		}
		else {
			ThreatAnalyticsUtils.setServerEnabled(false);
		}
		Persistence persistence = DBManager.getPersistence();
		UpdateQuery updateQuery = new UpdateQueryImpl("ThreatAnalyticsServers");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
		updateQuery.setUpdateColumn("ANALYTICS_SERVER_SCHEDULE_ID", scheduleID);
		persistence.update(updateQuery);
	}
	
	public static void updateThreatAnalyticsScheduleStatus(ThreatServerStatus status) throws Exception {
		Persistence persistence = DBManager.getPersistence();
		UpdateQuery updateQuery = new UpdateQueryImpl("ThreatAnalyticsServers");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
		// The status is stored as its enum ordinal, so reordering ThreatServerStatus constants
		// changes what the stored numbers mean.
		updateQuery.setUpdateColumn("ANALYTICS_SERVER_STATUS", status.ordinal());
		persistence.update(updateQuery);
	}
	
	private static boolean isScheduleEnabled() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_SCHEDULE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_SCHEDULE_ID"), null, 1);
			criteria = criteria.and(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), "1", 0));
			selectQuery.setCriteria(criteria);
			Persistence persistence = DBManager.getPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			// Any row matching server ID "1" and the schedule criterion counts as enabled; no row,
			// or any exception while querying, caches false.
			if (dataObject.size("ThreatAnalyticsServers") > 0) {
				ThreatAnalyticsUtils.setServerEnabled(true);
			}
			else {
				ThreatAnalyticsUtils.setServerEnabled(false);
			}
		} catch (Exception e) {
			ThreatAnalyticsUtils.setServerEnabled(false);
		}
		return ThreatAnalyticsUtils.isServerEnabled.get();
	}
	
}
