/*
 * Reads and rewrites Java properties files while holding a lock obtained through FileUtils on the
 * file's channel, logging rather than throwing on I/O failure. Writers store the whole Properties
 * set from offset zero and then truncate the file at the end of what was written. The single-key
 * writer first copies the file to a ".backup" sibling, and the backup-aware reader falls back to
 * that copy when the main file yields null or no entries. Readers return null only when the lock
 * cannot be obtained.
 */
package com.zoho.za.commons.utils.properties;

import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesHandler {

	private static final Logger LOGGER = Logger.getLogger(
			PropertiesHandler.class.getName());

	public final static boolean updateProperties(String filePath, Properties properties) {
		boolean returnResult = false;
		OutputStream fos = null;
		FileLock lock = null;
		FileChannel channel = null;
		try {
			//RandomAccessFile used to init Channel and use locking capabalities
			RandomAccessFile file = new RandomAccessFile(filePath, "rw");
			channel = file.getChannel();
			// A null lock means nothing is written and the method returns false; the file is still
			// opened, so a missing file is created empty.
			lock = FileUtils.getLockForFile(channel, filePath);
			if (lock != null) {
				fos = Channels.newOutputStream(channel);
				properties.store(fos, "Properties file Updated");
				// drop leftover bytes of a longer previous content
				channel.truncate(channel.position());
				returnResult = true;
			} else {
				LOGGER.log(Level.SEVERE,
						"Failed to get lock on file. Not storing " + properties);
			}
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		} finally {
			FileUtils.releaseLock(lock, channel, filePath);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Error", ex);
				}
			}
		}
		return returnResult;
	}

	public final static boolean updateProperties(String filePath, String property, String value) {
		boolean returnResult = false;
		OutputStream fos = null;
		FileLock lock = null;
		FileChannel channel = null;
		InputStream input = null;
		Properties prop = new Properties();
		try {
			try {
				String propBackupPath = filePath + ".backup";
				// A failed backup is only logged and the update goes ahead, so the ".backup" copy
				// may be older than the file.
				com.zoho.framework.utils.FileUtils.copyFile(filePath, propBackupPath);
			} catch(IOException e) {
				LOGGER.severe("Failed to backup prop file");
			}
			//RandomAccessFile used to init Channel and use locking capabalities
			RandomAccessFile file = new RandomAccessFile(filePath, "rw");
			channel = file.getChannel();
			lock = FileUtils.getLockForFile(channel, filePath);
			if (lock != null) {
				input = Channels.newInputStream(channel);
				// load a properties file
				prop.load(input);
				LOGGER.log(Level.INFO, "Old properties of " + filePath + " props: "+prop.toString());
				// set the property and write all properties back to the file
				prop.put(property, value);
				LOGGER.log(Level.INFO, "New properties of " + filePath + " props: "+prop.toString());
				// Without rewinding, store would append a second copy after the old content
				// instead of replacing it.
				channel = channel.position(0);
				fos = Channels.newOutputStream(channel);
				prop.store(fos, "Properties file Updated");
				// drop leftover bytes of a longer previous content
				channel.truncate(channel.position());
				returnResult = true;
			} else {
				LOGGER.log(Level.SEVERE,
						"Failed to get lock on file. Not storing ");
			}
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		} finally {
			FileUtils.releaseLock(lock, channel, filePath);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Error", ex);
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Error", ex);
				}
			}
		}
		return returnResult;
	}

	public static String getPropertyValue(String filePath, String propertyName, boolean loadFromBackup) {
		Properties prop = getProperties(filePath, loadFromBackup);
		// Yields null both when the key is absent and when no Properties could be read.
		return prop == null ? null : prop.getProperty(propertyName);
	}

	public final static String getPropertyValue(String filePath, String propertyName ) {
		String value = "";
		Properties prop = new Properties();
		try {
			prop=getProperties(filePath);
			// If getProperties returns null, this line throws before assigning, the exception is
			// caught, and the method returns ""; an absent key returns null instead.
			value = prop.getProperty(propertyName);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Error", ex);
		}
		return value;
	}

	public static Properties getProperties(String filePath, boolean pTryBackupOnFailure) {
		Properties prop = getProperties(filePath);
		// An empty result also triggers the fallback, so a main file that exists but has no
		// entries is treated as a failure.
		if ((prop == null || prop.isEmpty()) && pTryBackupOnFailure) {
			LOGGER.info("Failed to get Properties from file. Trying Backup");
			String propBackupPath = filePath + ".backup";
			prop = getProperties(propBackupPath);
			// Restoration runs on any non-null backup read, including an empty one from a missing
			// backup file.
			if(prop != null) {
				LOGGER.info("Properties read successful from backup file. Restoring ...");
				FileUtils.restoreFileFromBackup(filePath);
				LOGGER.info("Successfully Restored Properties file");
			}
		}
		return prop;
	}

	public final static Properties getProperties(String filePath) {
		FileLock lock = null;
		FileChannel channel = null;
		Properties prop = new Properties();
		InputStream input = null;
		try {
			//RandomAccessFile used to init Channel and use locking capabalities
			RandomAccessFile file = new RandomAccessFile(filePath, "r");
			channel = file.getChannel();
			lock = FileUtils.getLockForFile(channel, filePath, true);
			if (lock != null) {
				try {
					input = Channels.newInputStream(channel);
					// A load error is only logged, leaving whatever entries were parsed before it.
					prop.load(input);
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Error", ex);
				} 
			} else {
				LOGGER.log(Level.SEVERE, "Failed to get lock on file. Returning null");
				prop = null;
			}
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, "Error", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Error", e);
		} finally {
			FileUtils.releaseLock(lock, channel, filePath);
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Error", ex);
				}
			}
		}
		return prop;
	}
	
	public static Set<Object> getAllKeys(Properties prop){

        // The set is the live key view of the given Properties, so adding or removing keys there
        // changes this set.
        Set<Object> keys = prop.keySet();
        return keys;
    }
	/**
	 * Reads the file at Utils.propertiesFilePath and keeps entries whose value, not key, begins
	 * with the prefix; an unreadable file gives an empty map.
	 */
	public static Map<String,String> getPropertyMapStartsWith(String startswith) {
		Map<String, String> map = new HashMap<String,String>();
		Properties properties = getProperties(Utils.propertiesFilePath);
		if (properties == null) {
			return map;
		}
		Set<Object> keys = getAllKeys(properties);
		for(Object key:keys) {
			// Keys loaded from a properties file are Strings, so this cast and the non-null value
			// below hold for file-loaded entries.
			String elasticKey = (String) key;
			String value = properties.getProperty(elasticKey);
			if(value.startsWith(startswith)) {
				map.put(elasticKey, value);
			}
		}
		return map;
	}

}
