// Stand-in for the maker's persistence framework (TableDefinition): no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A table of the dictionary: columns in definition order, primary key, unique keys, foreign keys and indexes. */
public class TableDefinition {
    private String tableName;
    private String moduleName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<List<String>> uniqueKeys = new ArrayList<>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        column.setTableName(tableName);
        columns.add(column);
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    /** Column names in definition order. */
    public List getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    /** The column of that name (case-insensitive), or null. */
    public ColumnDefinition getColumnDefinitionByName(String name) {
        int i = getColumnIndex(name);
        return i > 0 ? columns.get(i - 1) : null;
    }

    /** 1-based position of the column (case-insensitive), or -1. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getColumnName().equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<List<String>> getUniqueKeys() {
        return uniqueKeys;
    }

    public List getForeignKeyList() {
        return foreignKeys;
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }
}
