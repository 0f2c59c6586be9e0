// Stand-in for the maker's persistence framework (com.adventnet.ds.query.Table): no registry serves it.
package com.adventnet.ds.query;

/** A table of a query, with an alias that defaults to the table name. */
public class Table {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, null);
    }

    Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias != null ? tableAlias : tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public String toString() {
        return SQLGenerator.tableRef(this);
    }
}
