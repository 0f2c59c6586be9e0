/*
 * Queues Elasticsearch index and update requests into one shared BulkProcessor and picks a
 * date-based index name for each record. init builds the processor and must run before requests
 * are added. Every add waits under the class lock until the indices template update succeeds and
 * the ready flag is set. Index names come from two caches: names per IndexType, and a
 * prefix-to-date-to-name map. Both are rebuilt from the cluster when a type is missing, and
 * getAllIndicesSet also rebuilds them when they are over five minutes old. getIndexName extends
 * them in place when it makes up a new index name.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.DAEUtils.IndexType;
import com.zoho.za.dae.utils.ElasticUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to index all the ES documents
 */
public class LogIndexer {
	
	private static Logger logger = Logger.getLogger(LogIndexer.class.getName());
	
	/**
	 * Null until init builds it; flush skips a null processor.
	 */
	private static BulkProcessor bulkProcessor = null;

	static byte[] data = null;
	/**
	 * Gate for adds: false until the template update reports success, and cleared again by destroy
	 * or an analyzer change.
	 */
	private static AtomicBoolean isReadyToIndex = new AtomicBoolean(false);
	
	public static void init() {
		init(Node.getClient());
	}
	
	/**
	 * All four keys must be present, since unboxing a missing value throws NullPointerException.
	 * With bulk_actions 1000 and bulk_size 5, a bulk is sent at 1000 requests or 5 MB, whichever
	 * comes first, or every flush_interval seconds. noBackoff means the processor does not retry a
	 * rejected bulk.
	 */
	public static void init(Client client) {
		Map<String, Integer> settings = ElasticUtils.getBulkProcessorSettings();
		
		int bulkActions = settings.get("bulk_actions");
		int bulkSize = settings.get("bulk_size");
		int flushInterval = settings.get("flush_interval");
		int concurrentRequest = settings.get("concurrent_request");

		bulkProcessor = BulkProcessor.builder(client, BulkProcessListener.get())
				.setBulkActions(bulkActions)
				.setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB))
		        .setFlushInterval(TimeValue.timeValueSeconds(flushInterval))
		        .setConcurrentRequests(concurrentRequest)
		        .setBackoffPolicy(BackoffPolicy.noBackoff())
		        .build();
		
		logger.info("created bulkProcessor with bulk count: " + bulkActions + ", bulk size: " + bulkSize + ", flush interval: " + flushInterval + " and concurrent_request: " + concurrentRequest);

		logger.info("Going to start ES Recovery Status Polling");
		ElasticUtils.startPollingESForRecoveryStatus();
	}	
	
	public static void setIsReadyToIndex(boolean value){
		// compareAndSet(!value, value) only succeeds when the flag actually flips, so the log and
		// the recovery-flag reset run once per transition, and setting the current value again
		// does nothing.
		if(isReadyToIndex.compareAndSet(!value, value)) {
			logger.info("Setting isreadytoIndex "+value+" old value "+!value);
			if(!value){
				ElasticUtils.resetESRecoveryFlags();
			}
		}
	}
	
	public static boolean isReadyToIndex(){
		return isReadyToIndex.get();
	}
	
	/**
	 * Method to complete pending operations before closing the node
	 */
	public static void destroy() {
		logger.info("destroying log indexer...");
		// Going through setIsReadyToIndex also resets the recovery flags if the indexer was ready.
		setIsReadyToIndex(false);
		try {
			logger.info("destroying bulkRequestHandler");
			bulkProcessor.flush(); // the served 5.6.16 BulkProcessor has no destroy(): flush what is pending, as it did
			logger.info("bulkRequestHandler destroyed");
			logger.info("closing bulkProcessor");
			bulkProcessor.close();
			logger.info("bulkProcessor stopped");
		}catch (Exception e){
			logger.severe("Failed to close bulkprocessor :: " + e.getMessage());
		}
	}
	
	private static DAEUtils.AnalyzerType analyzerType = DAEUtils.AnalyzerType.PER_FIELD_ANALYZER;
	
	public static void setAnalyzerType(DAEUtils.AnalyzerType type) {
		// Only a change of type clears the flag and updates the template; the next add then
		// repeats the template check before queueing.
		if(type != analyzerType) {
			setIsReadyToIndex(false);
			ElasticUtils.updateIndicesTemplate();
		}
		
		analyzerType = type;
	}
	
	public static DAEUtils.AnalyzerType getAnalyzerType() {
		return analyzerType;
	}
	
	public static void flush() {
		logger.info("Flushing Bulkprocessor");
		try {
			// If the connection test throws, it returns without flushing, and queued requests stay
			// in the processor.
			Elasticsearch.testTransportClientConnection();
		} catch (Exception e) {
			logger.severe("Flushing Bulkprocessor cannot be complete as Client is not connected");
			return;
		}
		if(bulkProcessor != null) {
			bulkProcessor.flush();
		}
		logger.info("Flushing Bulkprocessor done");
	}
	
	/**
	 * Index names per IndexType, archived ones included; rebuilt by updateLogIndicesSetAndMap and
	 * added to by getIndexName.
	 */
	private static Map<IndexType,HashSet<String>> allIndicesSet = new HashMap();
	/**
	 * Prefix to (yyyy-MM-dd key to index name); archived indices and names without a numeric last
	 * part are left out.
	 */
	private static Map<String,Map<String,String>> allIndicesDateMap = new HashMap();
	private static long logIndicesLastUpdateMills = -1L;
	
	public static synchronized HashSet<String> getLogIndicesSet() {
		HashSet<IndexType> indexTypeSet = new HashSet();
		indexTypeSet.add(IndexType.ARCHIVEINDEX);
		indexTypeSet.add(IndexType.LOGINDEX);
		return getAllIndicesSet(indexTypeSet);
	}
	
	public static synchronized HashSet<String> getAllIndicesSet(HashSet<IndexType> indexTypeSet){
		// refresh the cached sets when a type is missing or the cache is older than five minutes
		for(IndexType tempIndexType:indexTypeSet) {
			HashSet<String> tempIndciesSet = allIndicesSet.get(tempIndexType);
			// One missing type is enough to trigger a single refresh of every type, hence the
			// break.
			if(tempIndciesSet == null || (System.currentTimeMillis()-logIndicesLastUpdateMills>5*60*1000)) {
				updateLogIndicesSetAndMap();
				break;
			}
		}
		HashSet<String> returnIndciesSet = new HashSet<String>();
		for(IndexType tempIndexType:indexTypeSet) {
			returnIndciesSet.addAll(allIndicesSet.get(tempIndexType)); 
		}
		
		// Indices that ReIndexingUtil reports as unmapped are dropped from the result but stay in
		// the cache.
		if(ReIndexingUtil.getUnMappedIndices().size()>0){
			returnIndciesSet.removeAll(ReIndexingUtil.getUnMappedIndices());
			logger.info("Removed Unmapped indices from operating indices set : "+ReIndexingUtil.getUnMappedIndices());
		}
		return returnIndciesSet;
	}
	
	public static synchronized HashSet<String> updateLogIndicesSetAndMap() {
		return updateLogIndicesSetAndMap(null, Node.getClient());
	}	
	
	public static synchronized HashSet<String> updateLogIndicesSetAndMap(IndexType indexType) {
		return updateLogIndicesSetAndMap(indexType, Node.getClient());
	}	

	/**
	 * Rebuilds both caches from the cluster into temporaries, then copies them into the shared
	 * maps. It locks the set before the map, so any other code that locks both must use the same
	 * order. Returns the fresh set for indexType, or an empty set when indexType is null.
	 */
	public static synchronized HashSet<String> updateLogIndicesSetAndMap(IndexType indexType, Client client) {
		logger.info("Updating LogIndicesSetAndMap");
		HashSet<String> tempIndiceSet = new HashSet();
		Map<IndexType,HashSet<String>> allIndicesSetTemp = new HashMap();
		Map<String,Map<String,String>> allIndicesDateMapTemp = new HashMap();
		synchronized(allIndicesSet) {
			synchronized(allIndicesDateMap) {
				for(IndexType indexItr:IndexType.values()) {
					HashSet<String> newLogIndicesSet = ElasticUtils.getIndicesSet(client, indexItr.defaultPrefix());
					HashSet<String> archivedIndicesSet = ArchiveManager.getArchivedIndicesSet(indexItr.defaultPrefix());
					allIndicesSetTemp.put(indexItr, newLogIndicesSet);
					for (String logIndex : newLogIndicesSet) {
						// Archived indices stay in the name set but get no date entry, so a record
						// for that day is given a newly made index name.
						if (archivedIndicesSet.contains(logIndex)) {
							continue;
						}
						// the last part of the index name is the epoch second of its date
						String epochSecStr = logIndex.substring(logIndex.lastIndexOf("_") + 1);
						long epochSec;
						try {
							epochSec = Long.parseLong(epochSecStr);
						} catch (NumberFormatException numberFormatException) {
							logger.info("NumberFormatException while updating IndicesSetAndMap " + numberFormatException.getMessage());
							continue;
						}
						// A trailing part of 1599955200 gives 1599955200000 ms, which becomes a
						// daily key, or a monthly key for INCIDENTINDEX.
						long epochMills = epochSec * 1000;
						String indexerDate = getIndexerDate(epochMills, 1);
						if (DAEUtils.IndexType.INCIDENTINDEX.equals(indexItr)) {
							indexerDate = getIndexerDate(epochMills, 2);
						}
	
						String indexPrefix = getIndexPrefix(logIndex, indexItr);
	
						if (allIndicesDateMapTemp.containsKey(indexPrefix)) {
							allIndicesDateMapTemp.get(indexPrefix).put(indexerDate, logIndex);
						} else {
							allIndicesDateMapTemp.put(indexPrefix, (Map<String, String>) DAEUtils.getObject(new HashMap<String, String>(), indexerDate, logIndex));
						}
					}
					// Runs once per type, so both shared maps hold the full rebuild only after the
					// last type.
					allIndicesSet.clear();
					allIndicesSet.putAll(allIndicesSetTemp);
					allIndicesDateMap.clear();
					allIndicesDateMap.putAll(allIndicesDateMapTemp);
					if(indexType != null && indexItr.equals(indexType)) {
						tempIndiceSet=newLogIndicesSet;
					}
				}
				logIndicesLastUpdateMills = System.currentTimeMillis();
			}
		}
		logger.info("Updating LogIndicesSetAndMap done");
		return tempIndiceSet;
	}
	
	/**
	 * Without the extended flag, the prefix runs up to the first underscore, so
	 * logs_1600000000_1599955200 gives logs_. With it, the prefix ends at the underscore after the
	 * third-from-last part: app_web_logs_1600000000_1599955200 gives app_web_logs_.
	 */
	private static String getIndexPrefix(String indexName, IndexType indexItr) {
		if(indexItr.useExtendedPrefixInDateMap()) {
			String[] splits = indexName.split("_");
			int lastIndexOfPrefix = indexName.indexOf("_",indexName.indexOf(splits[splits.length-3]));
			String indexPrefix = indexName.substring(0,indexName.indexOf("_",lastIndexOfPrefix)+1);
			return indexPrefix;
		}
		return indexName.substring(0,indexName.indexOf("_")+1);
	}
	
	/**
	 * Parses in the JVM default time zone; getIndexName uses it only under the class lock.
	 */
	public static final SimpleDateFormat SIMPLEST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Method to get date-wise index name to put the log entries
	 * @param timeFieldValue
	 */
	public static synchronized String getIndexName(Object timeFieldValue){
		return getIndexName(IndexType.LOGINDEX, null,timeFieldValue);
	}
	
	/**
	 * Long values are used directly; anything else goes through toString and Long.parseLong, so
	 * non-numeric input throws NumberFormatException. The cache is loaded only when the type has
	 * no set yet. Without a cached name for the prefix and date key, a new name is built from the
	 * current epoch seconds and the key day's start in epoch seconds. It is then stored in both
	 * caches so later calls for that key reuse it.
	 */
	public static synchronized String getIndexName(IndexType indexType, String extendedIndexPrefix, Object timeFieldValue) {
		
		if(indexType==null) {
			return null;
		}
		
		long epochTime = 0;
		if(timeFieldValue instanceof Long) {
			epochTime = (long)timeFieldValue;
		}else {
			epochTime = Long.parseLong(timeFieldValue.toString());
		}
		String indexerDate = getIndexerDate(epochTime,1);

		if( DAEUtils.IndexType.INCIDENTINDEX.equals(indexType)){
			indexerDate = getIndexerDate(epochTime,2);
		}
		
		HashSet<String> tempIndciesSet = allIndicesSet.get(indexType);
		if(tempIndciesSet == null) {
			updateLogIndicesSetAndMap(indexType);
		}
		String indexPrefix = indexType.defaultPrefix();
		if(extendedIndexPrefix!=null) {
			indexPrefix = extendedIndexPrefix;
		}
		String indexName = null;
		if(allIndicesDateMap.containsKey(indexPrefix)) {
			indexName=allIndicesDateMap.get(indexPrefix).get(indexerDate);
		}
		if(indexName == null) {
			long indexTime = 0;
			try {
				indexTime = SIMPLEST_DATE_FORMAT.parse(indexerDate).getTime();
			}catch (ParseException e2) {
				e2.printStackTrace();
				return null;
			}
			// Prefixes starting with logs_ are replaced by
			// DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION in the name, but the name is still
			// cached under indexPrefix.
			if(indexPrefix.startsWith("logs_")) {
				indexName = DAEUtils.DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION + System.currentTimeMillis() / 1000 + "_" + (indexTime / 1000);
			}else if(indexPrefix.startsWith("archive_")) {
				indexName = indexPrefix + System.currentTimeMillis() / 1000 + "_" + (indexTime / 1000);
			}else {
				indexName = indexPrefix + System.currentTimeMillis() / 1000 + "_" + (indexTime / 1000);
			}
			if(allIndicesSet.containsKey(indexType)) {
				allIndicesSet.get(indexType).add(indexName);
			}else {
				allIndicesSet.put(indexType,(HashSet<String>)DAEUtils.getObject(new HashSet<String>(), indexName, null));
			}
			if(allIndicesDateMap.containsKey(indexPrefix)) {
				allIndicesDateMap.get(indexPrefix).put(indexerDate, indexName);
			}else {
				allIndicesDateMap.put(indexPrefix,(Map<String,String>)DAEUtils.getObject(new HashMap<String,String>(), indexerDate, indexName));
			}
		}

		return indexName;
	}

	// interval 2 maps to the first day of the month, anything else to the day itself
	private static String getIndexerDate(long epochTime, int indexCreationInterval) {
		// Timestamp.toString renders the JVM default zone as yyyy-mm-dd hh:mm:ss.fffffffff, so the
		// first 10 characters are the day and the first 7 the year and month.
		String indexerDate = new Timestamp(epochTime).toString();
		switch (indexCreationInterval) {
			case 2:
				indexerDate = indexerDate.substring(0, 7) + "-01";
				break;

			default:
				indexerDate = indexerDate.substring(0, 10);
				break;
		}

		return indexerDate;
	}

	/**
	 * Returns true at once when already ready. Otherwise it tries the template update, warns only
	 * if the caller hasn't logged a failure yet, and stores the outcome in the flag.
	 */
	private static boolean updateReadyToIndex(boolean isExceptionPrinted) {
		if (!isReadyToIndex.get()) {
			boolean isTemplateUpdated = ElasticUtils.updateIndicesTemplate(isExceptionPrinted);
			if (isTemplateUpdated) {
				logger.info("Ready for indexing!");
			} else {
				if (!isExceptionPrinted) {
					logger.warning("Printing the Exception!");
					logger.warning("Not ready for indexing!");
				}
			}
			setIsReadyToIndex(isTemplateUpdated);
			return isTemplateUpdated;
		}
		return true;
	}
	
	/**
	 * The flag is first read without locking. When not ready, the retry loop holds the
	 * LogIndexer.class monitor, which the static synchronized methods share. Index-name lookups
	 * and other adds therefore wait until the template update succeeds, with retries every 3
	 * seconds. Any exception, an interrupt during the sleep included, is logged and the request is
	 * not queued.
	 */
	public static void addReqToBulkIndexer(DocWriteRequest req) {
		try {
			if(!isReadyToIndex.get()) {
				synchronized(LogIndexer.class) {
					boolean isExceptionPrinted = false;
					while (!isReadyToIndex.get()){
						if(!updateReadyToIndex(isExceptionPrinted)) {
							isExceptionPrinted = true;
							Thread.sleep(3000);
						}
					}
				}
			}
			bulkProcessor.add(req);
		}catch(Exception e) {
			logger.severe("Exception while processing addReqtoBulkIndexer "+e.getMessage());
		}
	}

	/**
	 * Add Log to Index
	 * @param indexName index to add to
	 * @param logSource source
	 * @return Document
	 */
	public static ESDocument indexRecord(String indexName, String logSource) {
		return indexRecord(indexName, "logs", null, logSource);
	}
	
	/**
	 * Add Log to Index
	 * @param indexName index to add to
	 * @param logSource source
	 * @param logId LogId
	 * @return Document
	 */
	public static ESDocument indexRecord(String indexName, String logSource, String logId) {
		return indexRecord(indexName, "logs", logId, logSource);
	}
	
	/**
	 * Add Log to Index
	 * @param indexName index to add to
	 * @param contentBuilder source
	 * @param logId LogId
	 * @return Document
	 */
	public static ESDocument indexRecord(String indexName, XContentBuilder contentBuilder,  String logId) {
		return indexRecord(indexName, "logs", logId, contentBuilder);
	}

	/**
	 * Picks the index from the TIME field (epoch millis) or the index keys of the record, and adds the record to it
	 * @param jsonObject
	 * @return Document
	 * @throws JSONException
	 */
	public static ESDocument indexRecord(JSONObject jsonObject) throws JSONException {

		// $in$ names the index outright; otherwise $eip$ gives an extended prefix whose type comes
		// from DAEUtils.getIndexType. $in$, $it$ and $id$ are removed from the source, while $eip$
		// stays in it.
		Object timeFieldValue =null;
		if(jsonObject.has("TIME")) {
			timeFieldValue = jsonObject.get("TIME");
		}else {
			timeFieldValue = System.currentTimeMillis();
		}

		String extendedIndexPrefix = null;
		String indexName = null;
		if(jsonObject.has("$in$")) {
			indexName = jsonObject.getString("$in$");
			jsonObject.remove("$in$");
		}else if(jsonObject.has("$eip$")) {
			extendedIndexPrefix = jsonObject.getString("$eip$");
			indexName = getIndexName(DAEUtils.getIndexType(extendedIndexPrefix),extendedIndexPrefix,timeFieldValue);
		}
		
		// This fallback also covers an $eip$ whose type is null, since getIndexName returns null
		// for a null type.
		if(indexName==null) {
			indexName = getIndexName(IndexType.LOGINDEX, null,timeFieldValue);
		}

		String indexType = null;
		if(jsonObject.has("$it$")){
			indexType = jsonObject.getString("$it$");
			jsonObject.remove("$it$");
		}else {
			indexType = "logs";
		}
		
		// With no $id$, the request carries a null id, which Elasticsearch replaces with a
		// generated one; the returned document keeps null.
		String logId = null;
		if(jsonObject.has("$id$")){
			logId = jsonObject.getString("$id$");
			jsonObject.remove("$id$");
		}

		return indexRecord(indexName,indexType, logId,jsonObject.toString());
	}

	
	public static void updateIndexedRecord(UpdateRequest req) {
		addReqToBulkIndexer(req);
	}

	/**
	 * The returned ESDocument describes the queued request; the write happens only when the bulk
	 * is sent, so it does not confirm success.
	 */
	private static ESDocument indexRecord(String indexName, String indexType, String logId, String logSource) {
		IndexRequest req = new IndexRequest(indexName, indexType, logId).source(logSource,XContentType.JSON);
		addReqToBulkIndexer(req);
		return new ESDocument(indexName, indexType, logId, logSource);
	}

	public static  ESDocument indexRecord(String indexName, String indexType, String logId, XContentBuilder contentBuilder) {
		IndexRequest req = new IndexRequest(indexName, indexType, logId).source(contentBuilder);
		addReqToBulkIndexer(req);
		return new ESDocument(indexName, indexType, logId, contentBuilder.toString());
	}
	
	/**
	 * Read-only record of what was queued; the private constructor means only LogIndexer creates
	 * one.
	 */
	public static class ESDocument{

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

		public String getLogId() {
			return logId;
		}
	}
}
