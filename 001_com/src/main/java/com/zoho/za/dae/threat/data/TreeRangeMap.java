/*
 * Tree map with values of the key type, adding overlap and floor lookups.
 */
package com.zoho.za.dae.threat.data;

import java.util.Map;

interface TreeRangeMap<K> extends TreeMap<K, K>{
    boolean isOverlapped(String treeName, K key);
    Map.Entry<K, K> floorEntry(String treeName, K key);

}
