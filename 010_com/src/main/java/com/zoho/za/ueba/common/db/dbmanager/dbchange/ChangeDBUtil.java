/*
 * Sends change-DB log messages to their own file-backed java.util.logging logger, which is set up
 * once when the class loads. It also reads a build property that says whether product data
 * migration is enabled.
 */
package com.zoho.za.ueba.common.db.dbmanager.dbchange;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ChangeDBUtil {

	static Logger logging = Logger.getLogger("changeDB");
	static FileHandler fileHandler;
	
	static {
	
		try {
			
			// With parent handlers off, messages reach only this file handler. If creating the
			// handler below fails, the logger has no handlers and messages passed to logger() are
			// dropped.
			logging.setUseParentHandlers(false);
			fileHandler = new FileHandler(System.getProperty("server.home")+"\\logs\\changeDB.log");
			logging.addHandler(fileHandler);
			SimpleFormatter formatter = new SimpleFormatter();
			fileHandler.setFormatter(formatter);
			
		} catch(SecurityException exc) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exc));
		} catch(IOException exc) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exc));
		}
	
	}
	
	public static void logger(String logMessage) {
		
		logging.info(logMessage);
		
	}
	
	public static boolean hasPPMDataMigration() {
		String hasDataMigration = GeneralUtil.getBuildProperty("product.has_data_migration");
		// A missing property counts as false, and "true" in any letter case counts as true.
		return hasDataMigration != null &&  hasDataMigration.equalsIgnoreCase("true");
	}
	
}
