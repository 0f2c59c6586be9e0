/*
 * Queues JSON log records into Elasticsearch through one shared BulkProcessor and picks a per-day
 * index name for each record from its epoch-millisecond time value. init must run before any
 * record, update or close reaches the processor; it also starts recovery polling. Index names are
 * cached per index type and per prefix-and-date, and rebuilt from the cluster when a set is empty
 * or the cache is over five minutes old. The readiness flag gates indexRecord, which blocks until
 * a template update succeeds. Changing the analyzer type clears the flag, so the next indexRecord
 * re-runs the template update.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unchecked"})
public class LogIndexer {
	
	private static Logger logger = Logger.getLogger(LogIndexer.class.getName());
	// Stays null until init runs; flush checks for null but the add methods and destroy call it
	// directly, so init must come first.
	private static BulkProcessor bulkProcessor = null;
	static byte[] data = null;
	// Read by indexRecord before every add; cleared by destroy and by an analyzer change, and set
	// again only after a template update succeeds.
	private static AtomicBoolean isReadyToIndex = new AtomicBoolean(false);
	
	public static void init(){
		init(Node.getClient());
	}
	
	public static void init(Client client){
		
		// A batch is sent at 20000 actions, at 64 MB or every 30 seconds, whichever comes first,
		// with as many concurrent bulk requests as there are processors.
		bulkProcessor = BulkProcessor.builder(client, BulkProcessListener.get())
			        .setBulkActions(20000)
			        .setBulkSize(new ByteSizeValue(64L, ByteSizeUnit.MB))
			        .setFlushInterval(TimeValue.timeValueSeconds(30L))
			        .setConcurrentRequests(Runtime.getRuntime().availableProcessors())
			        .build();
		
		logger.info("Going to start ES Recovery Status Polling");
		ElasticUtils.startPollingESForRecoveryStatus();
	}
	
	public static void setIsReadyToIndex(boolean value){
		logger.info("Setting isreadytoIndex "+value+" old value "+isReadyToIndex());
		// For a boolean, swapping from !value to value always succeeds unless the flag already
		// equals value, so this acts like set(value).
		isReadyToIndex.compareAndSet(!value, value);
	}
	
	public static boolean isReadyToIndex(){
		return isReadyToIndex.get(); 
	}
	
	public static void destroy() {
		logger.info("destroying log indexer...");
		isReadyToIndex.set(false);
		logger.info("stopping bulkProcessor");
		try{
			// If the connection test throws, the method returns without closing the processor, so
			// queued requests stay buffered.
			Elasticsearch.testTransportClientConnection();
		}catch(Exception e){
			logger.severe("Stopping bulkProcessor cannot be completed as Client is not connected");
			return;
		}
		
		bulkProcessor.close();
	}
	
	private static DAEUtils.AnalyzerType analyzerType = DAEUtils.AnalyzerType.PER_FIELD_ANALYZER;
	
	public static void setAnalyzerType(DAEUtils.AnalyzerType analyzerType){
		if(analyzerType != LogIndexer.analyzerType){
			// The flag is cleared and the template updated before the new value is stored in the
			// field below.
			setIsReadyToIndex(false);
			ElasticUtils.updateIndicesTemplate();
		}
		LogIndexer.analyzerType = analyzerType;
	}
	
	public static DAEUtils.AnalyzerType getAnalyzerType(){
		return analyzerType;
	}
	
	public static void flush(){
		logger.info("Flushing Bulkprocessor");
		try{
			Elasticsearch.testTransportClientConnection();
		}catch(Exception e){
			logger.severe("Flushing Bulkprocessor cannot be complete as Client is not connected");
			return;
		}
		
		if(bulkProcessor != null){
			bulkProcessor.flush();
		}
		
		logger.info("Flushing Bulkprocessor done");
	}
	
	// Maps each index type to every index name found for its prefix, archived ones included.
	private static Map<DAEUtils.IndexType, HashSet<String>> allIndicesSet = new HashMap<>();
	// Keyed by index prefix (text up to and including the first underscore), then by "yyyy-MM-dd"
	// date, giving the index used for that day.
	private static Map<String, Map<String, String>> allIndicesDateMap = new HashMap<>();
	
	// Starting at -1 makes the first age check fail, so the first lookup always refreshes.
	private static long logIndicesLastUpdateMills = -1;
	
	public static synchronized HashSet<String> getLogIndicesSet(){
		HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<DAEUtils.IndexType>();
		indexTypeSet.add(DAEUtils.IndexType.ARCHIVEINDEX);
		indexTypeSet.add(DAEUtils.IndexType.LOGINDEX);
		return getAllIndicesSet(indexTypeSet);
	}
	
	public static synchronized HashSet<String> getAllIndicesSet(HashSet<DAEUtils.IndexType> indexTypeSet){
		
		for(DAEUtils.IndexType tempIndexType : indexTypeSet){
			HashSet<String> tempIndciesSet = allIndicesSet.get(tempIndexType);
			// One refresh rebuilds every type, so the loop stops at the first type that is empty,
			// missing or older than 300000 ms (five minutes).
			if(tempIndciesSet == null || tempIndciesSet.size() == 0 || System.currentTimeMillis() - logIndicesLastUpdateMills > 300000){
				updateLogIndicesSetAndMap();
				break;
			}
		}
		HashSet<String> returnIndciesSet = new HashSet<String>();
		for(DAEUtils.IndexType tempIndexType : indexTypeSet){
			returnIndciesSet.addAll(allIndicesSet.get(tempIndexType));
		}	
		return returnIndciesSet;
	}
	
	public static synchronized HashSet<String> updateLogIndicesSetAndMap(){
		return updateLogIndicesSetAndMap(null, Node.getClient());
	}
	
	public static synchronized HashSet<String> updateLogIndicesSetAndMap(DAEUtils.IndexType indexType){
		return updateLogIndicesSetAndMap(indexType, Node.getClient());
		
	}
	
	// Clears and rebuilds both caches for every IndexType value. Returns the fresh set for
	// indexType, or an empty set when indexType is null.
	public static synchronized HashSet<String> updateLogIndicesSetAndMap(DAEUtils.IndexType indexType, Client client){
		logger.info("Updating LogIndicesSetAndMap");
		HashSet<String> tempIndiceSet = new HashSet<String>();
		synchronized (allIndicesSet){
			synchronized (allIndicesDateMap){
				allIndicesSet.clear();
				allIndicesDateMap.clear();
				for(DAEUtils.IndexType indexItr : DAEUtils.IndexType.values()){
					
					HashSet<String> newLogIndicesSet = ElasticUtils.getIndicesSet(client, indexItr.defaultPrefix());
					HashSet<String> archivedIndicesSet = ArchiveManager.getArchivedIndicesSet(indexItr.defaultPrefix());
					
					allIndicesSet.put(indexItr, newLogIndicesSet);
					
					
					for(String logIndex : newLogIndicesSet){
						// Archived indices stay in allIndicesSet but get no date entry, so
						// getIndexName never routes new records to them.
						if(archivedIndicesSet.contains(logIndex)){
							continue;
						}
						// The suffix after the last underscore is read as epoch seconds. For
						// "abc_100_86400" that is 86400, or 86400000 ms, which gives the date
						// "1970-01-02" in a UTC default zone, with prefix "abc_". Names with a
						// non-numeric suffix are skipped.
						String epochSecStr = logIndex.substring(logIndex.lastIndexOf("_")+1);
						long epochSec;
						try{
							epochSec = Long.parseLong(epochSecStr);
						}catch(NumberFormatException e){
							e.printStackTrace();
							continue;
						}
						
						long epochMills = epochSec*1000l;
						String indexerDate = new Timestamp(epochMills).toString().substring(0, 10);
						String indexPrefix = logIndex.substring(0, logIndex.indexOf("_")+1);
						if(allIndicesDateMap.containsKey(indexPrefix)){
							// When two indices share a prefix and date, the one met later in the
							// set's iteration order wins.
							allIndicesDateMap.get(indexPrefix).put(indexerDate, logIndex);
						}else{
							allIndicesDateMap.put(indexPrefix, (Map) DAEUtils.getObject(new HashMap(), indexerDate, logIndex));
						}
					}
					
					if(indexType != null){
						if (indexItr.equals(indexType)){
							tempIndiceSet = newLogIndicesSet;
						}
					}
				}
				
				logIndicesLastUpdateMills = System.currentTimeMillis();
			}
		}
		logger.info("Updating LogIndicesSetAndMap done");
		return tempIndiceSet;
		
	}
	
	// SimpleDateFormat is not thread-safe; in this class it is used only inside the synchronized
	// getIndexName.
	public static final SimpleDateFormat SIMPLEST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	public synchronized static String getIndexName(Object timeFieldValue) {
		return getIndexName(DAEUtils.IndexType.LOGINDEX,null,timeFieldValue);
	}
	
	// timeFieldValue is epoch milliseconds, given as a Long or as anything whose toString parses
	// as a long. If no index exists for that prefix and date, a new name is built and added to
	// both caches, so later records for the same day reuse it. With time 86400000 in UTC the date
	// is "1970-01-02", parsed back to 86400000, and at 1000000 s now the name ends
	// "1000000_86400". The refresh reads that suffix back to the same date.
	public synchronized static String getIndexName(DAEUtils.IndexType indexType, String extendedIndexPrefix, Object timeFieldValue) {
		
		if(indexType == null){
			return null;
		}
		
		long epochTime = 0;
		
		if(timeFieldValue instanceof Long){
			epochTime = (Long) timeFieldValue;
		}else{
			epochTime = Long.parseLong(timeFieldValue.toString());
		}
		
		String indexerDate = new Timestamp(epochTime).toString().substring(0, 10);
		
		HashSet<String> tempIndciesSet = allIndicesSet.get(indexType);
		// Unlike getAllIndicesSet, this path does no age check and refreshes only when the type's
		// set is missing or empty.
		if(tempIndciesSet == null || tempIndciesSet.size() == 0){
			updateLogIndicesSetAndMap(indexType);
		}
		
		String indexPrefix = indexType.defaultPrefix();
		
		if(extendedIndexPrefix != null){
			indexPrefix = extendedIndexPrefix;
		}
		
		String indexName = null;
		if(allIndicesDateMap.containsKey(indexPrefix)){
			indexName = allIndicesDateMap.get(indexPrefix).get(indexerDate);
		}
		
		if(indexName == null){

			long indexTime = 0;
			try{
				indexTime =  SIMPLEST_DATE_FORMAT.parse(indexerDate).getTime();
			}catch(ParseException e){
				e.printStackTrace();
				return null;
			}
	
			// The "logs_" branch takes its prefix from a DAEUtils constant rather than from
			// indexPrefix.
			if(indexPrefix.startsWith("logs_")){
				indexName = DAEUtils.DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION + System.currentTimeMillis()/1000 + "_" + indexTime/1000;
			}else if (indexPrefix.startsWith("archive_")){
				indexName = indexPrefix + System.currentTimeMillis()/1000 + "_" + indexTime/1000;
			}else{
				indexName = indexPrefix + System.currentTimeMillis()/1000 + "_" + indexTime/1000;
			}
						
			if(allIndicesSet.containsKey(indexType)){
				allIndicesSet.get(indexType).add(indexName);
			}else {
				allIndicesSet.put(indexType, (HashSet) DAEUtils.getObject(new HashSet(), indexName, null));
			}
			
			if(allIndicesDateMap.containsKey(indexPrefix)){
				allIndicesDateMap.get(indexPrefix).put(indexerDate, indexName);
			}else {
				allIndicesDateMap.put(indexPrefix, (Map) DAEUtils.getObject(new HashMap(), indexerDate, indexName));
			}
		}
		
		return indexName;
	}
	
	public static void addReqToBulkIndexer(IndexRequest req){
		bulkProcessor.add(req);
	}
	
	public static ESDocument indexRecord(String indexName, String logSource) {
		return indexRecord(indexName,"logs",null,logSource);
	}
	
	public static ESDocument indexRecord(String indexName, String logSource, String logId) {
		return indexRecord(indexName,"logs",logId,logSource);
	}
	
	// Special keys: "$in$" names the index and "$eip$" gives an extended prefix. "$it$" sets the
	// type (default "logs") and "$id$" sets the id. All but "$eip$" are removed before the JSON is
	// sent. TIME falls back to the current time.
	public static ESDocument indexRecord(JSONObject jsonObject) throws JSONException{
		
		Object timeFieldValue = null;
		
		if(jsonObject.has("TIME")){
			timeFieldValue = jsonObject.get("TIME");
		}else{
			timeFieldValue = System.currentTimeMillis();
		}
		
		String extendedIndexPrefix = null;
		String indexName = null;
		
		if(jsonObject.has("$in$")){
			indexName = jsonObject.getString("$in$");
			jsonObject.remove("$in$");
		}else if(jsonObject.has("$eip$")){
			extendedIndexPrefix = jsonObject.getString("$eip$");
			indexName = getIndexName(DAEUtils.getIndexType(extendedIndexPrefix), extendedIndexPrefix, timeFieldValue);	
		}
		
		// Also covers getIndexName returning null for the "$eip$" case.
		if(indexName == null){
			indexName = getIndexName(DAEUtils.IndexType.LOGINDEX, null, timeFieldValue);
		}		
		
		String indexType = null;
		
		if(jsonObject.has("$it$")) {
			indexType = jsonObject.getString("$it$");
			jsonObject.remove("$it$");
		}else{
			indexType = "logs";
		}
		
		String logId = null;
		
		if(jsonObject.has("$id$")){
			logId = jsonObject.getString("$id$");
			jsonObject.remove("$id$");
		}
		
		return indexRecord(indexName, indexType, logId, jsonObject.toString());
		
	}
	
	public static void updateIndexedRecord(UpdateRequest updateRequest){
		bulkProcessor.add(updateRequest);
	}
	
	private static ESDocument indexRecord(String indexName, String indexType, String logId, String logSource) {
		
		// Blocks the calling thread, retrying the template update with no pause until one
		// succeeds.
		if(!isReadyToIndex.get()){
			while(!isReadyToIndex.get()){
				boolean isTemplateupdate = ElasticUtils.updateIndicesTemplate();
				isReadyToIndex.set(isTemplateupdate);
				if(!isTemplateupdate){
					logger.warning("Not ready for indexing!");
				}
			}
			logger.info("Ready for indexing!");
		}
		
		// A null logId leaves the id for Elasticsearch to generate; the returned ESDocument then
		// holds null.
		IndexRequest indexRequest = new IndexRequest(indexName, indexType, logId).source(logSource, XContentType.JSON);	
		bulkProcessor.add(indexRequest);
		return new ESDocument(indexName, indexType, logId, logSource);
	}

	// Records what was queued; it is returned before the bulk request is sent, so it does not
	// confirm the write.
	public static class ESDocument {

		private String indexName;
		private String indexType;
		private String logId;
		private String logSource;

		private ESDocument(String indexName, String indexType, String logId, String logSource) {
			this.indexName = indexName;
			this.indexType = indexType;
			this.logId = logId;
			this.logSource = logSource;
		}

		public String getIndexName() {
			return indexName;
		}
		
		public String getLogId(){
			return logId;
		}

	}

}
