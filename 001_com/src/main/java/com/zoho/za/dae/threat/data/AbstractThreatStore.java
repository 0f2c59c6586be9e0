/*
 * Provides the shared locking, caching and error-recovery layer for a threat store whose backend
 * is supplied by subclasses through the abstract *Locked methods. Named range maps (range start
 * key to range end value) and named sets are loaded on demand and held in two in-memory caches.
 * Most public operations either run their *Locked counterpart under one ReentrantLock or, for the
 * data operations, retry after reloading the structure or reopening a closed store. Whitelisting
 * builds on these: CIDR entries are IPv4 start-end ranges kept in a map with containment checks,
 * and other sources are plain set members. Construction opens the store, starts a background
 * commit-and-persist loop and registers a shutdown hook, and a static accessor keeps one
 * reflectively created instance.
 */
package com.zoho.za.dae.threat.data;

import com.manageengine.ads.fw.common.util.ObjectFactory;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.za.dae.threat.util.ThreatUtil;
import com.zoho.za.dae.utils.SubnetUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DBException;

/**
 * K must be Comparable so maps can be searched with floor and head views. The CIDR whitelist
 * methods also cast K to Long, so those paths only work when K is Long, as in the type that
 * getThreatStore returns.
 */
public abstract class AbstractThreatStore<E, K extends Comparable<K>> implements ThreatStore<E, K, K>, WhitelistingStore<E, K, K> {

    /**
     * Single lock shared by every wrapper method, the scheduled commit and the shutdown hook. When
     * isLockRequired is true, backend calls from all of these run one at a time.
     */
    private final ReentrantLock commitLock = new ReentrantLock();
    /**
     * Set just before a wrapper asks for commitLock and cleared after it releases it. This lets
     * isLocked report a lock-guarded call in progress without touching the lock itself.
     */
    private final AtomicBoolean commitLockTryOptimisation = new AtomicBoolean(false);
    private static final Logger LOGGER = Logger.getLogger(AbstractThreatStore.class.getName());
    /**
     * Static and shared by every instance. When false, each wrapper calls its *Locked method
     * directly with no locking and without touching the flag.
     */
    protected static boolean isLockRequired = true;

    public AbstractThreatStore() {
        // Runs in the base constructor, so a subclass's onOpenLocked executes before that
        // subclass's own field initializers and constructor body. The argument passes
        // keepDataOnRestart as true.
        onOpen(true);

        // A single worker thread means one commit-and-persist cycle never overlaps the next.
        // beforeExecute renames the worker before each run so it can be told apart in thread dumps
        // and logs.
        ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1) {
            protected void beforeExecute(Thread t, Runnable r)
            {
                super.beforeExecute( t, r );
                t.setName( "threatmanagement[scheduler]" );
            }
        };

        // Runs first with no initial delay, then waits the configured period in milliseconds.
        // Because this is scheduleWithFixedDelay, the wait is measured from the end of each run,
        // so a slow commit pushes later runs back rather than stacking them.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
            try {
                onCommit();
                onPersist();
            } catch (Exception e) {
                // This catch keeps the loop alive. An exception escaping a task scheduled with
                // scheduleWithFixedDelay cancels all later runs, so one failed commit would
                // otherwise stop periodic commits for good. Errors are not caught here.
                LOGGER.log(Level.SEVERE, "Exception in scheduled ThreatStore commit. Info: " + e.getMessage());
            }
        }, 0, ThreatConfigInfo.getDefaultMapdbCompactTimeperiod(), TimeUnit.MILLISECONDS);

        // commit & close on JVM shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutdown hook received by ThreatStore");
            // Commit runs before close so pending changes reach the backend first. Both go through
            // commitLock when locking is on, so they cannot interleave with a scheduled commit
            // still running on the scheduler thread.
            onCommit();
            onClose();
            LOGGER.log(Level.INFO, "ThreatStore Shutdown hook processing completed");
        }));
    }

    /**
     * Process-wide instance returned by getThreatStore. It is volatile so the unsynchronized first
     * null check in the double-checked locking sees a fully constructed object.
     */
    private static volatile ThreatStore threatStore;

    /**
     * Lazily creates the store class named by the threat.store_class implementation key, using its
     * no-arg constructor, which also opens the store and starts its scheduler. Passing true as the
     * first argument forces a new instance even when one exists; further arguments are ignored.
     * Any failure to load or construct returns null and leaves the previously stored instance in
     * the field.
     */
    public static ThreatStore<String, Long, Long> getThreatStore(boolean ...createNew) {
        if(threatStore == null || (createNew.length > 0 && createNew[0]))
        {
            synchronized (AbstractThreatStore.class)
            {
                // Rechecked inside the class lock so two threads that both saw null do not build
                // two stores. With createNew true, each caller that gets here builds its own
                // replacement in turn.
                if(threatStore == null || (createNew.length > 0 && createNew[0]))
                {
                    try {
                        threatStore = (ThreatStore) Class
                                .forName(ObjectFactory.getImplClass("threat.store_class")).newInstance();
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return threatStore;
    }

    /**
     * Reports whether a map or set with this name is currently in the in-memory caches, not
     * whether the backend holds it. A name never loaded through getMap or getSet gives false.
     * Under the lock, a NullPointerException is turned into false.
     */
    @Override
    public final boolean exists(String insightId) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return existsLocked(insightId);
            } catch (NullPointerException e) {
                return false;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return existsLocked(insightId);
    }

    public boolean existsLocked(String insightId) {
        return mapCache.containsKey(insightId) || setCache.containsKey(insightId);
    }

    /**
     * Builds a JSON object that maps each cached map name and set name to its element count. A set
     * sharing a map's name overwrites that entry. If reading a size throws IllegalAccessError, the
     * structure is reloaded with fromCache false and the fresh size is used. The caches are read
     * without taking commitLock.
     */
    @Override
    public String getStats() {
        JSONObject stats = new JSONObject();
        mapCache.forEach((k, v) -> {
            try {
                stats.put(k, v.size());
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Exception when getting stats for mapCache " + k + ". Info: " + ex.getMessage());
            } catch(IllegalAccessError ex) {
                stats.put(k, getMap(k, false).size());
            }
        });
        setCache.forEach((k, v) -> {
            try {
                stats.put(k, v.size());
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Exception when getting stats for setCache" + k + ". Info: " + ex.getMessage());
            } catch(IllegalAccessError ex) {
                stats.put(k, getSet(k, false).size());
            }
        });
        return stats.toString();
    }

    /**
     * Under the lock, a NullPointerException from the backend check is reported as closed (false).
     * With isLockRequired false, the exception propagates instead.
     */
    @Override
    public final boolean isOpen() {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return isOpenLocked();
            } catch (NullPointerException e) {
                return false;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return isOpenLocked();
    }

    /**
     * Reads only the flag and never the lock, so it never blocks. It is always false when
     * isLockRequired is false.
     */
    @Override
    public boolean isLocked() {
        return isLockRequired && commitLockTryOptimisation.get();
    }

    public abstract boolean isOpenLocked();

    // cache solely for loaded trees / maps
    private final HashMap<String, NavigableMap<K, K>> mapCache = new HashMap<>();
    /**
     * Returns the live cache field itself, so subclasses can clear or refill it. Changes made
     * through it are only serialized if the caller already holds commitLock.
     */
    protected HashMap<String, NavigableMap<K, K>> getMapCache() {
        return mapCache;
    }

    /**
     * With fromCache true, the already loaded structure is reused. With false, it is always
     * reloaded from the backend and the cache entry is replaced; the retry paths rely on this to
     * refresh a handle that threw IllegalAccessError.
     */
    @Override
    public final NavigableMap<K, K> getMap(String insightId, boolean fromCache) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getMapLocked(insightId, fromCache);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return getMapLocked(insightId, fromCache);
    }

    /**
     * HashMap.compute stores whatever the lambda returns: the cached value when fromCache is true
     * and one exists, otherwise the backend loader's result. A null from the loader removes the
     * entry, so exists then reports false. Example: getMap("a", true) twice loads once; a later
     * getMap("a", false) loads again and replaces it. A NullPointerException while loading yields
     * null.
     */
    protected final NavigableMap<K, K> getMapLocked(String insightId, boolean fromCache) {
        try {
            return mapCache.compute(insightId, (tN, value) -> fromCache && value != null ? value : getMapLocked(tN));
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Backend loader, called only from the caching overload and so under commitLock when locking
     * is on. Its result becomes the cache entry.
     */
    public abstract NavigableMap<K, K> getMapLocked(String insightId);

    /**
     * Set counterpart of mapCache, filled and refreshed by getSetLocked with the same rules.
     */
    private final HashMap<String, Set<E>> setCache = new HashMap<>();

    protected HashMap<String, Set<E>> getSetCache() {
        return setCache;
    }

    @Override
    public final Set<E> getSet(String insightId, boolean fromCache) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getSetLocked(insightId, fromCache);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return getSetLocked(insightId, fromCache);
    }

    /**
     * Same caching and null rules as getMapLocked, applied to setCache and the set loader.
     */
    protected final Set<E> getSetLocked(String insightId, boolean fromCache) {
        try {
            return setCache.compute(insightId, (tN, value) -> fromCache && value != null ? value : getSetLocked(tN));
        } catch (NullPointerException e) {
            return null;
        }
    }

    public abstract Set<E> getSetLocked(String insightId);

    /**
     * Empties the named map rather than deleting it, then calls onRemoveTree unless a retry
     * throws. A NullPointerException or IllegalAccessError leads to a reload with fromCache false
     * and one more attempt; a DBException during that reload is only logged. Any other throwable
     * is retried only after reopening a closed store, and is otherwise swallowed.
     */
    @Override
    public final void removeTree(String insightId) {
        try {
            removeTreeSafe(insightId);
        } catch (NullPointerException | IllegalAccessError e){
            try {
                getMap(insightId, false);
            } catch(DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info : " + ex.getMessage());
            }
            removeTreeSafe(insightId);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                removeTreeSafe(insightId);
            }
        }
        this.onRemoveTree();
    }

    /**
     * Set counterpart of removeTree, with the same recovery order but reloading through getSet.
     */
    @Override
    public final void removeSTree(String insightId) {
        try {
            removeSTreeSafe(insightId);
        } catch (NullPointerException | IllegalAccessError e){
            try {
                getSet(insightId, false);
            } catch(DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info : " + ex.getMessage());
            }
            removeSTreeSafe(insightId);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                removeSTreeSafe(insightId);
            }
        }
        this.onRemoveTree();
    }

    /**
     * Clears the cached structure in place, so the name stays in mapCache with no entries. A map
     * that could not be loaded (null) is skipped, so clearing an unknown name does nothing.
     */
    public void removeTreeSafe(String insightId) {
        NavigableMap<K, K> treeMap = this.getMap(insightId, true);
        if(treeMap != null) {
            treeMap.clear();
        }
    }

    public void removeSTreeSafe(String insightId) {
        Set<E> treeSet = this.getSet(insightId, true);
        if(treeSet != null) {
            treeSet.clear();
        }
    }

    /**
     * keepDataOnRestart is passed unchanged to the subclass. Every recovery path in this class
     * passes true when it reopens a closed store.
     */
    @Override
    public final void onOpen(boolean keepDataOnRestart) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                onOpenLocked(keepDataOnRestart);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onOpenLocked(keepDataOnRestart);
        }
    }

    public abstract void onOpenLocked(boolean keepDataOnRestart);

    /**
     * Hook run after removeTree or removeSTree has emptied a structure, under the lock when
     * locking is on.
     */
    @Override
    public final void onRemoveTree() {
        if(isLockRequired) {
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

    public abstract void onRemoveTreeLocked();

    /**
     * Lock wrapper for onRemovedLocked. removeS calls it after every set removal attempt.
     */
    @Override
    public final void onRemove() {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                onRemovedLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onRemovedLocked();
        }
    }

    public abstract void onRemovedLocked();

    /**
     * Called by the scheduler before onPersist and by the shutdown hook before onClose. Under the
     * lock, a NullPointerException is swallowed, so a commit on a backend that is gone is skipped
     * without a log entry. With isLockRequired false, the exception propagates.
     */
    @Override
    public final void onCommit() {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                onCommitLocked();
            } catch (NullPointerException e) {
                return;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onCommitLocked();
        }
    }

    public abstract void onCommitLocked();

    /**
     * Same NullPointerException handling as onCommit: swallowed under the lock, propagated without
     * it.
     */
    @Override
    public final void onClose() {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                onCloseLocked();
            } catch (NullPointerException e) {
                return;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onCloseLocked();
        }
    }

    public abstract void onCloseLocked();

    /**
     * Only IllegalAccessError triggers the reload-and-retry path here. A NullPointerException,
     * such as from a map that could not be loaded, falls into the generic catch and is dropped
     * unless the store reports closed.
     */
    @Override
    public final void remove(String insightId, K key) {
        try {
            removeSafe(insightId, key);
        } catch (IllegalAccessError e) {
            try {
                getMap(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            removeSafe(insightId, key);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                removeSafe(insightId, key);
            }
        }
    }

    /**
     * The map must load. If it does not, treeMap is null and remove throws, which the caller's
     * generic catch handles.
     */
    public void removeSafe(String insightId, K key) {
        NavigableMap<K, K> treeMap = this.getMap(insightId, true);
        treeMap.remove(key);
    }

    /**
     * IllegalAccessError leads to a reload with fromCache false and one retry; a DBException from
     * that reload is logged and the retry still runs. Other throwables cause one retry after
     * reopening, but only when isOpen is false. On an open store the write is dropped without
     * logging.
     */
    @Override
    public final void put(String insightId, K key, K value) {
        try {
            putSafe(insightId, key, value);
        }catch (IllegalAccessError e) {
            try {
                getMap(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            putSafe(insightId, key, value);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                putSafe(insightId, key, value);
            }
        }
    }

    /**
     * onPut runs only after the backend put returns, so a write that throws never reaches the
     * subclass hook.
     */
    public void putSafe(String insightId, K key, K value) {
        NavigableMap<K, K> treeMap = this.getMap(insightId, true);
        treeMap.put(key, value);
        this.onPut();
    }

    /**
     * Returns false when the lookup fails on a store that is still open.
     */
    @Override
    public final boolean isOverlapped(String insightId, K value) {
        try {
            return isOverlappedSafe(insightId, value);
        } catch (IllegalAccessError e) {
            try {
                getMap(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            return isOverlappedSafe(insightId, value);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                return isOverlappedSafe(insightId, value);
            }
            return false;
        }
    }

    /**
     * Scans every range whose start is at or below value and reports whether any of them ends at
     * or after value. Example with {10→20, 30→40}: value 35 sees both entries and 35 ≤ 40 gives
     * true. Value 25 sees only 10→20, and 25 > 20 gives false. Cost grows with the number of
     * earlier starts.
     */
    public boolean isOverlappedSafe(String insightId, K value) {
        NavigableMap<K, K> treeMap = this.getMap(insightId, true);
        for (K rangeEnd : treeMap.headMap(value, true).values()) {
            if (value.compareTo(rangeEnd) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the lookup fails on a store that is still open.
     */
    @Override
    public final Map.Entry<K, K> floorEntry(String insightId, K value) {
        try {
            return floorEntrySafe(insightId, value);
        } catch (IllegalAccessError e) {
            try {
                getMap(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            return floorEntrySafe(insightId, value);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                return floorEntrySafe(insightId, value);
            }
            return null;
        }
    }

    /**
     * Checks only the range with the greatest start at or below value. Example with {10→20,
     * 30→40}: value 15 returns 10→20, while value 25 finds 10→20 but 25 > 20, so it returns null.
     * When no start is at or below value, floorEntry is null and getKey throws
     * NullPointerException, which floorEntry turns into null on an open store.
     */
    public Map.Entry<K, K> floorEntrySafe(String insightId, K value) {
        NavigableMap<K, K> treeMap = getMap(insightId, true);
        Map.Entry<K, K> floorEntry = treeMap.floorEntry(value);
        if(floorEntry.getKey() != null && value.compareTo(floorEntry.getValue()) <= 0) {
            return floorEntry;
        }
        return null;
    }

    /**
     * Set counterpart of put, reloading through getSet on IllegalAccessError.
     */
    @Override
    public final void add(String insightId, E value) {
        try {
            addSafe(insightId, value);
        } catch (IllegalAccessError e) {
            try {
                getSet(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info: " + ex.getMessage());
            }
            addSafe(insightId, value);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                addSafe(insightId, value);
            }
        }
    }

    /**
     * onAdd runs even when the value was already present, because the boolean result of add is not
     * checked.
     */
    public void addSafe(String insightId, E value) {
        Set<E> treeSet = this.getSet(insightId, true);
        treeSet.add(value);
        this.onAdd();
    }

    public abstract void onAdd();
    public abstract void onPut();

    /**
     * onRemove is called after the attempt whether or not the removal or its retry succeeded.
     */
    @Override
    public final void removeS(String insightId, E key) {
        try {
            removeSSafe(insightId, key);
        } catch (IllegalAccessError e) {
            try {
                getSet(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info: " + ex.getMessage());
            }
            removeSSafe(insightId, key);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                removeSSafe(insightId, key);
            }
        }
        this.onRemove();
    }

    /**
     * Calls onRemovedLocked directly, without the lock wrapper. Because removeS then calls
     * onRemove, one successful removeS reaches onRemovedLocked twice.
     */
    public void removeSSafe(String insightId, E key) {
        Set<E> treeSet = this.getSet(insightId, true);
        treeSet.remove(key);
        this.onRemovedLocked();
    }

    /**
     * Called after a whitelist entry is stored or removed through the primary path. The
     * IllegalAccessError fallbacks in the remove method do not call onRemoveWhitelistingSource.
     */
    public abstract void onAddWhitelistingSource();
    public abstract void onRemoveWhitelistingSource();

    /**
     * Returns false when the lookup fails on a store that is still open.
     */
    @Override
    public final boolean contains(String insightId, E value) {
        try {
            return containsSafe(insightId, value);
        } catch (IllegalAccessError e) {
            try {
                getSet(insightId, false);
            } catch (DBException ex) {
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info: " + ex.getMessage());
            }
            return containsSafe(insightId, value);
        } catch (Error | Exception e) {
            if(!isOpen()) {
                onOpen(true);
                return containsSafe(insightId, value);
            }
            return false;
        }
    }

    public boolean containsSafe(String insightId, E value) {
        Set<E> treeSet = this.getSet(insightId, true);
        return treeSet.contains(value);
    }

    @Override
    public boolean isWhitelisted(ThreatSourceValue threatSourceValue, MapName insightKey) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return isWhitelistedLocked(threatSourceValue, insightKey);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return isWhitelistedLocked(threatSourceValue, insightKey);
    }

    /**
     * A null threatValue is never whitelisted. Existence is checked on the singleton from
     * ThreatStore.getThreatStore(), which only sees its caches, so a set never loaded reports
     * false. When the singleton is this instance, its exists call takes commitLock again, which a
     * ReentrantLock allows for the same thread. The fallback reads a fresh set from the singleton.
     */
    public boolean isWhitelistedLocked(ThreatSourceValue threatSourceValue, MapName insightKey) {
        if(threatSourceValue.threatValue != null)
        {
            String insightId = insightKey.toString();
            if (ThreatStore.getThreatStore().exists(insightId)) {
                Set whitelistedSources;
                whitelistedSources = getSet(insightId, true);
                try {
                    return whitelistedSources.contains(threatSourceValue.threatValue);
                } catch (IllegalAccessError e) {
                    whitelistedSources = ThreatStore.getThreatStore().getSet(insightId, false);
                    return whitelistedSources.contains(threatSourceValue.threatValue);
                }
            }
        }
        return false;
    }

    /**
     * addressInt is the numeric address form, matching the Long keys written by
     * mapAddWhitelistedSourceLocked.
     */
    @Override
    public boolean isAddressInWhitelistedSubnetRanges(K addressInt) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return isAddressInWhitelistedSubnetRangesLocked(addressInt);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return isAddressInWhitelistedSubnetRangesLocked(addressInt);
    }

    /**
     * Finds the range with the greatest start at or below the address and checks that the address
     * does not pass its end. Example with {100→200}: 150 gives true, 250 gives false, and 50 has
     * no floor key, so false. Only the nearest start is checked. An IllegalAccessError leads to
     * one check on a freshly loaded map.
     */
    public boolean isAddressInWhitelistedSubnetRangesLocked(K addressInt) {
        String insightId = MapName.WHITELISTED_CIDR.toString();
        if (exists(insightId)) {
            NavigableMap<K, K> whitelistedSubnetRanges;
            whitelistedSubnetRanges = getMap(insightId, true);
            try {
                if (whitelistedSubnetRanges.floorKey(addressInt) == null) return false;
                Long currentFloorKey = (Long) whitelistedSubnetRanges.floorKey(addressInt);
                return currentFloorKey != null && (Long)addressInt <= (Long) whitelistedSubnetRanges.get(currentFloorKey);
            } catch (IllegalAccessError e) {
                whitelistedSubnetRanges = getMap(insightId, false);
                if (whitelistedSubnetRanges.floorKey(addressInt) != null) {
                    Long currentFloorKey = (Long) whitelistedSubnetRanges.floorKey(addressInt);
                    return currentFloorKey != null && (Long)addressInt <= (Long) whitelistedSubnetRanges.get(currentFloorKey);
                }
            }
        }
        return false;
    }

    @Override
    public JSONObject mapAddWhitelistedSource(ThreatSourceValue threatSourceValue, MapName insightKey) throws Exception {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return mapAddWhitelistedSourceLocked(threatSourceValue, insightKey);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }
        return mapAddWhitelistedSourceLocked(threatSourceValue, insightKey);
    }

    /**
     * A null threatValue returns an empty JSON object with no STATUS field. For WHITELISTED_CIDR,
     * ranges go into the map with containment checks against every stored range. Other keys add
     * the raw value to the named set.
     */
    public JSONObject mapAddWhitelistedSourceLocked(ThreatSourceValue threatSourceValue, MapName insightKey) throws Exception {
        JSONObject responseJson = new JSONObject();
        //Checking insightKey
        if(insightKey == MapName.WHITELISTED_CIDR) {
            if (threatSourceValue.threatValue != null) {
                String insightId = insightKey.toString();
                // threatValue must read as "start-end" with two addresses. Without a hyphen,
                // ranges[1] throws ArrayIndexOutOfBoundsException, which propagates to the caller.
                // Each end is converted to its number through a single-host /32 SubnetUtils.
                String[] ranges = threatSourceValue.threatValue.split("-");
                Long startIP = new SubnetUtils(ranges[0].trim() + "/32").toInteger(ranges[0].trim());
                Long endIP = new SubnetUtils(ranges[1].trim() + "/32").toInteger(ranges[1].trim());
                NavigableMap<K, K> whitelistedSubnetRanges;
                whitelistedSubnetRanges = getMap(insightId, true);
                try {
                    StringBuilder overlappedRanges = new StringBuilder();
                    // Example with stored {100→200}. A new range of 120–150 lies inside it, giving
                    // failed with type 1 and nothing stored. A range of 50–250 covers it: 100→200
                    // is passed to ThreatUtil.deleteWhitelistedSources and listed, then 50→250 is
                    // stored with type 2. A range of 150–300 meets neither test and is stored as
                    // success.
                    for (K key : whitelistedSubnetRanges.keySet()) {
                        Long endKeyValue = (Long) whitelistedSubnetRanges.get(key);
                        String startIPRange = IPtoCIDR.long2ip((Long)key);
                        String endIPRange = IPtoCIDR.long2ip(endKeyValue);
                        // Containment by an existing range is tested first, so an identical range
                        // (same start and same end) is rejected as type 1 and not stored again.
                        if ((Long)key <= startIP && endKeyValue >= endIP) {
                            responseJson.put("STATUS", "failed");
                            responseJson.put("OVERLAPPED_RANGES", startIPRange + "-" + endIPRange);
                            responseJson.put("OVERLAP_RANGE_TYPE", 1);
                            return responseJson;
                        }
                        if ((Long)key >= startIP && endKeyValue <= endIP) {
                            ThreatUtil.deleteWhitelistedSources(new ThreatSourceValue(ThreatFeedType.CIDR, startIPRange + "-" + endIPRange));
                            overlappedRanges.append(" " + startIPRange + "-" + endIPRange);
                        }
                    }
                    ((NavigableMap) whitelistedSubnetRanges).put(startIP, endIP);
                    // The new range was already written at this point, so a type 2 response still
                    // means it was stored. Only onAddWhitelistingSource and the success status are
                    // skipped. The listed ranges are space-separated with a leading space.
                    if (overlappedRanges.length() > 0) {
                        responseJson.put("STATUS", "failed");
                        responseJson.put("OVERLAPPED_RANGES", overlappedRanges);
                        responseJson.put("OVERLAP_RANGE_TYPE", 2);
                        return responseJson;
                    }
                    this.onAddWhitelistingSource();
                    responseJson.put("STATUS", "success");
                }catch (IllegalAccessError e) {
                    // Repeats the same checks on a freshly loaded map. getMap with fromCache false
                    // already stores that map in mapCache before the explicit put below.
                    whitelistedSubnetRanges = getMap(insightId, false);
                    StringBuilder overlappedRanges = new StringBuilder();
                    for (K key : whitelistedSubnetRanges.keySet()) {
                        Long endKeyValue = (Long) whitelistedSubnetRanges.get(key);
                        String startIPRange = IPtoCIDR.long2ip((Long)key);
                        String endIPRange = IPtoCIDR.long2ip(endKeyValue);
                        if ((Long)key <= startIP && endKeyValue >= endIP) {
                            responseJson.put("STATUS", "failed");
                            responseJson.put("OVERLAPPED_RANGES", startIPRange + "-" + endIPRange);
                            responseJson.put("OVERLAP_RANGE_TYPE", 1);
                            return responseJson;
                        }
                        if ((Long)key >= startIP && endKeyValue <= endIP) {
                            ThreatUtil.deleteWhitelistedSources(new ThreatSourceValue(ThreatFeedType.CIDR, startIPRange + "-" + endIPRange));
                            overlappedRanges.append(" " + startIPRange + "-" + endIPRange);
                        }
                    }
                    ((NavigableMap) whitelistedSubnetRanges).put(startIP, endIP);
                    mapCache.put(insightId, whitelistedSubnetRanges);
                    if (overlappedRanges.length() > 0) {
                        responseJson.put("STATUS", "failed");
                        responseJson.put("OVERLAPPED_RANGES", overlappedRanges);
                        responseJson.put("OVERLAP_RANGE_TYPE", 2);
                        return responseJson;
                    }
                    this.onAddWhitelistingSource();
                    responseJson.put("STATUS", "success");
                }
            }
        }
        else
        {
            // STATUS here is "Success", while the CIDR branch uses "success", so the case of the
            // value depends on the map name.
            if (threatSourceValue.threatValue != null) {
                String insightId = insightKey.toString();
                Set<E> whitelistedSources;
                whitelistedSources = getSet(insightId, true);
                try {
                    // The value is cast unchecked to E. The result of add is ignored, so a
                    // duplicate still reports Success.
                    whitelistedSources.add((E)threatSourceValue.threatValue);
                    this.onAddWhitelistingSource();
                    responseJson.put("STATUS", "Success");
                } catch (IllegalAccessError e) {
                    whitelistedSources = getSet(insightId, false);
                    whitelistedSources.add((E)threatSourceValue.threatValue);
                    setCache.put(insightId, whitelistedSources);
                    this.onAddWhitelistingSource();
                    responseJson.put("STATUS", "Success");
                }
            }
        }
        return responseJson;
    }

    @Override
    public void mapRemoveWhitelistedSource(ThreatSourceValue threatSourceValue, MapName insightKey) {
        if(isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                mapRemoveWhitelistedSourceLocked(threatSourceValue, insightKey);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            mapRemoveWhitelistedSourceLocked(threatSourceValue, insightKey);
        }
    }

    /**
     * Removes a CIDR range only when its start matches and its stored end equals the given end
     * exactly. Example: with 100→200 stored, removing 100–150 leaves it in place. Other keys
     * remove the set member. Nothing happens when threatValue is null or the name is not in the
     * caches.
     */
    public void mapRemoveWhitelistedSourceLocked(ThreatSourceValue threatSourceValue, MapName insightKey) {
        //Checking insightKey
        if(insightKey == MapName.WHITELISTED_CIDR)
        {
            String insightId = insightKey.toString();
            if(threatSourceValue.threatValue != null && exists(insightId))
            {
                String[] ranges = threatSourceValue.threatValue.split("-");
                Long startIP  = new SubnetUtils(ranges[0].trim() + "/32").toInteger(ranges[0].trim());
                Long endIP  = new SubnetUtils(ranges[1].trim() + "/32").toInteger(ranges[1].trim());
                NavigableMap<K, K> whitelistedSubnetRanges;
                whitelistedSubnetRanges = getMap(insightId, true);
                try {
                    if(whitelistedSubnetRanges.get(startIP) != null && whitelistedSubnetRanges.get(startIP).equals(endIP)) {
                        whitelistedSubnetRanges.remove(startIP);
                        this.onRemoveWhitelistingSource();
                    }
                }catch (IllegalAccessError e) {
                    whitelistedSubnetRanges = getMap(insightId, false);
                    if (whitelistedSubnetRanges.get(startIP) != null && whitelistedSubnetRanges.get(startIP).equals(endIP)) {
                        // The cache is refreshed only when something was actually removed, and
                        // this fallback does not call onRemoveWhitelistingSource.
                        if (whitelistedSubnetRanges.remove(startIP) != null)
                            mapCache.put(insightId, whitelistedSubnetRanges);
                    }
                }
            }
        }
        else
        {
            String insightId = insightKey.toString();
            if(threatSourceValue.threatValue != null && exists(insightId))
            {
                Set<E> whitelistedSources;
                whitelistedSources = getSet(insightId, true);
                try{
                    // onRemoveWhitelistingSource runs even when the value was not in the set.
                    whitelistedSources.remove(threatSourceValue.threatValue);
                    this.onRemoveWhitelistingSource();
                } catch (IllegalAccessError e) {
                    whitelistedSources = getSet(insightId, false);
                    if (whitelistedSources.remove(threatSourceValue.threatValue))
                        setCache.put(insightId, whitelistedSources);
                }
            }
        }
    }

    /**
     * unloadLocked is package-private and abstract, so implementations must be declared in this
     * package.
     */
    @Override
    public final void unload() {
        if(isLockRequired) {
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

    abstract void unloadLocked();

}
