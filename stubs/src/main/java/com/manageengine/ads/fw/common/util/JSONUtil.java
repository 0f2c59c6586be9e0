// Stand-in for the maker's product framework (JSONUtil): no registry serves it.
package com.manageengine.ads.fw.common.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** JSON helpers over persistence rows and arrays. */
public final class JSONUtil {
    private JSONUtil() {
    }

    /** The row's columns in definition order (column name to value; null as JSON null). */
    public static JSONObject rowToJSON(Row row) {
        JSONObject o = new JSONObject();
        for (Object col : row.getColumns()) {
            Object v = row.get(col.toString());
            o.put(col.toString(), v == null ? JSONObject.NULL : v);
        }
        return o;
    }

    /** The table's rows in the data object, in order, each as {@link #rowToJSON}. */
    public static JSONArray getTableDataAsJSON(DataObject dobj, String tableName) throws DataAccessException {
        JSONArray rows = new JSONArray();
        for (Iterator<?> it = dobj.getRows(tableName); it.hasNext(); ) {
            rows.put(rowToJSON((Row) it.next()));
        }
        return rows;
    }

    /** The table's rows keyed by the key column's value (as text); a later row with the same key wins. */
    public static JSONObject getTableDataAsJSON(DataObject dobj, String tableName, String keyColumn) throws DataAccessException {
        JSONObject rows = new JSONObject();
        for (Iterator<?> it = dobj.getRows(tableName); it.hasNext(); ) {
            Row row = (Row) it.next();
            rows.put(String.valueOf(row.get(keyColumn)), rowToJSON(row));
        }
        return rows;
    }

    /** Appends the elements of {@code from} to {@code to}; answers {@code to}. */
    public static JSONArray concatJSONArray(JSONArray to, JSONArray from) {
        if (from != null) {
            for (int i = 0; i < from.length(); i++) {
                to.put(from.get(i));
            }
        }
        return to;
    }

    /**
     * A sorted copy: numbers by value, texts case-insensitively, objects by DISPLAY_NAME (else their text), numbers
     * before texts before objects.
     */
    public static JSONArray sortJSONArray(JSONArray array) {
        List<Object> items = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                items.add(array.get(i));
            }
        }
        items.sort((a, b) -> {
            int ra = rank(a), rb = rank(b);
            if (ra != rb) {
                return Integer.compare(ra, rb);
            }
            if (ra == 0) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return key(a).compareToIgnoreCase(key(b));
        });
        return new JSONArray(items);
    }

    private static int rank(Object o) {
        return o instanceof Number ? 0 : o instanceof JSONObject ? 2 : 1;
    }

    private static String key(Object o) {
        return o instanceof JSONObject && ((JSONObject) o).has("DISPLAY_NAME") ? ((JSONObject) o).get("DISPLAY_NAME").toString() : o.toString();
    }
}
