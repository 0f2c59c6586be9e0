/*
 * Keeps one lazily created, shared list of string flags that mark search ids as live, checked
 * through isAlive. Duplicates are allowed, and removeFlag drops only the first match.
 */
package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class SearchSessionChecker {
	
	private static SearchSessionChecker checker = null;
	private List<String> flags = null;
	
	private SearchSessionChecker() {
		flags =  new ArrayList<String>();
    }
	public static SearchSessionChecker getInstance() {
		if (checker == null) {
			checker = new SearchSessionChecker();
		}
		return checker;
	}
	
	public void addFlag(String idName) {
		// Evicts the oldest entry once the list exceeds 30, so it never grows past 31: at size 31
		// one entry is removed before the add.
		if(flags.size() > 30) {
			flags.remove(0);
		}
		LOG.log(Level.FINER, "Going to add id : {0} into HashSet", idName);
		flags.add(idName);
		LOG.log(Level.FINER, "After add, flags = {0}", flags);
	}
	public void removeFlag(String idName) {
		LOG.log(Level.FINER, "Going to remove id : {0} from HashSet", idName);
		flags.remove(idName);
		LOG.log(Level.FINER, "After remove, flags = {0}", flags);
	}
	public void clearFlag(String idName) {
		LOG.log(Level.FINER, "Going to remove id : {0} & {1} from HashSet", new Object[]{idName + "_Table", idName + "_Graph"});
		// Removes the _Table and _Graph flags derived from one id.
		flags.remove(idName + "_Table");
		flags.remove(idName + "_Graph");
		LOG.log(Level.FINER, "After remove, flags = {0}", flags);
	}
	public void clearAll() {
		flags.clear();
	}
	
	public boolean isAlive(String flagId) {
		boolean status = flags.contains(flagId);
		LOG.log(Level.FINER, "During isAlive for flagId : {0}, alive status = {1}", new Object[]{flagId, status});
		return status;
	}
	
	private static final Logger LOG = Logger.getLogger(SearchSessionChecker.class.getName());
}
