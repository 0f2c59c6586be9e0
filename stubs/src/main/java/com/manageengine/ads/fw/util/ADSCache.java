// Stand-in for the maker's product framework (ADSCache): no registry serves it.
package com.manageengine.ads.fw.util;

import java.util.HashMap;
import java.util.Map;

/** A thread-safe in-memory map (null keys and values allowed). */
public class ADSCache<K, V> {
    private final Map<K, V> map = new HashMap<>();

    public synchronized V get(Object key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized V remove(Object key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
