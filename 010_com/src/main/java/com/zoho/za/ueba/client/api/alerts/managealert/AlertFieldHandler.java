/*
 * Stores and rebuilds each user's choice of visible alert table columns. saveViewFields replaces
 * the user's rows in UEBAUserBasedAlertFields with the posted list, numbering ORDER from 1.
 * getViewFields reads those rows back sorted by ORDER and merges them with the table's column
 * configuration, which getAllFields reads through getAllColumns. It splits the columns into fixed
 * ones, optional ones each with a selected flag, and the selected ones in saved order. When no
 * rows are saved, defaults come from each column's CLASS.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertFieldHandler {

	/**
	 * Each fieldsList element needs id, stored as FIELD_NAME, and field, stored as DISPLAY_NAME;
	 * any exception is logged and reported as false.
	 */
	public static boolean saveViewFields(Long userId, JSONArray fieldsList) {
		try {

			// Old rows are deleted first so the saved set is exactly the posted list; an empty
			// list leaves no rows, which makes getViewFields fall back to defaults.
			DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAUserBasedAlertFields");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields", "USER_ID"), userId, 0));
			CommonUtil.getPersistence().delete(deleteQuery);
			DataObject addFieldObj = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < fieldsList.length(); i++) {
				JSONObject fieldObj = fieldsList.getJSONObject(i);
				String key = fieldObj.getString("id");
				Row row = new Row("UEBAUserBasedAlertFields");
				row.set("USER_ID", userId);
				row.set("FIELD_NAME", key);
				row.set("DISPLAY_NAME", fieldObj.getString("field"));
				// ORDER is the 1-based list position that getViewFields sorts on.
				row.set("ORDER", i + 1);
				addFieldObj.addRow(row);
			}
			CommonUtil.getPersistence().update(addFieldObj);
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * The three result keys are set only after all the work succeeds, so on any exception the
	 * returned object is empty.
	 */
	public static JSONObject getViewFields(Long userId, String tableName, ClientRequest cReq) {

		JSONObject viewFielsObject = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			JSONArray customField = new JSONArray();
			TreeMap<Integer, JSONObject> selectedFieldMap = new TreeMap<Integer, JSONObject>();
			List<String> fixedList = new ArrayList<String>();
			List<String> userFields = new ArrayList<String>();
			Map<String, Integer> userFieldsMap = new HashMap<String, Integer>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUserBasedAlertFields"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields", "USER_ID"), userId, 0));
			selectQuery.addSortColumn(new SortColumn("UEBAUserBasedAlertFields", "ORDER", true));
			Iterator it = CommonUtil.getPersistence().get(selectQuery).getRows("UEBAUserBasedAlertFields");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String fieldName = row.get("FIELD_NAME").toString();
				userFields.add(fieldName);
				userFieldsMap.put(fieldName, (Integer)row.get("ORDER"));
			}
			JSONArray allFields = AlertFieldHandler.getAllFields(tableName, rb);
			for (int i = 0; i < allFields.length(); i++) {
				JSONObject column = allFields.getJSONObject(i);
				// FIXED and hidden are compared against the bundle-resolved values that
				// getAllFields produced.
				if (column.getString("COLUMN_DISPLAY_TYPE").equals("FIXED")) {
					fixedList.add(column.getString("COLUMNNAME"));
				} else {
					JSONObject field = new JSONObject();
					field.put("id", column.getString("COLUMNNAME"));
					field.put("field", rb.getString(column.getString("DISPLAY_KEY")));
					field.put("title", column.getString("DISPLAY_KEY"));
					// With no saved rows a column is selected unless its CLASS is hidden; with
					// saved rows it is selected only if the user saved it.
					if ((userFields.isEmpty() && column.getString("CLASS").equals("hidden"))
							|| (!userFields.isEmpty() && !userFields.contains(column.getString("COLUMNNAME")))) {
						field.put("selected", false);
						customField.put(field);
					} else {
						field.put("selected", true);
						customField.put(field);
						// Keying by saved ORDER puts selected fields in the user's order; the
						// index fallback applies only when nothing is saved. Example: saved A=1,
						// C=2 over columns A, B, C gives selectedFields [A, C] and customFields
						// [A, B, C] with B unselected.
						selectedFieldMap.put(userFieldsMap.getOrDefault(column.getString("COLUMNNAME"), i),field);
					}

				}
			}
			JSONArray selectedField = new JSONArray();
			for (Map.Entry<Integer, JSONObject> entry : selectedFieldMap.entrySet()) {
				selectedField.put(entry.getValue());
			}
			viewFielsObject.put("disabledFields", new JSONArray(fixedList));
			viewFielsObject.put("selectedFields", selectedField);
			viewFielsObject.put("customFields", customField);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return viewFielsObject;
	}

	/**
	 * Each object holds the column name plus the bundle-resolved DISPLAY_KEY, COLUMN_DISPLAY_TYPE
	 * and CLASS; on an exception, the columns read so far are returned.
	 */
	public static JSONArray getAllFields(String tableName, ADSResourceBundle rb) {
		JSONArray resultArr = new JSONArray();
		try {
			Iterator defaultListIt = AlertFieldHandler.getAllColumns(tableName);
			while (defaultListIt.hasNext()) {
				Row row = (Row) defaultListIt.next();
				JSONObject column = new JSONObject();
				column.put("COLUMNNAME", row.get("COLUMNNAME").toString());
				column.put("DISPLAY_KEY", rb.getString(row.get("DISPLAY_KEY").toString()));
				column.put("COLUMN_DISPLAY_TYPE", rb.getString(row.get("COLUMN_DISPLAY_TYPE").toString()));
				column.put("CLASS", rb.getString(row.get("CLASS").toString()));
				resultArr.put(column);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultArr;
	}

	/**
	 * Joins column configurations to their table by TABLEID, keeps the named table's columns that
	 * pass the INDEX criterion, and returns them ordered by CONFIG_ID ascending.
	 */
	public static Iterator getAllColumns(String tableName) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
		query.addSelectColumn(new Column("ADSUIColumnConfigurations", "*"));
		query.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[] { "TABLEID" }, new String[] { "TABLEID" }, 2));
		Criteria tableCriteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0);
		Criteria indexCrit = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "INDEX"), 0, 4);
		query.setCriteria(tableCriteria.and(indexCrit));
		query.addSortColumn(new SortColumn("ADSUIColumnConfigurations", "CONFIG_ID", true));
		return CommonUtil.getPersistence().get(query).getRows("ADSUIColumnConfigurations");
	}
}
