/*
 * Finds the anomaly indices whose date suffix falls in a time range, using a cached list of index
 * names that is fetched again when it is empty or older than five minutes.
 */
package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogIndexer
{
	private LogIndexer(){}

	private static final HashSet<String> LOG_INDICES_SET=new HashSet<String>();
	private static final Map<String,String> LOG_INDICES_MAP=new HashMap<String,String>();
	private static long logIndicesLastUpdateMills=-1;
	
	private static synchronized Set<String> getLogIndicesSet()
	{
		// An empty fetch result leaves the set empty, so every later call fetches again.
		if(LOG_INDICES_SET.isEmpty() || System.currentTimeMillis() - logIndicesLastUpdateMills > 5*60*1000)
			updateLogIndicesSetAndMap();
		// Returns a copy, so callers iterate outside the lock while a refresh clears the shared
		// set.
		return new HashSet<String>(LOG_INDICES_SET);
	}

	private static synchronized void updateLogIndicesSetAndMap()
	{
		synchronized (LOG_INDICES_SET)
		{
			synchronized (LOG_INDICES_MAP) 
			{
				// The fetch runs before the clear, so a fetch that throws leaves the old entries
				// and timestamp in place.
				Set<String> newLogIndicesSet = ESIndexer.
														getIndicesSet("ueba_anomalies_");
				LOG_INDICES_SET.clear();
				LOG_INDICES_MAP.clear();
				LOG_INDICES_SET.addAll(newLogIndicesSet);
				for(String curInd : LOG_INDICES_SET)
				{
					String indexerDate=curInd.substring(curInd.lastIndexOf('_')+1);
					LOG_INDICES_MAP.put(indexerDate,curInd);
				}
				logIndicesLastUpdateMills = System.currentTimeMillis();
			}
		}
	}

	public static List<String> getIndicesInRange(Long startTIme, Long endTime)
	{
		ArrayList<String> selIndicesList = new ArrayList<String>();
		Set<String> allLogIndicesSet = getLogIndicesSet();
		LogWriter.GENERAL.info("filtering indices between "+startTIme+" and "+endTime+" in "+allLogIndicesSet);

		// Built on each call because SimpleDateFormat is not thread-safe; a parsed suffix gives
		// midnight of that day in the default time zone.
		SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
		if(startTIme!=null)
			startTIme=DateTimeOpertionsUtil.floorRoundOfDay(startTIme);
		if(endTime!=null)
			endTime=DateTimeOpertionsUtil.floorRoundOfDay(endTime);
		for(String logIndex:allLogIndicesSet)
		{
			try
			{
				String dateStr=logIndex.substring(logIndex.lastIndexOf('_') + 1);
				long curTime = dateformat.parse(dateStr).getTime();
				// Both bounds are inclusive and a null bound leaves that side open; suffixes that
				// fail to parse are logged and skipped, and result order follows set iteration.
				if((startTIme==null || curTime>=startTIme) && (endTime==null || curTime<=endTime))
					selIndicesList.add(logIndex);
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		return selIndicesList;
	}
	
	public static String[] getIndicesInRangeStringArray(Long startTime,Long endTime)
	{
		List<String> selIndicesSet=getIndicesInRange(startTime,endTime);
		return selIndicesSet.toArray(new String[0]);
	}
}
