// Stand-in for the maker's persistence framework (com.adventnet.ds.query.Column): no registry serves it.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * A column reference ({@code "table"."column"}, {@code "table".*} or {@code *}), or an expression over columns:
 * an aggregate ({@link #maximum()} ..), a named function ({@link #createFunction}) or an arithmetic operation
 * ({@link #createOperation}). Equality is by value.
 */
public class Column {

    enum Kind { PLAIN, AGGREGATE, FUNCTION, OPERATION }

    private static volatile BiFunction<String, Integer, String> columnNameResolver;

    private final Kind kind;
    private final String tableAlias;
    private final String columnName;
    private final int columnIndex;
    /** the aggregate or function name (MAX, COUNT, DISTINCT, FLOOR ..) */
    private final String function;
    /** the aggregated column, the function arguments or the two operands */
    private final Object[] args;
    private final Operation.operationType operation;
    private String columnAlias;
    private int type = Integer.MIN_VALUE;
    private String dataType;

    private Column(Kind kind, String tableAlias, String columnName, int columnIndex, String function, Object[] args,
            Operation.operationType operation) {
        this.kind = kind;
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnIndex = columnIndex;
        this.function = function;
        this.args = args;
        this.operation = operation;
    }

    public Column(String tableAlias, String columnName) {
        this(Kind.PLAIN, tableAlias, columnName, -1, null, null, null);
    }

    /** The column at the 1-based position {@code columnIndex} of the table's definition. */
    public Column(String tableName, int columnIndex) {
        this(Kind.PLAIN, tableName, null, columnIndex, null, null, null);
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        Column c = new Column(tableAlias, columnName);
        c.setColumnAlias(columnAlias);
        return c;
    }

    /** Named function over columns and values; PostgreSQL templates live in {@link SQLGenerator}. */
    public static Column createFunction(String functionName, Object... args) {
        return new Column(Kind.FUNCTION, null, null, -1, functionName, args.clone(), null);
    }

    /** {@code (left op right)}; the right operand is a column or a value. */
    public static Column createOperation(Operation.operationType operation, Column left, Object right) {
        return new Column(Kind.OPERATION, null, null, -1, null, new Object[] {left, right}, operation);
    }

    /** Registers the dictionary lookup (table name, 1-based index) -> column name used by {@code new Column(t, i)}. */
    public static void setColumnNameResolver(BiFunction<String, Integer, String> resolver) {
        columnNameResolver = resolver;
    }

    private Column aggregate(String name) {
        return new Column(Kind.AGGREGATE, null, null, -1, name, new Object[] {this}, null);
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    public Column average() {
        return aggregate("AVG");
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column distinct() {
        return aggregate("DISTINCT");
    }

    /** The table alias, or null for a column not tied to a table (and for expressions). */
    public String getTableAlias() {
        return tableAlias;
    }

    /** The column name ({@code "*"} for all columns); null for expressions. */
    public String getColumnName() {
        if (columnName == null && columnIndex > 0) {
            BiFunction<String, Integer, String> r = columnNameResolver;
            if (r != null) {
                return r.apply(tableAlias, columnIndex);
            }
        }
        return columnName;
    }

    /** The 1-based index given to {@code new Column(table, index)}, else -1. */
    public int getColumnIndex() {
        return columnIndex;
    }

    /** The alias; defaults to the column name (null for an expression without an alias). */
    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : getColumnName();
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The column an aggregate or function works on (its first column argument); this column when plain. */
    public Column getColumn() {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Column) {
                    return (Column) a;
                }
            }
        }
        return this;
    }

    /** The java.sql.Types code the selected value is cast to. */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The SQL type name (INTEGER, BIGINT ..) the selected value is cast to. */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    Kind kind() {
        return kind;
    }

    String function() {
        return function;
    }

    Object[] args() {
        return args;
    }

    Operation.operationType operation() {
        return operation;
    }

    /** Whether an alias was set explicitly. */
    boolean hasOwnAlias() {
        return columnAlias != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return kind == c.kind && operation == c.operation && type == c.type
                && eq(tableAlias, c.tableAlias) && eq(getColumnName(), c.getColumnName())
                && eq(getColumnAlias(), c.getColumnAlias()) && eq(function, c.function)
                && eq(dataType, c.dataType) && Arrays.equals(args, c.args);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String low(String s) {
        return s == null ? null : s.toLowerCase();
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, low(tableAlias), low(getColumnName()), low(getColumnAlias()), low(function),
                Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return SQLGenerator.selectItem(this);
    }
}
