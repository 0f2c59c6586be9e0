// Stand-in for the maker's persistence framework (CVTableModel): no registry serves it.
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;

import java.util.HashMap;
import java.util.List;

/** The rows of a table view; columns are the query's select columns, in order. */
public class CVTableModel {
    private final Column[] columns;
    private final List<Object[]> rows;
    private final long totalRecordsCount;

    public CVTableModel(Column[] columns, List<Object[]> rows, long totalRecordsCount) {
        this.columns = columns;
        this.rows = rows;
        this.totalRecordsCount = totalRecordsCount;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    public Column[] getColumns() {
        return columns;
    }

    /** The row keyed by the very Column objects of {@link #getColumns()}. */
    public HashMap<Column, Object> getRow(long row) {
        HashMap<Column, Object> map = new HashMap<>();
        Object[] values = rows.get((int) row);
        for (int i = 0; i < columns.length && i < values.length; i++) {
            map.put(columns[i], values[i]);
        }
        return map;
    }

    /** The number of rows of the query without its Range. */
    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
