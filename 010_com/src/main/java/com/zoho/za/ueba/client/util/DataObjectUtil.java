package com.zoho.za.ueba.client.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Iterator;
import java.util.logging.Level;

public class DataObjectUtil {

	private DataObjectUtil() {
	}

	/**
	 * Resolves a unique-value-holder name "Table:COLUMN:key" of the configuration data to the id it stands for.
	 * A numeric key is the id itself (tables whose ids the configuration gives); any other key is the name of the row,
	 * matched case-insensitively against the table's first text column named *NAME (else its first text column), e.g.
	 * Schedule.SCHEDULE_NAME, ModuleTable.NAME.
	 *
	 * @return the id, or null when the name is malformed or no row has that name
	 */
	public static Long getUVHValues(String tableName, String uvhName) {
		try {
			String[] parts = uvhName.split(":", 3);
			if (parts.length != 3) {
				LogWriter.GENERAL.log(Level.WARNING, "Malformed UVH name {0}", uvhName);
				return null;
			}
			String key = parts[2].trim();
			if (key.matches("-?\\d+")) {
				return Long.valueOf(key);
			}
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			String nameColumn = null;
			for (ColumnDefinition cd : td.getColumnList()) {
				String type = String.valueOf(cd.getDataType()).toUpperCase();
				if ((type.contains("CHAR") || type.equals("TEXT")) && (nameColumn == null || cd.getColumnName().toUpperCase().endsWith("NAME"))) {
					nameColumn = cd.getColumnName();
					if (nameColumn.toUpperCase().endsWith("NAME")) {
						break;
					}
				}
			}
			if (nameColumn == null) {
				LogWriter.GENERAL.log(Level.WARNING, "No name column in {0} to resolve {1}", new Object[] { tableName, uvhName });
				return null;
			}
			// names may also be resource keys ending in the UVH key ("ueba.module.custom" for CUSTOM)
			Column column = Column.getColumn(tableName, nameColumn);
			Criteria criteria = new Criteria(column, key, QueryConstants.EQUAL, false).or(new Criteria(column, "." + key, QueryConstants.ENDS_WITH, false));
			DataObject dobj = CommonUtil.getPersistence().get(tableName, criteria);
			if (dobj.isEmpty()) {
				LogWriter.GENERAL.log(Level.WARNING, "No {0} row named {1}", new Object[] { tableName, key });
				return null;
			}
			Row row = dobj.getFirstRow(tableName);
			for (Iterator<?> rows = dobj.getRows(tableName); rows.hasNext();) {
				Row candidate = (Row) rows.next();
				if (key.equalsIgnoreCase(String.valueOf(candidate.get(nameColumn)))) {
					row = candidate;
				}
			}
			Object value = row.get(parts[1]);
			return value == null ? null : Long.valueOf(value.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
