/*
 * Stages lines for one table in a timestamped text file under server.home/dbdata and bulk-loads
 * that file through the active QueryGenerator. writeData opens the file on first use, then either
 * prints each line or, in batch mode, keeps it in a string that writeToFile prints later.
 * dumpDataBase closes the file, loads it and, on success, deletes it; the next write then opens a
 * new file.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * This class acts as a writer class for data
 */
public class NoSqlWriterObject implements Cloneable
{
	private PrintWriter writer = null;
	private String fileName = null;
	private String tableName;
	/**
	 * The static block creates this directory once, at class load; mkdir makes only the last
	 * directory level.
	 */
	private static String dbDataDirectory = System.getProperty( "server.home" ) + File.separator + "dbdata";
	private String data = "";
	private String columnOrder = null;
	/**
	 * Package-private count of lines printed since the file was opened; FiletoDBImporter reads it
	 * to decide when to load.
	 */
	int noOfRecords;
	static {
		File dir = new File( dbDataDirectory );
		if ( ! dir.exists() ) {
			dir.mkdir();
		}
	}
	public NoSqlWriterObject(String tableName)
	{
		this.tableName = tableName;
	}
	public NoSqlWriterObject(String tableName,String columnOrder)
	{
		this.tableName = tableName;
		this.columnOrder = columnOrder;
	}
	/**
	 * Shallow copy: the clone shares this object's PrintWriter and file name, so both objects
	 * write to the same file.
	 */
	public Object clone() {
		try {
			return super.clone();
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
		
	}
	
	private void createFile()
	{
		try
		{
			// The millisecond timestamp gives each new file for the table its own name, such as
			// <table>_<millis>.txt.
			this.fileName = dbDataDirectory + File.separator + this.tableName + "_" + System.currentTimeMillis() + ".txt";
			OutputStreamWriter oStreamWriter = new OutputStreamWriter(new FileOutputStream( this.fileName, true ), QueryGeneratorFactory.getInstance().getQueryGenerator().getFileEncoding());
			// autoFlush is false, so text stays buffered until closeFile flushes it.
			writer = new PrintWriter( oStreamWriter, false );
			this.noOfRecords=0;
		}
		catch ( FileNotFoundException e )
		{
            LogWriter.ADSYNC.severe("NoSqlWriterObject.createFile FileNotFound " + fileName+"\n"+e);
		}
		catch (UnsupportedEncodingException e)
		{
            LogWriter.ADSYNC.severe("NoSqlWriterObject.createFile UnsupportedEncoding " + fileName+"\n"+e);
		}
		catch ( Exception e )
		{
            LogWriter.ADSYNC.severe("NoSqlWriterObject.createFile " + fileName+"\n"+e+LogWriter.getStackTrace(e));
		}
	}
	public synchronized void writeData(String info,Boolean isBatch) {
        try {
        	if ( info != null)
        	{
        		if ( writer == null )
        		{
        			createFile();
        		}
        		info += System.lineSeparator();
    			// Batched lines are not counted here; writeToFile adds one to noOfRecords per
    			// call.
    			if(isBatch) {
    				data+=info;
    			}else {
    				writer.print( info );
    				this.noOfRecords++;
    			}
        	}
        }
        catch ( Exception e )
        {
            LogWriter.ADSYNC.severe("NoSqlWriterObject.writeData " + fileName+"\n"+e);
        }
    }

	public void writeToFile()
	{
		try
		{
			writer.print(data);
			this.noOfRecords++;
			data = "";
		}catch(Exception e)
		{
			LogWriter.ADSYNC.severe("NoSqlWriterObject.writeData " + fileName+"\n"+e);
		}
	}
	
	private void closeFile()
	{
		try
		{
			if ( writer != null )
            {
                writer.flush();
                writer.close();
                writer = null;
            }
		}
		catch ( Exception e )
		{
            LogWriter.ADSYNC.severe("NoSqlWriterObject.closeFile " + fileName+"\n"+e);
		}
	}
	
	public void dumpDataBase() 
	{
		try 
		{
			if ( this.writer == null )
			{
				return;
			}
			closeFile();
			
			// The canonical path is passed with forward slashes to loadDataQuery, together with a
			// tab separator and the column order given to the constructor, if any.
			File tmpFile = new File(this.fileName);
			String filePath = tmpFile.getCanonicalPath().replace( '\\', '/' );
            
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            Boolean isSuccess = queryGen.loadDataQuery(this.tableName, this.columnOrder, filePath, "\t", null, null);
        
            // On failure the file is kept and noOfRecords is not reset, but writer is already
            // null, so the next writeData opens a new file.
            if ( isSuccess )
            {
                deleteFile();
                this.noOfRecords=0;
            }
            else {
            	LogWriter.ADSYNC.severe("NoSqlWriterObject.dumpDatabase ERROR IN COMMIT : " + this.fileName);
            }
            
        }
		catch(final IOException e) 
        {
            LogWriter.ADSYNC.severe("NoSqlWriterObject.dumpDatabase IOExcep " + fileName+"\n"+ e);
        }
        catch(Exception e) 
        {
        	LogWriter.ADSYNC.severe("NoSqlWriterObject.dumpDatabase " + fileName+"\n"+e);
        }     		
	}	
	
	private void deleteFile()
	{
		try 
		{
			if ( this.fileName != null )
			{
				File tmpFile = new File(fileName);
				boolean result = tmpFile.delete();
				LogWriter.ADSYNC.info("NoSqlWriterObject.deleteFile fileName->"+ fileName + " result->"+ result + "\n");
			}
		} 
		catch ( Exception e)
		{
			LogWriter.ADSYNC.severe("NoSqlWriterObject.deleteFile " + this.fileName+"\n"+e);
		}
	}
	
	
}
