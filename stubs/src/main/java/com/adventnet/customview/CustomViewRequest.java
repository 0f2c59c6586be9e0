// Stand-in for the maker's persistence framework (CustomViewRequest): no registry serves it.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

/** A request for the rows of a query. */
public class CustomViewRequest {
    private final SelectQuery query;

    public CustomViewRequest(SelectQuery query) {
        this.query = query;
    }

    public SelectQuery getSelectQuery() {
        return query;
    }
}
