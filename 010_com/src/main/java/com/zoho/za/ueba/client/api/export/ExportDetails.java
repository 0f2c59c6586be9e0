/*
 * Carries the settings of one export run: the report handlers, mail recipient and subject, user,
 * report name, time range, time zone, locale and resource bundle. It also decides where output
 * files go. A timestamp suffix is fixed when the object is created, and the output folder is
 * computed on the first getLocation call. The folder depends on scheduleID and storagePath, so
 * both must be set before that call.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExportDetails 
{
	/**
	 * The pattern gives year_month_day_hour_minute_second with underscores, so the result is
	 * usable in file names; here it is used only to build reportSuffix.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"); //$NON-NLS-1$
	
	private ArrayList<ReportExportHandler> list = new ArrayList<>();
	private String mail_to = null;
	private String mail_subject = "Log360 UEBA Reports";
	private Long userID = null;
	private String reportName = "ExportDetails.Report";
	private Long startTime = 0L;
	private Long endTime = 0L;
	private Long exportId = null;
	private boolean isZip = false;
	private TimeZone timeZone = TimeZone.getDefault();
	private Long scheduleID;
	/**
	 * Stamped once at construction, in the JVM default zone rather than the timeZone field.
	 */
	private String reportSuffix =  dateFormat.format(new Date(System.currentTimeMillis()));
	private String location = null;
	private String storagePath = null;
	/**
	 * The base folder is the ReportExportPath system property if set, else server.home plus
	 * "ReportHistory". The trailing separator lets subfolder names be appended directly.
	 */
	private String reportStoreLocation = System.getProperty("ReportExportPath",System.getProperty("server.home")+File.separator+ "ReportHistory") + File.separator; //$NON-NLS-1$ //$NON-NLS-2$
	private ADSResourceBundle rb = null;
	private Locale locale = Locale.getDefault();
	
	
	public void addReport(ReportExportHandler reh) 
	{
		list.add(reh);
	}
	
	public void setUserID(Long userID) 
	{
		this.userID = userID;
	}
	
	/**
	 * The recipient is always replaced, even by null; the subject changes only for a non-empty
	 * value and otherwise keeps the default.
	 */
	public void setMailDetails(String mail_to,String mail_subject) 
	{
		this.mail_to=mail_to;
		
		if(mail_subject!=null && !mail_subject.isEmpty())
		{
			this.mail_subject=mail_subject;
		}
	}
	
	public ArrayList<ReportExportHandler> getReports()
	{
		return list;
	}
	
	public Long getUserID() 
	{
		return userID;
	}
	
	public String getMailTo()
	{
		return mail_to;
	}
	
	public String getMailSubject()
	{
		return this.mail_subject;
	}
	
	public boolean isZip()
	{
		return isZip;
	}
	
	public void setStartTime(Long startTime)
	{
		this.startTime=startTime;
	}
	
	public void setEndTime(Long endTime)
	{
		this.endTime=endTime;
	}

	public void setReportName(String reportName) 
	{
		this.reportName=reportName;
	}
	
	public void setResourceBundle(ADSResourceBundle rb)
	{
		 this.rb=rb;
	}
	
	public ADSResourceBundle getResourceBundle()
	{
		 return rb;
	}
	
	public String getReportName()
	{
		 return this.reportName;
	}
	
	public Long getStartTime()
	{
		 return this.startTime;
	}
	
	public Long getEndTime()
	{
		 return this.endTime;
	}
	
	public Long getExportID()
	{
		return exportId;
	}
	
	public void setExportID(Long exportId) 
	{
		this.exportId = exportId;
	}
	/**
	 * Scheduled-ness is judged by exportId, while the output folder is chosen by scheduleID.
	 */
	public boolean isScheduledExport() 
	{
		return (exportId != null);
	}
	
	public void setTimeZone(TimeZone timeZone) 
	{
		this.timeZone = timeZone;
	}
	
	public TimeZone getTimeZone() 
	{
		return timeZone;
	}
	

	public Long getscheduleID()
	{
		return scheduleID;
	}
	
	public void setscheduleID(Long scheduleID)
	{
		this.scheduleID = scheduleID;
	}
	
	public String getreportSuffix() 
	{
		return reportSuffix;
	}
	
	/**
	 * There are three cases: no scheduleID gives base/DirectReports/; a scheduleID with no
	 * storagePath gives base/ScheduledReports/<id>/; otherwise storagePath/<id>/, e.g. storagePath
	 * "/data" and id 5 give "/data/5/".
	 */
	private void setLocation()
	{
		if(scheduleID==null)
		{
			location=reportStoreLocation +"DirectReports"+File.separator;
		}	
		else
		{
			if(storagePath==null ||storagePath.isEmpty())
			{
				location = reportStoreLocation+"ScheduledReports"+ File.separator + scheduleID + File.separator;
			}
			else
			{
			 // storagePath carries no trailing separator of its own, so one is added here, unlike
			 // reportStoreLocation.
			 location = storagePath +File.separator+     scheduleID + File.separator;
			}
		}
	}
		
	
	/**
	 * Computed only once; changing scheduleID or storagePath after the first call leaves the
	 * location unchanged.
	 */
	public String getLocation()
	{
		if(location==null)
		{
		setLocation();
		}
		return location;
	}
	
	public void setStoragePath(String storagePath) 
	{
		this.storagePath = storagePath;
	}
	
	public Locale getLocale() 
	{
		return locale;
	}
	public void setLocale(Locale locale)
	{
		this.locale=locale;
	}

}
