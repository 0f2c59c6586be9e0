/*
 * Carries the settings of one log search: the query string, a time window, page length and
 * direction, the fields to show or exclude, result format, cache use, time zone and time format,
 * and the point where the previous batch stopped. The constructor fixes the core values, optional
 * setters add the rest, and plain getters return them. Calling setBatchSearchInputs changes what
 * getBasicSearchQueryStr returns, because a LuceneCriteria set there is preferred over the
 * constructor's query string.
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

public class CombinedCriteria {

	/**
	 * Builds a bracketed text form of an int array for the log, with a comma after each element,
	 * so {3,7} becomes "[3,7,]" and an empty array becomes "[]".
	 */
	private static String toStr(int[] array) {
		StringBuilder str = new StringBuilder("[");
		for(int i:array) {
			str.append(i+",");
		}
		str.append("]");
		return str.toString();
	}

	private static Logger logger = Logger.getLogger(CombinedCriteria.class.getName());

	/**
	 * startTime_endTimeInMillis must hold at least two entries, start first and end second, or the
	 * array reads throw. fileNameFilters must not be null because it is passed to Arrays.asList
	 * for logging.
	 */
	public CombinedCriteria(String queryStr,String[] fileNameFilters,String parent_dir,int prevIndexId,int startIndex_endIndex,long[] startTime_endTimeInMillis,List viewFields,LuceneConstants.ResultFormat format,int actualCountReqLength,boolean isForwardSearch,boolean searchOnBasicRecentSegments) {
		this.searchQueryStr = queryStr;

		//sets the timeDetails
		this.startTime = startTime_endTimeInMillis[0];
		// Both times stay in epoch milliseconds exactly as given; the order of start and end is
		// not checked here.
		this.endTime = startTime_endTimeInMillis[1];

		//number of results the batch should return
		this.pageLength = actualCountReqLength;

		//tells the search and iterate direction
		this.isForwardSearch = isForwardSearch;

		this.viewFields = viewFields;
		this.resultFormat = format;

		logger.fine("\n\n\nCombinedCriteria");
		logger.fine("searchQueryStr:"+queryStr);
		logger.fine("resourceArr:"+Arrays.asList(fileNameFilters));
		logger.fine("resourceFieldName:"+parent_dir);
		logger.fine("prevStartIndexId"+prevIndexId);
		logger.fine("start_end_timeInMillis:"+startTime_endTimeInMillis);
		logger.fine("viewFields:"+viewFields);
		logger.fine("resultFormat:"+format);
		logger.fine("pageLength:"+actualCountReqLength);
		logger.fine("isForwardSearch:"+ isForwardSearch);
		logger.fine("refresh:"+ searchOnBasicRecentSegments);
	}

	/**
	 * The -1 defaults are overwritten by the constructor, so they are only seen before
	 * construction completes.
	 */
	private long startTime =-1;
	public long getStartTimeInMillis() {
		return startTime;
	}

	private long endTime = -1;
	public long getEndTimeInMillis() {
		return endTime;
	}

	private int pageLength = -1;
	public int getPageLength() {
		return pageLength;
	}
	/**
	 * Lets a caller change the page length after construction, for example to ask a follow-up
	 * batch for a different number of results than the first.
	 */
	public void setNextSearchResultCount(int len) {
		pageLength = len;
	}

	//keeps batchsearch details
	private int[] stored_index_doc_ids = new int[]{-1,-1};
	/**
	 * Returns the stored array itself, so a caller writing into it changes this object's state
	 * too; the default is the pair {-1,-1}.
	 */
	public int[] getStoredIndexDocIds() {
		return stored_index_doc_ids;
	}
	@Deprecated
	public void setPrevSearchBatchStoredPoints(int[] stored_points) {
		logger.fine("setPrevSearchBatchStoredPoints, storedPoints:"+toStr(stored_points));
		stored_index_doc_ids = stored_points;
	}

	private boolean isForwardSearch = true;
	//tells the search direction
	public boolean isForwardSearch() {
		return isForwardSearch;
	}

	private HashSet<String> excludeFields = null;
	public HashSet<String> getExcludeFields() {
		return excludeFields;
	}

	private List<String> viewFields = null;
	//tells which fields should be displayed
	public List<String> getViewFields() {
		logger.fine("returning viewfields:"+viewFields);
		return viewFields;
	}

	private LuceneConstants.ResultFormat resultFormat = null;
	public LuceneConstants.ResultFormat getResultFormat() {
		return resultFormat;
	}

	private String searchQueryStr = null;
	//returns the luceneCrit query if set, otherwise the given query
	public String getBasicSearchQueryStr(){
		// A non-null luceneCrit takes precedence, so once setBatchSearchInputs has installed one,
		// the constructor's query string is no longer returned.
		if(luceneCrit != null){
			logger.fine("returing querystring from luceneCrit object");
			return luceneCrit.getQueryString();
		}else{
			logger.fine("returing search string since luceneCrit object is null");
			return searchQueryStr;
		}
	}


	private boolean isCacheEnabled = false;
	public void setCacheEnabled(boolean isEnabled){
		logger.fine("isCacheEnable:"+isEnabled);
		isCacheEnabled = isEnabled;
	}
	public boolean isCacheEnabled(){
		return isCacheEnabled;
	}

	/**
	 * -1 is the value reported until setCacheId is called.
	 */
	private long cacheId = -1;
	public void setCacheId(long cacheID){
		logger.fine("cacheId:"+cacheID);
		cacheId = cacheID;
	}
	public long getCacheId(){
		return cacheId;
	}

	private String timeZoneID;
	public void setTimeZoneID(String clientTimeZoneID){
		logger.fine("timeZoneID:"+clientTimeZoneID);
		timeZoneID = clientTimeZoneID;
	}
	public String getTimeZoneID(){
		// The first call with no zone set stores the JVM default zone ID in the field, so later
		// calls return that cached ID even if the JVM default changes afterwards.
		if(timeZoneID == null){
			logger.fine("timeZoneID:"+timeZoneID+", so returning default zoneID");
			timeZoneID = TimeZone.getDefault().getID();
		}
		return timeZoneID;
	}

	private String timeFormat;
	public void setTimeFormat(String clientTimeFormat){
		timeFormat = clientTimeFormat;
	}

	public String getTimeFormat(){
		// Unlike the time zone, the fallback pattern is not stored, so each call with no format
		// set returns the constant again.
		if(timeFormat == null){
			logger.fine("timeFormat:"+timeFormat+", so returning default format");
			// Day, abbreviated month name, four-digit year, then 24-hour time with seconds.
			return "dd MMM yyyy, HH:mm:ss";
		}
		return timeFormat;
	}

	private java.util.Map<String,Collection<?>> accessMap;
	public void setAccessMap(Map<String,Collection<?>> accessMap){
		this.accessMap = accessMap;
	}
	public Map<String,Collection<?>> getAccessMap(){
		return accessMap;
	}

	/**
	 * Stays null until setBatchSearchInputs is called, which keeps getBasicSearchQueryStr on the
	 * constructor's query string.
	 */
	private LuceneCriteria luceneCrit = null;
	/**
	 * Stores luceneCrit and keeps stored_points by reference as the new stored index and doc IDs.
	 */
	public void setBatchSearchInputs(LuceneCriteria luceneCrit,int[] start_doc_row_ids,int[] end_doc_row_ids,int[] stored_points,int[] prevDoc_current_approx_total) throws Exception{
		this.luceneCrit = luceneCrit;
		logger.fine("luceneCrit:"+luceneCrit);
		logger.fine("start_doc_row_ids:"+toStr(start_doc_row_ids));
		logger.fine("end_doc_row_ids:"+toStr(end_doc_row_ids));
		logger.fine("stored_index_doc_ids:"+toStr(stored_points));
		this.stored_index_doc_ids = stored_points;
		logger.fine("prevDoc_current_approx_total:"+toStr(prevDoc_current_approx_total));
	}

	public void setSingleGroupByDetails(String groupByFieldName,String groupByQueryString,List<String> viewFields){
		logger.fine("groupByFieldName:"+groupByFieldName);
		logger.fine("queryStr:"+groupByQueryString);
		logger.fine("viewFields:"+viewFields);
	}

	public void setCalculateFieldDetails(List<String> calculateFieldList){
		logger.fine("calculateFieldList:"+calculateFieldList);
	}

	public void setBasicSearchInputs(int[] docIdArrForBasicSearch,long basicCount,LuceneConstants.SearchCount requiredCountType){
		logger.fine("prevDocIdArr:"+toStr(docIdArrForBasicSearch));
		logger.fine("basicCount:"+basicCount);
		logger.fine("requiredCountType:"+requiredCountType);
	}

	public void setBasicPartialCountDetails(long prevPartialExactCount,int partialCountIndexPtr,int maxDirsForPartialCount){
		logger.fine("prevPartialExactCount:"+prevPartialExactCount);
		logger.fine("partialCountIndexPtr:"+partialCountIndexPtr);
		logger.fine("maxDirsForPartialCount:"+maxDirsForPartialCount);
	}

	public void setFlagId(String flagId){
		logger.fine("flagId:"+flagId);
	}

	private boolean isHighLightResult = false;
	public void setHighLightResults(boolean action){
		isHighLightResult = action;
	}
	public boolean isHighLightResults(){
		return isHighLightResult;
	}

	//logtype vs view fields
	private java.util.Map logTypeVsViewFieldsMap = Collections.EMPTY_MAP;
	/**
	 * The field starts as Collections.EMPTY_MAP, which cannot be modified, so callers must pass
	 * their own map here before they add entries; passing null makes the getter return null.
	 */
	public void setLogTypeVsViewFieldsMap(Map typeVsFieldsMap){
		logger.fine("typeVsFieldsMap:"+typeVsFieldsMap);
		this.logTypeVsViewFieldsMap = typeVsFieldsMap;
	}
	public Map getLogTypeVsViewFieldsMap(){
		return logTypeVsViewFieldsMap;
	}

	/**
	 * Stores the set by reference; getExcludeFields returns null until this is called.
	 */
	public void setExcludeFields(HashSet<String> excludeFieldSet){
		logger.fine("excludeFields:"+excludeFieldSet);
		this.excludeFields = excludeFieldSet;
	}

	//formatId vs name of the log format
	private Map<Long,String> formatIdVsTypeNameMap = null;
	public void setFormatIdVsTypeNameMap(Map<Long,String> formatIdVsTypeNameMap){
		logger.fine("formatIdVsTypeNameMap:"+formatIdVsTypeNameMap);
		this.formatIdVsTypeNameMap = formatIdVsTypeNameMap;
	}
	public Map<Long,String> getFormatIdVsTypeNameMap(){
		return this.formatIdVsTypeNameMap;
	}

	private boolean searchOnDocIdASC = false;
	/**
	 * Despite its name, this method is a setter; isSearchOnDocIdASC reads the flag it sets.
	 */
	public void searchOnDocIdASC(boolean docIdAsc) {
		logger.fine("docIdAsc:"+docIdAsc);
		this.searchOnDocIdASC = docIdAsc;
	}
	public boolean isSearchOnDocIdASC() {
		return searchOnDocIdASC;
	}

	@Deprecated
	private boolean isExport = false;
	@Deprecated
	public void setExportRequest(boolean export){
		logger.fine("Deprication! setExportRequest:"+export);
		this.isExport = export;
	}

	@Deprecated
	private boolean findRecentResults = false;
	@Deprecated
	public void setFindRecentResults(boolean findRecentResults){
		logger.fine("Deprication! setFindRecentResult:"+findRecentResults);
		this.findRecentResults = findRecentResults;
	}

	@Deprecated
	private boolean isLogtypeBasedCSVExport = false;
	@Deprecated
	public void setLogTypeBasedCSVExport(boolean isLogTypeBasedCSVExport) {
		logger.fine("isLogTypeBasedCSVExport:"+isLogTypeBasedCSVExport);
		this.isLogtypeBasedCSVExport = isLogTypeBasedCSVExport;
	}

	@Deprecated
	public void setPrevIndexIdForNextSearch(int prevIndexId){
		logger.fine("setPrevIndexIdForNextSearch is "+prevIndexId);
	}

	/**
	 * Kept only for source compatibility of clearWarmIndexesAfterExport, which just logs the value
	 * it is given.
	 */
	@Deprecated
	public enum CLEAR_WARM_INDEX{
		@Deprecated DEFAULT,
		@Deprecated YES,
		@Deprecated FORCE
	}

	@Deprecated
	public void clearWarmIndexesAfterExport(CLEAR_WARM_INDEX clear){
		logger.fine("Deprication! clearWarmIndexesAfterExport(CLEAR_WARM_INDEX clear) called");
		logger.fine("clearType:"+clear);
	}

	@Deprecated
	public void setPrevSearchBasicDocIdArr(int[] docIdArr){
		logger.fine("setPrecSearchBasicDocIdArr docIdArr:"+toStr(docIdArr));
	}

	@Deprecated
	public void setPrevSearchBatchDocRowIdArr(int[] batchDocRowIdArr){
		logger.fine("setPrevSearchBatchDocRowIdArr batchDocRowIdArr:"+toStr(batchDocRowIdArr));
	}

	@Deprecated
	public void setResultRowNumberForAllFieldData(int resultRowNumber){
		logger.fine("setResultRowNumberForAllFieldData resultRowNumber:"+resultRowNumber);
	}

}
