// Stand-in for the maker's persistence framework (com.adventnet.ds.query.GroupByColumn): no registry serves it.
package com.adventnet.ds.query;

/** A GROUP BY item; the flag (case sensitivity) does not change the PostgreSQL rendering. */
public class GroupByColumn {
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
