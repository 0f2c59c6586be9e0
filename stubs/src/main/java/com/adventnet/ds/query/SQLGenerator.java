// Stand-in for the maker's persistence framework (com.adventnet.ds.query.SQLGenerator): no registry serves it.
package com.adventnet.ds.query;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Renders the query model as PostgreSQL. Identifiers are lower-cased and double-quoted; literals are inlined.
 */
public final class SQLGenerator {

    private SQLGenerator() {
    }

    /** A lower-cased, double-quoted identifier. */
    public static String ident(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    /**
     * A value in the column's type, as the persistence converts it: a number given for a BOOLEAN column (the callers
     * write 0/1 and false/true alike) as its truth value, a truth value given for a text column as "true"/"false".
     */
    private static Object typed(String table, String column, Object v) {
        if (!(v instanceof Number || v instanceof Boolean) || table == null) {
            return v;
        }
        try {
            com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(table);
            com.adventnet.db.persistence.metadata.ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
            String type = cd == null || cd.getDataType() == null ? "" : cd.getDataType().toUpperCase(Locale.ROOT);
            if (v instanceof Number && type.equals("BOOLEAN")) {
                return ((Number) v).intValue() != 0;
            }
            return v instanceof Boolean && (type.contains("CHAR") || type.equals("TEXT")) ? v.toString() : v;
        } catch (Exception e) {
            return v;
        }
    }

    /** An inlined SQL literal: numbers, TRUE/FALSE, quoted strings and times, (a, b) for arrays and collections. */
    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Column) {
            return expr((Column) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "TRUE" : "FALSE";
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? "'" + v + "'" : v.toString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)
                && !(v instanceof Timestamp)) {
            v = new Timestamp(((java.util.Date) v).getTime());
        }
        List<Object> list = Criteria.asList(v);
        if (list != null) {
            List<String> parts = new ArrayList<>();
            for (Object o : list) {
                parts.add(literal(o));
            }
            return "(" + String.join(", ", parts) + ")";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public static String getSelectSQL(SelectQuery query) {
        return select(query, true);
    }

    public static String getSelectSQL(UnionQueryImpl union) {
        return "(" + getSelectSQL(union.getLeftQuery()) + ") UNION " + (union.isRetainDuplicates() ? "ALL " : "")
                + "(" + getSelectSQL(union.getRightQuery()) + ")";
    }

    /** SELECT COUNT(*) over the query without its range and sort. */
    public static String getCountSQL(SelectQuery query) {
        return "SELECT COUNT(*) FROM (" + select(query, false) + ") \"count_query\"";
    }

    /** UPDATE t SET .. [FROM joined tables] WHERE [join conditions AND] criteria. */
    public static String getUpdateSQL(UpdateQuery query) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(ident(query.getTableName())).append(" SET ");
        List<String> sets = new ArrayList<>();
        query.getUpdateColumns().forEach((col, v) -> sets.add(ident(col) + " = " + literal(typed(query.getTableName(), col, v))));
        if (sets.isEmpty()) {
            throw new IllegalArgumentException("update of " + query.getTableName() + " without columns");
        }
        sb.append(String.join(", ", sets));
        return sb.append(joinedWhere(query.getTableName(), query.getJoins(), query.getCriteria(), " FROM "))
                .toString();
    }

    /** DELETE FROM t [USING joined tables] WHERE [join conditions AND] criteria. */
    public static String getDeleteSQL(DeleteQuery query) {
        return "DELETE FROM " + ident(query.getTableName())
                + joinedWhere(query.getTableName(), query.getJoins(), query.getCriteria(), " USING ");
    }

    /** A WHERE fragment, without the word WHERE. */
    public static String getCriteriaSQL(Criteria c) {
        if (!c.isLeaf()) {
            return "(" + getCriteriaSQL(c.left()) + (c.isAnd() ? " AND " : " OR ") + getCriteriaSQL(c.right()) + ")";
        }
        String lhs = expr(c.getColumn());
        Object v = c.value();
        List<Object> values = Criteria.asList(v);
        int cmp = c.comparator();
        if (values != null && cmp == QueryConstants.EQUAL) {
            cmp = QueryConstants.IN;
        } else if (values != null && cmp == QueryConstants.NOT_EQUAL) {
            cmp = QueryConstants.NOT_IN;
        }
        if (v == null) {
            if (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL) {
                return lhs + (cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
            }
            throw new IllegalArgumentException("null value with comparator " + cmp);
        }
        boolean lower = !c.caseSensitive() && isText(values != null ? (values.isEmpty() ? null : values.get(0)) : v);
        if (lower) {
            lhs = "LOWER(" + lhs + ")";
            v = lowerCase(v);
            values = Criteria.asList(v);
        }
        if (c.getColumn().getColumnName() != null) {
            v = typed(c.getColumn().getTableAlias(), c.getColumn().getColumnName(), v);
        }
        switch (cmp) {
            case QueryConstants.EQUAL:
                return lhs + " = " + literal(v);
            case QueryConstants.NOT_EQUAL:
                return lhs + " <> " + literal(v);
            case QueryConstants.GREATER_EQUAL:
                return lhs + " >= " + literal(v);
            case QueryConstants.GREATER_THAN:
                return lhs + " > " + literal(v);
            case QueryConstants.LESS_EQUAL:
                return lhs + " <= " + literal(v);
            case QueryConstants.LESS_THAN:
                return lhs + " < " + literal(v);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                if (values == null) {
                    values = Collections.singletonList(v);
                }
                if (values.isEmpty()) {
                    return cmp == QueryConstants.IN ? "FALSE" : "TRUE";
                }
                return lhs + (cmp == QueryConstants.IN ? " IN " : " NOT IN ") + literal(values);
            case QueryConstants.BETWEEN:
                if (values == null || values.size() != 2) {
                    throw new IllegalArgumentException("BETWEEN needs two values");
                }
                return lhs + " BETWEEN " + literal(values.get(0)) + " AND " + literal(values.get(1));
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                return lhs + (cmp == QueryConstants.LIKE ? " LIKE " : " NOT LIKE ") + literal(v.toString().replace('*', '%'));
            case QueryConstants.STARTS_WITH:
                return lhs + " LIKE " + literal(escapeLike(v.toString()) + "%");
            case QueryConstants.ENDS_WITH:
                return lhs + " LIKE " + literal("%" + escapeLike(v.toString()));
            case QueryConstants.CONTAINS:
                return lhs + " LIKE " + literal("%" + escapeLike(v.toString()) + "%");
            default: // NOT_CONTAINS
                return lhs + " NOT LIKE " + literal("%" + escapeLike(v.toString()) + "%");
        }
    }

    private static boolean isText(Object v) {
        return v instanceof String || v instanceof Character;
    }

    private static Object lowerCase(Object v) {
        List<Object> values = Criteria.asList(v);
        if (values == null) {
            return isText(v) ? v.toString().toLowerCase(Locale.ROOT) : v;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : values) {
            out.add(isText(o) ? o.toString().toLowerCase(Locale.ROOT) : o);
        }
        return out;
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String select(SelectQuery q, boolean withSortAndRange) {
        List<Table> tables = q.getTableList();
        StringBuilder sb = new StringBuilder("SELECT ");
        List<String> items = new ArrayList<>();
        boolean distinct = false;
        for (Column c : q.getSelectColumns()) {
            if (c.kind() == Column.Kind.AGGREGATE && "DISTINCT".equals(c.function())) {
                distinct = true;
                items.add(expr((Column) c.args()[0]) + (c.hasOwnAlias() ? " AS " + ident(c.getColumnAlias()) : ""));
            } else {
                items.add(selectItem(c));
            }
        }
        sb.append(distinct ? "DISTINCT " : "").append(items.isEmpty() ? "*" : String.join(", ", items));
        sb.append(" FROM ").append(tableRef(tables.get(0)));
        for (int i = 0; i < q.getJoins().size(); i++) {
            Join j = q.getJoins().get(i);
            Table added = tables.get(i + 1);
            boolean reversed = added == j.getBaseTable() && added != j.getReferencedTable();
            String type = j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : reversed ? " RIGHT JOIN " : " LEFT JOIN ";
            Criteria on = j.getJoinCriteria();
            sb.append(type).append(tableRef(added)).append(" ON ").append(on == null ? "TRUE" : getCriteriaSQL(on));
        }
        if (q.getCriteria() != null) {
            sb.append(" WHERE ").append(getCriteriaSQL(q.getCriteria()));
        }
        if (q.getGroupByClause() != null && !q.getGroupByClause().getGroupByColumns().isEmpty()) {
            List<String> groups = new ArrayList<>();
            for (Column c : q.getGroupByClause().getGroupByColumns()) {
                groups.add(expr(c));
            }
            sb.append(" GROUP BY ").append(String.join(", ", groups));
        }
        if (withSortAndRange) {
            List<String> sorts = new ArrayList<>();
            for (SortColumn s : q.getSortColumns()) {
                Column c = s.getColumn();
                boolean byAlias = c.kind() != Column.Kind.PLAIN && c.hasOwnAlias() && q.getSelectColumns().contains(c);
                sorts.add((byAlias ? ident(c.getColumnAlias()) : expr(c)) + (s.isAscending() ? " ASC" : " DESC"));
            }
            if (!sorts.isEmpty()) {
                sb.append(" ORDER BY ").append(String.join(", ", sorts));
            }
            Range r = q.getRange();
            if (r != null) {
                if (r.getNumberOfObjects() >= 0) {
                    sb.append(" LIMIT ").append(r.getNumberOfObjects());
                }
                if (r.getStartIndex() > 1) {
                    sb.append(" OFFSET ").append(r.getStartIndex() - 1);
                }
            }
        }
        return sb.toString();
    }

    /** UPDATE/DELETE tail: the joined tables after {@code keyword}, then WHERE join conditions and criteria. */
    private static String joinedWhere(String tableName, List<Join> joins, Criteria criteria, String keyword) {
        List<Table> present = new ArrayList<>();
        present.add(Table.getTable(tableName));
        List<String> refs = new ArrayList<>();
        List<String> conds = new ArrayList<>();
        for (Join j : joins) {
            Table added = SelectQueryImpl.addedTable(present, j);
            present.add(added);
            refs.add(tableRef(added));
            Criteria on = j.getJoinCriteria();
            if (on != null) {
                conds.add(getCriteriaSQL(on));
            }
        }
        if (criteria != null) {
            conds.add(getCriteriaSQL(criteria));
        }
        return (refs.isEmpty() ? "" : keyword + String.join(", ", refs))
                + (conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds));
    }

    static String tableRef(Table t) {
        if (t instanceof DerivedTable) {
            return "(" + getSelectSQL(((DerivedTable) t).getSubQuery()) + ") " + ident(t.getTableAlias());
        }
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? ident(t.getTableName())
                : ident(t.getTableName()) + " " + ident(t.getTableAlias());
    }

    /** A select-list item: the expression, cast to the column's type when one is set, with its alias. */
    static String selectItem(Column c) {
        String e = expr(c);
        String type = c.getDataType() != null ? typeName(c.getDataType()) : typeName(c.getType());
        if (type != null) {
            e = "CAST(" + e + " AS " + type + ")";
        }
        boolean aliased = c.hasOwnAlias() && !"*".equals(c.getColumnName())
                && (c.kind() != Column.Kind.PLAIN || !c.getColumnAlias().equalsIgnoreCase(c.getColumnName()));
        return aliased ? e + " AS " + ident(c.getColumnAlias()) : e;
    }

    /** The expression of a column, without cast or alias. */
    static String expr(Column c) {
        Object[] a = c.args();
        switch (c.kind()) {
            case AGGREGATE:
                return "DISTINCT".equals(c.function()) ? "DISTINCT " + expr((Column) a[0])
                        : c.function() + "(" + expr((Column) a[0]) + ")";
            case OPERATION:
                return "(" + literal(a[0]) + " " + c.operation().symbol + " " + literal(a[1]) + ")";
            case FUNCTION:
                return function(c.function(), a);
            default:
                String name = c.getColumnName();
                if (name == null) {
                    throw new IllegalStateException("column " + c.getColumnIndex() + " of " + c.getTableAlias()
                            + " has no name (no column name resolver)");
                }
                String col = "*".equals(name) ? "*" : ident(name);
                return c.getTableAlias() == null ? col : ident(c.getTableAlias()) + "." + col;
        }
    }

    private static String function(String name, Object[] a) {
        List<String> args = new ArrayList<>();
        for (Object o : a) {
            args.add(literal(o));
        }
        switch (name.toUpperCase(Locale.ROOT)) {
            case "FLOAT_CAST_INT_FLOOR":
                return "CAST(FLOOR(" + args.get(0) + ") AS INTEGER)";
            case "SUM_OF_3_COLUMNS":
                return "(" + args.get(0) + " + " + args.get(1) + " + " + args.get(2) + ")";
            case "DECAY_TO_DECAY_CLIENT":
                // inverse of DECAY_FACTOR = f + (100 - DECAY_FACTOR_CLIENT) * (1 - f) / 100 (RiskCustomization)
                return "(100 - (" + args.get(0) + " - " + args.get(1) + ") * 100 / (1 - " + args.get(1) + "))";
            default:
                return name + "(" + String.join(", ", args) + ")";
        }
    }

    private static String typeName(int type) {
        switch (type) {
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.DOUBLE:
            case Types.FLOAT:
                return "DOUBLE PRECISION";
            case Types.REAL:
                return "REAL";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "NUMERIC";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return "VARCHAR";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            default:
                return null;
        }
    }

    private static String typeName(String dataType) {
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case "DOUBLE":
            case "FLOAT":
                return "DOUBLE PRECISION";
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
                return "VARCHAR";
            default:
                return dataType.toUpperCase(Locale.ROOT);
        }
    }
}
