/*
 * Keeps an in-memory cache of enabled TAXII server IDs, filled lazily from the ThreatServers table
 * by whichever synchronized accessor runs first, plus small database helpers for feed status and
 * server schedules. The load flag is set before loading, so later calls skip the query; if the
 * query throws, the flag is reset and the next access retries. updateServerIdsSet keeps the cache
 * in step with enable and disable changes without rereading the table. getEnabledScheduleIDs and
 * updateFeedStatus go straight to the database and never touch the cache.
 */
package com.zoho.za.dae.threat.util.taxii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.database.DBManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.taxii.messages.xml11.ServiceTypeEnum;

public class TAXIIServerUtils
{
	private static Logger logger = Logger.getLogger(TAXIIServerUtils.class.getName());
	/**
	 * Read and written only inside the class-level synchronized methods, including
	 * loadEnabledServerIds, which only they call; so the plain HashSet is not reached by two
	 * threads at once.
	 */
	private static final HashSet<Long> ENABLED_SERVER_IDS = new HashSet<>();
	private static final AtomicBoolean IS_SET_LOADED = new AtomicBoolean(false);

	public static synchronized void updateServerIdsSet(long serverId, boolean shouldEnable)
	{
		// getAndSet returns the old value, so only the first caller sees false and loads; the load
		// therefore happens before this change is applied.
		if(!IS_SET_LOADED.getAndSet(true)) loadEnabledServerIds();
		if (shouldEnable)
		{
			if(!ENABLED_SERVER_IDS.add(serverId) && !ENABLED_SERVER_IDS.contains(serverId)) logger.log(Level.SEVERE, "Failed to enable server: {0}", new Object[]{serverId});
		}
		else
		{
			if(!ENABLED_SERVER_IDS.remove(serverId) && ENABLED_SERVER_IDS.contains(serverId)) logger.log(Level.SEVERE, "Failed to disable server: {0}", new Object[]{serverId});
		}
	}

	public static synchronized boolean isServerEnabled(long serverId)
	{
		if(!IS_SET_LOADED.getAndSet(true)) loadEnabledServerIds();
		return ENABLED_SERVER_IDS.contains(serverId);
	}

	public static synchronized HashSet<Long> getEnabledServers()
	{
		if(!IS_SET_LOADED.getAndSet(true)) loadEnabledServerIds();
		// A copy is returned so callers can't alter the cache outside the lock.
		return new HashSet<>(ENABLED_SERVER_IDS);
	}
	
	/**
	 * Sets FEED_STATUS on the ThreatFeeds rows whose FEEDS_ID equals feedId; database errors
	 * propagate to the caller.
	 */
	public static void updateFeedStatus(long feedId, long status) throws Exception
	{
		HashMap<String, Object> values = new HashMap<>();
		values.put("FEED_STATUS", status);
		HashMap<String, Object> criteria = new HashMap<>();
		criteria.put("FEEDS_ID", feedId);
		DBManager.executeUPDATEQuery("ThreatFeeds", DBManager.formCriteriaMap(criteria),values);
	}
	
	public static String getServiceTypeCollectionManagementEnumValue()
	{
		return ServiceTypeEnum.COLLECTION_MANAGEMENT.value();
	}

	private static void loadEnabledServerIds()
	{
		HashSet<Long> serverIds = new HashSet<Long>();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
			// Only rows with IS_ENABLED true are read, and only their ID column.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "IS_ENABLED"), true, QueryConstants.EQUAL));
			Persistence persistence = DBManager.getPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			Iterator<?> serverRows = dataObject.getRows("ThreatServers");
			while(serverRows.hasNext())
			{
				Row serverRow = (Row) serverRows.next();
				serverIds.add((Long)serverRow.get("ID"));
			}
			ENABLED_SERVER_IDS.addAll(serverIds);
		}
		catch (Exception exception) 
		{
			logger.log(Level.SEVERE, "Exception while getting enabled servers list: ", exception);
			// Resetting the flag makes the next accessor try the load again instead of trusting a
			// set that may be incomplete.
			IS_SET_LOADED.set(false);
		}
		ENABLED_SERVER_IDS.addAll(serverIds);
	}

	/**
	 * Maps server ID to schedule ID for enabled servers. On an error it logs and returns whatever
	 * was collected so far, possibly an empty map.
	 */
	public static HashMap<Long, Long> getEnabledScheduleIDs()
	{
		HashMap<Long, Long> scheduleIds = new HashMap<>();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "SCHEDULE_ID"));
			// The NOT_EQUAL-null criterion keeps out servers that have no schedule assigned.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "IS_ENABLED"), true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ThreatServers", "SCHEDULE_ID"), null, QueryConstants.NOT_EQUAL)));
			Iterator<?> serverRows = DBManager.getPersistence().get(selectQuery).getRows("ThreatServers");
			while(serverRows.hasNext())
			{
				Row serverRow = (Row) serverRows.next();
				scheduleIds.put((Long) serverRow.get("ID"), (Long) serverRow.get("SCHEDULE_ID"));
			}
		}
		catch (Exception exception)
		{
			logger.log(Level.SEVERE, "Exception while getting enabled servers' schedules: ", exception);
		}
		return scheduleIds;
	}

	public static synchronized boolean isAllServerDisabled()
	{
		if(!IS_SET_LOADED.getAndSet(true)) loadEnabledServerIds();
		// Also true when the load failed and nothing was cached.
		return ENABLED_SERVER_IDS.isEmpty();
	}
}
