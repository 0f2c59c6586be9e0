/*
 * Normalizes one log record, held as a JSONObject, in place for display. normalizeLogData first
 * fixes fields: the numeric SEVERITY becomes a localized label, TIME is formatted for the request
 * locale, some fields are dropped and IENAME is renamed EVENTNAME. It then renames the columns of
 * the record's sub-category to their localized display names. Each step catches and logs its own
 * exceptions, so a failure partway leaves the record partly converted rather than throwing to the
 * caller.
 */
package com.zoho.za.ueba.client.api.es.esdataprocess;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.es.esdataprocess.logseverities.SysLogSeverity;
import com.zoho.za.ueba.client.api.es.esdataprocess.logseverities.WindowsLogSeverity;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESDataAnalyzer 
{
	private ESDataAnalyzer()
	{
		
	}
	
	public static void normalizeLogData(JSONObject logData,ClientRequest cReq) 
	{
		// Runs first so that SEVERITY, HOSTTYPE and TIME are read under their raw names before
		// processLogKeys may rename columns.
		processLogFields(logData,cReq);
		processLogKeys(logData,cReq.getRb());
	}
	
	private static void processLogFields(JSONObject logData,ClientRequest cReq) 
	{
		try {
			
			Object severityText = logData.opt("SEVERITY");
			Object devicetype = logData.opt("HOSTTYPE");
			
			if(severityText != null)
			{
				processSeverityField(logData,severityText,devicetype,cReq.getRb());				
			}
			// TIME must be present and parse as a long; otherwise the exception skips the field
			// exclusion and the rename below.
			logData.put("TIME", DateTimeUtil.formatDate(Long.parseLong(logData.get("TIME").toString()),cReq.getLocale()));
			
			excludsFields(logData, devicetype);
			
			JSONObject changeKeys = new JSONObject();
			changeKeys.put("IENAME", "EVENTNAME"); //$NON-NLS-1$ //$NON-NLS-2$
			changeKeyname(logData,changeKeys);
		
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void processSeverityField(JSONObject logData,Object severityText,Object devicetype,ADSResourceBundle rb) 
	{
		try {
			
			// A non-numeric SEVERITY throws here, before the remove, so the raw value stays in the
			// record.
			int severity = Integer.parseInt(severityText.toString());
			// Removed before the host-type check, so when devicetype is null nothing is put back
			// and the record ends without SEVERITY.
			logData.remove("SEVERITY");
		
			if(devicetype != null)
			{
				// This is a case-insensitive substring match, so any host type containing
				// "windows" uses the Windows table and every other type uses the syslog table.
				if(devicetype.toString().toLowerCase().contains("windows"))
				{
					WindowsLogSeverity sev = WindowsLogSeverity.getType(severity);
					if(sev != WindowsLogSeverity.OTHERS)
					{
					 severityText = sev;
					}
				}
				else
				{
					SysLogSeverity sev = SysLogSeverity.getType(severity);
					if(sev != SysLogSeverity.OTHERS)
					{
					 severityText = sev;
					}
				}
			
				 // An unmapped code keeps severityText as the original text, so the integer itself
				 // is stored. A mapped one is looked up by key, e.g. code 1 on Windows gives
				 // WARNING and the key "ueba.log_severity.warning".
				 logData.put("SEVERITY", severityText.toString().equals(String.valueOf(severity)) ? severity :  rb.getString(("ueba.log_severity."+ severityText).toLowerCase()) );
			}
			
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	private static void processLogKeys(JSONObject logData,ADSResourceBundle rb) 
	{
		try
		{
			// getLong throws when the sub-category id is missing, and then no column is renamed.
			Long subcategoryId = logData.getLong("UEBA_SUB_CATEGORY_ID");
			JSONArray columns = ReportUtil.getColumnsofSubcategory(subcategoryId);
			
			for(int i=0;i<columns.length();i++)
			{
				JSONObject column = columns.getJSONObject(i);
				String name = column.get("COLUMN_NAME").toString();
				String dislayName =  rb.getString(column.get("COLUMN_DISPLAY_NAME").toString());
				
				// Only columns whose localized label differs from the raw name, and whose value is
				// present, are moved to the label as the key.
				if(!name.equals(dislayName))
				{
					Object value = logData.opt(name);
					if(value !=null)
					{
						logData.remove(name);
						logData.put(dislayName, value);
					}
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		
	}

	
	private static final String[] EXCLUDE_FIELDS = {"HOSTID","DATE"};
	private static final String[] WINDOWS_EXECLUDES ={"TZDIFF"};
	private static void excludsFields(JSONObject logData, Object devicetype) 
	{
		excludsFields(logData,EXCLUDE_FIELDS);
		
		 // This is an exact, case-insensitive match, unlike the substring test used for severity.
		 if (devicetype != null && devicetype.toString().equalsIgnoreCase("Windows")) 
		 {
			 excludsFields(logData,WINDOWS_EXECLUDES);
		 }
	}
	
	private static void excludsFields(JSONObject logData, String[] fields) 
	{
		for (String field : fields) {
			if (logData.has(field)) {
				logData.remove(field);
			}
		}
	}
	
	/**
	 * changeKeys maps each old key to its new key; the value is written under the new key before
	 * the old one is removed.
	 */
	private static void changeKeyname(JSONObject logData, JSONObject changeKeys) {
		try {
			Iterator iter = changeKeys.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				Object value = logData.opt(key);
				if (value != null) {
					logData.put(changeKeys.getString(key), value);
					logData.remove(key);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
