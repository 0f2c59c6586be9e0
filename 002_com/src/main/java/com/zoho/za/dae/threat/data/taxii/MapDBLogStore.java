/*
 * Holds one process-wide MapDB database for log data, created lazily through a double-checked
 * singleton and handed out as named maps with string keys. Opening runs
 * MapDBUtil.checkAndResolveCorptn; unless it returns true and the file exists, the file is deleted
 * and a fresh database created. Both map accessors reopen the database first if it is closed, a
 * shutdown hook commits and closes it, and deleteLogStore closes it and removes the file.
 */
package com.zoho.za.dae.threat.data.taxii;

import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.data.MapDBUtil;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

public class MapDBLogStore 
{
	private  DB store;
	/**
	 * Volatile so the unlocked null check in getLogStore sees a fully constructed instance.
	 */
	private static volatile MapDBLogStore logStore = null;
	private final Logger logger = Logger.getLogger(MapDBLogStore.class.getName());
	
	
    static 
    {
        // The hook goes through getLogStore, so a store never opened before shutdown is opened
        // here just to be closed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> MapDBLogStore.getLogStore().commitAndCloseMapDBStore()));
    }
    
	public static MapDBLogStore getLogStore() 
	{
		if (logStore == null)
		{
			synchronized (MapDBLogStore.class) 
			{
				if(logStore == null)
				{
					logStore = new MapDBLogStore();
				}
			}
		}
		return logStore;
	}
	
	private MapDBLogStore() 
	{
		createOrOpenMapdb();
	}

	private boolean isMapDbClosed() 
	{
		return (store==null || store.isClosed());
	}
	
	private void createOrOpenMapdb() 
	{
		File dbFile = new File(ThreatConfigInfo.getLogStorePath());
		File dbBackupFile = new File(ThreatConfigInfo.getLogStoreBackupFilePath());
		if(MapDBUtil.checkAndResolveCorptn(dbFile, dbBackupFile) && dbFile.exists())
		{
			store = MapDBUtil.openMapDBFile(dbFile);
		}
		else
		{
			dbFile.delete(); // a corrupted store that could not be moved to the backup file
			store = MapDBUtil.createMapDB(dbFile);
		}		
	}
	
	Map<String, Object> getLogFieldMap(String field) 
	{
		if(isMapDbClosed())
		{
			createOrOpenMapdb();
		}
		try
		{
			// createOrOpen makes an empty map under this name when none exists; values are
			// serialized with ELSA.
			return store.hashMap(field)
					.keySerializer(Serializer.STRING)
					.valueSerializer(Serializer.ELSA).createOrOpen();
		}
		catch(IllegalAccessError e)
		{
			// Reopens and retries once; a second IllegalAccessError propagates.
			createOrOpenMapdb();
			return store.hashMap(field)
					.keySerializer(Serializer.STRING)
					.valueSerializer(Serializer.ELSA).createOrOpen();
		}
	}
	
	Map<String, Object> pollLogFieldMap(String field) 
	{
		 if(isMapDbClosed())
		 {
			 createOrOpenMapdb();
		 }
		 try
		 {
			 // open does not create the map, so callers must handle the null returned when MapDB
			 // rejects the name.
			 return store.hashMap(field)
			 .keySerializer(Serializer.STRING)
			 .valueSerializer(Serializer.ELSA).open();
		 }
		 catch (DBException.WrongConfiguration e) 
		 {
			 return null;
		 }
	}
	
	private void commitAndCloseMapDBStore() 
	{
	    logger.log(Level.INFO, "Commit and close logStore, shutdown started");
		if (store != null)
		{
			// Commit before close so pending writes reach the file.
			store.commit();
			store.close();
			
		}
		else
		{
			logger.log(Level.INFO, "Trying to commit and close null mapdb");
		}
	}
	
	public void deleteLogStore() 
      {
		  try 
		  {
			  commitAndCloseMapDBStore();
		  }
		  finally 
		  {
			  File dbFile = new File(ThreatConfigInfo.getLogStorePath());
		      if (!dbFile.delete()) 
		      {
		        // After this, the store field is closed, so a later map call reopens or recreates
		        // the file.
		        dbFile.deleteOnExit();
		        logger.log(Level.SEVERE, "Failed to delete logStore. deleteOnExit hook added");
		      }
		      else
		      {
		    	  logger.log(Level.INFO, "logStore deleted");
		      }
		  }      
      }
}
