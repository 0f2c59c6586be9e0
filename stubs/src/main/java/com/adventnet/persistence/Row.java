// Stand-in for the maker's persistence framework (Row): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One row of a dictionary table. Columns are addressed by name (case-insensitive) or by 1-based position; values
 * are held in the column's Java type. A new row starts with the column defaults and a placeholder in each generated
 * column; the placeholder is replaced by the real value when the row is written (or by DataAccess.generateValues).
 */
public class Row {
    /** Operation index: loaded or written, inserted, updated, deleted. */
    static final int NONE = 0, INSERT = 1, UPDATE = 2, DELETE = 3;

    final TableDefinition td;
    final Object[] values;
    Object[] original;
    int operation = NONE;

    public Row(String tableName) {
        td = MetaDataUtil.getDefinition(tableName);
        List<ColumnDefinition> cols = td.getColumnList();
        values = new Object[cols.size()];
        for (int i = 0; i < values.length; i++) {
            ColumnDefinition cd = cols.get(i);
            values[i] = cd.getUniqueValueGeneration() != null ? new Placeholder(td.getTableName(), cd.getColumnName()) : cd.getDefaultValue();
        }
    }

    /** A row read from the database: values already converted. */
    Row(TableDefinition td, Object[] values) {
        this.td = td;
        this.values = values;
        this.original = values.clone();
    }

    public Object get(String columnName) {
        return get(index(columnName));
    }

    public Object get(int columnIndex) {
        checkIndex(columnIndex);
        Object v = values[columnIndex - 1];
        if (v instanceof Placeholder && ((Placeholder) v).value != null) {
            v = ((Placeholder) v).value;
            values[columnIndex - 1] = v;
        }
        return v;
    }

    public void set(String columnName, Object value) {
        set(index(columnName), value);
    }

    public void set(int columnIndex, Object value) {
        checkIndex(columnIndex);
        values[columnIndex - 1] = value instanceof Placeholder ? value
                : MetaDataUtil.toJava(value, td.getColumnList().get(columnIndex - 1).getDataType());
    }

    /** Column names in definition order. */
    public List getColumns() {
        return td.getColumnNames();
    }

    /** The column's type name (BIGINT, INTEGER, DOUBLE, BOOLEAN, CHAR, TIMESTAMP ..). */
    public String getColumnType(String columnName) {
        return td.getColumnList().get(index(columnName) - 1).getDataType();
    }

    /** The value as last read from or written to the database (null for a new row). */
    public Object getOriginalValue(String columnName) {
        return original == null ? null : original[index(columnName) - 1];
    }

    /** 1 insert, 2 update, 3 delete, 0 none pending. */
    public int getOperationIndex() {
        return operation;
    }

    public String getOriginalTableName() {
        return td.getTableName();
    }

    public String getTableName() {
        return td.getTableName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(td.getTableName()).append('{');
        List<ColumnDefinition> cols = td.getColumnList();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(cols.get(i).getColumnName()).append('=').append(get(i + 1));
        }
        return sb.append('}').toString();
    }

    // ---- for the persistence stand-ins ----

    int index(String columnName) {
        int i = td.getColumnIndex(columnName);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + columnName + " in table " + td.getTableName());
        }
        return i;
    }

    private void checkIndex(int columnIndex) {
        if (columnIndex < 1 || columnIndex > values.length) {
            throw new IllegalArgumentException("No column " + columnIndex + " in table " + td.getTableName());
        }
    }

    /** Primary-key values (all values when the table has no primary key). */
    List<Object> pkValues(boolean fromOriginal) {
        Object[] src = fromOriginal && original != null ? original : values;
        List<Object> out = new ArrayList<>();
        List<String> pk = td.getPrimaryKey().getColumnList();
        if (pk.isEmpty()) {
            for (int i = 0; i < src.length; i++) {
                out.add(resolved(src[i]));
            }
        } else {
            for (String c : pk) {
                out.add(resolved(src[index(c) - 1]));
            }
        }
        return out;
    }

    boolean samePk(Row other) {
        return td == other.td && pkValues(false).equals(other.pkValues(false));
    }

    /** Marks the current values as the persisted ones. */
    void persisted() {
        for (int i = 0; i < values.length; i++) {
            values[i] = resolved(values[i]);
        }
        original = values.clone();
        operation = NONE;
    }

    boolean changed(int i) {
        return original == null || !Objects.equals(original[i], resolved(values[i]));
    }

    static Object resolved(Object v) {
        return v instanceof Placeholder && ((Placeholder) v).value != null ? ((Placeholder) v).value : v;
    }

    Row copy() {
        Row r = new Row(td, values.clone());
        r.original = original == null ? null : original.clone();
        r.operation = operation;
        return r;
    }

    /** A generated value not yet allocated: unique by identity. */
    static final class Placeholder {
        final String table;
        final String column;
        Long value;

        Placeholder(String table, String column) {
            this.table = table;
            this.column = column;
        }

        @Override
        public String toString() {
            return value != null ? value.toString() : "UVH@" + table + "." + column + "#" + Integer.toHexString(System.identityHashCode(this));
        }
    }
}
