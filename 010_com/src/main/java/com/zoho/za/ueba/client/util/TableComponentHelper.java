/*
 * Turns rows of the one supported audit table into a JSON table model. getTableModel walks the
 * fixed column table once: it describes each column and, through searchCriteria, gathers search
 * criteria. It then sorts, counts and pages a query on that table. Each fetched row becomes one
 * cell per column through displayValue, which formats times, fills in message templates and
 * translates stored resource keys with the request's bundle. The constructor fixes the table name
 * and the column set, and the later calls only read those two fields.
 */
package com.zoho.za.ueba.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the Ember table model (tableColumnList, tableDataList, totalCount) of a settings table read from the
 * database, searched, sorted and paged as the table's input parameters say.
 */
public class TableComponentHelper {

	/** column, display name key, key prefix of the resource keys the column stores (null: the column stores text) */
	private static final String[][] TECHNICIAN_AUDIT_COLUMNS = {
		{ "USERNAME", "ueba.techaudit.column.username", null },
		{ "ROLE", "ueba.techaudit.column.role", "ueba.role." },
		{ "CLIENT_IP", "ueba.techaudit.column.client_ip", null },
		{ "AUDIT_TIME", "ueba.techaudit.column.audit_time", null },
		{ "AUDIT_CATEGORY", "ueba.techaudit.column.audit_category", "ueba.techaudit.label." },
		{ "AUDIT_EVENT", "ueba.techaudit.column.audit_event", "ueba.techauditAction.label." },
		{ "STATUS", "ueba.techaudit.column.status", "ueba.techauditStatus.label." },
		{ "DETAILS", "ueba.techaudit.column.details", null } };

	/**
	 * Table that is queried; rows are also read back from the DataObject under this name.
	 */
	private final String tableName;
	/**
	 * Rows of {column, display name key, key prefix}; their order is the order of the columns and
	 * of each row's cells, and index + 1 becomes column_conf_id.
	 */
	private final String[][] columns;

	/**
	 * Only TechnicianAudit has a column set, so any other name, null included, fails here and
	 * getTableModel never runs on an unknown table.
	 */
	public TableComponentHelper(HttpServletRequest request, String tableName) {
		if (!"TechnicianAudit".equals(tableName)) {
			throw new IllegalArgumentException("No table model for " + tableName);
		}
		this.tableName = tableName;
		this.columns = TECHNICIAN_AUDIT_COLUMNS;
	}

	/**
	 * sortColumn is matched ignoring case, and an unknown or null alias sorts by AUDIT_TIME. The
	 * order is descending only for DESC in any case, otherwise ascending. startValue defaults to 1
	 * and rangeValue to 25, so by default rows 1 to 25 of the sorted result are returned.
	 */
	public JSONObject getTableModel(JSONObject tableInputParams, JSONObject searchData, String sortColumn, String sortOrder, ClientRequest cReq) throws Exception {
		ADSResourceBundle rb = cReq.getRb();
		JSONArray columnList = new JSONArray();
		// Stays null when no column has a search value; otherwise it gains one criterion per
		// searched column through DBUtil.combineCriteria.
		Criteria criteria = null;
		for (int i = 0; i < columns.length; i++) {
			String alias = columns[i][0];
			// AUDIT_TIME is stored as a number and DETAILS as JSON, and both are shown
			// transformed, so typed text is not matched against them.
			boolean searchable = !"AUDIT_TIME".equals(alias) && !"DETAILS".equals(alias);
			// A missing key and a blank value both count as no search, because of the empty
			// default and trim.
			String searchValue = searchData.optString(alias, "").trim();
			JSONObject column = new JSONObject();
			column.put("columnalias", alias);
			column.put("displayname", rb.getString(columns[i][1]));
			// 1-based: USERNAME gets 1, DETAILS 8.
			column.put("column_conf_id", i + 1);
			column.put("visible", true);
			column.put("bgcolumn", false);
			column.put("searchenabled", searchable);
			column.put("sortenabled", true);
			column.put("searchValue", searchValue);
			columnList.put(column);
			if (searchable && !searchValue.isEmpty()) {
				criteria = DBUtil.combineCriteria(criteria, searchCriteria(alias, columns[i][2], searchValue, rb));
			}
		}
		// Example: sortColumn "role" selects ROLE, while "foo" or null leaves AUDIT_TIME; the
		// aliases differ, so at most one matches.
		String sortAlias = "AUDIT_TIME";
		for (String[] column : columns) {
			if (column[0].equalsIgnoreCase(sortColumn)) {
				sortAlias = column[0];
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		// Every column is selected, so row.get(column[0]) finds each alias of the column set.
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortAlias), !"DESC".equalsIgnoreCase(sortOrder)));
		// Counted before setRange, so totalCount spans every matching row rather than the page; a
		// negative count becomes 0.
		int totalCount = Math.max(DBUtil.countofQuery(query), 0);
		query.setRange(new Range(tableInputParams.optInt("startValue", 1), tableInputParams.optInt("rangeValue", 25)));
		DataObject dobj = CommonUtil.getPersistence().get(query);

		JSONArray dataList = new JSONArray();
		if (!dobj.isEmpty()) {
			Iterator rows = dobj.getRows(tableName);
			// Numbers the rows of this page from 0, not their position in the whole result.
			int rowId = 0;
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONArray values = new JSONArray();
				for (String[] column : columns) {
					JSONObject value = new JSONObject();
					value.put("bgcolumn", false);
					value.put("visible", true);
					value.put("isData", true);
					value.put("escapehtml", true);
					value.put("columnalias", column[0]);
					// Cells follow the column order of the column list, so cell i belongs to
					// column i.
					value.put("columnValue", displayValue(column, row.get(column[0]), cReq));
					values.put(value);
				}
				JSONObject rowObject = new JSONObject();
				rowObject.put("columnValues", values);
				rowObject.put("rowId", rowId++);
				dataList.put(rowObject);
			}
		}
		JSONObject tableModel = new JSONObject();
		tableModel.put("tableColumnList", columnList);
		tableModel.put("tableDataList", dataList);
		tableModel.put("totalCount", totalCount);
		return tableModel;
	}

	/** Text columns match what contains the search value; key columns match the keys whose text or name contains it. */
	private Criteria searchCriteria(String alias, String keyPrefix, String searchValue, ADSResourceBundle rb) {
		Column column = Column.getColumn(tableName, alias);
		Criteria criteria = new Criteria(column, searchValue, QueryConstants.CONTAINS, false);
		if (keyPrefix != null) {
			List<String> keys = new ArrayList<>();
			// Both sides are lower-cased, so the text match ignores case.
			String search = searchValue.toLowerCase();
			// Every key of the bundle is scanned on each call and filtered by the prefix.
			for (Enumeration<String> e = rb.getKeys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (key.startsWith(keyPrefix) && rb.getString(key).toLowerCase().contains(search)) {
					keys.add(key);
				}
			}
			if (!keys.isEmpty()) {
				criteria = criteria.or(new Criteria(column, keys.toArray(new String[0]), QueryConstants.IN));
			}
		}
		return criteria;
	}

	/**
	 * A null value becomes "-" before any formatting.
	 */
	private static Object displayValue(String[] column, Object value, ClientRequest cReq) {
		if (value == null) {
			return "-";
		}
		ADSResourceBundle rb = cReq.getRb();
		if ("AUDIT_TIME".equals(column[0])) {
			// The stored value must be numeric; otherwise NumberFormatException ends
			// getTableModel.
			return DateTimeUtil.formatDate(Long.parseLong(value.toString()), cReq.getLocale());
		}
		if ("DETAILS".equals(column[0])) {
			// {"key": message key, "args": its arguments}, as TechnicianAudit.recordTechnicianAudit writes it
			JSONObject details = new JSONObject(value.toString());
			JSONArray args = details.optJSONArray("args");
			// A template with no args is returned as is and not passed through MessageFormat; with
			// args, a template "{0} added" and args ["x"] give "x added".
			Object[] arguments = new Object[args == null ? 0 : args.length()];
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = args.get(i);
			}
			String message = rb.getString(details.optString("key"));
			return arguments.length == 0 ? message : MessageFormat.format(message, arguments);
		}
		// Key columns store the full resource key, which is translated here; the prefix is used
		// only for searching. A stored "-" and all text columns are returned unchanged.
		return column[2] != null && !"-".equals(value) ? rb.getString(value.toString()) : value;
	}
}
