package com.adventnet.logsearch.index.util;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class LogSearchUtils {

	private static Logger logger = Logger.getLogger(LogSearchUtils.class.getName());

	public static final String TIME_FIELD_STRING = "TIME";
	public static final String SEVERITY_FIELD_STRING = "SEVERITY";
	public static final String LOGTYPE_FIELD_STRING = "LOGTYPE";
	public static final String FORMATID_FIELD_STRING = "FORMATID";
	public static final int DEFAULT_FACET_RESULTS_COUNT = 10;
	
	public static final String HIGHLIGHT_PREFIX = "<em class='searchNewHighLight'>";
	public static final String HIGHLIGHT_SUFFIX = "</em>";

    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static String[] wildcardCharacters = null;
    public static boolean isWildcharCharactersCheck = false;
	
	/**
	 * These flags are static and apply to every query parsed in this JVM.
	 */
	public static boolean useQuotesInSearch = false;
    public static  boolean useOnlyHyphenInSearch = false;
	
	/**
	 * To be set onetime in the beginning of the product initialization
	 */
	public static void setUseQuotesInSearch(boolean useQuotes) {
		useQuotesInSearch = useQuotes;
	}

    /**
	* To be set onetime in the beginning of the product initialization
	*/
    public static void setUseOnlyHyphenInSearch(boolean useHyphenOnlyInSearch) {
        useOnlyHyphenInSearch = useHyphenOnlyInSearch;
    }
	
	/**
	 * filtering the indices that need to be searched for this search request
	 * @param allLogIndicesSet - names of all the log indices
	 * @param startInSec - search start time
	 * @param endInSec - search end time
	 * @param basedOnCreatedTime true if the indices have to filtered based on the creation time
	 * @return selIndicesList - selected list of indices
	 */
	public static HashSet<String> getIndicesInRange(Set<String> allLogIndicesSet, Long startInSec, Long endInSec, boolean basedOnCreatedTime) {
		logger.fine("filtering indices[basedOnCreatedTime=" + basedOnCreatedTime + "] between " + startInSec + " and " + endInSec + " in " + allLogIndicesSet);

		// The start is pulled back one day (86400 s) because an index is stamped with its day's
		// midnight. A search from 12:30 would otherwise skip the index for that same day. For
		// example, a start of 1700050000 becomes 1699963600.
		if(startInSec != null)
			startInSec -= TimeUnit.SECONDS.convert(1, TimeUnit.DAYS); // for cases like 12:30 in search and midnight date in the index name
		
		HashSet<String> selIndicesList = new HashSet<String>();
		for (String logIndex : allLogIndicesSet) {
			try {
				// The time number is the last "_" part of the name, or the second to last when
				// basedOnCreatedTime is set. For "x_100_200" that gives 200, or 100.
				String[] splits = logIndex.split("_");
				
				String numStr;
				if(basedOnCreatedTime)
					numStr = splits[splits.length-2];
				else
					numStr = splits[splits.length-1];
				
				// A name with no numeric part in that slot throws here, is caught below, and is
				// left out of the result.
				long curDate = Long.valueOf(numStr);

				// A null bound leaves that side open. Both bounds are inclusive, so an index whose
				// number equals a bound is kept.
				if(startInSec != null && (curDate < startInSec)) {
				}
				else if(endInSec != null && (curDate > endInSec)) {					
				}
				else {
					selIndicesList.add(logIndex);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return selIndicesList;
	}
	
	/**
	 * filtering the indices that need to be searched for this search request
	 * @param allLogIndicesSet - names of all the log indices
	 * @param startInSec - search start time
	 * @param endInSec - search end time
	 * @return selIndicesList - selected list of indices
	 */
	public static HashSet<String> getIndicesInRange(Set<String> allLogIndicesSet, long startInSec, long endInSec) {
		// The primitive bounds are boxed, so neither side is ever open here.
		return getIndicesInRange(allLogIndicesSet, startInSec, endInSec, false);
	}
	
	/**
	 * converting GMT time to some date time format string
	 * @param timeStamp
	 * @param format
	 * @return String
	 */
	public static String longTimeToDateTimeString(long timeStamp, Format format) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeStamp);
		// The format receives the millisecond value directly, so the Format must accept a number,
		// as a date format does.
		return format.format(timeStamp);
	}
	
	/**
	 * merge all the query conditions and create the bool query
	 * @param queryBuilder
	 * @param startTimeInMills
	 * @param endTimeInMills
	 * @param accessMap
	 * @return BoolQueryBuilder
	 */
	public static BoolQueryBuilder applyTimeRangeAndSelectHosts(QueryBuilder queryBuilder, long startTimeInMills, long endTimeInMills, Map<String, Collection<?>> accessMap) {
		// The Elasticsearch range from/to bounds are inclusive on both ends by default.
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_FIELD_STRING).from(startTimeInMills).to(endTimeInMills);
		BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(queryBuilder).must(timeRangeQueryBuilder);

		// Access keys are combined as should clauses inside a must, so a record passes if it
		// matches any given host, app or instance list. With none of these keys, only the query
		// and the time range apply.
		if(accessMap != null && ((accessMap.containsKey("HOSTID")) || (accessMap.containsKey("APPID")) || (accessMap.containsKey("INSTANCEID")))) {
			BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
			if(accessMap.containsKey("HOSTID")){
				QueryBuilder selHostsBuilder = QueryBuilders.termsQuery("HOSTID", accessMap.get("HOSTID"));
				accessConstrainQuery.should(selHostsBuilder);
			}
			if(accessMap.containsKey("APPID")){
				QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("APPID", accessMap.get("APPID"));
				accessConstrainQuery.should(selAppsBuilder);
			}
			if(accessMap.containsKey("INSTANCEID")){
				QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("INSTANCEID", accessMap.get("INSTANCEID"));
				accessConstrainQuery.should(selAppsBuilder);
			}
			
			resultQueryBuilder.must(accessConstrainQuery);
		}
		
		return resultQueryBuilder;
	}
	/**
	 * This behaves the same as the method above, plus an optional extra must clause when
	 * additionalQuery is not null.
	 */
	public static BoolQueryBuilder applyTimeRangeAndSelectHosts(QueryBuilder queryBuilder, long startTimeInMills, long endTimeInMills, Map<String, Collection<?>> accessMap, QueryBuilder additionalQuery) {
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_FIELD_STRING).from(startTimeInMills).to(endTimeInMills);
		BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery().must(queryBuilder).must(timeRangeQueryBuilder);

		if(accessMap != null && ((accessMap.containsKey("HOSTID")) || (accessMap.containsKey("APPID")) || (accessMap.containsKey("INSTANCEID")))) {
			BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
			if(accessMap.containsKey("HOSTID")){
				QueryBuilder selHostsBuilder = QueryBuilders.termsQuery("HOSTID", accessMap.get("HOSTID"));
				accessConstrainQuery.should(selHostsBuilder);
			}
			if(accessMap.containsKey("APPID")){
				QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("APPID", accessMap.get("APPID"));
				accessConstrainQuery.should(selAppsBuilder);
			}
			if(accessMap.containsKey("INSTANCEID")){
				QueryBuilder selAppsBuilder = QueryBuilders.termsQuery("INSTANCEID", accessMap.get("INSTANCEID"));
				accessConstrainQuery.should(selAppsBuilder);
			}
			
			resultQueryBuilder.must(accessConstrainQuery);
		}
		if(additionalQuery != null)
			resultQueryBuilder.must(additionalQuery);
		
		return resultQueryBuilder;
	}
	
	/**
	 * Retrieving the log type from the given record
	 * @param singleRecordMapStringVsObject
	 * @return String
	 */
	public static String getLogTypeFromRecord(Map<String, Object> singleRecordMapStringVsObject){
		// For each log-type field, its aliases are tried before the field itself. The first key
		// present in the record wins.
		String[] logTypesKeyArray = LogIndexingAPI.getInstance().getLogTypeFieldNames();
		List<String> logTypesKeyList = new ArrayList<String>();
		HashMap<String, List<String>> aliasFieldNames = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
		for(String logTypeKey : logTypesKeyArray){
			List<String> currAliasFields = aliasFieldNames.get(logTypeKey);
			if(currAliasFields != null){
				logTypesKeyList.addAll(currAliasFields);
			}
			logTypesKeyList.add(logTypeKey);
		}
		String result = null;
		for(String logTypeKey : logTypesKeyList){
			if(singleRecordMapStringVsObject.containsKey(logTypeKey)){
				// A key that is present but mapped to null throws NullPointerException here.
				result = singleRecordMapStringVsObject.get(logTypeKey).toString();
				break;
			}
		}
		if(result == null){
			logger.warning("Cannot find logType from list:"+logTypesKeyList+ " in the record"+singleRecordMapStringVsObject);
		}
		else{
			// The value is lowercased so it matches the type keys, which are looked up in lower
			// case. Text wrapped in highlight markup is cut down to the text between the first
			// prefix and the first suffix. For example, "<em
			// class='searchnewhighlight'>syslog</em>" becomes "syslog".
			result = result.toLowerCase();
			if(result.contains(HIGHLIGHT_PREFIX.toLowerCase())){
				int prefixIndex = result.indexOf(HIGHLIGHT_PREFIX.toLowerCase())+HIGHLIGHT_PREFIX.length();
				int suffixIndex = result.indexOf(HIGHLIGHT_SUFFIX);
				result = result.substring(prefixIndex, suffixIndex);
			}
		}
		return result;
	}
	
	/**
	 * Fields that will be considered when log type is not available
	 */
	private static String[] unknownLogTypeViewFields = {"MESSAGE", "TIME", "LOGTYPE", "HOSTNAME"};
	
	/**
	 * Formatting and normalizing single record
	 * @param records 
	 * @param customTypeVsFieldsMap
	 * @param excludeFields fields to be excluded from the formatted record key
	 * @param includeRowIdAndUnixTime
	 * @return List<LinkedHashMap<String, String>>
	 */
	public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String, Object>> records, Map<String, List<String>> customTypeVsFieldsMap, HashSet<String> excludeFields,boolean includeRowIdAndUnixTime){
		HashMap<String, List<String>> fieldNamesAliases = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
		// This maps each alias to its canonical name. An alias listed under several names keeps
		// the last one iterated.
		HashMap<String, String> fieldNamesInverseMap = new HashMap<String, String>();
		for(Map.Entry<String, List<String>> fieldNamesAlias : fieldNamesAliases.entrySet()){
			for(String fieldName : fieldNamesAlias.getValue()){
				fieldNamesInverseMap.put(fieldName, fieldNamesAlias.getKey());
			}
		}
		Map<String, List<String>> defaultTypeVsFieldsMap = LogIndexingAPI.getInstance().getTypeVsViewFieldsMap();
		Map<String, List<String>> typeVsFieldsMap = new LinkedHashMap<String, List<String>>();
		// Custom entries replace the default field list for the same log type.
		typeVsFieldsMap.putAll(defaultTypeVsFieldsMap);
		if(customTypeVsFieldsMap != null){
			typeVsFieldsMap.putAll(customTypeVsFieldsMap);
		}
		List<LinkedHashMap<String, String>> normalizedRecords = new ArrayList<LinkedHashMap<String, String>>();
		for(Map<String, Object> record : records){
			LinkedHashMap<String, String> normalizedRecord = new LinkedHashMap<String, String>();
			String logType = getLogTypeFromRecord(record);
			List<String> viewFieldsList = null;
			// An unknown log type shows fixed fields. A known type with no field list leaves this
			// null, so every record field is emitted under its canonical name.
			if(logType == null){
				viewFieldsList = Arrays.asList(unknownLogTypeViewFields);
			}
			else if(typeVsFieldsMap.containsKey(logType)){
				viewFieldsList = typeVsFieldsMap.get(logType);
			}
			if(viewFieldsList == null){
				for(Map.Entry<String, Object> entry: record.entrySet()){
					String key = null;
					if(fieldNamesInverseMap.containsKey(entry.getKey())){
						key = fieldNamesInverseMap.get(entry.getKey());
					}
					else{
						key = entry.getKey();
					}
					// Exclusion is checked on the canonical name, so excluding it also drops that
					// field's aliases.
					if((excludeFields != null) && (excludeFields.contains(key))){
						continue; 
					}
					Object fieldValue = getFieldValue(record, fieldNamesAliases, key);
					normalizedRecord.put(key, fieldValue == null ? "-" : fieldValue.toString());
				}
			}
			else{
				for(String viewField : viewFieldsList){
					Object fieldValue = getFieldValue(record, fieldNamesAliases, viewField);
					if(fieldValue == null){
						normalizedRecord.put(viewField, "-");
					}
					else{
						String fieldValueStr = fieldValue.toString();
						
						// Each line break becomes one space, with "\r\n" and "\n\r" counted as
						// one, so "a\r\nb" becomes "a b". The all-fields branch above keeps line
						// breaks.
						fieldValueStr = fieldValueStr.replaceAll("\n\r|\r\n|\r|\n", " ");
						
						normalizedRecord.put(viewField, fieldValueStr );
					}
				}
			}

			if(includeRowIdAndUnixTime) {
				// When this flag is set, both ROWID and UNIX_TIME must be present in every record,
				// or this line throws NullPointerException.
				normalizedRecord.put("ROWID", record.get("ROWID").toString());
				normalizedRecord.put("UNIX_TIME", record.get("UNIX_TIME").toString());
			}
			
			// Every record gets this constant entry last, since LinkedHashMap keeps insertion
			// order.
			normalizedRecord.put("Search Type","Basic");
			normalizedRecords.add(normalizedRecord);
		}
		return normalizedRecords;
	}
	
	/**
	 * Formatting and normalizing single record
	 * @param records
	 * @param customTypeVsFieldsMap
	 * @param excludeFields fields to be excluded from the formatted record key
	 * @return List<LinkedHashMap<String, String>>
	 */
	public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String,Object>> records, Map<String, List<String>> customTypeVsFieldsMap, HashSet<String> excludeFields){
		return normalizeRecords(records, customTypeVsFieldsMap, excludeFields, false);
	}
	
	/**
	 * Retrieving the field value from the given record
	 * @param record
	 * @param fieldNameVsAliasFieldNames
	 * @param fieldNames list of field names
	 * @return Object - field value
	 */
	public static Object getFieldValue(Map<String, Object> record, Map<String, List<String>> fieldNameVsAliasFieldNames, String... fieldNames){
		// Names are tried in the order given, each followed by its aliases. The first key present
		// wins, even when its value is null.
		List<String> fieldNamesList = new ArrayList<String>();
		for(String fieldName : fieldNames){
			fieldNamesList.add(fieldName);
			if(fieldNameVsAliasFieldNames.containsKey(fieldName)){
				fieldNamesList.addAll(fieldNameVsAliasFieldNames.get(fieldName));
			}
		}
		Object fieldValue = null;
		for(String fieldName : fieldNamesList){
			if(record.containsKey(fieldName)){
				fieldValue = record.get(fieldName);
				break;
			}
		}
		// Conversion applies when SEVERITY is among the names tried, and only to a non-null value.
		if(fieldNamesList.contains(SEVERITY_FIELD_STRING)){
			if(fieldValue != null){
				String logType = getLogTypeFromRecord(record);
				boolean isWinType = logType != null && logType.toLowerCase().contains("windows");
				fieldValue = convertToSeverityString(fieldValue, isWinType);
			}
		}
		return fieldValue;
	}
	
	/**
	 * List of Linux severity order values
	 */
	private static String[] linSeverityValues = new String[] {"emergency", "alert", "critical", "error", "warning", "notice", "information", "debug"};
	/**
	 * List of Windows severity order values
	 */
	private static String[] winSeverityValues = new String[] {"error", "warning", "information", "success", "failure"};
	/**
	 * map to store severity order info of Linux with severity names as key and respective order values as value 
	 */
	private static Map<String, Integer> linSeverityInverseMap = new HashMap<String, Integer>();
	/**
	 * map to store severity order info of Windows with severity names as key and respective order values as value 
	 */
	private static Map<String, Integer> winSeverityInverseMap = new HashMap<String, Integer>();
	static{
		// The array index is the numeric severity. For example, Linux 3 is "error" and Windows 3
		// is "success".
		for(int i=0; i<linSeverityValues.length; i++){
			linSeverityInverseMap.put(linSeverityValues[i], i);
		}
		for(int i=0; i<winSeverityValues.length; i++){
			winSeverityInverseMap.put(winSeverityValues[i], i);
		}
	}
	
	/**
	 * Method for converting severity numerical value to respective names according to severity order value
	 * @param severityValueObj
	 * @param isWinLog
	 * @return Object
	 */
	public static Object convertToSeverityString(Object severityValueObj, boolean isWinLog){
		int severityValue = -1;
		boolean highLightFlag = false;
		try{
			String severityValueStr = severityValueObj.toString();
			if(severityValueStr.contains(HIGHLIGHT_PREFIX)){
				highLightFlag = true;
				severityValueStr = severityValueStr.replace(HIGHLIGHT_PREFIX, "");
				severityValueStr = severityValueStr.replace(HIGHLIGHT_SUFFIX, "");
				severityValueStr = severityValueStr.trim();
			}
			// A non-numeric value, such as one already named, is returned unchanged. So is any
			// number outside the chosen array.
			severityValue = Integer.parseInt(severityValueStr);
		}
		catch(Exception e){
			logger.log(Level.FINE, "severity number parsing failed", e);
			return severityValueObj;
		}
		
		String[] selSeverityValues = isWinLog ? winSeverityValues : linSeverityValues;
		if((severityValue >= 0) && (severityValue < selSeverityValues.length)){
			if(highLightFlag == false){
				return selSeverityValues[severityValue];
			}
			// Highlighting is kept on the named value. For example, "<em ...>2</em>" on Linux
			// becomes "<em ...>critical</em>".
			return HIGHLIGHT_PREFIX+selSeverityValues[severityValue]+HIGHLIGHT_SUFFIX;
		}
		return severityValueObj;
	}

	/**
	 * altering the query string and returning parsed lucene query
	 * @param queryStr
	 * @return Query
	 */
	public static Query formatLogSearchQuery(String queryStr){
		
		// Only a lowercase " and " with a space on each side becomes an operator, so "a and b"
		// becomes "a AND b".
		queryStr = queryStr.replaceAll(" and ", " AND ");
		//a trailing "_|_" causes issue in parsing, so it is stripped
		String emptyEnd = "_|_";
		if(queryStr.endsWith(emptyEnd)){
			queryStr = queryStr.substring(0, queryStr.length()-emptyEnd.length());
		}
		
		QueryParser parser = new CustomQueryParser(null, new KeywordAnalyzer(), LogIndexingAPI.getInstance().getAliasFieldNamesMap());
		try
		{
		    Query query = parser.parse(queryStr);
		    return query;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		    // A parse failure surfaces as an unchecked exception with no message or cause.
		    throw new RuntimeException();
		}
	}
	
	/**
	 * Overridden queryparser with custom constructor for initialization
	 *
	 */
	private static class CustomQueryParser extends QueryParser {
		
		/**
		 * map to keep the fieldname alias mapping
		 */
		private Map<String, List<String>> fieldAliasMap = null;
		
		public CustomQueryParser(String f, Analyzer a, Map<String, List<String>> fieldAliasMap) {
			super(f, a);
			this.fieldAliasMap = fieldAliasMap;
			// Terms with no explicit operator between them are combined with AND.
			super.setDefaultOperator(QueryParser.Operator.AND);
		}
		
		/**
		 * string builder for terms which does not have field name; they are prepended to the next field name
		 */
		private String prevVal;

		@Override
		protected Query newTermQuery(Term term) {
			String termField = term.field(),	withoutQuotes = Term.toString(term.bytes());

			// A term with no field is held back and returns null. Its text is joined before the
			// next fielded term's field name, so "a b:c" gives field "a b". This state lives on
			// the parser instance, and formatLogSearchQuery builds a new parser per query.
			if(termField == null) {
				if(prevVal == null)
					prevVal = withoutQuotes;
				else
					prevVal += " " + withoutQuotes;

				return null;
			}
			else if(prevVal != null) {
				termField = prevVal + " " + termField;
				prevVal = null;

			}

			boolean isWildCardSearch = false; 
			// The property is read once. After the first attempt the check flag stays true, so a
			// failed read is not retried and wildcard detection stays off.
			if(wildcardCharacters == null) {
				if(!isWildcharCharactersCheck)
				try {
					wildcardCharacters = PropertiesHandler.getPropertyValue(DAEUtils.daePropertiesFilePath, "wildcard.charcaters").split(",");
				}
				catch(Exception e) {
					logger.fine("Exception while getting wildcardCharacters from dae properties : " + e.toString());
				}
				isWildcharCharactersCheck=true;
			}
			//Escape reserved chars. Mainly ']', '"' creates problem
			String modifiedValue = QueryParser.escape(withoutQuotes);
			if(wildcardCharacters != null ) {
				for(String wildcardCharacter : wildcardCharacters) {
					logger.fine("wildcardCharacter during search is : " + wildcardCharacter);
					if(modifiedValue.contains(wildcardCharacter)) {
						isWildCardSearch = true;
						break;
					}
				}
			}
			modifiedValue = modifiedValue.replace("\\*", "*");
			modifiedValue = modifiedValue.replace("\\?", "?");
			modifiedValue = modifiedValue.replace(" ", "\\ ");
			if(useQuotesInSearch){
				//Double quotes only when the query has no '*' or '?'
					if(!withoutQuotes.contains("*") && !withoutQuotes.contains("?")) {
						modifiedValue = "\"" + modifiedValue + "\"";
					}
			}
			else{
				// Add Quotes for only message field (not other keyword fields such as HOSTNAME), since for other fields we construct boolean query later
				// Also add quotes only for quoted, non-wildcard (exact match) search
				if(super.token != null && super.token.toString().startsWith(DQ) && super.token.toString().endsWith(DQ) && (Arrays.asList(ElasticUtils.DEFAULT_MESSAGE_FIELDS).contains(termField)) && !isWildCardSearch) {
					modifiedValue = DQ + modifiedValue + DQ;
				}
			}
              //Frame the term again with the modified value
                Term modifiedTerm = new Term(termField, modifiedValue);
			
			Query result = super.newTermQuery(modifiedTerm);
			
			// A field with aliases is searched on the field and each alias with the same value,
			// joined by OR.
			if(fieldAliasMap != null && fieldAliasMap.containsKey(termField)){
				BooleanQuery.Builder boolQueryBuild = super.newBooleanQuery();
				boolQueryBuild.add(result, BooleanClause.Occur.SHOULD);
				List<String> aliasFields = fieldAliasMap.get(modifiedTerm.field());
				for(String field : aliasFields){
					Term aliasTerm = new Term(field, modifiedTerm.bytes());
					Query aliasQuery = super.newTermQuery(aliasTerm);
					boolQueryBuild.add(aliasQuery, BooleanClause.Occur.SHOULD);
				}
				result = boolQueryBuild.build();
			} else if(SEVERITY_FIELD_STRING.equals(termField)) {
				BooleanQuery.Builder boolQueryBuild = super.newBooleanQuery();
				boolQueryBuild.add(result, BooleanClause.Occur.SHOULD);
				if(winSeverityInverseMap.containsKey(withoutQuotes.toLowerCase())) {
					Term aliasNumTerm = new Term(termField, ""+winSeverityInverseMap.get(withoutQuotes.toLowerCase()));
					Term aliasWinTerm = new Term("HOSTTYPE", "windows");
					Query aliasNumQuery = super.newTermQuery(aliasNumTerm);
					Query aliasWinQuery = super.newTermQuery(aliasWinTerm);
					BooleanQuery.Builder winBoolQueryBuilder = super.newBooleanQuery();
					winBoolQueryBuilder.add(aliasNumQuery, BooleanClause.Occur.MUST);
					winBoolQueryBuilder.add(aliasWinQuery, BooleanClause.Occur.MUST);
					BooleanQuery winBoolQuery = winBoolQueryBuilder.build();
					boolQueryBuild.add(winBoolQuery, BooleanClause.Occur.SHOULD);
				}
				if(linSeverityInverseMap.containsKey(withoutQuotes.toLowerCase())) {
					Term aliasNumTerm = new Term(termField, ""+linSeverityInverseMap.get(withoutQuotes.toLowerCase()));
					// The Linux code only applies to records whose HOSTTYPE is not windows; the
					// MUST_NOT below does this.
					Term aliasLinTerm = new Term("HOSTTYPE", "windows");
					Query aliasNumQuery = super.newTermQuery(aliasNumTerm);
					Query aliasLinQuery = super.newTermQuery(aliasLinTerm);
					BooleanQuery.Builder linBoolQueryBuilder = super.newBooleanQuery();
					linBoolQueryBuilder.add(aliasNumQuery, BooleanClause.Occur.MUST);
					linBoolQueryBuilder.add(aliasLinQuery, BooleanClause.Occur.MUST_NOT);
					BooleanQuery linBoolQuery = linBoolQueryBuilder.build();
					boolQueryBuild.add(linBoolQuery, BooleanClause.Occur.SHOULD);
				}
				result = boolQueryBuild.build();
			}

            // Lucene discards the search term "-" when it's standalone (with/without quotes)
            // Needs this hack for proper handling of "-" standalone char search (with/without quotes)
            if(!useOnlyHyphenInSearch){
                if(withoutQuotes.trim().equals("-")){
                    result = newTermQuery(new Term("*", "*"));
                }
            }

			return result;
		}
	}
	
	private static final String DQ = "\"";
}
