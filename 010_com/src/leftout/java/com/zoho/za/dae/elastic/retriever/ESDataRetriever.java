/*
 * Answers chart requests by running Elasticsearch count and aggregation queries for an event and,
 * when it has sub-events, each of them. The request overload gathers inputs from parameters,
 * attributes and the session into a map and passes it to the map overload. That overload checks
 * the name and time range, quotes the template values and calls traverse. traverse walks the event
 * subtree and calls executeResult at each leaf, which fills the query and aggregation templates,
 * builds the request and runs it. The replies are reshaped into nested JSON with name, total and
 * took values that are summed up the tree.
 */
package com.zoho.za.dae.elastic.retriever;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.tree.Tree;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESDataRetriever
{
	private static final Logger LOGGER = Logger.getLogger(ESDataRetriever.class.getName());
	/**
	 * The client is fetched once, when the class loads, and every search in this class shares it.
	 */
	private static Client client = Node.getClient();
	/**
	 * Filled on the first call to getDateHistogramInterval and reused on later calls.
	 */
	private static Map<String, DateHistogramInterval> dateHistogramIntervalMap = null;
	
	/**
	 * Reads each input first as a request parameter, then as a request attribute, and only stores
	 * values in the map; all checking and querying happens in the map overload.
	 */
	public static JSONObject getESData(HttpServletRequest request, Map<String, Collection<?>> accessMap)
	{
		String eventName = request.getParameter("eventName") == null ? (request.getAttribute("eventName") == null ? null : String.valueOf(request.getAttribute("eventName"))) : request.getParameter("eventName");
		String type = request.getParameter("type") == null ? (request.getAttribute("type") == null ? null : String.valueOf(request.getAttribute("type"))) : request.getParameter("type");
		Object selectedSubEventsListObject = request.getParameter("selectedSubEvents") == null ? request.getAttribute("selectedSubEvents") : request.getParameter("selectedSubEvents");
		String zoneID = request.getParameter("clientTimeZoneID") == null ? (request.getAttribute("clientTimeZoneID") == null ? null : String.valueOf(request.getAttribute("clientTimeZoneID"))) : request.getParameter("clientTimeZoneID");
		// The time zone alone has a third source: the session, used when neither the parameter nor
		// the attribute is set.
		if(zoneID == null)
		{
			HttpSession session = request.getSession();
			zoneID = session.getAttribute("clientTimeZoneID") == null ? null : String.valueOf(session.getAttribute("clientTimeZoneID"));
		}
		String field = request.getParameter("field") == null ? (request.getAttribute("field") == null ? null : String.valueOf(request.getAttribute("field"))) : request.getParameter("field");
		String format = request.getParameter("format") == null ? (request.getAttribute("format") == null ? null : String.valueOf(request.getAttribute("format"))) : request.getParameter("format");
		
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		// getSession() creates a session if none exists, so the startDate and endDate lookups
		// below never get a null session.
		HttpSession session = request.getSession();
		
		// If the number or the date fails to parse, the error is logged and no
		// "fromTimeForESQuery" key is put, so the map overload later returns empty JSON.
		try
		{
			Long from = request.getParameter("fromTimeForESQuery") == null ? (request.getAttribute("fromTimeForESQuery") == null ? null : Long.valueOf(String.valueOf(request.getAttribute("fromTimeForESQuery")))) : Long.valueOf(request.getParameter("fromTimeForESQuery"));
			if(from == null && session.getAttribute("startDate") != null)
			{
				// Session dates are strings and are parsed with the formatter Utils builds for
				// this request; getTime() turns them into epoch milliseconds, the unit used by
				// explicit values.
				Date startDate = Utils.getDateFormatter(request).parse(String.valueOf(session.getAttribute("startDate")));
				from = startDate.getTime();
			}
			parameterMap.put("fromTimeForESQuery", from);
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while getting from date", exception);
		}
		
		try
		{
			// Works like the from value above: an explicit number wins, then the session
			// "endDate", and a parse failure leaves the key out.
			Long to = request.getParameter("toTimeForESQuery") == null ? (request.getAttribute("toTimeForESQuery") == null ? null : Long.valueOf(String.valueOf(request.getAttribute("toTimeForESQuery")))) : Long.valueOf(request.getParameter("toTimeForESQuery"));
			if(to == null && session.getAttribute("endDate") != null)
			{
				Date endDate = Utils.getDateFormatter(request).parse(String.valueOf(session.getAttribute("endDate")));
				to = endDate.getTime();
			}
			parameterMap.put("toTimeForESQuery", to);
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while getting to date", exception);
		}
		
		String interval = request.getParameter("interval") == null ? (request.getAttribute("interval") == null ? null : String.valueOf(request.getAttribute("interval"))) : request.getParameter("interval");
		
		parameterMap.put("eventName", eventName);
		parameterMap.put("type", type);
		parameterMap.put("selectedSubEvents", selectedSubEventsListObject);
		parameterMap.put("clientTimeZoneID", zoneID);
		parameterMap.put("field", field);
		parameterMap.put("interval", interval);
		parameterMap.put("format", format);
		
		return getESData(parameterMap, accessMap);
	}
	
	/**
	 * Returns an empty JSONObject unless the event name and both time bounds are present and
	 * traverse yields a result. The caller's map is changed in place: interval, zone, format and
	 * field are replaced by quoted forms. Passing the same map in again would quote them a second
	 * time.
	 */
	public static JSONObject getESData(Map<String, Object> parameterMap, Map<String, Collection<?>> accessMap)
	{
		LOGGER.log(Level.FINE, "in getESData : parameterMap : " + parameterMap);
		String eventName = parameterMap.get("eventName") != null ? String.valueOf(parameterMap.get("eventName")) : null;
		// Values go through String.valueOf before parsing, so a Long or a numeric String both
		// work; a non-numeric value throws NumberFormatException out of this method.
		Long to = parameterMap.get("toTimeForESQuery") != null ? Long.valueOf(String.valueOf(parameterMap.get("toTimeForESQuery"))) : null;
		Long from = parameterMap.get("fromTimeForESQuery") != null ? Long.valueOf(String.valueOf(parameterMap.get("fromTimeForESQuery"))) : null;
		if(eventName != null && to != null && from != null)
		{
			String type = parameterMap.get("type") != null ? String.valueOf(parameterMap.get("type")) : null;
			// A comma list becomes a set of sub-event names, so "a,b" gives {a, b} and "a" gives
			// {a}. Entries are not trimmed, so "a, b" gives {a, " b"}. When the value is absent or
			// empty the set stays null, and traverse treats null as "include every leaf".
			String selectedSubEventsList = parameterMap.get("selectedSubEvents") != null ? String.valueOf(parameterMap.get("selectedSubEvents")) : null;
			Set<String> selectedSubEvents = null;
			if(selectedSubEventsList != null && selectedSubEventsList.length() > 0)
			{
				String[] selectedSubEventsArray;
				if(selectedSubEventsList.contains(","))
				{
					selectedSubEventsArray = selectedSubEventsList.split(",");
				}
				else
				{
					selectedSubEventsArray = new String[]{selectedSubEventsList};
				}
				selectedSubEvents = new HashSet<String>(Arrays.asList(selectedSubEventsArray));
			}
			
			// The search key has only the name and type set; the lookup starts at the root of the
			// event tree. If it yields null, traverse returns null and an empty object comes back.
			EventNode inputNodeForSearch = new EventNode(null, eventName, null, type, null, null);
			EventNode mainEventNode = (EventNode) Tree.search(EventTreeManager.getRootEventNode(), inputNodeForSearch);
			
			String interval = parameterMap.get("interval") != null ? String.valueOf(parameterMap.get("interval")) : null;
			if(interval == null)
			{
				// Without an explicit interval, one is derived from the range length in
				// milliseconds. For example, from 1000 and to 61000 give a delta of 60000.
				long delta = to - from;
				interval = Utils.analyzerForHistogram(delta);
			}
			// values are inserted into JSON query templates, so they are quoted and escaped as JSON strings
			interval = JSONObject.quote(interval);
			parameterMap.put("interval", interval);
			// Defaults fill the template slots: the server's default zone ID and the
			// "epoch_millis" format.
			String zoneID = parameterMap.get("clientTimeZoneID") != null ? String.valueOf(parameterMap.get("clientTimeZoneID")) : TimeZone.getDefault().getID();
			zoneID = JSONObject.quote(zoneID);
			parameterMap.put("clientTimeZoneID", zoneID);
			String format = parameterMap.get("format") != null ? String.valueOf(parameterMap.get("format")) : "epoch_millis";
			format = JSONObject.quote(format);
			parameterMap.put("format", format);
			// The field is quoted only when present; otherwise the key stays absent and
			// executeResult adds no "field" replacement.
			if(parameterMap.get("field") != null)
			{
				parameterMap.put("field", JSONObject.quote(String.valueOf(parameterMap.get("field"))));
			}
			LOGGER.log(Level.FINE, "in getESData : parameterMap before ES call : " + parameterMap);
			JSONObject resultJSON = traverse(parameterMap, mainEventNode, selectedSubEvents, accessMap);
			if(resultJSON != null)
			{
				// "includeStatus" is an internal marker between traverse calls, so it is removed
				// before the result leaves this class.
				resultJSON.remove("includeStatus");
				LOGGER.log(Level.FINE, "in getESData : returning resultJSON : " + resultJSON);
				return resultJSON;
			}
		}
		LOGGER.log(Level.FINE, "in getESData : returning empty JSON");
		return new JSONObject();
	}
	
	/**
	 * Recurses through the event subtree and returns null for anything that contributes nothing. A
	 * leaf runs its own query only if it is in selectedSubEvents, or if that set is null. An inner
	 * node returns a summary only if at least one child returned a result with includeStatus true.
	 * The marker lets a parent tell real results from skipped branches. Any exception is logged
	 * and gives null for that node.
	 */
	private static JSONObject traverse(Map<String, Object> parameterMap, EventNode node, Set<String> selectedSubEvents, Map<String, Collection<?>> accessMap)
	{
		JSONObject resultJSON = null;
		if(node != null)
		{
			try
			{
				String eventName = node.getEventName();
				String eventDisplayName = node.getEventDisplayName();
				String queryString = node.getQueryString();
				// Null templates become empty strings, which prepareQueryClause and executeResult
				// read as "no extra query" and "no aggregation".
				if(queryString == null)
				{
					queryString = "";
				}
				String aggString = node.getAggString();
				if(aggString == null)
				{
					aggString = "";
				}
				
				if(node.isLeaf())
				{
					if(selectedSubEvents == null || selectedSubEvents.contains(eventName))
					{
						LOGGER.log(Level.FINE, "in traverse : going to execute result for " + eventName );
						SearchResponse searchResponse = executeResult(parameterMap, queryString, aggString,accessMap);
						// A failed search makes executeResult return null, so the leaf is then
						// left out of its parent's totals.
						if(searchResponse != null)
						{
							resultJSON = getJSONFromResponse(searchResponse, eventDisplayName);
							resultJSON.put("includeStatus", true);
						}
					}
				}
				else
				{
					resultJSON = null;
					long total = 0;
					long took = 0;
					JSONArray subEventArray = new JSONArray();
					
					// Tracks whether any child contributed. With children whose totals are 5 and
					// 7, the summary has total 12 and took equal to the sum of the two took
					// values.
					Boolean finalIncludeStatus = false;
					for(com.zoho.za.dae.tree.Node nodeChild : node.getChildren())
					{
						EventNode child = (EventNode) nodeChild;
						Boolean includeStatus = false;
						
						JSONObject subEventJSON = traverse(parameterMap, child, selectedSubEvents, accessMap);
						// The marker is taken out before the child is added, so nested subevent
						// arrays never carry it; only the node's own object is marked for its
						// parent.
						if( subEventJSON != null && subEventJSON.has("includeStatus") && subEventJSON.getBoolean("includeStatus"))
						{
							subEventJSON.remove("includeStatus");
							subEventArray.put(subEventJSON);
							total+=subEventJSON.getLong("total");
							took+=subEventJSON.getLong("took");
							includeStatus = true;
						}
						
						finalIncludeStatus = finalIncludeStatus || includeStatus;
					}
					
					if(finalIncludeStatus)
					{
						resultJSON=new JSONObject();
						resultJSON.put("event",eventDisplayName);
						resultJSON.put("total",total);
						resultJSON.put("took",took);
						// Is true whenever finalIncludeStatus is true, since a child is counted
						// only after it has been appended.
						if(subEventArray.length() > 0)
						{
							resultJSON.put("subevent", subEventArray);
						}
						resultJSON.put("includeStatus", true);
					}
				}
			}
			catch (Exception exception)
			{
				LOGGER.log(Level.SEVERE, "Exception occured while traversing for ES execution for node : " + node.getDataAsJSON(), exception);
			}
		}
		return resultJSON;
	}
	
	/**
	 * Fills the query and aggregation templates from the parameter map and the access map and runs
	 * one search, with the hit size set to 0 so only counts and aggregations come back. Any
	 * exception is logged and null is returned, and traverse then skips the leaf.
	 */
	private static SearchResponse executeResult(Map<String, Object> parameterMap, String queryString, String aggString, Map<String, Collection<?>> accessMap)
	{
		try
		{
			String fromString = String.valueOf(parameterMap.get("fromTimeForESQuery"));
			String toString = String.valueOf(parameterMap.get("toTimeForESQuery"));
			long from = Long .valueOf(fromString);
			long to = Long .valueOf(toString);
			Map<String, String> valuesForReplacement = new HashMap<String, String>();
			valuesForReplacement.put("from", fromString);
			valuesForReplacement.put("to", toString);
			// These values were quoted in getESData, so a template slot such as $#interval#
			// receives a JSON string literal with its quotes.
			valuesForReplacement.put("time_zone", String.valueOf(parameterMap.get("clientTimeZoneID")));
			valuesForReplacement.put("interval", String.valueOf(parameterMap.get("interval")));
			if(parameterMap.containsKey("field"))
			{
				valuesForReplacement.put("field", String.valueOf(parameterMap.get("field")));
			}
			valuesForReplacement.put("format", String.valueOf(parameterMap.get("format")));
			
			HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
			// The bounds are epoch milliseconds; dividing by 1000 gives seconds for the index
			// range lookup, so from 90000 becomes 90.
			HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet , from/1000, to/1000);
			String[] indices = selIndicesSet.toArray(new String[selIndicesSet.size()]);
			SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indices);
			String queryClause = prepareQueryClause(queryString);
			String finalQueryClause = replaceKeys(queryClause, valuesForReplacement);
			// Order matters: time, zone and field keys are filled first, then the access lists,
			// and last every placeholder still left becomes an empty list.
			finalQueryClause = replaceAccessMapKeys(finalQueryClause, accessMap);
			// fromOptions(true, true, false, false) ignores unavailable indices, allows an empty
			// index set and expands no wildcards, so a range with no matching indices still sends
			// the search.
			searchRequestBuilder = searchRequestBuilder.setSize(0).setQuery(new WrapperQueryBuilder(finalQueryClause)).setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
			LOGGER.log(Level.FINE, "in executeResult : finalQueryClause : " + finalQueryClause);
			
			if(!aggString.equals(""))
			{
				// The aggregation template gets the same replacements as the query but not the
				// access lists; it must then parse as a JSONObject, or the exception makes this
				// method return null.
				aggString = replaceKeys(aggString, valuesForReplacement);
				LOGGER.log(Level.FINE, "in executeResult : aggString : " + aggString);
				searchRequestBuilder = frameAggregation(new JSONObject(aggString), searchRequestBuilder);
			}
			
			SearchResponse response = (SearchResponse) searchRequestBuilder.execute().actionGet();
			LOGGER.log(Level.FINE, "in executeResult : response : " + response);
			if(response == null)
			{
				return null;
			}
			return response;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while executing query : " + queryString + " and aggregation : " + aggString, exception);
			return null;
		}
	}
	
	/**
	 * Turns a search response into {name, total, took}. With aggregations, total is the sum of the
	 * top-level aggregation totals; for example, two aggregations with totals 10 and 4 give 14.
	 * Without aggregations it is the total hit count. Any exception returns an empty object, with
	 * no name or total.
	 */
	private static JSONObject getJSONFromResponse(SearchResponse searchResponse, String eventName)
	{
		JSONObject resultJSON = new JSONObject();
		try
		{
			Long total = 0L;
			Aggregations aggregations = searchResponse.getAggregations();
			if(aggregations != null)
			{
				InternalAggregations internalAggregations	= (InternalAggregations) aggregations;
				// The aggregations are written inside a surrounding object, which yields one
				// "aggregations" key holding an object keyed by aggregation name; the next lines
				// read that key.
				XContentBuilder jsonBuilder = JsonXContent.contentBuilder();
				jsonBuilder = jsonBuilder.startObject();
				internalAggregations.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
				jsonBuilder = jsonBuilder.endObject();
				String rawAggregations = jsonBuilder.string();
				JSONObject rawJSONAgg = new JSONObject(rawAggregations);
				JSONArray aggregationJSON = getJSONFromRawJSONAgg(rawJSONAgg.getJSONObject("aggregations"));
				resultJSON.put("aggregations", aggregationJSON);
				
				for(int index=0; index<aggregationJSON.length(); index++)
				{
					JSONObject aggregationObject = (JSONObject) aggregationJSON.get(index);
					if(aggregationObject.has("total"))
					{
						total = total + aggregationObject.getLong("total");
					}
				}
			}
			else
			{
				total = searchResponse.getHits().getTotalHits();
			}
			
			resultJSON.put("name", eventName);
			resultJSON.put("total", total);
			resultJSON.put("took", searchResponse.getTookInMillis());
			return resultJSON;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while framing JSON for event name : " + eventName, exception);
			return new JSONObject();
		}
	}
	
	/**
	 * Reshapes Elasticsearch bucket output into an array of {name, values, total}, recursing into
	 * sub-aggregations. For example, buckets {"key":"web","doc_count":4} and
	 * {"key":"db","doc_count":3} give values [{name:"web", total:4}, {name:"db", total:3}] and
	 * total 7. An entry whose "buckets" is not an array is skipped. Any exception is logged and
	 * the entries built so far are returned.
	 */
	private static JSONArray getJSONFromRawJSONAgg(JSONObject rawJSONAgg)
	{
		JSONArray aggregationArray = new JSONArray();
		try
		{
			Iterator<?> aggConstants = rawJSONAgg.keys();
			while(aggConstants.hasNext())
			{
				JSONObject aggregationObject = new JSONObject();
				String aggConstant = String.valueOf(aggConstants.next());
				aggregationObject.put("name", aggConstant);
				JSONObject overallBuckets = (JSONObject) rawJSONAgg.get(aggConstant);
				Object bucketsValue = overallBuckets.get("buckets");
				if(bucketsValue instanceof JSONArray)
				{
					JSONArray buckets = (JSONArray) bucketsValue;
					JSONArray subAggregationArray = new JSONArray();
					long total = 0;
					for(int i=0; i<buckets.length(); i++)
					{
						JSONObject subAggregationObject = new JSONObject();
						String name = "";
						JSONObject bucket = (JSONObject) buckets.get(i);
						// key_as_string, present for formatted keys such as date histogram
						// buckets, takes precedence over the raw key. Both are removed so they are
						// not read as sub-aggregations later.
						if(bucket.has("key_as_string"))
						{
							name = String.valueOf(bucket.get("key_as_string"));
							bucket.remove("key_as_string");
							bucket.remove("key");
						}
						else if (bucket.has("key"))
						{
							name = String.valueOf(bucket.get("key"));
							bucket.remove("key");
						}
						// A bucket with no usable key or no doc_count is dropped and adds nothing
						// to the parent total.
						if(!name.equals("") && bucket.has("doc_count"))
						{
							long subAggTotal = 0;
							long docCount = bucket.getLong("doc_count");
							bucket.remove("doc_count");
							// After key and doc_count are removed, any keys left in the bucket are
							// sub-aggregations. When there are some, the bucket total is the sum
							// of their totals, not its own doc_count.
							if(bucket.length() > 0)
							{
								JSONArray subAggregationBucketArray = getJSONFromRawJSONAgg(bucket);
								for(int index=0; index<subAggregationBucketArray.length(); index++)
								{
									JSONObject subAggregationBucketObject = (JSONObject) subAggregationBucketArray.get(index);
									if(subAggregationBucketObject.has("total"))
									{
										subAggTotal = subAggTotal + subAggregationBucketObject.getLong("total");
									}
								}
								subAggregationObject.put("aggregations", subAggregationBucketArray);
							}
							else
							{
								subAggTotal = docCount;
							}
							subAggregationObject.put("name", name);
							subAggregationObject.put("total", subAggTotal);
							subAggregationArray.put(subAggregationObject);
							total = total + subAggTotal;
						}
					}
					aggregationObject.put("values", subAggregationArray);
					aggregationObject.put("total", total);
					aggregationArray.put(aggregationObject);
				}
			}
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE,"Exception occured: ", exception);
		}
		return aggregationArray;
	}
	
	/**
	 * Adds one aggregation to the request for each top-level name in the template. A value holding
	 * "aggregations" is built with its children by frameSubAggregation; otherwise only the value's
	 * first key is read as the aggregation type. Non-object values and unknown types add nothing.
	 * An exception stops the loop and keeps what was already added.
	 */
	private static SearchRequestBuilder frameAggregation(JSONObject aggJSONObject, SearchRequestBuilder searchRequestBuilder)
	{
		try
		{
			AggregationBuilder overallAggregation = null;
			Iterator<?> keys = aggJSONObject.keys();
			while(keys.hasNext())
			{
				// Reset for each name so that a skipped entry does not add the previous name's
				// builder a second time.
				overallAggregation = null;
				String aggConst = String.valueOf(keys.next());
				Object overallAggString = aggJSONObject.get(aggConst);
				if(overallAggString instanceof JSONObject)
				{
					JSONObject overallAggObject = (JSONObject) overallAggString;
					if(overallAggObject.has("aggregations"))
					{
						overallAggregation = frameSubAggregation(aggConst, overallAggObject);
					}
					else
					{
						Iterator<?> aggkeys = overallAggObject.keys();
						if(aggkeys.hasNext())
						{
							String aggType = String.valueOf(aggkeys.next());
							Object aggString = overallAggObject.get(aggType);
							if(aggString instanceof JSONObject)
							{
								overallAggregation = getAggregation(aggType, aggConst, String.valueOf(aggString));						
							}
						}
					}
				}
				if(overallAggregation != null)
				{
					searchRequestBuilder = searchRequestBuilder.addAggregation(overallAggregation);
				}
			}
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE,"Exception occured: ", exception);
		}
		return searchRequestBuilder;
	}
	
	/**
	 * Builds a parent aggregation from whichever supported type key the object holds, then
	 * attaches each child under "aggregations". It recurses when a child has its own
	 * "aggregations" and otherwise reads the child's first key as its type. Returns null when no
	 * supported type key is present.
	 */
	private static AggregationBuilder frameSubAggregation(String aggConstant, JSONObject overallAggObject)
	{
		AggregationBuilder parentAggregation = null;
		try
		{
			for(int i=0; i<Utils.SUPPORTED_AGG_TYPES.length; i++)
			{
				// If the object holds more than one supported type key, the last match in the
				// array order wins.
				if(overallAggObject.has(Utils.SUPPORTED_AGG_TYPES[i]))
				{
					String parentObject = String.valueOf(overallAggObject.get(Utils.SUPPORTED_AGG_TYPES[i]));
					parentAggregation = getAggregation(Utils.SUPPORTED_AGG_TYPES[i], aggConstant, parentObject);
				}
			}
			
			if(parentAggregation != null)
			{
				JSONObject childObject = overallAggObject.getJSONObject("aggregations");
				Iterator<?> aggKeys = childObject.keys();
				while(aggKeys.hasNext())
				{
					String childAggConst = String.valueOf(aggKeys.next());
					Object childAggObject = childObject.get(childAggConst);
					if(childAggObject instanceof JSONObject)
					{
						JSONObject childAggJSONObject = (JSONObject) childAggObject;
						if(childAggJSONObject.has("aggregations"))
						{
							parentAggregation = parentAggregation.subAggregation(frameSubAggregation(childAggConst, childAggJSONObject));						
						}
						else
						{
							Iterator<?> keys = childAggJSONObject.keys();
							if(keys.hasNext())
							{
								String childAggType = String.valueOf(keys.next());
								Object childSubAggObject = childAggJSONObject.get(childAggType);
								parentAggregation = parentAggregation.subAggregation(getAggregation(childAggType, childAggConst, String.valueOf(childSubAggObject)));
							}
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE,"Exception occured: ", exception);
		}
		return parentAggregation;
	}
	
	/**
	 * The first supported type builds a date histogram and the second builds a terms aggregation;
	 * any other type gives null. Unrecognised keys in the settings object are ignored, and a parse
	 * failure is logged and gives null.
	 */
	private static AggregationBuilder getAggregation(String aggType, String aggConstant, String aggString)
	{
		try
		{
			if(aggType.equals(Utils.SUPPORTED_AGG_TYPES[0]))
			{
				DateHistogramBuilder dateHistogramBuilder = AggregationBuilders.dateHistogram(aggConstant);
				JSONObject jsonObj = new JSONObject(aggString);
				Iterator<?> keys = jsonObj.keys();
				while(keys.hasNext())
				{
					String key = String.valueOf(keys.next());
					Object value = jsonObj.get(key);
					if(key.equals("field"))
					{
						dateHistogramBuilder = dateHistogramBuilder.field(String.valueOf(value));
					}
					else if(key.equals("interval"))
					{
						// The interval string has to be one of the six keys in
						// getDateHistogramInterval; any other string gives a null interval.
						dateHistogramBuilder = dateHistogramBuilder.interval(getDateHistogramInterval(String.valueOf(value)));
					}
					else if(key.equals("time_zone"))
					{
						dateHistogramBuilder = dateHistogramBuilder.timeZone(String.valueOf(value));
					}
					else if(key.equals("format"))
					{
						dateHistogramBuilder = dateHistogramBuilder.format(String.valueOf(value));
					}
				}
				return dateHistogramBuilder;
			}
			else if(aggType.equals(Utils.SUPPORTED_AGG_TYPES[1]))
			{
				TermsBuilder termsAggregationBuilder = AggregationBuilders.terms(aggConstant);
				JSONObject jsonObj = new JSONObject(aggString);
				Iterator<?> keys = jsonObj.keys();
				while(keys.hasNext())
				{
					String key = String.valueOf(keys.next());
					Object value = jsonObj.get(key);
					if(key.equals("field"))
					{
						termsAggregationBuilder = termsAggregationBuilder.field(String.valueOf(value));
					}
					else if(key.equals("size"))
					{
						// A size that is not an integer throws NumberFormatException, which is
						// caught below, so no terms aggregation is built.
						termsAggregationBuilder = termsAggregationBuilder.size(Integer.parseInt(String.valueOf(value)));
					}
				}
				return termsAggregationBuilder;
			}
			else
			{
				return null;
			}
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occured: ", exception);
			return null;
		}
	}
	
	/**
	 * Builds a bool query whose must list holds match_all, a TIME range with $#from# and $#to#
	 * placeholders, and a should of HOSTID and APPID terms filled later from the access map. A
	 * non-empty query is appended as one more must clause, so it has to be a complete JSON object;
	 * an empty string leaves three clauses.
	 */
	private static String prepareQueryClause(String query)
	{
		String queryClause = "{ \"bool\" : { \"must\" : [ { \"match_all\" : { } }, { \"range\" : { \"TIME\" : { \"from\" : $#from#, \"to\" : $#to# } } }, { \"bool\" : { \"should\" : [ { \"terms\" : { \"HOSTID\" : $#HOSTID# } }, { \"terms\" : { \"APPID\" : $#APPID# } } ] } } ";
		if(!query.equals(""))
		{
			queryClause = queryClause +" , " +query;
		}
		queryClause = queryClause + " ] } }";
		return queryClause;
	}
	
	/**
	 * Replaces each "$#key#" with its value. Pattern.quote and quoteReplacement make both literal,
	 * so "$" and "\" in values are copied as is. For example, "from" with "1000" turns "$#from#"
	 * into 1000. A null map leaves the clause unchanged.
	 */
	private static String replaceKeys(String clause, Map<String, String> valuesForReplacement)
	{
		if(valuesForReplacement != null)
		{
			for(Map.Entry<String, String>replacementData : valuesForReplacement.entrySet())
			{
				String value = replacementData.getValue();
				String key = "$#" + replacementData.getKey() + "#";
				clause = clause.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(value));
			}
		}
		return clause;
	}

	/**
	 * Each access entry replaces "$#key#" with the collection's toString() form, which for the
	 * standard collections is a bracketed, comma-separated list such as [1, 2]; this form goes in
	 * without quoting. The loop afterwards clears leftover placeholders.
	 */
	private static String replaceAccessMapKeys(String clause, Map<String, Collection<?>> accessMap)
	{
		if(accessMap != null)
		{
			for(Map.Entry<String, Collection<?>> replacementData : accessMap.entrySet())
			{
				String key = "$#" + replacementData.getKey() + "#";
				Collection<?> value = replacementData.getValue();
				clause = clause.replaceAll(Pattern.quote(key), value.toString());
			}
			
		}
		// placeholders left without an access value are replaced by an empty list
		while(clause.contains("$#"))
		{
			// Each pass takes the first "$#", finds the next "#" after it and replaces every copy
			// of that placeholder, so "$#APPID#" with no access entry becomes []. A "$#" at the
			// very end, or one with no closing "#" (indexOf gives -1, so end 0 is not past start),
			// ends the loop.
			int replacementStringStart = clause.indexOf("$#");
			if(replacementStringStart + 2 >= clause.length())
			{
				break;
			}
			int replacementStringEnd = clause.indexOf("#", replacementStringStart + 2) + 1;
			if(replacementStringEnd <= replacementStringStart)
			{
				break;
			}
			String replacementString = clause.substring(replacementStringStart, replacementStringEnd);
			clause = clause.replaceAll(Pattern.quote(replacementString), "[]");
		}
		return clause;
	}
	
	/**
	 * Maps exactly six interval strings to the matching calendar units; case matters, so "1M" is a
	 * month and "1m" a minute. Any other string, or a quoted one, returns null.
	 */
	private static DateHistogramInterval getDateHistogramInterval(String intervalString)
	{
		if(dateHistogramIntervalMap == null)
		{
			dateHistogramIntervalMap = new HashMap<String, DateHistogramInterval>();
			dateHistogramIntervalMap.put("1y", DateHistogramInterval.YEAR);
			dateHistogramIntervalMap.put("1M", DateHistogramInterval.MONTH);
			dateHistogramIntervalMap.put("1d", DateHistogramInterval.DAY);
			dateHistogramIntervalMap.put("1h", DateHistogramInterval.HOUR);
			dateHistogramIntervalMap.put("1m", DateHistogramInterval.MINUTE);
			dateHistogramIntervalMap.put("1s", DateHistogramInterval.SECOND);
		}
		return dateHistogramIntervalMap.get(intervalString);
	}
}
