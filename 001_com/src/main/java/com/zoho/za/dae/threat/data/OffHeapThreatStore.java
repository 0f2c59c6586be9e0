/*
 * Backs the threat store with MapDB structures from the shared instance. These are long-to-long
 * tree maps with values kept outside nodes, and string hash sets, each created or opened by name
 * under the shared MapDB lock. It counts single removals and flags server tree removals. At commit
 * it applies the same compaction rule as the off-heap data store. Unlike that store, the
 * constructor doesn't open anything; each accessor rebinds mapDB first.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.config.ThreatConfigInfo;

import java.io.File;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.Serializer;

public class OffHeapThreatStore extends AbstractThreatStore<String, Long>
{
	private static final Logger LOGGER = Logger.getLogger(OffHeapThreatStore.class.getName());
	private DB mapDB;

	public OffHeapThreatStore()
	{
		// No open happens here, so mapDB stays null until an accessor calls onOpenLocked.
		// onCommitLocked handles that null case by logging.
		isLockRequired = true;
	}
	
	@Override
	public boolean existsLocked(String treeName)
	{
		onOpenLocked(true);

		MapDB.acquireLock();
		try
		{
			// The inherited check runs first. If it is false, MapDB is asked whether a structure
			// of that name exists, so a name known only to the MapDB file still counts.
			return super.existsLocked(treeName) || (mapDB.exists(treeName));
		}
		finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	public boolean isOpenLocked()
	{
		return mapDB!=null && !mapDB.isClosed();
	}

	@Override
	public NavigableMap<Long, Long> getMapLocked(String treeName)
	{
		onOpenLocked(true);

		MapDB.acquireLock();
		try
		{
			// Both key and value are Long, matching the key-to-key entries of TreeRangeMap.
			// valuesOutsideNodesEnable has MapDB store values apart from the tree nodes.
			return mapDB.treeMap(treeName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
		}
		finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	public Set<String> getSetLocked(String treeName)
	{
		onOpenLocked(true);

		MapDB.acquireLock();
		try
		{
			// Sets use a hash set with STRING elements, opened or created under the same lock as
			// the maps.
			return mapDB.hashSet(treeName).serializer(Serializer.STRING).createOrOpen();
		}
		finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	public void onOpenLocked(boolean create)
	{
		mapDB = MapDB.getInstance();
	}

	/**
	 * Set by onRemoveTreeLocked and read in onCommitLocked as a compaction trigger.
	 */
	private final AtomicBoolean isServerDeleted = new AtomicBoolean(false);
	
	@Override
	public void onRemoveTreeLocked()
	{
		isServerDeleted.set(true);
	}
	
	@Override
	public void onAdd()
	{

	}

	@Override
	public void onPut()
	{

	}
	
	/**
	 * Counts removals one at a time through onRemovedLocked, unlike the data store, which adds
	 * whole tree sizes.
	 */
	private final AtomicLong clearedEntries = new AtomicLong(0);
	
	@Override
	public void onRemovedLocked()
	{
		clearedEntries.incrementAndGet();
	}
	
	@Override
	public void onCommitLocked()
	{
		if(mapDB != null)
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

		// An interrupt ends the commit before compaction and keeps the counters. Checking the flag
		// also clears it.
		if(Thread.interrupted())
		{
			return;
		}

		File f = new File(ThreatConfigInfo.getThreatStorePath());
		boolean isCompactApproved = false;
		
		if(!f.exists())
		{
			LOGGER.log(Level.INFO,"ThreatManagement Compact request rejected, File not found");
		}
		else if(isServerDeleted.get())
		{
			isCompactApproved = true;
			LOGGER.log(Level.INFO, "ThreatManagement Compact process request approved, server deleted");
		}
		else if(ThreatConfigInfo.getDefaultMapdbCompactMinRemovedEntries()<clearedEntries.get())
		{
			isCompactApproved = true;
			LOGGER.log(Level.INFO, "Compact request approved, filelength {0}, clearedentries {1}", new Object[]{ f.length(),clearedEntries.get()} );
		}
		else
		{
			LOGGER.log(Level.INFO,"Compact request rejected - No valid condition found");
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

		if (MapDB.checkAndResolveCorptn())
		{
			LOGGER.log(Level.INFO, "ThreatManagement Compact process successful, timeTaken: {0}", (System.currentTimeMillis() - startTime));
		}
		else
		{
			LOGGER.log(Level.INFO, "ThreatManagement Compact process failed, timeTaken: {0}", (System.currentTimeMillis() - startTime));
		}
		
		// Reset after every attempt, including a failed compaction or a null mapDB.
		clearedEntries.getAndSet(0L);
		isServerDeleted.set(false);
	}

	@Override
	public void onCloseLocked()
	{
	}

	@Override
	public void onAddWhitelistingSource()
	{

	}

	@Override
	public void onRemoveWhitelistingSource()
	{

	}
	
	@Override
	void unloadLocked() {}

	@Override
	public void onPersist()
	{
		
	}
}
