// Stand-in for the maker's persistence framework (DataObject): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows grouped per table (tables and rows in insertion order) plus the pending changes: rows added, rows updated and
 * rows deleted, which Persistence.add / update write in one transaction. Criteria are evaluated in memory.
 */
public class DataObject {
    final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> deleted = new ArrayList<>();

    DataObject() {
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    /** The table's rows (a snapshot, so the caller may change the DataObject while iterating). */
    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria).iterator();
    }

    /** The first row of the table, or null. */
    public Row getRow(String tableName) throws DataAccessException {
        return getFirstRow(tableName);
    }

    /** The first row of the table that matches, or null. */
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> m = matching(tableName, criteria);
        return m.isEmpty() ? null : m.get(0);
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getFirstRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    /** Adds a new row, to be inserted. */
    public void addRow(Row row) throws DataAccessException {
        row.operation = Row.INSERT;
        put(row);
    }

    /** Marks the row as changed; a row not in this DataObject replaces the one with the same primary key. */
    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = tables.computeIfAbsent(row.getTableName().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        if (!containsSame(rows, row)) {
            for (int i = 0; i < rows.size(); i++) {
                Row old = rows.get(i);
                if (old.samePk(row)) {
                    if (row.original == null) {
                        row.original = old.original;
                    }
                    if (row.operation == Row.NONE) {
                        row.operation = old.operation;
                    }
                    rows.set(i, row);
                    break;
                }
            }
            if (!containsSame(rows, row)) {
                rows.add(row);
            }
        }
        if (row.operation != Row.INSERT) {
            row.operation = Row.UPDATE;
        }
    }

    /** Deletes the row and, within this DataObject, the rows that reference it. */
    public void deleteRow(Row row) throws DataAccessException {
        delete(row, true);
    }

    /** Deletes the matching rows and, within this DataObject, the rows that reference them. */
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            delete(r, true);
        }
    }

    /** Deletes the matching rows only. */
    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            delete(r, false);
        }
    }

    /** Takes over the other DataObject's rows (with their pending changes) that this one lacks. */
    public void merge(DataObject other) throws DataAccessException {
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                if (findRow(r) == null) {
                    put(r);
                }
            }
        }
        deleted.addAll(other.deleted);
    }

    /** Takes over all the other DataObject's rows and pending changes. */
    public void append(DataObject other) throws DataAccessException {
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                put(r);
            }
        }
        deleted.addAll(other.deleted);
    }

    /** The row of this DataObject with the same primary key, or null. */
    public Row findRow(Row row) throws DataAccessException {
        for (Row r : rows(row.getTableName())) {
            if (r == row || r.samePk(row)) {
                return r;
            }
        }
        return null;
    }

    /** Sets the value in each of the table's rows and marks them as changed (UEBACustomViewAPI shows all of a view's columns so). */
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        if (getFirstRow(tableName) == null) {
            throw new DataAccessException("No row of " + tableName + " in the DataObject");
        }
        for (Row r : new ArrayList<>(rows(tableName))) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        tables.forEach((t, rows) -> sb.append("\n  ").append(t).append(": ").append(rows));
        if (!deleted.isEmpty()) {
            sb.append("\n  deleted: ").append(deleted);
        }
        return sb.append("\n}").toString();
    }

    // ---- for the persistence stand-ins ----

    /** Names of the tables that have rows. */
    public List<String> getTableNames() {
        List<String> out = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                out.add(rows.get(0).getTableName());
            }
        }
        return out;
    }

    List<Row> rows(String tableName) {
        List<Row> rows = tables.get(tableName.toLowerCase(Locale.ROOT));
        return rows == null ? new ArrayList<>() : rows;
    }

    /** Adds the row as is (no change recorded) unless it is already there; returns the table's list. */
    List<Row> put(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        if (!containsSame(rows, row)) {
            rows.add(row);
        }
        return rows;
    }

    private static boolean containsSame(List<Row> rows, Row row) {
        for (Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (criteria == null || criteria.matches(c -> valueOf(r, c))) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * The column's value for the row: of the row itself, or, for a column of another table, of the row of that table in
     * this DataObject that the row refers to through a foreign key (a group's category, a category's module...).
     */
    private Object valueOf(Row r, Column c) {
        String name = c.getColumnName();
        if (name == null) {
            return null;
        }
        if (c.getTableAlias() != null && !c.getTableAlias().equalsIgnoreCase(r.getTableName())) {
            Row master = referred(r, c.getTableAlias(), new ArrayList<>());
            return master == null ? null : valueOf(master, c);
        }
        int i = r.td.getColumnIndex(name);
        return i < 0 ? null : r.get(i);
    }

    /** The row of the table that the row refers to, directly or through the rows it refers to, or null. */
    private Row referred(Row r, String table, List<String> seen) {
        seen.add(r.getTableName().toLowerCase(Locale.ROOT));
        for (Object o : r.td.getForeignKeyList()) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            if (seen.contains(fk.getMasterTableName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            for (Row master : rows(fk.getMasterTableName())) {
                boolean refers = true;
                for (int k = 0; k < fk.getSlaveColumns().size() && refers; k++) {
                    Object v = Row.resolved(r.get(fk.getSlaveColumns().get(k)));
                    Object m = Row.resolved(master.get(fk.getMasterColumns().get(k)));
                    refers = v != null && (v instanceof Number && m instanceof Number ? ((Number) v).longValue() == ((Number) m).longValue() : v.equals(m));
                }
                if (refers) {
                    Row found = master.getTableName().equalsIgnoreCase(table) ? master : referred(master, table, seen);
                    if (found != null) {
                        return found;
                    }
                    break;
                }
            }
        }
        return null;
    }

    private void delete(Row row, boolean cascade) {
        List<Row> rows = rows(row.getTableName());
        if (!rows.removeIf(r -> r == row)) {
            return;
        }
        if (row.operation != Row.INSERT) {
            row.operation = Row.DELETE;
            deleted.add(row);
        }
        if (!cascade) {
            return;
        }
        for (List<Row> children : new ArrayList<>(tables.values())) {
            if (children.isEmpty()) {
                continue;
            }
            TableDefinition ctd = children.get(0).td;
            for (Object o : ctd.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                if (!fk.getMasterTableName().equalsIgnoreCase(row.getTableName())) {
                    continue;
                }
                for (Row child : new ArrayList<>(children)) {
                    boolean refers = true;
                    for (int k = 0; k < fk.getSlaveColumns().size() && refers; k++) {
                        Object v = Row.resolved(child.get(fk.getSlaveColumns().get(k)));
                        refers = v != null && v.equals(Row.resolved(row.get(fk.getMasterColumns().get(k))));
                    }
                    if (refers) {
                        delete(child, true);
                    }
                }
            }
        }
    }
}
