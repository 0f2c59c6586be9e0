/*
 * Keeps a host table in step with host add, delete and update events that arrive as Properties,
 * and links each host to a row in a unique-entities table. handleHostModule first checks the
 * properties and copies them into a JSON object. It then, by action code, adds or revives the host
 * (1), soft-deletes it (3), or updates it when the product sequence number starts with "ELA".
 * Every host lookup goes through getHostDetailsDo, which matches the short host name together with
 * the domain names, the IP addresses or a known entity id. The entity-id path also rewrites that
 * entity's source and domain. Host names are cut to their first label unless they are dotted IPv4
 * addresses, and purely numeric host types are stored as "Windows".
 */
package com.zoho.za.ueba.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HostHandler {
	/**
	 * Name of the host table; a few queries below spell out "HostDetails" directly instead of
	 * using this constant.
	 */
	private static final String TABLENAME = "HostDetails";
	private HostHandler(){
		//Stopping the instantiation of the object
	}
	/**
	 * Action 1 adds, 3 deletes, and any other value is handled as an update. HOST_TYPE must be
	 * present for add and update, or the numeric check throws. Every exception is caught here and
	 * logged without its stack trace, so the caller gets no signal of failure.
	 */
	public static void handleHostModule(Properties details,int action) {
		LogWriter.DBSYNC.info("Inside handleHostModule():  details: "+details);
		JSONObject hostDetails = new JSONObject();
		try {
			if (checkAndLoadHostDetails(details, hostDetails)) {
				if (action == 1) {
					Long entityId = getHostEntityId(details, hostDetails);
					// -1 means no host row matched, so the unique-entities row is looked up or
					// created by host name and domain; that method yields 0 if it fails.
					if(entityId.equals(-1L)) {
						entityId = addHostToUEBAUniqueEntitiesTable(hostDetails);
					}
					addOrUpdateADAPorELAHost(details, hostDetails, entityId);
				} else if (action == 3) {
					checkAndDeleteHostDetails(details, hostDetails);
				} else {
					LogWriter.DBSYNC.info("Updating Hostdetails");
					// Updates for sequence numbers not starting with "ELA" are dropped here;
					// checkAndUpdateHostDetails repeats the same test.
					if (hostDetails.getString("PRODUCT_SEQ_NUMBER").startsWith("ELA")) {
						checkAndUpdateHostDetails(details, hostDetails);
					}
				}
			} else {
				LogWriter.DBSYNC.info("Invalid details found");
			}

		} catch (Exception exp) {
			LogWriter.DBSYNC.info("Exception while Loading Host details");
		}
	}
	
	/**
	 * Matches the entity by name and domain without case sensitivity. It uses the full HOST_NAME
	 * from the JSON, not the shortened name. New rows get ENTITY_TYPE 1 and SOURCE "DBSync". The
	 * method returns 0 when any step throws.
	 */
	private static Long addHostToUEBAUniqueEntitiesTable(JSONObject details) {
		long entityId = 0L;
		try {
			String hostName = details.getString("HOST_NAME");
			String domainName = details.getString("DOMAIN_NAME");
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), hostName, QueryConstants.EQUAL,false);
			Criteria domaCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit.and(domaCriteria));
			if(dataObject.isEmpty()) {
				LogWriter.DBSYNC.info("Host name "+hostName+" does not exist in UEBAUniqueEntitiesTable");
				Row row = new Row("UEBAUniqueEntitiesTable");
				row.set("ENTITY_NAME", hostName);
				row.set("DOMAIN_NAME", domainName);
				row.set("ENTITY_TYPE", 1L);
				row.set("SOURCE","DBSync");
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				// ENTITY_ID is read only after the add, because the new row is stored without
				// setting it.
				entityId = Long.parseLong(row.get("ENTITY_ID").toString());
			}else {
				LogWriter.DBSYNC.info("Host name "+hostName+" already exists in UEBAUniqueEntitiesTable");
				dataObject.getFirstRow("UEBAUniqueEntitiesTable");
				entityId = Long.parseLong(dataObject.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_ID").toString());
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityId;
	}
	
	/**
	 * Overwrites SOURCE and DOMAIN_NAME of the matching entity row. Errors are only logged, and
	 * the given id is returned unchanged either way.
	 */
	private static Long updateUEBAUniqueEntitiesTable(Long entityId, String source, String domainName) {
		try {
			LogWriter.DBSYNC.info("Update UEBAUniqueEntitiesTable with entityId: "+entityId+" with source: "+source+" and domain: "+domainName);
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable","ENTITY_ID"),entityId,QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("SOURCE", source);
			updateQuery.setUpdateColumn("DOMAIN_NAME", domainName);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityId;
	}

	/**
	 * Returns false at the first missing required key and leaves the JSON partly filled. Example:
	 * NAME=pc1.corp.local, DOMAIN_NAME=corp, PRODUCT_SEQ_NUMBER=ELA1 gives HOST_NAME, DISPLAY_NAME
	 * and HOST_IPADDRESS all set to "pc1.corp.local".
	 */
	private static boolean checkAndLoadHostDetails(Properties details, JSONObject json) throws JSONException {
		if (details.containsKey("HOST_NAME")) {
			json.put("HOST_NAME", details.getProperty("HOST_NAME"));
		} else {
			// NAME is used only when HOST_NAME is absent.
			if (details.containsKey("NAME")) {

				json.put("HOST_NAME", details.getProperty("NAME"));
			} else {
				LogWriter.DBSYNC.info("Host Name has null value");
				return false;
			}
		}

		if (details.containsKey("DOMAIN_NAME")) {
			json.put("DOMAIN_NAME", details.getProperty("DOMAIN_NAME"));
		} else {
			LogWriter.DBSYNC.info("Domain Name has null value");
			return false;
		}

		if (details.containsKey("PRODUCT_SEQ_NUMBER")) {
			json.put("PRODUCT_SEQ_NUMBER", details.getProperty("PRODUCT_SEQ_NUMBER"));
		} else {
			LogWriter.DBSYNC.info("Product unique number has null value");
			return false;
		}

		// Without their own keys, DISPLAY_NAME and HOST_IPADDRESS fall back to the host name. The
		// add path stores these fallbacks, so an IP column can hold a name.
		json.put("DISPLAY_NAME", details.containsKey("DISPLAY_NAME") ? details.getProperty("DISPLAY_NAME") : json.get("HOST_NAME"));
		json.put("HOST_IPADDRESS", details.containsKey("HOST_IPADDRESS") ? details.getProperty("HOST_IPADDRESS") : json.get("HOST_NAME"));

		return true;
	}
	
	/**
	 * First tries the usual domain or IP match. Failing that, it accepts a row whose HOST_NAME and
	 * HOST_IPADDRESS both equal the short name, but only if that entity's source is "Schedule". In
	 * every other case it returns -1.
	 */
	private static Long getHostEntityId(Properties details, JSONObject hostDetails) {
		Long entityId = -1L;
		try {
			String name = getNameFromFQDN(hostDetails.getString("HOST_NAME"));
			String domainName = hostDetails.getString("DOMAIN_NAME");
			String hostIPold=details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
			String hostIP=details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
			// Passing -1 forces the domain or IP match and keeps getHostDetailsDo from rewriting
			// any entity's source.
			DataObject dobj=getHostDetailsDo(name, domainName, hostIPold,hostIP, -1L);
			if(!dobj.isEmpty()) {
				entityId = Long.valueOf(dobj.getFirstValue("HostDetails", "ENTITY_ID").toString());
			}else {
				Criteria crit = new Criteria(Column.getColumn("HostDetails", "HOST_NAME"), name, QueryConstants.EQUAL,false);
				Criteria child = new Criteria(Column.getColumn("HostDetails", "HOST_IPADDRESS"), name, QueryConstants.EQUAL,false);
				crit = crit.and(child);
				DataObject dataobj = CommonUtil.getPersistence().get("HostDetails", crit);
				if (!dataobj.isEmpty()) {
					entityId = Long.valueOf(dataobj.getFirstValue("HostDetails", "ENTITY_ID").toString());
					// Only "Schedule"-sourced entities are reused; a matching row from any other
					// source counts as not found.
					if(!getHostEntitySource(entityId).equalsIgnoreCase("Schedule")) {
						entityId = -1L;
					}
				}
			}
			LogWriter.DBSYNC.info("ENTITY_ID returned in getHostEntityId() for host: "+name+" is: "+entityId);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityId;
	}

	/**
	 * Returns null when the entity row is absent or the query fails.
	 */
	private static String getHostEntitySource(Long entityId) {
		String source = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			if(!dObj.isEmpty()) {
				source = dObj.getFirstValue("UEBAUniqueEntitiesTable", "SOURCE").toString();
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return source;
	}
	
	/**
	 * The host row is looked up by short name plus entity id, which also marks that entity's
	 * source as "DBSync" with the given domain. A match is revived (IS_DELETED false) and its
	 * fields are overwritten; otherwise a new row is inserted. Persistence errors are only logged,
	 * and the method returns true in every case where it returns.
	 */
	private static boolean addOrUpdateADAPorELAHost(Properties details, JSONObject hostDetails,Long entityId) throws JSONException {
		String name = getNameFromFQDN(hostDetails.getString("HOST_NAME"));
		String domainName = hostDetails.getString("DOMAIN_NAME");
		String seqNumber=hostDetails.getString("PRODUCT_SEQ_NUMBER");
		String hostIPold=details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
		String hostIP=details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
		String hostType = details.getProperty("HOST_TYPE");
		// The whole value must be digits: "10" becomes "Windows", while "Linux" or "10a" stay as
		// they are. A missing HOST_TYPE throws here, before the try, and reaches handleHostModule.
		if(hostType.matches("\\d+")) {//Numeric type is treated as Windows
			hostType = "Windows";
		}
		try {
			
			DataObject dobj=getHostDetailsDo(name, domainName,hostIPold, hostIP ,entityId);
			if (!dobj.isEmpty()) {
				LogWriter.DBSYNC.info(("Existing host and domain name called for ADD operation : " + name));
				Row row = dobj.getFirstRow(TABLENAME);
				row.set("IS_DELETED", false);
				row.set("LOG_COLLECTION_STATUS",findHostStatus(name, details.getProperty("HOST_STATUS")));
				row.set("PRODUCT_SEQ_NUMBER", seqNumber);
				row.set("HOST_TYPE", hostType);
				row.set("DOMAIN_NAME", domainName);
				row.set("LICENSE_CODE",details.getProperty("LICENSE_CODE"));
				row.set("DISPLAY_NAME",hostDetails.get("DISPLAY_NAME"));
				
				// Taken from the JSON, so it holds the host name when no IP was sent.
				row.set("HOST_IPADDRESS", hostDetails.get("HOST_IPADDRESS"));
				
				if(details.getProperty("DNS_FULLNAME")!=null) {
					row.set("DNS_FULLNAME", details.getProperty("DNS_FULLNAME"));
				}
				dobj.updateRow(row);
				CommonUtil.getPersistence(new boolean[] {true}).update(dobj);
			} else {
				LogWriter.DBSYNC.info(("New Host and domain name called for ADD operation : " + name));
				Row row = new Row(TABLENAME);
				row.set("LOG_COLLECTION_STATUS",findHostStatus(name, details.getProperty("HOST_STATUS")));
				row.set("ENTITY_ID",entityId);
				row.set("DNS_NAME", details.getProperty("DNS_NAME"));
				row.set("HOST_NAME",name);
				row.set("LICENSE_CODE",details.getProperty("LICENSE_CODE"));
				row.set("DOMAIN_NAME", domainName);
				row.set("HOST_TYPE", hostType);
				row.set("PRODUCT_SEQ_NUMBER",details.getProperty("PRODUCT_SEQ_NUMBER"));
				row.set("HOST_IPADDRESS", hostDetails.get("HOST_IPADDRESS"));
				row.set("DISPLAY_NAME",hostDetails.get("DISPLAY_NAME"));
				// For new rows, DNS_FULLNAME falls back to DNS_NAME. Existing rows keep their
				// DNS_FULLNAME unless one is supplied.
				row.set("DNS_FULLNAME", details.getProperty("DNS_FULLNAME")==null ?  details.getProperty("DNS_NAME"):details.getProperty("DNS_FULLNAME"));
				dobj.addRow(row);
				CommonUtil.getPersistence(new boolean[] {true}).add(dobj);
			}

		}catch(Exception exp) {
			LogWriter.DBSYNC.info("Exception occurred While finding existing Row   Details : " + exp.getMessage());
		}
		return true;
		
	}

	/**
	 * Soft delete: only the first matching row gets IS_DELETED true, and the row stays in the
	 * table. An unknown host is only logged.
	 */
	private static void checkAndDeleteHostDetails(Properties details, JSONObject hostDetails)
			throws JSONException, DataAccessException {
		String name = getNameFromFQDN(hostDetails.getString("HOST_NAME"));
		String domainName = hostDetails.getString("DOMAIN_NAME");
		String hostIPold=details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
		String hostIP=details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
		DataObject dobj=getHostDetailsDo(name, domainName,hostIPold, hostIP,-1L);
		if (!dobj.isEmpty()) {
			LogWriter.DBSYNC.info("Existing DO : " + dobj);
			Row row = dobj.getFirstRow(TABLENAME);
			row.set("IS_DELETED", true);
			dobj.updateRow(row);
			CommonUtil.getPersistence().update(dobj);
		} else {
			LogWriter.DBSYNC.info("Requested Host Not Found");
		}

	}

	/**
	 * Unlike the add path, the optional fields are written only when the event carries them, so
	 * the JSON fallbacks are never stored here. IS_DELETED is left unchanged, so a deleted host
	 * stays deleted.
	 */
	private static void checkAndUpdateHostDetails(Properties details, JSONObject hostDetails)
			throws JSONException, DataAccessException {
		String name = getNameFromFQDN(hostDetails.getString("HOST_NAME"));
		String domainName = hostDetails.getString("DOMAIN_NAME");
		String seqNumber=hostDetails.getString("PRODUCT_SEQ_NUMBER");
		String hostIPOld=details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
		String hostIP=details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
		// The lookup runs before the HOST_TYPE check, so a missing HOST_TYPE still throws after
		// the query.
		DataObject dobj=getHostDetailsDo(name, domainName,hostIPOld, hostIP,-1L);
		String hostType = details.getProperty("HOST_TYPE");
		if(hostType.matches("\\d+")) {
			hostType = "Windows";
		}
		if (!dobj.isEmpty()) {
			Row row = dobj.getFirstRow(TABLENAME);
			// Changes are saved only for "ELA" sequence numbers; for others the found row is left
			// as is.
			if(checkIsValidAction(seqNumber)) {
				row.set("LOG_COLLECTION_STATUS",findHostStatus(name, details.getProperty("HOST_STATUS")));
				row.set("LICENSE_CODE",details.getProperty("LICENSE_CODE"));
				row.set("HOST_TYPE",hostType ); 
				row.set("DOMAIN_NAME", domainName);

				if (details.containsKey("DISPLAY_NAME")) {
					row.set("DISPLAY_NAME", details.getProperty("DISPLAY_NAME"));
				}
				if (details.containsKey("HOST_IPADDRESS")) {
					row.set("HOST_IPADDRESS", details.getProperty("HOST_IPADDRESS"));
				}
				if (details.containsKey("DNS_FULLNAME")) {
					row.set("DNS_FULLNAME", details.getProperty("DNS_FULLNAME"));
				}
				if (details.containsKey("DNS_NAME")) {
					row.set("DNS_NAME", details.getProperty("DNS_NAME"));
				}
				
				dobj.updateRow(row);         
				CommonUtil.getPersistence(new boolean[] {true}).update(dobj);
			}

		}else {
			LogWriter.DBSYNC.info("Requested Host Not Found");
		}
	}
	
	/**
	 * Example: "0" gives 0, while "abc" or a missing status (null) both give the default 1.
	 */
	private static int findHostStatus(String name, String hostStatus) {
		try {
			return Integer.parseInt(hostStatus);
		}catch(Exception exp) {
			LogWriter.DBSYNC.info("Exception occurred While finding Host status for : " + name);
		}
		return 1;
	}

	// Looks up the host by entity id when given, else by domain (any of its known names) or by IP address
	private static DataObject getHostDetailsDo(String name, String domainName,String hostipOld, String hostip,Long entityId) throws DataAccessException, JSONException {
		// The short host name, compared without case sensitivity, is part of every branch's
		// criteria.
		Criteria crit = new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"), name, QueryConstants.EQUAL,false);
		DataObject dobj;
		if(entityId.longValue() == -1 ) {
			// A null domain or "-" switches to matching by IP address.
			if(domainName!=null && !domainName.equalsIgnoreCase("-")) {
				// The domain's flat and DNS names are added as alternatives. So a host sent under
				// one form of the domain still matches a row stored under another form, as long as
				// the domain handler knows both.
				JSONObject domainDetails=ADSDomainHandler.getDomainDetails(domainName);
				Criteria child = new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
				if(domainDetails.has("DOMAIN_FLAT_NAME")) {
					child=child.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.get("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL,false));
				}
				if(domainDetails.has("DOMAIN_DNS_NAME")) {
					child=child.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.get("DOMAIN_DNS_NAME"), QueryConstants.EQUAL,false));
				}
				
				crit = crit.and(child);
				dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
			}else {
				// Matches the current IP or, when one is given, the previous IP, so a host whose
				// address changed is still found.
				Criteria child=new Criteria(Column.getColumn(TABLENAME, "HOST_IPADDRESS"), hostip, QueryConstants.EQUAL,false);
				if(hostipOld!=null) {
					child=child.or(new Criteria(Column.getColumn(TABLENAME, "HOST_IPADDRESS"), hostipOld, QueryConstants.EQUAL,false));
				}
				crit = crit.and(child);
				dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
			}
		}else{
			Criteria child = new Criteria(Column.getColumn(TABLENAME, "ENTITY_ID"), entityId, QueryConstants.EQUAL,false);
			crit = crit.and(child);
			dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
			// Side effect: each lookup by entity id rewrites that entity's SOURCE to "DBSync" and
			// its domain, even when no host row matches.
			updateUEBAUniqueEntitiesTable(entityId, "DBSync", domainName);
		}
		return dobj;
	}

	private static String getNameFromFQDN(String name) {
		try {
			if(name != null && name.indexOf('.') > -1) {
				if(!isValidInet4Address(name)) {
					name = name.substring(0,name.indexOf('.')); 
				}
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return name;
	}

	private static final Pattern IPV4_PATTERN = Pattern.compile(
			"^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	private static boolean isValidInet4Address(String inet4Address) {
		return IPV4_PATTERN.matcher(inet4Address).matches();
	}

	/**
	 * True only for "ELA" prefixes; any other value is logged and rejected.
	 */
	private static boolean checkIsValidAction(String seqNumber) {
		if(seqNumber.startsWith("ELA")) {
			return true;
		}else {
			LogWriter.DBSYNC.info("Recived Invalid request, as Sequence number are different");
		}
		return false;
	}
	
	/**
	 * Loads every host row, rewrites each purely numeric HOST_TYPE to "Windows" and saves all
	 * changes in one update. A row with a null HOST_TYPE throws, which aborts the whole pass
	 * before anything is saved.
	 */
	public static void updateADAPHostType() {
		try {
			LogWriter.GENERAL.info("Inside HostHandler.updateADAPHostType()");
			DataObject dataObject = CommonUtil.getPersistence().get(TABLENAME, (Criteria)null);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(TABLENAME);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					String hostType = row.get("HOST_TYPE").toString();
					if(hostType.matches("\\d+")) {
						row.set("HOST_TYPE", "Windows");
						dataObject.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
			}
			
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
