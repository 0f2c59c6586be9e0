/*
 * Holds search constraints and turns them into a query string. getQueryString returns the direct
 * query once setDirectQuery has been called. Otherwise it wraps the search, Lucene-field and
 * message-field constraints in parentheses, joins them with AND and skips any that are null.
 * Resource, time and log-type constraints are stored but are not part of that string, and several
 * deprecated setters only log their arguments.
 */
package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class LuceneCriteria {
    private Constraint [] resCrit = null;//resource criteria
    private Constraint [] timeCrit = null;//timeCriteria
    private Constraint [] logTypeCrit = null;//logType criteria
    private Constraint searchCrit = null;//search criteria
    private Constraint luceneFieldCrit = null;//luceneField criteria
    private Constraint msgFieldCrit = null;//msgField criteria
    private boolean isSimpleSearch = true;
    /**
     * Formats a long array with a trailing comma, so {1,2} gives "[1,2,]"; a null array throws
     * NullPointerException.
     */
    private static String toStr(long[] o){
    	StringBuilder str = new StringBuilder("[");
    	for(long b:o)
    	{
    		str.append(b+",");
    	}
    	str.append("]");
    	return str.toString();
    }
    private static Logger logger = Logger.getLogger(LuceneCriteria.class.getName());
    public LuceneCriteria() 
    {
    	// No constraints are set, so getQueryString returns an empty string until setters or
    	// setDirectQuery are used.
    	logger.info("Deprication! constructor LuceneCriteria called");
	}
    
    /*Constructor for LuceneCriteria*/
    public LuceneCriteria(Constraint[] resCrit, Constraint[] timeCrit, Constraint searchCrit, boolean isSimpleSearch) {
        this.resCrit = resCrit;
        this.timeCrit = timeCrit;
        this.searchCrit = searchCrit;
        this.isSimpleSearch = isSimpleSearch;
        logger.info("Deprication! constructor LuceneCriteria(Constraint[] resCrit,Constraint[] timeCrit,Constraint searchCrit,boolean isSimpleSearch) called");
        logger.info("resCrit:"+Arrays.toString(resCrit));
        logger.info("timeCrit:"+Arrays.toString(timeCrit));
        logger.info("searchCrit:"+Arrays.asList(searchCrit));
        logger.info("isSimpleSearch:"+isSimpleSearch);
    }
    /**
     * Once set, isDirectQuery is never cleared, so the direct query overrides every constraint for
     * the life of the object.
     */
    private boolean isDirectQuery = false;
    private String directQuery = null;
    public void setDirectQuery(String directQuery)
    {
    	logger.info("directQuery:"+directQuery);
    	this.directQuery = directQuery;
    	// Passing null still turns the flag on, and getQueryString then returns null.
    	isDirectQuery = true;
    }
    public String getQueryString()
    {
    	if(isDirectQuery)
    	{
    		logger.info("returning direct Query:"+directQuery);
    		return directQuery;
    	}
    	StringBuilder str = new StringBuilder();
    	String andStr = "";
    	// andStr becomes " AND " only after a first clause, so the string never starts with AND;
    	// for example, search "a" plus message field "b" gives "(a) AND (b)".
    	if(searchCrit!=null)
    	{
    		str.append("("+searchCrit.toString()+")");
    		andStr = " AND ";
    	}
    	if(luceneFieldCrit!=null)
    	{
    		str.append(andStr+"("+luceneFieldCrit+")");
    		andStr = " AND ";
    	}
    	if(msgFieldCrit!=null)
    	{
    		str.append(andStr+"("+msgFieldCrit+")");
    	}
    	String result =  str.toString();
    	logger.info("returing query:,"+result);
		return result;
    }
    public void setLuceneFieldCriteria(Constraint luceneFieldCrit) {
        this.luceneFieldCrit = luceneFieldCrit;
        // The key/value string is computed when this setter runs, so a null argument throws
        // NullPointerException here.
        luceneFieldString = luceneFieldCrit.getKeyValQueryStr();
        logger.info("luceneFieldCrit:"+luceneFieldCrit);
    }
    private boolean msgFieldAvail = false;
    private String msgFieldString = "";
    public void setmsgFieldAvail(boolean val)
    {
    	msgFieldAvail  = val;
    	logger.info("msgFieldAvail:"+msgFieldAvail);
    }
    public String getMsgFieldStr() {
        return msgFieldString;
    }
    public void setMsgFieldCriteria(Constraint msgFieldCrit) 
    {
        this.msgFieldCrit = msgFieldCrit;
        // Also marks the message field as available; setmsgFieldAvail can change that flag
        // separately.
        msgFieldAvail = true;
        logger.info("msgFieldCrit:"+msgFieldCrit);
    }

	public Constraint getSearchCriteria() 
    {
    	logger.info("returning searchCrit:"+searchCrit);
        return this.searchCrit;
    }
   
    public void setLogTypeCriteria(Constraint [] logTypeCrit)  
    {
    	this.logTypeCrit = logTypeCrit;
    	logger.info("logTypeCrit:"+logTypeCrit);
    }
    
    public Constraint [] getTimeCriteria() 
    {
        return this.timeCrit;
    }
    
    private String luceneFieldString = "";
    public String getluceneFieldStr() {
        return this.luceneFieldString;
    }
    private boolean isApproxCountNeeded=false;
	/**
	 * Only logs the argument, so isApproxCountNeeded always returns false.
	 */
	public void setApproxCountNeeded(boolean need) {
		logger.info("Dericated! approxCountNeeded:"+need);

	}

	public boolean isApproxCountNeeded() {
		return isApproxCountNeeded;
	}
	/**
	 * This and the deprecated setters below only log their arguments.
	 */
	@Deprecated
	public void setBatchDelimitors(Properties delimiters) 
	{
		logger.info("setBatchDelimitors, delimiters:"+delimiters);
	}
	 @Deprecated
	 public void setTimeFilters(long[] longTimeFilters,final int timeIndex)
	 {
		logger.info("setTimeFilters, timeIndex:"+timeIndex);
		logger.info("setTimeFilters, longTimeFilters:"+toStr(longTimeFilters));
	 }
	 @Deprecated
	 public void setSimpleSearchTerm(String searchTerm) throws IOException
	 {
		logger.info("setSimpleSearchTerm, searchTerm:"+searchTerm);
	 }
	 @Deprecated
	 public void setViewColumns(Map viewColumns)
	 {
		logger.info("setViewColumns, viewColumns:"+viewColumns);
	 }
}
