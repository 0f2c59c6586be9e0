/*
 * Loads the analytics server's provider id and the current full versions of its IP and URL feeds
 * into static fields, then builds the threat store and, when the analytics server is enabled, the
 * data store. Whitelist changes touch both an in-memory threat store map and the
 * WhiteListedSources table. Adding writes to the map first and persists the entry only for certain
 * map responses. Deleting removes the table rows first. After init, a property flag can trigger a
 * one-time reinitialisation of the stores.
 */
package com.zoho.za.dae.threat.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.data.AbstractThreatStore;
import com.zoho.za.dae.threat.data.DataStore;
import com.zoho.za.dae.threat.data.StoreSwitchHandler;
import com.zoho.za.dae.threat.data.ThreatStore;
import com.zoho.za.dae.threat.util.analytics.ThreatAnalyticsUtils;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ThreatUtil {
	/**
	 * Set by init. All three fields are reset to -1 when any step of init fails, so -1 marks an
	 * init that did not complete.
	 */
	public static Long providerId;
	public static Long ipFullVersion;
	public static Long urlFullVersion;
	private static final Logger LOGGER = Logger.getLogger(ThreatUtil.class.getName());

	/**
	 * Reads the server row whose id equals THREAT_ANALYTICS_ROW_ID, joined to its feed rows. It
	 * then picks the IP and URL feed rows out of the result by feed type.
	 */
	public static void init() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
			selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_FEED_SERVER_ID"}, 1));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
			Persistence persistence = DBManager.getPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			if (dataObject.isEmpty()) {
				throw new Exception("Database is empty");
			}
			Row analyticsServersRow = dataObject.getFirstRow("ThreatAnalyticsServers");
			providerId = (Long) analyticsServersRow.get("ANALYTICS_SERVER_PROVIDER_ID");
			Row analyticsFeedsRow = dataObject.getRow("ThreatAnalyticsFeeds", new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0));
			ipFullVersion = (Long) analyticsFeedsRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
			analyticsFeedsRow = dataObject.getRow("ThreatAnalyticsFeeds", new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0));
			urlFullVersion = (Long) analyticsFeedsRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
			// The stores are built after the versions are read, so a store failure still resets
			// all three fields to -1.
			ThreatStore.getThreatStore();
			if (ThreatAnalyticsUtils.isServerEnabled()) {
				DataStore.getDataStore();
			}
		} catch (Exception e) {
			providerId = -1L;
			ipFullVersion = -1L;
			urlFullVersion = -1L;
		}

		//Checks whether to reinitialize the Threat Stores
		checkAndReloadThreatStores();
	}

	/**
	 * Runs after init whether or not init succeeded. The flag is written back to false only after
	 * reinitialiseStore returns, so a requested reload happens once. If reinitialiseStore throws,
	 * the flag stays set and the exception leaves init.
	 */
	private static void checkAndReloadThreatStores() {
		String shouldTriggerThreatSync = PropertiesHandler.getPropertyValue(ThreatConstants.DAE_MAPDB_PROPERTIES_FILE_PATH, "dae.mapdb.reinitStore");
		if ("true".equals(shouldTriggerThreatSync)) {
			StoreSwitchHandler storeSwitchHandler = new StoreSwitchHandler();
			storeSwitchHandler.reinitialiseStore();
			PropertiesHandler.updateProperties(ThreatConstants.DAE_MAPDB_PROPERTIES_FILE_PATH, "dae.mapdb.reinitStore", "false");
		}
	}
	public static JSONObject addWhitelistedSource(ThreatSourceValue threatSourceValue, String description, String userName) throws Exception {
		ThreatSourceValue threatSourceValue1 = new ThreatSourceValue( (threatSourceValue.threatValue.contains("-") && threatSourceValue.threatFeedType.equals(ThreatFeedType.IP)) ? ThreatFeedType.CIDR : threatSourceValue.threatFeedType, threatSourceValue.threatValue);
		JSONObject responseJson = ((AbstractThreatStore) ThreatStore.getThreatStore()).mapAddWhitelistedSource(threatSourceValue1, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
		// The table row is written on map success, and also when the response lists overlapped
		// ranges with OVERLAP_RANGE_TYPE 2. Any other response is returned to the caller without a
		// database write.
		if (responseJson.getString("STATUS").equalsIgnoreCase("Success")) {
			addWhitelistedSourcetoDB(threatSourceValue, description, userName, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
		} else if (responseJson.has("OVERLAPPED_RANGES") && responseJson.getInt("OVERLAP_RANGE_TYPE") == 2) {
			addWhitelistedSourcetoDB(threatSourceValue, description, userName, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
		}
		return responseJson;
	}

	/**
	 * Stores the caller's original value and type, not the CIDR-converted type, stamped with the
	 * current time in milliseconds. If persisting fails, the store is asked to remove the value
	 * from the given map before the exception is rethrown.
	 */
	private static void addWhitelistedSourcetoDB(ThreatSourceValue threatSourceValue, String description, String userName, MapName mapName) throws Exception {
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("WhiteListedSources");
			row.set("WHITELISTED_SOURCE", threatSourceValue.threatValue);
			row.set("WHITELISTED_DESCRIPTION", description);
			row.set("WHITELISTED_SOURCE_TYPE", threatSourceValue.threatFeedType);
			row.set("WHITELISTED_TIME", System.currentTimeMillis());
			row.set("WHITELISTED_BY", userName);
			dataObject.addRow(row);
			Persistence persistence = DBManager.getPersistence();
			persistence.add(dataObject);
		} catch (Exception e) {
			((AbstractThreatStore) ThreatStore.getThreatStore()).mapRemoveWhitelistedSource(threatSourceValue, mapName);
			throw e;
		}
	}

	/**
	 * Deletes every row whose source text equals the value, whatever its type. It then removes the
	 * value from the map chosen by the same dash-to-CIDR rule used when adding. Because the delete
	 * runs first, a database failure leaves the map unchanged.
	 */
	public static void deleteWhitelistedSources(ThreatSourceValue threatSourceValue) throws Exception {
		Persistence persistence = DBManager.getPersistence();
		DeleteQuery deleteQuery = new DeleteQueryImpl("WhiteListedSources");
		Criteria criteria = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE"), threatSourceValue.threatValue, 0);
		deleteQuery.setCriteria(criteria);
		persistence.delete(deleteQuery);
		ThreatSourceValue threatSourceValue1 = new ThreatSourceValue( (threatSourceValue.threatValue.contains("-") && threatSourceValue.threatFeedType.equals(ThreatFeedType.IP)) ? ThreatFeedType.CIDR : threatSourceValue.threatFeedType, threatSourceValue.threatValue);
		((AbstractThreatStore) ThreatStore.getThreatStore()).mapRemoveWhitelistedSource(threatSourceValue1, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
	}

	/**
	 * Matches on the row id column, so source is compared against entry ids, not source values.
	 * The description of the matching row is replaced by data.
	 */
	public static void updateDescription(String source, String data) throws Exception {
		Persistence persistence = DBManager.getPersistence();
		UpdateQuery uq = new UpdateQueryImpl("WhiteListedSources");

		Criteria crt = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE_ID"), source, 0); // No I18N
		uq.setCriteria(crt);

		uq.setUpdateColumn("WHITELISTED_DESCRIPTION", data);  // No I18N

		persistence.update(uq);
	}

	/**
	 * The order of the checks matters. 'ip' is tested first and ignores case, so 'sub_ip.csv'
	 * gives IP and 'Subnets.txt' gives IP_RANGE. Every other name gives URL, and a null name
	 * throws NullPointerException.
	 */
	public static MapName getFileType(String fileName) {
		MapName fileType;
		if (fileName.toLowerCase().contains("ip")) {
			fileType = MapName.IP;
		} else if (fileName.toLowerCase().contains("sub")) {
			fileType = MapName.IP_RANGE;
		} else {
			fileType = MapName.URL;
		}
		return fileType;
	}
}
