// Stand-in for the maker's persistence framework (QueryConstructor): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Builds simple queries. */
public final class QueryConstructor {
    private QueryConstructor() {
    }

    /** {@code SELECT table.* FROM table [WHERE criteria]}. */
    public static SelectQuery get(String tableName, Criteria criteria) {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        if (criteria != null) {
            q.setCriteria(criteria);
        }
        return q;
    }
}
