/*
 * Keeps export jobs in a singleton queue whose first getInstance call starts a daemon thread on
 * the instance; add enqueues, getData waits up to a second for the next job, and process runs one
 * job's reports in turn.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Queue of report exports (direct and scheduled), worked off one after the other by a single background thread.
 * A scheduled export is recorded in UEBAReportsScheduleOperations, mailed to its recipients and sets the schedule's LAST_RUN_STATUS.
 */
public class ExportQueueHandler extends CommonQueueProcessor<ExportDetails>
{
	private static final Logger LOGGER = Logger.getLogger(ExportQueueHandler.class.getName());
	/**
	 * Created under the class lock in getInstance, so one instance and one worker thread exist.
	 */
	private static ExportQueueHandler instance = null;

	private ExportQueueHandler()
	{
		super(new CommonQueueImpl<ExportDetails>());
	}

	public static synchronized ExportQueueHandler getInstance()
	{
		if (instance == null)
		{
			instance = new ExportQueueHandler();
			Thread worker = new Thread(instance, "UEBA-ReportExport");
			// A daemon worker does not hold the JVM open, even with jobs still queued.
			worker.setDaemon(true);
			worker.start();
		}
		return instance;
	}

	public void add(ExportDetails details) throws Exception
	{
		this.queue.add(details);
		LOGGER.info("Export queued : " + details.getReportName() + ", pending : " + this.queue.size());
	}

	@Override
	protected ExportDetails getData() throws InterruptedException
	{
		// The timeout is in nanoseconds: one second.
		return this.queue.get(TimeUnit.SECONDS.toNanos(1));
	}

	@Override
	public void process(ExportDetails details) throws Exception
	{
		Long exportId = details.getExportID();
		long startTime = System.currentTimeMillis();
		if (details.isScheduledExport())
		{
			// The stored status is the StatusEnum ordinal, so reordering that enum changes what
			// old rows mean.
			ReportScheduleManager.updateScheduleReportStatus(exportId, ReportScheduleManager.StatusEnum.RUNNING.ordinal());
		}
		List<String> files = new ArrayList<>();
		for (ReportExportHandler report : details.getReports())
		{
			try
			{
				// A report that throws or leaves no file on disk is skipped, and the remaining
				// reports still run.
				report.startExport();
				if (report.getFileLocation() != null && new File(report.getFileLocation()).exists())
				{
					files.add(report.getFileLocation());
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		// Success needs a file from every report: 3 reports and 2 files gives false.
		boolean success = files.size() == details.getReports().size();
		LOGGER.info("Export " + details.getReportName() + " done : " + files.size() + " of " + details.getReports().size() + " files");
		// Direct exports stop here, with no rows, mail or status change.
		if (!details.isScheduledExport())
		{
			return;
		}
		try
		{
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			for (String file : files)
			{
				Row row = new Row("UEBAReportsScheduleOperations");
				row.set("UEBA_REPORTS_SCHEDULE_ID", exportId);
				row.set("EXPORT_START_TIME", startTime);
				// End time is read per row, so later files get later end times.
				row.set("EXPORT_END_TIME", System.currentTimeMillis());
				row.set("DOWNLOAD_PATH", file);
				dObj.addRow(row);
			}
			if (!files.isEmpty())
			{
				CommonUtil.getPersistence().add(dObj);
			}
			String mailTo = details.getMailTo();
			// Mail needs recipients, at least one file and configured mail; the body is the report
			// name, then one file path per line.
			if (mailTo != null && !mailTo.trim().isEmpty() && !files.isEmpty() && MailHandler.isMailConfigured())
			{
				JSONObject mail = new JSONObject();
				mail.put("TO_ADDRESSES", mailTo);
				mail.put("SUBJECT", details.getMailSubject());
				mail.put("MESSAGE", details.getReportName() + "\n\n" + String.join("\n", files));
				MailAction.sendMail(mail);
			}
		}
		catch (Exception e)
		{
			success = false;
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Reached after the catch, so a storing or mailing error still leaves FAILED instead of
		// RUNNING.
		ReportScheduleManager.updateScheduleReportStatus(exportId, (success ? ReportScheduleManager.StatusEnum.SUCCESS : ReportScheduleManager.StatusEnum.FAILED).ordinal());
	}
}
