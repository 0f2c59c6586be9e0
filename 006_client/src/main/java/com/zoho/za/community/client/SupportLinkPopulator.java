/*
 * Stamps every row of the SupportLinks, HomeCustomization and CommunityProperties tables in a
 * configuration DataObject with one current time in CREATEDTIME, then hands the whole object to
 * DataAccess.add. populate and update run the same steps and differ only in error handling:
 * populate lets the RuntimeException that wraps a DataAccessException escape, while update catches
 * it, logs it and returns normally.
 */
package com.zoho.za.community.client;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfigurationPopulationException;
import com.adventnet.persistence.xml.ConfigurationPopulator;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportLinkPopulator 

implements ConfigurationPopulator {

	/**
	 * Used both as the logger name and as the source class passed to entering and exiting.
	 */
	private static String className = SupportLinkPopulator.class.getName();
	private static final Logger LOGGER =Logger.getLogger(className);

	public void populate(DataObject supportConfDO) throws ConfigurationPopulationException {


		LOGGER.entering(className, "SupportLinkPopulator");
		try {
			try {
				LOGGER.log(Level.FINEST, "support conf DO obtained is : {0}", supportConfDO);
				LOGGER.log(Level.FINEST, "fileTimeStamp called with DO : {0}", supportConfDO);
				Row temp = null;
				// Read once before the loops, so every row in all three tables gets the same value
				// even if the loops span several milliseconds.
				Long now = new Long(System.currentTimeMillis());

				// The null check skips a table when getRows returns no iterator.
				Iterator supportLinkIterator = supportConfDO.getRows("SupportLinks");
				if (supportLinkIterator !=null) {

					while (supportLinkIterator.hasNext()) {

						temp = (Row)supportLinkIterator.next();
						temp.set("CREATEDTIME",now);
						// Writes the changed row back into the DataObject, so the timestamp is
						// part of what add stores below.
						supportConfDO.updateRow(temp);
					} 
				}

				Iterator homeCustomizationIterator = supportConfDO.getRows("HomeCustomization");
				if (homeCustomizationIterator !=null) {

					while (homeCustomizationIterator.hasNext()) {

						temp = (Row)homeCustomizationIterator.next();
						temp.set("CREATEDTIME",now);
						supportConfDO.updateRow(temp);
					} 
				}
				Iterator communityPropertiesIterator = supportConfDO.getRows("CommunityProperties");
				if (communityPropertiesIterator !=null) {

					while (communityPropertiesIterator.hasNext()) {

						temp = (Row)communityPropertiesIterator.next();
						temp.set("CREATEDTIME",now);
						supportConfDO.updateRow(temp);
					} 
				}
				LOGGER.log(Level.FINEST, "authconf DO to be populated is : {0}", supportConfDO);

				// Runs only after all three tables are stamped; a DataAccessException here is
				// logged and rethrown as a RuntimeException.
				DataAccess.add(supportConfDO);
				
			} catch (DataAccessException dae) {

				LOGGER.log(Level.SEVERE, "DataAccessException caught while trying to populate authconf : {0}", supportConfDO);
				LOGGER.log(Level.SEVERE, "Exception  : {0}", dae);

				throw new RuntimeException("DataAccessException occured while populating authconf dataobject", dae);
			}
		}
		catch (RuntimeException re) {
			// Rethrowing here keeps the wrapped DataAccessException and other unchecked exceptions
			// from reaching the catch below.
			throw re;
		}
		catch (Exception exc) {
			// Any other exception is logged and populate returns normally, without throwing.
			LOGGER.log(Level.SEVERE, "Exception  : {1}", exc);
			return;
		}
		finally 
		{
			// Runs on every exit path, whether the method returns, throws or bails out early.
			LOGGER.exiting(className, "AuthPopulator");
		}
	}
	
	public void update(DataObject supportConfDO) throws ConfigurationPopulationException {

		
		LOGGER.entering(className, "SupportLinkPopulator");
		try {
			try {
				LOGGER.log(Level.FINEST, "support conf DO obtained is : {0}", supportConfDO);
				LOGGER.log(Level.FINEST, "fileTimeStamp called with DO : {0}", supportConfDO);
				Row temp = null;
				Long now = new Long(System.currentTimeMillis());

				// The same null-guarded stamping as populate, applied table by table.
				Iterator supportLinkIterator = supportConfDO.getRows("SupportLinks");
				if (supportLinkIterator !=null) {

					while (supportLinkIterator.hasNext()) {

						temp = (Row)supportLinkIterator.next();
						temp.set("CREATEDTIME",now);
						supportConfDO.updateRow(temp);
					} 
				}
				
				Iterator homeCustomizationIterator = supportConfDO.getRows("HomeCustomization");
				if (homeCustomizationIterator !=null) {

					while (homeCustomizationIterator.hasNext()) {

						temp = (Row)homeCustomizationIterator.next();
						temp.set("CREATEDTIME",now);
						supportConfDO.updateRow(temp);
					} 
				}
				Iterator communityPropertiesIterator = supportConfDO.getRows("CommunityProperties");
				if (communityPropertiesIterator !=null) {

					while (communityPropertiesIterator.hasNext()) {

						temp = (Row)communityPropertiesIterator.next();
						temp.set("CREATEDTIME",now);
						supportConfDO.updateRow(temp);
					} 
				}

				LOGGER.log(Level.FINEST, "authconf DO to be populated is : {0}", supportConfDO);

				// Stores the rows with add, the same call populate makes.
				DataAccess.add(supportConfDO);
				
			} catch (DataAccessException dae) {

				LOGGER.log(Level.SEVERE, "DataAccessException caught while trying to populate authconf : {0}", supportConfDO);
				LOGGER.log(Level.SEVERE, "Exception  : {0}", dae);

				throw new RuntimeException("DataAccessException occured while populating authconf dataobject", dae);
			}
		}
		catch (Exception exc) {
			// With no RuntimeException clause above, this also catches the RuntimeException thrown
			// for a DataAccessException, so a failed add is only logged and update returns
			// normally.
			LOGGER.log(Level.SEVERE, "Exception  : {1}", exc);
			return;
		}
		finally 
		{
			LOGGER.exiting(className, "AuthPopulator");
		}
	}

}
