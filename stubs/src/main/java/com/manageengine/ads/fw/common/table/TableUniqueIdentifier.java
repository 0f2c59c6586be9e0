// Stand-in for the maker's product framework (TableUniqueIdentifier): no registry serves it.
package com.manageengine.ads.fw.common.table;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Names the table a UI-table request is for: the table (ADSUITableDetails.NAME, from the request's TABLE_NAME) and
 * its custom structure (the request's CUSTOM_STRUCTURE: UNIQUE_ID and the REQUEST_PARAMS handed to the structure
 * provider).
 */
public class TableUniqueIdentifier {
    private final String tableName;
    private final String uniqueId;
    private final JSONObject customStructureRequest;
    private final Locale locale;

    public TableUniqueIdentifier(JSONObject tableRequest, Locale locale) {
        this.tableName = tableRequest.has("TABLE_NAME") && !tableRequest.isNull("TABLE_NAME") ? tableRequest.getString("TABLE_NAME") : null;
        JSONObject custom = tableRequest.optJSONObject("CUSTOM_STRUCTURE");
        this.uniqueId = custom != null && custom.has("UNIQUE_ID") ? String.valueOf(custom.get("UNIQUE_ID")) : tableName;
        this.customStructureRequest = custom != null ? custom.optJSONObject("REQUEST_PARAMS") : null;
        this.locale = locale;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** The custom structure's parameters, or null when the request has none. */
    public JSONObject getCustomStructureRequest() {
        return customStructureRequest;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return "TableUniqueIdentifier[" + tableName + ", " + uniqueId + "]";
    }
}
