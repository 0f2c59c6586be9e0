/*
 * Evaluates stored report filters against anomaly JSON objects. getfilterMap loads the filter rows
 * of a query into a map keyed by priority, and isFilterMatched tests each filter's column against
 * the anomaly, storing the result at index priority-1. It then combines these results either by an
 * explicit pattern string or by each row's logical operator. Priorities must run 1..n without
 * gaps, since they index fixed-size arrays. Any exception is logged, and the method returns false.
 */
package com.zoho.za.ueba.server.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class ReportFilter 
{	
	private ReportFilter() {}
	
	/**
	 * Rows are keyed by PRIORITY, so a repeated priority overwrites the earlier row's values while
	 * keeping its original insertion position. On a query error, the exception is logged and the
	 * rows read so far are returned.
	 */
	public static LinkedHashMap<Integer, HashMap<String,Object>> getfilterMap(SelectQuery query, String languageSuffix)
	{
		Connection connection = null;
		DataSet dataset = null;
		LinkedHashMap<Integer, HashMap<String,Object>> linkedHashMap = new LinkedHashMap<>();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query,connection);
			while(dataset.next())
			{
				HashMap<String,Object> filterMap = new HashMap<>();
				String columnName = dataset.getAsString("COLUMN_NAME");
				String value = dataset.getAsString("VALUE");
				int relationalOp = (int)dataset.getValue("RELATIONAL_OPERATOR");
				int dataType = (int)dataset.getValue("COLUMN_DATA_TYPE");
				
				// A subcategory-name filter is rewritten as a numeric equality filter on
				// subcategory IDs, resolved for the given language suffix.
				if(columnName.equals("UEBA_SUB_CATEGORY_NAME"))
				{
					value = ReportUtil.getSubcategoryIds(value, relationalOp, languageSuffix);
					// An empty ID list becomes -1, so the numeric comparison still has a parseable
					// value.
					if(value.isEmpty())
						value = "-1";
					columnName = "UEBA_SUB_CATEGORY_ID";
					relationalOp = 0;
					dataType = 2;
				}
				filterMap.put("COLUMN_NAME",columnName);
				filterMap.put("COLUMN_DATA_TYPE",dataType);
				filterMap.put("RELATIONAL_OPERATOR",relationalOp);
				filterMap.put("VALUE", value);
				filterMap.put("LOGICAL_OPERATOR",dataset.getValue("LOGICAL_OPERATOR"));
				linkedHashMap.put((int)dataset.getValue("PRIORITY"), filterMap);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return linkedHashMap;
	}
	
	/**
	 * The anomaly must hold every filtered column. A missing key throws, and the exception is
	 * caught, so the result is false.
	 */
	public static boolean isFilterMatched(JSONObject anomaly, LinkedHashMap<Integer, HashMap<String,Object>> filterDetails, String filterPattern) 
	{
		boolean matched = false;
		try 
		{
			Boolean[] statusMap = new Boolean[filterDetails.size()];
			Object[] logicalOpMap = new Object[filterDetails.size()];
			for(Map.Entry<Integer, HashMap<String,Object>> filters : filterDetails.entrySet()) 
			{
				boolean status = false;
				Integer priority = filters.getKey();
				HashMap<String,Object> filterMap = filters.getValue();
				String columnName = filterMap.get("COLUMN_NAME").toString();
				Object value = anomaly.get(filterMap.get("COLUMN_NAME").toString());
				int dataType = (int)filterMap.get("COLUMN_DATA_TYPE");
				int relationalOp = (int)filterMap.get("RELATIONAL_OPERATOR");
				// The logical operator of the filter at priority p joins its result to the results
				// before it. The operator at index 0 is never read.
				logicalOpMap[priority-1] = filterMap.get("LOGICAL_OPERATOR");
				Object filterValue = filterMap.get("VALUE");

				// Severity is converted through the anomaly's category ID before it is compared.
				if(columnName.equals("SEVERITY"))
				{
					value = AlertUtil.getSeverityValue(anomaly.getInt("UEBA_CATEGORY_ID") ,value);
				}
				status = checkColumnMatch(value, filterValue, dataType, relationalOp);
				statusMap[priority-1] = status;
			}
			matched = checkOverAllFilterMatch(filterPattern , statusMap , logicalOpMap);
			LogWriter.ALERT.log(Level.FINE, "ReportFilter filter Match status : {0}", matched);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return matched;
	}
	

	/**
	 * Data type 1 compares as strings and 2 as longs. Any other type never matches.
	 */
	private static boolean checkColumnMatch(Object value, Object filterValue, int dataType, int relationOp) 
	{
		boolean matched = false;
		if (dataType == 1)
		{
			matched = compareStringValue(value, AlertUtil.formList(filterValue.toString()), relationOp);
		}
		else if(dataType == 2)
		{
			matched = compareNumericValue(value, AlertUtil.formList(filterValue.toString()), relationOp);
		}
		return matched;
	}
	
	/**
	 * The filter value is a list. For the positive operators (0 equals, 10 starts with, 11 ends
	 * with, 12 contains), the first hit wins. For the negated operators (2, 13), the first miss
	 * loses. Example: value "admin", list [root, admin], operator 0: root misses, admin hits, so
	 * the result is true. With operator 2, root passes, admin fails, so the result is false.
	 */
	private static boolean compareStringValue(Object value, List<Object> filterValues, int relationOp) 
	{
		boolean flag = false;
		// Both sides are lower-cased, so string matching ignores case.
		String valueStr = value.toString().toLowerCase();
		for(Object filterValue : filterValues)
		{
			String filterValueStr = filterValue.toString().toLowerCase();
			boolean status = compareStringValue(valueStr, filterValueStr, relationOp);
			if(status)
			{
				flag = true;
				if(relationOp == 0 || relationOp == 10 || relationOp == 11 || relationOp == 12)
					break;
			}
			else
			{
				flag = false;
				if(relationOp == 2 || relationOp == 13)
					break;
			}
		}
		return flag;
	}
	
	private static boolean compareStringValue(String valueStr, String filterValueStr, int relationOp) 
	{
		boolean matched = false;
		if(relationOp == 0)
		{
			matched = valueStr.equals(filterValueStr);
		}
		else if(relationOp == 2)
		{
			matched = !(valueStr.equals(filterValueStr));
		}
		else if(relationOp == 10)
		{
			matched = valueStr.startsWith(filterValueStr);
		}
		else if(relationOp == 11)
		{
			matched = valueStr.endsWith(filterValueStr);
		}
		else if(relationOp == 12)
		{
			matched = valueStr.contains(filterValueStr);
		}
		else if(relationOp == 13)
		{
			matched = !(valueStr.contains(filterValueStr));
		}
		return matched;
	}

	/**
	 * Only operators 0 (equals) and 2 (not equals) are defined for numbers. Others return false.
	 * Unbroken loops report the last element's result.
	 */
	private static boolean compareNumericValue(Object value, List<Object> filterValues, int relationOp) 
	{
		boolean flag = false;
		// A non-numeric anomaly value throws NumberFormatException, which isFilterMatched turns
		// into false.
		long valueL = Long.parseLong(value.toString());
		for(Object filterValue : filterValues)
		{
			long filterValueL = Long.parseLong(filterValue.toString());
			boolean status = compareNumericValue(valueL, filterValueL, relationOp);
			if(status)
			{
				flag = true;
				if(relationOp == 0)
					break;
			}
			else
			{
				flag = false;
				if(relationOp == 2)
					break;
			}
		}
		return flag;
	}
	
	private static boolean compareNumericValue(long valueL, long filterValueL, int relationOp) 
	{
		boolean matched = false;
		if(relationOp == 0)
		{
			matched = (valueL == filterValueL);
		}
		else if(relationOp == 2)
		{
			matched = !(valueL == filterValueL);
		}
		return matched;
	}
	
	/**
	 * A non-empty pattern takes precedence over the per-row logical operators. A single filter
	 * returns its own status. With no filters, statusMap[0] throws, and the caller returns false.
	 */
	private static boolean checkOverAllFilterMatch(String filterPattern, Boolean[] statusMap , Object[] logicalOpMap) 
	{
		boolean matched = false;
		if(statusMap.length>1)
		{
			if(filterPattern != null && !filterPattern.isEmpty())
			{
				matched = checkOverAllFilterMatch(filterPattern.trim(),statusMap);
			}
			else
			{
				matched = checkOverAllFilterMatch(statusMap,logicalOpMap);
			}
		}
		else 
		{
			matched = statusMap[0];
		}
		return matched;
	}
	
	private static boolean checkOverAllFilterMatch(Boolean[] statusMap, Object[] logicalOpMap) 
	{
		// the first filter's status seeds the result; each later one is combined by its logical operator
		boolean matched = statusMap[0];
		for(int i=1;i<statusMap.length;i++ )
		{
			// Operator code 101 means AND; every other code is treated as OR.
			if((int)logicalOpMap[i]==101)
			{
				matched = matched && statusMap[i];
			}
			else
			{
				matched = matched || statusMap[i];
			}
		}
		return matched;
	}
	
	/**
	 * The pattern alternates priorities and connectives, for example "1 AND 2 OR 3", and is folded
	 * strictly left to right with no precedence. With statuses [true,false,true], true AND false
	 * gives false, then false OR 3 gives true.
	 */
	private static boolean checkOverAllFilterMatch(String filterPattern, Boolean[] statusMap) 
	{
		String patternSplit[] = filterPattern.split(" ");
		boolean matched = statusMap[Integer.parseInt(patternSplit[0])-1];
		// Tokens are split on single spaces, so doubled spaces or a trailing connective break the
		// parse and the exception yields false.
		for(int i=1; i<patternSplit.length;i=i+2)
		{
			int priority = Integer.parseInt(patternSplit[i+1]);
			if(patternSplit[i].toLowerCase().equals("and"))
			{
				matched = matched && statusMap[priority-1];
			}
			else
			{
				matched = matched || statusMap[priority-1];
			}
		}
		return matched;
	}
}
