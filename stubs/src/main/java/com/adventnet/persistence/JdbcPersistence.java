// Stand-in for the maker's persistence framework (Persistence implementation): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The {@link Persistence} over the PostgreSQL database of {@link RelationalAPI}. */
public final class JdbcPersistence implements Persistence {
    private static final JdbcPersistence INSTANCE = new JdbcPersistence();

    private JdbcPersistence() {
    }

    public static JdbcPersistence getInstance() {
        return INSTANCE;
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableName, criteria));
    }

    @Override
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = tableNames.get(i);
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                join = fkJoin(tableNames.get(j), table);
            }
            if (join == null) {
                throw new DataAccessException("No foreign key joins " + table + " to " + tableNames.subList(0, i), null);
            }
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return get(query);
    }

    /** A left join of {@code table} to {@code joined} along a foreign key between them, or null. */
    private static Join fkJoin(String joined, String table) {
        for (boolean tableRefers : new boolean[] {true, false}) {
            TableDefinition slave = MetaDataUtil.lookup(tableRefers ? table : joined);
            for (Object o : slave == null ? List.of() : slave.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                if (fk.getMasterTableName().equalsIgnoreCase(tableRefers ? joined : table)) {
                    String[] slaveCols = fk.getSlaveColumns().toArray(new String[0]);
                    String[] masterCols = fk.getMasterColumns().toArray(new String[0]);
                    return tableRefers
                            ? new Join(joined, table, masterCols, slaveCols, Join.LEFT_JOIN)
                            : new Join(joined, table, slaveCols, masterCols, Join.LEFT_JOIN);
                }
            }
        }
        return null;
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        // the table slot and column index of each result position (null for values of no table)
        List<TableDefinition> slots = new ArrayList<>();
        Map<String, Integer> slotOfAlias = new HashMap<>();
        for (Table t : query.getTableList()) {
            TableDefinition td = MetaDataUtil.lookup(t.getTableName());
            if (td == null) {
                td = definition(t.getTableName(), true);
            }
            slotOfAlias.put(t.getTableAlias().toLowerCase(Locale.ROOT), slots.size());
            slots.add(td);
        }
        List<int[]> positions = new ArrayList<>();
        for (Column c : query.getSelectColumns()) {
            String name = c.getColumnName();
            String alias = c.getTableAlias();
            if (name == null) {
                positions.add(null);
            } else if (name.equals("*")) {
                for (int s = 0; s < slots.size(); s++) {
                    if (alias == null || slotOfAlias.get(alias.toLowerCase(Locale.ROOT)) == s) {
                        TableDefinition td = slots.get(s);
                        if (td == null) {
                            throw new DataAccessException("Cannot expand * over " + query.getTableList().get(s).getTableName());
                        }
                        for (int i = 1; i <= td.getColumnList().size(); i++) {
                            positions.add(new int[] {s, i});
                        }
                    }
                }
            } else {
                Integer slot = alias == null ? null : slotOfAlias.get(alias.toLowerCase(Locale.ROOT));
                TableDefinition td = slot == null ? null : slots.get(slot);
                int i = td == null ? -1 : td.getColumnIndex(name);
                positions.add(i < 0 ? null : new int[] {slot, i});
            }
        }
        String sql = SQLGenerator.getSelectSQL(query);
        DataObject dobj = new WritableDataObject();
        List<Map<List<Object>, Row>> seen = new ArrayList<>();
        for (int s = 0; s < slots.size(); s++) {
            seen.add(new HashMap<>());
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.getMetaData().getColumnCount() != positions.size()) {
                throw new DataAccessException("The query returns " + rs.getMetaData().getColumnCount() + " columns, expected "
                        + positions.size() + ": " + sql);
            }
            while (rs.next()) {
                Object[][] values = new Object[slots.size()][];
                boolean[] any = new boolean[slots.size()];
                for (int p = 0; p < positions.size(); p++) {
                    int[] pos = positions.get(p);
                    if (pos == null) {
                        continue;
                    }
                    TableDefinition td = slots.get(pos[0]);
                    if (values[pos[0]] == null) {
                        values[pos[0]] = new Object[td.getColumnList().size()];
                    }
                    Object v = MetaDataUtil.toJava(rs.getObject(p + 1), td.getColumnList().get(pos[1] - 1).getDataType());
                    values[pos[0]][pos[1] - 1] = v;
                    any[pos[0]] |= v != null;
                }
                for (int s = 0; s < slots.size(); s++) {
                    if (!any[s]) {
                        continue; // not selected, or no match of a left join
                    }
                    Row row = new Row(slots.get(s), values[s]);
                    if (seen.get(s).putIfAbsent(dedupKey(row), row) == null) {
                        dobj.put(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        return dobj;
    }

    /** Primary-key values when all were selected, else all values. */
    private static List<Object> dedupKey(Row row) {
        List<Object> key = row.pkValues(false);
        if (key.contains(null)) {
            key = new ArrayList<>(Arrays.asList(row.values));
        }
        key.add(0, row.getTableName().toLowerCase(Locale.ROOT));
        return key;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return executeUpdate(SQLGenerator.getUpdateSQL(query));
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return executeUpdate(SQLGenerator.getDeleteSQL(query));
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        Column c = criteria.getColumn();
        if (c == null || c.getTableAlias() == null) {
            throw new DataAccessException("Cannot tell the table of the criteria " + criteria);
        }
        return delete(c.getTableAlias(), criteria);
    }

    /** Deletes the table's rows that match (all rows for a null criteria). */
    int delete(String tableName, Criteria criteria) throws DataAccessException {
        definition(tableName, false);
        return executeUpdate("DELETE FROM " + SQLGenerator.ident(tableName)
                + (criteria == null ? "" : " WHERE " + SQLGenerator.getCriteriaSQL(criteria)));
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    @Override
    public void alterTable(AlterTableQuery query) throws DataAccessException {
        TableDefinition td = definition(query.getTableName(), false);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (ColumnDefinition cd : query.getAddedColumns()) {
                RelationalAPI.getInstance().execute(c, "ALTER TABLE " + SQLGenerator.ident(td.getTableName())
                        + " ADD COLUMN IF NOT EXISTS " + RelationalAPI.columnSQL(cd));
                if (td.getColumnDefinitionByName(cd.getColumnName()) == null) {
                    td.addColumnDefinition(cd);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public void dropTable(String tableName) throws DataAccessException {
        executeUpdate("DROP TABLE IF EXISTS " + SQLGenerator.ident(tableName) + " CASCADE");
        MetaDataUtil.removeTableDefinition(tableName);
    }

    // ---- used by DataAccess ----

    void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        td.setModuleName(moduleName);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            RelationalAPI.getInstance().createTable(c, td);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        MetaDataUtil.addTableDefinition(td);
    }

    /** Allocates the generated values of the rows at once. */
    void generateValues(List<Row> rows) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (Row r : rows) {
                allocate(c, r);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    // ---- writing a change set ----

    private DataObject write(DataObject dobj) throws DataAccessException {
        List<TableDefinition> tds = new ArrayList<>();
        for (List<Row> rows : dobj.tables.values()) {
            if (!rows.isEmpty()) {
                tds.add(rows.get(0).td);
            }
        }
        for (Row r : dobj.deleted) {
            if (!tds.contains(r.td)) {
                tds.add(r.td);
            }
        }
        List<TableDefinition> order = MetaDataUtil.sortByDependency(tds);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            try {
                for (int t = order.size() - 1; t >= 0; t--) { // children first
                    for (Row r : dobj.deleted) {
                        if (r.td == order.get(t)) {
                            execute(c, "DELETE FROM " + SQLGenerator.ident(r.getTableName()), null, r);
                        }
                    }
                }
                for (TableDefinition td : order) { // parents first
                    for (Row r : dobj.rows(td.getTableName())) {
                        if (r.operation == Row.INSERT) {
                            insert(c, r);
                        }
                    }
                }
                for (TableDefinition td : order) {
                    for (Row r : dobj.rows(td.getTableName())) {
                        if (r.operation == Row.UPDATE) {
                            update(c, r);
                        }
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        for (List<Row> rows : dobj.tables.values()) {
            for (Row r : rows) {
                r.persisted();
            }
        }
        dobj.deleted.clear();
        return dobj;
    }

    private void insert(Connection c, Row r) throws SQLException {
        allocate(c, r);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        List<ColumnDefinition> cds = r.td.getColumnList();
        for (int i = 0; i < cds.size(); i++) {
            Object v = Row.resolved(r.values[i]);
            if (v instanceof Row.Placeholder) { // a generated value of a row not written yet
                v = nextValue(c, ((Row.Placeholder) v).table, ((Row.Placeholder) v).column);
                ((Row.Placeholder) r.values[i]).value = (Long) v;
            }
            if (v != null) {
                cols.append(cols.length() == 0 ? "" : ", ").append(SQLGenerator.ident(cds.get(i).getColumnName()));
                marks.append(marks.length() == 0 ? "?" : ", ?");
                params.add(v);
            }
        }
        String sql = cols.length() == 0 ? "INSERT INTO " + SQLGenerator.ident(r.getTableName()) + " DEFAULT VALUES"
                : "INSERT INTO " + SQLGenerator.ident(r.getTableName()) + " (" + cols + ") VALUES (" + marks + ")";
        run(c, sql, params);
    }

    private void update(Connection c, Row r) throws SQLException {
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        List<ColumnDefinition> cds = r.td.getColumnList();
        for (int i = 0; i < cds.size(); i++) {
            if (r.changed(i)) {
                set.append(set.length() == 0 ? "" : ", ").append(SQLGenerator.ident(cds.get(i).getColumnName())).append(" = ?");
                params.add(Row.resolved(r.values[i]));
            }
        }
        if (set.length() > 0) {
            execute(c, "UPDATE " + SQLGenerator.ident(r.getTableName()) + " SET " + set, params, r);
        }
    }

    /** Runs {@code sql WHERE <the row's original primary key>}. */
    @SuppressWarnings("unchecked")
    private void execute(Connection c, String sql, List<Object> params, Row r) throws SQLException {
        List<Object> all = params == null ? new ArrayList<>() : new ArrayList<>(params);
        List<String> keyCols = r.td.getPrimaryKey().getColumnList();
        if (keyCols.isEmpty()) {
            keyCols = (List<String>) r.td.getColumnNames();
        }
        List<Object> key = r.pkValues(true);
        StringBuilder where = new StringBuilder();
        for (int k = 0; k < keyCols.size(); k++) {
            where.append(k == 0 ? " WHERE " : " AND ").append(SQLGenerator.ident(keyCols.get(k)));
            if (key.get(k) == null) {
                where.append(" IS NULL");
            } else {
                where.append(" = ?");
                all.add(key.get(k));
            }
        }
        run(c, sql + where, all);
    }

    private static void run(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                Object v = params.get(i);
                if (v == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    ps.setObject(i + 1, v);
                }
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + params + "]", e.getSQLState(), e);
        }
    }

    /** Gives every generated column of the row a real value. */
    private static void allocate(Connection c, Row r) throws SQLException {
        List<ColumnDefinition> cds = r.td.getColumnList();
        for (int i = 0; i < cds.size(); i++) {
            if (cds.get(i).getUniqueValueGeneration() == null) {
                continue;
            }
            Object v = r.values[i];
            if (v == null || (v instanceof Row.Placeholder && ((Row.Placeholder) v).value == null)) {
                Long id = nextValue(c, r.getTableName(), cds.get(i).getColumnName());
                if (v != null) {
                    ((Row.Placeholder) v).value = id;
                }
                r.values[i] = id;
            } else {
                r.values[i] = Row.resolved(v);
            }
        }
    }

    private static Long nextValue(Connection c, String table, String column) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
            ps.setString(1, SQLGenerator.ident(table));
            ps.setString(2, column.toLowerCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static int executeUpdate(String sql) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static TableDefinition definition(String tableName, boolean nullable) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null && !nullable) {
                throw new DataAccessException("Unknown table " + tableName);
            }
            return td;
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
