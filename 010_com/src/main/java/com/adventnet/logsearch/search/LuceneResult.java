package com.adventnet.logsearch.search;

/**
 * Deprecated; its only member reports a constant search time.
 */
@Deprecated
public class LuceneResult {

    /** Search time is no longer tracked.
     * @return always -1.
     */
    @Deprecated
    public long getSearchTime() {
        return -1l;
    }
}
