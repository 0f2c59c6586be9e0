/*
 * Holds one report export's state: identifiers, user and client details, entry counts, a running
 * average time, timestamps, status flags and output file details. Most members are plain
 * accessors. The exceptions are setAvgTimetaken, which folds a sample into a mean weighted by
 * completedEntries, setExportTimeLimit, which ignores values below 60, and setForceKill, which
 * also sets the completion flag.
 */
package com.zoho.za.ueba.client.api.export;

public class ReportDetails
{

    private Object reportID = null;
    private Object reportName = null;
    private long totalEntries = 0;
    private long completedEntries = 0;
    /**
     * Starts at 1 until the first sample replaces it.
     */
    private long avgTimetaken = 1;
    private long startedTime = 0;
    private long completedTime = 0;
    private long reportSerialID = 0;
    private Long userID = null;
    private String clientIp = null;
    private int status = 0;
    private int reportType = 0;
    private boolean isCompleted = false;
    private boolean forceStop = false;
    private boolean forceKill = false;
    private boolean isFillcompleted = false;
    /**
     * Stays -1 until setExportTimeLimit is given a value of 60 or more.
     */
    private long exportTimeLimit = -1;
    /**
     * Defaults to 1, not 0, when never set.
     */
    private long reportUserMapID = 1;
    private String filePath = null;
    private String fileType = null;
    /**
     * These two have package access and default to 0 and null.
     */
    long reportUserViewID;
    String reportAccessMap;

    /**
     * Only the serial ID is set here; every other field keeps its default.
     */
    public ReportDetails(long serialID)
    {
        setReportSerialID(serialID);
    }

    public Object getReportID()
    {
        return reportID;
    }

    public void setReportID(Object reportID)
    {
        this.reportID = reportID;
    }

    public Object getReportName()
    {
        return reportName;
    }

    public void setReportName(Object reportName)
    {
        this.reportName = reportName;
    }

    public long getTotalEntries()
    {
        return totalEntries;
    }

    public void setTotalEntries(long totalEntries)
    {
        this.totalEntries = totalEntries;
    }

    public long getCompletedEntries()
    {
        return completedEntries;
    }

    public void setCompletedEntries(long completedEntries)
    {
        this.completedEntries = completedEntries;
    }

    public long getAvgTimetaken()
    {
        return this.avgTimetaken;
    }

    /**
     * completedEntries must already count this sample, so incrementCompletedEntries comes first.
     * Example: avg 10, completedEntries 3, new 16 gives (10*2+16)/3 = 12. Long division truncates,
     * and with completedEntries 0 it divides by zero and throws ArithmeticException.
     */
    public void setAvgTimetaken(long avgTimetaken)
    {

        // For the first entry the sample replaces the initial value of 1 outright.
        if (completedEntries == 1)
        {
            this.avgTimetaken = avgTimetaken;
        }
        else
        {
            this.avgTimetaken = ((this.avgTimetaken * (completedEntries - 1)) + avgTimetaken) / completedEntries;
        }
    }

    public boolean isCompleted()
    {
        return isCompleted;
    }

    public void setCompleted(boolean isCompleted)
    {
        this.isCompleted = isCompleted;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public long getStartedTime()
    {
        return startedTime;
    }

    public void setStartedTime(long startedTime)
    {
        this.startedTime = startedTime;
    }

    public long getCompletedTime()
    {
        return completedTime;
    }

    public void setCompletedTime(long completedTime)
    {
        this.completedTime = completedTime;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public long getReportSerialID()
    {
        return reportSerialID;
    }

    public void setReportSerialID(long reportSerialID)
    {
        this.reportSerialID = reportSerialID;
    }

    public boolean isForceStop()
    {
        return forceStop;
    }

    public void setForceStop(boolean forceStop)
    {
        this.forceStop = forceStop;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public int getReportType()
    {
        return reportType;
    }

    public void setReportType(int reportType)
    {
        this.reportType = reportType;
    }

    public long getExportTimeLimit()
    {
        return exportTimeLimit;
    }

    public void setExportTimeLimit(long exportTimeLimit)
    {
        // Smaller values are ignored, keeping the previous limit (initially -1).
        if (exportTimeLimit >= 60)
        {	
            this.exportTimeLimit = exportTimeLimit;
        }
    }

    public long getReportUserMapID()
    {
        return reportUserMapID;
    }

    public void setReportUserMapID(long reportUserMapID)
    {
        this.reportUserMapID = reportUserMapID;
    }

    public long getReportUserViewID()
    {
        return reportUserViewID;
    }

    public void setReportUserViewID(long reportUserViewID)
    {
        this.reportUserViewID = reportUserViewID;
    }

    public String getReportAccessMap()
    {
        return reportAccessMap;
    }

    public void setReportAccessMap(String reportAccessMap)
    {
        this.reportAccessMap = reportAccessMap;
    }

    public boolean isForceKill()
    {
        return forceKill;
    }

    public void setForceKill(boolean forceKill)
    {
        // isCompleted follows the same value, so clearing the force-kill flag also marks the
        // report not completed.
        setCompleted(forceKill);
        this.forceKill = forceKill;
    }

    public boolean isFillcompleted()
    {
        return isFillcompleted;
    }

    public void setFillcompleted(boolean isFillcompleted)
    {
        this.isFillcompleted = isFillcompleted;
    }

    public void setUserID(Long userID)
    {
        this.userID = userID;
    }

    public Long getUserID()
    {
        return userID;
    }

    public void setClientIp(String clientIp)
    {
        this.clientIp = clientIp;
    }

    public String getClientIp()
    {
        return clientIp;
    }

    /**
     * Must run before each setAvgTimetaken call, since that method divides by this count.
     */
    public void incrementCompletedEntries()
    {
        completedEntries += 1;

    }
}
