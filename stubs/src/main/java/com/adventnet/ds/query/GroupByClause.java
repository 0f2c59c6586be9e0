// Stand-in for the maker's persistence framework (com.adventnet.ds.query.GroupByClause): no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The GROUP BY columns of a select; built from a list of {@link Column} or {@link GroupByColumn}. */
public class GroupByClause {
    private final List<Column> columns = new ArrayList<>();

    public GroupByClause(List<?> groupByColumns) {
        for (Object o : groupByColumns) {
            columns.add(o instanceof GroupByColumn ? ((GroupByColumn) o).getColumn() : (Column) o);
        }
    }

    public List<Column> getGroupByColumns() {
        return Collections.unmodifiableList(columns);
    }
}
