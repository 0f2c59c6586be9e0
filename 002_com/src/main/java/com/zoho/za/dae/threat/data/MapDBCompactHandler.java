/*
 * Decides when to compact the threat store and runs the compaction. checkAndCompactThreatStore
 * gates the work through checkCompactStatus, asks MapDBThreatStore to commit and compact, then
 * checks the store file with MapDBUtil and resets the cleared-entry counter. IS_SERVER_DELETED is
 * shared static state that forces approval and is cleared after every compaction that passes the
 * gate.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.config.ThreatConfigInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapDBCompactHandler {
	private static final Logger LOGGER = Logger.getLogger(MapDBCompactHandler.class.getName());
	/**
	 * Set via setIsServerDeleted; when true, compaction is approved whatever the cleared-entry
	 * count.
	 */
	private static final AtomicBoolean IS_SERVER_DELETED = new AtomicBoolean(false);

	public static void checkAndCompactThreatStore() {
		// Thread.interrupted also clears the interrupt flag, so a pending interrupt skips only
		// this one run.
		if (Thread.interrupted()) {
			LOGGER.log(Level.INFO, "Scheduled Compact process interrupted. Did not start");
			return;
		}
		if (!checkCompactStatus()) return;
		long startTime = System.currentTimeMillis();
		MapDBThreatStore.getThreatStore().commitAndCompactMapDBStore();
		File mapDBFile = new File(ThreatConfigInfo.getThreatStorePath());
        File mapDBBackupFile = new File(ThreatConfigInfo.getThreatStoreBackupFilePath());
        // The outcome is only logged; the counter and flag resets below run whether the check
        // passed or failed.
        if (MapDBUtil.checkAndResolveCorptn(mapDBFile, mapDBBackupFile)) {
        	LOGGER.log(Level.INFO, "ThreatManagement Compact process successful, timeTaken: {0}", (System.currentTimeMillis() - startTime));
        } else {
        	LOGGER.log(Level.INFO, "ThreatManagement Compact process failed, timeTaken: {0}", (System.currentTimeMillis() - startTime));
        }
        MapDBThreatStore.getThreatStore().resetClearedEntries();
        setIsServerDeleted(false);
	}

	private static boolean checkCompactStatus() {
        MapDBThreatStore mapDBThreatStore = MapDBThreatStore.getThreatStore();
        File mapDBFile = new File(ThreatConfigInfo.getThreatStorePath());
        if (!mapDBFile.exists()) {
        	LOGGER.log(Level.INFO, "ThreatManagement Compact request rejected, File not found");
        	return false;
        }
        if (IS_SERVER_DELETED.get()) {
            LOGGER.log(Level.INFO, "ThreatManagement Compact process request approved, server deleted");
            return true;
        }
        // Strictly greater: with a minimum of 1000, 1000 cleared entries is rejected and 1001
        // approved.
        if (ThreatConfigInfo.getDefaultMapdbCompactMinRemovedEntries() < mapDBThreatStore.getClearedEntries()) {
            LOGGER.log(Level.INFO, "Compact request approved, filelength {0}, clearedentries {1}", new Object[]{mapDBFile.length(), mapDBThreatStore.getClearedEntries()});
            return true;
        }
        LOGGER.log(Level.INFO, "Compact request rejected - No valid condition found");
        return false;
    }

	public static void setIsServerDeleted(boolean value) {
		MapDBCompactHandler.IS_SERVER_DELETED.set(value);
	}
}
