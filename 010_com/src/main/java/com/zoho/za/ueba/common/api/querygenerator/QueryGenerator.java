/*
 * Contract that each database dialect implements: how to bulk-load a staged file or run a load
 * command, plus the separator, encoding, hex prefix, escaping and boolean form that written lines
 * must use.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import java.util.List;

public interface QueryGenerator
{
	public Boolean loadDataQuery(String tableName, String columnOrder, String filePath, String delimiter, String encloseChar, String escapeChar);
	
	public Boolean dumpData(String query);
	
	public String getFieldDelimiter();
	
	public String getFileEncoding();
	
	public String getHexPrepender();
	
	public String getUpdateQuery(String tableName, String columnName, List<String> uniqueColumnNames, String oldValue, String uniqueColumnValues);
	
	public String getDBSpecificColumnName(String columnName);
	
	public String escapeImportString(String importString);
	
	public String getBooleanValue(Boolean value);
	
}
