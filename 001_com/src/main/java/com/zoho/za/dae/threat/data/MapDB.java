package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.config.ThreatConfigInfo;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import org.mapdb.DB;

/**
 * MapDB Wrapper
 * <p>
 * Uses singleton class and lock to assure that just one instance of MapDB is opened per process.
 */
public class MapDB {

	private static volatile DB mapDB;
	private static MapDB wrapperDB = new MapDB();
	private static final ReentrantLock DB_LOCK = new ReentrantLock();
	private static File dbFile;
	private static File dbBackupFile;

	private MapDB() {
		dbFile = new File(ThreatConfigInfo.getThreatStorePath());
		dbBackupFile = new File(ThreatConfigInfo.getThreatStoreBackupFilePath());
	}

	public static DB getInstance() {

		if ((mapDB == null || mapDB.isClosed())) {
			synchronized (MapDBUtil.class) {
				if (mapDB == null || mapDB.isClosed()) {
					acquireLock();
					try {
						if(MapDBUtil.checkAndResolveCorptn(dbFile, dbBackupFile) && dbFile.exists()) {
							mapDB = MapDBUtil.openMapDBFile(dbFile);
						} else { //if corrupted, create new MapDB instance
							dbFile.delete(); // a corrupted store that could not be moved to the backup file
							mapDB = MapDBUtil.createMapDB(dbFile);
						}
					} finally {
						releaseLock();
					}
				}
			}
		}
		return mapDB;
	}

	public static void acquireLock() {
		DB_LOCK.lock();
	}

	public static void releaseLock() {
		DB_LOCK.unlock();
	}

	/**
	 * Just an alias for {@link MapDBUtil#checkAndResolveCorptn(File, File)}.<br>
	 * But with added closing of mapDB before the corruption check is done.
	 */
	public static boolean checkAndResolveCorptn() {

		acquireLock();
		try {
			if(mapDB != null && !mapDB.isClosed()) {
				mapDB.close();
			}
			return MapDBUtil.checkAndResolveCorptn(dbFile, dbBackupFile);

		} finally {
			releaseLock();
		}

	}
}
