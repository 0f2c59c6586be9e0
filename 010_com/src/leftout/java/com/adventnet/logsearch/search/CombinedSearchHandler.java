/*
 * Searches the log index for a given CombinedCriteria by storing it in the inherited criteria
 * field, running the inherited search, and returning the inherited result field.
 */
package com.adventnet.logsearch.search;

import com.zoho.za.dae.utils.DAEUtils;

import java.util.logging.Logger;

public class CombinedSearchHandler extends BaseSearchHandler{

	private static Logger logger = Logger.getLogger(CombinedSearchHandler.class.getName());
	public CombinedSearchHandler() {
		// Chooses the log index type for the inherited search logic before any search runs.
		indexType = DAEUtils.IndexType.LOGINDEX;
	}
	
	public CombinedResult getSearchResults(CombinedCriteria combinedCrit) {
		// The criteria go into the inherited field first, since the no-argument getSearchResults
		// call takes no parameters.
		combinedCriteria = combinedCrit;
		getSearchResults();
		return combinedResult;
	}
}
