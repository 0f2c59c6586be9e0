// Stand-in for the maker's persistence framework (RelationalAPI): no registry serves it.
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.cp.LogicalConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * JDBC access to the PostgreSQL database of {@link PersistenceInitializer}: a small pool of PgJDBC connections handed
 * out as {@link LogicalConnection}s. The first connection creates the database if absent, and the dictionary's
 * tables that are absent, with their seed rows (a cold start when none of them existed) and the rows of the data files
 * ({@link com.adventnet.persistence.xml.DataXmlLoader}).
 */
public final class RelationalAPI {
    private static final Logger LOG = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final int MAX_IDLE = 16;

    private final Deque<Connection> idle = new ArrayDeque<>();
    private boolean started;
    private boolean coldStart;

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        synchronized (this) {
            if (!started) {
                start();
            }
        }
        Connection physical = null;
        synchronized (idle) {
            while (physical == null && !idle.isEmpty()) {
                Connection c = idle.pop();
                if (!c.isClosed()) {
                    physical = c;
                }
            }
        }
        return wrap(physical != null ? physical : open());
    }

    public DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException {
        return query(SQLGenerator.getSelectSQL(query), query, conn);
    }

    public DataSet executeQuery(UnionQueryImpl query, Connection conn) throws SQLException {
        return query(SQLGenerator.getSelectSQL(query), null, conn);
    }

    public DataSet executeQuery(String sql, Connection conn) throws SQLException {
        return query(sql, null, conn);
    }

    private static DataSet query(String sql, SelectQuery query, Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            return new DataSet(stmt.executeQuery(sql), query);
        } catch (SQLException e) {
            stmt.close();
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }

    public String getSelectSQL(SelectQuery query) {
        return SQLGenerator.getSelectSQL(query);
    }

    /** {@code UPDATE table SET col = value, .. WHERE criteria}; keys are Columns or column names, values literals or Columns. */
    public String getUpdateSQL(String tableName, HashMap<Object, Object> values, Criteria criteria) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLGenerator.ident(tableName)).append(" SET ");
        String sep = "";
        for (Map.Entry<Object, Object> e : values.entrySet()) {
            String col = e.getKey() instanceof Column ? ((Column) e.getKey()).getColumnName() : e.getKey().toString();
            sql.append(sep).append(SQLGenerator.ident(col)).append(" = ").append(SQLGenerator.literal(e.getValue()));
            sep = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(SQLGenerator.getCriteriaSQL(criteria));
        }
        return sql.toString();
    }

    public boolean execute(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            return stmt.execute(sql);
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }

    // ---- for the stand-ins ----

    /** True when this JVM created the dictionary's tables. */
    public boolean isColdStart() {
        try {
            getConnection().close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return coldStart;
    }

    /** Creates the table (if absent) with its keys and indexes. */
    public void createTable(Connection conn, TableDefinition td) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SQLGenerator.ident(td.getTableName())).append(" (");
        String sep = "";
        for (ColumnDefinition cd : td.getColumnList()) {
            sql.append(sep).append(columnSQL(cd));
            sep = ", ";
        }
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            sql.append(", PRIMARY KEY (").append(idents(td.getPrimaryKey().getColumnList())).append(')');
        }
        for (List<String> uk : td.getUniqueKeys()) {
            sql.append(", UNIQUE (").append(idents(uk)).append(')');
        }
        for (Object o : td.getForeignKeyList()) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            sql.append(", FOREIGN KEY (").append(idents(fk.getSlaveColumns())).append(") REFERENCES ")
                    .append(SQLGenerator.ident(fk.getMasterTableName())).append(" (").append(idents(fk.getMasterColumns())).append(')');
            if (fk.isCascade()) {
                sql.append(" ON DELETE CASCADE");
            }
        }
        execute(conn, sql.append(')').toString());
        for (IndexDefinition idx : td.getIndexes()) {
            execute(conn, "CREATE INDEX IF NOT EXISTS " + SQLGenerator.ident(idx.getName()) + " ON "
                    + SQLGenerator.ident(td.getTableName()) + " (" + idents(idx.getColumns()) + ")");
        }
    }

    /** Closes the idle connections. */
    public void closeConnections() {
        synchronized (idle) {
            for (Connection c : idle) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                    // closing anyway
                }
            }
            idle.clear();
        }
    }

    /** The column's DDL: {@code "name" TYPE [GENERATED BY DEFAULT AS IDENTITY | DEFAULT value] [NOT NULL]}. */
    public static String columnSQL(ColumnDefinition cd) {
        StringBuilder sql = new StringBuilder(SQLGenerator.ident(cd.getColumnName())).append(' ').append(sqlType(cd));
        if (cd.getUniqueValueGeneration() != null) {
            sql.append(" GENERATED BY DEFAULT AS IDENTITY");
        } else if (cd.getDefaultValue() != null) {
            sql.append(" DEFAULT ").append(SQLGenerator.literal(cd.getDefaultValue()));
        }
        if (!cd.isNullable()) {
            sql.append(" NOT NULL");
        }
        return sql.toString();
    }

    private static String sqlType(ColumnDefinition cd) {
        switch (cd.getDataType().toUpperCase(Locale.ROOT)) {
            case "BIGINT":
                return "BIGINT";
            case "INTEGER":
            case "TINYINT":
            case "SMALLINT":
                return "INTEGER";
            case "DOUBLE":
            case "FLOAT":
            case "DECIMAL":
                return "DOUBLE PRECISION";
            case "BOOLEAN":
                return "BOOLEAN";
            case "TIMESTAMP":
            case "DATETIME":
                return "TIMESTAMP";
            default:
                return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
        }
    }

    private static String idents(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() == 0 ? "" : ", ").append(SQLGenerator.ident(n));
        }
        return sb.toString();
    }

    // ---- connections ----

    private static Connection open() throws SQLException {
        Properties p = PersistenceInitializer.getDefaultDBProps();
        return DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"));
    }

    private Connection wrap(Connection physical) {
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(LogicalConnection.class.getClassLoader(), new Class<?>[]{LogicalConnection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPhysicalConnection":
                            return physical;
                        case "isClosed":
                            return closed[0] || physical.isClosed();
                        case "close":
                            if (!closed[0]) {
                                closed[0] = true;
                                release(physical);
                            }
                            return null;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "LogicalConnection[" + physical + "]";
                        case "unwrap":
                            return ((Class<?>) args[0]).isInstance(physical) ? physical : method.invoke(physical, args);
                        default:
                            if (closed[0]) {
                                throw new SQLException("The connection is closed");
                            }
                            try {
                                return method.invoke(physical, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }

    private void release(Connection physical) throws SQLException {
        if (physical.isClosed()) {
            return;
        }
        try {
            if (!physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
        } catch (SQLException e) {
            physical.close();
            return;
        }
        synchronized (idle) {
            if (idle.size() < MAX_IDLE) {
                idle.push(physical);
                return;
            }
        }
        physical.close();
    }

    // ---- start: database and tables ----

    private void start() throws SQLException {
        Connection c;
        try {
            c = open();
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState())) { // invalid_catalog_name: the database does not exist
                throw e;
            }
            createDatabase();
            c = open();
        }
        List<String> created;
        try {
            created = createTables(c);
        } finally {
            c.close();
        }
        started = true;
        if (!created.isEmpty()) {
            try {
                com.adventnet.persistence.xml.DataXmlLoader.load(created);
            } catch (Exception e) {
                throw new SQLException("Cannot load the data of the new tables: " + e, e);
            }
        }
    }

    private static void createDatabase() throws SQLException {
        Properties p = PersistenceInitializer.getDefaultDBProps();
        String url = p.getProperty("url");
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        int end = url.indexOf('?', slash);
        String db = end < 0 ? url.substring(slash + 1) : url.substring(slash + 1, end);
        String adminUrl = url.substring(0, slash + 1) + "postgres" + (end < 0 ? "" : url.substring(end));
        try (Connection c = DriverManager.getConnection(adminUrl, p.getProperty("username"), p.getProperty("password"));
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE \"" + db.replace("\"", "\"\"") + "\"");
            LOG.info("Created database " + db);
        }
    }

    private List<String> createTables(Connection c) throws SQLException {
        Set<String> existing = new HashSet<>();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema()")) {
            while (rs.next()) {
                existing.add(rs.getString(1).toLowerCase(Locale.ROOT));
            }
        }
        List<TableDefinition> all = MetaDataUtil.getTableDefinitions();
        List<TableDefinition> missing = new ArrayList<>();
        boolean anyExisted = false;
        for (TableDefinition td : MetaDataUtil.sortByDependency(all)) {
            if (existing.contains(td.getTableName().toLowerCase(Locale.ROOT))) {
                anyExisted = true;
            } else {
                missing.add(td);
            }
        }
        List<String> created = new ArrayList<>();
        if (missing.isEmpty()) {
            return created;
        }
        c.setAutoCommit(false);
        try {
            for (TableDefinition td : missing) {
                createTable(c, td);
            }
            for (TableDefinition td : missing) {
                for (String seed : MetaDataUtil.getSeedStatements(td.getTableName())) {
                    execute(c, seed);
                }
                for (ColumnDefinition cd : td.getColumnList()) {
                    if (cd.getUniqueValueGeneration() != null) {
                        String t = SQLGenerator.ident(td.getTableName());
                        String col = SQLGenerator.ident(cd.getColumnName());
                        execute(c, "SELECT setval(pg_get_serial_sequence('" + t.replace("'", "''") + "', '" + col.replace("\"", "")
                                + "'), COALESCE(MAX(" + col + "), 0) + 1, false) FROM " + t);
                    }
                }
            }
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(true);
        }
        coldStart = !anyExisted;
        LOG.info("Created " + missing.size() + " tables" + (coldStart ? " (cold start)" : ""));
        for (TableDefinition td : missing) {
            created.add(td.getTableName());
        }
        return created;
    }
}
