// Stand-in for the maker's persistence framework (com.adventnet.ds.query.DerivedTable): no registry serves it.
package com.adventnet.ds.query;

/** A sub-select used as a table: rendered as {@code (SELECT ..) "alias"}. */
public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
