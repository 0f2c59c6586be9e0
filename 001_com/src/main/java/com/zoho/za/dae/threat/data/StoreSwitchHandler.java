/*
 * Switches the threat and data stores between the JVM and off-heap implementations, or resets the
 * current one. convertTo runs a fixed sequence: stop server poll tasks, close the stores and
 * delete the old implementation's persisted files. It then writes the new class names to
 * ADSClassLoader and requests the singletons again, zeroes feed versions, schedules polls and
 * reloads whitelisted sources. reinitialiseStore runs only the version reset, whitelist reload and
 * sync. currentImplementation is static and comes from the data store's class name at
 * construction, so every handler shares it.
 */
package com.zoho.za.dae.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.util.analytics.ThreatAnalyticsUtils;
import com.zoho.za.dae.threat.util.taxii.TAXIIServerUtils;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreSwitchHandler
{
    /**
     * Set only in the constructor; convertTo leaves it unchanged, so later calls still compare
     * against the class read at construction.
     */
    private static String currentImplementation;
    private static final Logger LOGGER = Logger.getLogger(StoreSwitchHandler.class.getName());
    public StoreSwitchHandler()
    {
        currentImplementation = getImplementationInfo();
    }

    /**
     * This method handles migration of store implementation to Map DB/JVM DB
     *
     * @param targetImplementation - Implementation to be migrated to.
     * @return - Returns migration is success/failure
     */

    public boolean convertTo(String targetImplementation)
    {
        boolean migrationStatus = true;

        //Check if migration is even required
        if (currentImplementation.equals(targetImplementation))
        {
            // False here means no step ran, which is the same value a failed migration returns.
            return false;
        }

        try
        {
            // Poll tasks are removed before the stores close, and files are deleted only after
            // closing. The class rows are updated before versions, sync and whitelist reload, so
            // those steps act on the store obtained after the update.
            LOGGER.log(Level.INFO, "Migrating from " + currentImplementation + " to " + targetImplementation);
            //Stop existing server tasks
            stopRunningServerActions();

            //Close current Store
            closeStore();

            //Clear the persisted data
            clearPersistedData();

            //Update impl class
            updateImplementation(targetImplementation);

            reinitialiseStoreVersions();

            //Trigger sync
            triggerSync();

            //Update whitelisting info
            reloadWhitelistingData();

            LOGGER.log(Level.INFO, "Migrated from " + currentImplementation + " to " + targetImplementation + " successfully");
        }
        catch (Exception e)
        {
            migrationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception while migrating store implementation. Info: "+e.getMessage());
        }

        //return status
        return migrationStatus;
    }

    /**
     * Same steps as the tail of convertTo but with the whitelist reload before sync. Failures are
     * logged with their stack trace and aren't reported to the caller.
     */
    public void reinitialiseStore()
    {
        try
        {
            reinitialiseStoreVersions();
            //Update whitelisting info
            reloadWhitelistingData();

            triggerSync();

            LOGGER.log(Level.INFO, "Reinitialised the threat store and triggered threat sync successfully");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Something went wrong while reinitialising the threat store and triggering threat sync", e);
        }
    }

    private void stopRunningServerActions()
    {
        // Removes tasks for each enabled TAXII server ID, and for the analytics server only when
        // it is enabled and has a refresh token.
        for(Long serverID : TAXIIServerUtils.getEnabledServers())
        {
            ThreatActionExecutorServiceAPI.removeServerTasks(serverID);
        }

        if(ThreatAnalyticsUtils.isServerEnabled() && ThreatAnalyticsUtils.isRefreshTokenAvailable())
        {
            ThreatActionExecutorServiceAPI.removeServerTasks(ThreatConstants.THREAT_ANALYTICS_SERVER_ID);
        }
    }

    private void reinitialiseStoreVersions() throws DataAccessException
    {
        // Rows matched on DEFAULT_SERVER_ID with comparison code 0 get LAST_POLL_TIME 0. Rows
        // matched with code 1 get now minus 12 hours: at 1,000,000,000,000 ms that is
        // 999,956,800,000.
        UpdateQueryImpl defaultFeedUpdateQuery = new UpdateQueryImpl("ThreatFeeds");
        defaultFeedUpdateQuery.setUpdateColumn("LAST_POLL_TIME", 0L);
        defaultFeedUpdateQuery.setCriteria(new Criteria(Column.getColumn("ThreatFeeds", "SERVER_ID"), ThreatConstants.DEFAULT_SERVER_ID, 0));

        UpdateQueryImpl taxiiFeedUpdateQuery = new UpdateQueryImpl("ThreatFeeds");
        taxiiFeedUpdateQuery.setUpdateColumn("LAST_POLL_TIME", Instant.now().minus(12, ChronoUnit.HOURS).toEpochMilli());
        taxiiFeedUpdateQuery.setCriteria(new Criteria(Column.getColumn("ThreatFeeds", "SERVER_ID"), ThreatConstants.DEFAULT_SERVER_ID, 1));

        // No criteria is set on this update, unlike the two above, so it isn't narrowed by server.
        UpdateQueryImpl ataFeedUpdateQuery = new UpdateQueryImpl("ThreatAnalyticsFeeds");
        ataFeedUpdateQuery.setUpdateColumn("ANALYTICS_FEED_CURRENT_FULL_VERSION", 0L);
        ataFeedUpdateQuery.setUpdateColumn("ANALYTICS_FEED_VERSION", 0L);

        Persistence persistence = CommonUtil.getPersistenceLite();
        // The three updates run separately; if a later one throws, the earlier ones stay applied.
        persistence.update(defaultFeedUpdateQuery);
        persistence.update(taxiiFeedUpdateQuery);
        persistence.update(ataFeedUpdateQuery);
    }

    /**
     * This method clears existing data in store
     */
    private void clearPersistedData()
    {
        // Cleanup depends on the implementation being left; any other class name deletes nothing.
        // File.delete results are ignored. listFiles returns null when the path is not a
        // directory, which throws here and ends convertTo through its catch.
        switch (currentImplementation)
        {
            case "com.zoho.za.dae.threat.data.JVMDataStore":
                File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
                for (File file : kryoPersistDir.listFiles())
                {
                    file.delete();
                }
                break;
            case "com.zoho.za.dae.threat.data.OffHeapDataStore":
                // The shared MapDB instance is closed before its store and backup files are
                // deleted.
                MapDB.getInstance().close();
                File dbFile = new File(ThreatConfigInfo.getThreatStorePath());
                File dbBackupFile = new File(ThreatConfigInfo.getThreatStoreBackupFilePath());
                dbFile.delete();
                dbBackupFile.delete();
                break;
            default:
                break;
        }
    }

    /**
     * This method updates the ADSClassLoader table with the target implementation
     */
    private void updateImplementation(String targetImplementation) throws DataAccessException
    {
        // Each query targets one ADSClassLoader row by MODULE_NAME. With an unrecognised target,
        // neither query is given an IMPL_CLASS value.
        UpdateQuery threatStoreUpdateQuery = new UpdateQueryImpl("ADSClassLoader");
        UpdateQuery dataStoreUpdateQuery = new UpdateQueryImpl("ADSClassLoader");

        threatStoreUpdateQuery.setCriteria(new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"),
                "threat.store_class", 0));
        dataStoreUpdateQuery.setCriteria(new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"),
                "threat.data_class", 0));

        switch (targetImplementation)
        {
            case "com.zoho.za.dae.threat.data.JVMDataStore":
                {
                    threatStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.zoho.za.dae.threat.data.JVMThreatStore");
                    dataStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.zoho.za.dae.threat.data.JVMDataStore");
                    break;
                }
            case "com.zoho.za.dae.threat.data.OffHeapDataStore":
                {
                    threatStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.zoho.za.dae.threat.data.OffHeapThreatStore");
                    dataStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.zoho.za.dae.threat.data.OffHeapDataStore");
                    break;
                }
            default: break;
        }

        CommonUtil.getPersistenceLite().update(threatStoreUpdateQuery);
        CommonUtil.getPersistenceLite().update(dataStoreUpdateQuery);

        //Init Singleton instances
        ThreatStore.getThreatStore(true);
        DataStore.getDataStore(true);
    }

    /**
     * This method reloads all whitelisted sources into the current store implementation
     *
     * @throws Exception - throws exception if any error occurs
     */
    private void reloadWhitelistingData() throws Exception
    {
        SelectQueryImpl whitelistingDataQuery = new SelectQueryImpl(Table.getTable("WhiteListedSources"));
        whitelistingDataQuery.addSelectColumn(Column.getColumn("WhiteListedSources", "*"));

        Iterator whitelistingRows = CommonUtil.getPersistenceLite().get(whitelistingDataQuery).getRows("WhiteListedSources");

        while (whitelistingRows.hasNext())
        {
            Row row = ((Row) whitelistingRows.next());
            String whitelistingSource = (String) row.get("WHITELISTED_SOURCE");
            String whitelistingType = (String) row.get("WHITELISTED_SOURCE_TYPE");

            ThreatSourceValue threatSourceValue = new ThreatSourceValue(whitelistingSource.contains("-") && whitelistingType.equals(ThreatFeedType.IP.toString()) ?
                    ThreatFeedType.CIDR : ThreatFeedType.valueOf(whitelistingType), whitelistingSource);

            ((AbstractThreatStore) ThreatStore.getThreatStore()).mapAddWhitelistedSource(threatSourceValue, MapName.valueOf("WHITELISTED_" + threatSourceValue.threatFeedType));
        }
    }

    /**
     * This method triggers sync for all enabled servers (creator, TAXII and threat analytics)
     */
    private void triggerSync()
    {
        // The creator poll task is added only when the default server is enabled.
        if(TAXIIServerUtils.isServerEnabled(ThreatConstants.DEFAULT_SERVER_ID))
        {
            ThreatActionExecutorServiceAPI.addCreatorPollTask();
        }

        // One poll task is added per enabled schedule; the server ID key is unused.
        TAXIIServerUtils.getEnabledScheduleIDs().forEach((serverID, scheduleID) -> {
            ThreatActionExecutorServiceAPI.addPollTaskForSchedule(scheduleID);
        });

        if(ThreatAnalyticsUtils.isServerEnabled() && ThreatAnalyticsUtils.isRefreshTokenAvailable())
        {
            ThreatActionExecutorServiceAPI.addThreatAnalyticsPollTask();
        }
    }

    public static String getImplementationInfo()
    {
        // This fully qualified class name is what convertTo compares with its target string.
        return DataStore.getDataStore().getClass().getName();
    }

    private void closeStore()
    {
        // The threat store is always closed, and the data store only when the analytics server is
        // enabled and has a refresh token.
        ThreatStore.getThreatStore().onClose();

        if(ThreatAnalyticsUtils.isServerEnabled() && ThreatAnalyticsUtils.isRefreshTokenAvailable())
        {
            DataStore.getDataStore().onClose();
        }
    }
}
