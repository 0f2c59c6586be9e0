/*
 * Holds one-off migration steps as independent static methods that share no state, each fetching
 * its own persistence handle. A step reads rows through that handle or a select query, builds
 * criteria, an update query or an edited DataObject, and writes the result back in one call. Every
 * step catches its own exceptions and logs them rather than rethrowing, so a failing step ends
 * quietly and leaves the caller free to run the next one.
 */
package com.zoho.za.ueba.startup.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.adsync.SyncObjectsConfig;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataMigration {

	/**
	 * Gathers the ENTITY_ID of each row whose IS_DELETED matches true from every domain's
	 * UEBAADUserDetails_<DOMAIN_ID> table, then sets IS_DELETED to true for those ids in
	 * UEBAUniqueEntitiesTable.
	 */
	public static void updateUniqueEntitiesTable(){
		LogWriter.GENERAL.info("Inside DataMigration.updateUniqueEntitiesTable()");
		
		try{
			Persistence per = CommonUtil.getPersistence();
			DataObject domainObj = per.get("ADSDomainConfiguration", (Criteria) null);
			Iterator domainIterator = domainObj.getRows("ADSDomainConfiguration");
			List<Long> entityArray = new ArrayList<>();
			while(domainIterator.hasNext()){
				Row domainRow = (Row) domainIterator.next();
				String domainId = domainRow.get("DOMAIN_ID").toString();
				String adUserTable = "UEBAADUserDetails_"+domainId;
				// A domain without its own user table adds no ids and is skipped.
				if(DBUtil.isTableExists(adUserTable)){
					Criteria deleteCriteria = new Criteria(Column.getColumn(adUserTable,"IS_DELETED"),true,0);
					DataObject adUserTableObject = CommonUtil.getPersistence().get(adUserTable, deleteCriteria);
					if(!adUserTableObject.isEmpty()){
						Iterator adUserTableIterator = adUserTableObject.getRows(adUserTable);
						while(adUserTableIterator.hasNext()){
							Row adUserTableRow = (Row) adUserTableIterator.next();
							Long entityId = Long.parseLong(adUserTableRow.get("ENTITY_ID").toString());
							entityArray.add(entityId);
						}
					}
				}
			}

			// The ids from all domains go into one criteria, so a single update covers them; with
			// no ids the update is not sent.
			if(entityArray.size() > 0){
				Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityArray.toArray(), 8);
				UpdateQuery upquery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
				upquery.setUpdateColumn("IS_DELETED", true);
				upquery.setCriteria(entityCriteria);

				CommonUtil.getPersistence().update(upquery);
			}

		}catch(Exception e){
			LogWriter.GENERAL.info("Exception in DataMigration.updateUniqueEntitiesTable()");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Loads every SystemParams row, removes the ES_JAVA_OPTS rows from the loaded DataObject, and
	 * commits the removal through per.update; without that call nothing changes in the database.
	 */
	public static void deletESJavaOPTS(){
		LogWriter.GENERAL.info("Inside DataMigration.deletESJavaOPTS()");
		try{
			Persistence per = CommonUtil.getPersistence();
			DataObject delrow = per.get("SystemParams", (Criteria) null);
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_JAVA_OPTS", 0);
			delrow.deleteRows("SystemParams", criteria);
			per.update(delrow);
		}catch(Exception e){
			LogWriter.GENERAL.info("Exception in DataMigration.deletESJavaOPTS()");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Each UEBATranslationDetails row names a table, a column, a stored text and a key, and the
	 * matching cells in that table are rewritten to the key, either bare or inside JSON with key
	 * and args. The driving table is dropped only when no exception occurred before the drop,
	 * because the drop comes last in the try block.
	 */
	public static void updateTranslationKeys(){
		LogWriter.GENERAL.info("Inside DataMigration.updateTranslationKeys()");
		try{

			DataObject dataObject = CommonUtil.getPersistence().get("UEBATranslationDetails", (Criteria) null);
			Iterator iterator = dataObject.getRows("UEBATranslationDetails");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				String table = row.get("TABLE_NAME").toString();
				String column = row.get("COLUMN_NAME").toString();
				String value = row.get("VALUE").toString();
				String key = row.get("KEY").toString();
				String compareType = row.get("COMPARE_TYPE").toString();
				// COMPARE_TYPE "0" rewrites all matching cells with one update query, since every
				// cell gets the same value; any other type loads the matching rows so that each
				// row can be given its own arguments.
				if(compareType.equalsIgnoreCase("0")){
					Criteria criteria = new Criteria(Column.getColumn(table,column), value,0,false);
					UpdateQuery upquery = new UpdateQueryImpl(table);
					// DETAILS cells get JSON holding the key and an empty args array; any other
					// column gets the key as plain text.
					if(column.equalsIgnoreCase("DETAILS")){
						JSONObject obj = new JSONObject().put("key",key).put("args",new JSONArray());
						upquery.setUpdateColumn(column, obj.toString());
					}
					else{
						upquery.setUpdateColumn(column, key);
					}
					upquery.setCriteria(criteria);
					CommonUtil.getPersistence().update(upquery);
				}
				else{
					// single-quoted parts of the stored text become the arguments of the translation key
					Criteria criteria = new Criteria(Column.getColumn(table,column),value,2);
					DataObject dataObject1 = CommonUtil.getPersistence().get(table, criteria);
					Iterator iterator1 = dataObject1.getRows(table);
					while(iterator1.hasNext()){

						Row queryRow = (Row) iterator1.next();
						String details = queryRow.get(column).toString();
						// Example: for the text x 'a' y 'b' this gives a and b, so args becomes
						// ["a","b"]; text with no quotes makes substringsBetween return null, and
						// args is then empty.
						String [] argsArray=StringUtils.substringsBetween(details, "'", "'");
						JSONArray args = new JSONArray(argsArray == null ? new ArrayList<String>() : Arrays.asList(argsArray));
						JSONObject obj = new JSONObject().put("key",key).put("args",args);
						queryRow.set(column, obj.toString());
						dataObject1.updateRow(queryRow);
					}
					// All rows edited for this translation row are committed together in one
					// update.
					CommonUtil.getPersistence().update(dataObject1);
				}
			}
			DBUtil.dropTable("UEBATranslationDetails");

		}catch(Exception e){
			LogWriter.GENERAL.info("Exception in DataMigration.updateTranslationKeys()");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * For each configured domain, adds the sync configuration and then starts a sync for the user
	 * object type, tagged with the initiator ppmIncrementalSync. The loop sits inside the try
	 * block, so an exception on one domain stops it for every domain after that one.
	 */
	public static void startSyncForGroupandGroupMembers() {		
		try{
			LogWriter.GENERAL.info("Inside DataMigration.startSyncForgroupandGroupMembers()");
			DataObject dataObject = CommonUtil.getPersistenceLite().get("UEBAConfiguredDomains", (Criteria) null);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("UEBAConfiguredDomains");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
					SyncObjectsConfig.addSyncConfigForObject(domainId);

					JSONObject initiatorInfo = new JSONObject();
					initiatorInfo.put("initiator","ppmIncrementalSync");
					SyncInitiator.startSync(domainId, initiatorInfo, false, new String[]{"user"});
				}
			}
		}catch(Exception e){							
			LogWriter.GENERAL.info("Exception in DataMigration.startSyncForgroupandGroupMembers()");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Finds each ENTITY_ID that appears on more than one HostDetails row and deletes one host row
	 * for each of them in a single pass. Example: an entity with hosts 5, 7 and 9 has a count of
	 * 3, so host 5 is deleted and 7 and 9 remain after one run.
	 */
	public static void deleteDuplicateHost(){
        try{
            LogWriter.GENERAL.info("Inside DataMigration.deleteDuplicateHost()");
            Table hostDetailsTable=Table.getTable("HostDetails");
            SelectQuery query=new SelectQueryImpl(hostDetailsTable);
            // Column 1 is the count and column 2 the ENTITY_ID, which match the getAsLong(1) and
            // getAsLong(2) reads below.
            query.addSelectColumn(Column.getColumn(hostDetailsTable.getTableAlias(),"ENTITY_ID").count());
            query.addSelectColumn(Column.getColumn(hostDetailsTable.getTableAlias(),"ENTITY_ID"));
            List<Column> groupList=new ArrayList<>();
            groupList.add(Column.getColumn(hostDetailsTable.getTableAlias(),"ENTITY_ID"));
            query.setGroupByClause(new GroupByClause(groupList));
            DataSet dataSet=null;
            Connection connection=null;
            ArrayList<Long> entityList=new ArrayList<>();
            // If this query fails, the error is logged and entityList holds only what was read
            // before the failure, so the deletion acts on that.
            try {
                connection=RelationalAPI.getInstance().getConnection();
                dataSet=RelationalAPI.getInstance().executeQuery(query,connection);
                while (dataSet!=null && dataSet.next()){
                    if(dataSet.getAsLong(1)>1)
                        entityList.add(dataSet.getAsLong(2));
                }
            }
            catch (Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            finally {
                // Closes the data set and the connection whether the query succeeded or failed.
                DBUtil.closeDataSetAndConnection(dataSet,connection);
            }
            Long entityId=0L;
            ArrayList<Long> arrayList= new ArrayList<>();
			// for each duplicated entity, the host with the lowest HOST_ID is removed
			for(int i=0;i<entityList.size();i++){
                entityId=entityList.get(i);
                SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("HostDetails"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails","*"));
                Criteria entityCriteria=new Criteria(Column.getColumn("HostDetails","ENTITY_ID"),entityId,0);
                selectQuery.setCriteria(entityCriteria);
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("HostDetails","HOST_ID"),true));
                DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
                // An entity with no rows left adds no host id.
                if(!dataObject.isEmpty()){
                    Long hostId = Long.parseLong(dataObject.getFirstValue("HostDetails", "HOST_ID").toString());
                    arrayList.add(hostId);
                }
            }
            if(arrayList.size()>0){
                Persistence per = CommonUtil.getPersistence();
                // Loads every HostDetails row, removes the chosen HOST_IDs from the loaded
                // DataObject, and commits the change with per.update.
                DataObject delrow = per.get("HostDetails", (Criteria) null);
                Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), arrayList.toArray(), 8);
                delrow.deleteRows("HostDetails", criteria);
                per.update(delrow);

            }


        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

}
