/*
 * Typed threat store contract that combines lifecycle, range-map and set operations, with static
 * helpers for the singleton and tree names.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.util.ThreatUtil;

import java.util.NavigableMap;
import java.util.Set;

public interface ThreatStore<E, K, V> extends Store, TreeRangeMap<K>, TreeSet<E> {
    NavigableMap<K, V> getMap(String treeName, boolean createNew);

    Set<E> getSet(String treeName, boolean createNew);

    static ThreatStore<String, Long, Long> getThreatStore(boolean... overwrite) {
        // The overwrite varargs pass through unchanged; a call with no argument passes an empty
        // array.
        return AbstractThreatStore.getThreatStore(overwrite);
    }

    static void init() {
        ThreatUtil.init();
    }

    @Deprecated
    static String getCreatorTaxiiTreeName(Long serverId, String treeSetName) {
        // Server ID, "___", then the name: server 5 with "IP" gives "5___IP".
        return serverId + "___" + treeSetName;
    }

    static String getCreatorTaxiiTreeName(Long serverId, MapName treeSetName) {
        // Same "___" format as the string version, using the enum's toString.
        return serverId+"___"+treeSetName.toString();
    }

    static String getThreatAnalyticsTreeName(Long providerId, Long fullVersion, MapName treeName) {
        // Provider 3, full version 7 and name N give "TA_3_7___N", so each full version has its
        // own trees.
        return "TA_" + providerId + "_" + fullVersion + "___" + treeName.toString();
    }
}
