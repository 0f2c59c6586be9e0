/*
 * Describes a correlation as an ordered series of queries. Each append gives a query the next bit
 * position, sets that bit in the master bitset, records the position in both direction maps and
 * registers the correlation name under the query in Query. The constructor registers the
 * correlation by name. The static bitsetList holds the pending candidate bitsets per correlation,
 * which CorrelationProcessor fills and removes, and the static maps are created on first add.
 */
package com.zoho.za.dae.correlation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Correlation {

    private String name;
    private static Map<String, Correlation> correlationList;
    private static Map<String, List<BitSet>> bitsetList;
    private Map<String, Integer> bitsetQueryMapping;
    private Map<Integer, String> queryBitsetMapping;

    /**
     * Next free position: after appending A then B, A holds 0, B holds 1 and this field is 2.
     */
    private int bitsetCounter = 0;
    private BitSet bitset;

    public BitSet getMasterBitset() {
        return bitset;
    }

    public String getBitsetQueryMapping(int butSetValue) {
        return queryBitsetMapping.get(butSetValue);
    }

    private synchronized void addQueryBitsetMapping(String queryName) {
        if (queryBitsetMapping == null) {
            queryBitsetMapping = new HashMap<Integer, String>();
        }
        queryBitsetMapping.put(bitsetCounter, queryName);
    }

    public Integer getBitsetQueryMapping(String queryName) {
        return bitsetQueryMapping.get(queryName);
    }

    private synchronized void addBitsetQueryMapping(String queryName) {
        if (bitsetQueryMapping == null) {
            bitsetQueryMapping = new HashMap<String, Integer>();
        }
        bitsetQueryMapping.put(queryName, bitsetCounter);
        addQueryBitsetMapping(queryName);
    }

    public static List<BitSet> getBitsets(String correlationName) {
        return bitsetList.get(correlationName);
    }

    public static void addBitset(Correlation correlation) {
        addBitset(correlation.getName(), new BitSet(correlation));
    }

    /**
     * With an existing list, the candidate is added only if it equals every candidate already
     * there; an empty list always accepts it.
     */
    private static synchronized void addBitset(String correlationName, BitSet bitset) {
        if (bitsetList == null) {
            bitsetList = new HashMap<String, List<BitSet>>();
        }
        if (bitsetList.get(correlationName) != null) {
            boolean flag = true;
            for (BitSet bit : bitsetList.get(correlationName)) {
                if (!bit.equals(bitset)) {
                    flag = false;
                }
            }
            if (flag) {
                bitsetList.get(correlationName).add(bitset);
            }
        } else {
            List<BitSet> list = new ArrayList<BitSet>();
            list.add(bitset);
            bitsetList.put(correlationName, list);
        }
    }

    /**
     * A later correlation with the same name replaces this one in the static map.
     */
    public Correlation(String correlationName) {
        this.bitset = new BitSet();
        this.name = correlationName;
        addCorrelation(this);
    }

    public static Map<String, Correlation> getCorrelations() {
        return correlationList;
    }

    private static synchronized void addCorrelation(Correlation correlation) {
        if (correlationList == null) {
            correlationList = new HashMap<String, Correlation>();
        }
        correlationList.put(correlation.getName(), correlation);
    }

    public String getName() {
        return name;
    }

    public Correlation append(Query query) {
        Query.addCorrelation(query.getName(), this.name);
        this.bitset.set(bitsetCounter, true);
        addBitsetQueryMapping(query.getName());
        bitsetCounter++;
        return this;
    }

    /**
     * query1 also gets the relation as its master relation and query2 as its next query, so its
     * documents are later read from that relation's occurrence list.
     */
    public Correlation append(Query query1, Query query2, Relation relation) {
        this.append(query1);
        this.append(query2);
        query1.setMasterRelation(relation);
        query1.setNextQuery(query2);

        return this;
    }
}
