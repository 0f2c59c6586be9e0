/*
 * Loads a tab-separated threat feed into the threat stores for one provider and version. The first
 * line is a JSON array of column descriptors, which gives the positions of the value, reputation,
 * categories and CIDR columns and how to decode categories: either a direct id-to-name mapping or
 * a table of bit positions. Each later line is split on tabs and, when its reputation is at or
 * below the configured threshold, is stored with its decoded categories. IP rows go to the IP tree
 * and also add their address range to the range tree; URL-hash rows go to the URL tree. A row that
 * fails is logged and skipped without stopping the load.
 */
package com.zoho.za.dae.threat.data.analytics;

import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.data.DataStore;
import com.zoho.za.dae.threat.data.ThreatSourceData;
import com.zoho.za.dae.threat.data.ThreatStore;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.za.dae.utils.SubnetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatAnalyticsIntermediateProcessor
{
	private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsIntermediateProcessor.class.getName());
	/**
	 * Reads the file in a single pass and throws before any row is read if the header lacks a
	 * value, reputation or categories column.
	 */
	public static void processFile(File file, Long providerId, Long fullVersion) throws Exception {
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ThreatAnalyticsAgentConstants.INTERMEDIATE_CHARSET))) {
			JSONArray schema;
			int categoryIndex = -1, reputationIndex = -1, ipIndex = -1, cidrIndex = -1;
			JSONObject categoryMap = null;
			HashMap<Integer, String> categoryMasks = new HashMap<>();
			int i = 0, length;
			String column;
			JSONObject schemaObj;
			// first line holds the column headers
			schema = new JSONArray(bufferedReader.readLine());
			for (length = schema.length() ; i < length ; i++) {
				schemaObj = schema.getJSONObject(i);
				column = schemaObj.getString("_NAME");
				switch (column) {
					// IP and URLHASH both set ipIndex, so that one index holds the row's key
					// whichever kind of file this is.
					case "IP":
					case "URLHASH":
						ipIndex = i;
						break;
					case "REPUTATION":
						reputationIndex = i;
						break;
					case "CATEGORIES":
						categoryIndex = i;
						categoryMap = schemaObj.optJSONObject("_MAPPINGS");
						// Keys in _MASKS are bit positions written as strings; they are stored as
						// Integers so twoPower can turn each one into a mask.
						JSONObject categoryMasksJO = schemaObj.optJSONObject("_MASKS");
						if(categoryMasksJO != null) {
							String key;
							Iterator<?> keys = categoryMasksJO.keys();
							while (keys.hasNext()) {
								key = (String) keys.next();
								categoryMasks.put(Integer.valueOf(key), categoryMasksJO.getString(key));
							}
						}
						break;
					case "CIDR":
						cidrIndex = i;
						break;
				}
			}
			if (ipIndex == -1 || reputationIndex == -1 || categoryIndex == -1) {
				throw new Exception();
			}

			// the first column decides whether the file holds IPs or URL hashes
			String dataINType = schema.getJSONObject(0).getString("_NAME"), recordLine = bufferedReader.readLine();
			// Only rows whose reputation is at or below this threshold are stored; all others are
			// read and dropped.
			Long reputation, minTrustworthyReputation = ThreatConfigInfo.getMinTrustworthyReputation();
			String[] noiseLine;
			String treeNameIp = ThreatStore.getThreatAnalyticsTreeName(providerId, fullVersion, MapName.IP);
			String treeNameIpRange = ThreatStore.getThreatAnalyticsTreeName(providerId, fullVersion, MapName.IP_RANGE);
			String treeNameURL = ThreatStore.getThreatAnalyticsTreeName(providerId, fullVersion, MapName.URL);
			Long ip;
			SubnetUtils.SubnetInfo subnetInfo;
			SubnetUtils subnetUtils;
			JSONArray categories;
			ThreatSourceData threatSourceData;
			while (recordLine != null) {
				try {
					noiseLine = recordLine.split("\t");
					switch (dataINType) {
						case "IP":
							// The IP column holds the address as a decimal long, which long2ip
							// turns back into dotted form further down.
							ip = Long.parseLong(noiseLine[ipIndex]);
							reputation = null;
							// A row too short to reach the reputation column leaves reputation
							// null, so it is skipped instead of failing.
							if (noiseLine.length > reputationIndex) {
								reputation = Long.parseLong(noiseLine[reputationIndex]);
							}
							if (null != reputation && reputation <= minTrustworthyReputation) {
								categories = new JSONArray();
								if (categoryMap != null) {
									// A missing categories cell becomes the empty string, whose
									// split gives one empty id; that id adds nothing unless the
									// mapping has an empty key.
									String[] categoriesIds = (noiseLine.length > categoryIndex ? noiseLine[categoryIndex] : "").split(",");
									Object category;
									for (String categoryId : categoriesIds) {
										category = categoryMap.opt(categoryId);
										if (category != null) {
											categories.put(category);
										}
									}
								} else if (!categoryMasks.isEmpty()) {
									// Example: masks {0: A, 3: B} and code 9 (binary 1001) add
									// both A and B, because 9 & 1 and 9 & 8 are both non-zero.
									int categoryCode = Integer.parseInt(noiseLine[categoryIndex]);
									for (Integer bitMask : categoryMasks.keySet()) {
										if ((twoPower(bitMask) & categoryCode) != 0) {
											categories.put(categoryMasks.get(bitMask));
										}
									}
								}
								threatSourceData = new ThreatSourceData(reputation, categories);
								DataStore.getDataStore().put(treeNameIp, ip, threatSourceData);
								subnetUtils = new SubnetUtils(IPtoCIDR.long2ip(ip) + "/" + noiseLine[cidrIndex]);
								subnetUtils.setInclusiveHostCount(true);
								subnetInfo = subnetUtils.getInfo();
								// The range tree gets the numeric low and high addresses of the
								// subnet, while the IP tree keeps the per-address reputation and
								// categories.
								ThreatStore.getThreatStore().put(treeNameIpRange, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
							}
							break;

						case "URLHASH":
							reputation = null;
							if (noiseLine.length > reputationIndex) {
								reputation = Long.parseLong(noiseLine[reputationIndex]);
							}
							if (null != reputation && reputation <= minTrustworthyReputation) {
								categories = new JSONArray();
								if (categoryMap != null) {
									String[] categoriesIds = (noiseLine.length > categoryIndex ? noiseLine[categoryIndex] : "").split(",");
									Object category;
									for (String categoryId : categoriesIds) {
										category = categoryMap.opt(categoryId);
										if (category != null) {
											categories.put(category);
										}
									}
								} else if (!categoryMasks.isEmpty()) {
									int categoryCode = Integer.parseInt(noiseLine[categoryIndex]);
									for (Integer bitMask : categoryMasks.keySet()) {
										if ((twoPower(bitMask) & categoryCode) != 0) {
											categories.put(categoryMasks.get(bitMask));
										}
									}
								}
								threatSourceData = new ThreatSourceData(reputation, categories);
								// URL hashes are keyed by the raw string from the value column and
								// get no range entry.
								DataStore.getDataStore().put(treeNameURL, noiseLine[ipIndex], threatSourceData);
							}
							break;

						default:
							throw new Exception();
					}
				} catch (Exception e) {
					// Any failure in one row, whether from parsing, indexing or storing, is only
					// logged, so one bad line does not abort the rest of the file.
					LOGGER.log(Level.WARNING, "ATADataPersistException: " + e.getMessage());
				}
				recordLine = bufferedReader.readLine();
			}
		}
	}

	/**
	 * Caches 2^p as a long for each bit position; the cast from Math.pow is exact for positions 0
	 * to 62.
	 */
	private static final HashMap<Integer, Long> POWERS = new HashMap<>();
	private static long twoPower(int power) {
		return POWERS.computeIfAbsent(power, p -> (long)Math.pow(2,p));
	}
}
