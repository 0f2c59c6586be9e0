package com.zoho.za.ueba.server.dbsync;

import com.manageengine.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.dbsync.ExecutorImpl;
import com.manageengine.ads.fw.discovery.ad.ADDiscoveryModuleHandler;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.common.domain.HostHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies rows synced from ADS. Domain and host modules are handled locally, and every other
 * module goes to the base executor.
 */
public class UEBAExecutorImpl extends ExecutorImpl 
{
	/**
	 * Static, so rows are applied one at a time across all instances, including those passed to
	 * the base class.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Returns "success", or the failure message when an exception is caught; errors are never
	 * thrown to the caller.
	 */
	public String execute(JSONObject jsonRow) 
	{
		synchronized(LOCK)
		{
			String result="success";
			try 
			{
				String moduleName = jsonRow.getString("MODULE_NAME");
				Properties params = getDetails(jsonRow, moduleName);
				// credentials are left out of the log
				Properties loggedParams = (Properties) params.clone();
				loggedParams.remove("Password");
				LogWriter.DBSYNC.fine("Selected ModuleName : "+moduleName + "  Details : "+loggedParams);
				String sourceStamp = params.getProperty("PRODUCT_SEQ_NUMBER");
				int operation = jsonRow.getInt("OPERATION");
				
				// A row stamped with this product's current sequence number is treated as already
				// applied and still reported as success.
				if(sourceStamp != null && ProductUniqueSeqGenerator.getCurrentSeqNumber().equals(sourceStamp))
				{
				    LogWriter.DBSYNC.info("Duplicate Host Information");
                    return result;
				}
				
				// Matched case-sensitively, unlike the host module names.
				if( moduleName.equals("DomainConfiguration")) 
				{
					handleDomainModule(params, operation);
				}
				else if(isHostSyncModules(moduleName))
				{
					HostHandler.handleHostModule(params, operation);
				}
				else
				{
					return super.execute(jsonRow);
				}
			}
			catch(Exception e) 
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// Exceptions without a message fall back to toString so the result is never null.
				result = (e.getMessage() != null) ? e.getMessage() : e.toString();		   
				LogWriter.DBSYNC.info("Unable to Execute Row - Reason : "+result);
			}
			return result;
		}
	}
	
	/**
	 * Get details from response and set details to properties
	 * @param row the row
	 * @param moduleName the name of the module
	 * @return the properties
	 * @throws Exception e
	 */
	private Properties getDetails(JSONObject row, String moduleName) throws Exception {
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for(int i=0; i<columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			properties.put(column.getString("NAME"), column.getString("VALUE"));
			if(column.getString("NAME").equalsIgnoreCase("HOST_IPADDRESS")) {
				// Only host add or update rows keep the previous address, stored as
				// HOST_IPADDRESS_OLD.
				if((moduleName.equalsIgnoreCase("HostAddDeleteSync") || moduleName.equalsIgnoreCase("HostUpdateSync")) && column.has("ORIGINAL_VALUE")) {
					properties.put(column.getString("NAME")+"_OLD", column.getString("ORIGINAL_VALUE"));
				}
			}
		}
		return properties;
	}

	/**
	 * Checks whether the module is one of the host sync modules
	 * @param moduleName the name of the module
	 * @return true if it is a host sync module
	 */
	private boolean isHostSyncModules(String moduleName) {
		return moduleName != null ? (moduleName.equalsIgnoreCase("MemberServerOrWorkStationAddUpdate") || moduleName.equalsIgnoreCase("MemberServerOrWorkStationDelete")
				|| moduleName.equalsIgnoreCase("DomainController") || moduleName.equalsIgnoreCase("DomainControllerEnableDisable") || moduleName.equalsIgnoreCase("ADSHostModules") ||
				moduleName.equalsIgnoreCase("HostAddDeleteSync") || moduleName.equalsIgnoreCase("HostUpdateSync")) : false;
	}

	/**
	 * To handle Domain modules like addition, updation of Domain details from ADS
	 * @param params the received Properties object
	 * @param operation the operation (1 for add, 2 for update)
	 * @throws Exception e
	 */
	private void handleDomainModule(Properties params, int operation) throws Exception {
		
		Properties domainProperties = getRequiredDomainDetails(params);
		
		// getRequiredDomainDetails always sets both keys, so without authentication these are
		// empty strings, not null.
		String userName = domainProperties.containsKey("USER_DISTINGUISHED_NAME") ? domainProperties.getProperty("USER_DISTINGUISHED_NAME") : null;
		String passWord = domainProperties.containsKey("PASSWORD") ? domainProperties.getProperty("PASSWORD") : null;

		// Operations 1 and 2 both behave as an upsert: add when the domain is unknown, otherwise
		// update. Other operation values change nothing. Only the add path refreshes the discovery
		// modules.
		if(operation == 1) {

			JSONObject domaindetails = ADSDomainHandler.getDomainDetails(domainProperties.getProperty("DOMAIN_NAME"));
			if(domaindetails != null && domaindetails.length() > 0) {
				LogWriter.DBSYNC.info("Given domain already exits going to update");
				// DOMAIN_CONTROLLER_LIST is absent when no DCList arrived, so null is passed.
				DomainHandler.updateDomain(domainProperties.getProperty("DOMAIN_NAME"), (List<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"),userName, passWord,true);
			} else {
				LogWriter.DBSYNC.info("Given domain does not exits going to add new domain");
				DomainHandler.addDomain(domainProperties.getProperty("DOMAIN_NAME"), (List<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"), userName, passWord,true);
				ADDiscoveryModuleHandler.updateDomainModules(domainProperties,false);
			}
		} else if(operation == 2){
			JSONObject domaindetails = ADSDomainHandler.getDomainDetails(domainProperties.getProperty("DOMAIN_NAME"));
			if(domaindetails != null && domaindetails.length() > 0) {
				DomainHandler.updateDomain(domainProperties.getProperty("DOMAIN_NAME"), (List<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"), userName, passWord,true);
				LogWriter.DBSYNC.info("Domain updated successfully");
			}else {
				LogWriter.DBSYNC.info("Given domain does not exits going to add new domain on update call");
				DomainHandler.addDomain(domainProperties.getProperty("DOMAIN_NAME"), (List<String>) domainProperties.get("DOMAIN_CONTROLLER_LIST"), userName, passWord,true);
				ADDiscoveryModuleHandler.updateDomainModules(domainProperties,false);
			}
		}
	}
	
	/**
	 * Maps the received domain properties to the keys used for adding or updating a domain
	 * @param domainProperties the domain properties received from ADS
	 * @return the required properties needed for the domain
	 */
	private Properties getRequiredDomainDetails(Properties domainProperties) {
		Properties localProp = new Properties();
		 
		// Properties rejects null values, so a missing DomainName (or UserName or Password when
		// authentication is on) throws and fails the row.
		localProp.put("DOMAIN_NAME", domainProperties.get("DomainName"));
		
		// Only the text "true" in any case turns on credentials.
		if(domainProperties.containsKey("IsAuthRequired") && domainProperties.getProperty("IsAuthRequired").equalsIgnoreCase("TRUE")) {
			localProp.put("IS_AUTHENTICATION_REQUIRED", "true");
			localProp.put("USER_DISTINGUISHED_NAME", domainProperties.get("UserName"));
			localProp.put("PASSWORD", domainProperties.get("Password"));
		} else {
			localProp.put("IS_AUTHENTICATION_REQUIRED", "false");
			localProp.put("USER_DISTINGUISHED_NAME", "");
			localProp.put("PASSWORD", "");
		}
		if(domainProperties.containsKey("DomainFlatName")) {
			localProp.put("DOMAIN_FLAT_NAME", domainProperties.get("DomainFlatName"));	
		}
		if(domainProperties.containsKey("STATUS_MESSAGE")) {
			localProp.put("STATUS_MESSAGE", domainProperties.get("STATUS_MESSAGE"));	
		}

		if(domainProperties.containsKey("DCList")) {
			localProp.put("DOMAIN_CONTROLLER_LIST", getDclist(domainProperties.get("DCList")));
		}
		
		return localProp;
	}

	/**
	 * Gets the domain controller list in comma separated as a string and format into a list
	 * @param object the comma separated domain controller list
	 * @return the formatted dcList
	 */
	private Object getDclist(Object object) {
		ArrayList<String> dcList = new ArrayList<>();
		if(object != null) {
			// Entries are not trimmed: "dc1, dc2" gives "dc1" and " dc2". An empty string gives
			// one empty entry, and null gives an empty list.
			String dcNames[] = object.toString().split(",");
			dcList.addAll(Arrays.asList(dcNames));
		}
		return dcList;
	}

}
