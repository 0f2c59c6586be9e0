/*
 * A deprecated placeholder for an older batch result: every getter ignores its input and returns a
 * fixed value, -1 for counts, ids and time, false for the end flag and null for the lists and
 * field map.
 */
package com.adventnet.logsearch.search;

import java.util.List;
import java.util.TreeMap;

@Deprecated
public class BatchResult {

    @Deprecated
    public int getStartIndexID() {
        return -1;
    }

    @Deprecated
    public int getStartDocID() {
        return -1;
    }

    @Deprecated
    public int getStartRowID() {
        return -1;
    }

    @Deprecated
    public int getIndexID() {
        return -1;
    }

    @Deprecated
    public int getDocID() {
        return -1;
    }

    @Deprecated
    public int getRowID() {
        return -1;
    }

    @Deprecated
    public int getRealDocsCount() {
        return -1;
    }

    @Deprecated
    public int getTotalCount() {
        return -1;
    }

    @Deprecated
    public int getApproxCount() {
        return -1;
    }

    @Deprecated
    public int getStoredIndexID() {
        return -1;
    }

    @Deprecated
    public int getStoredDocID() {
        return -1;
    }

    @Deprecated
    public boolean isEndReached() {
        return false;
    }

    @Deprecated
    public int getSearchCount() {
        return -1;
    }

    /**
     * Returns null for any field name, so callers must check for null before use.
     */
    @Deprecated
    public TreeMap getFieldsValue(String fieldName) {
        return null;
    }

    @Deprecated
    public List getMatchResults() {
        return null;
    }

    @Deprecated
    public long getSearchTime() {
        return -1;
    }

    @Deprecated
    public List getResults() {
        return null;
    }
}
