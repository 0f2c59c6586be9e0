// Stand-in for the maker's product framework (ExecutorImpl): no registry serves it.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies a DB-sync row received from another product (see {@link PublisherImpl} for its form) to the local table of
 * its module: each module column goes to the table column DBSyncModuleColumns maps it to (or the table column of the
 * same name); the row is found by the table's primary key (original values first). Operation 1 adds (or updates a row
 * already there), 2 updates (or adds), 3 deletes.
 */
public class ExecutorImpl {
    public ExecutorImpl() {
    }

    /** "success", or why the row could not be applied. */
    public String execute(JSONObject syncRow) {
        try {
            String module = syncRow.getString("MODULE_NAME");
            String table = null;
            for (Map.Entry<String, String> e : DBSyncModulesContainer.getTableModuleMap().entrySet()) {
                if (e.getValue().equalsIgnoreCase(module)) {
                    table = e.getKey();
                }
            }
            if (table == null) {
                return "No table is configured for the module " + module;
            }
            TableDefinition td = MetaDataUtil.getDefinition(table);
            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, Object> originals = new LinkedHashMap<>();
            JSONArray cols = syncRow.optJSONArray("COLUMNS");
            for (int i = 0; cols != null && i < cols.length(); i++) {
                JSONObject col = cols.getJSONObject(i);
                String column = tableColumn(table, td, col.getString("NAME"));
                if (column != null) {
                    values.put(column, col.has("VALUE") && !col.isNull("VALUE") ? col.get("VALUE").toString() : null);
                    if (col.has("ORIGINAL_VALUE") && !col.isNull("ORIGINAL_VALUE")) {
                        originals.put(column, col.get("ORIGINAL_VALUE").toString());
                    }
                }
            }
            List<String> pk = td.getPrimaryKey() == null ? List.of() : td.getPrimaryKey().getColumnList();
            Criteria key = null;
            for (String c : pk) {
                Object v = originals.containsKey(c) ? originals.get(c) : values.get(c);
                if (v == null) {
                    key = null;
                    break;
                }
                Criteria one = new Criteria(Column.getColumn(table, c), MetaDataUtil.toJava(v, td.getColumnDefinitionByName(c).getDataType()), QueryConstants.EQUAL);
                key = key == null ? one : key.and(one);
            }
            Persistence p = CommonUtil.getPersistence();
            DataObject dobj = key == null ? p.constructDataObject() : p.get(table, key);
            Row row = dobj.getFirstRow(table);
            int operation = syncRow.getInt("OPERATION");
            if (operation == 3) {
                if (row != null) {
                    p.delete(key);
                }
                return "success";
            }
            boolean add = row == null;
            row = add ? new Row(table) : row;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            if (add) {
                dobj.addRow(row);
                p.add(dobj);
            } else {
                dobj.updateRow(row);
                p.update(dobj);
            }
            return "success";
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private static String tableColumn(String table, TableDefinition td, String moduleColumn) throws Exception {
        Iterator<?> it = CommonUtil.getPersistence().get(DBSyncModulesContainer.COLUMNS,
                new Criteria(Column.getColumn(DBSyncModulesContainer.COLUMNS, "TABLE_NAME"), table, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn(DBSyncModulesContainer.COLUMNS, "MODULE_COLUMN_NAME"), moduleColumn, QueryConstants.EQUAL, false)))
                .getRows(DBSyncModulesContainer.COLUMNS);
        if (it.hasNext()) {
            return (String) ((Row) it.next()).get("COLUMN_NAME");
        }
        return td.getColumnDefinitionByName(moduleColumn) == null ? null : td.getColumnDefinitionByName(moduleColumn).getColumnName();
    }
}
