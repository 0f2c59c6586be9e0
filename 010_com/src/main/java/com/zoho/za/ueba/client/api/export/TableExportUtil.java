/*
 * Static helpers for the export jobs tracked by ReportExportHashImpl: they list job progress as
 * JSON, remove one or all entries, and cancel a running export. Each call passes the user id and
 * the admin flag on to the tracker's lookup. Progress figures come from each ReportStatusUpdater's
 * start time and its completed and total entry counts.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableExportUtil {

    /**
     * An entry that has not started (start time 0) reports only its id, name, lower-cased file
     * type and total; the progress fields are added once it starts. A JSONException on one entry
     * is logged, that entry is skipped, and the rest are still returned.
     */
    public static JSONArray getCurrentExportProcesses(Long userID,int limit,boolean isAdmin) {
        JSONArray array = new JSONArray();
        Map<Long, ReportStatusUpdater> reportData = ReportExportHashImpl.getInstance().getReportsData(userID,limit,isAdmin);
        reportData.values().forEach((statusUpdater) -> {
            try {
                JSONObject obj = new JSONObject();
                obj.put("REPORT_ID", statusUpdater.getReportSerialID());
                obj.put("REPORT_NAME", statusUpdater.getReportName());
                obj.put("REPORT_TYPE", statusUpdater.getFileType().toLowerCase());
                obj.put("TOTAL_ENTRIES", statusUpdater.getTotalEntries());
                if (statusUpdater.getStartedTime() != 0L) {
                    obj.put("EXPORTED_ENTRIES", statusUpdater.getCompletedEntries());
                    obj.put("IS_STARTED", true);
                    obj.put("TIME_REMAINING", getTimeRemaining(statusUpdater));
                    obj.put("PERCENTAGE_COMPLETED", getPercentageCompleted(statusUpdater));
                }
                if (statusUpdater.isCompleted()) {
                    obj.put("IS_COMPLETED", true);
                    obj.put("FILE_PATH", statusUpdater.getFilePath());
                }
                if (statusUpdater.isForceStop()) {
                    obj.put("FORCE_STOPPED", true);
                }
                array.put(obj);
            } catch (JSONException e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        });
        return array;

    }

    public static void clearEntry(Long reportID, Long userID,boolean isAdmin) {
        ReportExportHashImpl.getInstance().remove(reportID, userID,isAdmin);
    }

    /**
     * This only sets the force-stop flag; TableReportDataSource.next returns false once the status
     * it holds reports isForceStop. No audit record is written when no entry matches.
     */
    public static void cancelExport(Long reportID, Long userID,boolean isAdmin,HttpServletRequest request) {
        ReportStatusUpdater statusUpdater = ReportExportHashImpl.getInstance().get(reportID, userID,isAdmin);
        if (statusUpdater != null) {
            statusUpdater.setForceStop(true);

            TechnicianAudit.recordTechnicianLogonAudit(userID, GeneralUtil.getUserName(userID), GeneralUtil.getClientIpAddress(request), 
					  TechnicianAudit.TechinicianAuditCategory.EXPORT, TechnicianAudit.TechinicianAuditActions.EXPORT_REPORT, 
					  TechnicianAudit.TechinicianAuditStatus.CANCELLED,  "ueba.techAudit.details.export_cancelled", statusUpdater.getReportName(), statusUpdater.getFileType());
            
        }
    }

    public static void clearAllEntries(Long userID,boolean isAdmin) {
        ReportExportHashImpl.getInstance().removeAll(userID,isAdmin);
    }

    /**
     * Estimates the milliseconds left as the average time per exported entry times the entries
     * left, using integer division. For example, 20000 ms elapsed with 400 of 1000 done gives 50 ×
     * 600 = 30000. When nothing has been exported yet, the whole elapsed time is used as the
     * per-entry cost.
     */
    private static long getTimeRemaining(ReportStatusUpdater statusUpdater) {
        long timeTaken = System.currentTimeMillis() - statusUpdater.getStartedTime();
        long exportedCount = statusUpdater.getCompletedEntries();
        long totalEntries = statusUpdater.getTotalEntries();
        return exportedCount == 0L ? timeTaken * (totalEntries - exportedCount) : (timeTaken / exportedCount) * (totalEntries - exportedCount);
    }

    /**
     * Rounds down to a whole percent, so 1 of 3 gives 33.0. A total of 0 reports 100.
     */
    private static double getPercentageCompleted(ReportStatusUpdater statusUpdater) {
        long exportedCount = statusUpdater.getCompletedEntries();
        long totalEntries = statusUpdater.getTotalEntries();
        return totalEntries == 0L ? 100d : Math.floor(((double) exportedCount / (double) totalEntries) * 100);
    }

}
