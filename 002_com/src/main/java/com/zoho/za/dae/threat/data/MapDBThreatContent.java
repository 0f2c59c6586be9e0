/*
 * Keeps per-server threat indicators, whitelists and threat-analytics lookups in trees held by
 * MapDBThreatStore, with static maps that cache the collection handle for each tree name. Lines
 * from a server file go into either a string set or a range map from first to last address,
 * depending on whether the line is IPv4 CIDR text. Every cached access has a catch that, on
 * IllegalAccessError (and for some writes, a VolumeIOError caused by an IOException with message
 * "Stream Closed"), fetches the tree again from the store, retries the operation and usually
 * re-caches the new handle. Threat-analytics reads use the static providerId and per-feed full
 * version, which init loads from the database and setCurrentSet later replaces, while
 * mapAddHelperTA writes to whatever provider and version it is given. init also replays the
 * WhiteListedSources table into the whitelist trees.
 */
package com.zoho.za.dae.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.constants.MapDBMapName;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.za.dae.threat.util.ThreatUtil;
import com.zoho.za.dae.utils.SubnetUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DBException;

public class MapDBThreatContent {
	
	static private final Logger LOGGER = Logger.getLogger(MapDBThreatContent.class.getName());
	
	/**
	 * The entry-count figure is raised before each clear, so it counts what the collection held at
	 * that moment. Returning null from each computeIfPresent lambda also drops the server's whole
	 * cache entry, so the next access builds it again from the store.
	 */
	public static void clearThreatContent(Long serverId) {
		THREATCONTENT.computeIfPresent(serverId, (currentServerId,currentServerThreatContent) -> {
			currentServerThreatContent.forEach((fileName,serverFileThreatContent) -> {
				if(serverFileThreatContent != null) {
					MapDBThreatStore.getThreatStore().incrementClearedEntries(serverFileThreatContent.size());
					try {
						serverFileThreatContent.clear();
					} catch(IllegalAccessError e) {
						// The reopened tree is cleared instead; putting it back has no lasting
						// effect because the enclosing server entry is removed when the lambda
						// returns null.
						Set<String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,fileName));
						serverFileThreatContent1.clear();
						currentServerThreatContent.put(fileName,serverFileThreatContent1);
					}
				}
			});
			return null;
		});
		SUBNETRANGES.computeIfPresent(serverId, (currentServerId,currentServerSubnetRanges) -> {
			currentServerSubnetRanges.forEach((fileName,serverFileSubnetRanges) -> {
				if(serverFileSubnetRanges != null) {
					MapDBThreatStore.getThreatStore().incrementClearedEntries(serverFileSubnetRanges.size());
					try {
						serverFileSubnetRanges.clear();
					} catch(IllegalAccessError e) {
						NavigableMap<Long,Long> serverFileSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMap(getCreatorTaxiiTreeName(serverId,fileName));
						serverFileSubnetRanges1.clear();
						currentServerSubnetRanges.put(fileName,serverFileSubnetRanges1);
					}
				}
			});
			return null;
		});
	}
	/**
	 * Checks the store itself, not the cache, for a tree named "<serverId>___<fileName>".
	 */
	public static boolean containsFile(Long serverId,String fileName) {
		return MapDBThreatStore.getThreatStore().exists(getCreatorTaxiiTreeName(serverId,fileName));
	}
	public static boolean dbHasContentHelper(Long serverId,String fileName) { 
		return containsFile(serverId,fileName);
	}
	/**
	 * Removes one line added by setAddHelper, doing nothing when the line is null or the server's
	 * tree for this map name does not exist yet. CIDR lines are removed by their low-address key
	 * alone, so the stored end of that range is not compared.
	 */
	public static void setRemoveHelper(Long serverId,MapDBMapName mapDBMapName,String line) { 
		if(line != null) {
			String fileName = mapDBMapName.toString();
			if(MapDBThreatStore.getThreatStore().exists(getCreatorTaxiiTreeName(serverId,fileName))) {
				if(line.contains("/") && (InetAddressUtils.isIPv4Address(line.split("/")[0])) && StringUtils.isNumeric((line.split("/")[1]))) {
					SubnetUtils utils = new SubnetUtils(line);
					SubnetUtils.SubnetInfo info = utils.getInfo();			
					utils.setInclusiveHostCount(true);
					// Caches lazily: the server's file map is created empty on first use and the
					// range map for this file name is obtained from the store only when it is not
					// cached yet.
					Map<String,NavigableMap<Long,Long>> serverSubnetRanges = SUBNETRANGES.computeIfAbsent(serverId, k -> new HashMap<String,NavigableMap<Long,Long>>());
					NavigableMap<Long,Long> serverFileSubnetRanges = serverSubnetRanges.computeIfAbsent(fileName, n -> MapDBThreatStore.getThreatStore().getThreatMap(getCreatorTaxiiTreeName(serverId,n)));
					try {
						// The counter moves only when a key was really present, so removing an
						// absent range leaves the cleared count unchanged.
						if(serverFileSubnetRanges.remove((long)(info.asInteger(info.getLowAddress()))) != null) {
							MapDBThreatStore.getThreatStore().incrementClearedEntries();
						}
					} catch(IllegalAccessError e) {
						NavigableMap<Long, Long> serverFileSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMap(getCreatorTaxiiTreeName(serverId,fileName));
						if(serverFileSubnetRanges1.remove((long)(info.asInteger(info.getLowAddress()))) != null) {
							MapDBThreatStore.getThreatStore().incrementClearedEntries();
						}
					}
				} else {
					// Non-CIDR lines are removed as exact strings, so the text must match what was
					// added character for character.
					Map<String,Set<String>> serverThreatContent = THREATCONTENT.computeIfAbsent(serverId, k -> new HashMap<String,Set<String>>());
					Set<String> serverFileThreatContent = serverThreatContent.computeIfAbsent(fileName, n -> MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,n)));
					try {
						if(serverFileThreatContent.remove(line)) {
							MapDBThreatStore.getThreatStore().incrementClearedEntries();
						}
					} catch(IllegalAccessError e) {
						Set<String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,fileName));
						if(serverFileThreatContent1.remove(line)) {
							MapDBThreatStore.getThreatStore().incrementClearedEntries();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cache of string-set handles keyed by server id, then by map name; each handle belongs to the
	 * tree named by getCreatorTaxiiTreeName.
	 */
	private static final Map<Long,Map<String,Set<String>>> THREATCONTENT = new HashMap<Long,Map<String,Set<String>>>();
	/**
	 * Cache of range-map handles keyed by server id, then by map name; each map goes from the
	 * first address of a range to its last address.
	 */
	private static final Map<Long,Map<String,NavigableMap<Long,Long>>> SUBNETRANGES = new HashMap<Long,Map<String,NavigableMap<Long,Long>>>();
	
	/**
	 * For server 7 and map name "X" the tree name is "7___X", so every server has its own trees
	 * for the same map name.
	 */
	private static String getCreatorTaxiiTreeName(Long serverId,String treeSetName) {
		return serverId+"___"+treeSetName;
	}
	/**
	 * Reports whether the address falls in any range of any cached file for this server. Only file
	 * maps already cached for this server by an earlier add or remove are searched; a server never
	 * touched gets an empty cache entry and false.
	 */
	public static boolean isAddressInSubnetRanges(Long serverId,Long value) {
		Map<String,NavigableMap<Long,Long>> serverSubnetRanges = SUBNETRANGES.computeIfAbsent(serverId, k -> new HashMap<String,NavigableMap<Long,Long>>());
		for(Map.Entry<String,NavigableMap<Long,Long>> serverSubnetRangeEntry : serverSubnetRanges.entrySet()) {
			String fileName = serverSubnetRangeEntry.getKey();
	        NavigableMap<Long,Long> serverFileSubnetRanges = serverSubnetRangeEntry.getValue();
	        try {
	        	// headMap(value, true) gives every range that starts at or below the address, and
	        	// each one is tested. With ranges {100→199, 300→399}, value 150 sees end 199 and
	        	// matches, while value 250 sees only 199 and does not.
	        	for(Long currentRangeEnd : serverFileSubnetRanges.headMap(value, true).values()) {
	        		if(value <= currentRangeEnd) {
	    				return true;
	    			}
	        	}
			} catch(IllegalAccessError e) {
				NavigableMap<Long,Long> serverFileSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMap(getCreatorTaxiiTreeName(serverId,fileName));
				// The reopened handle replaces the stale one in the cache before the same range
				// test is repeated.
				serverSubnetRanges.put(fileName, serverFileSubnetRanges1);
				for(Long currentRangeEnd : serverFileSubnetRanges1.headMap(value, true).values()) {
					if(value <= currentRangeEnd)
			    		return true;
				}
			}
	    }
		return false;
	}
	/**
	 * Adds a server file line, using the same CIDR test as setRemoveHelper; unlike removal, it
	 * does not first check that the tree exists and obtains it from the store directly.
	 */
	public static void setAddHelper(Long serverId,MapDBMapName mapDBMapName,String line) {
		if(line != null) {
			String fileName = mapDBMapName.toString();
			if(line.contains("/") && (InetAddressUtils.isIPv4Address(line.split("/")[0])) && StringUtils.isNumeric((line.split("/")[1]))) {
				SubnetUtils utils = new SubnetUtils(line);
				SubnetUtils.SubnetInfo info = utils.getInfo();			
				utils.setInclusiveHostCount(true);
				Map<String,NavigableMap<Long,Long>> serverSubnetRanges = SUBNETRANGES.computeIfAbsent(serverId, k -> new HashMap<String,NavigableMap<Long,Long>>());
				NavigableMap<Long,Long> serverFileSubnetRanges = serverSubnetRanges.computeIfAbsent(fileName, n -> MapDBThreatStore.getThreatStore().getThreatMap(getCreatorTaxiiTreeName(serverId,n)));
				try {
					// merge with Long::max keeps the wider range when two blocks share a first
					// address: with 100→199 stored, adding 100→299 stores 100→299, and adding
					// 100→150 leaves 100→199.
					serverFileSubnetRanges.merge((long)(info.asInteger(info.getLowAddress())),(long)(info.asInteger(info.getHighAddress())), Long::max);
				} catch(IllegalAccessError e) {
					NavigableMap<Long,Long> serverFileSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMap(getCreatorTaxiiTreeName(serverId,fileName));
					serverFileSubnetRanges1.merge((long)(info.asInteger(info.getLowAddress())),(long)(info.asInteger(info.getHighAddress())), Long::max);
					serverSubnetRanges.put(fileName, serverFileSubnetRanges1);
				}
			} else {
				Map<String,Set<String>> serverThreatContent = THREATCONTENT.computeIfAbsent(serverId, k -> new HashMap<String,Set<String>>());
				Set<String> serverFileThreatContent = serverThreatContent.computeIfAbsent(fileName, n -> MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,n)));
				try {
					serverFileThreatContent.add(line);
				} catch(IllegalAccessError e) {
					Set<String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,fileName));
					serverFileThreatContent1.add(line);
					serverThreatContent.put(fileName, serverFileThreatContent1);
				}
			}
		}
	}
	/**
	 * Cache of whitelist string sets keyed by the map name alone, so whitelists are shared by all
	 * servers.
	 */
	private static final Map<String,Set<String>> WHITELISTED_SOURCECONTENT = new HashMap<>();
	/**
	 * Cache of whitelist range maps keyed by map name, from first address to last address, filled
	 * from WHITELISTED_CIDR.
	 */
	private static final Map<String,NavigableMap<Long,Long>> WHITELISTED_SUBNETRANGES = new HashMap<>();
	/**
	 * Checks a key in the threat-analytics tree of the current provider and the current full
	 * version for this feed type. An IP feed uses ipFullVersion and any other type uses
	 * urlFullVersion; with provider 3 and version 12 the cache id is "TA_3_12" and the tree is
	 * "TA_3_12___" plus the map name.
	 */
	public static boolean mapContainsHelperTA(ThreatFeedType threatFeedType,MapDBMapName mapDBMapName,String key) {
		Long fullVersion = threatFeedType==ThreatFeedType.IP?ipFullVersion:urlFullVersion;
		String treeName = mapDBMapName.toString();
		Map<String,Map<String,String>> taThreatContent = TA_THREATCONTENT.computeIfAbsent(getThreatAnalyticsWeakId(providerId,fullVersion), n -> new HashMap<>());
		Map<String,String> serverFileThreatContent = taThreatContent.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,n)));
		try {
			return serverFileThreatContent.containsKey(key);
		} catch(IllegalAccessError e) {
			Map<String,String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
			taThreatContent.put(treeName, serverFileThreatContent1);
			return serverFileThreatContent1.containsKey(key);
		}
	}
	/**
	 * Returns the first address of the range that contains key, or null when none does. With
	 * {100→199}, key 150 has floor key 100 and 150 ≤ 199, so 100 is returned; key 250 has the same
	 * floor key but is past 199, so null.
	 */
	public static Long mapFloorKeyHelperTA(ThreatFeedType threatFeedType,MapDBMapName mapDBMapName,Long key) {
		Long fullVersion = threatFeedType==ThreatFeedType.IP?ipFullVersion:urlFullVersion;
		String treeName = mapDBMapName.toString();
		Map<String,Map<Long,Long>> taThreatContent = TA_SUBNETRANGES.computeIfAbsent(getThreatAnalyticsWeakId(providerId,fullVersion), n -> new HashMap<>());
		// The cast depends on getThreatMapTA1 giving a NavigableMap, since floorKey is needed
		// below.
		NavigableMap<Long,Long> serverFileThreatContent = (NavigableMap<Long,Long>) taThreatContent.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMapTA1(getThreatAnalyticsTreeName(providerId,fullVersion,n)));
		try {
			Long currentFloorKey = serverFileThreatContent.floorKey(key);
			if(currentFloorKey != null) {
				if(key <= serverFileThreatContent.get(currentFloorKey))
		    	{
		    		return currentFloorKey;
		    	}
			}
		} catch(IllegalAccessError e) {
			NavigableMap<Long,Long> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA1(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
			taThreatContent.put(treeName, serverFileThreatContent1);
			Long currentFloorKey = serverFileThreatContent1.floorKey(key);
			if(currentFloorKey != null) {
				if(key <= serverFileThreatContent1.get(currentFloorKey))
		    	{
		    		return currentFloorKey;
		    	}
			}
		}
		return null;
	}
	/**
	 * Membership test for non-CIDR server lines; it returns false without touching the cache when
	 * the server's tree does not exist.
	 */
	public static boolean setContainsHelper(Long serverId,MapDBMapName mapDBMapName,String value) {
		String fileName = mapDBMapName.toString();
		if(MapDBThreatStore.getThreatStore().exists(getCreatorTaxiiTreeName(serverId,fileName))) {
			Map<String,Set<String>> serverThreatContent = THREATCONTENT.computeIfAbsent(serverId, k -> new HashMap<String,Set<String>>());
			Set<String> serverFileThreatContent = serverThreatContent.computeIfAbsent(fileName, n -> MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,n)));
			try {
				return serverFileThreatContent.contains(value);
			} catch(IllegalAccessError e) {
				Set<String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatSet(getCreatorTaxiiTreeName(serverId,fileName));
				serverThreatContent.put(fileName, serverFileThreatContent1);
				return serverFileThreatContent1.contains(value);				
			}
		}
		return false;
	}
	/**
	 * Looks for the exact source value in the global whitelist set for this map name. A null value
	 * or an absent tree gives false, and the retry path reads the reopened set without caching it.
	 */
	public static boolean isWhitelisted(ThreatSourceValue threatSourceValue,MapDBMapName mapDBMapName) {
		if(threatSourceValue.threatValue != null) {
			String treeName = mapDBMapName.toString();
			if(MapDBThreatStore.getThreatStore().exists(treeName)) {
				Set<String> whitelistedSources = WHITELISTED_SOURCECONTENT.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatSet(treeName));
				try {
					return whitelistedSources.contains(threatSourceValue.threatValue);
				} catch(IllegalAccessError e) {
					Set<String> whitelistedSources1 = MapDBThreatStore.getThreatStore().getThreatSet(treeName);
					return whitelistedSources1.contains(threatSourceValue.threatValue);
				}
			}
		}
		return false;
	}
	/**
	 * Finds the whitelisted range with the greatest start not above the address, then checks that
	 * the address does not pass its end. With {100→199}, address 150 is whitelisted and 250 is
	 * not, and an address below every start gives false at once.
	 */
	public static boolean isAddressInWhitelistedSubnetRanges(Long value) {
		String fileName = MapDBMapName.WHITELISTED_CIDR.toString();
		if(MapDBThreatStore.getThreatStore().exists(fileName)) {
			NavigableMap<Long,Long> whitelistedSubnetRanges = WHITELISTED_SUBNETRANGES.computeIfAbsent(fileName, n -> MapDBThreatStore.getThreatStore().getThreatMap(fileName));
	        try {
	        	if(whitelistedSubnetRanges.floorKey(value) == null) {
	        		return false;
	        	}
	        	Long currentFloorKey = whitelistedSubnetRanges.floorKey(value);
				if(currentFloorKey != null) {
		        	return value <= whitelistedSubnetRanges.get(currentFloorKey);
				}
			} catch(IllegalAccessError e) {
				NavigableMap<Long,Long> whitelistedSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMap(fileName);
				if(whitelistedSubnetRanges1.floorKey(value) != null) {
		        	Long currentFloorKey = whitelistedSubnetRanges1.floorKey(value);
		        	if(currentFloorKey != null) {
		        		return value <= whitelistedSubnetRanges1.get(currentFloorKey);
		        	}
		        }
				else {
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Adds a whitelist value and reports the outcome as JSON. For WHITELISTED_CIDR the value is
	 * "start-end" in dotted IPv4 form, split on "-" and turned into numbers through SubnetUtils
	 * with a /32 mask; other map names just add the text to a set and report STATUS "Success". A
	 * null value returns an empty object.
	 */
	public static JSONObject mapAddWhitelistedSource(ThreatSourceValue threatSourceValue,MapDBMapName mapDBMapName) throws Exception {
		JSONObject responseJson = new JSONObject();
		if(mapDBMapName == MapDBMapName.WHITELISTED_CIDR) {
			if(threatSourceValue.threatValue != null) {
				String treeName = mapDBMapName.toString();
				String[] ranges = threatSourceValue.threatValue.split("-");
				long startIP = new SubnetUtils(ranges[0]+"/32").toInteger(ranges[0]);
				long endIP = new SubnetUtils(ranges[1]+"/32").toInteger(ranges[1]);
				NavigableMap<Long,Long> whitelistedSubnetRanges = WHITELISTED_SUBNETRANGES.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMap(treeName));
				try {
					StringBuilder overlappedRanges = new StringBuilder();
					// Each stored range is compared with the new one. If a stored range already
					// covers it, nothing is stored and type 1 names that range; with 100–200
					// stored, adding 120–150 ends here.
					for(Long key : whitelistedSubnetRanges.keySet()) {
						long endKeyValue = whitelistedSubnetRanges.get(key);
						String startIPRange = IPtoCIDR.long2ip(key);
						String endIPRange = IPtoCIDR.long2ip(endKeyValue);
						if(key <= startIP && endKeyValue >= endIP) {
							responseJson.put("STATUS","failed");
							responseJson.put("OVERLAPPED_RANGES", startIPRange +"-"+endIPRange);
							responseJson.put("OVERLAP_RANGE_TYPE", 1);
							return responseJson;
						}
						// A stored range inside the new one is passed to
						// ThreatUtil.deleteWhitelistedSources and listed; with 100–200 stored,
						// adding 50–300 lists "100-200". Ranges that only partly overlap meet
						// neither test.
						if(key >= startIP && endKeyValue <= endIP) {
							ThreatUtil.deleteWhitelistedSources(new ThreatSourceValue(ThreatFeedType.CIDR,startIPRange + "-"+ endIPRange));
							overlappedRanges.append(" ").append(startIPRange + "-"+ endIPRange);
						}
					}
					// The new range is stored even when covered ranges were found, so a type 2
					// "failed" answer still leaves the new range in the map.
					whitelistedSubnetRanges.put(startIP, endIP);
					if(overlappedRanges.length() > 0) {
						responseJson.put("STATUS","failed");
						responseJson.put("OVERLAPPED_RANGES", overlappedRanges);
						responseJson.put("OVERLAP_RANGE_TYPE", 2);
						return responseJson;
					}
					responseJson.put("STATUS","success");
					return responseJson;
				} catch(DBException.VolumeIOError | IllegalAccessError e) {
					// Only a VolumeIOError caused by an IOException with message "Stream Closed"
					// is retried; any other VolumeIOError is rethrown to the caller.
					if(e instanceof DBException.VolumeIOError && (e.getCause() == null || !(e.getCause() instanceof IOException) || !"Stream Closed".equals(e.getCause().getMessage()))) {
						throw e;
					}
					// The retry repeats the same overlap checks on a handle from getThreatMapTA1
					// and caches that handle under the tree name.
					NavigableMap<Long,Long> whitelistedSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMapTA1(treeName);
					StringBuilder overlappedRanges = new StringBuilder();
					for(Long key : whitelistedSubnetRanges1.keySet()) {
						long endKeyValue = whitelistedSubnetRanges1.get(key);
						String startIPRange = IPtoCIDR.long2ip(key);
						String endIPRange = IPtoCIDR.long2ip(endKeyValue);
						if(key <= startIP && endKeyValue >= endIP) {
							responseJson.put("STATUS","failed");
							responseJson.put("OVERLAPPED_RANGES", startIPRange +"-"+endIPRange);
							responseJson.put("OVERLAP_RANGE_TYPE", 1);
							return responseJson;
						}
						if(key >= startIP && endKeyValue <= endIP) {
							ThreatUtil.deleteWhitelistedSources(new ThreatSourceValue(ThreatFeedType.CIDR,startIPRange + "-"+ endIPRange));
							overlappedRanges.append(" ").append(startIPRange + "-"+ endIPRange);
						}
					}
					whitelistedSubnetRanges1.put(startIP, endIP);
					WHITELISTED_SUBNETRANGES.put(treeName, whitelistedSubnetRanges1);
					if(overlappedRanges.length() > 0) {
						responseJson.put("STATUS","failed");
						responseJson.put("OVERLAPPED_RANGES", overlappedRanges);
						responseJson.put("OVERLAP_RANGE_TYPE", 2);
						return responseJson;
					}
					responseJson.put("STATUS","success");
					return responseJson;
				}
			}
		}
		else {
			if(threatSourceValue.threatValue != null) {
				String treeName = mapDBMapName.toString();
				Set<String> whitelistedSources = WHITELISTED_SOURCECONTENT.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatSet(treeName));
				try {
					whitelistedSources.add(threatSourceValue.threatValue);
					responseJson.put("STATUS","Success");
				} catch(DBException.VolumeIOError | IllegalAccessError e) {
					if(e instanceof DBException.VolumeIOError && (e.getCause() == null || !(e.getCause() instanceof IOException) || !"Stream Closed".equals(e.getCause().getMessage()))) {
						throw e;
					}
					Set<String> whitelistedSources1 = MapDBThreatStore.getThreatStore().getThreatSet(treeName);
					whitelistedSources1.add(threatSourceValue.threatValue);
					WHITELISTED_SOURCECONTENT.put(treeName, whitelistedSources1);
					responseJson.put("STATUS","Success");
				}
			}
		}
		return responseJson;
	}
	/**
	 * Removes a whitelist value when its tree exists and the value is not null. A CIDR range is
	 * removed only when its stored end matches the given end, so "100-200" cannot remove a stored
	 * 100–250; each successful removal raises the cleared-entry count.
	 */
	public static void mapRemoveWhitelistedSource(ThreatSourceValue threatSourceValue,MapDBMapName mapDBMapName) {
		if(mapDBMapName == MapDBMapName.WHITELISTED_CIDR) {
			String treeName = mapDBMapName.toString();
			if(threatSourceValue.threatValue != null) {
				if(MapDBThreatStore.getThreatStore().exists(treeName)) {
					String[] ranges = threatSourceValue.threatValue.split("-");
					long startIP = new SubnetUtils(ranges[0]+"/32").toInteger(ranges[0]);
					long endIP = new SubnetUtils(ranges[1]+"/32").toInteger(ranges[1]);
					NavigableMap<Long,Long> whitelistedSubnetRanges = WHITELISTED_SUBNETRANGES.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMap(treeName));
					try {
						if(whitelistedSubnetRanges.get(startIP) != null) {
							if(whitelistedSubnetRanges.get(startIP) == endIP) {
								if(whitelistedSubnetRanges.remove(startIP) != null) {
									MapDBThreatStore.getThreatStore().incrementClearedEntries();
								}
							}
						}
					} catch(IllegalAccessError e) {
						NavigableMap<Long,Long> whitelistedSubnetRanges1 = MapDBThreatStore.getThreatStore().getThreatMapTA1(treeName);
						if(whitelistedSubnetRanges1.get(startIP) != null) {
							if(whitelistedSubnetRanges1.get(startIP) == endIP) {
								if(whitelistedSubnetRanges1.remove(startIP) != null) {
									MapDBThreatStore.getThreatStore().incrementClearedEntries();
									WHITELISTED_SUBNETRANGES.put(treeName, whitelistedSubnetRanges1);
								}
							}
						}
					}
				}
			}
		}
		else {
			String treeName = mapDBMapName.toString();
			if(threatSourceValue.threatValue != null) {
				if(MapDBThreatStore.getThreatStore().exists(treeName)) {
					Set<String> whitelistedSources = WHITELISTED_SOURCECONTENT.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatSet(treeName));
					try {
						if(whitelistedSources.remove(threatSourceValue.threatValue)) {
							MapDBThreatStore.getThreatStore().incrementClearedEntries();
						}
					} catch(IllegalAccessError e) {
						Set<String> whitelistedSources1 = MapDBThreatStore.getThreatStore().getThreatSet(treeName);
						if(whitelistedSources1.remove(threatSourceValue.threatValue)) {
							MapDBThreatStore.getThreatStore().incrementClearedEntries();
							WHITELISTED_SOURCECONTENT.put(treeName, whitelistedSources1);
						}
					}
				}
			}
		}
	}
	/**
	 * Cache of threat-analytics string maps keyed by the id from getThreatAnalyticsWeakId, then by
	 * map name.
	 */
	private static final Map<String,Map<String,Map<String,String>>> TA_THREATCONTENT = new HashMap<>();
	/**
	 * Cache of threat-analytics range maps with the same keys, read by mapFloorKeyHelperTA and
	 * written by the Long overload of mapAddHelperTA.
	 */
	private static final Map<String,Map<String,Map<Long,Long>>> TA_SUBNETRANGES = new HashMap<>();
	/**
	 * The provider and the two full versions below pick which analytics trees the lookups read;
	 * init sets them, or sets all three to -1 when it fails, and setCurrentSet changes them.
	 */
	private static Long providerId;
	private static Long ipFullVersion;
	private static Long urlFullVersion;
	/**
	 * Clears every cached string map of an older provider and version and drops that cache entry,
	 * so later reads for the same id reopen the trees from the store. Only TA_THREATCONTENT is
	 * touched; range maps under TA_SUBNETRANGES for the same id stay as they are.
	 */
	public static void clearThreatContentTA(Long oldProviderId,Long oldFullVersion) {
		TA_THREATCONTENT.computeIfPresent(getThreatAnalyticsWeakId(oldProviderId,oldFullVersion), (currentServerId,currentServerThreatContent) -> {
			currentServerThreatContent.forEach((treeName,serverFileThreatContent) -> {
				if(serverFileThreatContent != null) {
					MapDBThreatStore.getThreatStore().incrementClearedEntries(serverFileThreatContent.size());
					try {
						serverFileThreatContent.clear();
					} catch(DBException.VolumeIOError e) {
						if(e.getCause() != null) {
							if(e.getCause() instanceof IOException) {
								if("Stream Closed".equals(e.getCause().getMessage())) {
									Map<String, String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(oldProviderId,oldFullVersion,treeName));
									serverFileThreatContent1.clear();
									currentServerThreatContent.put(treeName,serverFileThreatContent1);
								} else {
									throw e;
								}
							} else {
								throw e;
							}
						} else {
							throw e;
						}					
					} catch(IllegalAccessError e) {
						Map<String,String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(oldProviderId,oldFullVersion,treeName));
						serverFileThreatContent1.clear();
						currentServerThreatContent.put(treeName,serverFileThreatContent1);
					}
				}
			});
			return null;
		});
	}
	/**
	 * The stored category value is JSON array text; an IP with no entry gives null, not an empty
	 * array.
	 */
	public static JSONArray getCategoriesForIP(String ip) throws JSONException {
		String categories = getValueFromMap(ThreatFeedType.IP,MapDBMapName.IP_CATEGORIES,ip);
		return categories==null?null:new JSONArray(categories);
	}
	public static JSONArray getCategoriesForURLHash(String urlHash) throws JSONException {
		String categories = getValueFromMap(ThreatFeedType.URL,MapDBMapName.URLHASH_CATEGORIES,urlHash);
		return categories==null?null:new JSONArray(categories);
	}
	public static String getReputationForIP(String ip) {
		return getValueFromMap(ThreatFeedType.IP,MapDBMapName.IP_REPUTATION,ip);
	}
	public static String getReputationForURLHash(String urlHash) {
		return getValueFromMap(ThreatFeedType.URL,MapDBMapName.URLHASH_REPUTATION,urlHash);
	}
	/**
	 * For provider 3, version 12 and map name "NAME" this gives "TA_3_12___NAME"; the prefix
	 * matches the cache id from getThreatAnalyticsWeakId.
	 */
	private static String getThreatAnalyticsTreeName(Long providerId, Long firstFullVersion,String treeName) {
		return "TA_" + providerId + "_"+firstFullVersion+"___"+treeName;
	}
	private static String getThreatAnalyticsWeakId(Long providerId, Long firstFullVersion) {
		return "TA_" + providerId + "_"+firstFullVersion;
	}
	/**
	 * Shared lookup behind the category and reputation getters: picks the version by feed type,
	 * reads the cached map and returns null when the key is missing. A read that fails with
	 * "Stream Closed" or IllegalAccessError is retried once on a reopened tree, which then
	 * replaces the cached handle.
	 */
	private static String getValueFromMap(ThreatFeedType threatFeedType,MapDBMapName mapDBMapName,String key) {
		Long fullVersion = threatFeedType==ThreatFeedType.IP?ipFullVersion:urlFullVersion;
		String treeName = mapDBMapName.toString();
		Map<String,Map<String,String>> taThreatContent = TA_THREATCONTENT.computeIfAbsent(getThreatAnalyticsWeakId(providerId, fullVersion), n -> new HashMap<>());
		Map<String,String> serverFileThreatContent = taThreatContent.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,n)));
		try {
			return serverFileThreatContent.get(key);
		} catch(DBException.VolumeIOError e) {
			if(e.getCause() != null) {
				if(e.getCause() instanceof IOException) {
					if("Stream Closed".equals(e.getCause().getMessage())) {
						Map<String,String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
						taThreatContent.put(treeName, serverFileThreatContent1);
						return serverFileThreatContent1.get(key);						
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		} catch(IllegalAccessError e) {
			Map<String,String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
			taThreatContent.put(treeName, serverFileThreatContent1);
			return serverFileThreatContent1.get(key);
		}
	}
	/**
	 * Loads the current analytics provider and the IP and URL full versions, then replays stored
	 * whitelist rows into the whitelist trees. Any failure in the first step, including an empty
	 * result that throws "Database is empty" or a missing feed row, sets all three values to -1 so
	 * lookups use "TA_-1_-1" trees.
	 */
	public static void init() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
			// The join matches ThreatAnalyticsServers.ANALYTICS_SERVER_ID with
			// ThreatAnalyticsFeeds.ANALYTICS_FEED_SERVER_ID, so one query returns the server row
			// together with its feed rows.
			selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_FEED_SERVER_ID"},1));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"),ThreatConstants.THREAT_ANALYTICS_ROW_ID,0));
		
			Persistence persistence = DBManager.getPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			if (dataObject.isEmpty()) {
				throw new Exception("Database is empty");
			}
			Row analyticsServersRow = dataObject.getFirstRow("ThreatAnalyticsServers");
			providerId = (Long)analyticsServersRow.get("ANALYTICS_SERVER_PROVIDER_ID");
			
			// The feed rows are picked by ANALYTICS_FEED_TYPE matching the enum names IP and URL,
			// each giving that feed's current full version.
			Row analyticsFeedsRow = dataObject.getRow("ThreatAnalyticsFeeds",new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"),ThreatFeedType.IP.name(),0));
			ipFullVersion = (Long)analyticsFeedsRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
			analyticsFeedsRow = dataObject.getRow("ThreatAnalyticsFeeds",new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"),ThreatFeedType.URL.name(),0));
			urlFullVersion = (Long)analyticsFeedsRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
		}
		catch(Exception e) {
			providerId=-1L;
			ipFullVersion=-1L;
			urlFullVersion=-1L;
		}
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WhiteListedSources"));
			sql.addSelectColumn(Column.getColumn("WhiteListedSources", "*"));
			DataObject dataObject = DataAccess.get(sql);
			Iterator<?> rows = dataObject.getRows("WhiteListedSources");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// A value with "-" is treated as a CIDR range regardless of its stored type; other
				// rows use WHITELISTED_SOURCE_TYPE in upper case, and the map name becomes
				// "WHITELISTED_" plus that type, such as WHITELISTED_CIDR.
				ThreatSourceValue threatSourceValue = new ThreatSourceValue(row.get("WHITELISTED_SOURCE").toString().contains("-")?ThreatFeedType.CIDR:ThreatFeedType.valueOf(row.get("WHITELISTED_SOURCE_TYPE").toString().toUpperCase()), row.get("WHITELISTED_SOURCE").toString());
				// The JSON result is ignored here, so a replayed range reported as overlapping is
				// not logged; an exception on any row stops the loop and is logged once.
				mapAddWhitelistedSource(threatSourceValue,MapDBMapName.valueOf("WHITELISTED_" + threatSourceValue.threatFeedType));	
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Failed to load whitelisted Sources: "+e.getLocalizedMessage());
		}
	}
	/**
	 * Writes one key and value into the string tree of the given provider and version, not the
	 * current ones, so a new version can be filled before setCurrentSet points the reads at it. A
	 * null value is skipped.
	 */
	public static void mapAddHelperTA(Long providerId, Long fullVersion,MapDBMapName mapDBMapName,String key,String value) {
		if(value != null) {
			String treeName = mapDBMapName.toString();
			Map<String,Map<String,String>> serverThreatContent = TA_THREATCONTENT.computeIfAbsent(getThreatAnalyticsWeakId(providerId,fullVersion), k -> new HashMap<>());
			Map<String,String> serverFileThreatContent = serverThreatContent.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,n)));
			try {
				serverFileThreatContent.put(key,value);
			} catch(DBException.VolumeIOError e) {
				if(e.getCause() != null) {
					if(e.getCause() instanceof IOException) {
						if("Stream Closed".equals(e.getCause().getMessage())) {
							Map<String,String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
							serverFileThreatContent1.put(key,value);
							serverThreatContent.put(treeName, serverFileThreatContent1);
						}  else {
							throw e;
						}
					} else {
						throw e;
					}
				} else {
					throw e;
				}				
			}
			catch(IllegalAccessError e) {
				Map<String,String> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
				serverFileThreatContent1.put(key,value);
				serverThreatContent.put(treeName, serverFileThreatContent1);
			}
		}
	}
	/**
	 * Range overload: stores a first address and its last address in the analytics range tree of
	 * the given provider and version, which mapFloorKeyHelperTA later reads. Existing keys are
	 * overwritten by put, not widened as in setAddHelper.
	 */
	public static void mapAddHelperTA(Long providerId, Long fullVersion, MapDBMapName mapDBMapName,Long key,Long value) {
		if(value != null) {
			String treeName = mapDBMapName.toString();
			Map<String,Map<Long,Long>> serverThreatContent = TA_SUBNETRANGES.computeIfAbsent(getThreatAnalyticsWeakId(providerId,fullVersion), k -> new HashMap<>());
			Map<Long,Long> serverFileThreatContent  = serverThreatContent.computeIfAbsent(treeName, n -> MapDBThreatStore.getThreatStore().getThreatMapTA1(getThreatAnalyticsTreeName(providerId,fullVersion,n)));
			try {
				serverFileThreatContent.put(key, value);
			} catch(DBException.VolumeIOError e) {
				if(e.getCause() != null) {
					if(e.getCause() instanceof IOException) {
						if("Stream Closed".equals(e.getCause().getMessage())) {
							Map<Long,Long> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA1(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
							serverFileThreatContent1.put(key, value);
							serverThreatContent.put(treeName, serverFileThreatContent1);
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				} else {
					throw e;
				}				
			} 
			catch(IllegalAccessError e) {
				Map<Long,Long> serverFileThreatContent1 = MapDBThreatStore.getThreatStore().getThreatMapTA1(getThreatAnalyticsTreeName(providerId,fullVersion,treeName));
				serverFileThreatContent1.put(key, value);
				serverThreatContent.put(treeName, serverFileThreatContent1);
			}
		}
	}
	/**
	 * Switches reads to another provider and version. The provider id is shared by both feed
	 * types, while the version changes only for the matching type, so an IP switch leaves
	 * urlFullVersion unchanged and any other feed type changes only the provider.
	 */
	public static void setCurrentSet(ThreatFeedType threatFeedType,Long providerId, Long fullVersion) {
		MapDBThreatContent.providerId = providerId;
		if(threatFeedType == ThreatFeedType.IP) {
			ipFullVersion = fullVersion;
		}
		else if(threatFeedType == ThreatFeedType.URL) {
			urlFullVersion = fullVersion;
		}
	}
}
