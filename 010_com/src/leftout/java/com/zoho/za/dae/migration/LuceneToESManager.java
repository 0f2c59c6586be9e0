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

/**
 * Responsible for reading the lucene indexes and indexing them into Elastic search.
 * 
 * Indexing is done in a controlled manner: only within the configured migration hours and with a delay
 * after every fixed number of indexed logs.
 */
public class LuceneToESManager {
	/**
	 * Shared by the migration thread and callers that poll its progress; every field below is
	 * static, so one migration is tracked at a time.
	 */
	private static Logger logger = Logger.getLogger(LuceneToESManager.class.getName());
	public static final long DEFAULT_ES_MIGRATION_DELAY = 5000;
	public static final String ES_MIGRATION_KEY = "ESMigDelay";
	private static final String MIGRATION_PROP_FILE_NAME = "migration.properties";
	private static final String MIGRATION_PROP_KEY_HOURS = "dae.migration.hours";
	private static final String MIGRATION_PROP_KEY_ENABLE = "dae.migration.enable";
	public static final String MIGRATION_PROP_KEY_CACHEPATHS = "dae.cacherecords.paths";

	/**
	 * Defaults to 5000 ms and is replaced when MigrationTask.run starts, after the system property
	 * is parsed and floored at 500 ms.
	 */
	private static  long esMigDelay = DEFAULT_ES_MIGRATION_DELAY;;
	public static long getESMigDelay() { 
		return esMigDelay; 
	}

	private static Properties migrationProperties = null;
	/**
	 * Returns a copy, so callers can change the result without touching the loaded properties;
	 * before manageForAfterPPM runs, this is an empty Properties.
	 */
	public static Properties getMigrationProperties() {
		Properties result = new Properties();
		if (migrationProperties != null) {
			result.putAll(migrationProperties);
		}
		return result;
	}

	private static MigrationTask migrationTask = null;
	/**
	 * Loads migration.properties, then starts the migration thread only if LogSearchIndex reports
	 * it is needed and the enable key is exactly "true". A missing key counts as "true"; "TRUE" or
	 * "yes" disables migration.
	 */
	public static void manageForAfterPPM(){
		String propFilePath = DAEUtils.DAE_FOLDER_PATH + File.separator + "config"+File.separator+MIGRATION_PROP_FILE_NAME;
		File propFile = new File(propFilePath);
		logger.info("migPropExist:" + propFile.exists()+ ",path:"+propFilePath);
		// When the file is missing, an empty Properties is used, so the enable check falls back to
		// its "true" default.
		if (propFile.exists()) {
			migrationProperties = PropertiesHandler.getProperties(propFilePath);
		} else {
			migrationProperties = new Properties();
		}

		logger.info("migProps:"+migrationProperties);
		if (LogSearchIndex.isMigrationNeeded() && "true".equals(migrationProperties.getProperty(MIGRATION_PROP_KEY_ENABLE, "true"))) {
			logger.info("migration needed and so, initiating...");
			//initiates the migration thread
			migrationTask = new MigrationTask();
			migrationTask.start();
		} else {
			logger.info("migration not needed");
		}
	}

	public static boolean isMigrationRunning() {
		boolean result = false;
		if (migrationTask != null && migrationTask.isAlive()) {
			result = true;
		}
		return result;
	}

	//holds the total indices count of lucene index got from LogSearchIndex.getSortedIndices()
	private static int totalMigrationIndices = 0;
	/**
	 * Both counts are reset at the start of each run and read by status callers while the
	 * migration thread updates them.
	 */
	public static int getTotalIndices() {
		return totalMigrationIndices;
	}

	//holds the completed indices count of migration progress
	private static int completedMigrationIndices = 0;
	public static int getCompletedIndices() {
		return completedMigrationIndices;
	}

	//interrupts the migration thread
	public static  void interruptMigration() {
		//if migration is In progress,then terminate.. 
		if (migrationTask != null && migrationTask.isAlive()) {
			migrationTask.interrupt();
		}
	}

	//Migration Thread 
	public static class MigrationTask extends Thread {
		private HashSet<Integer> migrationHours = new HashSet<>();
		/**
		 * Parses dae.migration.hours as a comma list of hours or inclusive ranges. For example,
		 * "1,5-8" gives {1,5,6,7,8}. An empty set means migration runs at any hour.
		 */
		public MigrationTask() {

			String propFilePath = DAEUtils.DAE_FOLDER_PATH + File.separator + "config"+File.separator+MIGRATION_PROP_FILE_NAME;
			File propFile = new File(propFilePath);
			if (propFile.exists()) {
				Properties prop = PropertiesHandler.getProperties(propFilePath);
				logger.info("prop:"+prop);
				String migHoursStr = prop.getProperty(MIGRATION_PROP_KEY_HOURS);
				if(migHoursStr != null){
					logger.info(MIGRATION_PROP_KEY_HOURS+" key value is "+migHoursStr);
					String[] ranges = migHoursStr.split(",");
					for(String rangeStr : ranges){
						try{
							//checking for range of values - "-" occurances, such as 5-8
							if(rangeStr.contains("-")){
								// A range whose end is below its start, such as "22-2", or that
								// spans more than 24 hours adds only its two end values, here
								// {22,2}.
								String[] rangesStr = rangeStr.split("-");
								int startRange = Integer.valueOf(rangesStr[0]);
								int endRange = Integer.valueOf(rangesStr[1]);
								if(endRange >= startRange && (endRange - startRange) <= 24){
									for(int currHour = startRange ; currHour <= endRange ; currHour++){
										migrationHours.add(currHour);
									}
								}else{
									//adding only the start and end value
									migrationHours.add(startRange);
									migrationHours.add(endRange);
								}
							}else{
								int hour = Integer.valueOf(rangeStr);
								migrationHours.add(hour);
							}							
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
					}
				}else{
					logger.info(MIGRATION_PROP_KEY_HOURS+" key not found");
				}
			} else {
				logger.info("migration property file not found:"+propFilePath);
			}		
			logger.info("migrion Hours:"+migrationHours);
		}

		@Override
		public void run(){
			// A non-numeric ESMigDelay falls back to the default. Any value under 500 ms is raised
			// to 500.
			String ESMigDelay = System.getProperty(ES_MIGRATION_KEY, DEFAULT_ES_MIGRATION_DELAY + "");
			long esMigDelay = DEFAULT_ES_MIGRATION_DELAY;
			try {
				esMigDelay = Long.parseLong(ESMigDelay);
			} catch(NumberFormatException e) {
				logger.warning(e.getMessage());
			}
			if (esMigDelay < 500) esMigDelay = 500;
			logger.info("esMigDelay:"+esMigDelay);
			// Published statically so that every LuceneToStreamTask reads the same delay through
			// getESMigDelay.
			LuceneToESManager.esMigDelay = esMigDelay;

			//tracks the starttime for migration, for logging..
			long migStartTime = System.currentTimeMillis();
			try {
				//Get the Field Name map, which  will be used for the mapping the lucene vals with appropriate Field names
				updateTypeVsIndexedFieldsMap();
				//tracking total logs mapped
				long totalLogsMigrated = 0;

				//Returns the LogSearchIndex in sorted order
				List<LogSearchIndex> logSearchIndices = LogSearchIndex.getSortedIndices();

				//reseting the counts,which are showed for the status
				completedMigrationIndices = 0;
				totalMigrationIndices = logSearchIndices.size();
				logger.info("index migration count:" + logSearchIndices.size());
				logger.info("indices names:" + logSearchIndices);
				//completed indices count
				int completedCount = 0;
				//iterating the each lucene index
				for (LogSearchIndex logSearchIndex : logSearchIndices) {
					// Indices whose status is false are counted as completed without being read.
					if (logSearchIndex.getIndexStatus()){
						// The hour window is checked only before each index starts. An index that
						// has started runs to the end even if the hour leaves the window.
						if(migrationHours.size() != 0){
							while(true){
								//checking for current Hour is fine for migration
								Calendar cal = Calendar.getInstance();
								int currHour = cal.get(Calendar.HOUR_OF_DAY);
								if(migrationHours.contains(currHour)){
									logger.info("currHour:"+currHour+" in migrationHours:"+migrationHours);
									break;//proceed with this index
								}else{
									logger.info("currHour:"+currHour+" not in migrationHours:"+migrationHours);
									Thread.sleep(60000);//sleeping for 1 min before checking the hour again
								}
							}
						}
						logger.info("starting migraiton for "+logSearchIndex);
						//prepares the index for migration
						logSearchIndex.prepareForMigration();

						//gets the lucene index directory location
						String indexPath = logSearchIndex.getLuceneIndexPathForMigration();
						//setting migration status = true, marking that migration is in progress
						logSearchIndex.setIndexMigrationStatus(true);

						//get the lucene's index directory from the searched indexPath
						File indexDirectory = new File(indexPath);
						try {
							//taking the sending data to indices through LuceneToStreamTask
							LuceneToStreamTask singleIndexMigrationTask = new LuceneToStreamTask(logSearchIndex.getDAEIndexName(), indexDirectory);
							//processes the data for batch indices, it checks and takes for batch index
							boolean isBatchIndex = logSearchIndex.isBatchIndex();
							singleIndexMigrationTask.setIsBatchIndex(isBatchIndex);
							//thread to send data
							singleIndexMigrationTask.start();
							// Joins in 30-second slices only to log progress. The loop ends when
							// the task thread finishes.
							do {
								//waits for the current thread to finish for max of 30 secs, then shows tmp status
								singleIndexMigrationTask.join(30000);
								logger.info("index[" + (completedCount + 1) + "/" + logSearchIndices.size() + "]:" + logSearchIndex.getDAEIndexName() + " migrated " + singleIndexMigrationTask.getCompletedDocsCount() + "/" + singleIndexMigrationTask.getTotalDocsCount() + " sent");
							} while (singleIndexMigrationTask.isAlive());
							
							//updating the total migrated logs count, for logging
							totalLogsMigrated += singleIndexMigrationTask.getSentDataCount();
							//check for the completion of the indexes
							if (!singleIndexMigrationTask.isSentSuccessful()) {
								logger.severe("logSearchIndex:" + logSearchIndex + " not migrated sucessfully");
							} else {
								logger.info("logSearchIndex:" + logSearchIndex +" migrated successfully.So, deleting...");
								logSearchIndex.setIndexMigrationStatus(false);
								//index migration is success, then deletes LogSearchIndex
								logSearchIndex.delete();
							}
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "interrupt exception occured:",e);
							// An interrupt, from interruptMigration or during the hour wait, ends
							// the whole migration without counting this index as completed.
							return;
						}catch (FileNotFoundException |EOFException | CorruptIndexException e) {
							// Missing, truncated or corrupt index files cannot be migrated, so the
							// index is deleted rather than retried.
							logger.log(Level.WARNING, "file exception",e);
							//deleting for the index that are corrupted and can;t be processed 
							logSearchIndex.delete();
						} catch(Exception e) {
							//other exceptions, we continue the migration without deleting
							logger.log(Level.SEVERE, "exception while migrating data:",e);
						}
						completedCount++;
						completedMigrationIndices = completedCount;
						logger.info("migrated " + completedCount + "/" + logSearchIndices.size());
					} else {
						completedCount++;
						completedMigrationIndices = completedCount;
						logger.info("index not available : " + logSearchIndex);
						logger.info("index migrated : " + completedCount + "/" + logSearchIndices.size());
					}
				}

				logger.info("Migration completed and successful");
				logger.info("Total logs migrated:"+totalLogsMigrated+" from processing docs:"+LuceneToStreamTask.getAllIndicesDocsCount()+ " in indexes:"+completedCount);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				logger.info("End Of Migration. migrated:"+LuceneToStreamTask.getTotalLogsSent()+", in "+(System.currentTimeMillis()-migStartTime)/1000+"sec");
			} 
		}
	}

	private static List<String> knownFields = Arrays.asList("STARTTIME","ENDTIME","HOSTTYPE","HOSTID","HOSTNAME","FIELD","MSGFIELD","APPID","FORMATID");
	private static List<String> unWantedFieldsForDAE = Arrays.asList("STARTTIME","ENDTIME","FIELD","MSGFIELD");

	/**
	 * Expands one batch document into one JSON log per entry. HOSTID takes precedence over
	 * FORMATID for both the field-name lookup and the split rules. Returns null when no field
	 * names are known for the type and throws when both IDs are missing.
	 */
	public static List<JSONObject> processForBatchDoc(Map<String,String> batchMap) throws JSONException{
		JSONObject commonToLogs = new JSONObject();
		for(String key : batchMap.keySet()){
			if(!unWantedFieldsForDAE.contains(key)){
				//pre processing of the batch lucene doc fields excluding, STARTTIME,ENDTIME,FIELD,MSGFIELD
				//that are not needed to insert as a key value pairs of the single log.
				commonToLogs.put(key, batchMap.get(key));
			}
			if(!knownFields.contains(key)){
				logger.info("unkown field:"+key+","+batchMap.get(key)); 
				logger.info("in "+batchMap);
			}
		}
		String hostId = batchMap.get("HOSTID");
		String formatId = batchMap.get("FORMATID");
		String fieldsVal = batchMap.get("FIELD");
		String msgsValue = batchMap.get("MSGFIELD");
		String[] msgArr = null;
		String [] fieldValsArr = null;

		List<String> fieldKeysList = null;
		if(hostId != null){
			//if batch is integration splited by <__> and further split of values are split by <-->
			fieldKeysList = typeVsIndexedFieldsMap.get(hostId);
			fieldValsArr = fieldsVal.split("<__>");
		}else{
			if(formatId == null){
				logger.warning("both HOSTID and FORMATID null for the log:"+batchMap);
				throw new IllegalStateException("Both HOSTID and FORMATID are null");
			}
			//if batch is formatId multiline splited by new line and further split of value are split by TAB
			fieldKeysList = typeVsIndexedFieldsMap.get(formatId);
			// With only FORMATID, each line of FIELD is one log and its values are tab-separated.
			// String.split drops trailing empty values, so those fields get no key.
			fieldValsArr = fieldsVal.split("\n");
		}
		//need to skip, if no field names are known for the type
		if (fieldKeysList == null) return null;

		//fetching the messsage split
		if(msgsValue != null){
			// Message j belongs to log j. For example, "m1<-->m2" sets MSGFIELD m1 on the first
			// log and m2 on the second.
			msgArr = msgsValue.split("<-->");
		}

		List<JSONObject> logs = new ArrayList<>();
		for (int i = 0; i < fieldValsArr.length; i++) {
			String fieldValsStr = fieldValsArr[i];
			String[] fieldValuesArray;
			if(hostId != null){
				fieldValuesArray = fieldValsStr.split("<-->");
			}else{
				fieldValuesArray = fieldValsStr.split("\t");
			}

			// Copied by re-parsing, so each log gets its own object and puts on one log do not
			// show up in the others.
			JSONObject log = new JSONObject(commonToLogs.toString());
			for (int j = 0; j < fieldValuesArray.length; j++) {
				String fieldKey = fieldKeysList.get(j);
				String fieldValue = fieldValuesArray[j];
				log.put(fieldKey, fieldValue);
			}
			//setting msgField seperately, so a single message is stored in each log's msgField
			if(msgArr != null){
				log.put("MSGFIELD", msgArr[i]);
			}
			logs.add(log);
		}
		return logs;
	}

	/**
	 * Same precedence as processForBatchDoc: HOSTID when present, otherwise FORMATID, otherwise
	 * null.
	 */
	public static String getType(Map<String,String> log){
		String hostId = log.get("HOSTID");
		String formatId = log.get("FORMATID");
		if(hostId != null){
			//for the hosts, the hostid is used as type
			return hostId;
		}else if (formatId != null){
			return formatId;
		}
		return null;
	}

	private static HashMap<String, List<String>> typeVsIndexedFieldsMap=null;

	/**
	 * Keys in fieldNameMap.json are types (host or format IDs) and each value is the ordered
	 * field-name list. If one entry fails to parse, the method returns and the previous map stays
	 * in place; a partial map is never published.
	 */
	private static void updateTypeVsIndexedFieldsMap() {
		File file = new File(DAEUtils.PRODUCT_FOLDER_PATH + File.separator+"ES"+ File.separator+"miglib"+File.separator+"fieldNameMap.json");
		FileInputStream fis= null;
		JSONObject jsonObject = null;

		//reading file content and assiging to a json object
		try {
			fis = new FileInputStream(file);
			String jsonString = IOUtils.toString(fis);
			jsonObject = new JSONObject(jsonString);  

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}  finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		HashMap<String, List<String>> typeVsFieldsMap = new HashMap<>();
		JSONArray types = jsonObject.names();
		logger.info("hostTypes:"+types);
		for(int i=0 ; i<types.length() ; i++){

			List<String> fieldsList;
			try {
				fieldsList = new ArrayList<String>();
				JSONArray fieldNames = jsonObject.getJSONArray(types.getString(i));
				for (int j = 0; j < fieldNames.length(); j++) {
					fieldsList.add(fieldNames.getString(j));
				}
				typeVsFieldsMap.put(types.getString(i), fieldsList);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		typeVsIndexedFieldsMap =typeVsFieldsMap;
		logger.info("typeVsFieldsMap updated:"+typeVsIndexedFieldsMap);
	}
}
