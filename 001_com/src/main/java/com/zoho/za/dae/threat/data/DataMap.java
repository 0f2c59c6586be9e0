package com.zoho.za.dae.threat.data;

import org.json.JSONArray;

/**
 * Data store by map.
 * Methods are used to interact with map implementation.
 */
interface DataMap {

	/**
	 * Returns null when the IP has no entry.
	 */
	Long getScore(Long ip);

	JSONArray getCategories(Long ip);

	Long getScore(String urlHash);

	JSONArray getCategories(String urlHash);

	ThreatSourceData getThreatData(Long ipToLong);

	ThreatSourceData getThreatData(String urlHash);

	/**
	 * mapName names the tree that receives the entry.
	 */
	void put(String mapName, Long ip, ThreatSourceData threatSourceData);

	void put(String mapName, String hashedUrl, ThreatSourceData threatSourceData);

    void removeTree(String treeName);
}
