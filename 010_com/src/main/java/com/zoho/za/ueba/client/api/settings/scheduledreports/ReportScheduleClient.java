/*
 * Struts dispatch handlers for the scheduled-reports settings screen. Each handler reads a JSON
 * string from the "req" request parameter, passes the work to ReportScheduleManager,
 * TableScheduleUtil or ReportUtil, or runs its own query, and writes JSON straight to the
 * response. The handlers that add, update, delete, enable or disable schedules also record a
 * technician audit entry, marked success or failure. Exceptions are caught and logged in every
 * handler, so the browser gets an empty body on failure, except in add and update, which send an
 * "eSTATUS" message back.
 */
package com.zoho.za.ueba.client.api.settings.scheduledreports;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.export.util.TableScheduleUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction calls the public method whose name arrives in the request parameter set by the
 * action mapping, so each method name here is part of the client's URL contract and must not be
 * renamed on its own.
 */
public class ReportScheduleClient extends DispatchAction {

    /**
     * Delegates fully to ReportScheduleManager, which gets both the raw request and a
     * ClientRequest wrapper built from request and response; a failure is only logged, leaving the
     * response body empty.
     */
    public ActionForward getScheduleDetails(ActionMapping ActionMapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject scheduleDetails = ReportScheduleManager.getScheduleDetails(request, new ClientRequest(request, response));
            GeneralUtil.setResponseJSON(response, scheduleDetails.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // The JSON body has already been written, so the handler returns the lookup for a null
        // forward name rather than a named page, and every handler in this class does the same.
        return ActionMapping.findForward(null);
    }

    /**
     * Same pattern as getScheduleDetails, but the manager returns the table data for the report
     * history view.
     */
    public ActionForward getReportHistoryTableData(ActionMapping ActionMapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject scheduleDetails = ReportScheduleManager.getReportHistoryTableData(request, new ClientRequest(request, response));
            GeneralUtil.setResponseJSON(response, scheduleDetails.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    public ActionForward addSchedule(ActionMapping ActionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Set to an empty string up front so that the failure audit in the catch block still has
        // an argument when parsing fails before the display name is read.
        String scheduleReportName = "";
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONObject retObject = new JSONObject();
        try {
            // A missing "req" parameter makes URLDecoder.decode throw a NullPointerException,
            // which ends up in the failure branch and is audited as a failed creation.
            String reqStr = URLDecoder.decode(request.getParameter("req"), "utf-8");
            JSONObject inputJSONObject = new JSONObject(reqStr);

            // Escaping every '%' as "%25" and every '+' as "%2B" before decoding makes this decode
            // give back the path unchanged; for example "C:\a+b%20" becomes "C:\a%2Bb%2520" and
            // decodes back to "C:\a+b%20" instead of "C:\a b ". An absent STORAGE_PATH is stored
            // as an empty string.
            inputJSONObject.put("STORAGE_PATH", URLDecoder.decode(inputJSONObject.optString("STORAGE_PATH").replaceAll("%", "%25").replaceAll("\\+","%2B"),"utf-8"));

            // getString throws when SCHEDULE_DISPLAY_NAME is absent, so the manager is never
            // called and the name stays empty in the failure audit.
            scheduleReportName = inputJSONObject.getString("SCHEDULE_DISPLAY_NAME");

            ReportScheduleManager.addSchedule(inputJSONObject, rb);

            retObject.put("isSuccess", true);
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_creation_succesful", new String[] {scheduleReportName});
            // Success is written through the raw writer as {"isSuccess":true}, while the error
            // path below goes through GeneralUtil.setResponseJSON.
            response.getWriter().print(retObject);

        }
        catch(Exception e) {
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_creation_faied", new String[] {scheduleReportName});
            // A START_DATE type mismatch in the Periodic table is recognised by its message text
            // and replaced with a localized "invalid time interval" text. Any other message is
            // returned as is, and a null message goes to the else branch, where org.json's put
            // with a null value leaves the key out, so the client receives {}.
            if(e.getMessage() != null && e.getMessage().contains("for column START_DATE in Periodic is not compatible to DATETIME specified in the data-dictionary")){
                retObject.put("eSTATUS", rb.getString("ueba.schedule_report.timeInterval_invalid"));
            }
            else{
                retObject.put("eSTATUS", e.getMessage());
            }
            GeneralUtil.setResponseJSON(response, retObject.toString());
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    /**
     * Follows the same steps as addSchedule (decode "req", restore STORAGE_PATH, read the display
     * name, call the manager, audit), but calls updateSchedule and records the update audit
     * action.
     */
    public ActionForward updateSchedule(ActionMapping ActionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject retObject = new JSONObject();
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        // Empty by default for the same reason as in addSchedule: the failure audit needs a name
        // even if parsing fails first.
        String scheduleReportName = "";
        try {

                String reqStr = URLDecoder.decode(request.getParameter("req"), "utf-8");
                JSONObject inputJSONObject = new JSONObject(reqStr);

                // Same escape-then-decode step as in addSchedule, which keeps literal '%' and '+'
                // characters in the storage path.
                inputJSONObject.put("STORAGE_PATH", URLDecoder.decode(inputJSONObject.optString("STORAGE_PATH").replaceAll("%", "%25").replaceAll("\\+","%2B"),"utf-8"));

                scheduleReportName = inputJSONObject.getString("SCHEDULE_DISPLAY_NAME");
                ReportScheduleManager.updateSchedule(inputJSONObject, rb);

                retObject.put("isSuccess", true);
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.UPDATE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_updation_succesful", new String[] {scheduleReportName});
                response.getWriter().print(retObject);

        }
        catch(Exception e) {
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.UPDATE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_updation_faied", new String[] {scheduleReportName});
            // Same mapping of the START_DATE data-dictionary error to a localized message as in
            // addSchedule.
            if(e.getMessage() != null && e.getMessage().contains("for column START_DATE in Periodic is not compatible to DATETIME specified in the data-dictionary")){
                retObject.put("eSTATUS", rb.getString("ueba.schedule_report.timeInterval_invalid"));
            }
            else{
                retObject.put("eSTATUS", e.getMessage());
            }
            GeneralUtil.setResponseJSON(response, retObject.toString());
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    /**
     * Unlike add and update, "req" is parsed here without URL-decoding. The ids are passed as a
     * JSONArray to TableScheduleUtil.deleteExportSchedule, and the audit entry carries no report
     * names.
     */
    public ActionForward deleteScheduledReports(ActionMapping ActionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            JSONArray scheduleReportIds = inputJSONObject.getJSONArray("scheduleReportIds");
            TableScheduleUtil.deleteExportSchedule(scheduleReportIds);

            JSONObject retObject = new JSONObject();
            retObject.put("isSuccess", true);
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DELETE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_deletion_succesful");
            response.getWriter().print(retObject);

        }
        catch(Exception e) {
            // On failure only the audit and the log are written; the response gets no error JSON,
            // so the client sees an empty body rather than an isSuccess flag.
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DELETE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.schedule_reports_deletion_failed");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    public ActionForward enableDisableScheduleReports(ActionMapping ActionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Starts as true so that when "req" or "scheduleReportIds" cannot be parsed, before the
        // flag is read, the failure is audited as an enable failure.
        Boolean isEnable = true;
        try {

            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            JSONArray scheduleReportIds = inputJSONObject.getJSONArray("scheduleReportIds");
            // org.json's getBoolean accepts a JSON boolean or the strings "true"/"false" in any
            // case, and throws for any other value, leaving isEnable at its default of true.
            isEnable = inputJSONObject.getBoolean("isEnable");
            TableScheduleUtil.enableDisableSchedule(scheduleReportIds,isEnable );

            JSONObject retObject = new JSONObject();
            retObject.put("isSuccess", true);

            // The audit action and message key follow the requested direction, so one request body
            // toggles many schedules and yields one audit entry.
            if(isEnable){
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ENABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_enabled_succesful");
            }
            else{
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DISABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_disabled_succesful");
            }
            response.getWriter().print(retObject);

        }
        catch(Exception e) {
            // Uses the last value isEnable held, which is the requested flag only if parsing got
            // that far.
            if(isEnable){
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ENABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.schedule_reports_enable_failed");
            }
            else{
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DISABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.schedule_reports_disable_failed");
            }
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    /**
     * Lists the report categories for a dropdown, sorted by CATEGORY_ID in ascending order, with
     * each stored CATEGORY value translated through the request's resource bundle.
     */
    public ActionForward getAllCategories(ActionMapping ActionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            JSONArray categoryList = new JSONArray();
            SelectQuery query = new SelectQueryImpl(new Table("CategoryTable"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));

            query.addSortColumn(new SortColumn("CategoryTable", "CATEGORY_ID", true));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            // The view manager is looked up by the bean name "TableViewManager"; the result is
            // read as a table model whose column order follows the select columns above, with
            // CATEGORY_ID at index 0 and CATEGORY at index 1.
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();

            for(int i = 0;i<rowcount;i++) {

                // The row whose CATEGORY equals "ueba.category.non_ml", ignoring case, is left
                // out. Every other CATEGORY value is used as a resource key for the label, while
                // the id is sent as a string.
                if(!model.getValueAt(i, 1).toString().equalsIgnoreCase("ueba.category.non_ml")) {
                    JSONObject eachCategory = new JSONObject();
                    eachCategory.put("CATEGORY_ID", model.getValueAt(i, 0).toString());
                    eachCategory.put("CATEGORY", rb.getString(model.getValueAt(i, 1).toString()));
                    categoryList.put(eachCategory);
                }
            }
            GeneralUtil.setResponseJSON(response, categoryList.toString());

            }

        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

        }
        return ActionMapping.findForward(null);
    }

    /**
     * Builds a two-level tree for one category: each subcategory group holds a "LIST" of its
     * reports, limited to groups and reports whose REPORT_ENABLED flags match true and to reports
     * linked to the current user through UserUEBAReports.
     */
    public ActionForward getAllReports(ActionMapping ActionMapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject requestParameter = new JSONObject(request.getParameter("req"));
            ClientRequest cReq = new ClientRequest(request, response);
            ADSResourceBundle rb = cReq.getRb();

            // getLong throws if CATEGORY_ID is missing, and the exception is only logged, so the
            // client receives an empty body.
            Long categoryId = requestParameter.getLong("CATEGORY_ID");

            JSONArray treedata = new JSONArray();
            Long userId  = cReq.getUserId();

            SelectQuery query = new SelectQueryImpl(new Table("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "IS_ENABLED"));

            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, 0));
            // The user filter is on the joined UserUEBAReports table, which is why the second join
            // below is needed; without it the criteria would refer to a table that is not in the
            // query.
            criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, 0));

            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), true));
            Join subcategoryGroupJoin = new Join("SubCategoryGroup", "UEBAReports", new String[] { "GROUP_ID" }, new String[] { "REPORT_CATEGORY_ID" }, 1);
            query.addJoin(subcategoryGroupJoin);

            Join userJoin = new Join("UEBAReports", "UserUEBAReports", new String[] { "UEBA_REPORT_ID"}, new String[] { "UEBA_REPORT_ID" }, 1);
            query.addJoin(userJoin);

            // One query loads all matching group, report and user-link rows into a single
            // DataObject; the loops below then read per-table rows from it instead of querying the
            // database for each group.
            DataObject doo = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(query);

            Iterator<Row> it = doo.getRows("SubCategoryGroup");
            while (it.hasNext()) {
                Row row = it.next();
                Long groupID = (Long) row.get("GROUP_ID");

                String groupName = row.get("GROUP_NAME").toString();

                // Group names starting with "ueba.subcategory_group" are resource keys, so they
                // are translated using the key plus the suffix ".group_name"; other names are
                // shown as stored.
                if (groupName.startsWith("ueba.subcategory_group")) {
                    groupName = rb.getString(row.get("GROUP_NAME") + ".group_name");

                }
                JSONObject category = new JSONObject();
                category.put("GROUP_ID", groupID);
                category.put("GROUP_NAME", groupName);
                // This in-memory filter over the loaded rows picks the reports of the current
                // group and also requires IS_ENABLED to be true, a column the database query
                // selected but did not filter on.
                Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupID, 0);
                reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"), true, 0));

                Iterator<Row> it2 = doo.getRows("UEBAReports", reportCriteria);
                JSONArray reportsArray = new JSONArray();
                while (it2.hasNext()) {
                    JSONObject report = new JSONObject();
                    Row row2 = it2.next();
                    Long reportID = (Long) row2.get("UEBA_REPORT_ID");
                    // Report names are always treated as resource keys and translated, unlike
                    // group names, which are translated only when they carry the prefix.
                    String reportName = rb.getString(row2.get("UEBA_REPORT_NAME").toString());

                    report.put("UEBA_REPORT_ID", reportID);
                    report.put("UEBA_REPORT_NAME", reportName);

                    reportsArray.put(report);
                }
                category.put("LIST", reportsArray);
                treedata.put(category);
            }
            GeneralUtil.setResponseJSON(response, treedata.toString());

            }

        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

        }
        return ActionMapping.findForward(null);
    }

    /**
     * A thin wrapper: the manager reads what it needs from the request itself, and failures leave
     * the response empty.
     */
    public ActionForward getScheduleDetailsOfReport(ActionMapping ActionMapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject scheduleDetails = ReportScheduleManager.getScheduleDetailsOfReport(request, new ClientRequest(request, response));
            GeneralUtil.setResponseJSON(response, scheduleDetails.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    public ActionForward getScheduleReportHistory(ActionMapping ActionMapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            // reportsScheduleId must be present and numeric; otherwise getLong throws and only a
            // log entry results.
            Long reportsScheduleId = inputJSONObject.getLong("reportsScheduleId");
            JSONArray historyList = ReportScheduleManager.getScheduleReportHistory(reportsScheduleId, new ClientRequest(request, response));
            GeneralUtil.setResponseJSON(response, historyList.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }

    /**
     * The manager works from the schedule id alone and does not receive the request, user or
     * resource bundle.
     */
    public ActionForward getScheduleInfo(ActionMapping ActionMapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            Long reportsScheduleId = inputJSONObject.getLong("reportsScheduleId");
            JSONObject scheduleInfo = ReportScheduleManager.getScheduleInfo(reportsScheduleId);
            GeneralUtil.setResponseJSON(response, scheduleInfo.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }
    /**
     * Passes the request's resource bundle along with the schedule id, so the manager can return
     * the selected reports with localized text.
     */
    public ActionForward getSelectedReports(ActionMapping ActionMapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            Long reportsScheduleId = inputJSONObject.getLong("reportsScheduleId");
            JSONObject selectedReports = ReportScheduleManager.getSelectedReports(reportsScheduleId, rb);
            GeneralUtil.setResponseJSON(response, selectedReports.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ActionMapping.findForward(null);
    }
    /**
     * Unlike the other handlers, this one declares no checked exceptions and returns null
     * directly. "req" is URL-decoded like in add and update, then given to
     * ReportUtil.getSelectedModuleAndCategory together with the request and a null third argument.
     */
    public ActionForward getSelectSourceData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        try {
            String reqStr = URLDecoder.decode(request.getParameter("req"), "utf-8");
            JSONObject inputJSONObject = new JSONObject(reqStr);
            JSONObject returnListMap = ReportUtil.getSelectedModuleAndCategory(inputJSONObject, request, null);
            GeneralUtil.setResponseJSON(response, returnListMap.toString());
        }
        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

        }
        return null;
    }

}
