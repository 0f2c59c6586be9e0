/*
 * Enables and disables predefined UEBA reports at three levels (a whole category, a subcategory
 * group, or a single report) and builds the JSON lists of groups and reports with their enabled
 * state and counts. When disabling, each toggle method first calls isLastReport with criteria for
 * the item and its module, and refuses with a FAILED audit entry when isLastReport reports nothing
 * left. An allowed toggle writes REPORT_ENABLED on the item's own table, then on the QueryMapping
 * rows reached through a join chain down to it, then records a technician audit entry. Every
 * method logs exceptions and returns its default result instead of throwing.
 */
package com.zoho.za.ueba.client.api.reports.predefinedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; methods are static and share data only through the persistence tables and, for
 * category toggles, the HTTP session.
 */
public class PredefinedReportsHandler {
    // Returns false when no other enabled, visible report would remain under the given criteria.
    public static Boolean isLastReport(Criteria criteria) {
        // Only the empty-result branch changes this, so if the lookup throws, the method still
        // returns true.
        Boolean status = true;
        try {
            // The caller's criteria are narrowed so that only rows enabled at category, group and
            // report level, and visible by default at category level, count as remaining reports.
            criteria = criteria.and(Column.getColumn("CategoryTable", "REPORT_ENABLED"), Boolean.valueOf(true), 0);
            criteria = criteria.and(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), Boolean.valueOf(true), 0);
            criteria = criteria.and(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), Boolean.valueOf(true), 0);
            criteria = criteria.and(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.valueOf(true), 0);
            // Reads the four named tables under the combined criteria; a non-empty result means at
            // least one qualifying report remains.
            DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ModuleTable", "CategoryTable", "SubCategoryGroup", "UEBAReports" }), criteria);
            if (dataObject.isEmpty()) {
                status = false;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }
    /**
     * Toggles a whole category; reportid holds a category id. The JSON has "result" (true after a
     * write, false after a refused disable) and, when an enabled visible category remains in the
     * module, "reportId". If anything throws, the JSON comes back without "result".
     */
    public static JSONObject toggleReportforCategory(Long moduleId, Long reportid, Boolean reportStatus, HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        Boolean status = true;
        try {
            // reportid goes through Integer.parseInt. An id beyond the int range, such as
            // 3000000000, throws NumberFormatException, which the catch below handles, and nothing
            // is updated.
            String reportName = CollectionManager.getInstance().getCategory(Integer.parseInt(reportid.toString())).getCategoryName();
            // Only disabling is checked; enabling always proceeds. A null reportStatus throws on
            // unboxing and ends in the catch.
            if (reportStatus != true) {
                // Built from this category and the module; isLastReport adds the enabled and
                // visible filters itself.
                Criteria reportCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), reportid, 1);
                reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"), moduleId, 0));
                status = PredefinedReportsHandler.isLastReport(reportCriteria);
            }
            if (status == true) {
                Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), reportid, 0);
                // The category row is updated before the session lookup below, so that lookup
                // already sees the new state.
                UpdateQuery upquery = new UpdateQueryImpl("CategoryTable");
                upquery.setUpdateColumn("REPORT_ENABLED", reportStatus);
                upquery.setCriteria(criteria);
                CommonUtil.getPersistence().update(upquery);
                // Copies the flag to QueryMapping rows by joining through SubCategory,
                // UEBAReportSubCategoryMapping, UEBAReports and SubCategoryGroup to this category.
                // Only rows linked through that whole chain change.
                UpdateQuery updateQuery = new UpdateQueryImpl("QueryMapping");
                updateQuery.setUpdateColumn("REPORT_ENABLED", reportStatus);
                updateQuery.addJoin(new Join("QueryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
                updateQuery.addJoin(new Join("SubCategory", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
                updateQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
                updateQuery.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" }, new String[] { "GROUP_ID" }, 2));
                updateQuery.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));
                updateQuery.setCriteria(new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), reportid, 0));
                CommonUtil.getPersistence().update(updateQuery);
                // getSession() creates a session if the request has none.
                HttpSession session = request.getSession();
                // Looks up the module's enabled, visible categories sorted on PRIORITY, so the
                // session is reset to a category that is still shown. This runs on enable as well
                // as disable.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CategoryTable"));
                Criteria categoryCriteria = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), moduleId, 0);
                categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), Boolean.valueOf(true), 0));
                categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), Boolean.valueOf(true), 0));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
                selectQuery.setCriteria(categoryCriteria);
                selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                // When no category qualifies, the session attributes keep their earlier values and
                // the JSON has no reportId.
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getRow("CategoryTable");
                    Long currentCategoryId = Long.parseLong(row.get("CATEGORY_ID").toString());
                    // The first report of that category, from ReportUtil, becomes the session's
                    // current report model and the returned reportId.
                    Long currentReportId = ReportUtil.getFirstReportId((Long)currentCategoryId);
                    session.setAttribute("REPORT_CATEGORY_ID", currentCategoryId);
                    session.setAttribute("REPORT_MODEL_ID", currentReportId);
                    jsonObject.putOpt("reportId", currentReportId);
                }
                // Success entries carry the category name from CollectionManager as their detail,
                // with separate actions for enable and disable.
                if (reportStatus.booleanValue()) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_CATEGORY_ENABLE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_category_enabled_successfully", reportName);
                } else {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_CATEGORY_DISABLE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_category_disabled_successfully", reportName);
                }
            } else {
                // Reached only when isLastReport refused a disable, so nothing was written.
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_CATEGORY_DISABLE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.report_category_disabled_failed", reportName);
            }
            jsonObject.putOpt("result", status);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonObject;
    }

    /**
     * Follows the same flow as toggleReportforCategory for a subcategory group, where reportid is
     * a GROUP_ID. It leaves the session untouched and adds no reportId.
     */
    public static JSONObject toggleReportforGroup(Long moduleId, Long reportid, Boolean reportStatus, HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        Boolean status = true;
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            // The audit name is the bundle text under the group name plus ".group_name", the same
            // key getCategoryGroup uses. An id over the int range throws here, before any write.
            String reportName = rb.getString(CollectionManager.getInstance().getSubcategoryGroup(Integer.parseInt(reportid.toString())).getGroupName() + ".group_name");
            if (reportStatus != true) {
                Criteria reportCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), reportid, 1);
                reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"), moduleId, 0));
                status = PredefinedReportsHandler.isLastReport(reportCriteria);
            }
            if (status == true) {
                Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), reportid, 0);
                UpdateQuery upquery = new UpdateQueryImpl("SubCategoryGroup");
                upquery.setUpdateColumn("REPORT_ENABLED", reportStatus);
                upquery.setCriteria(criteria);
                CommonUtil.getPersistence().update(upquery);
                // This join chain stops at SubCategoryGroup, so only QueryMapping rows under this
                // group's reports change.
                UpdateQuery updateQuery = new UpdateQueryImpl("QueryMapping");
                updateQuery.setUpdateColumn("REPORT_ENABLED", reportStatus);
                updateQuery.addJoin(new Join("QueryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
                updateQuery.addJoin(new Join("SubCategory", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
                updateQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
                updateQuery.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" }, new String[] { "GROUP_ID" }, 2));
                updateQuery.setCriteria(new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), reportid, 0));
                CommonUtil.getPersistence().update(updateQuery);
                if (reportStatus.booleanValue()) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_SUBCATEGORY_ENABLE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_subcategory_enabled_successfully", reportName);
                } else {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_SUBCATEGORY_DISABLE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_subcategory_disabled_successfully", reportName);
                }
            } else {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_SUBCATEGORY_DISABLE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.report_subcategory_disabled_failed", reportName);
            }
            jsonObject.putOpt("result", status);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonObject;
    }

    /**
     * Toggles one report; reportid is a UEBA_REPORT_ID and is passed as a Long without int
     * parsing. It uses the same last-report check and audit pattern as the other toggles.
     */
    public static JSONObject toggleReport(Long moduleId, Long reportid, Boolean reportStatus, HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        try {
            // status is declared inside the try, so an exception still returns JSON without
            // "result".
            Boolean status = true;
            String reportName = ReportUtil.getReportNameFromId(reportid);
            if (reportStatus != true) {
                Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportid, 1);
                reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"), moduleId, 0));
                status = PredefinedReportsHandler.isLastReport(reportCriteria);
            }
            if (status == true) {
                Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportid, 0);
                UpdateQuery upquery = new UpdateQueryImpl("UEBAReports");
                upquery.setUpdateColumn("REPORT_ENABLED", reportStatus);
                upquery.setCriteria(criteria);
                CommonUtil.getPersistence().update(upquery);
                // Shortest chain of the three toggles: only QueryMapping rows mapped to this
                // report's subcategories are updated.
                UpdateQuery updateQuery = new UpdateQueryImpl("QueryMapping");
                updateQuery.setUpdateColumn("REPORT_ENABLED", reportStatus);
                updateQuery.addJoin(new Join("QueryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
                updateQuery.addJoin(new Join("SubCategory", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
                updateQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
                updateQuery.setCriteria(new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportid, 0));
                CommonUtil.getPersistence().update(updateQuery);
                if (reportStatus.booleanValue()) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_ENABLE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_enabled_successfully", reportName);
                } else {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_DISABLE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_disabled_successfully", reportName);
                }
            } else {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.REPORT_DISABLE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.report_disabled_failed", reportName);
            }
            jsonObject.putOpt("result", status);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonObject;
    }

    /**
     * Lists the reports whose REPORT_CATEGORY_ID equals id, in PRIORITY order, each as an object
     * with id, localized name and isEnabled. No match gives an empty array.
     */
    public static JSONArray getSubCategory(int id, ADSResourceBundle rb) {
        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), Integer.valueOf(id), 0));
            selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("UEBAReports");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    // groupId holds the row's UEBA_REPORT_ID, and groupName holds the bundle text
                    // for UEBA_REPORT_NAME.
                    Integer groupId = Integer.parseInt(row.get("UEBA_REPORT_ID").toString());
                    String groupName = rb.getString(row.get("UEBA_REPORT_NAME").toString());
                    // REPORT_ENABLED is read through toString, so a null column throws. The catch
                    // then returns the reports already added.
                    Boolean isEnabled = Boolean.parseBoolean(row.get("REPORT_ENABLED").toString());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("id", groupId);
                    jsonObject.putOpt("name", groupName);
                    jsonObject.putOpt("isEnabled", isEnabled);
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonArray;
    }

    /**
     * Lists a category's groups in PRIORITY order, each with its localized name, its own
     * REPORT_ENABLED flag, and counts of its enabled and total reports.
     */
    public static JSONArray getCategoryGroup(int categoryId, ADSResourceBundle rb) {
        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), Integer.valueOf(categoryId), 0));
            selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("SubCategoryGroup");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    Integer groupId = Integer.parseInt(row.get("GROUP_ID").toString());
                    String groupName = rb.getString(row.get("GROUP_NAME").toString() + ".group_name");
                    Boolean isEnabled = Boolean.parseBoolean(row.get("REPORT_ENABLED").toString());
                    // Runs two count queries per group. For example, a group with five reports,
                    // three of them enabled, gets enabledCount 3 and totalCount 5.
                    Integer enabledCount = PredefinedReportsHandler.getReportEnabledCount(groupId, true);
                    Integer totalCount = PredefinedReportsHandler.getReportEnabledCount(groupId, false);
                    // Groups with no reports are left out. Because getReportEnabledCount returns 0
                    // on error, a failed count also drops the group.
                    if (totalCount > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("id", groupId);
                        jsonObject.putOpt("name", groupName);
                        jsonObject.putOpt("isEnabled", isEnabled);
                        jsonObject.putOpt("enabledCount", enabledCount);
                        jsonObject.putOpt("totalCount", totalCount);
                        jsonArray.put(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonArray;
    }

    // Counts the group's reports; with enable set, only the enabled ones.
    public static int getReportEnabledCount(int groupId, Boolean enable) {
        // Stays 0 for an empty result or any exception, including a null enable flag, which throws
        // when unboxed inside the try.
        int enabledCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
            // Only the id column is selected, which is enough to count rows.
            selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), Integer.valueOf(groupId), 0);
            if (enable.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.valueOf(true), 0));
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // size gives the number of UEBAReports rows fetched, for example 3 when three
                // reports match.
                enabledCount = dataObject.size("UEBAReports");
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return enabledCount;
    }
}
