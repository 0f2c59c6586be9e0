/*
 * Starts and tracks a background thread that moves each old index found by LogSearchIndex into the
 * new store, one index at a time. manageForAfterPPM reads migration.properties from the config
 * folder and starts a MigrationTask when indexes exist and migration is enabled. The task loads a
 * map from type id to field names out of miglib/fieldNameMap.json. It can wait for allowed hours,
 * runs a LuceneToStreamTask per index and deletes each index sent successfully. Static counters
 * and the delay value expose progress to other callers. processForBatchDoc uses the field map to
 * expand one stored batch record into separate JSON logs.
 */
package com.zoho.za.dae.migration;

import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.lucene46.index.CorruptIndexException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuceneToESManager {
	
	private static Logger logger = Logger.getLogger(LuceneToESManager.class.getName());
	
	public static final long DEFAULT_ES_MIGRATION_DELAY = 5000;
	public static final String ES_MIGRATION_KEY = "ESMigDelay";
	
	private static final String MIGRATION_PROP_FILE_NAME = "migration.properties";
	private static final String MIGRATION_PROP_KEY_HOURS = "dae.migration.hours"; 
	private static final String MIGRATION_PROP_KEY_ENABLE =  "dae.migration.enable"; 
	public static final String MIGRATION_PROP_KEY_CACHEPATHS =  "dae.cacherecords.paths";
	
	/**
	 * Set by MigrationTask.run from the ESMigDelay system property, never below 500; stays at the
	 * default until the task runs.
	 */
	private static long esMigDelay = DEFAULT_ES_MIGRATION_DELAY;
	
	public static long getESMigDelay() {
		return esMigDelay;
	}
	
	private static Properties migrationProperties = null;
	
	/**
	 * Returns a copy, so callers cannot change the stored properties; it is empty before
	 * manageForAfterPPM has run.
	 */
	public static Properties getMigrationProperties() {
		Properties result = new Properties();
		if(migrationProperties != null) {
			result.putAll(migrationProperties);
		}
		return result;
	}
	
	private static MigrationTask migrationTask = null;
	
	/**
	 * An absent enable key counts as "true", so only an explicit other value stops migration.
	 * isMigrationNeeded here also fills LogSearchIndex's cached index list.
	 */
	public static void manageForAfterPPM() {
		String propFilePath = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + MIGRATION_PROP_FILE_NAME;
		File propFile = new File(propFilePath);
		logger.info("migPropExist:"+ propFile.exists() + ",path:"+propFilePath);
		if(propFile.exists()) {
			migrationProperties = PropertiesHandler.getProperties(propFilePath);
		}else {
			migrationProperties = new Properties();
		}
		
		logger.info("migProps:" + migrationProperties);
		
		if(LogSearchIndex.isMigrationNeeded() && ("true".equals(migrationProperties.getProperty(MIGRATION_PROP_KEY_ENABLE,"true")))) {
			logger.info("migration needed and so, initiating...");
			migrationTask = new MigrationTask();
			migrationTask.start();
		}else {
			logger.info("migration not needed");
		}
	}
	
	/**
	 * True only while the started thread is still alive; false before any start and after it ends.
	 */
	public static boolean isMigrationRunning() {
		boolean result = false;
		if(migrationTask != null) {
			if(migrationTask.isAlive()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Written by the migration thread and read by other callers to report progress.
	 */
	private static int totalMigrationIndices = 0;
	
	public static int getTotalIndices() {
		return totalMigrationIndices;
	}
	
	private static int completedMigrationIndices = 0;
	
	public static int getCompletedIndices() {
		return completedMigrationIndices;
	}
	
	/**
	 * An interrupt during a join in run ends the task through its per-index catch. An interrupt
	 * during the hour-window sleep ends it through the outer catch.
	 */
	public static void interruptMigration() {
		if(migrationTask != null) {
			if(migrationTask.isAlive()) {
				migrationTask.interrupt();
			}
		}
	}
	
	public static class MigrationTask extends Thread{
		
		
		/**
		 * Hours of the day compared with Calendar.HOUR_OF_DAY; an empty set means migration runs
		 * at any hour.
		 */
		private HashSet<Integer> migrationHours = new HashSet<Integer>();
		
		/**
		 * For example, "1-3,22" gives {1,2,3,22}. A reversed range like "22-2", or one wider than
		 * 24, adds only its two ends. Tokens are not trimmed, so " 3" fails to parse and is
		 * skipped like any other bad token.
		 */
		public MigrationTask() {
			//hours are given as comma separated values, each a single hour or a "<start>-<end>" range
			String propFilePath = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + MIGRATION_PROP_FILE_NAME;
			File propFile = new File(propFilePath);
			if(propFile.exists()){
				Properties prop = PropertiesHandler.getProperties(propFilePath);
				logger.info("prop:"+prop);
				String migHoursStr = prop.getProperty(MIGRATION_PROP_KEY_HOURS);
				if(migHoursStr != null) {
					logger.info(MIGRATION_PROP_KEY_HOURS + " key value is "+ migHoursStr);
					String[] ranges = migHoursStr.split(",");
					for (String rangeStr : ranges) {
						try {
							if(rangeStr.contains("-")) {
								String[] rangesStr = rangeStr.split("-");
								int startRange = Integer.valueOf(rangesStr[0]);
								int endRange = Integer.valueOf(rangesStr[1]);
								if(endRange >= startRange && (endRange - startRange) <= 24) {
									for (int currHour = startRange; currHour <= endRange; currHour++) {
										this.migrationHours.add(currHour);
									}
								}else {
									this.migrationHours.add(startRange);
									this.migrationHours.add(endRange);
								}
							}else {
								int hour = Integer.valueOf(rangeStr);
								this.migrationHours.add(hour);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}else {
					logger.info(MIGRATION_PROP_KEY_HOURS + " key not found");
				}
			}else {
				logger.info("migration property file not found:" + propFilePath);
			}
			logger.info("migrion Hours:" + this.migrationHours);
					
		}
		
		@Override
		public void run() {
			
			// A value that does not parse keeps the default, and anything below 500 is raised to
			// 500.
			String ESMigDelay = System.getProperty(ES_MIGRATION_KEY,String.valueOf(DEFAULT_ES_MIGRATION_DELAY));
			long esMigDelay = DEFAULT_ES_MIGRATION_DELAY;
			try {
				esMigDelay = Long.parseLong(ESMigDelay);
			}catch(NumberFormatException e){
				logger.warning(e.getMessage());
			}
			
			if(esMigDelay < 500) {
				esMigDelay = 500;//minimum value
			}
			logger.info("esMigDelay:"+esMigDelay);
			
			LuceneToESManager.esMigDelay = esMigDelay;
			
			long migStartTime = System.currentTimeMillis();
			try {
				// Must run before any index is processed, because processForBatchDoc looks up
				// field names in the map this fills.
				LuceneToESManager.updateTypeVsIndexedFieldsMap();
				
				long totalLogsMigrated = 0;
				List<LogSearchIndex> logSearchIndices = LogSearchIndex.getSortedIndices();
				
				completedMigrationIndices = 0;
				totalMigrationIndices = logSearchIndices.size();
				logger.info("index migration count:" + logSearchIndices.size());
				logger.info("indices names:" + logSearchIndices);
				
				int completedCount = 0;
				
				for (LogSearchIndex logSearchIndex : logSearchIndices) {
					// Indexes already deleted are counted as completed without any work.
					if(logSearchIndex.getIndexStatus()) {
						// Before each index, polls once a minute until the current hour is
						// allowed. An index that has started keeps running past the end of the
						// window.
						if(migrationHours.size() != 0) {
							while(true) {
								Calendar cal = Calendar.getInstance();
								int currHour = cal.get(Calendar.HOUR_OF_DAY);
								if(migrationHours.contains(currHour)) {
									logger.info("currHour:" + currHour + " in migrationHours:"+ migrationHours);
									break;
								}else {
									logger.info("currHour:" + currHour + " not in migrationHours:"+ migrationHours);
									Thread.sleep(60000);//retry after 1 min(60 sec)
								}
							}
						}
						
						logger.info("starting migraiton for " + logSearchIndex);
						// Must come before the path lookup, since a cold index is read from its
						// freshly extracted folder.
						logSearchIndex.prepareForMigration();
						
						String indexPath = logSearchIndex.getLuceneIndexPathForMigration();
						
						logSearchIndex.setIndexMigrationStatus(true);
						
						File indexDirectory = new File(indexPath);
						
						try {
							
							LuceneToStreamTask singleIndexMigrationTask = new LuceneToStreamTask(logSearchIndex.getDAEIndexName(), indexDirectory);
							boolean isBatchIndex = logSearchIndex.isBatchIndex();
							singleIndexMigrationTask.setIsBatchIndex(isBatchIndex);
							singleIndexMigrationTask.start();
							// The 30-second join timeout sets how often progress is logged while
							// the index is sent.
							do {
								singleIndexMigrationTask.join(30 * 1000);
								logger.info("index["+(completedCount+1)+"/"+logSearchIndices.size() +"]:"+  logSearchIndex.getDAEIndexName() + " migrated " +
										singleIndexMigrationTask.getCompletedDocsCount() + "/" + singleIndexMigrationTask.getTotalDocsCount() + " sent");
							}while(singleIndexMigrationTask.isAlive());
							
							totalLogsMigrated += singleIndexMigrationTask.getSentDataCount();
							
							// A failed send leaves the index on disk and its migrating flag set.
							if(!singleIndexMigrationTask.isSentSuccessful()) {
								logger.severe("logSearchIndex:"+logSearchIndex+" not migrated sucessfully");
								//TODO have to view this case and decide how to process.
							}else {
									
								logger.info("logSearchIndex:"+logSearchIndex+" migrated successfully.So, deleting...");
								
								logSearchIndex.setIndexMigrationStatus(false);
									
								logSearchIndex.delete();
								
							}
						}catch(InterruptedException e) {
							logger.log(Level.WARNING,"interrupt exception occured:",e);
							return;
						}catch(FileNotFoundException | EOFException | CorruptIndexException e) {
							logger.log(Level.WARNING,"file exception", e);
							logSearchIndex.delete();
						}catch(Exception e) {
							logger.log(Level.SEVERE,"exception while migrating data:",e);
						}
						// Counted as completed whether the index succeeded or failed.
						completedCount++;
						completedMigrationIndices = completedCount;
						logger.info("migrated " + completedCount +"/"+logSearchIndices.size());
					}else {
						completedCount++;
						completedMigrationIndices = completedCount;
						logger.info("index not available : " + logSearchIndex);
						logger.info("index migrated : " + completedCount + "/" + logSearchIndices.size());
					}
					
				}
				
				logger.info("Migration completed and successful");
				
				logger.info("Total logs migrated:"+totalLogsMigrated + " from processing docs:"+LuceneToStreamTask.getAllIndicesDocsCount() +" in indexes:" + completedCount);
				
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				logger.info("End Of Migration. migrated:"+LuceneToStreamTask.getTotalLogsSent() +", in "+(System.currentTimeMillis()-migStartTime)/1000 + "sec");
			}
			
		}
	}
	
	/**
	 * knownFields is only used to log unexpected keys; unWantedFieldsForDAE lists keys kept out of
	 * the fields shared by every log.
	 */
	private static List<String> knownFields = Arrays.asList("STARTTIME","ENDTIME","HOSTTYPE","HOSTID","HOSTNAME","FIELD","MSGFIELD","APPID","FORMATID");
	private static List<String> unWantedFieldsForDAE = Arrays.asList("STARTTIME","ENDTIME","FIELD","MSGFIELD");
	
	/**
	 * With HOSTID set, FIELD is split on "<__>" into logs and each log on "<-->" into values; with
	 * only FORMATID, it is split into lines, then tabs. Values are named by position from the
	 * type's field list. For example, map h→[X,Y] and FIELD "a<-->b<__>c<-->d" give {X:a,Y:b} and
	 * {X:c,Y:d}. Both also carry HOSTID and the other shared keys. Returns null for a type missing
	 * from the map.
	 */
	public static List<JSONObject> processForBatchDoc(Map<String, String> batchMap) throws JSONException{
		
		JSONObject commonToLogs = new JSONObject();
		for (String key : batchMap.keySet() ) {
			if(!unWantedFieldsForDAE.contains(key)) {
				commonToLogs.put(key, batchMap.get(key));
			}
			if(!knownFields.contains(key)) {
				logger.info("unkown field:" + key +","+ batchMap.get(key));
				logger.info("in "+ batchMap);
			}
		}
		
		
		String hostId = batchMap.get("HOSTID");
		String formatId = batchMap.get("FORMATID");
		
		String fieldsVal = batchMap.get("FIELD");
		String msgsValue = batchMap.get("MSGFIELD");
		
		String[] msgArr = null;
		String[] fieldValsArr = null;
		List<String> fieldKeysList = null;
		
		if(hostId != null) {
			fieldKeysList = typeVsIndexedFieldsMap.get(hostId);
			fieldValsArr = fieldsVal.split("<__>");
		}else {
			if(formatId == null) {
				logger.warning("both HOSTID and FORMATID null for the log:"+batchMap);
				throw new IllegalStateException("Both HOSTID and FORMATID are null");
			}
			fieldKeysList = typeVsIndexedFieldsMap.get(formatId);
			
			fieldValsArr = fieldsVal.split("\n");
		}
		
		if(fieldKeysList == null) {
			return null;
		}
		
		if(msgsValue != null) {
			msgArr = msgsValue.split("<-->");
		}
		
		List<JSONObject> logs = new ArrayList<JSONObject>();
		
		for(int i=0;i<fieldValsArr.length;i++) {
			String fieldValsStr = fieldValsArr[i];
			String[] fieldValuesArray = null;
		
			if(hostId != null){
				fieldValuesArray = fieldValsStr.split("<-->");
			}else{
				fieldValuesArray = fieldValsStr.split("\t");
			}
			
			// Parsing a fresh copy gives each log its own set of the shared keys.
			JSONObject log = new JSONObject(commonToLogs.toString());
			for(int j=0; j<fieldValuesArray.length;j++) {
				String fieldKey = fieldKeysList.get(j);
				String fieldValue = fieldValuesArray[j];
				log.put(fieldKey, fieldValue);
			}
			
			if(msgArr != null) {
				// MSGFIELD parts are matched to logs by position, the i-th message going to the
				// i-th log.
				log.put("MSGFIELD", msgArr[i]);
			}
			
			logs.add(log);
		}
		
		return logs;
	}
	
	/**
	 * Same precedence as processForBatchDoc: HOSTID wins over FORMATID, and null means neither is
	 * present.
	 */
	public static String getType(Map<String,String> log) {
		String hostId = log.get("HOSTID");
		String formatId = log.get("FORMATID");
		if(hostId != null) {
			return hostId;
		}else if(formatId != null) {
			return formatId;
		}
		return null;
	}
	
	/**
	 * Null until updateTypeVsIndexedFieldsMap runs, and then replaced as a whole rather than
	 * edited in place.
	 */
	private static HashMap<String, List<String>> typeVsIndexedFieldsMap = null;
	
	/**
	 * The JSON keys are type ids and the values are arrays of field names. The new map is built
	 * separately and assigned only at the end, so a JSONException partway through returns and
	 * leaves the previous map in place.
	 */
	private static void updateTypeVsIndexedFieldsMap() {
		File file = new File(DAEUtils.daEfolderPath + File.separator + "miglib" + File.separator + "fieldNameMap.json");
		FileInputStream fis = null;
		JSONObject jsonObject = null;
		try {
			fis = new FileInputStream(file);
			String jsonString = IOUtils.toString(fis);
			jsonObject = new JSONObject(jsonString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		HashMap<String, List<String>> typeVsFieldsMap = new HashMap<String, List<String>>();
		JSONArray hostTypes = jsonObject.names();
		logger.info("hostTypes:"+hostTypes);
		for (int i=0;i<hostTypes.length();i++) {
			try {
				List<String> fieldsList = new ArrayList<String>();
				JSONArray fieldNames = jsonObject.getJSONArray(hostTypes.getString(i));
				for (int j=0;j<fieldNames.length();j++) {
					fieldsList.add(fieldNames.getString(j));
				}
				typeVsFieldsMap.put(hostTypes.getString(i), fieldsList);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		typeVsIndexedFieldsMap = typeVsFieldsMap;
		logger.info("typeVsFieldsMap updated:"+ typeVsIndexedFieldsMap);
	}
}
