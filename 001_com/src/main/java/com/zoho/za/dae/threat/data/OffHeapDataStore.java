/*
 * Keeps threat source data in MapDB tree maps taken from the shared MapDB instance, and opens each
 * map under the shared MapDB lock. Trees whose name contains "IP" use long keys, all others use
 * string keys, and values go through ThreatSourceDataSerializer. Clearing a tree adds its size to
 * a counter, and removing a server's trees sets a flag. onCommitLocked commits, then compacts the
 * store file when the flag is set or the counter is above the configured minimum. It resets both
 * after any compaction attempt.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.config.ThreatConfigInfo;

import java.io.File;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.Serializer;

public class OffHeapDataStore extends AbstractDataStore
{
	private static final Logger LOGGER = Logger.getLogger(OffHeapDataStore.class.getName());
	/**
	 * Set by onRemoveTreeLocked and read by onCommitLocked as one of the two compaction triggers;
	 * reset after each compaction attempt.
	 */
	private final AtomicBoolean isServerDeleted = new AtomicBoolean(false);
	/**
	 * Entries cleared by removeTreeLocked since the last compaction attempt, compared against the
	 * configured minimum in onCommitLocked.
	 */
	private final AtomicInteger clearedEntries = new AtomicInteger(0);
	private DB mapDB;
	public OffHeapDataStore()
	{
		// Sets the inherited lock flag and opens at construction, so mapDB is bound before the
		// first tree lookup.
		isLockRequired = true;
		onOpen(true);
	}

	@Override
	protected NavigableMap<?, ThreatSourceData> getTreeLocked(String treeName)
	{
		// Rebinds mapDB to whatever MapDB.getInstance() returns at each lookup, rather than
		// keeping the instance from construction.
		onOpenLocked(true);

		MapDB.acquireLock();
		try
		{
			// The key serializer is chosen by the tree name: a name containing "IP" gets LONG keys
			// and every other name gets STRING keys. createOrOpen returns the existing tree of
			// that name or creates it.
			if(treeName.contains("IP"))
			{
				return mapDB.treeMap(treeName).keySerializer(Serializer.LONG)
						.valueSerializer(new ThreatSourceDataSerializer())
						.createOrOpen();
			}

			return mapDB.treeMap(treeName).keySerializer(Serializer.STRING)
					.valueSerializer(new ThreatSourceDataSerializer())
					.createOrOpen();

		}
		finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	protected boolean isOpenLocked()
	{
		return mapDB!=null && !mapDB.isClosed();
	}

	@Override
	protected void onOpenLocked(boolean create)
	{
		mapDB = MapDB.getInstance();
	}

	@Override
	protected void onCloseLocked()
	{
		
	}

	@Override
	protected void removeTreeLocked(String treeName)
	{
		// The size is read before the clear, so clearing a tree of 500 entries adds 500 toward the
		// compaction threshold.
		clearedEntries.addAndGet(getTree(treeName, true).size());
		// computeIfPresent clears the stored map, and returning null drops its entry from the
		// trees map. An absent name leaves the map unchanged.
		getTreesLocked().computeIfPresent(treeName, (k, v) -> {v.clear();return null;});
	}
	
	@Override
	protected void onRemoveTreeLocked()
	{
		isServerDeleted.set(true);
	}
	
	@Override
	protected void onCommitLocked()
	{
		if (mapDB != null)
		{
			MapDB.acquireLock();
			try
			{
				mapDB.commit();
			}
			finally
			{
				MapDB.releaseLock();
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "Trying to commit null mapdb");
		}
		// Thread.interrupted() also clears the interrupt flag. An interrupted commit skips
		// compaction and keeps both counters, so the next commit evaluates them again.
		if (Thread.interrupted())
		{
			return;
		}

		File f = new File(ThreatConfigInfo.getThreatStorePath());
		boolean isCompactApproved = false;

		// A missing store file rejects compaction even when the server-deleted flag is set. The
		// threshold test is strict: with a minimum of 1000, exactly 1000 cleared entries are
		// rejected and 1001 are approved.
		if (!f.exists())
		{
			LOGGER.log(Level.INFO, "ThreatManagement Compact request rejected, File not found");
		}
		else if(isServerDeleted.get())
		{
			isCompactApproved = true;
			LOGGER.log(Level.INFO, "ThreatManagement Compact process request approved, server deleted");
		}
		else if (ThreatConfigInfo.getDefaultMapdbCompactMinRemovedEntries() < clearedEntries.get())
		{
			isCompactApproved = true;
			LOGGER.log(Level.INFO, "Compact request approved, filelength {0}, clearedentries {1}", new Object[] { f.length(), clearedEntries.get() });
		}
		else
		{
			LOGGER.log(Level.INFO, "Compact request rejected - No valid condition found");
		}

		if(!isCompactApproved)
		{
			return;
		}

		long startTime = System.currentTimeMillis();

		if (mapDB != null)
		{
			MapDB.acquireLock();
			try
			{
				// Compaction runs under the same shared lock as commit and tree access.
				MapDBUtil.commitAndCompactMapDBStore(mapDB, ThreatConfigInfo.getThreatStorePath());
			}
			finally
			{
				MapDB.releaseLock();
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "Trying to close empty mapdb");
		}
		// The result of checkAndResolveCorptn alone decides which outcome is logged, with the
		// elapsed milliseconds since startTime.
		if (MapDB.checkAndResolveCorptn())
		{
			LOGGER.log(Level.INFO, "ThreatManagement Compact process successful, timeTaken: {0}", (System.currentTimeMillis() - startTime));
		}
		else
		{
			LOGGER.log(Level.INFO, "ThreatManagement Compact process failed, timeTaken: {0}", (System.currentTimeMillis() - startTime));
		}

		// Both triggers reset whether compaction succeeded, failed or was skipped for a null
		// mapDB.
		isServerDeleted.set(false);
		clearedEntries.getAndSet(0);
	}
	
	@Override
	protected void onPut()
	{
		
	}

	@Override
	public void onPersist()
	{
		
	}

	@Override
	void unloadLocked() {

	}
}
