/*
 * Converts JSON records into delimited text lines, one line per record, and stages them in
 * per-table files through NoSqlWriterObject writers before bulk-loading those files with the
 * active QueryGenerator. tableWriterInit picks one kind ("user", "group" or "groupMember"),
 * creates a main writer and a "_temp" writer for it, and caches each table's column order from the
 * persistence metadata; the "user" kind also gets unique-entity writers. The commit methods then
 * append records, filetoDBDump reports when a main writer holds enough records, and the import
 * methods load the files. A separate general-risk writer follows the same path for a table named
 * by the caller. The writers and column lists of a kind stay null until tableWriterInit runs for
 * that kind.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiletoDBImporter implements Cloneable
{
	/**
	 * The separator and hex prefix are taken from the active query generator, so lines written
	 * here match the format that generator's bulk load reads.
	 */
	private final String delimiter;
	private final QueryGenerator queryGenerator =  QueryGeneratorFactory.getInstance().getQueryGenerator();
	private NoSqlWriterObject userTableDumper;
	private NoSqlWriterObject uniqueUserTableDumper;
	private NoSqlWriterObject userTempTableDumper;
	private NoSqlWriterObject uniqueUserTempTableDumper;
	/**
	 * Record count at which filetoDBDump tells the caller to load a main table's file.
	 */
	private static final int MAX_BATCH_DUMP_COUNT = 5000;
	private NoSqlWriterObject groupTableDumper;
	private NoSqlWriterObject groupTempTableDumper;
	private NoSqlWriterObject groupMemberTableDumper;
	private NoSqlWriterObject groupMemberTempTableDumper;
	private final String hexPrepender;
	private NoSqlWriterObject generalRiskDumper;
	/**
	 * Each column list is an array whose position equals the table's column index;
	 * getTableColumnsByIndex builds it and writeAttrInfo reads it.
	 */
	private JSONArray generalRiskCols;
	private JSONArray userCols ; 
	private JSONArray uniqueUserCols ; 
	private JSONArray userTempCols ; 
	private JSONArray uniqueUserTempCols ;
	private JSONArray groupCols ;
	private JSONArray groupTempCols ;
	private JSONArray groupMemberCols;
	private JSONArray groupMemberTempCols;
	/**
	 * When true, writeData keeps lines in memory until writeBackupDataToFile runs; tableWriterInit
	 * sets it false, so records go straight to the file.
	 */
	private boolean isBatchEnabled;
	/**
	 * Static, so every instance shares one value; each constructor call resets it to "", and clone
	 * reads it to decide which writers to copy.
	 */
	public static String objectType;
	public FiletoDBImporter(){
		delimiter = queryGenerator.getFieldDelimiter();
		hexPrepender = queryGenerator.getHexPrepender();
		objectType = "";
	}
	/**
	 * The shallow super.clone first shares every writer and column list with this object. Only the
	 * writers of the kind held in objectType are then replaced by their own clones. Any exception,
	 * including a null writer of that kind, is logged and null is returned.
	 */
	public FiletoDBImporter clone(){
		try {
			FiletoDBImporter filetoDBImporter = (FiletoDBImporter) super.clone();
			LogWriter.ADSYNC.info("FiletoDBImporter.clone(): "+objectType);
			if(objectType.equalsIgnoreCase("user")) {
				 filetoDBImporter.userTableDumper = (NoSqlWriterObject) filetoDBImporter.userTableDumper.clone();
				 filetoDBImporter.uniqueUserTableDumper = (NoSqlWriterObject) filetoDBImporter.uniqueUserTableDumper.clone();
				 filetoDBImporter.userTempTableDumper = (NoSqlWriterObject) filetoDBImporter.userTempTableDumper.clone();
				 filetoDBImporter.uniqueUserTempTableDumper = (NoSqlWriterObject) filetoDBImporter.uniqueUserTempTableDumper.clone();
			}else if(objectType.equalsIgnoreCase("group")) {
				 filetoDBImporter.groupTableDumper = (NoSqlWriterObject) filetoDBImporter.groupTableDumper.clone();
				 filetoDBImporter.groupTempTableDumper = (NoSqlWriterObject) filetoDBImporter.groupTempTableDumper.clone();
			}else if(objectType.equalsIgnoreCase("groupMember")) {
				 filetoDBImporter.groupMemberTableDumper = (NoSqlWriterObject) filetoDBImporter.groupMemberTableDumper.clone();
				 filetoDBImporter.groupMemberTempTableDumper = (NoSqlWriterObject) filetoDBImporter.groupMemberTempTableDumper.clone();
			}
			return filetoDBImporter;
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Each call builds new writers for the kind and replaces any earlier ones without loading
	 * their files. For domainId 7 and "user" the tables are UEBAADUserDetails_7,
	 * UEBAUniqueEntitiesTable, UEBAADUserDetails_7_temp and UEBAUniqueEntitiesTable_7_temp. An
	 * unknown kind creates no writers.
	 */
	public void tableWriterInit(long domainId,String objectType)
	{
		this.isBatchEnabled = false;
		if(objectType.equalsIgnoreCase("user")) {
			this.userTableDumper = new NoSqlWriterObject("UEBAADUserDetails_" + domainId );
			this.uniqueUserTableDumper = new NoSqlWriterObject("UEBAUniqueEntitiesTable");
			this.userTempTableDumper = new NoSqlWriterObject("UEBAADUserDetails_" + domainId+ "_temp");
			this.uniqueUserTempTableDumper = new NoSqlWriterObject("UEBAUniqueEntitiesTable_" + domainId + "_temp");
		}else if(objectType.equalsIgnoreCase("group")){
			groupTableDumper =  new NoSqlWriterObject("UEBADomainGroupDetails");
			groupTempTableDumper =  new NoSqlWriterObject("UEBADomainGroupDetails_" + domainId +  "_temp");
		}else if(objectType.equalsIgnoreCase("groupMember")) {
			groupMemberTableDumper =  new NoSqlWriterObject("UEBADomainGroupMemberDetails");
			groupMemberTempTableDumper =  new NoSqlWriterObject("UEBADomainGroupMemberDetails_" + domainId +  "_temp" );
		}
		// The column lists must be in place before any commit, because writeAttrInfo reads them to
		// order each line.
		fillColumns(domainId,objectType);
	}
	/**
	 * A column list is loaded only while it is still null, so once set it stays for the life of
	 * this object, even if a later call passes a different domainId.
	 */
	private void fillColumns(Long domainId,String objectType) {
		if(objectType.equalsIgnoreCase("user")) {
			if(userCols == null) {
				userCols = getTableColumnsByIndex( "UEBAADUserDetails_" + domainId );
			}
			if(uniqueUserCols==null) {
				uniqueUserCols = getTableColumnsByIndex( "UEBAUniqueEntitiesTable" );
			}
			if(userTempCols==null) {
				userTempCols = getTableColumnsByIndex( "UEBAADUserDetails_" + domainId+ "_temp" );
			}
			if(uniqueUserTempCols==null) {
				uniqueUserTempCols = getTableColumnsByIndex( "UEBAUniqueEntitiesTable_" + domainId + "_temp" );
				}
		}else if(objectType.equalsIgnoreCase("group")){
			if(groupCols==null) {
				groupCols = getTableColumnsByIndex( "UEBADomainGroupDetails" );
			}
			if(groupTempCols==null) {
				groupTempCols =  getTableColumnsByIndex("UEBADomainGroupDetails_" + domainId +  "_temp");
			}
		}else if(objectType.equalsIgnoreCase("groupMember")) { 
			if(groupMemberCols==null) {
				groupMemberCols = getTableColumnsByIndex( "UEBADomainGroupMemberDetails" );
			}
			if(groupMemberTempCols==null) {
				groupMemberTempCols = getTableColumnsByIndex( "UEBADomainGroupMemberDetails_" + domainId + "_temp");
			}
		}
	}
	/**
	 * Replaces any earlier general-risk writer and reloads its column list on every call, unlike
	 * the cached lists in fillColumns.
	 */
	public void generalRiskDumperInit( String tableName) 
	{
		generalRiskDumper = new NoSqlWriterObject(tableName);
		generalRiskCols = getTableColumnsByIndex(tableName);
	}
	/**
	 * Builds an array where position i holds the name of the column with index i; org.json pads
	 * any skipped positions with JSONObject.NULL. For columns ID (index 1) and NAME (index 2) the
	 * result is [null, "ID", "NAME"]. Returns null when the table has no definition or the lookup
	 * throws.
	 */
	private JSONArray getTableColumnsByIndex(String tableName) 
	{
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			if( td == null) 
			{
				return null;
			}
			JSONArray columns = new JSONArray();
			List<String> cols = td.getColumnNames();
			for(String col : cols) 
			{
				columns.put(td.getColumnIndex(col), col);
			}
			return columns;
		}
		catch (Exception e)
        {
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
		return null;
	}
	/**
	 * Reads one value per column in index order, starting at position 1 so position 0 is skipped,
	 * and joins the values with the delimiter. With columns [null, "ID", "NAME"], data
	 * {"ID":5,"NAME":"a"} and a tab delimiter, the line is "5<tab>a". A missing key or a null
	 * column list throws inside the try, so the record is logged, nothing is written and false is
	 * returned.
	 */
	private Boolean writeAttrInfo(NoSqlWriterObject writerObject, JSONArray columns, JSONObject colsData)
	{
		try {
			StringBuilder data = new StringBuilder();
			int noOfCols = columns.length();
			for (int i = 1; i < noOfCols; i++)
			{
				data.append(colsData.get(columns.get(i).toString()));
				// The separator goes only between fields, never after the last one.
				if (i+1 < noOfCols)
				{
					data.append(this.delimiter);
				}
			}
			writerObject.writeData(data.toString(),isBatchEnabled);
			return true;
		}
	  	catch(Exception e)
		{
	  		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	  		LogWriter.ADSYNC.severe("BackupUpdater.writeAttrInfo Error while writing to file "+e);
	        return false;
		}
	}
	/**
	 * Returns true once a main writer reaches MAX_BATCH_DUMP_COUNT records; for "user", either the
	 * details writer or the unique-entities writer can trigger it. Any kind other than "user" or
	 * "group" is checked against the group-member writer.
	 */
	public Boolean filetoDBDump(String objectType)
	{
		if(objectType.equalsIgnoreCase("user")) {
			return (this.userTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT) || (this.uniqueUserTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT);
		}else if(objectType.equalsIgnoreCase("group")){
			return (this.groupTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT);
		}else {
			return (this.groupMemberTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT);
		}
	}
	/**
	 * While syncing this method will be used to write the updated values 
	 * @param userData
	 */
	public Boolean commitADUserInfo(JSONObject userData)
	{
		try
		{
			// writeAttrInfo catches its own exceptions and returns false, so a failed write shows
			// up in the result rather than as an exception.
			return this.writeAttrInfo(userTableDumper, userCols, userData );
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitUniqueUsersInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(uniqueUserTableDumper,uniqueUserCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitUsersTempInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(userTempTableDumper,userTempCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitUniqueUsersTempInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(uniqueUserTempTableDumper,uniqueUserTempCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitDomainGroupInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(groupTableDumper,groupCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupInfo Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitDomainGroupTempInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(groupTempTableDumper,groupTempCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupTempInfo Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitDomainGroupMemberInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(groupMemberTableDumper,groupMemberCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupMemberInfo Error while forming JSONObject" +e); 
            return false;
        }
	}
	public Boolean commitDomainGroupMemberTempInfo(JSONObject userData)
	{
		try
		{
			return this.writeAttrInfo(groupMemberTempTableDumper,groupMemberTempCols,userData);
		}
		catch(Exception e)
        {
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupMemberTempInfo Error while forming JSONObject" +e); 
            return false;
        }
	}
	/**
	 * Writes the batched user data to the backup files
	 */
	public void writeBackupDataToFile()
	{
		// Prints each writer's in-memory batch into its file. Both writers must already have a
		// file open; otherwise the error is only logged.
		this.userTableDumper.writeToFile();
		this.uniqueUserTableDumper.writeToFile();
	}
	public void importBackupDataToDB(){ 
		// The unique-entities file is loaded before the user-details file. Each load closes its
		// file and, on success, deletes it and resets the count, so the next write starts a new
		// file.
		this.uniqueUserTableDumper.dumpDataBase();
		this.userTableDumper.dumpDataBase();
	}
	public void importTempUsersDataToDB()
	{
		this.userTempTableDumper.dumpDataBase();
		this.uniqueUserTempTableDumper.dumpDataBase();
	}
	public void importGroupDataToDB() {
		this.groupTableDumper.dumpDataBase();
	}
	public void importTempGroupsDataToDB() {
		this.groupTempTableDumper.dumpDataBase();
	}
	public void importGroupMemberDataToDB() {
		this.groupMemberTableDumper.dumpDataBase();
	}
	public void importTempGroupMembersDataToDB() {
		this.groupMemberTempTableDumper.dumpDataBase();
	}
	public Boolean generalRiskWriteInfo(JSONObject riskData)
	{
		try
		{
			return this.writeAttrInfo(generalRiskDumper, generalRiskCols, riskData);
		}
	  	catch(Exception e)
		{
	        LogWriter.ADSYNC.severe("Error while forming JSONObject"+e);
	        return false;
		}
	}
	
	public void generalRiskDataToDB()
	{
		this.generalRiskDumper.dumpDataBase();
	}
	/**
	 * Returns the live writer rather than a copy, so callers act on the same file and buffer.
	 */
	public NoSqlWriterObject getGeneralRiskDumper()
	{
		return this.generalRiskDumper;
	}
}
