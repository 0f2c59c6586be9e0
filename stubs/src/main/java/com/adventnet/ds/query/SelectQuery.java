// Stand-in for the maker's persistence framework (com.adventnet.ds.query.SelectQuery): no registry serves it.
package com.adventnet.ds.query;

import java.util.List;

/** A SELECT over a base table and its joins; rendered by {@link SQLGenerator#getSelectSQL(SelectQuery)}. */
public interface SelectQuery extends QueryConstants {

    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    /** FROM order: the base table, then the table each join adds, in join order. */
    List<Table> getTableList();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List<SortColumn> sortColumns);

    void removeSortColumn(int index);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();
}
