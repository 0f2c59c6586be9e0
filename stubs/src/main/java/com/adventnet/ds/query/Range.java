// Stand-in for the maker's persistence framework (com.adventnet.ds.query.Range): no registry serves it.
package com.adventnet.ds.query;

/** A page of a result: 1-based start (0 or less behaves as 1) and a row count (-1 means no limit). */
public class Range {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = Math.max(startIndex, 1);
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
