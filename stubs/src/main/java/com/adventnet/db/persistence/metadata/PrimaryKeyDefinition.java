// Stand-in for the maker's persistence framework (PrimaryKeyDefinition): no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** The primary key of a table. */
public class PrimaryKeyDefinition {
    private String name;
    private String tableName;
    private final List<String> columnList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public void addColumnName(String column) {
        columnList.add(column);
    }
}
