/*
 * Tracks one report export run on top of ReportDetails and works out where its output file goes.
 * findJasperExportFile picks a directory and builds a sanitized file name with the export format
 * as its extension. It then moves any older file of that name aside and stores the final absolute
 * path. updateReportStatus and finalizeReportStatus stamp the start and completion times.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class ReportStatusUpdater extends ReportDetails
{
	/**
	 * Shared by all instances, and each constructor call pre-increments it, so the first report
	 * built gets ID 1.
	 */
	private static long reportSerialID =0;
	public ReportStatusUpdater()
    {
        super(++reportSerialID);
    }

    public void findJasperExportFile(HashMap params)
    {
        String FileName = getReportFileName(params);
        String deaultFilepath = getDefaultexportDir(params)+java.io.File.separator+FileName;
        File file = new File(deaultFilepath);
        if(file.exists())
        {
            // The existing file is renamed with a timestamp, and the returned File still points at
            // the original path, which is now free for the new export.
            file = handleDuplicateFiles(file);
        }
        super.setFilePath(file.getAbsolutePath());
    }
    
    private String getReportFileName(HashMap params)
    {
        String fileName = null;
        if(params.containsKey(ReportParameters.REPORT_REPORTNAME_REDEFINED) && params.containsKey(ReportParameters.REPORT_FORMAT_REDEFINED))
        {
            fileName = skipUnsupportedChars(params.get(ReportParameters.REPORT_REPORTNAME_REDEFINED)+"_"+params.get(ReportParameters.REPORT_FORMAT_REDEFINED));
        }
        else if(params.containsKey(ReportParameters.REPORT_FILENAME_REDEFINED) && params.get(ReportParameters.REPORT_FILENAME_REDEFINED)!=null)
        {
            fileName = skipUnsupportedChars(params.get(ReportParameters.REPORT_FILENAME_REDEFINED).toString());
        }
        else
        {
            fileName = resolveReportName(super.getReportName());
        }  
        // The extension always comes from JREPORTFORMAT, lower-cased. For example, name "A/B",
        // redefined format "Daily" and JREPORTFORMAT "PDF" give "A_B_Daily.pdf".
        fileName = fileName+"."+params.get("JREPORTFORMAT").toString().toLowerCase();
        return fileName;
    }
    
    public File handleDuplicateFiles(File file)
    {
        String absolutePath = file.getAbsolutePath();
        // Splits at the first dot only, so "r.v1.pdf" becomes "r_<millis>.v1.pdf". The name needs
        // a dot, which getReportFileName always adds.
        String[] filePart = file.getName().split("\\.",2);
        file.renameTo(new File(file.getAbsoluteFile().getParentFile(), filePart[0]+"_"+System.currentTimeMillis()+"."+filePart[1]));
        return new File(absolutePath);
    }
    
    public String getDefaultexportDir(HashMap params)
    {
        // The ReportExportPath system property wins over the server.home default, and a non-null
        // REPORT_PATH_REDEFINED parameter wins over both.
        String defaultdir = System.getProperty("ReportExportPath",System.getProperty("server.home")+java.io.File.separator+"ReportHistory"+java.io.File.separator+"DirectReports");        
        if(params.containsKey(ReportParameters.REPORT_PATH_REDEFINED) && params.get(ReportParameters.REPORT_PATH_REDEFINED)!=null)
        {
            defaultdir = params.get(ReportParameters.REPORT_PATH_REDEFINED).toString();
        }
        File file = new File(defaultdir);
        if(!file.exists())
        {
            file.mkdirs();
        }
        return defaultdir;
    }
	
    public String resolveReportName(Object reportName)
    {
        String result = skipUnsupportedChars(reportName);
    	Date date = new Date();
    	result+= "_"+DateTimeUtil.getNamingFormatDateString(date);
    	return result;
    }
    
    public String skipUnsupportedChars(Object reportName)
    {
        // A null name yields this fallback. Otherwise each listed special character, including the
        // hyphen, becomes an underscore, while spaces are kept.
        String result = "ReportName";
        if(reportName!=null)
        {
            result = reportName.toString();
            result = result.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");
        }
        return result;
    }

    public boolean updateReportStatus(int flag)
	{
		// Only flag 1 records a start time, but every flag value is stored as the status.
		if(flag==1)
		{
			super.setStartedTime(System.currentTimeMillis());
		}
		super.setStatus(flag);
		return true;
	}
	
	public boolean finalizeReportStatus()
	{
		super.setCompleted(true);
		super.setCompletedTime(System.currentTimeMillis());
		return true;
	}
	
	public boolean isEmptyReport()
	{
		return (getTotalEntries()==0);
	}
}
