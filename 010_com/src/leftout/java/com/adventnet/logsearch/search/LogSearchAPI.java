/*
 * Static entry points that run log searches against Elasticsearch. The faceting methods turn a
 * query string, a time window, a time zone and an access map into a FacetingImpl and return its
 * FacetHitsResultStorer, or wrap it in an MEFacetResult. getFieldValueSuggestion and
 * getDocsForUUID build and send requests directly through Node.getClient(). Shorter overloads fill
 * in defaults and delegate to a longer form, so changes to behaviour belong in the longest
 * overload. The class keeps no state besides its logger.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.json.JSONException;
import org.json.JSONStringer;

public class LogSearchAPI 
{
	private static Logger logger = Logger.getLogger(LogSearchAPI.class.getName());
	/**
	 * Delegates with a null flagId, and the next overload then supplies the default index type.
	 */
	public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(final String queryString, final long startTime, final long endTime,final TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll)throws Exception
	{
		return getTimeVsHitsValues(queryString,startTime,endTime,timeZone,accessMap,extractAll,null);
	}
	/**
	 * Defaults the index type to LogIndexingAPI's type 1, which the full overload maps to LOGINDEX
	 * unless it also matches type 2 ignoring case.
	 */
	public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(final String queryString, final long startTime, final long endTime,final TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll,String flagId)throws Exception
	{
		return getTimeVsHitsValues(queryString,startTime,endTime,timeZone,accessMap,extractAll,flagId,LogIndexingAPI.getInstance().getIndexTypeOf(1));
	}
	public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(final String queryString, final long startTime, final long endTime,final TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll,String flagId,String indexType)throws Exception
	{
		// Start time used for the elapsed-time log line after faceting.
		long mills = System.currentTimeMillis();
		logger.info("indexType:"+indexType);
		DAEUtils.IndexType daeIndexType = DAEUtils.IndexType.LOGINDEX;
		// Only an index type equal to LogIndexingAPI's type 2, ignoring case, selects CORRINDEX;
		// null or any other string keeps LOGINDEX.
		if(indexType!=null&&indexType.equalsIgnoreCase(LogIndexingAPI.getInstance().getIndexTypeOf(2)))
		{
			daeIndexType = DAEUtils.IndexType.CORRINDEX;
		}
		logger.info("daeIndexType:"+daeIndexType);
		logger.info("timeZone:"+timeZone);
		FacetingImpl facetingImpl = new FacetingImpl(queryString, startTime, endTime,accessMap,daeIndexType);
		// The time zone is set before getFacetResultObj is called, so the object is fully
		// configured when the result is requested.
		facetingImpl.setTimeZone(timeZone);
		FacetingImpl.FacetHitsResultStorer result = facetingImpl.getFacetResultObj();
		logger.info("Faceting done in "+(System.currentTimeMillis() - mills)+" ms");
		return result;
	}
	/**
	 * Uses the same index-type rule as getTimeVsHitsValues. fieldName picks the field whose values
	 * are faceted, and topCount is handed to setRequiredResultCount.
	 */
	public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(final String queryString, final long startTime, final long endTime,final TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,final int topCount,boolean topResultsReq,String indexType) throws Exception
	{
		logger.info("getTopNFacetFieldValues(String queryString,long startTime,long endTime,String fieldName,int topCount,boolean topResultsReq,String indexType) called");
		logger.info("getTopNFacetFieldValues:- queryString:"+queryString+",start:"+startTime+",end:"+endTime);
		logger.info("fieldName:"+fieldName);
		logger.info("topCount:"+topCount);
		logger.info("indexType:"+indexType);
		DAEUtils.IndexType daeIndexType = DAEUtils.IndexType.LOGINDEX;
		if(indexType!=null&&indexType.equalsIgnoreCase(LogIndexingAPI.getInstance().getIndexTypeOf(2)))
		{
			daeIndexType = DAEUtils.IndexType.CORRINDEX;
		}
		logger.info("daeIndexType:"+daeIndexType);
		logger.info("timeZone:"+timeZone);
		logger.info("accessMap:"+accessMap);
		FacetingImpl facetingImpl = new FacetingImpl(queryString, startTime, endTime,accessMap,daeIndexType,fieldName);
		facetingImpl.setRequiredResultCount(topCount);
		facetingImpl.setTimeZone(timeZone);
		FacetingImpl.FacetHitsResultStorer resultStorer = facetingImpl.getFacetResultObj();
		return resultStorer;
	}
	public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(final String queryString, final long startTime, final long endTime,final TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,final int topCount,String indexType) throws Exception
	{
		// Passes topResultsReq as true.
		return getTopNFacetFieldValues(queryString, startTime, endTime,timeZone, accessMap, fieldName, topCount, true,indexType);
	}
	public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(final String queryString, final long startTime, final long endTime,final TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,final int topCount) throws Exception
	{
		// Defaults the index type to LogIndexingAPI's type 1, then goes through the same
		// index-type mapping as the full overload.
		return getTopNFacetFieldValues(queryString, startTime, endTime,timeZone, accessMap, fieldName, topCount, true,LogIndexingAPI.getInstance().getIndexTypeOf(1));
	}
	public static MEFacetResult getUniqueValueFacetResult(String queryString, long startTime, long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName, String flagId,int topcount)
	{
		logger.info("queryString:"+queryString+",start:"+startTime+",end:"+endTime);
		logger.info("fieldName:"+fieldName);
		logger.info("flagId:"+flagId+",accessMap:"+accessMap);

		// Always queries LOGINDEX, since this method takes no index type; flagId is only logged.
		FacetingImpl facetingImpl = new FacetingImpl(queryString, startTime, endTime, accessMap,DAEUtils.IndexType.LOGINDEX,fieldName);
		facetingImpl.setTimeZone(timeZone);
		facetingImpl.setRequiredResultCount(topcount);
		FacetingImpl.FacetHitsResultStorer resultStorer = facetingImpl.getFacetResultObj();
		return new MEFacetResult(resultStorer);
	}
	public static MEFacetResult getUniqueValueFacetResult(String queryString, long startTime, long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName, String flagId)
	{
		logger.info("queryString:"+queryString+",start:"+startTime+",end:"+endTime);
		logger.info("fieldName:"+fieldName);
		logger.info("flagId:"+flagId+",accessMap:"+accessMap);

		// Unlike the overload above, no required result count is set, so FacetingImpl's own
		// default applies.
		FacetingImpl facetingImpl = new FacetingImpl(queryString, startTime, endTime, accessMap,DAEUtils.IndexType.LOGINDEX,fieldName);
		facetingImpl.setTimeZone(timeZone);
		FacetingImpl.FacetHitsResultStorer resultStorer = facetingImpl.getFacetResultObj();
		return new MEFacetResult(resultStorer);
	}
	public static MEFacetResult getTimeFacetResult(String queryString, long startTime, final long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap, String flagId)
	{
		logger.info("getTimeFacetResult calling getUniqueValueFacetResult");
		// Passes a null fieldName and the caller's flagId, reusing the unique-value path with no
		// field and no result count.
		return getUniqueValueFacetResult(queryString,startTime,endTime,timeZone,accessMap,null,flagId);
	}
	//Not required.. Will return null
	@Deprecated
	public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier,final int storedIndexIDVal,final int storedDocIDVal,final int realTotal,int currentTotal, int approxTot,boolean prevSearch,String ... moreFields) throws LogSearchException
	{
		// Every argument is only logged, and callers always receive null and must handle it.
		logger.info("LogSearchAPI.getBatchResult");
		logger.info("lCriteria:"+lCriteria);
		logger.info("pageLength:"+pageLength);
		logger.info("indexID:"+indexID);
		logger.info("docID:"+docID);
		logger.info("rowIdendtifier:"+rowIdentifier);
		logger.info("storedIndexIDVal:"+storedIndexIDVal);
		logger.info("realTotal:"+realTotal);
		logger.info("currentTotal:"+currentTotal);
		logger.info("approxTot:"+approxTot);
		logger.info("prevSearch:"+prevSearch);
		logger.info("moreFields:"+moreFields);
		logger.info("returning null as batchresult");
		return null;
	}
	/**
	 * Builds a prefix search plus one terms aggregation per field, and returns the distinct
	 * aggregated keys as JSON of the form {indexName, values, hasMore}.
	 */
	public static JSONStringer getFieldValueSuggestion(String indexType,long fromInSec,long toInSec,Map<String,Collection<?>> accessMap,String fieldName,String fieldValue,int suggestCount)
	{
		logger.info("indexType:"+indexType);
		logger.info("fromInSec:"+fromInSec);
		logger.info("toInSec:"+toInSec);
		logger.info("fieldName:"+fieldName);
		logger.info("fieldValue:"+fieldValue);
		logger.info("suggestCount:"+suggestCount);
		logger.info("accessMap:"+accessMap);

		//Get All Indices 
		HashSet<String> allIndices = LogIndexer.getLogIndicesSet();
		//Get only necessary indices
		HashSet<String> selIndicesSet =  LogSearchUtils.getIndicesInRange(allIndices,fromInSec,toInSec);
		// The array is presized, so toArray fills it in place instead of allocating a new one.
		String[] selIndicesArr = new String[selIndicesSet.size()];
		selIndicesArr = selIndicesSet.toArray(selIndicesArr);
		HashSet<String> fieldNames = new HashSet<String>();
		// A null fieldValue becomes an empty prefix; any other value is lowercased before it is
		// used in the prefix queries.
		fieldValue =fieldValue==null?"":fieldValue.toLowerCase(); 
		HashMap<String, List<String>> aliasFieldsMap = LogIndexingAPI.getInstance().getAliasFieldNamesMap(); 
		// Alias fields of fieldName are searched and aggregated along with fieldName itself, and
		// the HashSet drops a duplicate if an alias equals fieldName.
		if(aliasFieldsMap!=null && aliasFieldsMap.containsKey(fieldName)){
			List<String> aliasFields = aliasFieldsMap.get(fieldName);
			for(String aliasField : aliasFields){
				fieldNames.add(aliasField);
			}
		}
		fieldNames.add(fieldName);
		SearchRequestBuilder requestBuilder = Node.getClient().prepareSearch(selIndicesArr);
		BoolQueryBuilder boolBuilder = QueryBuilders.boolQuery();
		// At least one per-field prefix clause must match, so a document qualifies if any alias or
		// the field itself starts with the prefix.
		boolBuilder.minimumNumberShouldMatch(1);
		for(String field:fieldNames)
		{
			PrefixQueryBuilder prefixBuilder = QueryBuilders.prefixQuery(field,fieldValue);
			boolBuilder.should(prefixBuilder);
			// Each aggregation is named after its field so it can be looked up by that name below.
			// Asking for suggestCount+1 buckets lets hasMore detect extra values; for example,
			// suggestCount 10 asks for 11 buckets per field.
			TermsBuilder termBuilder = ((TermsBuilder) new TermsBuilder(field).field(field)).size(suggestCount+1);
			requestBuilder.addAggregation(termBuilder);
		}
		// LogSearchUtils adds the time range and host selection from accessMap on top of the
		// prefix bool query.
		QueryBuilder combinedBuilder = LogSearchUtils.applyTimeRangeAndSelectHosts(boolBuilder,fromInSec,toInSec,accessMap);
		requestBuilder.setQuery(combinedBuilder);
		SearchResponse response = requestBuilder.get();
		// Keys from all fields are merged into one set, so a value seen under two fields appears
		// once. The set is not trimmed to suggestCount, and its iteration order is not defined.
		HashSet<String> result = new HashSet<String>();
		for(String field:fieldNames)
		{
			Terms terms = response.getAggregations().get(field);
			for(Terms.Bucket entry:terms.getBuckets())
			{
				String key = entry.getKeyAsString();
				result.add(key);
			}
		}
		JSONStringer jsonStringer = new JSONStringer();
		try
		{
			// indexName is toInSec divided by 1000, then rounded down to a multiple of 86400. For
			// example, toInSec 1700000000000 gives 1700000000; subtracting 1700000000 % 86400 =
			// 80000 gives 1699920000.
			long index = toInSec/1000;
			//round down to the start of the day
			index = index - (index%86400L);
			jsonStringer.object().key("indexName").value(index).key("values").array();
			for(String res:result)
			{
				jsonStringer.value(res);
			}
			// hasMore is true when more than suggestCount distinct keys came back, for example 11
			// keys with suggestCount 10.
			jsonStringer.endArray().key("hasMore").value(result.size()>suggestCount).endObject();
		}
		catch (JSONException e) 
		{
			// On a JSON error the stack trace is printed, and the partially built stringer is
			// still returned.
			e.printStackTrace();
		}
		return jsonStringer;
	 }
	public static JSONStringer getDistinctFieldValues(String indexType,long fromInSec,long toInSec,Map<String,Collection<?>> accessMap,String fieldName,int suggestCount)
	{
		// Passing a null fieldValue makes getFieldValueSuggestion use an empty prefix.
		return getFieldValueSuggestion(indexType, fromInSec, toInSec, accessMap, fieldName, null, suggestCount);
	}
	/**
	 * Fetches documents by id from the given indices and returns each document source with its
	 * values converted to strings.
	 */
	public static List<Map<String,String>> getDocsForUUID(HashMap<String, ArrayList<String>> indexUUIDMap)
	{
		logger.info("indexUUIDMap:"+indexUUIDMap);
		HashMap<String,ArrayList<String>> normIndexUUIDMap = new HashMap<String,ArrayList<String>>();
		for(Map.Entry<String,ArrayList<String>> entry:indexUUIDMap.entrySet())
		{
			String key = entry.getKey();
			// Keys without the logs_ prefix get it, so "abc" becomes "logs_abc". If both "abc" and
			// "logs_abc" are given, the later entry in iteration order replaces the earlier one.
			if(!key.startsWith("logs_"))
			{
				key = "logs_"+key;
			}
			normIndexUUIDMap.put(key, entry.getValue());
		}
		logger.info("normIndexUUIDMap:"+normIndexUUIDMap);
		Client client = Node.getClient();
		Set<String> indicesSet = normIndexUUIDMap.keySet();
		String[] indices = indicesSet.toArray(new String[indicesSet.size()]);
		// The indices are passed to ArchiveManager.unArchiveIndices before the search is prepared
		// and sent.
		ArchiveManager.unArchiveIndices(Node.getClient(), true, indices);
		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indices);
		// All ids go into one ids query on type logs that spans every selected index, so an id
		// listed under one index can match in any of them.
		IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery("logs");
		int idCount = 0;
		for(String index:indices)
		{
			ArrayList<String> ids = normIndexUUIDMap.get(index);
			idsQueryBuilder.addIds(ids);
			// idCount totals every list with duplicates included; a null list for an index would
			// throw NullPointerException here.
			idCount += ids.size();
		}
		searchRequestBuilder.setQuery(idsQueryBuilder);
		// The size is set to the total id count so that all matches come back in one response
		// rather than being cut to the default page size.
		searchRequestBuilder.setSize(idCount);
		logger.info("idsQuery:"+searchRequestBuilder);

		SearchResponse searchResponse = searchRequestBuilder.get();
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		for(SearchHit searchHit : searchResponse.getHits())
		{
			Map<String, Object> doc = searchHit.getSource();
			Map<String,String> resultDoc = new HashMap<String,String>();
			for(Map.Entry<String, Object> entry:doc.entrySet())
			{
				String key = entry.getKey();
				// Each source value is converted with toString, so a null value throws
				// NullPointerException.
				String val = entry.getValue().toString();
				resultDoc.put(key, val);
			}
			result.add(resultDoc);
		}
		return result;
	}
}
