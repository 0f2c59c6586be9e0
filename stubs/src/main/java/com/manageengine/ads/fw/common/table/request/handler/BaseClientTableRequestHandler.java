// Stand-in for the maker's product framework (BaseClientTableRequestHandler): no registry serves it.
package com.manageengine.ads.fw.common.table.request.handler;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;

import org.json.JSONObject;

/** A UI-table request (the JSON the table sends) in the client's locale. */
public class BaseClientTableRequestHandler {
    private final JSONObject tableRequest;
    private final Locale locale;
    private final TableUniqueIdentifier tableIdentifier;

    public BaseClientTableRequestHandler(JSONObject tableRequest, Locale locale) throws BaseStatusCode {
        if (tableRequest == null) {
            throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INVALID_REQUEST);
        }
        this.tableRequest = tableRequest;
        this.locale = locale != null ? locale : Locale.getDefault();
        this.tableIdentifier = new TableUniqueIdentifier(tableRequest, this.locale);
    }

    public TableUniqueIdentifier getTableIdentifier() {
        return tableIdentifier;
    }

    public JSONObject getTableRequest() {
        return tableRequest;
    }

    public Locale getLocale() {
        return locale;
    }
}
