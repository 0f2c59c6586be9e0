package com.zoho.za.logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides methods for handle properties files.
 * 
 */
public class PropertiesHandler {
	
	private static final Logger LOGGER = Logger.getLogger(PropertiesHandler.class.getName());
	/**
	 * Gets the value of the property from the file.
	 * 
	 * @param filePath Path of the properties file
	 * @param propertyName Name of the property
	 * @return String representation of value.
	 */
	public static final String getPropertyValue(String filePath, String propertyName) {

		// Stays "" only when the file cannot be read; a readable file lacking the key yields null.
		String value = "";
		Properties prop = new Properties();

		InputStream input = null;
		try {
			input = new FileInputStream(filePath);

			// Load a properties file 
			prop.load(input);
			value = prop.getProperty(propertyName);

		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Error", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Error", e);
				}
			}
		}

		return value;
	}
	
	/**
	 * Fetch all properties from the specified properties file
	 * 
	 * @param filePath to the properties file
	 * @return properties set
	 */
	public static final Properties getProperties(String filePath) {
        
        // Never returns null. A missing or unreadable file gives an empty set, and a read that
        // fails partway keeps the entries loaded so far.
        Properties prop = new Properties();
        
        InputStream input = null;
        try {
        	input = new FileInputStream(filePath);
            
            // Load a properties file 
        	prop.load(input);       	

        } catch (IOException ex) {
	        LOGGER.log(Level.WARNING, "Error", ex);
        } finally{
            if(input!=null){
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
	 * Fetch all keys from the specified properties set
	 * 
	 * @param prop Properties set
	 * @return key set
	 */
	public static Set<Object> getAllKeys(Properties prop) {
		
		// This is the live key view, so removing from it also removes from prop.
		Set<Object> keys = prop.keySet();

		return keys;
	}
	
	/**
	 * Fetch the subset of properties defined in the corresponding file whose values starts with the specified string
	 * 
	 * @param filePath of the properties file
	 * @param startswith prefix the values must start with
	 * @return property map
	 */	
	public static Map<String,String> getPropertyMapStartsWith(String filePath, String startswith)
	{
		// Filters on the value prefix, not the key. An empty prefix keeps every entry and a null
		// prefix throws.
		Map<String,String> map = new HashMap<>();
		
		Properties properties = getProperties(filePath);
		
		Set<Object> keys = getAllKeys(properties);
		
		for(Object key: keys) {
			
			// Keys read by Properties.load are always strings, so this cast holds for files loaded
			// here.
			String elasticKey = (String)key;
			String value = properties.getProperty(elasticKey);
			
			if(value.startsWith(startswith)) {
				
				map.put(elasticKey, value);
			}
		}
		
		return map;
	}	
}
