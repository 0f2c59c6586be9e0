// Stand-in for the maker's persistence framework (com.adventnet.ds.query.Join): no registry serves it.
package com.adventnet.ds.query;

/**
 * A join of a base table (already in the query) to a referenced table, on pairs of columns
 * ({@code base.c1[i] = referenced.c2[i]}) or on a {@link Criteria}.
 */
public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    private Join(Table base, Table referenced, String[] baseCols, String[] refCols, Criteria criteria, int joinType) {
        if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
            throw new IllegalArgumentException("join type " + joinType);
        }
        if (criteria == null && (baseCols == null || refCols == null || baseCols.length != refCols.length)) {
            throw new IllegalArgumentException("join columns do not pair up");
        }
        this.baseTable = base;
        this.referencedTable = referenced;
        this.baseTableColumns = baseCols;
        this.referencedTableColumns = refCols;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns,
                null, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, null, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), null, null, criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, null, null, criteria, joinType);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    /** The join condition as a criteria (built from the column pairs when the join has no criteria). */
    public Criteria getJoinCriteria() {
        if (criteria != null) {
            return criteria;
        }
        Criteria c = null;
        for (int i = 0; i < baseTableColumns.length; i++) {
            Criteria pair = new Criteria(Column.getColumn(baseTable.getTableAlias(), baseTableColumns[i]),
                    Column.getColumn(referencedTable.getTableAlias(), referencedTableColumns[i]), QueryConstants.EQUAL);
            c = c == null ? pair : c.and(pair);
        }
        return c;
    }

    public int getJoinType() {
        return joinType;
    }
}
