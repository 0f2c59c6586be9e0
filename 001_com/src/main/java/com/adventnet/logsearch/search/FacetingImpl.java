/*
 * Runs a count-only Elasticsearch search over log or correlation indices in a time range and turns
 * its aggregations into ordered key and count lists for charting. getFacetResultObj drives the
 * flow: it picks the facet field, calls getSearchResponse once, or twice for SEVERITY (Windows
 * hosts, then the rest), and hands the responses to FacetHitsResultStorer, which merges buckets
 * and later reformats time keys. With no facet field the search builds a date histogram whose
 * interval, time field name and key pattern are chosen from the range length and kept in instance
 * fields that the storer then receives. With a facet field it builds top and least terms
 * aggregations. The result object is cached, so the setters only affect searches run before the
 * first getFacetResultObj call.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterDetails;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are rewritten while searching (interval, time field, pattern and, for SEVERITY,
 * the query string), so they hold the state of the last search run.
 */
public class FacetingImpl
{
	private static Logger logger = Logger.getLogger(FacetingImpl.class.getName());

	/**
	 * The three aggregation names are shared by the request builder and the storer, which looks
	 * buckets up by them.
	 */
	private static final String DATE_RANGE_HIST_AGGS_NAME = "dateRangeHistAggs";

	private static final String TOP_TERMS_AGGS_NAME = "topTermsAggs";

	private static final String LEAST_TERMS_AGGS_NAME = "leastTermsAggs";

	/**
	 * Histogram bucket keys come back in this format; getFormatedKeyList parses keys with it
	 * before converting them to the chosen pattern.
	 */
	private static final String DETAILED_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
	
	private String searchQueryStr = null;

	private long startTimeInMills = 0;

	private long endTimeInMills = 0;

	private String[] facetFieldNames = null;

	private DAEUtils.IndexType indexType = null;

	/**
	 * Host selection for the time-range filter; only log-index searches pass it, correlation
	 * searches pass null.
	 */
	private Map<String, Collection<?>> accessMap = null;

	/**
	 * Cached result; built once by getFacetResultObj, or with a null field by getSearchResponse
	 * when no index falls in the range.
	 */
	private FacetHitsResultStorer facetHitsResultStorer = null;

	/**
	 * Times are epoch milliseconds; only the first facet name is used, and no names or a single
	 * null name means a time histogram.
	 */
	public FacetingImpl(String searchQueryStr, long startTime, long endTime,
			Map<String, Collection<?>> accessMap, DAEUtils.IndexType indexType,
			String... facetFieldNames)
	{
		logger.info("FecetingImpl for query:"+searchQueryStr+",startDate:"+startTime+",endDate:"+endTime);

		this.searchQueryStr = searchQueryStr;
		this.startTimeInMills = startTime;
		this.endTimeInMills = endTime;
		this.facetFieldNames = facetFieldNames;
		this.indexType = indexType;

		this.accessMap = accessMap;
	}

	/**
	 * Bucket count for each terms aggregation, so per response the top and least lists each get at
	 * most this many entries.
	 */
	private int requiredResultCount = 10;

	public void setRequiredResultCount(int count)
	{
		this.requiredResultCount = count;

		logger.info("search requiredResultCount is "+requiredResultCount);
	}

	private TimeZone timeZone;

	/**
	 * Must be set before a histogram search, whose time zone is taken from this value's ID; it is
	 * also copied to the storer for key formatting.
	 */
	public void setTimeZone(TimeZone timeZone) 
	{
		logger.info("timeZone:"+timeZone);

		this.timeZone = timeZone;
	}

	/**
	 * These defaults describe minute-level buckets; getSearchResponse overwrites both except for
	 * the five-minute case and explicit intervals it does not list.
	 */
	private String timeFieldName = "MI_TIME";

	private String dateFormatStr = "yyyyMMddHHmm";

	/**
	 * Histogram interval in Elasticsearch notation; when null it is derived from the range and
	 * then kept, so later searches on this instance reuse it.
	 */
	private String intervalString = null;

	public void setintervalString(String intervalString) 
	{
		logger.info("intervalString:"+intervalString);

		this.intervalString = intervalString;
	}

	private SearchResponse getSearchResponse() 
	{
		// A null index type counts as a log-index search.
		boolean isLogIndexSearch= indexType == null || indexType == DAEUtils.IndexType.LOGINDEX;

		HashSet<String> allLogIndicesSet = null;
		if(isLogIndexSearch)
		{
			LogIndexer.updateLogIndicesSetAndMap();
			allLogIndicesSet = LogIndexer.getLogIndicesSet();
		}
		else
		{
			LogIndexingAPI logIndexingAPI = LogIndexingAPI.getInstance();
			logIndexingAPI.updateCorrIndicesSet();
			allLogIndicesSet = logIndexingAPI.getCorrIndicesSet();
		}

		// Index selection and the archive call work in seconds, while the query filter below uses
		// the millisecond values.
		long startTimeInSec = startTimeInMills / 1000;
		long endTimeInSec = endTimeInMills / 1000;

		Client client = Node.getClient();

		String indexPrefix = (isLogIndexSearch) ? "logs_" : "corr_";

		// Called with the same second range and prefix used by the selection below, and before
		// that selection runs.
		ArchiveManager.unArchiveIndices(client, startTimeInSec, endTimeInSec, false, indexPrefix);

		HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allLogIndicesSet, startTimeInSec, endTimeInSec);
		logger.info("selected indices : "+selIndicesSet);

		// No search is sent here; getFacetResultObj then builds a storer from the null response,
		// whose constructor skips a null first response and leaves every list empty.
		if(selIndicesSet.size() == 0)
		{
			this.facetHitsResultStorer = new FacetHitsResultStorer(null);

			logger.info("no indices found to search");

			return null;
		}

		String[] selIndicesArray = new String[selIndicesSet.size()];
		selIndicesSet.toArray(selIndicesArray);

		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(selIndicesArray);
		// Unavailable indices are ignored and an empty index list is allowed; wildcards are
		// expanded to neither open nor closed indices.
		searchRequestBuilder.setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));

		// Aggregations are still computed; only hit documents are left out of the response.
		searchRequestBuilder.setSize(0); // since we only need search hits count

		String query = LogSearchUtils.formatLogSearchQuery(this.searchQueryStr).toString();
		// The formatted query is parsed as query-string syntax, allowing leading wildcards and
		// analyzing wildcard terms.
		QueryBuilder searchQueryBuilder = QueryBuilders.queryStringQuery(query)
				.defaultField(null)
				.allowLeadingWildcard(true)
				.analyzeWildcard(true);
		// Query, time range and host selection are combined into one bool query, which the terms
		// branch below extends with an exists clause.
		BoolQueryBuilder boolQueryBuilder = LogSearchUtils.applyTimeRangeAndSelectHosts(searchQueryBuilder,
				startTimeInMills, endTimeInMills, (isLogIndexSearch) ? accessMap : null);
		searchRequestBuilder.setQuery(boolQueryBuilder);

		// add facet params
		// I could pass multiple facets, but using only first

		if((facetFieldNames == null) || (facetFieldNames.length == 0) || ((facetFieldNames.length == 1) && (facetFieldNames[0] == null)))
		{
			// getting complete graph- if field name is null and dates are not null (time clause)
			
			long delta = this.endTimeInMills - this.startTimeInMills;
			// Defaults are scale 1 and no offset; each branch below sets the unit plus the
			// matching time field name and key pattern.
			String intervalScale = "1";
			String intervalTypeStr = null;
			String offsetStr = "0";
			TimeUnit delUnit = TimeUnit.MILLISECONDS;

			if(this.intervalString == null)
			{
				// Ranges are compared in milliseconds: 60 days or more gives monthly buckets, over
				// 8 days weekly, over 1 day daily, over 1 hour hourly, else five minutes. A 3-day
				// range is 259,200,000 ms, above 86,400,000 but not above 691,200,000, so it gets
				// 1d, D_TIME and yyyyMMdd.
				if(delta >= delUnit.convert(60, TimeUnit.DAYS))
				{
					this.timeFieldName = "MON_TIME";
					this.dateFormatStr = "yyyyMM";
					intervalTypeStr = "M";
				}
				else if(delta > delUnit.convert(8, TimeUnit.DAYS))
				{
					this.timeFieldName = "WM_TIME";
					// The week unit takes no scale, so the interval string is just week, and the
					// -8d offset shifts its bucket boundaries.
					intervalScale = "";
					intervalTypeStr = "week";
					this.dateFormatStr = "yyyyMMW";
					offsetStr = "-8d";
				}
				else if(delta > delUnit.convert(1, TimeUnit.DAYS))
				{
					this.timeFieldName = "D_TIME";
					this.dateFormatStr = "yyyyMMdd";
					intervalTypeStr = "d";
				}
				else if(delta > delUnit.convert(1, TimeUnit.HOURS))
				{
					this.timeFieldName = "H_TIME";
					this.dateFormatStr = "yyyyMMddHH";
					intervalTypeStr = "h";
				}
				else
				{
					// Five-minute buckets keep the default MI_TIME field and minute pattern.
					intervalTypeStr = "m";
					intervalScale = "5";
				}

				this.intervalString = intervalScale + intervalTypeStr;
			}
			else if("1y".equals(this.intervalString))
			{
				// An explicit interval only changes field and pattern for the listed values; any
				// other string is used as given with the current field and pattern.
				this.timeFieldName = "Y_TIME";
				this.dateFormatStr = "yyyy";
			}
			else if("1M".equals(this.intervalString))
			{
				this.timeFieldName = "MON_TIME";
				this.dateFormatStr = "yyyyMM";
			}
			else if("1d".equals(this.intervalString))
			{
				this.timeFieldName = "D_TIME";
				this.dateFormatStr = "yyyyMMdd";
			}
			else if("1h".equals(this.intervalString))
			{
				this.timeFieldName = "H_TIME";
				this.dateFormatStr = "yyyyMMddHH";
			}
			else if("1s".equals(this.intervalString))
			{
				this.timeFieldName = "S_TIME";
				this.dateFormatStr = "yyyyMMddHHmmss";
			}

			logger.info("interval:"+this.intervalString);

			// The histogram always runs on the TIME field; timeFieldName and dateFormatStr only
			// travel to the storer, which reformats the detailed keys returned in the configured
			// zone.
			DateHistogramInterval intervalObj = new DateHistogramInterval(this.intervalString);

			DateHistogramAggregationBuilder histogramAggregationBuilder = new DateHistogramAggregationBuilder(DATE_RANGE_HIST_AGGS_NAME);
			histogramAggregationBuilder = histogramAggregationBuilder.field("TIME")
					.dateHistogramInterval(intervalObj)
					.offset(offsetStr).
					timeZone(DateTimeZone.forID(this.timeZone.getID())).
					format(DETAILED_TIME_FORMAT);
			searchRequestBuilder.addAggregation(histogramAggregationBuilder);
		}
		else
		{
			//top and least terms/facets

			String facetFieldName = facetFieldNames[0];

			logger.info("aggregating for field : "+facetFieldName);

			// Documents lacking the facet field are excluded, so the terms buckets only count
			// documents that have it.
			boolQueryBuilder.must(QueryBuilders.existsQuery(facetFieldName));

			AggregationBuilder topTermsBuilder = AggregationBuilders.terms(TOP_TERMS_AGGS_NAME).field(facetFieldName).size(requiredResultCount);
			searchRequestBuilder.addAggregation(topTermsBuilder);

			// Same field and size as the top terms, ordered by ascending document count to get the
			// rarest values.
			AggregationBuilder leastTermsBuilder = AggregationBuilders.terms(LEAST_TERMS_AGGS_NAME).field(facetFieldName)
					.size(requiredResultCount).order(Terms.Order.count(true));
			searchRequestBuilder.addAggregation(leastTermsBuilder);
		}

		logger.info("faceting's searchRequest : "+searchRequestBuilder);

		// Sends the request and waits for the response.
		SearchResponse searchResponse = searchRequestBuilder.get();

		return searchResponse;		
	}

	public FacetHitsResultStorer getFacetResultObj() 
	{
		// Only the first call searches; later calls return the cached storer and only refresh the
		// availability flag.
		if(this.facetHitsResultStorer == null)
		{
			String fieldName = "TIME";

			if((facetFieldNames != null) && (facetFieldNames.length > 0) && (facetFieldNames[0] != null))
			{
				fieldName = facetFieldNames[0];
			}

			//if facet fieldName is not "time" and not severity too, we will just return storer resultant object

			if(!fieldName.equals("SEVERITY"))
			{
				// Any field other than exactly SEVERITY, including TIME, needs one search.
				SearchResponse searchResponse = getSearchResponse();
				this.facetHitsResultStorer = new FacetHitsResultStorer(fieldName, searchResponse);
			}
			else
			{
				// facet is on SEVERITY field; padding HOSTTYPE as raw query and adding to search query
				
				String sqBackup = this.searchQueryStr;

				// Order matters: the storer converts severities of the first response as Windows
				// and of every later one as non-Windows.
				this.searchQueryStr = "(HOSTTYPE:windows) AND ("+sqBackup+")";
				SearchResponse winSearchResponse = getSearchResponse();

				this.searchQueryStr = "(-HOSTTYPE:windows) AND ("+sqBackup+")";
				SearchResponse linSearchResponse = getSearchResponse();

				this.facetHitsResultStorer = new FacetHitsResultStorer(fieldName, winSearchResponse, linSearchResponse);
			}

			// Field and pattern are set by getSearchResponse, so they can only be copied after the
			// search.
			this.facetHitsResultStorer.setTimePattern(this.dateFormatStr);
			this.facetHitsResultStorer.setTimeFieldName(this.timeFieldName);
			this.facetHitsResultStorer.setTimeZone(this.timeZone);
		}

		//setting the status as part of facet storer
		JSONObject clusterInfo = ESClusterDetails.getClusterInfo();

		try
		{
			// Missing cluster info or a Red status in any letter case marks data as incomplete; if
			// Status is absent, the JSONException leaves the flag unchanged.
			if(clusterInfo != null && !clusterInfo.getString("Status").equalsIgnoreCase("Red"))
			{
				this.facetHitsResultStorer.setFullDataAvailable(true);
			}
			else
			{
				this.facetHitsResultStorer.setFullDataAvailable(false);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return this.facetHitsResultStorer;
	}

	/**
	 * Keeps merged bucket keys and counts in parallel lists, where index i of a key list matches
	 * index i of its count list, plus totals summed over all responses.
	 */
	public static final class FacetHitsResultStorer
	{
		private String fieldName;

		private TimeZone timeZone;
		public void setTimeZone(TimeZone timeZone) 
		{
			this.timeZone = timeZone;
		} 
		public TimeZone getTimeZone() 
		{
			return this.timeZone;
		} 

		/**
		 * A null array, empty array or null first response leaves every list empty and totals at
		 * zero. Histogram responses append one key per bucket; terms responses fill the main lists
		 * from top buckets and least lists from least buckets. A key that converts to the same
		 * severity string in both responses, with counts 5 and 3, becomes one entry of 8.
		 */
		public FacetHitsResultStorer(String fieldName, SearchResponse...searchResponses)
		{
			this.fieldName = fieldName;

			long sum = 0;

			this.storerKeyList = new ArrayList<String>();
			this.storerHitsCountList = new ArrayList<Integer>();

			// The SEVERITY match is case-insensitive here.
			boolean isSeverityField = (this.fieldName != null) && (this.fieldName.equalsIgnoreCase("SEVERITY"));
			boolean isWindowsSeverity = true;
			if((searchResponses != null) && (searchResponses.length > 0) && (searchResponses[0] != null))
			{
				for (SearchResponse searchResponse : searchResponses) 
				{
					// Total hits and time taken are summed across responses.
					this.searchTotal += searchResponse.getHits().getTotalHits();

					//for get time series facet
					if(searchResponse.getAggregations().get(DATE_RANGE_HIST_AGGS_NAME) != null)
					{
						Histogram dateRangeHistAggs = searchResponse.getAggregations().get(DATE_RANGE_HIST_AGGS_NAME);

						for (Histogram.Bucket entry : dateRangeHistAggs.getBuckets()) 
						{
							String key = entry.getKeyAsString();
							// Document counts are narrowed to int.
							int count = (int)entry.getDocCount();

							sum += count;

							// adding to storer key list
							storerKeyList.add(key);
							storerHitsCountList.add(count);

							// resultCount grows only for new main-list entries; merged duplicates
							// and least-list entries do not raise it.
							resultCount++;
						}
					}
					else //if terms/facet based
					{
						// Least lists are created only for terms responses, so they stay null for
						// histogram results.
						if(this.storerLeastKeyList == null)
						{
							this.storerLeastKeyList = new ArrayList<String>();
						}

						if(this.storerLeastHitsCountList == null)
						{
							this.storerLeastHitsCountList = new ArrayList<Integer>();
						}

						//terms agg - top n records (descending order of count)

						Terms topTerms = searchResponse.getAggregations().get(TOP_TERMS_AGGS_NAME);

						for (Terms.Bucket entry : topTerms.getBuckets()) 
						{
							String key = entry.getKeyAsString();
							int count = (int) entry.getDocCount();

							//converting to Severity string
							if(isSeverityField)
							{
								Object newKey = LogSearchUtils.convertToSeverityString(key, isWindowsSeverity);
								key = newKey.toString();
							}

							//checking duplicates -  if found adding docCount to earlier entry
							int keyIndex = storerKeyList.indexOf(key);
							if(keyIndex == -1)
							{
								// adding to storer key list
								storerKeyList.add(key);
								storerHitsCountList.add(count);

								resultCount++;
							}
							else
							{
								count += storerHitsCountList.get(keyIndex);
								storerHitsCountList.set(keyIndex, count);
							}
						}

						//terms agg - least n records (ascending order of count)

						Terms leastTerms = searchResponse.getAggregations().get(LEAST_TERMS_AGGS_NAME);

						for (Terms.Bucket entry : leastTerms.getBuckets()) 
						{
							String key = entry.getKeyAsString();
							int count = (int) entry.getDocCount();

							//converting to Severity string
							if(isSeverityField)
							{
								Object newKey = LogSearchUtils.convertToSeverityString(key, isWindowsSeverity);
								key = newKey.toString();
							}

							//checking duplicates -  if found adding docCount to earlier entry
							int keyIndex = storerLeastKeyList.indexOf(key);
							if(keyIndex == -1)
							{
								storerLeastKeyList.add(key);
								storerLeastHitsCountList.add(count);
							}
							else
							{
								count += storerLeastHitsCountList.get(keyIndex);
								storerLeastHitsCountList.set(keyIndex, count);
							}
						}
					}

					isWindowsSeverity = false; // since first resp - windows; second resp - linux

					this.timeTaken += searchResponse.getTookInMillis();
				}
			}

			// Sorting is only needed after merging two or more terms responses, since each single
			// response already arrives in count order.
			if ((searchResponses != null) && (searchResponses.length >= 2) && (this.storerLeastKeyList != null))
			{
				//sort on terms agg
				bubbleSort(true);
				bubbleSort(false);
			}

			logger.info("totalHitsFromSearch: "+this.searchTotal);
			logger.info("sumOfAggs:"+sum);
			logger.info("storerKeyList: "+this.storerKeyList);
			logger.info("storerHitsCountList: "+this.storerHitsCountList);
			logger.info("fullDataAvailabe: "+isFullDataAvailable());
		}

		/**
		 * Reorders a key list and its count list together, descending for the top lists and
		 * ascending for the least lists, using size passes of adjacent swaps. Equal counts are
		 * never swapped, so ties keep their merge order; with false the least lists must already
		 * exist.
		 */
		public void bubbleSort(boolean top)
		{
			List<String> keys = top ? storerKeyList : storerLeastKeyList;
			List<Integer> vals = top ? storerHitsCountList : storerLeastHitsCountList;

			if(keys.size() <= 1)
			{
				return;
			}

			for (int i = 0; i < keys.size(); i++)
			{
				for (int j = 0; j < keys.size() - 1; j++) 
				{
					Integer val1 = vals.get(j);
					Integer val2 = vals.get(j+1);

					boolean swapFlag = top ? (val1 < val2) : (val1 > val2);

					if(swapFlag)
					{
						String tempKey = keys.get(j);
						keys.set(j, keys.get(j+1));
						keys.set(j+1, tempKey);

						vals.set(j, val2);
						vals.set(j+1, val1);
					}
				}
			}
		}

		private List<String> storerKeyList = null;

		/**
		 * For the TIME field returns a new list of keys reformatted to timePattern; other fields
		 * get the stored list itself.
		 */
		public List<String> getStorerKeyList() 
		{
			if(this.fieldName.equals("TIME"))
			{
				return getFormatedKeyList(this.storerKeyList, this.timePattern);
			}
			else
			{
				return this.storerKeyList;
			}
		}

		private List<String> storerLeastKeyList = null;

		public List<String> getStorerLeastKeyList() 
		{
			if(this.fieldName.equals("TIME"))
			{
				return getFormatedKeyList(this.storerLeastKeyList, this.timePattern);
			}
			else
			{
				return this.storerLeastKeyList;
			}
		}

		/**
		 * Each key is parsed from DETAILED_TIME_FORMAT and rewritten with the given pattern, both
		 * in the storer's time zone; one unparsable key makes the whole result null. With pattern
		 * yyyyMMdd, every key falling on the same day becomes the same eight-digit string.
		 */
		private List<String> getFormatedKeyList(List<String> keys, String format)
		{
			logger.info("keys:"+keys);

			SimpleDateFormat toFormat = new SimpleDateFormat(format);
			toFormat.setTimeZone(timeZone);
			SimpleDateFormat fromFormat = new SimpleDateFormat(DETAILED_TIME_FORMAT);
			fromFormat.setTimeZone(timeZone);

			logger.info("fromFormat:"+fromFormat+",toFormat:"+toFormat+",timeZone:"+timeZone);

			List<String> result = new ArrayList<String>();

			Date date = null;

			for (String key : keys) 
			{
				try 
				{
					date = fromFormat.parse(key);
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
					return null;
				}

				result.add(toFormat.format(date));
			}

			logger.info("newKeys:"+keys);

			return result;
		}

		private List<Integer> storerHitsCountList = null;

		public List<Integer> getStorerHitsCountList() 
		{
			return this.storerHitsCountList;
		}

		private List<Integer> storerLeastHitsCountList = null;

		public List<Integer> getStorerLeastHitsCountList() 
		{
			return this.storerLeastHitsCountList;
		}

		/**
		 * Returns true regardless of the data.
		 */
		@Deprecated
		public boolean isCompleteGraph()
		{
			return true;
		}

		/**
		 * Time field name matching the histogram interval, copied in by getFacetResultObj after
		 * the search.
		 */
		private String timeFieldName = null;

		public void setTimeFieldName(String timeFieldName) 
		{
			this.timeFieldName = timeFieldName;
		}

		public String getTimeFieldName() 
		{
			return this.timeFieldName;
		}

		private String timePattern = null;

		public void setTimePattern(String timePattern) 
		{
			this.timePattern = timePattern;
		}

		public String getTimePattern() 
		{
			return this.timePattern;
		}

		private int resultCount = 0;

		public int getResultsCount() 
		{
			return this.resultCount;
		}

		private long searchTotal = 0;

		public long getSearchTotal() 
		{
			return this.searchTotal;
		}

		/**
		 * Set from cluster status after construction, so it is still false when the constructor
		 * logs it.
		 */
		private boolean fullDataAvailable;
		public boolean isFullDataAvailable() 
		{
			return this.fullDataAvailable;
		}

		public void setFullDataAvailable(boolean fullDataAvailable) 
		{
			this.fullDataAvailable = fullDataAvailable;
		}

		private long timeTaken = 0;

		public long getTimeTaken() 
		{
			return this.timeTaken;
		}
	}
}
