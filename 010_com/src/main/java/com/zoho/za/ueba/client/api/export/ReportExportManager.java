/*
 * Turns a JSON export request into a queued, direct (unscheduled) report export. It builds a
 * ReportExportHandler, obtains a SubReportHandler describing the chosen report, and audits the
 * start. It then adds the main sub report component, preceded by a summary component for component
 * type 1. Names, labels and the localized time range are copied onto the handler, which is wrapped
 * in ExportDetails and added to the ExportQueueHandler. No file is written in this method.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ReportExportManager
{

    public int exportReport(JSONObject reqJsonObject, Long userID, TimeZone timeZone, String clientIp) throws Exception
    {
        ADSResourceBundle rb = (ADSResourceBundle)reqJsonObject.get("rb");
        Locale locale = (Locale) reqJsonObject.get("locale");
        // A null scheduleID makes this a direct export, so its status is registered for download
        // by reportid.
        ReportExportHandler re = new ReportExportHandler(userID, null, clientIp,rb);
       
        ExportDetails ed = new ExportDetails();
        ExportQueueHandler eqHandler = ExportQueueHandler.getInstance();
        JSONObject reportInputParams = reqJsonObject.getJSONObject("inputParams");
        String exportType = reqJsonObject.getString("exportType");
        SubReportHandler sbh = ReportsUtil.getReportHandler(userID, timeZone, reqJsonObject, false,rb,locale);
        
        // The audit entry records the export as started, with report name and export type;
        // completion is not recorded here.
        TechnicianAudit.recordTechnicianLogonAudit(userID, GeneralUtil.getUserName(userID), clientIp, TechnicianAudit.TechinicianAuditCategory.EXPORT, TechnicianAudit.TechinicianAuditActions.EXPORT_REPORT, TechnicianAudit.TechinicianAuditStatus.STARTED, "ueba.techAudit.details.export_initiated", sbh.getReportName(), exportType);
        
        boolean isSplitReportAdded = false;
        // For component type 1 a second handler, built with the summary flag set, supplies a sub
        // report added ahead of the main one.
        if (sbh.getComponentType() == 1)
        {
            // component type 1 gets an additional summary sub report
            SubReportHandler sbhSum = ReportsUtil.getReportHandler(userID, timeZone, reqJsonObject, true, rb,locale);
            sbhSum.getSqp().setFileType(exportType.toUpperCase());
            ReportComponent component = sbhSum.getReportComponent();
            component.setComponentData(sbhSum.getSqp());
            re.addSubReport(component);

        }

        if (!isSplitReportAdded)
        {
            // The main component gets the upper-cased export type as its file type and is added
            // after any summary component.
            sbh.getSqp().setFileType(exportType.toUpperCase());
            ReportComponent component = sbh.getReportComponent();
            component.setComponentData(sbh.getSqp());
            re.addSubReport(component);
        }
        // The format comes from the sub report handler, not from exportType, and drives the PDF or
        // CSV choice and extension in startExport.
        re.setReportFormat(sbh.getReportFormat());
        re.setReportName(sbh.getReportName());
        re.setReportsList(sbh.getReportName());
        re.setCategoryName(sbh.getCategoryName());
        re.setReportsTimeRange(sbh.getReportTimeRange());
        re.setUserHostLabel(sbh.getUserHostLabel());
        re.setReportId(sbh.getReportId());
        re.setGeneratedTime(locale);
        
        // chosenServerValue is passed on as inputDays for ReportUtil.setTimePeriod.
        String inputDays = reportInputParams.optString("chosenServerValue");
        HashMap<String, Object> inputParamsReport = new HashMap<String, Object>();
        if (inputDays == null)
        {
            inputDays = "Last 30 Days";
        }
        inputParamsReport.put("inputDays", inputDays);
        // startDate and endDate are epoch seconds; multiplying by 1000 gives milliseconds, e.g.
        // 86400 becomes 86400000, one day after the epoch.
        Long startTime = reportInputParams.getLong("startDate");
        long endTime = reportInputParams.getLong("endDate");
        Date start = new Date(startTime * 1000);
        // SimpleDateFormat and the Date getters use the JVM default time zone, not the timeZone
        // argument, so the date and clock parts reflect server time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startDate = sdf.format(start);
        int startHour = start.getHours();
        int startMin = start.getMinutes();
        int startSec = start.getSeconds();
        
        Date end = new Date(endTime * 1000);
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
        // setTimePeriod returns FROM and TO values, which are parsed back into longs and formatted
        // with the locale as the printed start and end times.
        Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
        startTime = Long.parseLong(periodMap.get("FROM").toString());
        endTime = Long.parseLong(periodMap.get("TO").toString());

        re.setTime(DateTimeUtil.formatDate(startTime, locale),DateTimeUtil.formatDate(endTime, locale));

        // The start and end times stored on the details come from sbh, separate from the formatted
        // range set on the handler above.
        ed.setTimeZone(timeZone);
        ed.addReport(re);
        ed.setStartTime(sbh.getStartTime());
        ed.setEndTime(sbh.getEndTime());
        ed.setUserID(userID);
        ed.setReportName(re.getReportName());
        ed.setResourceBundle(rb);
        ed.setLocale(locale);
        eqHandler.add(ed);

        // Always returns 0 once queued; failures before this point surface as exceptions.
        return 0;
    }
}
