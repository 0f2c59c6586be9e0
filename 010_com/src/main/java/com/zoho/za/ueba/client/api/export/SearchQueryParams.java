/*
 * Holds the settings of one log search or export. These are the time range in epoch milliseconds,
 * time zone, query-string criteria, paging limits, log and file type, field details, access map
 * and report list. ReportsQueryBuilder.getFormedQuery reads the time range and access map from it.
 * The range is set directly through setDuration or by parsing date strings in setDate, and both
 * clamp negative times to 0.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchQueryParams
{
    
    /**
     * Epoch milliseconds, 0 until a duration or date is set.
     */
    private Long startTime   = 0L;
    private Long endTime     = 0L;
    /**
     * setDate uses this zone to parse dates, and a null zone argument there keeps the current
     * value.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private String criteria         = null;
    private boolean isLog360Request = false;
    private Long userID              = null;
    private int limit                = 0;
    private int startLimit           = 0;
    private String logType  = null;
    private String fileType  = null;
    private boolean isWindows         = false;
    private FieldDetails feilds       = null;
    public  JSONObject requestParams = null; 
    private Map <String, Collection<?>> accessMap = null;
    private ArrayList<Long> reportsList = null; 
    private String title = null;

    public void setDuration(Long startTime,Long endTime)
    {
        // Negative values are raised to 0, and start is not compared with end.
        this.startTime = startTime ;
        this.endTime = endTime ;
        if(this.startTime<0)
        {
            this.startTime = 0L;            
        }
        if(this.endTime<0)
        {
            this.endTime = 0L;            
        }
    }
    
    public void setRequestParams(JSONObject requestParams)
    {
        this.requestParams = requestParams;
    }
    
    public void setDate(JSONObject date,TimeZone timeZone)  throws JSONException
    {
        if(timeZone!=null)
        {
            this.timeZone= timeZone;
        }
        if(date!=null)
        {
            try
            {
                // Both dates are parsed with the shared DateTimeUtil pattern in the current time
                // zone. A missing key makes getString throw JSONException, which the
                // ParseException handler does not catch, so it reaches the caller.
                String dateFormatString = DateTimeUtil.getDateFormat();
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString); 
                dateFormat.setTimeZone(this.timeZone);
                startTime = dateFormat.parse(date.getString("startDate")).getTime();
                endTime = dateFormat.parse(date.getString("endDate")).getTime();
            }
            catch(ParseException e)
            {
                // Fall back to dates given as epoch millis
                try
                {
                    // Used when a date string does not match the pattern. If the values are not
                    // numbers either, the error is logged and the range keeps the values already
                    // assigned.
                    startTime = date.getLong("startDate");
                    endTime = date.getLong("endDate");
                }
                catch(Exception e1)
                {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
            if(startTime<0 )
            {
                startTime = 0L;            
            }
            if(endTime<0 )
            {
                endTime = 0L;            
            }
        }
        else
        {
            // With no date object, the range covers the last 24 hours, 86,400,000 ms back from
            // now.
            startTime = System.currentTimeMillis()-(24*60*60*1000);
            endTime =  System.currentTimeMillis();            
        }
    }
    
    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    /**
     * Each filter is appended after a space, so addFilter("a") then addFilter("b") gives " a b".
     * criteria stays null until the first call.
     */
    public void addFilter(String filter)
    {
        if(criteria==null)
        {
            criteria ="";
        }
        criteria += " "+filter;
    }
    
    public void setFields(FieldDetails feilds)
    {
        this.feilds = feilds;
    }
    
    public FieldDetails getFields()
    {
        return feilds;
    }
    
    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }
    public String getCriteria()
    {
        return criteria;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public Map<String, Collection<?>> getAccessMap()
    {
        return accessMap;
    }
    
    public ArrayList<Long> getMultiReportList()
    {
        return reportsList;
    }
    
    public Long getUserID()
    {
        return userID;
    }

    public void setUserID(Long userID)
    {
        this.userID = userID;
    }
    
    public int getLimit()
    {
        return limit;
    }
    
    public int getStartLimit()
    {
        return startLimit;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    /**
     * Length of the range in milliseconds.
     */
    public long getInterval()
    {
        return endTime - startTime;
    }

    public long getStartTime()
    {
        return startTime;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public void setStartLimit(int startLimit)
    {
        this.startLimit = startLimit;
    }
    
    public boolean isWindowsQuery()
    {
        return isWindows;
    }
    
    public void setIsWindowsQuery(boolean isWindows)
    {
        this.isWindows = isWindows;
    }
    
    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone= timeZone;
    }
    
    public TimeZone getTimeZone()
    {
        return timeZone;
    }
}
