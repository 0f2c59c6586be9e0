// Stand-in for the maker's persistence framework (CustomViewManager): no registry serves it.
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Runs a query for a table view: its rows (within its Range) and the total count without the Range. */
public class CustomViewManager {
    public ViewData getData(CustomViewRequest request) throws Exception {
        SelectQuery query = request.getSelectQuery();
        List<Object[]> rows = new ArrayList<>();
        long total;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery(SQLGenerator.getSelectSQL(query))) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            try (ResultSet rs = st.executeQuery(SQLGenerator.getCountSQL(query))) {
                rs.next();
                total = rs.getLong(1);
            }
        }
        return new ViewData(new CVTableModel(columns(query).toArray(new Column[0]), rows, total));
    }

    /** The select columns, with {@code "t".*} expanded to the table's columns in dictionary order. */
    private static List<Column> columns(SelectQuery query) {
        List<Column> out = new ArrayList<>();
        for (Column c : query.getSelectColumns()) {
            TableDefinition td = null;
            if ("*".equals(c.getColumnName()) && c.getTableAlias() != null) {
                for (Table t : query.getTableList()) {
                    if (t.getTableAlias().equalsIgnoreCase(c.getTableAlias())) {
                        td = MetaDataUtil.lookup(t.getTableName());
                    }
                }
            }
            if (td == null) {
                out.add(c);
            } else {
                for (Object name : td.getColumnNames()) {
                    out.add(Column.getColumn(c.getTableAlias(), (String) name));
                }
            }
        }
        return out;
    }
}
