/*
 * Searches log and archive indexes for a CombinedCriteria by storing it and the index types in
 * inherited fields, running the inherited search and returning the inherited result.
 */
package com.adventnet.logsearch.search;

import com.zoho.za.dae.utils.DAEUtils;

import java.util.HashSet;
import java.util.logging.Logger;

/*
 *
 * CombinedSearchHandler - the handler for searching single or multiple log type indexes
 *
 */
public class CombinedSearchHandler extends BaseSearchHandler {
	
	private static Logger logger = Logger.getLogger(CombinedSearchHandler.class.getName());
	
    public CombinedSearchHandler() {
        super();
        indexTypeSet = new HashSet<>();
        indexTypeSet.add(DAEUtils.IndexType.LOGINDEX);
        indexTypeSet.add(DAEUtils.IndexType.ARCHIVEINDEX);
    }
    
    public CombinedResult getSearchResults(CombinedCriteria combinedCrit) {
      this.combinedCriteria=combinedCrit;
      this.getSearchResults();      
      return combinedResult;
    }
    
    /**
     * The replaced type set stays in place for later calls on this handler, including calls to the
     * one-argument overload.
     */
    public CombinedResult getSearchResults(CombinedCriteria combinedCrit,DAEUtils.IndexType type) {
      indexTypeSet = new HashSet<>();
      indexTypeSet.add(type);
      return getSearchResults(combinedCrit);
    }

}
