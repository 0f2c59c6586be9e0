// Stand-in for the maker's product framework (ClientTableDataAdapter): no registry serves it.
package com.manageengine.ads.fw.common.table.adapter;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.manageengine.ads.fw.common.response.BaseStatusCode;

/** The data source of a UI table: the query a table model builds, and the rows it reads (within its Range). */
public class ClientTableDataAdapter {
    private final SelectQuery selectQuery;

    public ClientTableDataAdapter(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    /** The query's rows and its total count without the Range. */
    public CVTableModel getTableModel() throws BaseStatusCode {
        try {
            return (CVTableModel) new CustomViewManager().getData(new CustomViewRequest(selectQuery)).getModel();
        } catch (Exception e) {
            BaseStatusCode status = BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
            status.initCause(e);
            throw status;
        }
    }
}
