/*
 * Reads migration bookkeeping properties files from the batch index directory. getMigrationStatus
 * compares cold_ro.properties against cold.properties to report how many entries have moved.
 * getMaxAndMinDates turns the smallest and largest keys of such a file into yyyy-MM-dd dates, and
 * getMigrationProperties loads the cold or hot file.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

@Deprecated
public class SearchData {
	
	private static Logger logger = Logger.getLogger(SearchData.class.getName());
	
	@Deprecated
	public static List<Integer> getMigrationStatus(){
		String baseIndexDir =  LogIndexingAPI.getInstance().getBaseIndexDirName("batch");
		File propertiesFile = new File(baseIndexDir+File.separator+"cold.properties");
		File propertiesBackupFile=new File(baseIndexDir+File.separator+"cold_ro.properties");
		// Both files must exist; otherwise, or when loading fails, the result is [0, 0].
		if(propertiesBackupFile.exists()&&propertiesFile.exists()){
			Properties properties = new Properties();
			Properties backUpProperties = new Properties();
			try{
				properties.load(new FileInputStream(propertiesFile));
				backUpProperties.load(new FileInputStream(propertiesBackupFile));
				// Returns [backup minus current, backup]: 10 backup keys and 4 current keys give
				// [6, 10].
				return Arrays.asList(backUpProperties.size()-properties.size(),backUpProperties.size());
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return Arrays.asList(0,0);
	}
	
	@Deprecated
	public static String getMaxAndMinDates(Properties coldProperties){
		String lastKey = null;
		String firstKey = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		if(!coldProperties.isEmpty()){
			Set<Object> propKeys = coldProperties.keySet();
			// Keys sort as strings, so first and last are lexicographic, which matches numeric
			// order only when the numeric prefixes have the same number of digits.
			TreeSet<Object> propKeysTreeSet = new TreeSet<Object>();
			propKeysTreeSet.addAll(propKeys);
			// The text before the first dot is read as seconds and multiplied by 1000 for Date, so
			// a key '12345.a' gives 12345000 ms; if parsing fails, the raw prefix is returned
			// unformatted.
			firstKey = propKeysTreeSet.first().toString().split("\\.")[0];
			try{
				date = new Date(Long.parseLong(firstKey)*1000);
				firstKey = sdf.format(date);
			}catch(Exception e){
				e.printStackTrace();
			}
			lastKey = propKeysTreeSet.last().toString().split("\\.")[0];
			try{
				date = new Date(Long.parseLong(lastKey)*1000);
				lastKey = date.toString();
				lastKey = sdf.format(date);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The result has the form 'first,last'; empty properties give null instead.
			return firstKey+","+lastKey;
		}
		return null;
	}
	
	@Deprecated
	public static Properties getMigrationProperties(String subDir){
		Properties migrationProperties = new Properties();
		String baseIndexDir =  LogIndexingAPI.getInstance().getBaseIndexDirName("batch");
		File propertiesFile=null;
		// Only 'cold' and 'hot' select a file; any other value, or a missing file, yields empty
		// Properties.
		if(subDir.equals("cold")){
			propertiesFile=new File(baseIndexDir+File.separator+"cold.properties");
		} else if(subDir.equals("hot")){
			propertiesFile = new File(baseIndexDir+File.separator+"hot.properties");
		}
		if(propertiesFile!=null && propertiesFile.exists()){
			try{
				migrationProperties.load(new FileInputStream(propertiesFile));
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return migrationProperties;
	}
	
	@Deprecated
	public static void findIndexDirsToSearch(TreeMap map, TreeMap indexTypeBasedMap, long fromInSec, long toInSec, String indexType) {
		logger.info("Unimplemented findIndexDirsToSearch(TreeMap map, TreeMap indexTypeBasedMap,long fromInSec,long toInSec,String indexType) called");
		logger.info("map:"+map);
		logger.info("indexTypeBasedMap:"+indexTypeBasedMap);
		logger.info("fromInSec:"+fromInSec);
		logger.info("toInSec:"+toInSec);
		logger.info("indexType:"+indexType);
	}
	
}
