/*
 * Keeps the process-wide settings for log indexing and turns log records, held as maps, into JSON
 * documents that it hands to LogIndexer. Most members are deprecated: they only store, return or
 * log a value. indexRecord and indexRecordIntoCorrel do the real work. Both normalise the TIME
 * entry, drop "-" values, index the record and write INDEX_NAME and UUID back into the caller's
 * map. The correlation path picks one "corr_" index per calendar day through corrIndicesMap. That
 * map is rebuilt from the cluster's index names, leaving out archived indices. The field-name,
 * view-field and alias maps are per-type lookups that callers fill in.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.LogIndexer.ESDocument;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import org.json.JSONException;
import org.json.JSONObject;

public class LogIndexingAPI {

	private static Logger logger = Logger.getLogger(LogIndexingAPI.class
			.getName());

	/**
	 * Built from the server.dir system property once, when the class loads; the constructor uses
	 * it as the base index directory only when isDBUsed is true.
	 */
	@Deprecated
	private static final String INDEX_PARENT_PATH = System.getProperty("server.dir") + File.separator + "ES" + File.separator + "data";

	/*************** Indexers****************************/
	@Deprecated
	private ConcurrentHashMap<String, com.zoho.za.dae.elastic.LogIndexer> indexerMap = new ConcurrentHashMap<String, LogIndexer>();
	/**
	 * Returns the live indexer map itself, so callers can change its contents.
	 */
	@Deprecated
	public Map getIndexerMap() {
		return indexerMap;
	}

	
	/********************** Index Directory ***********************/
	@Deprecated
	private String baseIndexDirName = null;

	/**
	 * Parallel to indexNames: a type's position here selects its subdirectory there.
	 */
	@Deprecated
	private final List<String> indexTypes = Arrays
			.asList("batch", "basic", "correl");

	@Deprecated
	public String getIndexTypeOf(int id) {
		return indexTypes.get(id);
	}

	/**
	 * Position 0 ("batch") maps to an empty subdirectory, meaning the base directory itself.
	 */
	@Deprecated
	private final List<String> indexNames = Arrays
			.asList("", "univindexes", "correl");

	@Deprecated
	public void setIndexDirPath(String path) {
		this.baseIndexDirName = path;
	}

	@Deprecated
	public String getIndexDirPath() {
		return this.baseIndexDirName;
	}

	@Deprecated
	public String getBaseIndexDirName() {
		return baseIndexDirName;
	}

	/**
	 * Example: "basic" is at index 1, which gives base + separator + "univindexes". An unknown
	 * type gives -1, clamped to 0, which gives the base directory alone. When the FWA flag is set,
	 * the FWA directory is used instead.
	 */
	@Deprecated
	public String getBaseIndexDirName(String indexType) {
		if (shdSearchInFWAIndex()) {
			return getFWABaseIndexDirName(indexType);
		}
		int ptr = indexTypes.indexOf(indexType);
		ptr = ptr < 0 ? 0 : ptr;
		String subdir = indexNames.get(ptr);
		String finalDir = baseIndexDirName;
		// An empty subdirectory adds no separator, so "batch" resolves to exactly
		// baseIndexDirName.
		if (subdir.length() > 0) {
			finalDir = baseIndexDirName + File.separator + subdir;
		}
		return finalDir;
	}

	@Deprecated
	public void updateIndexDirName(String indexDirName) throws LogSearchException {
		baseIndexDirName = indexDirName;
	}

	@Deprecated
	private final Properties fwaConfigProperties = new Properties();
	/**
	 * Static, so it is shared by every caller; defaults to the current directory.
	 */
	@Deprecated
	private static String fwaIndexDir = "." + File.separator;

	/**
	 * The archive time is stored only when non-null, but fwaIndexLocation is assigned as given,
	 * null included.
	 */
	@Deprecated
	public void initFWAConfigProperties(String archiveTimeBasic, String fwaIndexLocation) {
		if (archiveTimeBasic != null) {
			fwaConfigProperties.put("archiveTime_Basic", archiveTimeBasic);
		}
		fwaIndexDir = fwaIndexLocation;
	}

	@Deprecated 
	public static String getFWABaseIndexDirName(String type) {
		// Only "batch" maps to the FWA root; any other type, null included, maps to its
		// "univindexes" subdirectory.
		return "batch".equals(type) ? fwaIndexDir
				: fwaIndexDir + File.separator + "univindexes";
	}

	@Deprecated
	public static String getFWABasedIndexDir() {
		return fwaIndexDir;
	}

	/**************** Delimiters *****************************/

	@Deprecated
	private Properties configProperties=new Properties();
	@Deprecated
	public Properties getProperties()
	{
		return configProperties;
	}
	
	/**
	 * Only logs the given properties; configProperties is not changed.
	 */
	@Deprecated
	public void updateIndexConfigVals(Properties configProperties)
	{
		logger.info("updateindexConfigVals:"+configProperties);
	}
	/**
	 * AtomicBoolean lets one thread set the flag and others read it without locking.
	 */
	@Deprecated
	private final AtomicBoolean isFirewallSearch = new AtomicBoolean(false);

	@Deprecated
	public void searchInFWAIndex(boolean status) {
		isFirewallSearch.set(status);
	}

	@Deprecated
	public boolean shdSearchInFWAIndex() {
		return isFirewallSearch.get();
	}

	
	@Deprecated
	private String fieldDelimiter = "\t";

	@Deprecated
	public String getFieldDelimiter() {
		return this.fieldDelimiter;
	}

	@Deprecated
	private String lineDelimiter = "\n";

	@Deprecated
	public String getLineDelimiter() {
		return this.lineDelimiter;
	}

	@Deprecated
	private String messageDelimiter = "##";
	@Deprecated
	public String getMsgDelimiter() {
		return this.messageDelimiter;
	}

	/**
	 * The three delimiters are replaced together and only read back through the getters above.
	 */
	@Deprecated
	public void setBatchDelimiters(String field, String line, String message) {
		this.fieldDelimiter = field;
		this.lineDelimiter = line;
		this.messageDelimiter = message;
		logger.info("batch delimiter set->" + field + "," + line + "," + message);
	}

	/**
	 * Kept for callers of the old API: it logs its arguments and indexes nothing.
	 */
	@Deprecated
	public void updateDocToIndex(String value, String startTime,
			String endTime, Field[] luceneFields) throws LogSearchException {
		logger.info("Depricated! updateDocToIndex called with value:"+value);
		logger.info("timerange"+startTime+"-"+endTime);
		logger.info("fields"+Arrays.asList(luceneFields));
		//do nothing. only for backward compatibility.
	}

	/************** Analyzer******************************/

	@Deprecated
	private Analyzer analyzer;
	
	/**
	 * The analyzer is matched against the LuceneConstants values with equals, and the choice is
	 * pushed to LogIndexer through a static setter. Any analyzer other than CJK, null included,
	 * falls back to PER_FIELD.
	 */
	@Deprecated 
	public void setAnalyzer(Analyzer analyzer) {
		this.analyzer = analyzer;
		//call new analyzer
		if(LuceneConstants.CJK_ANALYZER.equals(analyzer)) {
			logger.info("CJK Analyzer selected.");
			LogIndexer.setAnalyzerType(DAEUtils.AnalyzerType.CJK_ANALYZER);
		}
		else if(LuceneConstants.PER_FIELD_ANALYZER.equals(analyzer)) {
			logger.info("PER_FIELD Analyzer selected.");
			LogIndexer.setAnalyzerType(DAEUtils.AnalyzerType.PER_FIELD_ANALYZER);
		}
		else {
			logger.warning("unkown analyzer selected. depricated! PER_FIELD Analyzer selected instead of "+analyzer);
			LogIndexer.setAnalyzerType(DAEUtils.AnalyzerType.PER_FIELD_ANALYZER);
		}
	}

	@Deprecated
	public Analyzer getAnalyzer() {
		return analyzer;
	}

	/****************** DB STUFF ********************/
	@Deprecated
	private boolean dbUsed=true;

	/**
	 * dbUsed becomes false only when isDBUsed is exactly "false"; an absent property or any other
	 * value leaves it true.
	 */
	@Deprecated
	private void checkDBUsedProp(){
		if("false".equals(System.getProperty("isDBUsed"))){
			dbUsed=false;
		}
	}

	@Deprecated
	public final boolean isDBUsed() {
		return dbUsed;
	}

	/******************* Reg Search Index Field Names **************************/
	
	private HashMap<String,List> typeVsIndexedFieldsMap=new HashMap<String,List>();
	
	/**
	 * Stores the caller's map reference as it is, so later addFieldNameMapValues calls write into
	 * that same map.
	 */
	public void setFieldNameMap(HashMap<String,List> fieldNameMap) {
		this.typeVsIndexedFieldsMap=fieldNameMap;
		logger.info("setFieldNameMap: "+fieldNameMap);
	}
	
	public void addFieldNameMapValues(String key,List fields) {
		this.typeVsIndexedFieldsMap.put(key, fields);
		logger.info("addFieldNameMapValue: "+key+","+fields);
	}
	
	/**
	 * Read-only view of the current map; after setFieldNameMap swaps the map, views taken earlier
	 * still show the old one.
	 */
	public Map<String,List> getFieldNameMap() {
		return Collections.unmodifiableMap(typeVsIndexedFieldsMap);
	}
	
	/******************* View Fields **************************/
	
	private HashMap<String,List<String>> typeVsViewFieldsMap=new HashMap<String,List<String>>();
	
	public void addViewFieldsForType(String type,List<String> viewFields) {
		this.typeVsViewFieldsMap.put(type, viewFields);
		logger.info("addViewFieldsForType: "+type+","+viewFields);
	}
	
	public Map<String,List<String>> getTypeVsViewFieldsMap() {
		return Collections.unmodifiableMap(typeVsViewFieldsMap);
	}
	
	/*************** Alias Field display Names ********************/
	private HashMap<String,List<String>> aliasFieldNamesMap=new HashMap<String,List<String>>();
	
	public void setAliasFieldNamesMap(HashMap<String,List<String>> map) {
		this.aliasFieldNamesMap=map;
		logger.info("setAliasFieldNamesMap: "+map);
	}
	
	/**
	 * Unlike the other getters, returns the mutable map itself.
	 */
	public HashMap<String,List<String>> getAliasFieldNamesMap() {
		return this.aliasFieldNamesMap;
	}
	
	/**************** FieldNames ******************/
	
	private String[] logTypeFieldNames=new String[]{};
	
	public void setLogTypeFieldNames(String[] fNames) {
		this.logTypeFieldNames=fNames;
		logger.info("setLogTypeFieldNames: "+Arrays.asList(fNames));
	}
	
	public String[] getLogTypeFieldNames() {
		return logTypeFieldNames;
	}
	
	/********************* Constructor **************************/

	private LogIndexingAPI() { 
		// Must run before isDBUsed below, which otherwise would always see the default true.
		checkDBUsedProp();
		if(isDBUsed()){
			this.baseIndexDirName = INDEX_PARENT_PATH;
		}
	}

	private static LogIndexingAPI logIndexingAPI = null;

	/**
	 * Synchronised on the class, so concurrent first calls create only one instance.
	 */
	public static synchronized LogIndexingAPI getInstance() {
		if (logIndexingAPI == null) {
			logIndexingAPI = new LogIndexingAPI();
		}
		return logIndexingAPI; 
	}

	/************ Indexing ****************/
	
	private String getTimeStr(Object timeFromRecord) {
		// Timestamp and Long values both come out in Timestamp.toString form; any other type is
		// cast to String, which throws ClassCastException for non-strings.
		String time = "";

		if (timeFromRecord instanceof Timestamp) {
			time = ((Timestamp) timeFromRecord).toString();
		} else if (timeFromRecord instanceof Long) {
			long timeVal = ((Long) timeFromRecord).longValue();
			time = new Timestamp(timeVal).toString();
		} else {
			String timestampStr = (String) timeFromRecord;
			time = (String) timestampStr;
		}

		return time;
	}
	
	/**
	 * Shared static formats; the seconds pattern is tried before the millisecond pattern by the
	 * parsers below.
	 */
	private static final SimpleDateFormat TIME_FIELD_VALUE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat TIME_FIELD_VALUE_EXT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Tries, in order: Timestamp, the seconds pattern, the millisecond pattern, then a plain long.
	 * Example: Long 1500 fails both patterns and parseLong gives "1500". An unparseable "abc"
	 * comes back unchanged.
	 */
	private String getTimeInEpochString(Object timeFromRecord) {
		long epochTime = 0;
		if(timeFromRecord instanceof Timestamp) {
			return "" + ((Timestamp)timeFromRecord).getTime();
		}
		
		try {
			Date dateTime = TIME_FIELD_VALUE_FORMAT.parse(timeFromRecord.toString());
			epochTime = dateTime.getTime();
		}catch(Exception ex) {
		}
		// 0 marks "not parsed yet", so a time that really is epoch 0 falls through to the next
		// attempt.
		if(epochTime == 0) {
			try {
				Date dateTime = TIME_FIELD_VALUE_EXT_FORMAT.parse(timeFromRecord.toString());
				epochTime = dateTime.getTime();
			}catch(ParseException ex) {
			}
		}
		if(epochTime == 0) {
			try {
				epochTime = Long.parseLong(timeFromRecord.toString());
			}catch(NumberFormatException ex) {
			}
		}
		return epochTime != 0 ? "" + epochTime : timeFromRecord.toString();
	}
	
	/**
	 *  correl related indexing
	 */

	private Map<String, String> corrIndicesMap = new HashMap<String, String>();

	/**
	 * Adds an id only when $id$ is absent, so an existing id is kept; the caller's map is changed
	 * in place.
	 */
	public synchronized void generateLogUniqueID(Map inputMap) {
		if (!inputMap.containsKey("$id$")) {
			inputMap.put("$id$", UniqueIdGenerator.getInstance().getNextId());
		}
	}

	/**
	 * Unlike indexRecord, TIME stays replaced by epoch millis as a Long after the call. If
	 * indexing throws, the trace is printed and the map comes back without INDEX_NAME or UUID.
	 */
	public synchronized Map indexRecordIntoCorrel(Map inputMap) {
		Object timeFromRecord = inputMap.get("TIME");

		Long logTime = getTimeFromLog(timeFromRecord);
		inputMap.put("TIME", logTime);
		removeHyphenValues(inputMap);

		String indexName = getCorrIndexName(logTime);
		try {
			String uuid;
			// A caller-supplied $id$ is reused as the document id, so indexing the same map twice
			// targets the same id.
			if (inputMap.containsKey("$id$")) {
				uuid = String.valueOf(inputMap.get("$id$"));
			} else {
				uuid = UniqueIdGenerator.getInstance().getNextId();
			}
			logger.finest("corr_index:" + indexName + ", log:" + inputMap);
			JSONObject json = new JSONObject(inputMap);
			String jsonString = json.toString();
			ESDocument doc=LogIndexer.indexRecord(indexName,jsonString,uuid);
			inputMap.put("INDEX_NAME", doc.getIndexName());
			inputMap.put("UUID", doc.getLogId());
		}

		catch (Exception e) {
			e.printStackTrace();

		}
		return inputMap;
	}

	/**
	 * The day key is the first 10 characters of Timestamp.toString (yyyy-MM-dd, local time). When
	 * no index is known for that day, a name "corr_<current seconds>_<day-start seconds>" is
	 * created and cached. Example: a day start of 86400000 ms gives the suffix 86400.
	 */
	public String getCorrIndexName(Long time) {
		// Loads the known indices lazily; only a null or empty set triggers the refresh here, not
		// the 5-minute age check.
		if (corrIndicesSet == null || corrIndicesSet.size() == 0) { 
			updateCorrIndicesSet();
		}

		String indexerDate = new Timestamp(time).toString().substring(0, 10);
		String indexName = corrIndicesMap.get(indexerDate);

		if (indexName == null) {
			long indexTime = -1;
			try {
				// Uses the calling thread's own "dateExt" format; a parse failure makes the method
				// return null.
				indexTime = getThreadLocalPatternMap().get("dateExt").parse(indexerDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
			indexName = "corr_" + System.currentTimeMillis() / 1000 + "_" + indexTime / 1000; 
			corrIndicesSet.add(indexName);
			corrIndicesMap.put(indexerDate, indexName);
		}
		return indexName;
	}

	/**
	 * Never returns null: null input, and also values that match no form, fall back to the current
	 * time.
	 */
	private Long getTimeFromLog(Object timeFromRecord) {
		if(timeFromRecord != null) {
			if(timeFromRecord instanceof Timestamp) {
				return ((Timestamp)timeFromRecord).getTime();
			}
			if(timeFromRecord instanceof Long) {
				return (Long)timeFromRecord;
			}
			try {
				Date dateTime = TIME_FIELD_VALUE_FORMAT.parse(timeFromRecord.toString());
				return dateTime.getTime();
			}
			catch(Exception ex) {
			}
			try {
				Date dateTime = TIME_FIELD_VALUE_EXT_FORMAT.parse(timeFromRecord.toString());
				return dateTime.getTime();
			}
			catch(ParseException ptex) {
			}
			try {
				return Long.parseLong(timeFromRecord.toString());
			}
			catch(NumberFormatException nfl) {
			}
		}
		logger.log(Level.FINER, "In LogIndexingAPI.indexRecord, time is NULL. So we'r taking current time");
		return System.currentTimeMillis();
	}

	/**
	 * Null until the first refresh; updateCorrIndicesSet replaces the whole set.
	 */
	private HashSet<String> corrIndicesSet = null;
	private long corrIndicesLastUpdateMills = -1;

	public synchronized HashSet<String> getCorrIndicesSet() {

		// Refreshes when the set is null or empty, or when the last refresh was more than 300000
		// ms ago.
		if (corrIndicesSet == null || corrIndicesSet.size() == 0 || System.currentTimeMillis() - corrIndicesLastUpdateMills > 5 * 60 * 1000) { // more than 5 min
			// update the set

			updateCorrIndicesSet();
		}
		return corrIndicesSet;  
	}

	/**
	 * Rebuilds day to index from the cluster's "corr_" index names. The part after the last "_" is
	 * read as the day start in seconds, the same way getCorrIndexName writes it. Archived indices
	 * stay in corrIndicesSet but get no day entry. When several indices share a day, the last one
	 * iterated wins.
	 */
	public void updateCorrIndicesSet() {

		corrIndicesSet = ElasticUtils.getIndicesSet(Node.getClient(),"corr_");
		
		Set<String> archivedIndicesSet= ArchiveManager.getArchivedIndicesSet("corr_"); 
		
		corrIndicesMap.clear();

		if (corrIndicesSet != null) {
			for (String corrIndex : corrIndicesSet) {
				if(archivedIndicesSet.contains(corrIndex)){  
					continue;
				}
				// Names whose trailing part is not a number are logged and skipped.
				String epochSecStr = corrIndex.substring(corrIndex.lastIndexOf("_") + 1);
				long epochSec;

				try {
					epochSec = Long.parseLong(epochSecStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				// Example: suffix "86400" gives 86400000 ms, which becomes that day's yyyy-MM-dd
				// key.
				long epochMills = epochSec * 1000;
				String indexerDate = new Timestamp(epochMills).toString().substring(0, 10);
				corrIndicesMap.put(indexerDate, corrIndex);
			}
		}
		corrIndicesLastUpdateMills = System.currentTimeMillis();
	}

	/**
	 * Keys are gathered first and removed afterwards, because removing during the keySet loop
	 * would throw ConcurrentModificationException. Only values equal to the string "-" are
	 * dropped.
	 */
	public static void removeHyphenValues(Map<String, Object> map) {
		List<String> unwantedKeys = new ArrayList<String>();
		for (String key : map.keySet()) {
			Object value = map.get(key);
			if ("-".equals(value)) {
				unwantedKeys.add(key);
			}
		}

		for (String unwantedKey : unwantedKeys) {
			map.remove(unwantedKey);
		}
	}

	/**
	 * Anything that is not a Map is logged and ignored. For a Map, TIME is swapped for an epoch
	 * string while indexing, then restored to the original value, or to the substituted current
	 * time.
	 */
	public synchronized void indexRecord(Object object) {
		if (!(object instanceof Map)) {
			logger.warning("Not a map - "+object.getClass());
			return;
		}
		Map<String,Object> logMap=(Map<String,Object>)object;

		Object timeFromRecord = logMap.get("TIME");
		if(timeFromRecord == null) {
			logger.log(Level.INFO, "In LogIndexingAPI.indexRecord, time is NULL. So we'r taking current time");
			// A missing TIME is replaced with the current millis as a Long, and that Long is what
			// is put back afterwards.
			timeFromRecord = System.currentTimeMillis();
		}
		
		String epochTimeString = getTimeInEpochString(timeFromRecord);
		logMap.put("TIME",epochTimeString);
		removeHyphenValues(logMap);  
		
		try {
			// A fresh id is drawn on every call but used only when the record has no $id$. It goes
			// into the JSON only, so logMap itself gets no $id$.
			String uuid=UniqueIdGenerator.getInstance().getNextId();
			JSONObject jsonObject = new JSONObject(logMap);
			if(!jsonObject.has("$id$")) {
				jsonObject.put("$id$", uuid);
			}
			ESDocument doc=LogIndexer.indexRecord(jsonObject);
			logMap.put("INDEX_NAME", doc.getIndexName());
			logMap.put("UUID", doc.getLogId());
		}
		catch(JSONException jex) {
			// On a JSON failure the map gets no INDEX_NAME or UUID, but TIME is still restored
			// below.
			jex.printStackTrace();
		}
		// restore the original time value
		logMap.put("TIME",timeFromRecord);
	}

	/**
	 * Each thread gets its own set of formats on first use, so no format instance is shared
	 * between threads.
	 */
	private static ThreadLocal<HashMap<String, SimpleDateFormat>> dateTime_Patterns = new ThreadLocal<HashMap<String, SimpleDateFormat>>() {
		@Override
		protected synchronized HashMap<String, SimpleDateFormat> initialValue() {
			HashMap<String, SimpleDateFormat> map = new HashMap<String, SimpleDateFormat>();
			map.put("date", new SimpleDateFormat("yyyyMMdd"));
			map.put("dateExt", new SimpleDateFormat("yyyy-MM-dd"));
			map.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
			map.put("dateTimeExt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
			return map;
		};
	};

	/**
	 * Returns the map belonging to the calling thread.
	 */
	public HashMap<String, SimpleDateFormat> getThreadLocalPatternMap() {
		return dateTime_Patterns.get();
	}

	/**
	 * Deprecated no-op that only logs.
	 */
	@Deprecated
	public void cleanupIndexesByDB(int cleanupDays) {
		logger.warning("Depricated! cleanupIndexes By DB for "+cleanupDays+"day(s) called");
	}

	@Deprecated
	public void commitLiveIndexers() {
		logger.warning("Depricated! commit live indexers called");
	}

	@Deprecated
	private HashMap<String, Long> lastArchivedTimeMap=new HashMap<String,Long>();
	
	/**
	 * Stored only; nothing shown here reads lastArchivedTimeMap.
	 */
	@Deprecated
	public void setLastArchivedTime(String indexType, long lastArchivedTime) {
		logger.info("Depricated! lastArchiveTime for indexType:"+indexType+" set as "+lastArchivedTime);
		lastArchivedTimeMap.put(indexType, lastArchivedTime);
	}
	
	/**
	 * fflush and flush both just log and delegate to LogIndexer.flush.
	 */
	@Deprecated
	public void fflush() {
		logger.info("Depricated! fflush called");
		LogIndexer.flush();
	}

	@Deprecated
	public void flush() {
		logger.info("Depricated! flush called");
		LogIndexer.flush();
	}

	@Deprecated
	public void handleShutDown() {		
		logger.info("Depricated! handle Shutdown called");
	}

}
