/*
 * Runs a search over both LOGINDEX and ARCHIVEINDEX through inherited BaseSearchHandler state.
 */
package com.adventnet.logsearch.search;

import com.zoho.za.dae.utils.DAEUtils;

import java.util.HashSet;
import java.util.logging.Logger;

public class CombinedSearchHandler extends BaseSearchHandler
{
 
	  private static Logger logger = Logger.getLogger(CombinedSearchHandler.class.getName());
	  public CombinedSearchHandler()
	    {
	      indexTypeSet = new HashSet<DAEUtils.IndexType>();
	      indexTypeSet.add(DAEUtils.IndexType.LOGINDEX);
	      indexTypeSet.add(DAEUtils.IndexType.ARCHIVEINDEX);
	    }


	  /**
	   * Stores the criteria in the inherited field, runs the inherited no-argument search, then
	   * returns the inherited combinedResult.
	   */
	  public CombinedResult getSearchResults(CombinedCriteria combinedCrit)
	  {
	    this.combinedCriteria= combinedCrit;
	    getSearchResults();
	    return combinedResult;
	  }
}
