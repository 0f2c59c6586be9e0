/*
 * Holds the single process-wide MapDB handle for threat data and hands out named sets and maps
 * from it. The collection accessors and commit methods run under commitCompactLock, and the
 * accessors reopen the handle through MapDB.getInstance when it is null or closed, so collections
 * can be served again after a compaction closes the store. commitCompactLockState lets
 * tryCommitCompactLock be polled without blocking. clearedEntries counts removals that
 * MapDBCompactHandler compares with its threshold.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.config.ThreatConfigInfo;

import java.io.IOException;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

public class MapDBThreatStore {
	/**
	 * Volatile so the double-checked locking in getThreatStore publishes a fully constructed
	 * instance.
	 */
	private static volatile MapDBThreatStore threatContent;
	private DB mapDB;
	private final ReentrantLock commitCompactLock = new ReentrantLock();
	/**
	 * Set true just before acquiring commitCompactLock and false after releasing it; read only by
	 * tryCommitCompactLock.
	 */
	private final AtomicBoolean commitCompactLockState = new AtomicBoolean(false);
	private final AtomicLong clearedEntries = new AtomicLong(0);
	private final Logger logger = Logger.getLogger(MapDBThreatStore.class.getName());

	static {
		// Registered once when the class initialises, so the handle is committed and closed when
		// the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> MapDBThreatStore.getThreatStore().commitAndCloseMapDBStore()));
	}

	public static MapDBThreatStore getThreatStore() {
		if (threatContent == null) {
			synchronized (MapDBThreatStore.class) {
				if (threatContent == null) {
					threatContent = new MapDBThreatStore();
				}
			}
		}
		return threatContent;
	}

	private MapDBThreatStore() {
		createOrOpenMapdb();
	}

	private void createOrOpenMapdb() {
		mapDB = MapDB.getInstance();
	}

	private boolean isMapDbClosed() {
		return mapDB == null || mapDB.isClosed();
	}

	public boolean exists(String treeName) {
		try {
			// On IllegalAccessError the handle is reopened under the lock if it is closed, then
			// the lookup is tried once more; a NullPointerException, as from a null handle, yields
			// false.
			return mapDB.exists(treeName);
		} catch (IllegalAccessError e) {
			commitCompactLockState.set(true);
			commitCompactLock.lock();
			try {
				if (isMapDbClosed()) {
					createOrOpenMapdb();
				}
			} finally {
				commitCompactLock.unlock();
				commitCompactLockState.set(false);
			}
			return mapDB.exists(treeName);
		} catch (NullPointerException e) {
			return false;
		}
	}

	Set<String> getThreatSet(String treeSetName) {
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (isMapDbClosed()) {
				createOrOpenMapdb();
			}
			// createOrOpen returns the existing set of this name or creates an empty one with
			// string elements.
			return mapDB.hashSet(treeSetName).serializer(Serializer.STRING).createOrOpen();
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	NavigableMap<Long, Long> getThreatMap(String treeMapName) {
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (isMapDbClosed()) {
				createOrOpenMapdb();
			}
			// Values are stored outside the tree nodes; keys and values are both serialised as
			// longs.
			return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	NavigableMap<Long, Long> getThreatMapTA1(String treeMapName) {
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (isMapDbClosed()) {
				createOrOpenMapdb();
			}
			return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
		} catch (DBException.VolumeIOError e) {
			// Only a VolumeIOError caused by an IOException with the message Stream Closed is
			// retried: the handle is replaced and the map fetched once more, still under the lock;
			// any other cause is rethrown.
			if (e.getCause() != null && e.getCause() instanceof IOException && "Stream Closed".equals(e.getCause().getMessage())) {
				createOrOpenMapdb();
				return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
			} else {
				throw e;
			}
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	NavigableMap<String, String> getThreatMapTA(String treeMapName) {
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (isMapDbClosed()) {
				createOrOpenMapdb();
			}
			// Same recovery as getThreatMapTA1, but with string keys and values.
			return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.STRING).valueSerializer(Serializer.STRING).createOrOpen();
		} catch (DBException.VolumeIOError e) {
			if (e.getCause() != null && e.getCause() instanceof IOException && "Stream Closed".equals(e.getCause().getMessage())) {
				createOrOpenMapdb();
				return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.STRING).valueSerializer(Serializer.STRING).createOrOpen();
			} else {
				throw e;
			}
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	public void commitMapDBStore() {
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (mapDB != null) {
				mapDB.commit();
			} else {
				logger.log(Level.INFO, "Trying to commit null mapdb");
			}
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	private void commitAndCloseMapDBStore() {
		logger.log(Level.INFO, "Commit and close threatStore, shutdown started");
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (mapDB != null) {
				mapDB.commit();
				// Closed here without reopening; later accessors reopen it through isMapDbClosed.
				mapDB.close();
			} else {
				logger.log(Level.INFO, "Trying to commit and close empty mapdb");
			}
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	public void commitAndCompactMapDBStore() {
		commitCompactLockState.set(true);
		commitCompactLock.lock();
		try {
			if (mapDB != null) {
				// MapDBUtil commits and closes this handle, so mapDB stays closed until the next
				// accessor reopens it.
				MapDBUtil.commitAndCompactMapDBStore(mapDB, ThreatConfigInfo.getThreatStorePath());
			} else {
				logger.log(Level.INFO, "Trying to close empty mapdb");
			}
		} finally {
			commitCompactLock.unlock();
			commitCompactLockState.set(false);
		}
	}

	public void incrementClearedEntries(int size) {
		clearedEntries.addAndGet(size);
	}

	public void incrementClearedEntries() {
		clearedEntries.incrementAndGet();
	}

	public long getClearedEntries() {
		return clearedEntries.get();
	}

	public void resetClearedEntries() {
		// Called by MapDBCompactHandler after each compaction attempt so counting restarts from
		// zero.
		clearedEntries.getAndSet(0);
	}

	public boolean tryCommitCompactLock() {
		// True when no caller has flagged itself inside a locked section; this never blocks or
		// takes the lock.
		return !commitCompactLockState.get();
	}
}
