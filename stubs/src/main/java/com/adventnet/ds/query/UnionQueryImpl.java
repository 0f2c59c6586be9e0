// Stand-in for the maker's persistence framework (com.adventnet.ds.query.UnionQueryImpl): no registry serves it.
package com.adventnet.ds.query;

/** {@code (q1) UNION [ALL] (q2)}; {@code retainDuplicates} selects UNION ALL. */
public class UnionQueryImpl {
    private final SelectQuery leftQuery;
    private final SelectQuery rightQuery;
    private final boolean retainDuplicates;

    public UnionQueryImpl(SelectQuery leftQuery, SelectQuery rightQuery, boolean retainDuplicates) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicates = retainDuplicates;
    }

    public SelectQuery getLeftQuery() {
        return leftQuery;
    }

    public SelectQuery getRightQuery() {
        return rightQuery;
    }

    public boolean isRetainDuplicates() {
        return retainDuplicates;
    }

    @Override
    public String toString() {
        return SQLGenerator.getSelectSQL(this);
    }
}
