// Stand-in for the maker's persistence framework (com.adventnet.ds.query.Criteria): no registry serves it.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * A WHERE condition: a leaf {@code column <comparator> value} (comparator codes of {@link QueryConstants}; the
 * value may be a {@link Column}, an array or a collection) or an AND/OR of two criteria. Immutable: {@link #and}
 * and {@link #or} return a new criteria. Rendered by {@link SQLGenerator} and evaluated in memory by
 * {@link #matches}.
 */
public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (column == null) {
            throw new IllegalArgumentException("criteria without a column");
        }
        if (comparator < QueryConstants.EQUAL || comparator > QueryConstants.BETWEEN) {
            throw new IllegalArgumentException("comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    /** The column of the first leaf. */
    public Column getColumn() {
        return column != null ? column : left.getColumn();
    }

    boolean isLeaf() {
        return column != null;
    }

    Object value() {
        return value;
    }

    int comparator() {
        return comparator;
    }

    boolean caseSensitive() {
        return caseSensitive;
    }

    Criteria left() {
        return left;
    }

    Criteria right() {
        return right;
    }

    boolean isAnd() {
        return isAnd;
    }

    /** Evaluates the criteria with SQL semantics (a null column value matches no comparison but IS NULL). */
    public boolean matches(Function<Column, Object> valueOf) {
        if (!isLeaf()) {
            return isAnd ? left.matches(valueOf) && right.matches(valueOf)
                    : left.matches(valueOf) || right.matches(valueOf);
        }
        Object actual = valueOf.apply(column);
        Object expected = value instanceof Column ? valueOf.apply((Column) value) : value;
        List<Object> values = asList(expected);
        int cmp = comparator;
        if (values != null && cmp == QueryConstants.EQUAL) {
            cmp = QueryConstants.IN;
        } else if (values != null && cmp == QueryConstants.NOT_EQUAL) {
            cmp = QueryConstants.NOT_IN;
        }
        if (expected == null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
            return (actual == null) == (cmp == QueryConstants.EQUAL);
        }
        if (actual == null || expected == null) {
            return false;
        }
        switch (cmp) {
            case QueryConstants.EQUAL:
                return compare(actual, expected) == 0;
            case QueryConstants.NOT_EQUAL:
                return compare(actual, expected) != 0;
            case QueryConstants.GREATER_EQUAL:
                return compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return compare(actual, expected) < 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                boolean found = false;
                for (Object v : values != null ? values : List.of(expected)) {
                    found |= v != null && compare(actual, v) == 0;
                }
                return found == (cmp == QueryConstants.IN);
            }
            case QueryConstants.BETWEEN:
                if (values == null || values.size() != 2) {
                    throw new IllegalArgumentException("BETWEEN needs two values");
                }
                return compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0;
            default: {
                boolean like = Pattern.compile(likeRegex(cmp, expected.toString()),
                        caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE
                                | Pattern.UNICODE_CASE).matcher(actual.toString()).matches();
                return like == (cmp == QueryConstants.LIKE || cmp == QueryConstants.CONTAINS
                        || cmp == QueryConstants.STARTS_WITH || cmp == QueryConstants.ENDS_WITH);
            }
        }
    }

    private static String likeRegex(int cmp, String v) {
        if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
            String[] parts = v.split("\\*", -1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                sb.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
            }
            return sb.toString();
        }
        String q = Pattern.quote(v);
        switch (cmp) {
            case QueryConstants.STARTS_WITH:
                return q + ".*";
            case QueryConstants.ENDS_WITH:
                return ".*" + q;
            default:
                return ".*" + q + ".*";
        }
    }

    private int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x instanceof BigDecimal && y instanceof String) {
            y = toNumber((String) y, y);
        } else if (y instanceof BigDecimal && x instanceof String) {
            x = toNumber((String) x, x);
        } else if (x instanceof Boolean && y instanceof String) {
            y = Boolean.valueOf((String) y);
        } else if (y instanceof Boolean && x instanceof String) {
            x = Boolean.valueOf((String) x);
        }
        if (x instanceof String && y instanceof String) {
            return caseSensitive ? ((String) x).compareTo((String) y) : ((String) x).compareToIgnoreCase((String) y);
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> cx = (Comparable<Object>) x;
            return cx.compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static Object normalize(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Date) {
            return new BigDecimal(((Date) o).getTime());
        }
        if (o instanceof Character) {
            return o.toString();
        }
        return o;
    }

    private static Object toNumber(String s, Object orElse) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return orElse;
        }
    }

    /** The elements of an array or collection value, else null. */
    static List<Object> asList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return null;
    }

    @Override
    public String toString() {
        return SQLGenerator.getCriteriaSQL(this);
    }
}
