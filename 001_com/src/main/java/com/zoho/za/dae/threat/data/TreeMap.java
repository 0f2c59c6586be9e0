/*
 * Per-tree key/value operations addressed by tree name, plus removal hook.
 */
package com.zoho.za.dae.threat.data;

interface TreeMap<K,V> {
    void remove(String treeName, K key);
    void removeTree(String treeName);
    void onRemove();
    void put(String treeName, K key, V value);
}
