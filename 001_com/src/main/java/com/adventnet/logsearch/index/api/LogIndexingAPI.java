/*
 * Prepares log records and hands them to LogIndexer, which stores them in Elasticsearch.
 * indexRecord(Object) copies a Map into a JSONObject, and indexRecord(JSONObject) then drops "-"
 * values, turns TIME into an epoch-millisecond string, adds "$id$" when it is absent, indexes the
 * record, and writes INDEX_NAME, UUID and the original TIME back. The class also keeps a per-day
 * cache of correlation index names. It reads that cache from the cluster, skips archived indices,
 * and creates a new name for any day that has none. One lazily created singleton holds per-type
 * field lists that callers register. It also holds many deprecated settings, and most deprecated
 * methods only store a value or log the call.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class LogIndexingAPI
{
	private static Logger logger = Logger.getLogger( LogIndexingAPI.class.getName() );

	@Deprecated
	private static String indexParentPath = DAEUtils.daEfolderPath + File.separator + "data";

	@Deprecated
	private ConcurrentHashMap<String, LogIndexer> indexerMap = new ConcurrentHashMap<>();

	@Deprecated
	public Map getIndexerMap()
	{
		return indexerMap;
	}
	

	/**
	 * Used to store the DAE repository path (where the index resides).
	 */
	@Deprecated
	private String baseIndexDirName = null;

	@Deprecated
	private final List<String> indexTypes = Arrays.asList( new String[] {"batch","basic","correl"} );

	@Deprecated
	public String getIndexTypeOf( int id )
	{
		return indexTypes.get(id);
	}


	@Deprecated
	private final List<String> indexNames = Arrays.asList( new String[] {"", "univindexes", "correl"} );

	/**
	 * @param path Sets the index directory path
	 */
	
	@Deprecated
	public void setIndexDirPath( String path )
	{
		baseIndexDirName = path;
	}

	
	@Deprecated
	public String getIndexDirPath()
	{
		return baseIndexDirName;
	}
	

	/**getter of baseIndexDirName*/
	@Deprecated
	public String getBaseIndexDirName()
	{
		return baseIndexDirName;
	}


	@Deprecated
	public String getBaseIndexDirName( String indexType )
	{
		if ( shdSearchInFWAIndex() )
			return getFWABaseIndexDirName(indexType);
		int ptr = indexTypes.indexOf(indexType);
		ptr = ptr < 0 ? 0: ptr;
		String subdir = indexNames.get(ptr);
		String finalDir = baseIndexDirName;
		if ( subdir.length() > 0) {
			finalDir= baseIndexDirName+File.separator+ subdir;
		}
		return finalDir;
	}

	@Deprecated
	public void updateIndexDirName(String indexDirName) throws LogSearchException {
		baseIndexDirName = indexDirName;
	}


	
	@Deprecated
	private final Properties fwaConfigProperties = new Properties(); // To store the FWA configuration properties

	@Deprecated
	public void initFWAConfigProperties( String archiveTimeBasic , String fwaIndexLocation )
	{
		if ( archiveTimeBasic !=null )  fwaConfigProperties.put("archiveTime_Basic",archiveTimeBasic );
		fwaIndexDir = fwaIndexLocation ;
	}

	@Deprecated
	private static String fwaIndexDir = "."+File.separator;

	@Deprecated
	public static String getFWABaseIndexDirName( String type )
	{
		return "batch".equals(type)?fwaIndexDir:  fwaIndexDir+File.separator+"univindexes";
	}

	@Deprecated
	public static String getFWABasedIndexDir()
	{
		return fwaIndexDir ;
	}

	
	@Deprecated
	private Properties configProperties = new Properties();
	
	@Deprecated
	public Properties getProperties()
	{
		return configProperties;
	}

	@Deprecated
	public void updateIndexConfigVals(Properties configProperties) {
		logger.info("updateindexConfigVals:"+configProperties);
	}
	
	
	@Deprecated
	private final AtomicBoolean isFirewallSearch = new AtomicBoolean( false );
	
	@Deprecated
	public void searchInFWAIndex( boolean status )
	{
		isFirewallSearch.set(status);
	}
	
	@Deprecated
	public boolean shdSearchInFWAIndex()
	{
		return isFirewallSearch.get();
	}


	@Deprecated
	private String fieldDelimiter = "\t";
	@Deprecated
	public String getFieldDelimiter() { return fieldDelimiter; }
	@Deprecated
	private String lineDelimiter = "\n";
	@Deprecated
	public String getLineDelimiter() { return lineDelimiter; }

	@Deprecated
	private String messageDelimiter = "##";

	@Deprecated
	private Analyzer analyzer;


	@Deprecated
	public String getMsgDelimiter() { return messageDelimiter; }



	@Deprecated
	public void setBatchDelimiters( String field, String line, String message )
	{
		this.fieldDelimiter = field;
		this.lineDelimiter = line;
		this.messageDelimiter = message;
		logger.info( "batch delimiter set->"+field + "," + line + "," + message );
	}
	/**
	 * No longer indexes anything; only logs the given values.
	 * @param value
	 * @param startTime
	 * @param endTime
	 * @param luceneFields
	 * @throws LogSearchException
	 */
	@Deprecated
	public void updateDocToIndex( String value, String startTime, String endTime, Field[] luceneFields ) throws LogSearchException
	{
		logger.info("Depricated! updateDocToIndex called with value:"+value);
		logger.info("timerange"+startTime+"-"+endTime);
		logger.info("fields"+Arrays.asList(luceneFields));
	}

	@Deprecated
	public void setAnalyzer( Analyzer analyzer ){
	  this.analyzer = analyzer;
	  if( LuceneConstants.CJK_ANALYZER.equals(analyzer) ) {
	    logger.info( "CJK Analyzer selected." );
	    LogIndexer.setAnalyzerType(DAEUtils.AnalyzerType.CJK_ANALYZER);
	  }else if ( LuceneConstants.PER_FIELD_ANALYZER.equals(analyzer))
	  {
	    logger.info( "PER_FIELD Analyzer selected." );
	    LogIndexer.setAnalyzerType(DAEUtils.AnalyzerType.PER_FIELD_ANALYZER);
	  }
	  else
	  {
		  logger.warning( "unkown analyzer selected. depricated! PER_FIELD Analyzer selected instead of "+analyzer );
		  LogIndexer.setAnalyzerType(DAEUtils.AnalyzerType.PER_FIELD_ANALYZER); 
	  }
	}

	@Deprecated
	public Analyzer getAnalyzer()
	{
		return analyzer;
	}

	@Deprecated
	private boolean dbUsed = true;
	@Deprecated
	private void checkDBUsedProp()
	{
	  if("false".equals(System.getProperty("isDBUsed")))
	    dbUsed = false;
	}
	@Deprecated
	public final boolean isDBUsed()
	{
		return dbUsed;
	}

    /**
     * Keyed by log type. setFieldNameMap keeps the caller's map object itself, so
     * addFieldNameMapValues then writes into that caller-owned map.
     */
    private HashMap<String, List> typeVsIndexedFieldsMap = new HashMap<>();	//No I18N
    
    public void setFieldNameMap(HashMap<String,List> fieldNameMap)
    {
        typeVsIndexedFieldsMap = fieldNameMap;
        logger.info("setFieldNameMap: " + fieldNameMap);
    }
    
    public void addFieldNameMapValues(String key, List fields)
    {
        typeVsIndexedFieldsMap.put(key, fields);
        logger.info("addFieldNameMapValue: " + key + "," + fields);
    }
    
    public Map<String, List> getFieldNameMap()
    {
        // The wrapper blocks writes through it but is a live view, so later set or add calls show
        // up in maps already returned.
        return Collections.unmodifiableMap( typeVsIndexedFieldsMap );
    }
    
    /**
     * View fields per log type; addViewFieldsForType overwrites any earlier list for the same
     * type.
     */
    private HashMap<String, List<String>> typeVsViewFieldsMap = new HashMap<>();    //No I18N
    
    public void addViewFieldsForType( String type, List<String> viewFields )
    {
        typeVsViewFieldsMap.put(type, viewFields);
        logger.info( "addViewFieldsForType: " + type + "," + viewFields );
    }
    
    public Map<String, List<String>> getTypeVsViewFieldsMap()
    {
        return Collections.unmodifiableMap( typeVsViewFieldsMap );
    }
    
    
    private HashMap<String, List<String>> aliasFieldNamesMap = new HashMap<>();	//No I18N
    
    public void setAliasFieldNamesMap(HashMap<String,List<String>> map)
    {
        aliasFieldNamesMap = map;
        logger.info("setAliasFieldNamesMap: " + map);
    }
    
    public HashMap<String, List<String>> getAliasFieldNamesMap()
    {
        // Unlike the other getters, this hands out the stored map itself, so callers can modify
        // it.
        return aliasFieldNamesMap;
    }

    private String[] logTypeFieldNames = new String[0]; //No I18N
    

    public void setLogTypeFieldNames( String[] fNames)
    {
        logTypeFieldNames = fNames;
        logger.info("setLogTypeFieldNames: " + Arrays.asList(fNames));
    }
    
    public String[] getLogTypeFieldNames()
    {
        return logTypeFieldNames;
    }
    
	/**
	 * Private so that getInstance is the only way to obtain an instance. When DB use is on, the
	 * index base directory defaults to the "data" folder under the DAE folder path.
	 */
	private LogIndexingAPI()
	{
		checkDBUsedProp();
		if (isDBUsed())
		{
			baseIndexDirName = indexParentPath ;
		}
	}

	private static LogIndexingAPI logIndexingAPI = null;

	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized LogIndexingAPI getInstance()
	{
		if(logIndexingAPI == null)
		{
			logIndexingAPI = new LogIndexingAPI();
		}
		return logIndexingAPI;
	}
	/**
	 * Timestamp and Long values are rendered with Timestamp.toString. Any other type is cast to
	 * String, which throws ClassCastException for non-String objects.
	 */
	private String getTimeStr(Object timeFromRecord)
	{
		String time="";
		if(timeFromRecord instanceof Timestamp)
			time = ((Timestamp)timeFromRecord).toString();

		else if(timeFromRecord instanceof Long ){
			long timeVal = (Long)timeFromRecord;
			time = new Timestamp(timeVal).toString(); //No Need To I18N
		}
		else
			time = (String)timeFromRecord;
		return time;
	}
	
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<DateFormat> TIME_FIELD_VALUE_FORMAT = new ThreadLocal<DateFormat>()
	{
	        protected DateFormat initialValue() {
	            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        }
    };

    private static final ThreadLocal<DateFormat> TIME_FIELD_VALUE_EXT_FORMAT = new ThreadLocal<DateFormat>()
    {
            protected DateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            }
    };

	/**
	 * Tries four ways in order: a Timestamp's millis, the seconds format, the millisecond format,
	 * then a plain long. A result of 0 counts as "not parsed" and moves on to the next way. For
	 * example, Long 1700000000000 fails both date formats, parses as a long and returns
	 * "1700000000000". If nothing parses, the input's own toString is returned.
	 */
	private String getTimeInEpochString(Object timeFromRecord)
	{
	    long epochTime = 0L;

	    if(timeFromRecord instanceof Timestamp)
	    {
	           return ((Timestamp) timeFromRecord).getTime() + "";
	    }

	   try
	   {
	       Date dateTime = TIME_FIELD_VALUE_FORMAT.get().parse(timeFromRecord.toString());
           epochTime = dateTime.getTime();
	   }
	   catch(Exception ex)
	   {
	       //ignore
	   }

	    if(epochTime == 0L)
	    {
	        try
            {
                Date dateTime = TIME_FIELD_VALUE_EXT_FORMAT.get().parse(timeFromRecord.toString());
                epochTime = dateTime.getTime();
            }
            catch(ParseException ex)
            {
                //ignore
            }
	    }

	    if(epochTime == 0L)
	    {
	        try
            {
                epochTime = Long.parseLong(timeFromRecord.toString());
            }
            catch(NumberFormatException ex)
            {
                //ignore
            }
	    }

	    return epochTime != 0L ? (epochTime + "") : timeFromRecord.toString();
	}

    /**
     * Maps a day key (the first 10 characters of Timestamp.toString, in the local time zone) to a
     * correlation index name. updateCorrIndicesSet rebuilds it, and getCorrIndexName adds to it.
     */
    private Map<String, String> corrIndicesMap = new HashMap<>();

    /**
     * Leaves an existing "$id$" untouched, so calling this twice on one map does not change its
     * id.
     */
    public synchronized void generateLogUniqueID(Map inputMap){
		if( !inputMap.containsKey("$id$") )
			inputMap.put( "$id$", UniqueIdGenerator.getInstance().getNextId() );
	}
    
    /**
     * The cache is loaded only when empty and is not refreshed by age here. When the record's day
     * has no index, a name is built from the prefix, the current epoch seconds, "_" and the epoch
     * seconds of that day's start. It is cached so later records of the same day reuse it. For
     * example, at second N for a day starting at second D, the name is prefix + "N_D". A day that
     * cannot be parsed returns null.
     */
    public String getCorrIndexName( Long time ){
       
        if(corrIndicesSet == null || corrIndicesSet.size() == 0){ // Get Live Indices Set from ElasticSearch Cluster
            updateCorrIndicesSet();
        }
    	String indexerDate = new Timestamp(time).toString().substring(0,10);
    	String indexName = corrIndicesMap.get(indexerDate);
    	if(indexName==null)
    	{
			long indexTime = -1;
  			try
  	    	{
  	    		indexTime = ((SimpleDateFormat)getThreadLocalPatternMap().get("dateExt")).parse(indexerDate).getTime();
  	    	}
			catch (ParseException e)
  	    	{
  	    		e.printStackTrace();
  	    		return null;
  	    	}
  			
    		indexName = DAEUtils.DEFAULT_CORRINDEX_NAME_PREFIX_INDEX_CREATION + System.currentTimeMillis()/1000 + "_" + indexTime/1000;
    		corrIndicesSet.add(indexName);
			corrIndicesMap.put(indexerDate, indexName);			
    	}
    	return indexName;
    }
	/**
	 * Uses the same parsing chain as getTimeInEpochString but returns millis. A null value, or one
	 * that no format accepts, yields the current time instead.
	 */
	private Long getTimeFromLog(Object timeFromRecord)
	{
		if(timeFromRecord != null)
		{
			if(timeFromRecord instanceof Timestamp)
				return ((Timestamp)timeFromRecord).getTime();
			else if(timeFromRecord instanceof Long)
				return (Long) timeFromRecord;

		   try
		   {
		       Date dateTime = TIME_FIELD_VALUE_FORMAT.get().parse(timeFromRecord.toString());
	           return dateTime.getTime();
		   }
		   catch(Exception ex)
		   {
		       //ignore
		   }

		    try
                {
                    Date dateTime = TIME_FIELD_VALUE_EXT_FORMAT.get().parse(timeFromRecord.toString());
                    return dateTime.getTime();
                }
                catch(ParseException ex)
                {
                    //ignore
                }

		    try
            {
                return Long.parseLong(timeFromRecord.toString());
            }
            catch(NumberFormatException ex)
            {
                //ignore
            }
		}
		logger.log(Level.FINER, "In LogIndexingAPI.indexRecord, time is NULL. So we'r taking current time");
		return System.currentTimeMillis();
	}
	private HashSet<String> corrIndicesSet = null;
	private long corrIndicesLastUpdateMills = -1L;
	
	/**
	 * Reloads when the set is null or empty, or when it was last loaded more than 300000 ms (five
	 * minutes) ago.
	 */
	public synchronized HashSet<String> getCorrIndicesSet()
    {
        if (corrIndicesSet == null || corrIndicesSet.size() == 0 || (System.currentTimeMillis() - corrIndicesLastUpdateMills) > 300_000) {
            /** Add correl Indices to the set */
            updateCorrIndicesSet();
        }
        return corrIndicesSet;
    }
	
	public void updateCorrIndicesSet()
	{
		// The set is replaced as a whole, which drops any names getCorrIndexName added but the
		// cluster does not yet list.
		corrIndicesSet = ElasticUtils.getIndicesSet(Node.getClient(), "corr_");
		Set<String> archivedIndicesSet = ArchiveManager.getArchivedIndicesSet("corr_");

        corrIndicesMap.clear();

        if (corrIndicesSet != null) {
            for (String corrIndex : corrIndicesSet) {
                if (archivedIndicesSet.contains(corrIndex)) {
                    continue;
                }
                // Reads the day from the epoch seconds after the last "_", the same suffix
                // getCorrIndexName writes. Names with a non-numeric suffix are skipped. When
                // several live indices fall on one day, the one iterated last stays in the map.
                String epochSecStr = corrIndex.substring(corrIndex.lastIndexOf("_") + 1);
                long epochSec ;
                try {
                    epochSec = Long.parseLong(epochSecStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                long epochMills = epochSec * 1000 ;
                String indexerDate = new Timestamp( epochMills).toString().substring(0,10);
                corrIndicesMap.put(indexerDate, corrIndex);
            }
        }
        corrIndicesLastUpdateMills = System.currentTimeMillis();
	}

	/**
	 * Keys are collected first and removed afterwards, because removing during keySet iteration
	 * would throw ConcurrentModificationException.
	 */
	public static void removeHyphenValues(Map<String,Object> map) {
		List<String> unwantedKeys=new ArrayList<>();
		for(String key:map.keySet()){
			Object value=map.get(key);
			if("-".equals(value)){
				unwantedKeys.add(key);
			}
		}
		for(String unwantedKey:unwantedKeys){
			map.remove(unwantedKey);
		}
	}

	/**
	 * Uses equals on the stored value, so only values equal to the given String match. A
	 * JSONException for one key is logged, and the loop continues with the next key.
	 */
	public static void removeValues(JSONObject jsonObject,String value){
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()) {
			try {
				String key=keys.next();
				if(jsonObject.get(key).equals(value)){
					keys.remove();
				}
			}
			catch (JSONException e) {
				logger.log(Level.SEVERE,"",e);
			}
		}
	}

	/**
	 * Values equal to "-" are dropped before indexing, and a missing TIME becomes the current
	 * millis. TIME is sent as an epoch string, but afterwards it is put back as the value it had
	 * before conversion. Callers therefore see their own form, plus the INDEX_NAME and UUID that
	 * LogIndexer returned. A JSONException is only printed, so the record may be left partly
	 * updated.
	 */
	public void indexRecord(JSONObject object){
		removeValues(object,"-");
		Object timeFromRecord = object.opt("TIME");
		if(timeFromRecord == null){
			logger.log(Level.FINE, "In LogIndexingAPI.indexRecord, time is NULL. So we'r taking current time");
			timeFromRecord =  System.currentTimeMillis();
		}
		try{
			String epochTimeString = getTimeInEpochString(timeFromRecord);
			object.putOpt("TIME",epochTimeString);
			if(!object.has("$id$")){
				String uuid = UniqueIdGenerator.getInstance().getNextId();
				object.put("$id$",uuid);
			}
			LogIndexer.ESDocument doc = LogIndexer.indexRecord(object);
			object.put("INDEX_NAME",doc.getIndexName());
			object.put("UUID",doc.getLogId());
			object.put("TIME",timeFromRecord);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so records pass through the JSON path one at a time. A non-Map is logged and
	 * ignored. The JSONObject is a copy, so "-" values removed from it stay in the caller's map;
	 * only the three result keys are copied back.
	 */
	public synchronized void indexRecord(final Object object)
	{
		if(!(object instanceof Map))
		{
			logger.warning("Not a map - "+object.getClass());
			return;
		}
		Map<String,Object> logMap = (Map)object;
		JSONObject jsonObject=new JSONObject(logMap);
		indexRecord(jsonObject);
		try {
			logMap.put("INDEX_NAME", jsonObject.get("INDEX_NAME"));
			logMap.put("UUID", jsonObject.get("UUID"));
			logMap.put("TIME", jsonObject.get("TIME"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * One map of four formats per thread; getCorrIndexName parses day keys with "dateExt".
	 */
	private static ThreadLocal<HashMap<String, SimpleDateFormat>> dateTime_Patterns = new ThreadLocal<HashMap<String, SimpleDateFormat>>()
	{
		@Override
		protected synchronized HashMap<String, SimpleDateFormat> initialValue()
		{
			HashMap<String, SimpleDateFormat> map = new HashMap<>();
			map.put("date", new SimpleDateFormat("yyyyMMdd"));
			map.put("dateExt", new SimpleDateFormat("yyyy-MM-dd"));
			map.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
			map.put("dateTimeExt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
			return map;
		}
	};

	public HashMap<String, SimpleDateFormat> getThreadLocalPatternMap()
	{
		return dateTime_Patterns.get();
	}

	/**
	 * Updates the given fields of the indexed log record identified by docID
	 */
	public static synchronized void updateIndexedRecord(String indexName, String indexType, String docID, Map<String, Object> fields) throws IOException{
		// Builds a partial document containing only the given fields, so LogIndexer can apply it
		// as an update to the existing document docID.
		UpdateRequest updateRequest = new UpdateRequest(indexName, indexType, docID);
		XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
		
		for(Map.Entry<String, Object> entry : fields.entrySet()){	//No I18N
			builder = builder.field(entry.getKey(), entry.getValue());
		}
		builder = builder.endObject();
		updateRequest.doc(builder);
		LogIndexer.updateIndexedRecord(updateRequest);
	}
	
	public static String escapeQuery(String query){
		String parsedQuery = QueryParser.escape(query);
		// QueryParser.escape handles Lucene's special characters, and spaces are also backslashed
		// so a value stays a single term. For example, "a b:c" becomes "a\ b\:c".
		parsedQuery = parsedQuery.replace(" ","\\ "); //spaces are escaped as well
		return parsedQuery;
	}


	//--- Depricated Methods ---


	@Deprecated
	public void cleanupIndexesByDB( int cleanupDays )
	{
		logger.warning("Depricated! cleanupIndexes By DB for "+ cleanupDays +"day(s) called");
	}

	@Deprecated
	public void commitLiveIndexers()
	{
		logger.warning("Depricated! commit live indexers called");
	}

	@Deprecated
    private HashMap<String, Long> lastArchivedTimeMap = new HashMap<>();
	
	@Deprecated
	public void setLastArchivedTime(String indexType, long lastArchivedTime)
	{

		logger.info("Depricated! lastArchiveTime for indexType:"+indexType+" set as "+lastArchivedTime);
		lastArchivedTimeMap.put(indexType, lastArchivedTime);
	}
	
	@Deprecated
	public void fflush()
	{
		logger.info("Depricated! fflush called");
		LogIndexer.flush();
	}
	
	@Deprecated
	public void flush()
	{
		logger.info("Depricated! flush called");
		LogIndexer.flush();
	}

	@Deprecated
	public void handleShutDown()
	{
		logger.info("Depricated! handle Shutdown called");
	}

	// --- Depricated Methods ----
	
}
