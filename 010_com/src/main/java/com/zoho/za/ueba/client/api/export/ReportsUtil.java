/*
 * Builds a SubReportHandler from a report request JSON. It reads the report and view IDs and turns
 * the requested start and end times into the date, hour, minute and second parameters that
 * ReportUtil.setTimePeriod expects. The resolved period goes back to the handler as date strings
 * formatted in the caller's time zone.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsUtil
{
    public static final String[] NON_CLICKABLE_FIELDS = {"TIME","HOSTID","MESSAGE"};
    
   
  public static SubReportHandler getReportHandler(Long userID, TimeZone timeZone, JSONObject request, boolean isSummary,ADSResourceBundle rb,Locale locale) throws JSONException
    {
    	// Both objects must be present, and so must reportId, cvId, startDate and endDate.
    	// Otherwise getJSONObject or getLong throws JSONException, which this method declares.
    	JSONObject reportInputParams = request.getJSONObject("inputParams");
    	JSONObject tabInputParams = request.getJSONObject("tabInputParams");
    	Long reportId = reportInputParams.getLong("reportId");
    	Long cvId = tabInputParams.getLong("cvId");
    	// The view ID for the handler comes from the view details looked up through cvId, not from
    	// the request itself.
    	JSONObject viewDetails = ReportUtil.getViewDetailsFromCVID(cvId,rb);
    	long viewId = viewDetails.getLong("viewId");
        SubReportHandler sbh = new SubReportHandler(reportId, viewId, userID, request, isSummary);
        JSONObject dateObject = new JSONObject();
        
        String inputDays = reportInputParams.optString("chosenServerValue");
        HashMap<String,Object> inputParamsReport = new HashMap<String,Object>();
        if(inputDays == null){
        	inputDays = "Last 30 Days";
        }
        inputParamsReport.put("inputDays", inputDays);
        
        // Request times are in seconds
        Long startTime = reportInputParams.getLong("startDate");
        long endTime = reportInputParams.getLong("endDate");
        
        // For example, startDate 1700000000 becomes a Date at 1700000000000 ms. The date string
        // and the hour, minute and second fields are taken in the JVM default time zone, not the
        // timeZone argument.
        Date start = new Date(startTime*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startDate = sdf.format(start);
        int startHour = start.getHours();
        int startMin = start.getMinutes();
        int startSec = start.getSeconds();
        
        
        Date end = new Date(endTime*1000);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String endDate = sdf1.format(end);
        int endHour = end.getHours();
        int endMin = end.getMinutes();
        int endSec = end.getSeconds();
        
        inputParamsReport.put("startTime", startDate);
        inputParamsReport.put("endTime", endDate);
        inputParamsReport.put("startHour", Integer.toString(startHour));
        inputParamsReport.put("endHour", Integer.toString(endHour));
        inputParamsReport.put("startMinute", Integer.toString(startMin));
        inputParamsReport.put("endMinute", Integer.toString(endMin));
        inputParamsReport.put("startSecond", Integer.toString(startSec));
        inputParamsReport.put("endSecond", Integer.toString(endSec));
        
        Map periodMap = null;
        try
        {
          periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
        }
        catch (Exception e)
        {
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // FROM and TO are treated as epoch milliseconds, because they go straight into the Date
        // constructors below.
        startTime = Long.parseLong(periodMap.get("FROM").toString());
        endTime = Long.parseLong(periodMap.get("TO").toString());
        
    	String dateFormatString = DateTimeUtil.getDateFormat();
        SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
        // The strings use the shared DateTimeUtil pattern in the given time zone, and that same
        // zone is passed to setDate along with them.
        format.setTimeZone(timeZone);
        Date dateFrom = new Date(startTime);
        Date dateTo = new Date(endTime);
    	dateObject.put("startDate",format.format(dateFrom));
    	dateObject.put("endDate",format.format(dateTo));
    	sbh.setDate(dateObject,timeZone);
    	sbh.setTimeZone(timeZone);
        return sbh;
    }
   
}
