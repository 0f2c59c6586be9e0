// Stand-in for the maker's persistence framework (com.adventnet.ds.query.UpdateQuery): no registry serves it.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

/** An UPDATE of one table, optionally joined to others; rendered by {@link SQLGenerator#getUpdateSQL}. */
public interface UpdateQuery {

    String getTableName();

    /** Sets a column to a value or to an expression ({@link Column}). */
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
