/*
 * Whitelisting contract over the same lifecycle, range-map and set operations: add, remove and
 * check sources per MapName, and test an address against whitelisted subnet ranges.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;

import org.json.JSONObject;

public interface WhitelistingStore<E, K, V> extends Store, TreeRangeMap<K>, TreeSet<E>{
    JSONObject mapAddWhitelistedSource(ThreatSourceValue tsv, MapName whitelistedmapName) throws Exception;
    void mapRemoveWhitelistedSource(ThreatSourceValue tsv, MapName whitelistedmapName);
    boolean isWhitelisted(ThreatSourceValue tsv, MapName mapName);
    boolean isAddressInWhitelistedSubnetRanges(K address);
}
