// Stand-in for the maker's product framework (ClientTableStructureProviderImpl): no registry serves it.
package com.manageengine.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a UI table's column definitions: the table's ADSUITableDetails row and its ADSUIColumnConfigurations rows
 * (by INDEX, then CONFIG_ID) are read into one DataObject and handed to {@link #getColumnDefinition}, which subclasses
 * override. The provider of a table is the class named in ADSUITableDetails.STRUCTURE_PROVIDER when the schema has
 * that column and it is set, else this class, which gives every column row as JSON.
 */
public class ClientTableStructureProviderImpl {
    static final String TABLE_DETAILS = "ADSUITableDetails";
    static final String COLUMNS = "ADSUIColumnConfigurations";
    static final String PROVIDER_COLUMN = "STRUCTURE_PROVIDER";

    /** The table's column definitions, one JSON object per column (column name to value), from its provider. */
    public static JSONArray getTableStructure(TableUniqueIdentifier identifier) throws BaseStatusCode {
        try {
            DataObject dobj = loadStructure(identifier);
            return getProvider(dobj.getFirstRow(TABLE_DETAILS)).getColumnDefinition(identifier, dobj);
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            BaseStatusCode status = new BaseStatusCode(BaseStatusCode.INTERNAL_ERROR, "Cannot read the structure of " + identifier + ": " + e);
            status.initCause(e);
            throw status;
        }
    }

    private static ClientTableStructureProviderImpl getProvider(Row table) throws ReflectiveOperationException {
        for (Object column : table.getColumns()) {
            if (PROVIDER_COLUMN.equalsIgnoreCase(column.toString())) {
                Object className = table.get(column.toString());
                if (className != null && !className.toString().trim().isEmpty()) {
                    return (ClientTableStructureProviderImpl) Class.forName(className.toString().trim()).getDeclaredConstructor().newInstance();
                }
            }
        }
        return new ClientTableStructureProviderImpl();
    }

    /** Every column row of the DataObject, in its order. */
    protected JSONArray getColumnDefinition(TableUniqueIdentifier identifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray columns = new JSONArray();
        Iterator<?> rows = dobj.getRows(COLUMNS);
        while (rows.hasNext()) {
            columns.put(toJSON((Row) rows.next()));
        }
        return columns;
    }

    /** The table's details row with its column rows; fails when no table has the identifier's name. */
    private static DataObject loadStructure(TableUniqueIdentifier identifier) throws BaseStatusCode, DataAccessException {
        if (identifier == null || identifier.getTableName() == null) {
            throw new BaseStatusCode(BaseStatusCode.INVALID_REQUEST, "The table request names no table (TABLE_NAME)");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE_DETAILS));
        query.addSelectColumn(Column.getColumn(TABLE_DETAILS, "*"));
        query.addSelectColumn(Column.getColumn(COLUMNS, "*"));
        query.addJoin(new Join(TABLE_DETAILS, COLUMNS, new String[] {"TABLEID"}, new String[] {"TABLEID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn(TABLE_DETAILS, "NAME"), identifier.getTableName(), QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(COLUMNS, "INDEX", true));
        query.addSortColumn(new SortColumn(COLUMNS, "CONFIG_ID", true));
        DataObject dobj = CommonUtil.getPersistence().get(query);
        if (dobj.size(TABLE_DETAILS) == 0) {
            throw new BaseStatusCode(BaseStatusCode.INVALID_REQUEST, "No UI table named " + identifier.getTableName());
        }
        return dobj;
    }

    static JSONObject toJSON(Row row) {
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns()) {
            Object value = row.get(column.toString());
            json.put(column.toString(), value == null ? JSONObject.NULL : value);
        }
        return json;
    }
}
