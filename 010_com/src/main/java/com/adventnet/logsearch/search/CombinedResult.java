/*
 * Collects the output of a search: the result batches in display order, field names seen per key,
 * total count, search time, cache ID, and the stored index and doc ID pair as a string. Deprecated
 * getters return fixed placeholder values.
 */
package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CombinedResult {

	private static Logger logger = Logger.getLogger(CombinedResult.class.getName());
	/**
	 * Each element is a whole result list added by addResultListToSearchList, not a single row.
	 */
	private List searchResultList = new ArrayList();
	public void addResultListToSearchList(List resultList, boolean isForwardSearch){
		// Forward batches are appended and backward batches are prepended, so the list stays in
		// display order; adding A then B backward gives [B, A].
		if(isForwardSearch){
			searchResultList.add(resultList);
		}else{
			searchResultList.add(0,resultList);
		}
	}
	public List getSearchResultList(){
		logger.info("searchList asked:"+searchResultList.size());
		return searchResultList;
	}

	private Map searchResultMap = null;
	public Map getSearchResultMap(){
		logger.info("searchResult asked:"+(searchResultMap==null?null:searchResultMap.size()));
		return null;
	}

	private HashMap<String,HashSet<String>> allFieldNamesForKVP = new HashMap();
	//dont return null
	public HashMap<String,HashSet<String>> getAllFieldNamesForKVPair(){
		logger.info("allFieldNamesKVP returned "+allFieldNamesForKVP);
		return allFieldNamesForKVP;
	}


	public void addFieldNamesForKVPair(HashMap<String,HashSet<String>> allFieldNamesForKVP){
		// putAll replaces the set for an existing key rather than merging, so {"a":{x}} followed
		// by {"a":{y}} leaves {"a":{y}}.
		this.allFieldNamesForKVP.putAll(allFieldNamesForKVP);
	}

	private long searchingTime = 0l;
	public void setSearchingTime(long searchTime){
		this.searchingTime = searchTime;
	}
	public long getSearchTime(){
		return searchingTime;
	}

	private long totalCount = 0l;
	public void setTotalCount(long totalCount){
		logger.info ("totalCount changed to "+totalCount);
		logger.info( "searchResultList size:"+(searchResultList==null?null:searchResultList.size()));
		logger.info( "searchResultMap size:"+(searchResultMap==null?null:searchResultMap.size()));
		this.totalCount = totalCount;
	}
	public long getTotalCount(){
		logger.info ("total Count return as "+totalCount);
		return totalCount;
	}

	private long cacheId;
	public void setCacheId(long cacheId){
		this.cacheId = cacheId;
	}
	public long getCacheId(){
		return this.cacheId;
	}


	/**
	 * Two IDs joined by an underscore, with -1_-1 used when no batch position has been set.
	 */
	private String stored_index_doc_ids = "-1_-1";

	public void setBatchStored_Index_Doc_Ids(String stored_index_doc_ids){
		this.stored_index_doc_ids = stored_index_doc_ids;
	}

	public String getStored_Index_Doc_Ids(){
		return stored_index_doc_ids;
	}

	@Deprecated
	public int getPrevStartIndexId(){
		return -1;
	}

	@Deprecated
	public int getPrevEndIndexId(){
		return -1;
	}

	@Deprecated
	public String getStartDoc_Row_Ids(){
		// Evaluates to "2147483647_0".
		return Integer.MAX_VALUE+"_"+0;
	}

	@Deprecated
	public String getEndDoc_Row_Ids(){
		return Integer.MAX_VALUE+"_"+0;
	}

	@Deprecated
	public String getRealDoc_Current_Approx_total(){
		return "0_0_0";
	}

	@Deprecated
	public String getPrevDocIdArrForBasicSearch(){
		return -1+"_"+Integer.MAX_VALUE;
	}
	@Deprecated
	public long getBasicSearchCount(){
		return -1;
	}
	@Deprecated
	public String getBasicPartialCountDetails(){
		return 0+"_"+Integer.MAX_VALUE;
	}

	/**
	 * Counts the result lists that have been added, not the rows inside them; the list field
	 * starts non-empty-safe as an ArrayList, so this normally returns its size.
	 */
	public int getAvailResultCount(){
		if (searchResultList != null) {
			return searchResultList.size();
		} else if(searchResultList != null){
			return searchResultMap.size();
		}else{
			logger.warning("searchResult empty. returning availResultCount as -1");
			return -1;
		}
	}
	
}
