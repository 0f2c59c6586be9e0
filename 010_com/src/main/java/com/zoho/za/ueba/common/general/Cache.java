/*
 * A thread-safe map that holds its values by soft reference, so the collector may reclaim them
 * under memory pressure.
 */
package com.zoho.za.ueba.common.general;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<E,T> {

	private final Map<E,SoftReference<T>> cache = new ConcurrentHashMap<>();

	public T get(E key)
	{
		SoftReference<T> softRef = cache.get(key); 
		// Returns null both for absent keys and for reclaimed values; a reclaimed entry stays in
		// the map, so containsKey can still return true.
		return (softRef != null && softRef.get() != null) ? softRef.get() : null;
	}

	public void put(E key,T value)
	{
		// Null keys or values are dropped silently.
		if(key != null && value != null)
		{
			SoftReference<T> softRef = new SoftReference<>(value);
			cache.put(key, softRef);
		}
	}

	public void remove(E key)
	{
		if(key != null)
			cache.remove(key);
	}

	public boolean isEmpty()
	{
		return cache.isEmpty();
	}

	public void clear()
	{
		cache.clear();
	}

	public boolean containsKey(E key) 
	{
		return cache.containsKey(key);
	}

	public boolean containsValue(T value) 
	{
		for (SoftReference<T> softRef : cache.values())
		{
			T cached = softRef.get();
			if (cached != null && cached.equals(value))
				return true;
		}
		return false;
	}

}
