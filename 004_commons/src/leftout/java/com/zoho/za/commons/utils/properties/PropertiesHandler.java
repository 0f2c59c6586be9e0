/*
 * Reads and rewrites Java properties files under a lock obtained through FileUtils, and each
 * locking method releases it in its finally block before closing its streams. Writers open the
 * file read-write, write the stored form from the start of the channel and then cut the file at
 * the final write position. Readers open it read-only. The lookup by name and the lookup by value
 * prefix both build on getProperties, and the prefix lookup reads only the file path held in
 * Utils.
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

	private static final Logger LOGGER = Logger.getLogger(PropertiesHandler.class.getName());
	
	/**
	 * update properties in specified file
	 * @param filePath
	 * @param properties
	 * @return
	 */
	public static final boolean updateProperties(String filePath, Properties properties) {
		RandomAccessFile file = null;
		FileChannel channel = null;
		FileLock lock = null;
		OutputStream fos = null;
		try {
			// Mode "rw" creates the file when it is absent, so a missing file is written fresh
			// instead of reported.
			file = new RandomAccessFile(filePath, "rw");
			channel = file.getChannel();
			lock = FileUtils.getLockForFile(channel, filePath);
			// Without a lock nothing is written and the caller gets false.
			if (lock == null) {
				LOGGER.log(Level.SEVERE,"Failed to get lock on file. Not storing " + properties);
				return false;
			}
			fos = Channels.newOutputStream(channel);
			// store writes the header comment and all entries from position 0. The truncate then
			// trims the tail: an old 120-byte file rewritten with 80 bytes is cut to 80.
			properties.store(fos, "Properties file Updated");
			// drop leftover bytes of a longer previous content
			channel.truncate(channel.position());
			return true;
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
			return false;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
			return false;
		} finally {
			// The lock is released first because closing a stream made by Channels also closes the
			// channel the lock was taken on.
			FileUtils.releaseLock(lock, channel, filePath);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Error", e);
				}
			}
		}
	}
	
	/**
	 * update a single property in specified file
	 * @param filePath
	 * @param property
	 * @param value
	 * @return
	 */
	public static final boolean updateProperties(String filePath, String property, String value) {
		RandomAccessFile file = null;
		FileChannel channel = null;
		FileLock lock = null;
		OutputStream fos = null;
		InputStream input = null;
		Properties prop = new Properties();
		try {
			file = new RandomAccessFile(filePath, "rw");
			channel = file.getChannel();
			lock = FileUtils.getLockForFile(channel, filePath);
			if (lock == null) {
				LOGGER.log(Level.SEVERE,"Failed to get lock on file. Not storing ");
				return false;
			}
			// load a properties file
			input = Channels.newInputStream(channel);
			// Loading reads to the end of the file and leaves the channel position there. put then
			// adds the key, or replaces its value if it exists.
			prop.load(input);
			prop.put(property, value);

			// The rewind makes the full merged set overwrite the file from its start. Without it,
			// the new text would be appended after the old.
			channel = channel.position(0);
			fos = Channels.newOutputStream(channel);
			prop.store(fos, "Properties file Updated");
			// drop leftover bytes of a longer previous content
			channel.truncate(channel.position());
			
			return true;
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
			return false;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage());
			return false;
		} finally {
			FileUtils.releaseLock(lock, channel, filePath);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Error", e);
				}
			}
			// Both streams wrap the same channel, so the first close already closes it.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Error", e);
				}
			}
		}
	}
	
	/**
	 * returns the value for the property
	 * @param filePath
	 * @param propertyName
	 * @return
	 */
	public static final String getPropertyValue(String filePath, String propertyName) {
		// Keeps its initial value only when an exception is caught, such as getProperties
		// returning null after a failed lock. A key absent from the file yields null.
		String number = "";
		Properties prop = new Properties();
		try {
			prop = getProperties(filePath);
			number = prop.getProperty(propertyName);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Error", ex);
		}
		return number;
	}

	/**
	 * returns the properties file values
	 * @param filePath
	 * @return
	 */
	public static final Properties getProperties(String filePath) {
		RandomAccessFile file = null;
		FileChannel channel = null;
		FileLock lock = null;
		InputStream input = null;
		Properties prop = new Properties();
		try {
			// A missing file throws FileNotFoundException here. That exception is caught below, so
			// the caller gets an empty Properties rather than null.
			file = new RandomAccessFile(filePath, "r");
			channel = file.getChannel();
			lock = FileUtils.getLockForFile(channel, filePath, true);
			
			if (lock == null) {
				LOGGER.log(Level.SEVERE,"Failed to get lock on file. Returning null");
				// This is the only null return. Callers must tell a failed lock (null) from a
				// missing or unreadable file (empty).
				return null;
			}
			try {
				// load a properties file
				input = Channels.newInputStream(channel);
				prop.load(input);
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "Error", ex);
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
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Error", e);
				}
			}
		}
		return prop;
	}
	
	/**
     * get all the keys available in the properties
     *
     * @param prop
     * @return keys
     */
	public static Set<Object> getAllKeys(Properties prop) {
		// keySet is a live view backed by prop, not a copy.
		Set<Object> keys = prop.keySet();
		return keys;
	}
	
	
	/**
	 * Keeps entries whose value, not key, begins with startswith. With prefix "abc", the entry
	 * k=abcd is kept and k=xabc is not. If the file could not be locked, the map is empty.
	 */
	public static Map<String, String> getPropertyMapStartsWith(String startswith){
		Map<String, String> map = new HashMap<>();
		Properties properties = getProperties(Utils.propertiesFilePath);
		if (properties == null) {
			return map;
		}
		Set<Object> keys = getAllKeys(properties);
		for(Object key : keys) {
			// The cast holds for entries read by Properties.load, whose keys are always Strings.
			String elasticKey = (String) key;
			String value = properties.getProperty(elasticKey);
			if(value.startsWith(startswith)) {
				map.put(elasticKey, value);
			}
		}
		return map;
	}
}
