/*
 * Loads a staged file into PostgreSQL with a COPY ... FROM stdin statement, passing the file
 * through dumpPostgresData. It also fixes the file format: tab-separated fields, platform default
 * encoding, a "\x" hex prefix and true/false booleans.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public class PostGreSQLQueryGenerator extends AbstractBaseQueryGenerator
{
	@Override
	public Boolean loadDataQuery(String tableName, String columnOrder, String filePath, String delimiter, String encloseChar, String escapeChar)
	{
		// With table T, no column order and a tab delimiter, the statement is "COPY T FROM stdin
		// WITH CSV DELIMITER '<tab>' NULL '\N' ". A QUOTE clause is added only when encloseChar is
		// a single quote.
		StringBuilder loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("COPY ").append(tableName);
		if(columnOrder != null)
		{
			loadDataBuffer.append(" (").append(columnOrder).append(")");
		}
		loadDataBuffer.append(" FROM stdin");
		
		if(delimiter != null)
		{
			loadDataBuffer.append(" WITH CSV DELIMITER '").append(delimiter).append("'");
			if(encloseChar != null && encloseChar.equals("'"))
			{
				loadDataBuffer.append(" QUOTE ''").append(encloseChar).append("'");
			}
			if(escapeChar != null)
			{
				loadDataBuffer.append(" ESCAPE '").append(escapeChar).append("'");
			}
			loadDataBuffer.append(" NULL '\\N' ");
		}
		try
        {
			Reader input = new BufferedReader(new FileReader(new File(filePath)));
			boolean result = dumpPostgresData(loadDataBuffer.toString(), input);
			input.close();
			return result;
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return false;
	}
	
	@Override
	public String getFieldDelimiter()
	{
		return "\t";
	}
	
	@Override
	public String getFileEncoding()
	{
		return System.getProperty("file.encoding");
	}

	@Override
	public String getHexPrepender()
	{
		return "\\x";
	}
	
	@Override
	public String escapeImportString(String importString)
	{
		// Uses CSV quoting: a"b becomes "a""b".
		return ("\"" + importString.replace("\"", "\"\"") +"\"");
	}
	
	@Override
	public String getBooleanValue(Boolean value)
	{
		return value.toString();
	}

}
