/*
 * Sets up an Elasticsearch percolate index, stores named queries in it, and matches incoming
 * documents against those queries. init creates the index from getIndexSettings and
 * getDynamicMappingForIndex, so it must run before addMapping, indexQuery or any percolation.
 * Documents arrive as DataEvent objects posted on the asynchronous bus from getIndexer, whose
 * handler indexData passes each matching query id on to CorrelationProcessor. All state is static
 * and shared by every caller.
 */
package com.zoho.za.dae.correlation;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;

import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.percolate.PercolateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Indexer helps to index the queries in percolate index and process data
 * (percolate)
 * 
 *
 */

public class Indexer {
	private static final String PERCOLATEINDEX = "percolate";
	private static final String PERCOLATEDOCUMENTTYPE = "percolator";
	private static final String PERCOLATEINDEXTYPE = ".percolator";
	private static final String STRING_CONSTANT_QUERY = "query";
	private static final String TIME_FIELD_STRING = "TIME";
	private static EventBus correlationEventBus;
	private static Set<String> percolateQueryFields;

	/**
	 * Built lazily and returned as the live shared set, so a caller that changes it changes it for
	 * every later caller; it holds the four message fields mapped in getDynamicMappingForIndex
	 * plus TIME.
	 */
	public static Set<String> getPercolateQueryFields() 
	{
		if (percolateQueryFields == null)
		{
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
	 * Synchronized so that concurrent first calls create a single bus; events posted on it are
	 * delivered on threads from a cached pool.
	 */
	public static synchronized EventBus getIndexer() 
	{
		if (correlationEventBus == null) 
		{
			correlationEventBus = new AsyncEventBus(Executors.newCachedThreadPool());
		}
		return correlationEventBus;
	}

	/**
	 * To init the percolate index
	 * 
	 * 
	 * @param client
	 */
	public static void init(Client client) 
	{
		// Blocks until the existence check returns, and the index is created only when absent, so
		// an existing index keeps its earlier settings and mapping.
		IndicesExistsResponse indicesExistsResponse = client.admin().indices().prepareExists(PERCOLATEINDEX)
				.execute().actionGet();
		if (!indicesExistsResponse.isExists()) 
		{
			// PER_FIELD_ANALYZER is not CJK_ANALYZER, so the message fields get custom_analyzer.
			client.admin().indices().prepareCreate(PERCOLATEINDEX)
					.setSettings(getIndexSettings())
					.addMapping(PERCOLATEDOCUMENTTYPE, getDynamicMappingForIndex(DAEUtils.AnalyzerType.PER_FIELD_ANALYZER))
					.execute().actionGet();

		}
	}

	/**
	 * Adds the field mapping for percolate index
	 * 
	 * 
	 * @param client
	 * @param key
	 */
	public static void addMapping(Client client, String key) 
	{
		XContentBuilder builder = null;
		try 
		{
			// Yields {"percolator":{"properties":{key:{"type":"string"}}}}; for example, key
			// "HOST" adds a string field HOST.
			builder = XContentFactory.jsonBuilder().startObject().startObject(PERCOLATEDOCUMENTTYPE)
					.startObject("properties").startObject(key).field("type", "string").endObject().endObject()
					.endObject().endObject();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Puts the mapping into the already existing percolate index, so init must have run first.
		client.admin().indices().preparePutMapping(PERCOLATEINDEX).setType(PERCOLATEDOCUMENTTYPE).setSource(builder)
				.get();
	}

	/**
	 * indexes the query in percolate index
	 * 
	 * @param client
	 * @param query
	 */
	public static void indexQuery(Client client, Query query) 
	{
		try 
		{
			// The query name is the document id, so indexing the same name again replaces the
			// stored query, and that id is what indexData later reports; the refresh makes the
			// query visible to the next percolation at once.
			client.prepareIndex(PERCOLATEINDEX, PERCOLATEINDEXTYPE, query.getName())
					.setSource(XContentFactory.jsonBuilder().startObject()
							.field(STRING_CONSTANT_QUERY, query.getQuery()).endObject())
					.setRefresh(true).execute().actionGet();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The data event posted on {@link #getIndexer()}: an event bus subscriber takes exactly one parameter
	 */
	public static class DataEvent 
	{
		/**
		 * indexData reads these fields directly, since the nested class sits inside Indexer.
		 */
		private final Client client;
		private final Callback callback;
		private final XContentBuilder docBuilder;

		public DataEvent(Client client, Callback callback, XContentBuilder docBuilder) 
		{
			this.client = client;
			this.callback = callback;
			this.docBuilder = docBuilder;
		}
	}

	/**
	 * Process the data based on query builder
	 * 
	 * 
	 * @param event
	 *            the client, the callback to notify the user after processing the query, and the document
	 * @throws IOException
	 */
	@Subscribe
	@AllowConcurrentEvents
	public static void indexData(DataEvent event) throws IOException 
	{
		// Runs synchronously on the bus's pool thread and, because of AllowConcurrentEvents, may
		// run for several events at the same time.
		PercolateResponse response = event.client.preparePercolate().setIndices(PERCOLATEINDEX)
				.setDocumentType(PERCOLATEDOCUMENTTYPE).setSource(event.docBuilder).execute().actionGet();

		for (Iterator<PercolateResponse.Match> iterator = response.iterator(); iterator.hasNext();) 
		{
			PercolateResponse.Match match = iterator.next();
			// Called once per matching query with the same document and callback; when nothing
			// matches, the callback is not reached from here.
			CorrelationProcessor.process(match.getId().toString(), event.docBuilder, event.callback);
		}
	}

	public static XContentBuilder getIndexSettings() 
	{
		XContentBuilder builder = null;
		try 
		{
			// The default analyzer keeps a whole value as one trimmed, lowercased token (" Error "
			// becomes "error"), whereas custom_analyzer splits words, lowercases them and drops
			// stop words.
			builder = XContentFactory.jsonBuilder().startObject().startObject("analysis").startObject("analyzer")

					.startObject("default")
					.field("type", "custom")
					.field("tokenizer", "keyword")
					.field("filter", new String[] { "trim","lowercase" })
					.endObject()
					.startObject("custom_analyzer")
					.field("type", "custom")
					.field("tokenizer", "standard")
					.field("filter", new String[] { "lowercase", "classic", "stop" })
					.endObject()

					.endObject().endObject().endObject();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return builder;
	}

	public static XContentBuilder getDynamicMappingForIndex(DAEUtils.AnalyzerType analyzerType) 
	{
		String[] messageFields = { "MESSAGE", "MSGFIELD", "RAWLOG", "FIELD" };
		String selectedAnalyzer = "custom_analyzer";
		// Only CJK_ANALYZER selects "cjk"; null or any other type keeps custom_analyzer.
		if (analyzerType != null && analyzerType == DAEUtils.AnalyzerType.CJK_ANALYZER) 
		{
			selectedAnalyzer = "cjk";
		}

		XContentBuilder mappingsBuilder = null;
		try 
		{
			// With detection off, the "*" template maps every new dynamic field as a string, while
			// TIME is read as a date in epoch milliseconds; the builder is left open inside
			// properties so that the loop can add fields.
			mappingsBuilder = XContentFactory.jsonBuilder().startObject().field("dynamic", true)
					.field("date_detection", false).field("numeric_detection", false)
					.startObject("_all").field("enabled", "false").endObject().startObject("percolator")
					.startArray("dynamic_templates").startObject().startObject("str_template")
					.field("match_mapping_type", "*").startObject("mapping").field("type", "string")
					.field("doc_values", "false").endObject().endObject().endObject().endArray()
					.startObject("properties").startObject(TIME_FIELD_STRING)
					.field("format","epoch_millis").field("type","date").endObject();

		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		for (String messageField : messageFields)
		{
			try 
			{
				// Each of the four message fields gets an explicit analyzer that overrides the
				// keyword-style default.
				mappingsBuilder.startObject(messageField).field("type", "string").field("analyzer", selectedAnalyzer)
						.endObject();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		try 
		{
			// Closes properties, percolator and the root object, which are the three objects still
			// open.
			mappingsBuilder.endObject().endObject().endObject();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return mappingsBuilder;
	}
}
