/*
 * Caches named NavigableMap trees of ThreatSourceData, keyed by IP number or URL hash, on top of a
 * storage backend that subclasses supply through the abstract *Locked hooks. It also keeps one
 * process-wide instance chosen by configuration. While isLockRequired is true, each public wrapper
 * raises a busy flag, takes one reentrant lock and calls its *Locked counterpart, so reads,
 * commits and closes run one at a time. Lookups load a tree into the cache on first use. An
 * IllegalAccessError, or a NullPointerException for score and category reads, triggers an uncached
 * reload and one retry. Construction starts a periodic commit-and-persist task and a shutdown
 * hook.
 */
package com.zoho.za.dae.threat.data;

import com.manageengine.ads.fw.common.util.ObjectFactory;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.util.ThreatUtil;

import java.util.HashMap;
import java.util.NavigableMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles tasks such as scheduling compaction task
 */
abstract class AbstractDataStore implements DataStore {

	private static final Logger LOGGER = Logger.getLogger(AbstractDataStore.class.getName());
	/**
	 * Cache of loaded trees by tree name; wrappers reach it under the lock when locking is on, but
	 * getStats reads it directly.
	 */
	private final HashMap<String, NavigableMap<?, ?>> trees = new HashMap<>();
	/**
	 * Shared instance set by getDataStore; volatile so the unsynchronized first check in the
	 * double-checked creation sees a fully constructed object.
	 */
	private static volatile DataStore dataStore;
	/**
	 * Static switch read by every wrapper: when false no lock is taken, the *Locked methods run
	 * directly and isLocked always reports false; being static, it applies to all instances at
	 * once.
	 */
	protected static boolean isLockRequired = true;

	public AbstractDataStore() {
		// Single-thread scheduler, so runs of the periodic task never overlap; every construction
		// creates its own scheduler and registers its own shutdown hook.
		ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1) {
			protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
				super.beforeExecute(paramThread, paramRunnable);
				// Renames the worker before every run so the periodic task's thread carries a
				// fixed name in thread dumps and logs.
				paramThread.setName("threatmanagement[scheduler]");
			}
		};
		// The first delay and the pause between runs both come from the configured compaction
		// period in milliseconds; fixed delay counts from the end of one run to the start of the
		// next.
		SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
			// Exceptions are caught because scheduleWithFixedDelay suppresses all later runs once
			// a run throws; within a run, commit always precedes persist.
			try {
				onCommit();
				onPersist();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in scheduled DataStore commit. Info: " + e.getMessage());
			}
		}, ThreatConfigInfo.getDefaultMapdbCompactTimeperiod(), ThreatConfigInfo.getDefaultMapdbCompactTimeperiod(), TimeUnit.MILLISECONDS);
		// On JVM exit pending changes are committed before the backend is closed; there is no
		// try/catch here, so an exception from onCommit ends the hook thread and onClose is
		// skipped.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			LOGGER.log(Level.INFO, "Shutdown hook received by DataStore");
			onCommit();
			onClose();
			LOGGER.log(Level.INFO, "DataStore Shutdown hook processing completed");
		}));
	}

	/**
	 * Creates DataStore object from provided class name if needed
	 * @param createNew Optional, To determine if new instance should be created or not.
	 * @return DataStore object(Singleton)
	 */
	public static DataStore getDataStore(boolean... createNew) {
		// Example: getDataStore() passes an empty array, so an instance is created only when none
		// exists; getDataStore(true) builds and publishes a new instance on every call.
		if (dataStore == null || createNew.length > 0 && createNew[0]) {
			synchronized (AbstractThreatStore.class) {
				// Second check inside the monitor stops two threads that both saw null from each
				// creating an instance.
				if (dataStore == null || createNew.length > 0 && createNew[0]) {
					try {
						// The implementation class name is looked up under the key
						// threat.data_class and instantiated through its no-argument constructor,
						// which also starts that instance's scheduler.
						dataStore = (DataStore) Class.forName(ObjectFactory.getImplClass("threat.data_class")).newInstance();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception when creating DataStore object. Info: " + e.getMessage());
						// On failure null is returned, but the field keeps any earlier instance,
						// so a later call without createNew still returns that one.
						return null;
					}
				}
			}
		}
		return dataStore;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final ThreatSourceData getThreatData(Long ip) {
		if (isLockRequired) {
			// The flag is raised before waiting on the lock, so isLocked reports true while a
			// caller is queued as well as while it holds the lock.
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getThreatDataLocked(ip);
			} catch (IllegalAccessError error) {
				// The IP tree is reloaded from the backend bypassing the cache and the lookup
				// retried once, still under the held lock; a second failure propagates to the
				// caller.
				getTree(ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP), false);
				return getThreatDataLocked(ip);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getThreatDataLocked(ip);
	}

	@SuppressWarnings("unchecked")
	public ThreatSourceData getThreatDataLocked(Long ip) {
		// cache=true reuses an already loaded tree and otherwise loads and stores it; the tree
		// name is built from the provider id and the IP full version, so changing either points
		// lookups at a different tree.
		NavigableMap<Long, ThreatSourceData> ipThreatInfos = (NavigableMap<Long, ThreatSourceData>) getTree(ThreatStore.
				getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP), true);
		if (ipThreatInfos != null) {
			// Returns null both when the tree cannot be loaded and when the IP has no entry.
			return ipThreatInfos.get(ip);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final ThreatSourceData getThreatData(String urlHash) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getThreatDataLocked(urlHash);
			} catch (IllegalAccessError error) {
				// Same reload-and-retry-once as the IP lookup, applied to the URL tree.
				getTree(ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.urlFullVersion, MapName.URL), false);
				return getThreatDataLocked(urlHash);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getThreatDataLocked(urlHash);
	}

	@SuppressWarnings("unchecked")
	public ThreatSourceData getThreatDataLocked(String urlHash) {
		NavigableMap<String, ThreatSourceData> urlThreatInfos = (NavigableMap<String, ThreatSourceData>) getTree(ThreatStore.
				getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.urlFullVersion, MapName.URL), true);
		if (urlThreatInfos != null) {
			return urlThreatInfos.get(urlHash);
		}
		return null;
	}

	/**
	 * A caller that already holds the lock re-enters it here, since ReentrantLock counts holds per
	 * thread.
	 */
	public NavigableMap<?, ?> getTree(String treeName, boolean cache) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getTreeLocked(treeName, cache);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getTreeLocked(treeName, cache);
	}

	protected NavigableMap<?, ?> getTreeLocked(String treeName, boolean cache) {
		try {
			// With cache false or no entry, the abstract loader runs and its result replaces the
			// entry; if the loader returns null, HashMap.compute removes the mapping and null is
			// returned, so the next call tries to load again.
			return trees.compute(treeName, (tN, value) -> {
				if (cache && value != null) {
					return value;
				} else {
					return getTreeLocked(tN);
				}
			});
		} catch (NullPointerException nullPointerException) {
			// A NullPointerException raised while loading becomes a null result instead of an
			// exception.
			return null;
		}
	}

	protected HashMap<String, NavigableMap<?, ?>> getTrees() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getTreesLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getTreesLocked();
	}

	protected HashMap<String, NavigableMap<?, ?>> getTreesLocked() {
		try {
			// Returns the live cache map itself, so a caller's changes to it alter what later
			// lookups see, and it keeps changing after the lock is released.
			return trees;
		} catch (NullPointerException nullPointerException) {
			return null;
		}
	}

	/**
	 * Backend hook that loads or opens the named tree; it runs inside HashMap.compute, so it must
	 * not modify the trees map itself.
	 */
	protected abstract NavigableMap<?, ThreatSourceData> getTreeLocked(String treeName);

	@Override
	public final boolean exists(String treeName) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return existsLocked(treeName);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return existsLocked(treeName);
	}

	protected boolean existsLocked(String treeName) {
		// Reports only trees already loaded into the cache, not trees the backend holds but this
		// instance never loaded.
		return trees.containsKey(treeName);
	}

	@Override
	public String getStats() {
		JSONObject stats = new JSONObject();
		// Reads the cache without taking the lock; the result maps each cached tree name to its
		// entry count, so two trees holding 3 and 0 entries give two keys with values 3 and 0.
		trees.keySet().forEach(tree -> {
			try {
				stats.put(tree, trees.get(tree).size());
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception when getting stats for " + tree + ". Info: " + e.getMessage());
			} catch (IllegalAccessError e) {
				// A tree that throws IllegalAccessError on size is reloaded uncached, and the
				// fresh tree's size is recorded instead.
				stats.put(tree, getTree(tree, false).size());
			}

		});
		return stats.toString();
	}

	@Override
	public final boolean isOpen() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return isOpenLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return isOpenLocked();
	}

	protected abstract boolean isOpenLocked();

	@Override
	public final void onOpen(boolean create) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onOpenLocked(create);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onOpenLocked(create);
		}
	}

	protected abstract void onOpenLocked(boolean create);

	@Override
	public final void removeTree(String treeName) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				removeTreeLocked(treeName);
				// onRemoveTree runs after the removal within the same lock hold; its own wrapper
				// re-enters the lock rather than blocking.
				onRemoveTree();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			removeTreeLocked(treeName);
			onRemoveTree();
		}
	}

	protected abstract void removeTreeLocked(String treeName);

	@Override
	public final void onCommit() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onCommitLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onCommitLocked();
		}
	}

	protected abstract void onCommitLocked();

	@Override
	public final void onClose() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onCloseLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onCloseLocked();
		}
	}

	protected abstract void onCloseLocked();

	@Override
	public boolean isLocked() {
		// True only when locking is enabled and a caller has raised the busy flag.
		return isLockRequired && (boolean) commitLockTryOptimisation.get();
	}

	@Override
	public final void onRemoveTree() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onRemoveTreeLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onRemoveTreeLocked();
		}
	}

	protected abstract void onRemoveTreeLocked();

	/**
	 * One lock per instance guards the cache and the backend hooks; it must be reentrant because
	 * wrappers call other wrappers, such as getTree and onRemoveTree, while holding it.
	 */
	private final ReentrantLock commitLock = new ReentrantLock();
	/**
	 * Busy flag read by isLocked; each wrapper sets it just before acquiring the lock and clears
	 * it after releasing it.
	 */
	private final AtomicBoolean commitLockTryOptimisation = new AtomicBoolean(false);

	@SuppressWarnings("unchecked")
	@Override
	public Long getScore(Long ip) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getScoreLocked(ip);
			} catch (NullPointerException | IllegalAccessError e) {
				getTree(ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP), false);
				return getScoreLocked(ip);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getScoreLocked(ip);
	}

	@SuppressWarnings("unchecked")
	public Long getScoreLocked(Long ip) {
		Long reputation = null;
		String treeName = ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP);
		// Loads inline through compute instead of getTree, and always reuses a cached tree; a null
		// load result leaves no entry and yields a null score.
		NavigableMap<Long, ThreatSourceData> ipThreatInfos = (NavigableMap<Long, ThreatSourceData>) trees.compute(treeName,
				(key, value) -> value != null ? value : getTreeLocked(treeName));
		if (ipThreatInfos != null) {
			ThreatSourceData ipThreatData = ipThreatInfos.get(ip);
			// Null when the IP is absent; otherwise the stored reputation, which may itself be
			// null.
			reputation = ipThreatData != null  ? ipThreatData.reputation : null;
		}
		return reputation;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONArray getCategories(Long ip) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getCategoriesLocked(ip);
			} catch (NullPointerException | IllegalAccessError e) {
				getTree(ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP), false);
				return getCategoriesLocked(ip);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getCategoriesLocked(ip);
	}

	@SuppressWarnings("unchecked")
	public JSONArray getCategoriesLocked(Long ip) {
		JSONArray categories = null;
		String treeName = ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP);
		NavigableMap<Long, ThreatSourceData> ipThreatInfos = (NavigableMap<Long, ThreatSourceData>) trees.compute(treeName,
				(key, value) -> value != null ? value : getTreeLocked(treeName));
		if (ipThreatInfos != null) {
			ThreatSourceData ipThreatData = ipThreatInfos.get(ip);
			categories = ipThreatData != null ? ipThreatData.categories : null;
		}
		return categories;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long getScore(String urlHash) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getScoreLocked(urlHash);
			} catch (NullPointerException | IllegalAccessError e) {
				// URL score and category reads follow the same reload-and-retry-once rule against
				// the URL tree.
				getTree(ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.urlFullVersion, MapName.URL), false);
				return getScoreLocked(urlHash);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getScoreLocked(urlHash);
	}

	@SuppressWarnings("unchecked")
	public Long getScoreLocked(String urlHash) {
		Long reputation = null;
		String treeName = ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.urlFullVersion, MapName.URL);
		NavigableMap<String, ThreatSourceData> urlThreatInfos = (NavigableMap<String, ThreatSourceData>) trees.compute(treeName,
				(key, value) -> value != null ? value : getTreeLocked(treeName));
		if (urlThreatInfos != null) {
			ThreatSourceData urlThreatData = urlThreatInfos.get(urlHash);
			reputation = urlThreatData != null ? urlThreatData.reputation : null;
		}
		return reputation;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONArray getCategories(String urlHash) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return getCategoriesLocked(urlHash);
			} catch (NullPointerException | IllegalAccessError e) {
				getTree(ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.urlFullVersion, MapName.URL), false);
				return getCategoriesLocked(urlHash);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		}
		return getCategoriesLocked(urlHash);
	}

	@SuppressWarnings("unchecked")
	public JSONArray getCategoriesLocked(String urlHash) {
		JSONArray categories = null;
		String treeName = ThreatStore.getThreatAnalyticsTreeName(ThreatUtil.providerId, ThreatUtil.urlFullVersion, MapName.URL);
		NavigableMap<String, ThreatSourceData> urlThreatInfos = (NavigableMap<String, ThreatSourceData>) trees.compute(treeName,
				(key, value) -> value != null ? value : getTreeLocked(treeName));
		if (urlThreatInfos != null) {
			ThreatSourceData urlThreatData = urlThreatInfos.get(urlHash);
			categories = urlThreatData != null ? urlThreatData.categories : null;
		}
		return categories;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void put(String treeName, Long ip, ThreatSourceData threatSourceData) {
		try {
			putSafe(treeName, ip, threatSourceData);
		} catch (IllegalAccessError e) {
			// An IllegalAccessError reloads the target tree uncached and retries the put once.
			getTree(treeName, false);
			putSafe(treeName, ip, threatSourceData);
		} catch (Error | Exception e) {
			// For any other failure, the store is reopened with create=true and the put retried
			// once, but only when the backend reports it is closed; if it is open, the exception
			// is dropped, nothing is stored and nothing is thrown.
			if (!isOpen()) {
				onOpen(true);
				putSafe(treeName, ip, threatSourceData);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void putSafe(String treeName, Long ip, ThreatSourceData threatSourceData) {
		NavigableMap<Long, ThreatSourceData> ipTree = (NavigableMap<Long, ThreatSourceData>) getTree(treeName, true);
		// If the tree cannot be loaded, getTree returns null and this line throws
		// NullPointerException, which put handles through its reopen branch.
		ipTree.put(ip, threatSourceData);
		// putSafe takes the lock only inside getTree, so the map write and this onPut call run
		// after the lock has been released.
		onPut();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void put(String treeName, String url, ThreatSourceData threatSourceData) {
		try {
			putSafe(treeName, url, threatSourceData);
		} catch (IllegalAccessError e) {
			getTree(treeName, false);
			putSafe(treeName, url, threatSourceData);
		} catch (Error | Exception e) {
			if (!isOpen()) {
				onOpen(true);
				putSafe(treeName, url, threatSourceData);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void putSafe(String treeName, String url, ThreatSourceData threatSourceData) {
		NavigableMap<String, ThreatSourceData> urlTree = (NavigableMap<String, ThreatSourceData>) getTree(treeName, true);
		// Same flow as the IP variant: cached tree lookup, write, then the onPut hook.
		urlTree.put(url, threatSourceData);
		onPut();
	}

	protected abstract void onPut();

	@Override
	public final void unload() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				unloadLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			unloadLocked();
		}
	}

	/**
	 * Package-private hook, so only implementations in this package can supply the unload step
	 * that the final unload wrapper runs.
	 */
	abstract void unloadLocked();
}
