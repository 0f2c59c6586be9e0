package com.zoho.za.dae.correlation;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * This class is used to index the {@link Query} into the percolate index.
 * 
 * It provides an asynchronous event bus to handle the indexing event.
 * 
 *
 */
public class Indexer {

	/**
	 * The index name which is used to register percolate queries.
	 */
	private static final String PERCOLATEINDEX = "percolate";
	
	/**
	 * The document type in percolate index.
	 */
	private static final String PERCOLATEDOCUMENTTYPE = "percolator";
	
	/**
	 * The index type in percolate index.
	 */
	private static final String PERCOLATEINDEXTYPE = ".percolator";
	
	/**
	 * The query string constant to build {@link Query}.
	 */
	private static final String STRING_CONSTANT_QUERY = "query";
	
	/**
	 * The time field present in the log model.
	 */
	private static final String TIME_FIELD_STRING = "TIME";
	
	/**
	 * The {@link AsyncEventBus} to handle the indexing event.
	 */
	private static EventBus correlationEventBus;
	
	/**
	 * The {@link Set} to maintain the fields to be matched in a percolate query. 
	 */
	private static Set<String> percolateQueryFields;
	
	/**
	 * The set is built on the first call and the same mutable instance is returned every time. Its
	 * names match the mapped fields in getDynamicMappingForIndex, with TIME added.
	 */
	public static Set<String> getPercolateQueryFields(){
		if(percolateQueryFields == null){
			percolateQueryFields = new HashSet<String>();
			percolateQueryFields.add("MESSAGE");
			percolateQueryFields.add("MSGFIELD");
			percolateQueryFields.add("RAWLOG");
			percolateQueryFields.add("FIELD");
			percolateQueryFields.add("TIME");
		}
		return percolateQueryFields;
	}
	
	/**
	 * Synchronized so only one bus is created. Events are delivered on a cached pool that creates
	 * threads as needed.
	 */
	public static synchronized EventBus getIndexer(){
		if(correlationEventBus == null){
			correlationEventBus  = new AsyncEventBus(Executors.newCachedThreadPool());
		}
		return correlationEventBus;
	}
	
	/**
	 * Used to create an index and define the structure of the index
	 * 
	 * @param client
	 * 			The {@link Client} to which the request has to be sent
	 */
	public static void init(Client client){
		// The index is created only when missing. The settings and mapping of an existing index
		// are left untouched.
		boolean exists = ((IndicesExistsResponse) client.admin().indices().prepareExists(PERCOLATEINDEX).execute().actionGet()).isExists();
		if(!exists){
			// The mapping refers to "custom_analyzer", which exists only because getIndexSettings
			// defines it in the same request.
			client.admin().indices().prepareCreate(PERCOLATEINDEX).setSettings(getIndexSettings()).addMapping(PERCOLATEDOCUMENTTYPE, getDynamicMappingForIndex(DAEUtils.AnalyzerType.PER_FIELD_ANALYZER)).execute().actionGet();
		}
	}
	
	/**
	 * Used to add a mapping for .percolator index type.
	 * 
	 * @param client
	 * 			The {@link Client} to which the request has to be sent
	 * @param name
	 * 			the name of the mapping to be added in the .percolator index type
	 */
	public static void addMapping(final Client client, final String name){
		XContentBuilder updatedMapping = null;
		 	// If building fails, the error is printed and updatedMapping stays null when it is
		 	// sent.
		 	try {
		 		updatedMapping = XContentFactory.jsonBuilder()
		 				.startObject().startObject(PERCOLATEDOCUMENTTYPE)
		 				.startObject("properties").startObject(name).field("type", "string").endObject().endObject().endObject().endObject();
		 	} catch (IOException e) {
		 		e.printStackTrace();
		 	}
		// This adds the named field as a string property on the percolator type, alongside the
		// existing properties.
		client.admin().indices().preparePutMapping(PERCOLATEINDEX).setType(PERCOLATEDOCUMENTTYPE).setSource(updatedMapping).get();
	}
	
	/**
	 * Index the {@link Query} in the index mentioned.
	 * 
	 * @param client
	 * 			The {@link Client} to which the request has to be sent
	 * @param query
	 * 			The {@link Query} to be indexed
	 */
	public static void indexQuery(Client client, Query query){
		try {
			// The query name is used as the document id, so indexing a query with the same name
			// again replaces the stored query.
			client.prepareIndex(PERCOLATEINDEX, PERCOLATEINDEXTYPE, query.getName()).setSource(XContentFactory.jsonBuilder().startObject().field(STRING_CONSTANT_QUERY, query.getQuery()).endObject()).execute().actionGet();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the index settings.
	 * 
	 * @return
	 * 			{@link XContentBuilder} which contains index settings
	 */
	public static XContentBuilder getIndexSettings(){
		XContentBuilder settings = null;
		try {
			// "default" keeps each value as one token, trimmed and lowercased, so "  Disk Full "
			// becomes "disk full". "custom_analyzer" splits on word boundaries, then applies the
			// lowercase, classic and stop filters in that order.
			settings = XContentFactory.jsonBuilder().startObject()
					.startObject("analysis")
					.startObject("analyzer")
					.startObject("default").field("type", "custom").field("tokenizer", "keyword").startArray("filter");
			settings.value("trim");
			settings.value("lowercase");
			settings.endArray().endObject()
			.startObject("custom_analyzer").field("type", "custom").field("tokenizer", "standard").startArray("filter");
			settings.value("lowercase");
			settings.value("classic");
			settings.value("stop");
			settings.endArray().endObject()
			.endObject().endObject().endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return settings;
	}
	
	/**
	 * Builds the mapping properties for the index.
	 * 
	 * @param getAnalyzerType
	 * 			based on the analyzer type sent, returns the mapping with that analyzer
	 * @return
	 * 			{@link XContentBuilder} which contains mapping for index
	 */
	public static XContentBuilder getDynamicMappingForIndex(DAEUtils.AnalyzerType getAnalyzerType){
		String[] messageFields = new String[]{"MESSAGE", "MSGFIELD", "RAWLOG", "FIELD"};
		String analyzerType = "custom_analyzer";
		// Only CJK_ANALYZER switches analyzers. A null value or any other type keeps
		// custom_analyzer.
		if(getAnalyzerType!=null && getAnalyzerType==DAEUtils.AnalyzerType.CJK_ANALYZER){
			analyzerType = "cjk";
		}
		XContentBuilder mappings = null;
		try {
			// Date and number detection are off and the template matches every type, so new fields
			// are always mapped as strings. TIME is the exception and is read as epoch
			// milliseconds.
			mappings = XContentFactory.jsonBuilder().startObject()
					.field("dynamic", true).field("date_detection", false)
			.field("numeric_detection", false).startObject("_all").field("enabled", "false").endObject()
			.startObject(PERCOLATEDOCUMENTTYPE).startArray("dynamic_templates").startObject().startObject("str_template")
			.field("match_mapping_type", "*")
			.startObject("mapping").field("type", "string").field("doc_values", "false").endObject().endObject().endObject().endArray().startObject("properties")
			.startObject(TIME_FIELD_STRING).field("format", "epoch_millis").field("type", "date").endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The "properties" object is still open here, so each field is added inside it.
		for(String field : messageFields){
			try {
				mappings.startObject(field)
				.field("type", "string")
				.field("analyzer", analyzerType)
				.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// This closes "properties", the type object and the root object, in that order.
			mappings.endObject().endObject().endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mappings;
	}

}
