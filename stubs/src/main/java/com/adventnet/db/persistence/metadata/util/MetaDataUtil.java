// Stand-in for the maker's persistence framework (MetaDataUtil): no registry serves it.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.extended.PiiValueHandler;
import com.adventnet.ds.query.Column;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data dictionary. It is read from the classpath resource {@code schema/taskengine.sql} (the task engine's tables),
 * then from every {@code schema/tables.sql}, and grows with the tables created at run time; a name it does not know is
 * looked up in the database catalog.
 */
public final class MetaDataUtil {
    private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();
    private static final Map<String, List<String>> SEEDS = new LinkedHashMap<>();
    private static final PiiValueHandler PII = new PiiValueHandler();
    private static final Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)\\s*\\((.*)\\)\\s*");
    private static final Pattern INSERT = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*(VALUES\\s*.*)");
    private static final Pattern FK = Pattern.compile("(?is)FOREIGN\\s+KEY\\s*\\(([^)]*)\\)\\s*REFERENCES\\s+(\\w+)\\s*\\(([^)]*)\\)(.*)");

    private static final Pattern COLUMN = Pattern.compile(
            "(?is)(\\w+)\\s+(BIGSERIAL|BIGINT|INTEGER|INT|SMALLINT|DOUBLE\\s+PRECISION|DOUBLE|FLOAT|BOOLEAN|VARCHAR\\s*\\(\\s*(\\d+)\\s*\\)|CHAR|NCHAR|TEXT|TIMESTAMP)"
                    + "(\\s+NOT\\s+NULL)?(?:\\s+DEFAULT\\s+(.+?))?(\\s+NOT\\s+NULL)?\\s*");

    static {
        try {
            List<URL> urls = Collections.list(MetaDataUtil.class.getClassLoader().getResources("schema/taskengine.sql"));
            urls.addAll(Collections.list(MetaDataUtil.class.getClassLoader().getResources("schema/tables.sql")));
            for (URL url : urls) {
                try (InputStream in = url.openStream()) {
                    parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), url.toString());
                }
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        Column.setColumnNameResolver((table, index) -> {
            TableDefinition td = lookup(table);
            return td == null || index < 1 || index > td.getColumnList().size()
                    ? null : td.getColumnList().get(index - 1).getColumnName();
        });
    }

    private MetaDataUtil() {
    }

    /** The definition of the table (case-insensitive), or null when neither the dictionary nor the database has it. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        TableDefinition td = lookup(tableName);
        if (td != null || tableName == null) {
            return td;
        }
        try {
            td = fromCatalog(tableName);
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
        if (td != null) {
            addTableDefinition(td);
        }
        return td;
    }

    /** Converts a string to the Java type of a column type ({@code Row.getColumnType}). */
    public static Object convert(String value, String dataType) {
        return toJava(value, dataType);
    }

    public static PiiValueHandler getPiiValueHandler() {
        return PII;
    }

    // ---- for the stand-ins ----

    /** The dictionary entry without the catalog fallback, or null. */
    public static synchronized TableDefinition lookup(String tableName) {
        return tableName == null ? null : TABLES.get(tableName.toLowerCase(Locale.ROOT));
    }

    /** Like {@link #getTableDefinitionByName} but fails for unknown tables. */
    public static TableDefinition getDefinition(String tableName) {
        try {
            TableDefinition td = getTableDefinitionByName(tableName);
            if (td == null) {
                throw new IllegalArgumentException("Unknown table " + tableName);
            }
            return td;
        } catch (MetaDataException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(TABLES.values());
    }

    public static synchronized void addTableDefinition(TableDefinition td) {
        TABLES.put(td.getTableName().toLowerCase(Locale.ROOT), td);
    }

    public static synchronized void removeTableDefinition(String tableName) {
        TABLES.remove(tableName.toLowerCase(Locale.ROOT));
    }

    /** Seed INSERT statements of the table (identifiers quoted), in file order. */
    public static synchronized List<String> getSeedStatements(String tableName) {
        return SEEDS.getOrDefault(tableName.toLowerCase(Locale.ROOT), Collections.emptyList());
    }

    /** Tables in FK order: every master table comes before the tables that reference it. */
    public static List<TableDefinition> sortByDependency(List<TableDefinition> tables) {
        List<TableDefinition> out = new ArrayList<>();
        for (TableDefinition td : tables) {
            visit(td, tables, out, new ArrayList<>());
        }
        return out;
    }

    private static void visit(TableDefinition td, List<TableDefinition> all, List<TableDefinition> out, List<TableDefinition> path) {
        if (out.contains(td) || path.contains(td)) {
            return;
        }
        path.add(td);
        for (Object o : td.getForeignKeyList()) {
            String master = ((ForeignKeyDefinition) o).getMasterTableName();
            for (TableDefinition m : all) {
                if (m.getTableName().equalsIgnoreCase(master)) {
                    visit(m, all, out, path);
                }
            }
        }
        out.add(td);
    }

    /** The Java value of a column type: BIGINT Long, INTEGER Integer, DOUBLE Double, BOOLEAN Boolean, TIMESTAMP Timestamp, else String. */
    public static Object toJava(Object v, String dataType) {
        if (v == null || v.equals(null)) { // JSONObject.NULL equals null
            return null;
        }
        String t = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
        String s = v.toString().trim();
        switch (t) {
            case "BIGINT":
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                return s.isEmpty() ? null : new BigDecimal(s).longValueExact();
            case "INTEGER":
            case "TINYINT":
            case "SMALLINT":
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                return s.isEmpty() ? null : new BigDecimal(s).intValueExact();
            case "DOUBLE":
            case "FLOAT":
            case "DECIMAL":
                if (v instanceof Number) {
                    return ((Number) v).doubleValue();
                }
                return s.isEmpty() ? null : Double.valueOf(s);
            case "BOOLEAN":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return s.isEmpty() ? null : s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("t");
            case "TIMESTAMP":
            case "DATETIME":
                if (v instanceof Timestamp) {
                    return v;
                }
                if (v instanceof java.util.Date) {
                    return new Timestamp(((java.util.Date) v).getTime());
                }
                if (v instanceof Number) {
                    return new Timestamp(((Number) v).longValue());
                }
                return s.isEmpty() ? null : s.matches("-?\\d+") ? new Timestamp(Long.parseLong(s)) : Timestamp.valueOf(s);
            default:
                return v instanceof String ? v : v.toString();
        }
    }

    // ---- schema file parsing ----

    private static synchronized void parse(String text, String source) {
        for (String stmt : splitOutsideQuotes(stripComments(text), ';', false)) {
            if (stmt.isBlank()) {
                continue;
            }
            Matcher m = CREATE.matcher(stmt);
            if (m.matches()) {
                if (!TABLES.containsKey(m.group(1).toLowerCase(Locale.ROOT))) {
                    TableDefinition td = parseTable(m.group(1), m.group(2));
                    addTableDefinition(td);
                    SEEDS.put(td.getTableName().toLowerCase(Locale.ROOT), new ArrayList<>());
                }
                continue;
            }
            m = INSERT.matcher(stmt);
            if (m.matches()) {
                List<String> seeds = SEEDS.get(m.group(1).toLowerCase(Locale.ROOT));
                if (seeds == null) {
                    throw new IllegalStateException(source + ": seed rows for an unknown table: " + stmt.trim());
                }
                StringBuilder cols = new StringBuilder();
                for (String c : m.group(2).split(",")) {
                    cols.append(cols.length() == 0 ? "" : ", ").append(quote(c.trim()));
                }
                seeds.add("INSERT INTO " + quote(m.group(1)) + " (" + cols + ") " + m.group(3).trim());
                continue;
            }
            throw new IllegalStateException(source + ": unsupported statement: " + stmt.trim());
        }
    }

    private static TableDefinition parseTable(String name, String body) {
        TableDefinition td = new TableDefinition();
        td.setTableName(name);
        for (String item : splitOutsideQuotes(body, ',', true)) {
            String it = item.trim();
            String up = it.toUpperCase(Locale.ROOT);
            if (it.isEmpty()) {
                continue;
            }
            if (up.matches("(?s)PRIMARY\\s+KEY\\s*\\(.*")) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(name + "_PK");
                pk.setTableName(name);
                names(it.substring(it.indexOf('(') + 1, it.lastIndexOf(')'))).forEach(pk::addColumnName);
                td.setPrimaryKey(pk);
            } else if (up.matches("(?s)UNIQUE\\s*\\(.*")) {
                td.getUniqueKeys().add(names(it.substring(it.indexOf('(') + 1, it.lastIndexOf(')'))));
            } else if (up.matches("(?s)FOREIGN\\s+KEY\\s*\\(.*")) {
                Matcher m = FK.matcher(it);
                if (!m.matches()) {
                    throw new IllegalStateException("Bad foreign key in " + name + ": " + it);
                }
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(name + "_FK" + (td.getForeignKeyList().size() + 1));
                fk.setSlaveTableName(name);
                fk.setMasterTableName(m.group(2));
                fk.getSlaveColumns().addAll(names(m.group(1)));
                fk.getMasterColumns().addAll(names(m.group(3)));
                fk.setCascade(m.group(4).toUpperCase(Locale.ROOT).contains("CASCADE"));
                td.addForeignKey(fk);
            } else {
                td.addColumnDefinition(parseColumn(name, it));
            }
        }
        if (td.getPrimaryKey() == null) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(name + "_PK");
            pk.setTableName(name);
            td.setPrimaryKey(pk);
        }
        return td;
    }

    private static ColumnDefinition parseColumn(String table, String item) {
        Matcher m = COLUMN.matcher(item);
        if (!m.matches()) {
            throw new IllegalStateException("Bad column in " + table + ": " + item);
        }
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(m.group(1));
        String type = m.group(2).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (type.equals("BIGSERIAL")) {
            UniqueValueGeneration uvg = new UniqueValueGeneration();
            uvg.setGeneratorName(table + "_" + m.group(1) + "_seq");
            uvg.setNameColumn(m.group(1));
            cd.setUniqueValueGeneration(uvg);
            type = "BIGINT";
        } else if (type.equals("INT") || type.equals("SMALLINT")) {
            type = "INTEGER";
        } else if (type.startsWith("DOUBLE") || type.equals("FLOAT")) {
            type = "DOUBLE";
        } else if (type.startsWith("VARCHAR")) {
            cd.setMaxLength(Integer.parseInt(m.group(3)));
            type = "CHAR";
        } else if (type.equals("TEXT") || type.equals("NCHAR")) {
            type = "CHAR";
        }
        cd.setDataType(type);
        cd.setNullable(m.group(4) == null && m.group(6) == null && cd.getUniqueValueGeneration() == null);
        if (m.group(5) != null) {
            cd.setDefaultValue(literal(m.group(5).trim(), type));
        }
        return cd;
    }

    private static Object literal(String lit, String type) {
        if (lit.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (lit.startsWith("'") && lit.endsWith("'") && lit.length() >= 2) {
            lit = lit.substring(1, lit.length() - 1).replace("''", "'");
        }
        return toJava(lit, type);
    }

    private static List<String> names(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static String quote(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT) + "\"";
    }

    private static String stripComments(String text) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                c = '\n';
            }
            out.append(c);
        }
        return out.toString();
    }

    private static List<String> splitOutsideQuotes(String text, char sep, boolean topLevelOnly) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
            if (c == sep && !quoted && (!topLevelOnly || depth == 0)) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    // ---- tables that only the database knows (created at run time by an earlier JVM) ----

    private static TableDefinition fromCatalog(String tableName) throws Exception {
        String t = tableName.toLowerCase(Locale.ROOT);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TableDefinition td = null;
            try (PreparedStatement ps = c.prepareStatement("SELECT column_name, data_type, character_maximum_length, is_nullable, is_identity"
                    + " FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
                ps.setString(1, t);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (td == null) {
                            td = new TableDefinition();
                            td.setTableName(tableName);
                        }
                        ColumnDefinition cd = new ColumnDefinition();
                        cd.setColumnName(rs.getString(1).toUpperCase(Locale.ROOT));
                        String type = rs.getString(2);
                        cd.setDataType(type.equals("bigint") ? "BIGINT" : type.equals("integer") || type.equals("smallint") ? "INTEGER"
                                : type.equals("double precision") || type.equals("real") || type.equals("numeric") ? "DOUBLE"
                                : type.equals("boolean") ? "BOOLEAN" : type.startsWith("timestamp") ? "TIMESTAMP" : "CHAR");
                        cd.setMaxLength(rs.getObject(3) == null ? -1 : rs.getInt(3));
                        cd.setNullable("YES".equals(rs.getString(4)));
                        if ("YES".equals(rs.getString(5))) {
                            UniqueValueGeneration uvg = new UniqueValueGeneration();
                            uvg.setGeneratorName(tableName + "_" + cd.getColumnName() + "_seq");
                            uvg.setNameColumn(cd.getColumnName());
                            cd.setUniqueValueGeneration(uvg);
                        }
                        td.addColumnDefinition(cd);
                    }
                }
            }
            if (td == null) {
                return null;
            }
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(tableName + "_PK");
            pk.setTableName(tableName);
            try (PreparedStatement ps = c.prepareStatement("SELECT k.column_name FROM information_schema.table_constraints tc"
                    + " JOIN information_schema.key_column_usage k ON k.constraint_name = tc.constraint_name AND k.table_schema = tc.table_schema"
                    + " WHERE tc.table_schema = current_schema() AND tc.table_name = ? AND tc.constraint_type = 'PRIMARY KEY' ORDER BY k.ordinal_position")) {
                ps.setString(1, t);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        pk.addColumnName(rs.getString(1).toUpperCase(Locale.ROOT));
                    }
                }
            }
            td.setPrimaryKey(pk);
            return td;
        }
    }
}
