// Stand-in for the maker's persistence framework (com.adventnet.ds.query.DeleteQuery): no registry serves it.
package com.adventnet.ds.query;

import java.util.List;

/** A DELETE from one table, optionally joined to others; rendered by {@link SQLGenerator#getDeleteSQL}. */
public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
