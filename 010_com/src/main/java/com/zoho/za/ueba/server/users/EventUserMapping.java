/*
 * Resolves the user, host or domain entity that an event belongs to and returns its ENTITY_ID,
 * ENTITY_TYPE and ENTITY_NAME as a JSONObject, adding rows to UEBAUniqueEntitiesTable and
 * HostDetails when no match exists. getEntityDetails is the main path. It builds an entity name
 * from event fields and looks it up in a Redis hash. On a miss it queries per-domain, host or
 * domain tables through getEntityId, then falls back to addOrRetrieveEntityDetails and
 * addToUEBAUniqueEntitiesTable, and writes the result back to the hash. getEntityName applies the
 * same naming rules to an Event without touching storage, and getEntityESCriteria turns the same
 * fields into a criteria string. Both name builders share the static cache of UEBAEventUserMapping
 * rows.
 */
package com.zoho.za.ueba.server.users;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.server.datafetcher.FetchUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class EventUserMapping
{
	
    private EventUserMapping()
    {
    	
    }
    /**
     * Holds every UEBAEventUserMapping row. It is loaded on first use, or again whenever it is
     * empty, and is otherwise reused as is, so mapping rows added after a non-empty load are not
     * seen.
     */
    private static DataObject dobj=null;
    /**
     * True when CommonUtil reports a "32" build architecture, compared case-insensitively. In that
     * case getEntityDetails opens no Redis connection and every lookup goes to the database.
     */
    public static Boolean bit32ProdArchitecture =CommonUtil.getBuildArchitecture().equalsIgnoreCase("32");
    /**
     * The feature string picks the branch by substring, checked in the order "user", "host",
     * "domain", so a feature containing both "user" and "host" takes the user path. The user
     * branch sets ENTITY_TYPE 0, the host branch 1 and the domain branch 2. The result stays empty
     * when no branch matches or when no mapping row exists for subCategoryId.
     */
    public static JSONObject getEntityDetails(JSONObject event,long subCategoryId,String feature)
    
    {
    	LogWriter.UEBA.fine("In getEntityDetails at "+ System.currentTimeMillis());
    	JSONObject entityDetails = new JSONObject();
    	 Jedis jedis = null;
    	try
    	{
    		 if(!bit32ProdArchitecture)  //jedis disabled for 32bit production
            	 {
            		 RedisUtil.resetCurrCount();
            		 // The connection taken here is closed in the finally block on every path,
            		 // including the normal return inside the try.
            		 jedis = RedisUtil.getJedisConnection(true);
            		
            	 }
    		 	long entityId = 0l;
    	    	ArrayList<JSONObject> list = new ArrayList<>();
    	    	String userName = "";
    	    	String domainName = "-";
    	    	String entityName = "";

    	    	if (feature.contains("user")) {

	    		if (dobj == null || dobj.isEmpty()) {
	    			dobj = CommonUtil.getPersistence().get("UEBAEventUserMapping", (Criteria) null);
	    		}	    		

	    		if (dobj.isEmpty() == false) {

	    			Criteria criteria = new Criteria(Column.getColumn("UEBAEventUserMapping", "SUBCATEGORY_ID"),
	    					subCategoryId, QueryConstants.EQUAL);
	    			Iterator rowIterator = dobj.getRows("UEBAEventUserMapping", criteria);
	    			// Each mapping row for the subcategory is handled in turn and entityDetails is
	    			// replaced each time, so with several rows the returned value comes from the
	    			// last row. entityId and list are reset per row so one row's lookup conditions
	    			// don't leak into the next.
	    			while (rowIterator.hasNext()) {
	    				boolean isDomainConfigured = false;
	    				entityId = 0l;
	    				list.clear();
	    				Row row = (Row) rowIterator.next();
	    				long tableId = (Long) row.get("TABLE_ID");
	    				String source = (String) row.get("SOURCE");
	    				// Yields an empty string when no UEBAAllEntitiesTableDetails row has this
	    				// TABLE_ID.
	    				String table = getTableDetails(tableId);
	    				String user = "";
	    				boolean isDomainAvailable = false;
        				if(event.has("USERNAME") ||event.has("cs_username")){
        					if (event.has("USERNAME")) {
        						user = event.getString("USERNAME");
        					}
        					else if (event.has("cs_username")) {
        						user = event.getString("cs_username");
        					}

        					// Empty, "-" and "n/a" usernames all become "Unknown", so such events
        					// share one entity per domain or host.
        					if (user.isEmpty() || user.equals("-") || user.equalsIgnoreCase("n/a")) {
        						userName = "Unknown";
        					} else {
        						userName = user;
        					}
        					entityName = userName;
        				}
        				
        				if(event.has("DOMAIN")) {
        					String domain = event.getString("DOMAIN");
        					if(!domain.isEmpty() && !domain.equals("-")) {
        						domainName = domain;
        						// Example: DOMAIN "CORP" with USERNAME "alice" gives entityName
        						// "CORP\alice" and domainName "CORP"; the escaped backslash is a
        						// single character.
        						entityName = domain + "\\" + userName;
        						isDomainAvailable = true;
        						Properties props = GetDomainDetails.getDomainDetailsByName(domain);
        						if(props != null) {
        							long domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
        							// The per-domain table name gets the domain id as a suffix, so
        							// table "T" with DOMAIN_ID 3 becomes "T_3". The database
        							// lookup by log columns below runs only when that table
        							// exists.
        							table = table + "_" + domainId;
        							if(DBUtil.isTableExists(table)) {
        								isDomainConfigured = true;
        							}
        						}
        					}
							
        				}
        				
        				// The host prefix is used only when no usable domain was found and the
        				// username has no backslash. For example, DOMAIN "-", HOSTNAME "web1" and
        				// USERNAME "bob" give "web1\bob", while domainName becomes "web1".
        				if(event.has("HOSTNAME") && (!isDomainAvailable && !userName.contains("\\"))) {
        					String hostName = event.getString("HOSTNAME");
        					if(!hostName.isEmpty() && !hostName.equals("-")) {
        						domainName = hostName;
        						entityName = hostName + "\\" + userName;
        					}
        				}
        				
        				//use the cached entity details from redis if present
        				String jedisValue=null;
        				if(jedis != null) {
        					try {
        						// The Redis hash is keyed by the qualified entity name alone. A
        						// Redis error is logged and treated like a cache miss.
        						jedisValue = jedis.hget("UEBAUniqueEntitiesTable", entityName); 
        					}
        					 catch(Exception e)
        					{
        						 LogWriter.GENERAL.info("Exception while getting entityDetails from redis: "+e.getMessage());
        					}
        				}
        					if(jedisValue != null)
        					{
        						entityDetails = new JSONObject(jedisValue);
        					}
        					else {
        						if(isDomainConfigured)
        						{
        							// The column map is selected by the mapping row's tableId, not
        							// by the suffixed table name.
        							Criteria crit = new Criteria(Column.getColumn("UEBAUsersLogTableColumnsMap", "TABLE_ID"),tableId,QueryConstants.EQUAL);
        							DataObject dataobj = CommonUtil.getPersistence().get("UEBAUsersLogTableColumnsMap",crit);   
        							if(!dataobj.isEmpty())
        							{
        								Iterator iterator = dataobj.getRows("UEBAUsersLogTableColumnsMap");
        								while(iterator.hasNext())
        								{
        									Row maprow = (Row) iterator.next();
        									JSONObject props = new JSONObject();
        									props.put("LOG_COL", maprow.get("LOG_COLUMN_NAME")); //log_col
        									props.put("TABLE_COL", maprow.get("TABLE_COLUMN_NAME")); //table_col
        									// If the event lacks a mapped log column, getString
        									// throws. The outer catch then logs it and the method
        									// returns whatever entityDetails holds at that moment.
        									props.put("COL_VALUE", event.getString((String) maprow.get("LOG_COLUMN_NAME"))); //col_value
        									int queryConstant = QueryConstants.EQUAL;
        									props.put("QUERY_CONSTANT", Integer.toString(queryConstant)); //query_constant
        									list.add(props);
        								}
        							}

        							// getEntityId ANDs one equality per mapped column against the
        							// domain table and returns 0 when nothing matches.
        							entityId = getEntityId(table,list,"ENTITY_ID");
        						}


        						// Zero means the entity was not found in a domain table or the
        						// domain is not configured. The bare userName and domainName are
        						// then looked up, or inserted, in UEBAUniqueEntitiesTable with
        						// type 0.
        						if(entityId == 0)
        						{
	    							 entityDetails = addOrRetrieveEntityDetails(userName,domainName,source,0l);
        						}
        						else
        						{
        							entityDetails.put("ENTITY_ID", entityId);
        							entityDetails.put("ENTITY_TYPE", 0);
        						}
        						//add to jedis
	    						entityDetails.put("ENTITY_NAME", entityName);
	    						if(jedis != null) {
	    							try {
				    						jedis.hset("UEBAUniqueEntitiesTable", entityName, entityDetails.toString());
				    					}
	    							 catch(Exception e)
	    							{
	    								 LogWriter.GENERAL.info("Exception while setting entityDetails to redis hash: "+e.getMessage());
	    							}
	    						}
	    						LogWriter.GENERAL.fine("Dump entitity details to jedis: entityName "+entityName+" entityDetails: "+entityDetails);

        					}

	    			}
	    		}
    		}
	    		else if (feature.contains("host")) {
	    			// getString throws if HOSTNAME is missing; the outer catch then yields an
	    			// empty result.
	    			String hostName = event.getString("HOSTNAME");

	    			// get string from jedis
	    			String jedisValue=null;
	    			if(jedis != null) {
	    				try {
	    					jedisValue = jedis.hget("UEBAUniqueEntitiesTable", hostName); 
	    				}
	    				catch(Exception e)
	    				{
	    					LogWriter.GENERAL.info("Exception while getting entityDetails from redis: "+e.getMessage());
	    				}
	    			}
	    				if(jedisValue != null)
	    				{
	    					entityDetails = new JSONObject(jedisValue);
	    				}
	    				else
	    				{
			    			
			    			String ipAddress = null;
			    			// A mapping row's LOG_COLUMN_NAME may list several comma-separated
			    			// event keys. The first key present in the event supplies the value
			    			// and the inner loop breaks, so each row adds at most one condition.
			    			// For example, with keys "HOSTNAME,IP" and an event holding only IP,
			    			// the IP value is used.
			    			DataObject dataobj = CommonUtil.getPersistence().get("UEBAHostsLogTableColumnsMap",(Criteria)null);
			    			Iterator rowIter = dataobj.getRows("UEBAHostsLogTableColumnsMap");
			    			while(rowIter.hasNext())
			    			{
			    				Row maprow = (Row) rowIter.next();
			    				String logKeys = maprow.get("LOG_COLUMN_NAME").toString();
			    				String keys[] = logKeys.split(",");
			    				for(String key:keys) {
			    					if(event.has(key)) {
			    						JSONObject props = new JSONObject();
			    						props.put("LOG_COL", maprow.get("LOG_COLUMN_NAME"));
			    						props.put("TABLE_COL", maprow.get("TABLE_COLUMN_NAME"));
			    						props.put("COL_VALUE", event.getString(key)); 
			    						int queryConstant = QueryConstants.EQUAL;
			    						// For a key matching HOSTNAME in another letter case,
			    						// hostName is taken from that key.
			    						if(key.equalsIgnoreCase("HOSTNAME")) {
			    							hostName = event.getString(key);
			    						}
			    						props.put("QUERY_CONSTANT", Integer.toString(queryConstant));
			    						list.add(props);
			    						break;
			    					}
			    				}
			    			}
			    			entityId = getEntityId("HostDetails",list,"ENTITY_ID");

	    					if(entityId == 0)
	    					{
	    						LogWriter.GENERAL.info("Adding host \""+hostName+"\" to UEBA_UNIQUEENTITIES_TABLE");
	    						// A new host is stored with domain "-", source "Schedule" and type
	    						// 1. entityDetails is filled in place by the insert.
	    						addToUEBAUniqueEntitiesTable(hostName,"-","Schedule",1l,entityDetails);

	    						//Add also to hostdetails.
	    						if(entityDetails.length()!=0)
	    						{
	    							addToHostDetailsTable(Long.parseLong(entityDetails.get("ENTITY_ID").toString()),hostName,domainName,ipAddress);
	    						}

	    					}
	    					else
	    					{
	    						entityDetails.put("ENTITY_ID", entityId);
	    						entityDetails.put("ENTITY_TYPE",1);
	    					}
	    					
	    					//Add to jedis.
	    					entityDetails.put("ENTITY_NAME", hostName);
	    					if(jedis != null) {
	    						try {
			    					jedis.hset("UEBAUniqueEntitiesTable", hostName, entityDetails.toString());
			    				}
			    				 catch(Exception e)
			    				{
			    					 LogWriter.GENERAL.info("Exception while setting entityDetails to redis hash: "+e.getMessage());
			    				}
	    					}
	    					LogWriter.GENERAL.fine("Dump entitity details to jedis: hostName "+hostName+" entityDetails: "+entityDetails);
	    				}
	    		}
	    		else if (feature.contains("domain")) {
	    			JSONObject props = new JSONObject();
	    			// The three column names are ORed by getEntityId, so the event's DOMAIN
	    			// matches a flat, plain or DNS domain name, and DOMAIN_ID becomes the entity
	    			// id.
	    			props.put("TABLE_COL", "DOMAIN_FLAT_NAME,DOMAIN_NAME,DOMAIN_DNS_NAME"); //table_col
	    			props.put("COL_VALUE", event.getString("DOMAIN")); //col_value
	    			Integer queryConstant = QueryConstants.EQUAL;
	    			props.put("QUERY_CONSTANT", queryConstant.toString()); //query_constant
	    			list.add(props);
	    			entityId = getEntityId("ADSDomainConfiguration",list,"DOMAIN_ID");
	    			if(entityId == 0)
	    			{
	    				LogWriter.GENERAL.info("EventUserMapping.getEntityId() returned entity_id 0 for "+event.getString("DOMAIN"));
	    			}
	    			// An unmatched domain still returns ENTITY_ID 0, with only a log line to mark
	    			// it.
	    			entityDetails.put("ENTITY_ID", entityId);
	    			entityDetails.put("ENTITY_TYPE", 2);
	    			entityDetails.put("ENTITY_NAME", event.getString("DOMAIN"));
	    		}
    	
    	return entityDetails;
    	}
    	  catch (Exception e)
    	   {
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    		
    	   }
    	   finally {
    		   if(jedis != null) {
    			   try {
    				   jedis.close();
    				   LogWriter.UEBA.fine("After getEntityDetails and jedis conn closed at "+ System.currentTimeMillis());
   	        	       } catch (Exception e1) 
	        	       {
	        	    	   LogWriter.UEBA.fine("In getEntityDetails(): Exception while closing jedis connection");
	        	           LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e1));
	        	       }  
	           }    		   
	       }
    	// Reached only after an exception in the try block.
    	return entityDetails;
    }
    
    /**
     * The host name fills the DNS, host, display and full DNS name columns, and HOST_TYPE is
     * always "Unix". Failures are only logged. Like the other synchronized static methods, this
     * one shares the class lock, so those methods run one at a time.
     */
    private static synchronized void addToHostDetailsTable(Long entityId, String name, String domainName,String hostIPAddress)
	{
    	try
    	{
    		LogWriter.GENERAL.info("Adding host to hostdetails with host name: "+name+", host IP: "+hostIPAddress+", domain name: "+domainName);
	    	DataObject dobj = CommonUtil.getPersistence().constructDataObject();
	    	Row row = new Row("HostDetails");
	    	row.set("ENTITY_ID", entityId); 
	    	row.set("DNS_NAME", name); 
	    	row.set("HOST_NAME", name); 
	    	row.set("DOMAIN_NAME", domainName);
	    	row.set("HOST_TYPE", "Unix");
	    	row.set("HOST_IPADDRESS",hostIPAddress==null?name:hostIPAddress);
	    	row.set("DISPLAY_NAME", name); 
	    	row.set("DNS_FULLNAME", name); 
	    	dobj.addRow(row);
	    	CommonUtil.getPersistence(true).add(dobj);
    	}
    	catch(Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
	}
    
    /**
     * Applies the naming rules of getEntityDetails' user branch to an Event. A mapping row is only
     * checked for existence, and just the first one. The result is an empty string when no row
     * exists, and a value that is not a String makes the cast throw, which the catch logs before
     * the name built so far is returned.
     */
    public static String getEntityName(Event event,long subCategoryId,String feature)
    
    {
    	LogWriter.UEBA.fine("In getEntityDetails at "+ System.currentTimeMillis());
    	String entityName="";
    	try
    	{
    	String userName = "";
    	if (feature.contains("user")) {

    		if (dobj == null || dobj.isEmpty()) {
    			dobj = CommonUtil.getPersistence().get("UEBAEventUserMapping", (Criteria) null);
    		}

    		if (dobj.isEmpty() == false) {

    			Criteria criteria = new Criteria(Column.getColumn("UEBAEventUserMapping", "SUBCATEGORY_ID"),
    					subCategoryId, QueryConstants.EQUAL);
    			Iterator rowIterator = dobj.getRows("UEBAEventUserMapping", criteria);
    			if (rowIterator.hasNext()) {
    				String user = "";
    				boolean isDomainAvailable = false;
    				if(event.containsKey("USERNAME") ||event.containsKey("cs_username")){
    					if (event.containsKey("USERNAME")) {
    						user = (String) event.get("USERNAME");
    					}
    					else if (event.containsKey("cs_username")) {
    						user = (String) event.get("cs_username");
    					}

    					if (user.isEmpty() || user.equals("-") || user.equalsIgnoreCase("n/a")) {
    						userName = "Unknown";
    					} else {
    						userName = user;
    					}
    					entityName = userName;
    				}
    					
    				if(event.containsKey("DOMAIN")) {
    					String domain = (String) event.get("DOMAIN");
    					if(!domain.isEmpty() && !domain.equals("-")) {
    						entityName = domain + "\\" + userName;
    						isDomainAvailable = true;
    					}
    				}
    				if(event.containsKey("HOSTNAME") && (!isDomainAvailable && !userName.contains("\\"))) {
    					String hostName = (String) event.get("HOSTNAME");
    					if(!hostName.isEmpty() && !hostName.equals("-")) {
    						entityName = hostName + "\\" + userName;
    					}
    				}
    		    			}
    			   	}
    			}
    	else if (feature.contains("host")) {
    			entityName = (String)event.get("HOSTNAME");
    		}
    		else if (feature.contains("domain")) {
    			entityName = (String)event.get("DOMAIN");
    	
    	}
    	}
    	catch(Exception e)
    	   {
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	   }
    	return entityName;
    }
    
    
    
    /**
     * Returns an empty string when the id has no row or the query fails. The caller then builds a
     * suffixed name such as "_3", which a table-exists check is unlikely to match.
     */
    private static String getTableDetails(long tableId)
    {
    	String tableName = "";
    	try
    	{
    		Criteria criteria = new Criteria(Column.getColumn("UEBAAllEntitiesTableDetails", "TABLE_ID"),
    				tableId, QueryConstants.EQUAL);
    		DataObject dobj =  CommonUtil.getPersistence().get("UEBAAllEntitiesTableDetails", criteria);
    		if(!dobj.isEmpty())
    		{
    			tableName  = (String) dobj.getFirstValue("UEBAAllEntitiesTableDetails", "TABLE_NAME");
    		}
    	}
       catch (Exception e)
       {
    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
       }
    	return tableName;
    }
    
    /**
     * Each list entry ORs its comma-separated TABLE_COL columns, and the entries are combined
     * through DBUtil.combineCriteria. For example, {"A,B"=v} and {"C"=w} give (A=v OR B=v)
     * combined with C=w. The method returns columnName from the first matching row, or 0 when
     * there is no row or an error occurs, including a value that is not a Long.
     */
    private static synchronized  long getEntityId(String tableName,ArrayList<JSONObject> list,String columnName)
    {
    	LogWriter.GENERAL.info("Getting entityId from "+tableName);
    	long entityId = 0;
    	try
    	{
    		Criteria criteria = null;

    		for(JSONObject prop : list)
    		{
    			Criteria orCriteria = null;
    			String tableCol = prop.getString("TABLE_COL");
    			String cols[] = tableCol.split(",");

    			for(String col : cols) {
    				if(orCriteria == null) {
    					orCriteria = new Criteria(Column.getColumn(tableName,col), prop.get("COL_VALUE"), Integer.parseInt(prop.getString("QUERY_CONSTANT")),false);
    				}
    				else {
    					orCriteria = orCriteria.or(new Criteria(Column.getColumn(tableName,col), prop.get("COL_VALUE"), Integer.parseInt(prop.getString("QUERY_CONSTANT")),false));
    				}
    			}

    			criteria = DBUtil.combineCriteria(criteria, orCriteria);
    		}
    		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
    		query.setCriteria(criteria);
    		query.addSelectColumn(Column.getColumn(tableName,"*"));

    		DataObject dobj = CommonUtil.getPersistence().get(query);
    		if(!dobj.isEmpty())
    		{
    			entityId  = (Long) dobj.getFirstValue(tableName, columnName);
    		}
    	}
       catch (Exception e)
       {
    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
       }
    	return entityId;
    }
    
    /*
     * Maps each attribute name of the given mapId to its log column name.
     */
    public static java.util.Properties getAttributesForSubCategory(long mapId)
    {
    		java.util.Properties props = new java.util.Properties();
    		
    	try
    	{
    		DataObject dataobj = null;
   
    		Criteria crit = new Criteria(Column.getColumn("UEBALogAttributeMap", "MAP_ID"),mapId,QueryConstants.EQUAL);
    			dataobj = CommonUtil.getPersistence().get("UEBALogAttributeMap",crit);
    		
   			
   			if(!dataobj.isEmpty())
   			{
   				Iterator iterator  = dataobj.getRows("UEBALogAttributeMap");
   				while(iterator.hasNext())
   				{
   					 Row row = (Row) iterator.next();
   					 // A repeated ATTRIBUTE keeps its last LOG_COLUMN_NAME. Properties rejects
   					 // null keys or values with an exception, which is logged, and the entries
   					 // added before it are returned.
   					 props.put(row.get("ATTRIBUTE"), row.get("LOG_COLUMN_NAME"));
   				}
   			}
   
   			return props;
    	}
    	catch(Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
    	return props;
   
    }
    
    /**
     * Matches on both ENTITY_NAME and DOMAIN_NAME. On a hit it returns the stored ENTITY_ID paired
     * with the caller's entityType rather than the stored type. Lookup and insert run under the
     * class lock, so two calls in one process cannot both miss and insert the same pair.
     */
    private static synchronized JSONObject addOrRetrieveEntityDetails(String entityName,String domainName,String source,long entityType)
    {
    	JSONObject entityDetails = new JSONObject();
    	try
    	{

    		Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"),entityName,QueryConstants.EQUAL,false);
    		crit = crit.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false));
   			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable",crit);
   			if(dobj.isEmpty())
   			{
   				addToUEBAUniqueEntitiesTable(entityName,domainName,source,entityType,entityDetails);
   			}
   			else
   			{
   				long entityId = (Long)dobj.getFirstValue("UEBAUniqueEntitiesTable","ENTITY_ID");
   				entityDetails.put("ENTITY_ID", entityId);
   				entityDetails.put("ENTITY_TYPE", entityType);
   			}
   			
   										
    	}
       catch (Exception e)
       {
    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
       }
    	return entityDetails;
    }
    
    /**
     * Results are written into the caller's entityDetails, which stays unchanged on failure;
     * callers test its length to detect that.
     */
    private static synchronized void addToUEBAUniqueEntitiesTable(String entityName,String domainName,String source,long entityType,JSONObject entityDetails)
    {
    	try
    	{
    		 
    		DataObject dataobj = CommonUtil.getPersistence().constructDataObject();
    		Row row = new Row("UEBAUniqueEntitiesTable");
    		// Fills generated columns such as ENTITY_ID before the add, which is why ENTITY_ID can
    		// be read from the row afterward.
    		DataAccess.generateValues(row);
    		row.set("ENTITY_NAME", entityName);
    		row.set("SOURCE", source);
    		row.set("ENTITY_TYPE", entityType);
    		row.set("DOMAIN_NAME", domainName);
    		dataobj.addRow(row);
    		CommonUtil.getPersistence().add(dataobj);
    		long entityId = (Long)row.get("ENTITY_ID");
    		entityDetails.put("ENTITY_ID", entityId);
    		entityDetails.put("ENTITY_TYPE", entityType);
    		
		}
    	catch(Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
    }
    
    /**
     * The comparison is case-sensitive against lowercase "hostname" and "username", so "HOSTNAME"
     * returns false. A null feature throws, is logged, and returns false.
     */
    public static synchronized boolean checkIfEntityFeature(String feature)
    {
		try
		{
			if (feature.contains("HOSTNAME".toLowerCase()) || feature.contains("USERNAME".toLowerCase())) {
				return true;
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
    }
    
     
    /**
     * The user branch prefers cs_username over USERNAME, the reverse of getEntityDetails, and
     * DOMAIN over HOSTNAME. Values are wrapped in double quotes, and a missing user value throws,
     * which the catch turns into an empty string. Other features use HOSTNAME alone with the " : "
     * separator.
     */
    public static String getEntityESCriteria(Map<String, Object> anomaly, String feature)
    {
    		String entityCriteria ="";
		try
		{
			if (feature.contains("user")) {
				String userField = "USERNAME";
				if(anomaly.containsKey("cs_username")){
					 userField = "cs_username";
				}
				entityCriteria = FetchUtil.makeESCriteria(userField ,"\"" + anomaly.get(userField).toString() +"\"", ":" );
				if(anomaly.containsKey("DOMAIN")) {
					String domainCriteria = FetchUtil.makeESCriteria("DOMAIN" ,"\"" + anomaly.get("DOMAIN").toString()+"\"", ":" );
					entityCriteria = FetchUtil.makeESCriteria(entityCriteria,domainCriteria, " AND " );
				}
				else if(anomaly.containsKey("HOSTNAME")) {
					String hostCriteria = FetchUtil.makeESCriteria("HOSTNAME" ,"\"" + anomaly.get("HOSTNAME").toString()+"\"", ":" );
					entityCriteria = FetchUtil.makeESCriteria(entityCriteria,hostCriteria, " AND " );
				}
			}
			else if (anomaly.containsKey("HOSTNAME")){
				entityCriteria = FetchUtil.makeESCriteria("HOSTNAME" , "\"" + anomaly.get("HOSTNAME") + "\"".toString(), " : ");
			}
			LogWriter.REPORT.info("getEntityESCriteria "+entityCriteria);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityCriteria;
    }
    
}
