/*
 * Reads community settings from the CommunityProperties, SupportLinks and HomeCustomization tables
 * through the persistence layer and returns them as JSON or as single strings. Failures are logged
 * and become an empty array, a null string or an error flag, never a thrown exception.
 * getHomeCustomizationQuery builds the sorted query that getHomeCustomizationData accepts, so
 * callers combine the two to get ordered home-page entries.
 */
package com.zoho.za.communityclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityHandler {
    
    private static Logger logger = Logger.getLogger(CommunityHandler.class.getName());

    /**
     * Each row becomes one key/value pair, and a later row with the same KEY overwrites an earlier
     * one. error 0 is added only inside the loop, so an empty table yields {} with no error key.
     * For example, rows (a, x) and (b, y) give {"a":"x","b":"y","error":0}.
     */
    public static JSONObject getCommunityProperties(){
        JSONObject responseJson = new JSONObject();
        try{
    	
        Persistence persistence = CommonUtil.getPersistence();
		DataObject propertiesDO = persistence.get("CommunityProperties", (Criteria) null);
		Iterator<?> propertiesIterator = propertiesDO.getRows("CommunityProperties");
        while(propertiesIterator.hasNext()){
            Row propertiesRow=(Row)propertiesIterator.next();
            responseJson.put((String)propertiesRow.get("KEY"), propertiesRow.get("VALUE"));
            responseJson.put("error", 0);
        }
        }catch(Exception e){
        	logger.log(Level.SEVERE,"communityProperties  Exception in getting communityProperties from support table"+e.toString());
            responseJson.put("error", 1);
        }
        return responseJson;
    }
    
    public static JSONArray getSupportLinksData() {
        JSONArray respJsonArray = new JSONArray();
        try {
            DataObject supportRDO = CommonUtil.getPersistence().get("SupportLinks", (Criteria) null);
            // The converter keys its output by the lowercased table name, so the rows are read
            // from "supportlinks". On failure the empty array is returned.
            respJsonArray = Do2JsonConverter.getJsonObject(supportRDO).getJSONArray("SupportLinks".toLowerCase());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting support links data", e);
        }
        return respJsonArray;
    }
    
    public static JSONArray getHomeCustomizationData(SelectQuery sql) {
        JSONArray respJsonArray = new JSONArray();
        try {
            DataObject pesrsistenceDO = CommonUtil.getPersistence().get(sql);
            // The result is read from the "homecustomization" key, so the query passed in must
            // select from the HomeCustomization table.
            respJsonArray = Do2JsonConverter.getJsonObject(pesrsistenceDO).getJSONArray("HomeCustomization".toLowerCase());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting home customization data", e);
        }
        return respJsonArray;
    }
    
    public static SelectQuery getHomeCustomizationQuery() {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("HomeCustomization"));
    	// All columns are selected, sorted by ROW_ORDER and then by COLUMN_ORDER within each row,
    	// with both sort flags set to true.
    	sql.addSelectColumn(Column.getColumn("HomeCustomization", "*"));
        ArrayList<SortColumn> sortList = new ArrayList<>();
        sortList.add(new SortColumn(Column.getColumn("HomeCustomization", "ROW_ORDER"), true));
        sortList.add(new SortColumn(Column.getColumn("HomeCustomization", "COLUMN_ORDER"), true));
        sql.addSortColumns(sortList);
        return sql; 
    }

    
    public static String getCommunityPropertyByKey(String key)
	{
		String keyValue = null;
		Persistence persistence = null;
		try
		{
			persistence = CommonUtil.getPersistence();
			// Filters on the KEY column matching the given key. If several rows match, only the
			// first value is returned; the result is null when no row matches or the query fails.
			Criteria propertiesCriteria = new Criteria(new Column("CommunityProperties", "KEY"), key, 0);
			DataObject propertiesDO = persistence.get("CommunityProperties", propertiesCriteria);
			Iterator<?> propertiesIterator = propertiesDO.getRows("CommunityProperties");
			if(propertiesIterator.hasNext())
			{
				Row propertiesRow = (Row)propertiesIterator.next();
				keyValue = (String)propertiesRow.get("VALUE");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getting Products key from CommunityProprties in support"+e.toString());
		}
		return keyValue;
	}
    

    public static String getForumAPIUrl()
	{
		String forumUrl = null;
		try
		{
			// Looks up the SupportLinks row whose TAB_NAME is ForumsAPI. The LINK of the first
			// match is returned, or null when nothing matches or the lookup fails.
			Criteria forumCriteria = new Criteria(new Column("SupportLinks", "TAB_NAME"), "ForumsAPI", 0);
			DataObject linksDO = CommonUtil.getPersistence().get("SupportLinks", forumCriteria);
			Iterator<?> linksIterator = linksDO.getRows("SupportLinks");
			if(linksIterator.hasNext())
			{
				forumUrl = (String)((Row)linksIterator.next()).get("LINK");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getting forum API url from SupportLinks"+e.toString());
		}
		return forumUrl;
	}

}
