// Stand-in for the maker's persistence framework (com.adventnet.ds.query.DataSet): no registry serves it.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * A forward-only result over a JDBC {@link ResultSet}: values by 1-based index or by column name or alias
 * (case-insensitive). Column names are the select columns' aliases as the query gave them (the result-set labels,
 * upper-cased as the schema names them, for columns that a {@code "t".*} expands to). {@link #close()} also closes
 * the statement.
 */
public class DataSet {
    private final ResultSet rs;
    private final String[] names;

    /** @param query the query the result comes from, for the column names; null to use the result-set labels */
    public DataSet(ResultSet rs, SelectQuery query) throws SQLException {
        this.rs = rs;
        ResultSetMetaData md = rs.getMetaData();
        names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1);
        }
        if (query == null) {
            return;
        }
        List<Column> cols = query.getSelectColumns();
        int stars = 0;
        for (Column c : cols) {
            stars += "*".equals(c.getColumnName()) ? 1 : 0;
        }
        if (stars > 1 || (stars == 0 && cols.size() != names.length) || cols.size() - stars > names.length) {
            return;
        }
        int starWidth = names.length - (cols.size() - stars);
        int pos = 0;
        for (Column c : cols) {
            if ("*".equals(c.getColumnName())) {
                for (int k = pos; k < pos + starWidth; k++) names[k] = names[k].toUpperCase(java.util.Locale.ROOT);
                pos += starWidth;
                continue;
            }
            String alias = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumn().getColumnAlias();
            if (alias != null) {
                names[pos] = alias;
            }
            pos++;
        }
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public int getColumnCount() {
        return names.length;
    }

    /** The name of the 1-based column. */
    public String getColumnName(int index) {
        return names[index - 1];
    }

    private int indexOf(String name) throws SQLException {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return rs.findColumn(name);
    }

    public Object getValue(int index) throws SQLException {
        return rs.getObject(index);
    }

    public Object getValue(String name) throws SQLException {
        return getValue(indexOf(name));
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String name) throws SQLException {
        return getAsString(indexOf(name));
    }

    public Long getAsLong(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Long getAsLong(String name) throws SQLException {
        return getAsLong(indexOf(name));
    }

    public Long getLong(int index) throws SQLException {
        return getAsLong(index);
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }

    /** Closes the result set and its statement. */
    public void close() throws SQLException {
        Statement st = rs.isClosed() ? null : rs.getStatement();
        try {
            rs.close();
        } finally {
            if (st != null) {
                st.close();
            }
        }
    }
}
