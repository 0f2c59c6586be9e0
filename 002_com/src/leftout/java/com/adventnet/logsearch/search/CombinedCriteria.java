/*
 * Holds the inputs of one search request: the query string, time range, page length, direction,
 * view fields and result format from the constructor, plus optional settings added later through
 * setters. Several setters only log their arguments and keep nothing. The query returned by
 * getBasicSearchQueryStr depends on call order: once setBatchSearchInputs has installed a
 * LuceneCriteria, its query string replaces the constructor's. Time zone and time format getters
 * fall back to defaults when no value was set.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LuceneConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CombinedCriteria
{

	/**
	 * Appends a comma after every element, so {3,7} gives "[3,7,]" and an empty array gives "[]";
	 * a null array throws NullPointerException from the loop, so every caller's array argument
	 * must be non-null.
	 */
	private static String toStr(int[] intarr)
	{
		StringBuilder str = new StringBuilder("[");
		for(int b : intarr)
		{
			str.append(b+",");
		}
		str.append("]");
		return str.toString();
	}
	
  private static Logger logger = Logger.getLogger(CombinedCriteria.class.getName());

  /**
   * start_end_timeInMillis needs at least two elements, start at index 0 and end at index 1; a
   * shorter array throws ArrayIndexOutOfBoundsException. resourceArr, resourceFieldName, both
   * index ids and refresh are logged but not stored.
   */
  public CombinedCriteria(String searchQueryStr, String[] resourceArr, String resourceFieldName, int prevStartIndexId, int prevEndIndexId, long[] start_end_timeInMillis,
		  List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch, boolean refresh)
    {
		this.searchQueryStr = searchQueryStr;
      startTime = start_end_timeInMillis[0];
      endTime = start_end_timeInMillis[1];
      this.pageLength = pageLength;
      this.isForwardSearch = isForwardSearch;
      this.viewFields = viewFields;
      this.resultFormat = resultFormat;

      logger.fine("\n\n\nCombinedCriteria");
      logger.fine("searchQueryStr:"+searchQueryStr);
      // The message is built even when FINE is off, and Arrays.asList throws NullPointerException
      // for a null resourceArr, so that argument must be non-null.
      logger.fine("resourceArr:"+Arrays.asList(resourceArr));
      logger.fine("resourceFieldName:"+resourceFieldName);
      logger.fine("prevStartIndexId"+prevStartIndexId);
      logger.fine("start_end_timeInMillis:"+start_end_timeInMillis);
      logger.fine("viewFields:"+viewFields);
      logger.fine("resultFormat:"+resultFormat);
      logger.fine("pageLength:"+pageLength);
      logger.fine("isForwardSearch:"+isForwardSearch);
      logger.fine("refresh:"+refresh);
    }

  	/**
  	 * The -1 defaults of the time and page fields are always replaced by the constructor.
  	 */
  	private long startTime = -1;
  	public long getStartTimeInMillis()
  	{
  		return startTime;
  	}
  	
  	private long endTime = -1;
  	public long getEndTimeInMillis()
  	{
  		return endTime;
  	}

  	private int pageLength =-1;
  	public int getPageLength()
  	{
  		return pageLength;
  	}

	/**
	 * Overwrites the page length given to the constructor, so getPageLength returns the most
	 * recent value.
	 */
	public void setNextSearchResultCount(int len) {
		pageLength=len;
	}

	/**
	 * Starts as {-1, -1} until replaced by setPrevSearchBatchStoredPoints or setBatchSearchInputs;
	 * the array is kept and returned by reference, so changes made by a caller are seen here.
	 */
	private int[] stored_index_doc_ids = {-1, -1};
  public int[] getStoredIndexDocIds()
  {
	  return stored_index_doc_ids;
  }


    @Deprecated
    public  void setPrevSearchBatchStoredPoints(int[] storedPoints)
    {
    	// toStr runs before the assignment, so a null storedPoints throws and the previous array
    	// stays in place.
    	logger.fine("setPrevSearchBatchStoredPoints, storedPoints:"+toStr(storedPoints));
    	stored_index_doc_ids = storedPoints;   
    }


    private boolean isForwardSearch = true;
    public  boolean isForwardSearch()
    {
		return isForwardSearch;
    }
    
    private HashSet<String> excludeFields = null;
    public HashSet<String> getExcludeFields()
    {
		return excludeFields;
    }

    private List<String> viewFields = null;
    public List<String> getViewFields()
    {
    	logger.fine("returning viewfields:"+viewFields);
		return viewFields;
    }

    private LuceneConstants.ResultFormat resultFormat = null;
    public LuceneConstants.ResultFormat getResultFormat()
    {
    	return resultFormat;
    }


    private String searchQueryStr  = null;
    /**
     * Prefers luceneCrit's query string whenever setBatchSearchInputs has stored a non-null
     * LuceneCriteria; otherwise returns the constructor's string, which may be null.
     */
    public String getBasicSearchQueryStr()
    {
    	if(luceneCrit!=null)
    	{
    		logger.fine("returing querystring from luceneCrit object");
    		return luceneCrit.getQueryString();
    	}
    	logger.fine("returing search string since luceneCrit object is null");
		return searchQueryStr;
    }
    
    
    private String additionalQueryStr = null;
    public void setAdditionalQueryStr(String additionalQuery)
    {
    	additionalQueryStr = additionalQuery;
    }
    /**
     * Expects additionalQueryStr to be JSON shaped like {"script":{"script":"doc.x > 1"}}, which
     * yields "doc.x > 1". Malformed JSON or a missing key is logged at info level and gives null
     * instead of an exception.
     */
    public String getScriptQueryStr()
    {
    	if(additionalQueryStr!=null)
    	{
        	try
        	{
	    		JSONObject scriptQueryJSON= new JSONObject(additionalQueryStr);
	    		String returnScriptQuery= scriptQueryJSON.getJSONObject("script").getString("script");
    			return returnScriptQuery;
        	}
    		catch(Exception e)
    		{
    			logger.info("Exception while getting script from additionalQuery : "+e.toString());
    		}
    		return null;
    	}
    	logger.fine("additionalQueryStr is null so returing null");
    	// additionalQueryStr is null on this path, so null is returned.
    	return additionalQueryStr;
    }



    private boolean isCacheEnabled = false;
    public void setCacheEnabled(boolean isCacheEnabled)
    {
      logger.fine("isCacheEnable:"+isCacheEnabled);
      this.isCacheEnabled = isCacheEnabled;
    }
    public boolean isCacheEnabled()
    {
      return isCacheEnabled;
    }

    private long cacheId =-1;
	private String timeZoneID;
	private String timeFormat;
	private Map<String,Collection<?>> accessMap;

	public void setCacheId(long cacheId)
    {
    	logger.fine("cacheId:"+cacheId);
      this.cacheId= cacheId;
    }
    public long getCacheId()
    {
      return cacheId;
    }

    public void setTimeZoneID(String clientTimeZoneID)
    {
    	logger.fine("timeZoneID:"+clientTimeZoneID);
    	this.timeZoneID = clientTimeZoneID;
    }
    
    /**
     * The first call with no zone set stores the JVM default ID, so later changes to the JVM
     * default do not affect this object; a later setTimeZoneID still replaces it.
     */
    public String getTimeZoneID()
    {
    	if(timeZoneID==null)
    	{
    		logger.fine("timeZoneID:"+timeZoneID+", so returning default zoneID");
    		timeZoneID= TimeZone.getDefault().getID();
    	}
    	return timeZoneID;
    }

    public void setTimeFormat(String clientTimeFormat)
    {
    	this.timeFormat = clientTimeFormat;
    }
    
    /**
     * Unlike getTimeZoneID, the default pattern is returned without being stored, so each call
     * repeats the null check.
     */
    public String getTimeFormat()
    {
    	if(timeFormat==null)
    	{
    		logger.fine("timeFormat:"+timeFormat+", so returning default format");
    		return "dd MMM yyyy, HH:mm:ss";
    	}
    	return timeFormat;
    }
    
    
    public void setAccessMap(Map<String,Collection<?>> accessMap)
    {
    	this.accessMap= accessMap;
    }
    public Map<String,Collection<?>> getAccessMap()
    {
    	return accessMap;
    }


    private LuceneCriteria luceneCrit = null;
    /**
     * Only luceneCrit and stored_index_doc_ids are kept; the row-id arrays and
     * prevDoc_current_approx_total are logged only. All four arrays must be non-null because toStr
     * is applied to each of them.
     */
    public void setBatchSearchInputs(LuceneCriteria luceneCrit, int[] start_doc_row_ids, int[] end_doc_row_ids, int[] stored_index_doc_ids, int[] prevDoc_current_approx_total) throws Exception
    {
      this.luceneCrit =luceneCrit;
      logger.fine("luceneCrit:"+luceneCrit);
      logger.fine("start_doc_row_ids:"+toStr(start_doc_row_ids));
      logger.fine("end_doc_row_ids:"+toStr(end_doc_row_ids));
      logger.fine("stored_index_doc_ids:"+toStr(stored_index_doc_ids));
      // Set after the log call, so a null array throws before any stored ids change, although
      // luceneCrit has already been replaced.
      this.stored_index_doc_ids = stored_index_doc_ids;
      logger.fine("prevDoc_current_approx_total:"+toStr(prevDoc_current_approx_total));
    }

   /**
    * Logs its three arguments and stores none of them; the viewFields passed here do not replace
    * the constructor's list.
    */
   public void setSingleGroupByDetails(String groupByFieldName, String queryStr, List<String> viewFields) {
	   logger.fine("groupByFieldName:"+groupByFieldName);
	   logger.fine("queryStr:"+queryStr);
	   logger.fine("viewFields:"+viewFields);
  }

	public void setCalculateFieldDetails(List<String> calculateFieldList)
    {
		logger.fine("calculateFieldList:"+calculateFieldList);
	}

	/**
	 * Logs only; prevDocIdArr must be non-null because of toStr.
	 */
	public void setBasicSearchInputs(int[] prevDocIdArr, long basicCount, LuceneConstants.SearchCount requiredCountType)
	{
		logger.fine("prevDocIdArr:"+toStr(prevDocIdArr));
		logger.fine("basicCount:"+basicCount);
		logger.fine("requiredCountType:"+requiredCountType);
	}
	
    public void setBasicPartialCountDetails(long prevPartialExactCount, int partialCountIndexPtr, int maxDirsForPartialCount)
    {
		logger.fine("prevPartialExactCount:"+prevPartialExactCount);
		logger.fine("partialCountIndexPtr:"+partialCountIndexPtr);
		logger.fine("maxDirsForPartialCount:"+maxDirsForPartialCount);
    }


    public void setFlagId(String flagId)
    {
    	logger.fine("flagId:"+flagId);
    }

    private boolean isHighLightResult = false;
    public void setHighLightResults(boolean action)
    {
      isHighLightResult = action;
    }
    public boolean isHighLightResults()
    {
      return isHighLightResult;
    }

    /**
     * Starts as the shared immutable empty map, so callers receive an empty, read-only map until
     * the setter runs; the setter accepts any map, including null.
     */
    private Map logTypeVsViewFieldsMap = Collections.EMPTY_MAP;
    public void setLogTypeVsViewFieldsMap(Map typeVsFieldsMap)
    {
    	logger.fine("typeVsFieldsMap:"+typeVsFieldsMap);
		logTypeVsViewFieldsMap = typeVsFieldsMap;
    }
    public  Map getLogTypeVsViewFieldsMap()
    {
		return logTypeVsViewFieldsMap;
    }


    public void setExcludeFields(HashSet<String> excludeFields)
    {
    	logger.fine("excludeFields:"+excludeFields);
		this.excludeFields = excludeFields;
    }


    /**
     * Stays null until set, so callers of the getter must handle null.
     */
    private Map<Long, String> formatIdVsTypeNameMap = null;
    public void setFormatIdVsTypeNameMap(Map<Long, String> formatIdVsTypeNameMap)
    {
    	logger.fine("formatIdVsTypeNameMap:"+formatIdVsTypeNameMap);
      this.formatIdVsTypeNameMap = formatIdVsTypeNameMap;
    }
    public Map<Long, String> getFormatIdVsTypeNameMap()
    {
      return formatIdVsTypeNameMap ;
    }

    
    private boolean searchOnDocIdASC = false;
    /**
     * A setter despite lacking the set prefix; the value is read back through isSearchOnDocIdASC.
     */
    public void searchOnDocIdASC(boolean docIdAsc)
    {
    	logger.fine("docIdAsc:"+docIdAsc);
    	this.searchOnDocIdASC = docIdAsc;
    }
    public boolean isSearchOnDocIdASC()
    {
      return searchOnDocIdASC;
    }

  


    /**
     * This flag, findRecentResults and isLogtypeBasedCSVExport are written by their setters and
     * have no getter in this class.
     */
    @Deprecated
    private boolean isExport= false;
    @Deprecated
    public void setExportRequest(boolean export)
    {
    	logger.fine("Deprication! setExportRequest:"+export);
    	isExport = export;
    }


    @Deprecated
  	private boolean findRecentResults = false;
	@Deprecated
  	public void setFindRecentResults(boolean findRecentResults) 
  	{
		logger.fine("Deprication! setFindRecentResult:"+findRecentResults);
		this.findRecentResults = findRecentResults; 
	}
  	
  	
    @Deprecated
    private boolean isLogtypeBasedCSVExport = false;
    @Deprecated
    public void setLogTypeBasedCSVExport(boolean isLogTypeBasedCSVExport)
    {
    	logger.fine("isLogTypeBasedCSVExport:"+isLogTypeBasedCSVExport);
    	this.isLogtypeBasedCSVExport = isLogTypeBasedCSVExport;
    }

    
    @Deprecated
    public void setPrevIndexIdForNextSearch(int indexId)
    {
    	logger.fine("setPrevIndexIdForNextSearch is "+indexId);
    }
    
    /**
     * Its values are passed to clearWarmIndexesAfterExport, which logs the chosen value and keeps
     * nothing.
     */
    @Deprecated
    public static enum CLEAR_WARM_INDEX
    {
    	@Deprecated 
    	DEFAULT,
		@Deprecated 
		YES,
		@Deprecated 
        FORCE;
    }
  	
    @Deprecated
    public void clearWarmIndexesAfterExport(CLEAR_WARM_INDEX clear)
    {
    	logger.fine("Deprication! clearWarmIndexesAfterExport(CLEAR_WARM_INDEX clear) called");
    	logger.fine("clearType:"+clear);
    }

   
    /**
     * Logs only; the array must be non-null because of toStr, and the same holds for
     * setPrevSearchBatchDocRowIdArr.
     */
    @Deprecated
  	public void setPrevSearchBasicDocIdArr(int[] docIdArr)
  	{
  		logger.fine("setPrecSearchBasicDocIdArr docIdArr:"+toStr(docIdArr));
  	}
  	
  	
  	@Deprecated
  	public void setPrevSearchBatchDocRowIdArr(int[] batchDocRowIdArr)
  	{
  		logger.fine("setPrevSearchBatchDocRowIdArr batchDocRowIdArr:"+toStr(batchDocRowIdArr));
  	}

  	
    @Deprecated
    public void setResultRowNumberForAllFieldData(int resultRowNumber)
    {
    	logger.fine("setResultRowNumberForAllFieldData resultRowNumber:"+resultRowNumber);
    }



}
