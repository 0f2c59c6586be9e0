// Stand-in for the maker's persistence framework (DBMigrationUtil): no registry serves it.
package com.adventnet.db.migration.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SQLGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Copies every table of the dictionary, in FK order, to another database (keys url, username, password of the
 * properties); names are quoted lower-case identifiers (some columns are reserved words, e.g. ORDER). Tables are created there with that server's types ("mssql" or PostgreSQL); its JDBC driver must be
 * on the classpath.
 */
public final class DBMigrationUtil {
    private static final Logger LOG = Logger.getLogger(DBMigrationUtil.class.getName());

    private DBMigrationUtil() {
    }

    public static void migrateTables(String dbServer, Properties dest) throws Exception {
        boolean mssql = "mssql".equalsIgnoreCase(dbServer);
        try (Connection src = RelationalAPI.getInstance().getConnection();
             Connection dst = DriverManager.getConnection(dest.getProperty("url"), dest.getProperty("username"), dest.getProperty("password"))) {
            dst.setAutoCommit(false);
            for (TableDefinition td : MetaDataUtil.sortByDependency(MetaDataUtil.getTableDefinitions())) {
                List<ColumnDefinition> cols = td.getColumnList();
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(SQLGenerator.ident(td.getTableName())).append(" (");
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < cols.size(); i++) {
                    String sep = i == 0 ? "" : ", ";
                    ddl.append(sep).append(SQLGenerator.ident(cols.get(i).getColumnName())).append(' ').append(type(cols.get(i), mssql));
                    names.append(sep).append(SQLGenerator.ident(cols.get(i).getColumnName()));
                    marks.append(sep).append('?');
                }
                List<String> pk = td.getPrimaryKey().getColumnList();
                if (!pk.isEmpty()) {
                    StringBuilder keys = new StringBuilder();
                    for (String k : pk) {
                        keys.append(keys.length() == 0 ? "" : ", ").append(SQLGenerator.ident(k));
                    }
                    ddl.append(", PRIMARY KEY (").append(keys).append(')');
                }
                try (Statement st = dst.createStatement()) {
                    st.execute(ddl.append(')').toString());
                }
                long n = 0;
                try (Statement st = src.createStatement();
                     ResultSet rs = st.executeQuery("SELECT * FROM " + SQLGenerator.ident(td.getTableName()));
                     PreparedStatement ins = dst.prepareStatement("INSERT INTO " + SQLGenerator.ident(td.getTableName()) + " (" + names + ") VALUES (" + marks + ")")) {
                    while (rs.next()) {
                        for (int i = 0; i < cols.size(); i++) {
                            ins.setObject(i + 1, rs.getObject(cols.get(i).getColumnName().toLowerCase(Locale.ROOT)));
                        }
                        ins.addBatch();
                        if (++n % 1000 == 0) {
                            ins.executeBatch();
                        }
                    }
                    ins.executeBatch();
                }
                dst.commit();
                LOG.info("Migrated " + td.getTableName() + ": " + n + " rows");
            }
        }
    }

    private static String type(ColumnDefinition cd, boolean mssql) {
        switch (cd.getDataType().toUpperCase(Locale.ROOT)) {
            case "BIGINT":
                return "BIGINT";
            case "INTEGER":
                return "INTEGER";
            case "DOUBLE":
                return mssql ? "FLOAT" : "DOUBLE PRECISION";
            case "BOOLEAN":
                return mssql ? "BIT" : "BOOLEAN";
            case "TIMESTAMP":
                return mssql ? "DATETIME2" : "TIMESTAMP";
            default:
                return cd.getMaxLength() > 0 ? (mssql ? "NVARCHAR(" : "VARCHAR(") + cd.getMaxLength() + ")" : (mssql ? "NVARCHAR(MAX)" : "TEXT");
        }
    }
}
