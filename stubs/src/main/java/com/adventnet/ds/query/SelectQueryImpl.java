// Stand-in for the maker's persistence framework (com.adventnet.ds.query.SelectQueryImpl): no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** The {@link SelectQuery} model. */
public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(addedTable(tables, j));
        }
        return tables;
    }

    /** The table a join brings in: its referenced table, or its base table when only the latter is new. */
    static Table addedTable(List<Table> present, Join j) {
        return contains(present, j.getReferencedTable()) && !contains(present, j.getBaseTable())
                ? j.getBaseTable() : j.getReferencedTable();
    }

    static boolean contains(List<Table> tables, Table t) {
        for (Table p : tables) {
            if (p.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    @Override
    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    @Override
    public void removeSortColumn(int index) {
        sortColumns.remove(index);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public String toString() {
        return SQLGenerator.getSelectSQL(this);
    }
}
