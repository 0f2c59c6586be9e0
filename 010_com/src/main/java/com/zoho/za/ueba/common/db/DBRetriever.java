/*
 * Runs a SelectQuery and copies its rows into a container the caller supplies, by one of two
 * routes: a direct RelationalAPI connection, or the "TableViewManager" custom view bean. Each
 * method returns true on success. On any exception it logs the stack trace and returns false, and
 * rows already added stay in the container. The RelationalAPI methods key values by result column
 * name and close their data set and connection through DBUtil. The custom view methods key values
 * by column alias and store null cells as JSONObject.NULL.
 */
package com.zoho.za.ueba.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBRetriever {

    private DBRetriever() {
    }

    /**
     * Copies only the first row into returnObject. With no rows it leaves returnObject untouched
     * and still returns true. A null column value leaves its key out, because JSONObject.put with
     * null removes the key.
     */
    public static boolean executeQueryRelAPI(SelectQuery query, JSONObject returnObject) {
        boolean retValue = true;
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            // DataSet column indexes are 1-based, so the loop runs from 1 to columncount
            // inclusive.
            int columncount = dataset.getColumnCount();
            if (dataset.next()) {
                for (int i = 1; i <= columncount; i++) {
                    returnObject.put(dataset.getColumnName(i), dataset.getValue(i));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            retValue = false;
        } finally {
            // Runs on success and on failure. Either argument may still be null if getConnection
            // or executeQuery threw, and DBUtil skips null resources.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return retValue;
    }

    /**
     * Appends one JSONObject per row, in result order. If a row fails partway, the rows appended
     * before it remain and false is returned.
     */
    public static boolean executeQueryRelAPI(SelectQuery query, JSONArray returnArray) {
        boolean retValue = true;
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            int columncount = dataset.getColumnCount();
            while (dataset.next()) {
                JSONObject object = new JSONObject();
                for (int i = 1; i <= columncount; i++) {
                    object.put(dataset.getColumnName(i), dataset.getValue(i));
                }
                returnArray.put(object);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            retValue = false;
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return retValue;
    }

    /**
     * Opens no connection, so there is nothing to close. Every selected column gets a key in each
     * row map, with JSONObject.NULL for null cells, so a missing value can be told apart from a
     * missing column.
     */
    public static boolean executeQueryCV(SelectQuery query, List<Map<String, Object>> returnList) {
        CVTableModel model;
        try {
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            for (int i = 0; i < rowcount; i++) {
                // The row map is keyed by Column objects, so values are looked up with the same
                // Column instances that getColumns returned.
                HashMap row = (HashMap) model.getRow(i);
                HashMap<String, Object> obj = new HashMap<>();
                for (Column column : columns) {
                    // Uses the column's own alias, or if that is null, the alias of the column
                    // returned by getColumn(); that second call fails if getColumn() is null, and
                    // the whole call then returns false.
                    String colName = (column.getColumnAlias() != null) ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, (row.get(column) != null) ? row.get(column) : JSONObject.NULL);
                }
                returnList.add(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Same as the List variant but fills a JSONArray. JSONObject.NULL is stored so the key
     * survives; a plain null would remove it.
     */
    public static boolean executeQueryCV(SelectQuery query, JSONArray returnArray) {
        CVTableModel model;
        try {
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            for (int i = 0; i < rowcount; i++) {
                HashMap row = (HashMap) model.getRow(i);
                JSONObject object = new JSONObject();
                for (Column column : columns) {
                	String colName = (column.getColumnAlias() != null) ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    object.put(colName, (row.get(column) != null) ? row.get(column) : JSONObject.NULL);
                }
                returnArray.put(object);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

}
