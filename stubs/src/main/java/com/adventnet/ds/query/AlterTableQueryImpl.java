// Stand-in for the maker's persistence framework (com.adventnet.ds.query.AlterTableQueryImpl): no registry serves it.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import java.util.ArrayList;
import java.util.List;

/** The {@link AlterTableQuery} model. */
public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<ColumnDefinition> addedColumns = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void addColumn(ColumnDefinition columnDefinition) {
        addedColumns.add(columnDefinition);
    }

    @Override
    public List<ColumnDefinition> getAddedColumns() {
        return addedColumns;
    }
}
