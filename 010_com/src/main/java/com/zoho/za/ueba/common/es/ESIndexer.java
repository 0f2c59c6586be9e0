/*
 * Wraps Elasticsearch operations: creating, deleting and listing indices, existence and
 * cluster-health checks, templates, settings, update/delete by query, single-document fetches, and
 * queued document writes. Most administrative operations have a plain entry and a WithRetry entry.
 * Both call one private worker with a retry count of zero, and on an exception the worker calls
 * itself again with a client from ESUtil for that attempt, closing that client once the nested
 * call returns. Document writes go to a BulkProcessor: static methods share one processor built
 * when the class loads, while each instance owns a processor and a BulkProcessorListener whose
 * counters let waitForCompletion block until every sent batch has come back. Document and Mapping
 * build the request source and the field-mapping JSON.
 */
package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.JSONObject;

/**
 * Instances hold a private processor/listener pair for callers that need outcome counts; the
 * static bulk methods share staticBulkProcessor, whose listener only logs.
 */
public class ESIndexer {

	/**
	 * Built in the constructor with the same thresholds as the static processor, and reports every
	 * batch to listener.
	 */
	private BulkProcessor bulkProcessor;
	private BulkProcessorListener listener;
	/**
	 * Assigned only by initBulkProcessor from the static initializer; indexDocumentBulk,
	 * updateDocumentBulk, deleteDocumentBulk, flushBulkProcessor and closeBulkProcessor all act on
	 * it.
	 */
	private static BulkProcessor staticBulkProcessor = null;
	
	private static final Logger LOGGER = LogWriter.ES;
	
	/**
	 * Codes rise with health (RED 0, YELLOW 1, GREEN 2), so callers can compare them numerically;
	 * only RED is public.
	 */
	public static final int HEALTH_STATUS_RED = 0;
	private static final int HEALTH_STATUS_YELLOW = 1;
	private static final int HEALTH_STATUS_GREEN = 2;
	
	static{
		initBulkProcessor();
	}
	
	/**
	 * Retries only when ESUtil classes the exception as retryable.
	 */
	public static void createIndex(String indexName, JSONObject settingsJson){
		createIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName, settingsJson);
	}
	/**
	 * Retries on any exception, still capped at three retries.
	 */
	public static void createIndexWithRetry(String indexName, JSONObject settingsJson){
		createIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName, settingsJson);
	}
	/**
	 * Retry trace: attempt at count 0 fails, count becomes 1, a client comes from
	 * getRestHighLevelClientForRetry(1, flag) and the method recurses; a failure at count 3 fails
	 * the guard and is only logged, so there are at most four attempts. Exceptions never reach the
	 * caller, so a failed create is visible only in the log.
	 */
	private static void createIndex(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, JSONObject settingsJson){
		try {
			LOGGER.info("Creating index - "+ indexName);
			CreateIndexRequest request = new CreateIndexRequest(indexName);
			Settings settings = Settings.EMPTY;
			// With null settings the index gets Settings.EMPTY; only the numberOfShards and
			// numberOfReplicas keys are read, and a non-integer value throws into the catch below,
			// where it may be retried.
			if(settingsJson != null) {
				Settings.Builder builder = Settings.builder();
				if(settingsJson.has("numberOfShards")) {
					builder.put("index.number_of_shards", settingsJson.getInt("numberOfShards"));
				}
				if(settingsJson.has("numberOfReplicas")) {
					builder.put("index.number_of_replicas", settingsJson.getInt("numberOfReplicas"));
				}
				settings = builder.build();
			}
			request.settings(settings);
			restHighLevelClient.indices().create(request);
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.createIndex: indexName: "+indexName+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying createIndex "+indexName);
				createIndex(restHighLevelClient, alwaysRetry, retriedCount, indexName, settingsJson);
				// Closes only the client made for this retry, after the nested call (which may
				// itself have retried and closed its own) has returned; the client passed in at
				// count 0 is not closed here.
				ESUtil.closeClient(restHighLevelClient);
			}
			else {
				LOGGER.severe("Exception in ESIndexer.createIndex: IndexName: "+indexName+" Stacktrace:\n"+LogWriter.getStackTrace(e));
			}
			
		}
	}
	
	public static void deleteIndex(String indexName){
		deleteIndex(ESUtil.getRestHighLevelClient(), false, 0, indexName);
	}
	public static void deleteIndexWithRetry(String indexName){
		deleteIndex(ESUtil.getRestHighLevelClient(), true, 0, indexName);
	}
	/**
	 * Same bounded retry scheme as createIndex; a delete that still fails after retries is only
	 * logged.
	 */
	private static void deleteIndex(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName){
		try {
			LOGGER.info("Deleting index - "+ indexName);
			DeleteIndexRequest request = new DeleteIndexRequest(indexName);
			restHighLevelClient.indices().delete(request);
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.deleteIndex: indexName: "+indexName+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying deleteIndex "+indexName);
				deleteIndex(restHighLevelClient, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restHighLevelClient);
			}
			else {
				LOGGER.severe("Exception in ESIndexer.deleteIndex: "+LogWriter.getStackTrace(e));
			}
			
		}
	}
	/**
	 * No retry: returns as soon as the request is sent, and the outcome is reported only through
	 * the listener's log lines, with failures logged at INFO.
	 */
	public static void deleteIndexAsync(String indexName) {
		try {
			DeleteIndexRequest request = new DeleteIndexRequest(indexName);

			ActionListener<DeleteIndexResponse> listener = new ActionListener<DeleteIndexResponse>() {
				@Override
				public void onResponse(DeleteIndexResponse deleteIndexResponse) {
							LOGGER.info("Deleted index "+indexName);				
				}
				@Override
				public void onFailure(Exception e) {
					LOGGER.info("Failed to delete index: "+indexName+" Exception: "+LogWriter.getStackTrace(e));
				}
			};

			ESUtil.getRestHighLevelClient().indices().deleteAsync(request,listener);

		} catch (Exception e) {
			LOGGER.severe("Exception in ESIndexer.deleteIndexAsync: "+LogWriter.getStackTrace(e));
		}
	}
	
	public static Set<String> getIndicesSet(String indexPrefix) {
		return getIndicesSet(ESUtil.getRestClient(), false, 0, indexPrefix);
	}
	public static Set<String> getIndicesSetWithRetry(String indexPrefix) {
		return getIndicesSet(ESUtil.getRestClient(), true, 0, indexPrefix);
	}
	/**
	 * Lists every index via GET /_all, whose top-level keys are index names, and keeps those
	 * starting with indexPrefix. An empty prefix keeps all names, no match gives an empty set, and
	 * exhausted retries give null, so callers must handle both.
	 */
	public static Set<String> getIndicesSet(RestClient restClient, boolean alwaysRetry, int retriedCount, String indexPrefix){
		HashSet<String> resultSet = new HashSet<>();
		try {
			Response response = restClient.performRequest("GET", "/_all");
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			Iterator keys = responseObject.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				// Case-sensitive match: prefix "logs-" keeps "logs-1" but not "Logs-1".
				if(key.startsWith(indexPrefix)) {
					resultSet.add(key);
				}
			}
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.getIndicesSet: IndexPrefix: "+indexPrefix+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getIndicesSet for indexPrefix "+ indexPrefix);
				Set<String> returnValue = getIndicesSet(restClient, alwaysRetry, retriedCount, indexPrefix);
				ESUtil.closeClient(restClient);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.getIndicesSet: "+LogWriter.getStackTrace(e));
				return null;
			}
		}
		return resultSet;
	}
	
	/**
	 * Uses the default client and retries only for exceptions ESUtil deems retryable.
	 */
	public static boolean indexExits(String indexName) {
		return indexExits(ESUtil.getRestClient(), false, 0, indexName);
	}
	public static boolean indexExitsWithRetry(String indexName) {
		return indexExits(ESUtil.getRestClient(), true, 0, indexName);
	}
	/**
	 * Sends HEAD for the index; a 200 gives true, any other status returned without an exception
	 * gives false, and an exception that outlives the retries also gives false, so a failed check
	 * looks like a missing index.
	 */
	private static boolean indexExits(RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName){
		try {
			Response response = restClient.performRequest("HEAD", indexName);
			if(response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.indexExits: indexName: "+indexName+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying indexExits "+indexName);
				boolean returnValue = indexExits(restClient, alwaysRetry, retriedCount, indexName);
				ESUtil.closeClient(restClient);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.indexExits: "+LogWriter.getStackTrace(e));
				return false;
			}
		}
		return true;
	}
	
	public static int checkIndicesHealth(String[] indices){
		return checkIndicesHealth(ESUtil.getRestClient(), false, 0, indices);
	}
	public static int checkIndicesHealthWithRetry(String[] indices){
		return checkIndicesHealth(ESUtil.getRestClient(), true, 0, indices);
	}
	/**
	 * Keeps only the indices that exist, then asks the cluster for their health, waiting up to 60
	 * * retriedCount + 60 seconds for yellow (60s, 120s, 180s, 240s over the four attempts). A
	 * timeout, a red status, an unknown status, or exhausted retries all give RED.
	 */
	private static int checkIndicesHealth(RestClient restClient, boolean alwaysRetry, int retriedCount, String[] indices){
		try {
			StringBuilder indicesString = new StringBuilder();
			for(String index: indices) {
				// Existence checks go through the public wrappers with their own default clients,
				// not through restClient; with alwaysRetry each check runs its own retries too.
				if(alwaysRetry ? indexExitsWithRetry(index) : indexExits(index)) {
					indicesString.append(",").append(index);
				}
			}
			// Empty when no given index exists, including an empty array, so RED is returned
			// without a cluster call.
			if(indicesString.toString().equalsIgnoreCase("")) {
				return HEALTH_STATUS_RED;
			}
			// Every name was appended after a comma, so substring(1) drops only the leading one:
			// for ["a","b"] where only b exists, ",b" becomes "b".
			Response response = restClient.performRequest("GET", "/_cluster/health/"+indicesString.toString().substring(1, indicesString.length())+"?wait_for_status=yellow&timeout="+(60 * retriedCount + 60)+"s");
			JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			// timed_out true means yellow was not reached within the timeout, which is reported as
			// RED whatever status came back.
			if(responseObject.getBoolean("timed_out")){
				return HEALTH_STATUS_RED;
			}
			else if(responseObject.getString("status").equalsIgnoreCase("red")){
				return HEALTH_STATUS_RED;
			}
			else if(responseObject.getString("status").equalsIgnoreCase("yellow")){
				return HEALTH_STATUS_YELLOW;
			}
			else if(responseObject.getString("status").equalsIgnoreCase("green")){
				return HEALTH_STATUS_GREEN;
			}
		} catch(Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.checkIndicesHealth: indices:  "+ Arrays.toString(indices) +" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying checkIndicesHealth "+ Arrays.toString(indices));
				int returnValue = checkIndicesHealth(restClient, alwaysRetry, retriedCount, indices); 
				ESUtil.closeClient(restClient);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.checkIndicesHealth indices: "+ Arrays.toString(indices) +"Exception: "+e);
				return HEALTH_STATUS_RED;
			}
			
		}
		return HEALTH_STATUS_RED;
	}
	
	public static void indexTemplate(String templateName, JSONObject template){
		indexTemplate(ESUtil.getRestClient(), false, 0, templateName, template);
	}
	public static void indexTemplateWithRetry(String templateName, JSONObject template){
		indexTemplate(ESUtil.getRestClient(), true, 0, templateName, template);
	}
	/**
	 * PUTs the JSON template as-is to /_template/{templateName}. The response is not inspected,
	 * and success is logged once performRequest returns.
	 */
	public static void indexTemplate(RestClient restClient, boolean alwaysRetry, int retriedCount, String templateName, JSONObject template){
		try {
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(template.toString(), ContentType.APPLICATION_JSON);
			restClient.performRequest("PUT", "/_template/"+templateName, params, entity);
			LOGGER.info("Indexed template - "+ templateName);
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.indexTemplate: templateName: "+templateName+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying indexTemplate "+templateName);
				indexTemplate(restClient, alwaysRetry, retriedCount, templateName, template);
				ESUtil.closeClient(restClient);
			}
			else {
				LOGGER.severe("Exception in ESIndexer.indexTemplate templateName: "+templateName+"Exception stacktrace: "+e);
			}
		}
	}
	
	public static boolean updateByQuery(String indices, JSONObject query, JSONObject script){
		return updateByQuery(ESUtil.getRestClient(), indices, query, script, false, 0);
	}
	public static boolean updateByQueryWithRetry(String indices, JSONObject query, JSONObject script){
		return updateByQuery(ESUtil.getRestClient(), indices, query, script, true, 0);
	}
	/**
	 * POSTs {"query":...,"script":...} to {indices}/_update_by_query with conflicts=proceed; true
	 * only for status 200, false for any other returned status or for exceptions that outlive the
	 * retries.
	 */
	public static boolean updateByQuery(RestClient restClient, String indices, JSONObject query, JSONObject script, boolean alwaysRetry, int retriedCount){
		try {
			Map<String, String> params = Collections.emptyMap();
			JSONObject requestBody = new JSONObject().put("query", query).put("script", script);
			HttpEntity entity = new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
			// indices goes straight into the path, so a comma-separated list such as "a,b" targets
			// several indices in one call.
			Response response = restClient.performRequest("POST", indices+"/_update_by_query?conflicts=proceed", params, entity);
			if(response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.updateByQuery: Query: "+query+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying updateByQuery "+query);
				boolean returnValue = updateByQuery(restClient, indices, query, script, alwaysRetry, retriedCount);
				ESUtil.closeClient(restClient);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.updateByQuery Query: "+query+"Exception stacktrace: "+e);
				return false;
			}
		}
		return true;
	}
	
	public static boolean deleteByQuery(String indices, JSONObject query){
		return deleteByQuery(ESUtil.getRestClient(), indices, query, false, 0);
	}
	public static boolean deleteByQueryWithRetry(String indices, JSONObject query){
		return deleteByQuery(ESUtil.getRestClient(), indices, query, true, 0);
	}
	/**
	 * Same flow as updateByQuery but with only a query in the body, and without the
	 * conflicts=proceed parameter.
	 */
	public static boolean deleteByQuery(RestClient restClient, String indices, JSONObject query, boolean alwaysRetry, int retriedCount){
			try {
			Map<String, String> params = Collections.emptyMap();
			JSONObject requestBody = new JSONObject().put("query", query);
			HttpEntity entity = new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
			Response response = restClient.performRequest("POST", indices+"/_delete_by_query", params, entity);
			if(response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.deleteByQuery: Query: "+query+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying deleteByQuery "+query);
				boolean returnValue = deleteByQuery(restClient, indices, query, alwaysRetry, retriedCount);
				ESUtil.closeClient(restClient);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.deleteByQuery Query: "+query+"Exception stacktrace: "+e);
				return false;
			}
		}
		return true;
	}
	
	public static GetResponse getResponse(String indexName, String type, String documentId, String[] includes, String[] excludes){
		return getResponse(ESUtil.getRestHighLevelClient(), false, 0, indexName, type, documentId, includes, excludes);
	}
	public static GetResponse getResponseWithRetry(String indexName, String type, String documentId, String[] includes, String[] excludes){
		return getResponse(ESUtil.getRestHighLevelClient(), true, 0, indexName, type, documentId, includes, excludes);
	}
	/**
	 * Returns the raw GetResponse, or null when exceptions outlive the retries; a missing document
	 * is reported inside the response rather than by null.
	 */
	private static GetResponse getResponse(RestHighLevelClient restHighLevelClient, boolean alwaysRetry, int retriedCount, String indexName, String type, String documentId, String[] includes, String[] excludes){
		try {
			GetRequest request = new GetRequest(indexName, type, documentId);
			
			// Source filtering is set only when at least one list is given; with both null the
			// request keeps its default source handling.
			if(includes != null || excludes != null) {
				request.fetchSourceContext(new FetchSourceContext(true, includes, excludes));
			}
			return restHighLevelClient.get(request);
			
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.getResponse: indexName: "+ indexName+" type: "+type + " documentId: "+documentId + " includes: "+ Arrays.toString(includes) + " excludes: "+ Arrays.toString(excludes) +" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying getResponse: indexName: "+indexName+ " type: "+type+ " documentId: "+documentId+" includes: "+Arrays.toString(includes)+" excludes: "+Arrays.toString(excludes));
				GetResponse returnValue = getResponse(restHighLevelClient, alwaysRetry, retriedCount, indexName, type, documentId, includes, excludes);
				ESUtil.closeClient(restHighLevelClient);
				return returnValue;
			}
			else {
				LOGGER.severe("Exception in ESIndexer.getResponse: indexName: "+indexName+ " type: "+type+ " documentId: "+documentId+" includes: "+Arrays.toString(includes)+" excludes: "+Arrays.toString(excludes)+" Stacktrace:\n"+LogWriter.getStackTrace(e));
			}
			
		}
		return null;
	}
	
	public static void updateSettings(String indexName, JSONObject settings){
		updateSettings(ESUtil.getRestClient(), false, 0, indexName, settings);
	}
	public static void updateSettingsWithRetry(String indexName, JSONObject settings){
		updateSettings(ESUtil.getRestClient(), true, 0, indexName, settings);
	}
	/**
	 * Checks existence on the same client with retries off; a missing index is logged and skipped
	 * without error. Because indexExits catches its own exceptions and returns false, a connection
	 * failure there is logged as a missing index and does not trigger the retry below.
	 */
	private static void updateSettings(RestClient restClient, boolean alwaysRetry, int retriedCount, String indexName, JSONObject settings){
		try {
		    if (ESIndexer.indexExits(restClient, false, 0, indexName)) {
			Map<String, String> params = Collections.emptyMap();
			HttpEntity entity = new NStringEntity(settings.toString(), ContentType.APPLICATION_JSON);
			// The settings JSON is sent unchanged as the body of PUT /{indexName}/_settings/.
			restClient.performRequest("PUT", "/"+indexName+"/_settings/", params, entity);
			LOGGER.info("Updated settings for index - " + indexName);
		    } else {
		        // {0} is filled with indexName by Logger.log's parameter form.
		        LOGGER.log(Level.INFO, "Updated settings for index, No such index : {0}", indexName);
		    }
			
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if((isRetryableException || alwaysRetry) && retriedCount < 3) {
				LOGGER.severe("Retryable Exception in ESIndexer.updateSettings: indexName: "+indexName+" Exception: "+e+" isRetryableException: "+isRetryableException);
				retriedCount++;
				restClient = ESUtil.getRestClientForRetry(retriedCount, isRetryableException);
				LOGGER.severe("Retrying updateSettings: indexName: "+indexName);
				updateSettings(restClient, alwaysRetry, retriedCount, indexName, settings);
				ESUtil.closeClient(restClient);
			}
			else {
				LOGGER.severe("Exception in ESIndexer.updateSettings: indexName: "+ indexName +" Exception:\n"+LogWriter.getStackTrace(e));
			}
			
		}
	}

	/**
	 * Accumulates field definitions into one properties object; toString wraps it as
	 * {"properties":{...}} for use as a mapping body.
	 */
	public static class Mapping {
		private JSONObject properties;
		
		public Mapping(){
			properties = new JSONObject();
		}
		
		/**
		 * Builds {"type": fieldType} plus any merged parameters, nested properties and
		 * multi-fields, and stores it under fieldName, replacing an earlier field of the same
		 * name. Example: addField("host","text",null,null,new
		 * Mapping().addField("raw","keyword",null,null,null)) yields
		 * "host":{"type":"text","fields":{"raw":{"type":"keyword"}}}. Returns this even after a
		 * logged error, so chaining continues.
		 */
		public Mapping addField(String fieldName, String fieldType, JSONObject mappingParameters, Mapping nestedFieldMapping, Mapping multiFields) {
			try {
				JSONObject fieldObject = new JSONObject().put("type", fieldType);
				if(mappingParameters != null) {
					fieldObject = JSONUtil.merge(fieldObject, mappingParameters);
				}
				if(nestedFieldMapping != null) {
					fieldObject.put("properties", nestedFieldMapping.properties);
				}
				if(multiFields != null) {
					fieldObject.put("fields", multiFields.properties);
				}
				properties.put(fieldName, fieldObject);
			}
			catch(Exception e) {
				LOGGER.severe("Exception in ESIndexer.Mapping.addField: "+LogWriter.getStackTrace(e));
			}
			return this;
		}
		
		@Override
		public String toString(){
			try {
				return new JSONObject().put("properties", properties).toString();
			}
			catch(Exception e) {
				LOGGER.severe("Exception in ESIndexer.Mapping.toString: "+LogWriter.getStackTrace(e));
				return "";
			}
		}
	}

	/**
	 * Request parameters read directly by the static request builders below. An empty documentId
	 * (the default) makes getIndexRequest omit the id.
	 */
	public static class Document {
		private String indexName;
		private String type;
		private String documentId = "";
		private XContentBuilder source = null;
		private JSONObject optionalArguments = null;
		
		public Document(String indexName, String type) {
			this.indexName = indexName;
			this.type = type;
		}
		public Document(String indexName, String type, String documentId) {
			this.indexName = indexName;
			this.type = type;
			this.documentId = documentId;
		}
		
		/**
		 * Copies each key of src into a JSON XContentBuilder; String[] values become JSON arrays
		 * element by element, and every other value goes through field(key, value). Errors are
		 * logged and the document is still returned for chaining.
		 */
		public Document setSource(JSONObject src) {
			try {
				source = XContentFactory.jsonBuilder().startObject();
				Iterator<String> keysItr = src.keys();
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					Object value = src.get(key);
					// A String[] put directly into a JSONObject stays a Java array, which is why
					// it gets its own branch here.
					if(value instanceof String[]) {
						String[] array = (String[]) value;
						source = source.startArray(key);
						for(String str : array) {
						    source = source.value(str);
						}
						source = source.endArray();
					}
					else {
						source = source.field(key, value);
					}
				}
				source = source.endObject();
			} catch(Exception e) {
				LogWriter.ES.severe(LogWriter.getStackTrace(e));
			}
			return this;
		}
		/**
		 * Writes the whole map as one JSON object through XContentBuilder.map.
		 */
		public Document setSource(Map<String,Object> src) {
			try {
				source = XContentFactory.jsonBuilder();
				source = source.map(src);
			} catch(Exception e) {
				LogWriter.ES.severe(LogWriter.getStackTrace(e));
			}
			return this;
		}
		
		/**
		 * Only the "version" key is read, by getIndexRequest.
		 */
		public Document setOptionalArguments(JSONObject optionalArguments){
			this.optionalArguments = optionalArguments;
				return this;
		}
	}
	
	// Static Methods
	private static void initBulkProcessor() {
			// The listener here only logs, so static bulk callers learn nothing about outcomes
			// except through the log. A batch is sent at 500 actions, 64 MB or every 30 seconds,
			// whichever comes first; concurrentRequests 0 means no batch runs concurrently with
			// adds, and rejected batches are retried up to three times, one second apart.
			LOGGER.info("Initializing static bulk processor...");
			BulkProcessor.Listener listener = new BulkProcessor.Listener() {
			
				@Override
				public void beforeBulk(long executionId, BulkRequest bulkRequest) {
					LOGGER.info("Executing bulk [" + executionId + "] with " + bulkRequest.numberOfActions() + " requests.");
				}
			
				@Override
				public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
					// Logs each failed item's message; successful items in a partly failed batch
					// only log "Not failed".
					if (bulkResponse.hasFailures()) {
						LOGGER.severe("Bulk [" + executionId + "] executed with failures.");
						BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
						for(BulkItemResponse bulkItemResponse:bulkItemResponses){
							if(bulkItemResponse.isFailed()){
								LOGGER.severe(bulkItemResponse.getFailureMessage());
							}
							else{
								LOGGER.info("Not failed");
							}
						}
					} else {
						LOGGER.info("Bulk [" + executionId + "] completed in " + bulkResponse.getTook().getMillis() + " milliseconds");
					}
				}	            
				@Override
				public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
					LOGGER.severe("Failed to executeWithRetry bulk [" + executionId + "]. Error: " + throwable.getMessage());
				}
			};
			
			RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClient();
			staticBulkProcessor = BulkProcessor.builder(restHighLevelClient::bulkAsync, listener)
	            .setBulkActions(500)
	            .setBulkSize(new ByteSizeValue(64, ByteSizeUnit.MB))
	            .setConcurrentRequests(0)
	            .setFlushInterval(TimeValue.timeValueSeconds(30))
	            .setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueSeconds(1L), 3))
	            .build();
		}
	
		/**
		 * Nothing rebuilds staticBulkProcessor, so after this call every static bulk method adds
		 * to a closed processor for the rest of the class's lifetime.
		 */
		public static void closeBulkProcessor() {
			LOGGER.info("Closing bulk processor...");
			staticBulkProcessor.close();
		}
		/**
		 * Sends queued static requests now instead of waiting for a size, count or time threshold.
		 */
		public static void flushBulkProcessor() {
			staticBulkProcessor.flush();
		}
	
		/**
		 * An empty documentId selects the constructor without an id. A "version" value in
		 * optionalArguments is applied to the request. Any exception, such as a non-numeric
		 * version, is logged and yields null, which callers skip.
		 */
		private static IndexRequest getIndexRequest(Document document) {
			LOGGER.finest("In getIndexRequest");
			try {
				IndexRequest indexRequest = document.documentId.equals("") ? new IndexRequest(document.indexName, document.type) : new IndexRequest(document.indexName, document.type, document.documentId);
				indexRequest.source(document.source);
				if(document.optionalArguments != null) { 
					JSONObject optionalArguments = document.optionalArguments;
					if(optionalArguments.has("version")) {
						indexRequest.version(optionalArguments.getLong("version"));
					}
				}
				return indexRequest;
			} catch (Exception e) {
				LOGGER.severe("Exception in ESIndexer.getIndexRequest: "+LogWriter.getStackTrace(e));
				return null;
			}
		}
		/**
		 * Only this static add is synchronized on the class; the static update and delete adds are
		 * not.
		 */
		public static synchronized void indexDocumentBulk(Document document) {
			LOGGER.info("In indexdocumentBulk");
			IndexRequest request = getIndexRequest(document);
			if(request != null) {
				staticBulkProcessor.add(request);
			}
		}
	
		/**
		 * Builds a partial-document update of the given id from the document's source; on failure
		 * the error is logged and null is returned.
		 */
		private static UpdateRequest getUpdateRequest(Document document) {
			try {
				return new UpdateRequest(document.indexName, document.type, document.documentId)
					.doc(document.source);
			} catch(Exception e) {
				LOGGER.severe("Exception in ESIndexer.getUpdateRequest: "+LogWriter.getStackTrace(e));
				return null;
			}
		}
		public static void updateDocumentBulk(Document document) {
			UpdateRequest request = getUpdateRequest(document);
			if(request != null) {
				staticBulkProcessor.add(request);
			}
		} 
		/**
		 * Sends the update immediately on the default client, bypassing the bulk queue. True only
		 * when the result is "updated"; any other result, such as a no-op when detectNoop is on
		 * and nothing changed, and any exception give false.
		 */
		public static boolean updateDocumentInstant(Document document, boolean detectNoop){
			UpdateRequest request = getUpdateRequest(document);
			try {
				if(request == null) {
					return false;
				}
				request.detectNoop(detectNoop);
				UpdateResponse response = ESUtil.getRestHighLevelClient().update(request);
				return response.getResult().getLowercase().equals("updated");
			} catch(Exception e) {
				LogWriter.ES.severe(LogWriter.getStackTrace(e));
				return false;
			}
		}
	
		private static DeleteRequest getDeleteRequest(Document document) {
			// Unlike the other builders this one is not wrapped in a try, so its callers add the
			// request without a null check.
			return new DeleteRequest(document.indexName, document.type, document.documentId);
		}
		public static void deleteDocumentBulk(Document document) {
			DeleteRequest request = getDeleteRequest(document);
			staticBulkProcessor.add(request);
		}
	
	// Constructors
		public ESIndexer(String listenerName) {
			// listenerName only labels this instance's log lines. The processor uses the same
			// thresholds and backoff as the static one but reports to this instance's listener.
			listener = new BulkProcessorListener(listenerName);
			RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClient();
			bulkProcessor = BulkProcessor.builder(restHighLevelClient::bulkAsync, listener)
					.setBulkActions(500)
					.setBulkSize(new ByteSizeValue(64, ByteSizeUnit.MB))
					.setConcurrentRequests(0)
					.setFlushInterval(TimeValue.timeValueSeconds(30))
					.setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueSeconds(1L), 3))
					.build();
		}
	
	/**
	 * Gives callers the listener so they can read counters directly.
	 */
	public BulkProcessorListener getListener() {
		return this.listener;
	}
	// Methods
	public void indexDocument(Document document){
		// A document whose request could not be built is skipped; the cause is only in the log.
		IndexRequest request = getIndexRequest(document);
		if(request != null) {
			bulkProcessor.add(request);
		}
	}
	public void deleteDocument(Document document) {
		DeleteRequest request = getDeleteRequest(document);
		bulkProcessor.add(request);
	}
	
	public void updateDocument(Document document) {
		UpdateRequest request = getUpdateRequest(document);
		if(request != null) {
			bulkProcessor.add(request);
		}
	}
	
	/**
	 * Sends queued requests now instead of waiting for a threshold.
	 */
	public void flush() {
		bulkProcessor.flush();
	}
	
	/**
	 * Closes this instance's processor only; the static processor is unaffected.
	 */
	public void close() {
		bulkProcessor.close();
	}
	
	public void waitForCompletion(){
		// Flush first: requests still below the thresholds have not started a batch, so they are
		// not yet counted in executionIdsIn, and the wait could otherwise return before they are
		// sent.
		flush();
		listener.waitForCompletion();
	}
	
	/**
	 * Becomes true on the first failed item or failed batch and is never reset for this instance.
	 */
	public boolean isFailed() {
		return listener.isFailed();
	}
	
	/**
	 * Holds the message of the most recent failure only.
	 */
	public String getFailureMessage(){
		return listener.getFailureMessage();
	}
	
	/**
	 * Counts accumulate over this instance's lifetime across every batch.
	 */
	public long getSuccessfulItemsCount(){
		return listener.getSuccessfulItemsCount();
	}
	public long getFailedItemsCount(){
		return listener.getFailedItemsCount();
	}
	
	/**
	 * Tracks in-flight batches and item outcomes so waitForCompletion knows when every started
	 * batch has finished.
	 */
	public static class BulkProcessorListener implements BulkProcessor.Listener {
		/**
		 * Guarded by lock; the two counters are equal when no batch is in flight.
		 */
		private long executionIdsIn = 0L;
		private long executionIdsOut = 0L;
		/**
		 * Written outside lock by the afterBulk callbacks; the last failure overwrites
		 * failureMessage.
		 */
		private boolean hasFailures = false;
		private String failureMessage = null;
		/**
		 * Atomic so that item counts from different callbacks do not lose increments.
		 */
		private final AtomicLong  successfulItemsCount = new AtomicLong(0);
		private final AtomicLong failedItemsCount = new AtomicLong(0);
		private final Object lock  = new Object();
		private String name;
		
	    public BulkProcessorListener(String name) {
	    		this.name = name;
	    }
	    
	    @Override
	    public void beforeBulk(long executionId, BulkRequest bulkRequest) {
	    		synchronized(lock) {
		    		executionIdsIn++;
	    		}
	    }
	    
	    @Override
	    public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
	    	// Each completed batch is counted as finished before its items are tallied.
	    	synchronized(lock) {
		    		executionIdsOut++;
	    	}
	        // Counts per item: a batch of 500 with 3 failed items adds 3 to failed and 497 to
	        // successful.
	        if (bulkResponse.hasFailures()) {
	            LOGGER.severe("Bulk [" + executionId + "] executed with failures.");
	            BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
				for(BulkItemResponse bulkItemResponse:bulkItemResponses){
					if(bulkItemResponse.isFailed()){
						LOGGER.severe(bulkItemResponse.getFailureMessage());
						hasFailures = true;
						failureMessage = bulkItemResponse.getFailureMessage();
						failedItemsCount.incrementAndGet();
					}
					else{
						LOGGER.info("Not failed");
						successfulItemsCount.incrementAndGet();
					}
				}
	        } 
	        else {
	            LOGGER.info("Bulk [" + executionId + "] completed in " + bulkResponse.getTook().getMillis() + " milliseconds");
	            // No failures, so every item in the response is counted as successful.
	            successfulItemsCount.addAndGet(bulkResponse.getItems().length);
	        }
	    }
	    
	    @Override
	    public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
	    	synchronized(lock){
		    		executionIdsOut++;
	    	}
        	hasFailures = true;
        	failureMessage = throwable.getMessage();
        	failedItemsCount.addAndGet(bulkRequest.numberOfActions());
	    }
	    
	    /**
	     * Polls under lock until every started batch has finished. afterBulk never calls notify,
	     * so each wait ends by its one-second timeout and the condition is re-checked. An
	     * interrupt is caught and logged, ending the wait early, and the finally block always logs
	     * the totals.
	     */
	    public void waitForCompletion() {
	    	 try {
	    		 synchronized(lock) {
	    			 while(executionIdsIn > executionIdsOut) {
	    				 // releases the lock so afterBulk can record finished executions
	    				 lock.wait(1000);
	    			 }
	    		 }
	    	 }
	    	 catch(Exception e){
	    		 LOGGER.severe("Exception in ESIndexer.BulkProcessorListener.waitForCompletion - "+name+": "+LogWriter.getStackTrace(e));
	    	 }
	    	 finally {
	    		 LOGGER.info("ESIndexer.BulkProcessorListener - "+name+": waitForCompletion done. Success: "+successfulItemsCount.get()+" Failure: "+failedItemsCount.get()+(hasFailures? " failureMessage: "+failureMessage : ""));
	    	 }
	    }
	    
	    /**
	     * Stays true once any failure has been recorded.
	     */
	    public boolean isFailed() {
	    		return hasFailures;
	    }
	    
	    /**
	     * Null until a failure has been recorded.
	     */
	    public String getFailureMessage() {
	    		return failureMessage;
	    }
	    public long getSuccessfulItemsCount() {
	    		return successfulItemsCount.get();
	    }
	    public long getFailedItemsCount() {
	    		return failedItemsCount.get();
	    }
	};	
}
