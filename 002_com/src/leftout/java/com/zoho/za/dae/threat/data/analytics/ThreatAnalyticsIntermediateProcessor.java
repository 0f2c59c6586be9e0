/*
 * Loads one threat-feed export into the MapDB threat store for a given provider and full version.
 * The first line is a JSON array of column headers, each with a _NAME, and the categories column
 * may also carry _MAPPINGS or _MASKS; every later line is a tab-separated record. A header pass
 * finds the column positions and the rule for decoding categories. A record pass, chosen by the
 * name of the first column, then writes reputation, a JSON array of category names and, for IP
 * files, an address range for each record through MapDBThreatContent.mapAddHelperTA.
 */
package com.zoho.za.dae.threat.data.analytics;

import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.za.dae.threat.constants.MapDBMapName;
import com.zoho.za.dae.threat.data.MapDBThreatContent;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.za.dae.utils.SubnetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatAnalyticsIntermediateProcessor {
    public static void processFile(File file, Long providerId, Long fullVersion) throws Exception {
        try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ThreatAnalyticsAgentConstants.INTERMEDIATE_CHARSET))) {
            final String meta = bufferedReader.readLine();
            final JSONArray columnHeaders = new JSONArray(meta);
            // -1 marks a column absent from the header. The three columns tested below must be
            // found, while CIDR stays -1 if absent even though every IP record reads it.
            int reputationIndex = -1, categoriesIndex = -1, cidrIndex = -1, ipUrlhashIndex = -1;
            JSONObject categoryMappings = null;
            // Maps a bit position to a category name, filled from the _MASKS keys, which must
            // parse as decimal integers.
            final HashMap<Integer, String> categoryMasks = new HashMap<>();
            {
                final int numberOfColumns = columnHeaders.length();
                for (int i = 0; i < numberOfColumns; i++) {
                    final JSONObject columnHeader = columnHeaders.getJSONObject(i);
                    final String columnName = columnHeader.getString("_NAME");
                    switch (columnName) {
                        case "IP":
                        // IP and URLHASH share one index, so if both appear the later column wins.
                        case "URLHASH":
                            ipUrlhashIndex = i;
                            break;
                        case "REPUTATION":
                            reputationIndex = i;
                            break;
                        case "CATEGORIES":
                            categoriesIndex = i;
                            // When _MAPPINGS is present, records are decoded through it and _MASKS
                            // is not used for them, even if both are given.
                            categoryMappings = columnHeader.optJSONObject("_MAPPINGS");
                            final JSONObject categoryMasksJO = columnHeader.optJSONObject("_MASKS");
                            if (categoryMasksJO != null) {
                                final Iterator<?> keys = categoryMasksJO.keys();
                                while (keys.hasNext()) {
                                    final String key = (String) keys.next();
                                    categoryMasks.put(Integer.valueOf(key), categoryMasksJO.getString(key));
                                }
                            }
                            break;
                        case "CIDR":
                            cidrIndex = i;
                            break;
                    }
                }
                if (ipUrlhashIndex == -1 || reputationIndex == -1 || categoriesIndex == -1) {
                    throw new Exception();
                }
            }
            // The record layout is picked by the first column's name, not by where the IP or
            // URLHASH column was found.
            final String fileType = columnHeaders.getJSONObject(0).getString("_NAME");
            {
                for (String recordLine = bufferedReader.readLine(); recordLine != null; recordLine = bufferedReader.readLine()) {
                    // String.split drops trailing empty fields, which is why reputation and
                    // categories are read only after length checks.
                    final String[] recordValues = recordLine.split("\t");
                    switch (fileType) {
                        case "IP": {
                            // The IP column is parsed as a long and turned into text by
                            // IPtoCIDR.long2ip; that text keys the reputation and category maps
                            // and forms the subnet below.
                            final String ipValue = IPtoCIDR.long2ip(Long.parseLong(recordValues[ipUrlhashIndex]));
                            if (recordValues.length > reputationIndex) {
                                MapDBThreatContent.mapAddHelperTA(providerId, fullVersion, MapDBMapName.IP_REPUTATION, ipValue, recordValues[reputationIndex]);
                            }
                            JSONArray categories = new JSONArray();
                            if (categoryMappings != null) {
                                // Comma-separated keys are looked up in _MAPPINGS and unknown keys
                                // are skipped. A missing column becomes one empty key, so the row
                                // can end with an empty array, which is still stored as [].
                                final String[] categoryKeys = (recordValues.length > categoriesIndex ? recordValues[categoriesIndex] : "").split(",");
                                for (String categoryKey : categoryKeys) {
                                    final Object categoryMappingValue = categoryMappings.opt(categoryKey);
                                    if (categoryMappingValue != null) {
                                        categories.put(categoryMappingValue);
                                    }
                                }
                            } else if (!categoryMasks.isEmpty()) {
                                // This branch has no length check, so the categories column must
                                // be present and hold a decimal integer whose set bits select
                                // names. For example, masks {0:a, 2:b} with value 5 (binary 101)
                                // give both a and b, in HashMap key order.
                                final Integer categoryKey = Integer.valueOf(recordValues[categoriesIndex]);
                                for (Integer mask : categoryMasks.keySet()) {
                                    if ((twoPower(mask) & categoryKey) != 0) {
                                        categories.put(categoryMasks.get(mask));
                                    }
                                }
                            }
                            MapDBThreatContent.mapAddHelperTA(providerId, fullVersion, MapDBMapName.IP_CATEGORIES, ipValue, categories.toString());
                            // The address and the prefix length from the CIDR column form one
                            // block, and its low and high addresses become a Long-to-Long entry in
                            // IP_RANGE.
                            final SubnetUtils subnetUtils = new SubnetUtils(ipValue + "/" + recordValues[cidrIndex]);
                            subnetUtils.setInclusiveHostCount(true);
                            final SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                            MapDBThreatContent.mapAddHelperTA(providerId, fullVersion, MapDBMapName.IP_RANGE, Long.valueOf(subnetInfo.asInteger(subnetInfo.getLowAddress())), Long.valueOf(subnetInfo.asInteger(subnetInfo.getHighAddress())));
                            break;
                        }
                        // URL hashes are stored as the raw column text, with the same reputation
                        // and category handling as IP rows but no range entry.
                        case "URLHASH": {
                            if (recordValues.length > reputationIndex) {
                                MapDBThreatContent.mapAddHelperTA(providerId, fullVersion, MapDBMapName.URLHASH_REPUTATION, recordValues[ipUrlhashIndex], recordValues[reputationIndex]);
                            }
                            JSONArray categories = new JSONArray();
                            if (categoryMappings != null) {
                                final String[] categoryKeys = (recordValues.length > categoriesIndex ? recordValues[categoriesIndex] : "").split(",");
                                for (String categoryKey : categoryKeys) {
                                    final Object categoryMappingValue = categoryMappings.opt(categoryKey);
                                    if (categoryMappingValue != null) {
                                        categories.put(categoryMappingValue);
                                    }
                                }
                            } else if (!categoryMasks.isEmpty()) {
                                final Integer categoryKey = Integer.valueOf(recordValues[categoriesIndex]);
                                for (Integer mask : categoryMasks.keySet()) {
                                    if ((twoPower(mask) & categoryKey) != 0) {
                                        categories.put(categoryMasks.get(mask));
                                    }
                                }
                            }
                            MapDBThreatContent.mapAddHelperTA(providerId, fullVersion, MapDBMapName.URLHASH_CATEGORIES, recordValues[ipUrlhashIndex], categories.toString());
                            break;
                        }
                        // Any other first column fails only when a record is read, so a
                        // header-only file of another type returns without error.
                        default:
                            throw new Exception();
                    }
                }
            }
        }

    }

    /**
     * Returns 2 to the power mask, cached per mask. For example, mask 3 gives 8, so the bit test
     * against 13 (binary 1101) is non-zero.
     */
    private static long twoPower(int mask) {
        return POWERS.computeIfAbsent(mask, s -> ((long) Math.pow(2, s)));
    }

    /**
     * Shared by every call to processFile; entries are never removed.
     */
    private static final HashMap<Integer, Long> POWERS = new HashMap<>();
}
