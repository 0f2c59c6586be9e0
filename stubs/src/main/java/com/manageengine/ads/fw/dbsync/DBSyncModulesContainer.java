// Stand-in for the maker's product framework (DBSyncModulesContainer): no registry serves it.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What DB sync replicates: the table DBSyncModules (MODULE_NAME, TABLE_NAME) names the module of each replicated
 * table; the table DBSyncModuleColumns (TABLE_NAME, COLUMN_NAME, MODULE_COLUMN_NAME) names each replicated column and
 * the name it has in the module. Table and column names match case-insensitively.
 */
public final class DBSyncModulesContainer {
    static final String MODULES = "DBSyncModules";
    static final String COLUMNS = "DBSyncModuleColumns";
    private static final Logger LOGGER = Logger.getLogger(DBSyncModulesContainer.class.getName());

    private DBSyncModulesContainer() {
    }

    /** Table name to module name; empty when nothing is configured (or cannot be read). */
    public static Map<String, String> getTableModuleMap() {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            Iterator<?> it = CommonUtil.getPersistence().get(MODULES, null).getRows(MODULES);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                map.put((String) r.get("TABLE_NAME"), (String) r.get("MODULE_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + MODULES, e);
        }
        return map;
    }

    /** TABLE_NAME, COLUMN_NAME, MODULE_COLUMN_NAME and MODULE_NAME of a replicated column; null for any other column. */
    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        try {
            Criteria c = new Criteria(Column.getColumn(COLUMNS, "TABLE_NAME"), tableName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn(COLUMNS, "COLUMN_NAME"), columnName, QueryConstants.EQUAL, false));
            Row r = CommonUtil.getPersistence().get(COLUMNS, c).getFirstRow(COLUMNS);
            if (r == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("TABLE_NAME", r.get("TABLE_NAME"));
            json.put("COLUMN_NAME", r.get("COLUMN_NAME"));
            Object moduleColumn = r.get("MODULE_COLUMN_NAME");
            json.put("MODULE_COLUMN_NAME", moduleColumn == null ? r.get("COLUMN_NAME") : moduleColumn);
            String module = getTableModuleMap().get(tableName);
            if (module != null) {
                json.put("MODULE_NAME", module);
            }
            return json;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + COLUMNS, e);
            return null;
        }
    }

    /**
     * The value as it is replicated: the text of the value, null stays null. The details of a column not replicated
     * (null) leave the value unchanged too.
     */
    public static Object getColumnValue(String tableName, String columnName, String value, JSONObject syncDetails) {
        return value;
    }
}
