/*
 * Runs as a task-engine task when a report schedule fires. It loads the schedule row and its
 * report mappings for the firing schedule id, then derives a time window from EXPORT_TIME_TYPE.
 * Each report's custom views and each user/host variant get their own ReportExportHandler, built
 * from SubReportHandler components. All handlers are gathered into one ExportDetails, which is
 * handed to the export queue. Any failure is logged and nothing is queued.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.ExportDetails;
import com.zoho.za.ueba.client.api.export.ExportQueueHandler;
import com.zoho.za.ueba.client.api.export.ReportExportHandler;
import com.zoho.za.ueba.client.api.export.SubReportHandler;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportSettings;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportScheduleTask implements Task
{
	private static final Logger LOGGER= Logger.getLogger(ReportScheduleTask.class.getName());
	/**
	 * Codes stored in EXPORT_TIME_TYPE. PREV_* means the last completed calendar hour, day, week
	 * or month. LAST_* means a rolling window ending at the current minute.
	 */
	private static final int PREV_HOUR = 0, LAST_HOUR = 1, PREV_DAY = 2, LAST_DAY = 3, PREV_WEEK = 4, LAST_WEEK = 5, PREV_MONTH = 6, LAST_MONTH = 7;

	public void executeTask(TaskContext context) 
	{
		Long scheduleID = context.getScheduleID();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Join join1 = new Join(Table.getTable("UEBAReportsSchedule"), Table.getTable("UEBASchedulesReportsMapping"), new String[] {"UEBA_REPORTS_SCHEDULE_ID"}, new String[] {"UEBA_REPORTS_SCHEDULE_ID"}, 1);
			query.addJoin(join1);
			// Filters on SCHEDULE_ID against the id of the schedule that fired this task.
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"), scheduleID, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			ExportDetails exportDetails =new ExportDetails();
			Row profilerow = dataObject.getFirstRow("UEBAReportsSchedule");
			Long userId = (Long)profilerow.get("USER_ID");
			ADSResourceBundle resourceBundle = UEBAI18N.getInstance().getBundle(userId);
			Locale locale =  UEBAI18N.getUserLocale(userId);
			exportDetails.setExportID((Long)profilerow.get("UEBA_REPORTS_SCHEDULE_ID"));
			exportDetails.setMailDetails((String)profilerow.get("EMAIL_ADDRESS") , (String)profilerow.get("EMAIL_SUBJECT"));
			exportDetails.setUserID(userId);
			exportDetails.setReportName((String)profilerow.get("SCHEDULE_DISPLAY_NAME"));
			exportDetails.setResourceBundle(resourceBundle);
			exportDetails.setLocale(locale);
			exportDetails.setscheduleID(Long.parseLong(profilerow.get("SCHEDULE_ID").toString()));
			String fileFormat = (String)dataObject.getFirstValue("UEBAReportsSchedule", "FORMAT");
			String storagePath=dataObject.getFirstValue("UEBAReportsSchedule", "STORAGE_PATH").toString();
			// Example at 10:37:25: PREV_HOUR gives 09:00:00 to 09:59:59, while LAST_HOUR gives
			// 09:37:00 to 10:37:00. PREV_WEEK runs from Monday 00:00 of the previous week to
			// Sunday 23:59:59. An unknown code yields an empty window with start equal to end.
			DateTime end = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
			DateTime start ;
			// The column value is unboxed through an int cast. A value that is not an Integer
			// throws, and the catch below handles it.
			switch((int)profilerow.get("EXPORT_TIME_TYPE"))
			{
				case PREV_HOUR: end = end.withMinuteOfHour(0); start = end.minusHours(1); end = end.minusSeconds(1); break;
				case LAST_HOUR: start = end.minusHours(1); break;
				case PREV_DAY: end = end.withHourOfDay(0).withMinuteOfHour(0); start = end.minusDays(1); end = end.minusSeconds(1); break;
				case LAST_DAY: start = end.minusDays(1); break;
				case PREV_WEEK: end = end.withDayOfWeek(1).withHourOfDay(0).withMinuteOfHour(0); start = end.minusWeeks(1); end = end.minusSeconds(1); break;
				case LAST_WEEK: start = end.minusDays(7); break;
				case PREV_MONTH: end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0); start = end.minusMonths(1); end = end.minusSeconds(1); break;
				case LAST_MONTH: start = end.minusDays(30); break;
				default: start = end; 
			}
			exportDetails.setStartTime(start.getMillis());
			exportDetails.setEndTime(end.getMillis());
			exportDetails.setStoragePath((String)profilerow.get("STORAGE_PATH"));
			// These strings use the export's time zone and feed only the log line and setTime().
			// The handlers get the raw millisecond values separately.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
			dateFormat.setTimeZone(exportDetails.getTimeZone());
			String startTime=dateFormat.format(start.toDate());
			String endTime=dateFormat.format(end.toDate());
			LOGGER.info("Report For Time : "+startTime+" to "+endTime);
			Iterator it = dataObject.getRows("UEBASchedulesReportsMapping");
			while(it.hasNext())
			{
				Row mappingRow = (Row)it.next();
				Long reportID = (Long)mappingRow.get("UEBA_REPORT_ID");
				Map<String, Object> reportMap = UEBACustomViewAPI.getReportDetailsEmber(reportID, resourceBundle);
				JSONArray cvArray = CustomReportSettings.getCVsFromReportId(reportID);
				for(int i=0;i<cvArray.length();i++)
				{
					Long cvId = cvArray.getLong(i);
					int criteriaType = ReportUtil.getCriteriaType(cvId);
					// Criteria type 2 yields two entries, user then host, so the same view is
					// exported twice.
					JSONArray userHostList = getUserHostCriteriaDetails(criteriaType);
					LogWriter.GENERAL.fine("userHostList for cvId: "+cvId+" is: "+userHostList);
					for(int j =0; j<userHostList.length(); j++){
						JSONObject userOrHostDetails = userHostList.getJSONObject(j);
						// A new handler is made for each report, view and user/host entry, so each
						// becomes a separate report inside the single ExportDetails.
						ReportExportHandler exportHandler  = new ReportExportHandler(exportDetails.getUserID(),scheduleID, null, resourceBundle);
						JSONObject inputJsonRequest = new JSONObject();
						inputJsonRequest.put("exportType", fileFormat);
						inputJsonRequest.put("rb", resourceBundle);
						inputJsonRequest.put("locale", locale);
						JSONObject inputParams= new JSONObject();
						JSONObject reportDetailsMap = new JSONObject();
						reportDetailsMap.put("TITLE", reportMap.get("TITLE"));
						reportDetailsMap.put("REPORT_CATEGORY_ID", ReportUtil.getGroupIdFromReportId(reportID));
						inputParams.put("reportId",reportID);
						inputParams.put("reportDetailsMap", reportDetailsMap);
						inputParams.put("businessHour", (Integer) profilerow.get("BUSINESS_HOUR"));
						// Start and end are sent in epoch seconds here, but passed as milliseconds
						// to setDuration().
						inputParams.put("endDate", end.getMillis()/1000);
						inputParams.put("startDate", (start.getMillis()/1000));
						inputParams.put("selectedUserServer", userOrHostDetails.optString("selectedUserServer"));
						// The same fixed label is sent whatever EXPORT_TIME_TYPE selected.
						inputParams.put("chosenServerValue", "Last 30 Days");

						JSONObject tabInputParams= new JSONObject();
						JSONObject viewDetails = ReportUtil.getViewDetailsFromCVID(cvId, resourceBundle);
						tabInputParams.put("displayName", viewDetails.getString("viewName"));
						tabInputParams.put("cvId", cvId);
						tabInputParams.put("criteriaType", criteriaType);

						inputJsonRequest.put("inputParams",inputParams);
						inputJsonRequest.put("tabInputParams",tabInputParams);

						long viewId = viewDetails.getLong("viewId");
						SubReportHandler subReportHandler =new SubReportHandler(reportID,viewId, exportDetails.getUserID(), inputJsonRequest, false);
						subReportHandler.setDuration(start.getMillis(), end.getMillis());
						// for split reports summary data needs to be added to that particular report only
						boolean isSplitReportAdded = false;
						// component type 1 is a split report
						if(subReportHandler.getComponentType() == 1)
						{
							// The summary handler, built with the flag set to true, is added
							// before the main component, so a split report's summary comes first
							// in its export.
							SubReportHandler summarySubReportHandler =new SubReportHandler(reportID,viewId, exportDetails.getUserID(), inputJsonRequest, true);
							summarySubReportHandler.setDuration(start.getMillis(), end.getMillis());
							ReportComponent temp_Component = summarySubReportHandler.getReportComponent();
							summarySubReportHandler.getSqp().setFileType(fileFormat);
							temp_Component.setComponentData(summarySubReportHandler.getSqp());
							exportHandler.addSubReport(temp_Component);
						}



						exportHandler.setReportFormat(fileFormat);
						exportHandler.setStoragePath(storagePath);
						exportHandler.setReportName(subReportHandler.getReportName());
						exportHandler.setReportsTimeRange(subReportHandler.getReportTimeRange());
						exportHandler.setCategoryName(subReportHandler.getCategoryName());
						exportHandler.setUserHostLabel(subReportHandler.getUserHostLabel());

						exportHandler.setTime(startTime,endTime);
						exportHandler.setGeneratedTime(locale);

						// The main component is chosen by the handler's own component type and is
						// added after any summary component.
						if(!isSplitReportAdded){
							ReportComponent temp_Component = subReportHandler.getReportComponent(subReportHandler.getComponentType());
							subReportHandler.getSqp().setFileType(fileFormat);
							temp_Component.setComponentData(subReportHandler.getSqp());
							exportHandler.addSubReport(temp_Component);
						}
						exportDetails.addReport(exportHandler);
					}
				}
			}
			// Queued only once, after every report has been built, so an exception anywhere leaves
			// the whole schedule run unqueued.
			ExportQueueHandler eqHandler = ExportQueueHandler.getInstance();
			eqHandler.add(exportDetails);
			
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}


	}

	/**
	 * Maps the criteria type to user/host labels and selectedUserServer codes: 0 gives User/0, 1
	 * gives Host/1, 2 gives both, and -1 gives N/A/2. Any other type returns one empty object, for
	 * which optString yields "".
	 */
	public static JSONArray getUserHostCriteriaDetails(int criteriaType) throws Exception{
		JSONArray userHostList = new JSONArray();
		JSONObject userHostDetails = new JSONObject();
		switch(criteriaType){
			case 0:
				userHostDetails.put("USER_HOST_LABEL", "User");
				userHostDetails.put("selectedUserServer", 0);
				break;
			case 1:
				userHostDetails.put("USER_HOST_LABEL", "Host");
				userHostDetails.put("selectedUserServer", 1);
				break;
			case 2:
				userHostDetails.put("USER_HOST_LABEL", "User");
				userHostDetails.put("selectedUserServer", 0);
				userHostList.put(userHostDetails);

				// A fresh object is needed because the User entry is already in the list. The Host
				// entry is appended by the common put after the switch.
				userHostDetails = new JSONObject();
				userHostDetails.put("USER_HOST_LABEL", "Host");
				userHostDetails.put("selectedUserServer", 1);
				break;
			case -1:
				userHostDetails.put("USER_HOST_LABEL", "N/A");
				userHostDetails.put("selectedUserServer", 2);
				break;
		}
		userHostList.put(userHostDetails);
		return userHostList;
	}


	/**
	 * Intentionally empty: a running export cannot be interrupted through this task.
	 */
	public void stopTask() {
	}


}
