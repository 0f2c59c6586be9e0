// Stand-in for the maker's persistence framework (com.adventnet.ds.query.DeleteQueryImpl): no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** The {@link DeleteQuery} model. */
public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public String toString() {
        return SQLGenerator.getDeleteSQL(this);
    }
}
