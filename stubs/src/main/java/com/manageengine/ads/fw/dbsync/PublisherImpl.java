// Stand-in for the maker's product framework (PublisherImpl): no registry serves it.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Turns changed rows into DB-sync rows: {MODULE_NAME, OPERATION (1 insert, 2 update, 3 delete), COLUMNS: [{NAME,
 * VALUE, ORIGINAL_VALUE}]} (a null value leaves its key out), queued in {@link DBSynchronizer} for the subscribers.
 * Subclasses override {@link #addRow(Row)} and build rows with createRow / addColumn / addRowtoEvent.
 */
public class PublisherImpl {
    private JSONObject current;

    public PublisherImpl() {
    }

    /** Publishes a changed row of a replicated table: its replicated columns under their module names. */
    public void addRow(Row row) throws Exception {
        String table = row.getOriginalTableName();
        Map<String, String> modules = DBSyncModulesContainer.getTableModuleMap();
        String module = modules.get(table);
        if (module == null) {
            return;
        }
        createRow(module, row.getOperationIndex());
        for (Object col : row.getColumns()) {
            JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(table, col.toString());
            if (details != null) {
                Object value = row.get(col.toString());
                Object original = row.getOriginalValue(col.toString());
                value = DBSyncModulesContainer.getColumnValue(table, col.toString(), value == null ? null : value.toString(), details);
                original = DBSyncModulesContainer.getColumnValue(table, col.toString(), original == null ? null : original.toString(), details);
                addColumn(details.getString("MODULE_COLUMN_NAME"), value == null ? null : value.toString(),
                        original == null ? null : original.toString());
            }
        }
        addRowtoEvent();
    }

    /** Starts a new sync row of the module. */
    protected void createRow(String moduleName, int operation) {
        current = new JSONObject();
        current.put("MODULE_NAME", moduleName);
        current.put("OPERATION", operation);
        current.put("COLUMNS", new JSONArray());
    }

    protected void addColumn(String name, String value, String originalValue) {
        if (current == null) {
            throw new IllegalStateException("addColumn before createRow");
        }
        JSONObject col = new JSONObject();
        col.put("NAME", name);
        if (value != null) {
            col.put("VALUE", value);
        }
        if (originalValue != null) {
            col.put("ORIGINAL_VALUE", originalValue);
        }
        current.getJSONArray("COLUMNS").put(col);
    }

    /** Queues the row built since createRow. */
    protected void addRowtoEvent() {
        if (current != null) {
            DBSynchronizer.enqueue(current);
            current = null;
        }
    }
}
