package com.zoho.za.dae.migration;

import com.zoho.za.dae.elastic.LogIndexer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene46.document.Document;
import org.apache.lucene46.index.DirectoryReader;
import org.apache.lucene46.index.IndexableField;
import org.apache.lucene46.store.Directory;
import org.apache.lucene46.store.FSDirectory;
import org.json.JSONException;
import org.json.JSONObject;

public class LuceneToStreamTask extends Thread {
	static Logger logger = Logger.getLogger(LuceneToStreamTask.class.getName());
	private String indexName = null;

	private DirectoryReader luceneIndexReader = null;
	private int currDocID = 0;
	private int sentDataCount = 0;

	private static long dataDelayLimit = 0;

	/**
	 * Opens the reader at construction. run closes it in its finally block, so the reader is
	 * closed only once the thread has been started and finishes.
	 */
	public LuceneToStreamTask(String indexName, File indexDirectory) throws Exception {
		super(indexName);
		Directory directory = FSDirectory.open(indexDirectory);
		this.indexName = indexName;
		luceneIndexReader = DirectoryReader.open(directory);
	}

	//flags for if the index is batchindex or single log index
	//so, type is differentiated and batch docs are processed.
	private boolean isBatchIndex = false;
	public void setIsBatchIndex(boolean isBatchIndex){
		logger.info("isBatchIndex:"+isBatchIndex);
		this.isBatchIndex =  isBatchIndex;
	}
	public boolean getIsBatchIndex(){
		return isBatchIndex;
	}

	//holds the lucene docs count
	private int totalDocsCount = 0;
	//returns the lucene docs count from index,which is got through maxDoc() 
	public int getTotalDocsCount() {
		return totalDocsCount;
	}
	//returns the completed docs  processed
	public int getCompletedDocsCount() {
		// This is the id of the next document to read, which equals the number of documents
		// already handled.
		return currDocID;
	}

	public int getSentDataCount() {
		//data[logs] count  converted from lucene docs, which shall be also converted with data[logs] from batch docs
		return sentDataCount;
	}
	private boolean sentSuccessful = false;
	public boolean isSentSuccessful() {
		return sentSuccessful;
	}

	private static long totalLogsSent = 0;
	public static long getTotalLogsSent() {
		return totalLogsSent;
	}
	private static long allIndicesDocsCount = 0;
	public static long getAllIndicesDocsCount() {
		return allIndicesDocsCount;
	}

	private long startTime = 0;
	//for tracking the batch docs count by host, that could not be processed and that were sent
	//not-sent - no field names known for the type
	//sent - processed and sent
	private static Map<String,Long> allNotSentHostVsDocCount = new HashMap<>();
	/**
	 * Static totals collect counts from every index. They are merged from the per-task maps only
	 * after a batch index finishes without interruption.
	 */
	private static Map<String,Long> allSentHostVsDocCount = new HashMap<>();
	private Map<String,Long> currNotSentHostVsDocCount;
	private Map<String,Long> currSentHostVsDocCount;
	private void incrementNotSentHost(String hostId){
		if(currNotSentHostVsDocCount == null){
			currNotSentHostVsDocCount = new HashMap<>();
		}
		long count = 1;
		// Null types are counted under "undefined". incrementSentHost needs no such case because
		// processForBatchDoc throws when both IDs are null.
		if(hostId == null)hostId = "undefined";
		if(currNotSentHostVsDocCount.containsKey(hostId)){
			count = count + currNotSentHostVsDocCount.get(hostId);
		}
		currNotSentHostVsDocCount.put(hostId, count);
	}
	private void incrementSentHost(String hostId){
		if(currSentHostVsDocCount == null){
			currSentHostVsDocCount = new HashMap<>();
		}
		long count = 1;
		if(currSentHostVsDocCount.containsKey(hostId)){
			count = count + currSentHostVsDocCount.get(hostId);
		}
		currSentHostVsDocCount.put(hostId, count);		
	}

	private void updateHostsCountToAll(){
		if(currNotSentHostVsDocCount != null){
			//not-sent count holds the couldn't sent count
			Set<String> hosts = currNotSentHostVsDocCount.keySet();
			for(String hostId : hosts){
				long count = currNotSentHostVsDocCount.get(hostId);
				if(allNotSentHostVsDocCount.containsKey(hostId)){
					count += allNotSentHostVsDocCount.get(hostId);
				}
				allNotSentHostVsDocCount.put(hostId, count);
			}
		}
		if(currSentHostVsDocCount != null){
			//sent holds sent count
			Set<String> hosts = currSentHostVsDocCount.keySet();
			for(String hostId : hosts){
				long count = currSentHostVsDocCount.get(hostId);
				if(allSentHostVsDocCount.containsKey(hostId)){
					count += allSentHostVsDocCount.get(hostId);
				}
				allSentHostVsDocCount.put(hostId, count);
			}
		}
		logger.info("current index's docs not-sent:"+currNotSentHostVsDocCount);
		logger.info("current index's docs sent:"+currSentHostVsDocCount);
	}

	//based on the flag of isBatchIndex, the docs are split to individual logs and set the $id$ value 
	//and push the individual doc logs to ElasticSearch host  through LogIndexer.indexRecord(data);
	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		Document currDoc = null;
		try {
			//getting documents count , through lucene reader
			totalDocsCount = luceneIndexReader.maxDoc();
			currDocID = 0;

			while (currDocID < totalDocsCount && (!isInterrupted())) {
				HashMap<String, String> logMap = new HashMap<>();
				//getting the documents details from doc using readers 
				currDoc = luceneIndexReader.document(currDocID);

				if(currDoc != null){
					List<IndexableField> fields = currDoc.getFields();
					for (IndexableField field : fields) {
						String fieldName = field.name();
						// Document.get returns the first value stored under a name, so a repeated
						// field contributes only its first value.
						String fieldValue = currDoc.get(fieldName);
						logMap.put(fieldName, fieldValue);
					}	
					List<JSONObject> logs = null;
					if(isBatchIndex){
						//type is taken from the HOSTID key, and if not found from the FORMATID key
						String type = logMap.get("HOSTID") != null ? logMap.get("HOSTID") : logMap.get("FORMATID");
						logs = LuceneToESManager.processForBatchDoc(logMap);
						if(logs == null){
							incrementNotSentHost(type);
							currDocID ++;
							// Documents whose type has no known field names are skipped and
							// counted as not sent.
							continue;
						}else{
							incrementSentHost(type);
						}
					}else {
						//just adds up the single doc after pre processing it to 1 len array for unifing with batchIndex.
						logs = new ArrayList<>(1);
						logs.add(new JSONObject(logMap));
					}
					for (int i=0; i < logs.size(); i++) {	
						String logId;
						if(!isBatchIndex){
							logId = currDocID +"";
						}else{
							//for batch docs, each log's id is the doc id followed by the log's position in the doc
							logId = currDocID +"_"+i;
						}

						JSONObject data = logs.get(i);
						//if the UUID is found in the logs, then override the lucene logId by setting it to the data
						Object uuid = data.remove("UUID");
						if(uuid != null){
							logId = uuid.toString();
						}
						//setting indexname parameter to data and sending data from docs to elastic search host
						data.put("$in$", indexName);
						data.put("$id$", logId);
						LogIndexer.indexRecord(data);
						sentDataCount++;

						// The counter is static, so the pause comes after every 100000 logs across
						// all indices, not per index.
						if ((++dataDelayLimit) == 100000) {
							try {
								dataDelayLimit = 0;
								long sleepDelay = LuceneToESManager.getESMigDelay();
								Thread.sleep(sleepDelay);
							} catch (InterruptedException e) {
								logger.log(Level.SEVERE, "Thread Exception while schedule log data in LuceneToESSender", e);
							} 
						}
					}  
				} 
				currDocID ++;
			}

			//for notifying the lucene migration is successful
			if (isInterrupted()) {
				logger.warning("Thread interrupted.");
			} else {
				sentSuccessful = true;
				long endTime = System.currentTimeMillis();

				double timeInSec = (endTime - startTime)/1000;
				logger.info("sent:" + sentDataCount + " logs from docs count:" + getTotalDocsCount() + " completed in " + timeInSec + " seconds");
				//set the sent and not-sent count by host for each lucene index
				if(isBatchIndex){
					updateHostsCountToAll();
				}
				// Static totals grow only for indices sent completely.
				totalLogsSent += sentDataCount;
				allIndicesDocsCount += totalDocsCount;
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "JSONException while sending log data in LuceneToESSender", e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException while sending log data in LuceneToESSender", e);
		} finally {
			//close the index connection
			try {
				luceneIndexReader.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "exception while closing the index", e);
			}
		}
	}
}
