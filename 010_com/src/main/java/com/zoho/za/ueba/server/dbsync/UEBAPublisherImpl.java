/*
 * Publishes row changes for database sync, with special handling for the domain table. Only
 * inserted domain rows become events. Such an event carries the module name from the table-module
 * map, each column that has sync details, the domain's controller list and the credential columns.
 * Rows from every other table go to PublisherImpl unchanged. Within one event the row is started
 * with createRow, filled by addColumn calls and finished with addRowtoEvent.
 */
package com.zoho.za.ueba.server.dbsync;

import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.PublisherImpl;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.StringUtil;
import com.zoho.za.ueba.server.dbsync.handler.DBSyncHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UEBAPublisherImpl extends PublisherImpl {

	/**
	 * Read once when the class loads, so later map changes are not picked up.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		// Updates and deletes of domain rows match here but are neither published nor passed to
		// the parent.
		if(tableName.equalsIgnoreCase(ADSDomainHandler.tableName)){
			// only inserts of domain rows are published
			if(operation == 1) {
				String moduleName = tableModuleMap.get(tableName);
				List<Object> columnList = row.getColumns();
				createRow(moduleName, operation);
				String domainName = (String) row.get("DOMAIN_NAME");
				for(Object columnName : columnList) {
					// Columns without sync details are left out of the event.
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if(columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.getString("NAME"), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
					}
				}
				// The cached controller list is tried first; the domain lookup runs only when that
				// yields null.
				String dcList = StringUtil.listToString(DBSyncHandler.getDCCache(domainName));
				if(dcList == null) {
					dcList = getDCList(domainName);
				}
				addColumn("DCList", dcList, null);
				setCredentailDetails(row);
				addRowtoEvent();
			}
		} else { 
			super.addRow(row);
		}
	}
	
	/**
	 * Both the current and original values pass through getColumnValue. A missing value is stored
	 * as JSON null, which optString in addRow turns back into null. NAME is the module column
	 * name, not the table column name.
	 */
	private JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.getString("COLUMN_NAME"));
		if(columnSyncDetails != null)
		{
			value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
		    stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.getString("MODULE_COLUMN_NAME"));
		if(value != null) {
			result.put("VALUE", value.toString());
		}else {
			result.put("VALUE", JSONObject.NULL);
		}
		if(originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		}else {
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}
		return result;
	}
	
	private static String getDCList(String domainName) {
		List<String> dcList = ADSDomainHandler.getDCList(domainName);
		return StringUtil.listToString(dcList);
	}
	
	/**
	 * A row without a credential ID gets empty UserName and Password columns. A credential ID with
	 * no stored credential adds neither column. Errors are logged so that addRow still finishes
	 * the event.
	 */
	private void setCredentailDetails(Row row) {
		try {
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if(credentialId != null) {
				JSONObject credential = ADSDomainHandler.getCredential(credentialId);
				if(credential != null) {
					addColumn("UserName", credential.getString("USER_NAME"), null);
	    			addColumn("Password", credential.getString("PASSWORD"), null);
				}
			} else {
				addColumn("UserName", "", null);
    			addColumn("Password", "", null);
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
