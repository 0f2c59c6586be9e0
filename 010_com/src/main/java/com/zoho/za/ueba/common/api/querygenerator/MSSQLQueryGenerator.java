/*
 * Builds and runs a bcp command that bulk-loads a staged file into a SQL Server table. The
 * constructor parses the server, port and database name from the default connection URL.
 * loadDataQuery turns those values into a command line, and dumpData runs it and appends its
 * output to a log file. The other methods fix the file format to match: fields split by "|**|",
 * UTF-16LE text and booleans written as 1 or 0.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;

public class MSSQLQueryGenerator extends AbstractBaseQueryGenerator
{
	private String dbName = null;
	private String instanceName =null;
	private String dbPort = null;
	private String dbServer = null;
	private String userName = null;
	private String password = null;
	private static final String DELIMITER = "|**|";
	private int count = 0;
	
	public MSSQLQueryGenerator()
	{
		init();
	}
	
	/**
	 * Parsing first tries java.net.URI on the URL past its first ten characters. A missing host or
	 * port throws on purpose, so the manual parse below is used instead. Any text after ';' in the
	 * database name is dropped.
	 */
	private void init()
	{
		Properties dbProp = PersistenceInitializer.getDefaultDBProps();
		String connectionURL = dbProp.getProperty("url");
		connectionURL = connectionURL.replaceAll(" ", "");
		
		try
		{
			URI uri = new URI(connectionURL.substring(10));
			if((uri.getHost() == null) || (uri.getPort() == -1))
			{
				throw new Exception("URI parsing fails.going to parse manually");
			}
			this.dbServer = uri.getHost();
			this.dbPort = Integer.toString(uri.getPort());
			this.dbName = uri.getPath().substring(1);
			if(this.dbName.contains(";")) this.dbName = this.dbName.substring(0, this.dbName.indexOf(';'));
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			this.dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);
			this.dbName = this.dbServer.substring(this.dbServer.indexOf('/') + 1);
			if(this.dbName.contains(";")) this.dbName = this.dbName.substring(0, this.dbName.indexOf(';'));
			if(this.dbServer.contains(":"))
			{
				this.dbPort = this.dbServer.substring(this.dbServer.indexOf(':') + 1, this.dbServer.indexOf('/'));
				this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(':'));
			}
			else
			{
				this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf('/'));
			}
		}
		// If the properties have no username, loadDataQuery uses Windows authentication (-T)
		// instead of -U and -P.
		this.userName = dbProp.getProperty("username");
		this.password = dbProp.getProperty("password");
	}
	
	@Override
	public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar)
	{
		try
		{
			String command = "cmd /c bcp.exe " + this.dbName + ".dbo." +  targetTableName +" in \"" + filePath + "\" -S " +this.dbServer;
			// A port is added as "server,port"; the form "server\instance" is used only when no
			// port was found.
			if((this.dbPort != null) && (!this.dbPort.equals("")))
			{
				command = command + "," + this.dbPort;
			}
			else if((this.instanceName != null) && (!this.instanceName.equals("")))
			{
				command = command + "\\" + this.instanceName;
			}
			// -t sets the field separator that FiletoDBImporter writes, -e sends rejected rows to
			// an error file under ../logs, and -w reads the file as Unicode, matching
			// getFileEncoding. -k keeps empty fields as NULL instead of column defaults.
			command = command + " -t \"" + DELIMITER + "\"" + " -e .." + File.separator + "logs" + File.separator + "datainerr" +  this.count + ".txt -w";
			if(this.userName == null)
			{
				command = command + " -T -k";
			}
			else
			{
				command = command + " -U " + this.userName + " -P \"" + this.password + "\" -k";
			}
			return dumpData(command);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	@Override
	public Boolean dumpData(String command)
	{
		BufferedReader inReader = null;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(System.getProperty("server.home")+File.separator+"logs"+File.separator+"dbDump.log",true);
			// Everything from "-P" onward is cut from the logged copy of the command, so the
			// password text is not written to dbDump.log.
			String printCommand = command;
			if(printCommand.contains("-P"))
			{
				printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
			}
			// Serializes log writes and process runs on this generator, so concurrent loads do not
			// interleave in the log.
			synchronized(this){
				fos.write(("Dumping to table - " + printCommand).getBytes());
				Process process = Runtime.getRuntime().exec(command);
				inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				int cnt;
				// The output is drained byte by byte into the log before waitFor, so the process
				// cannot stall on a full output pipe.
				while((cnt = inReader.read()) != -1)
				{
					fos.write(cnt);
				}
				int exitValue = process.waitFor();
				// Only a zero exit code counts as success. Any other code returns false, and
				// NoSqlWriterObject then keeps the staged file.
				if(exitValue != 0)
				{
					LogWriter.GENERAL.severe("\nData import command exited with status " + exitValue);
					return false;
				}
			}
			return true;
		}
		catch(Exception e)
		{
			LogWriter.GENERAL.severe("\nError while executing query to import sql file into database");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			FileUtils.closeBufferReaderWriter(inReader, null);
			FileUtils.closeInputOutputStream(null, fos);
		}
		return false;
	}
	
	@Override
	public String getFieldDelimiter()
	{
		return DELIMITER;
	}
	
	@Override
	public String getHexPrepender()
	{
		return "";
	}
	
	@Override
	public String getFileEncoding()
	{
		return "UTF-16LE";
	}
	
	@Override
	public String escapeImportString(String importString)
	{
		return importString;
	}
	
	@Override
	public String getBooleanValue(Boolean value)
	{
		return ((value)?"1":"0");
	}

}
