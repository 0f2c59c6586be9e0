// Stand-in for the maker's persistence framework (Do2JsonConverter): no registry serves it.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/** DataObject to JSON: {@code {"<table lower-cased>": [{"<column lower-cased>": value, ..}, ..], ..}}. */
public final class Do2JsonConverter {
    private Do2JsonConverter() {
    }

    public static JSONObject getJsonObject(DataObject dataObject) throws DataAccessException {
        JSONObject out = new JSONObject();
        for (String table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<?> it = dataObject.getRows(table); it.hasNext(); ) {
                Row row = (Row) it.next();
                JSONObject json = new JSONObject();
                for (Object col : row.getColumns()) {
                    Object v = row.get((String) col);
                    json.put(((String) col).toLowerCase(Locale.ROOT), v == null ? JSONObject.NULL : v);
                }
                rows.put(json);
            }
            out.put(table.toLowerCase(Locale.ROOT), rows);
        }
        return out;
    }
}
