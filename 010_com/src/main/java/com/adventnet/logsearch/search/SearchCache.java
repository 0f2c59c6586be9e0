/*
 * Caches processed search hits for one search by Integer page key, along with scroll and count
 * fields. Every live cache is kept in a static map keyed by cacheId and guarded by that map's
 * lock. getCache returns the registered cache for a known id, or registers a new one wrapped in a
 * TTLClosable with the given ttl in milliseconds. close and clearCache remove it from the map. put
 * and get copy lists so that cached pages and caller copies do not share list objects.
 */
package com.adventnet.logsearch.search;

import com.zoho.za.commons.ttl.TTLClosable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class SearchCache implements Closeable
{
	/**
	 * -1 means nothing is cached, and reset restores that value.
	 */
	int availCacheTo = -1;
	long cacheId;
	long totalHitsCount = 0;
	boolean isOrderAsc;
	String scrollId;
	private HashMap<Integer,List<?>> processedHits = new HashMap<Integer,List<?>>();
	/**
	 * Copies the list and shallowly clones each LinkedHashMap element; other element types are
	 * stored by reference. A put for an existing page replaces it.
	 */
	public void put(Integer ps,List<?> val){
		List clonedList = new ArrayList();
		for(Object obj : val){
			if(obj instanceof LinkedHashMap){
				LinkedHashMap lnkdMap = (LinkedHashMap)obj;
				obj = lnkdMap.clone();
			}
			clonedList.add(obj);
		}
		processedHits.put(ps, clonedList);
	}
	/**
	 * Returns null for an unknown page; otherwise returns a fresh copy made the same way as in
	 * put.
	 */
	public List<?> get(Integer ps){
		List<?> origList = processedHits.get(ps);
		if(origList == null){
			return origList;
		}
		List clonedList = new ArrayList();
		for(Object obj : origList){
			if(obj instanceof LinkedHashMap){
				LinkedHashMap lnkdMap = (LinkedHashMap)obj;
				obj = lnkdMap.clone();
			}
			clonedList.add(obj);
		}
		return clonedList;
	}
	private SearchCache()
	{
		super();
		// Wraps the counter back to -1 once it reaches Long.MAX_VALUE, so the next id is 0 and
		// generated ids stay non-negative.
		cacheIdCounter.compareAndSet(Long.MAX_VALUE, -1);
		cacheId = cacheIdCounter.incrementAndGet();
	}
	private SearchCache(long cacheId)
	{
		super();
		this.cacheId = cacheId;
	}
	@Override
	public void close() throws IOException {
		// Holds the shared map's lock so this removal cannot interleave with getCache or
		// clearCache.
		synchronized(lruCacheMap){
			logger.info("close called for cacheId:"+cacheId);
			reset();
			lruCacheMap.remove(cacheId);
		}
	}
	public void reset()
	{
		logger.info("reset called for cacheId:"+cacheId);
		processedHits.clear();
		availCacheTo = -1;
		totalHitsCount = 0;
		// cacheId and isOrderAsc are left unchanged.
		scrollId = null;
	}
	private static Logger logger = Logger.getLogger(SearchCache.class.getName());
	private static Map<Long,TTLClosable<SearchCache>> lruCacheMap = new HashMap<Long,TTLClosable<SearchCache>>();
	private static AtomicLong cacheIdCounter = new AtomicLong(-1);
	public static SearchCache getCache(long cacheId,long ttl){
		synchronized(lruCacheMap){
			SearchCache searchCache;
			// A non-negative id reuses the registered cache or creates one under that same id; a
			// negative id gets a newly generated id, which the caller reads from cacheId. For
			// example, getCache(-1, 60000) might return id 0, and a later getCache(0, 60000)
			// returns that same object. ttl is only used when a new wrapper is created.
			if(cacheId >= 0 ){
				TTLClosable<SearchCache> ttlCloseable = lruCacheMap.get(cacheId);
				if(ttlCloseable != null && ttlCloseable.getValue() != null){
					return ttlCloseable.getValue();
				}
				searchCache = new SearchCache(cacheId);
			}
			else{
				searchCache = new SearchCache();
			}
			TTLClosable<SearchCache> ttlCloseable = new TTLClosable<SearchCache>(searchCache, ttl, TimeUnit.MILLISECONDS, true);
			lruCacheMap.put(searchCache.cacheId, ttlCloseable);
			return searchCache;

		}
	}
	public static void clearCache(long cacheId){
		synchronized(lruCacheMap){
			TTLClosable<SearchCache> ttlClosable = lruCacheMap.remove(cacheId);
			if(ttlClosable != null){
				// Only clearValue is called on the removed wrapper; unlike close, this path does
				// not call reset.
				ttlClosable.clearValue();
			}
		}
	}
}
