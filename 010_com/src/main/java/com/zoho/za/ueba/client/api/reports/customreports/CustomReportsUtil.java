/*
 * Backs the custom anomaly report screens with static helpers that read and write report, view,
 * base-model and sharing rows, then shape them into JSON for tables, forms and popups. Saving runs
 * createCustomReportCVs or updateCustomReportCVs, which call createBaseModel to insert and
 * register models, createUEBACV to insert a view row and createCVBaseModelMapping to link the two.
 * getCustomReportBaseModelData reverses this into the zero-based anomalyType, frequency and
 * columnList values the form sends. Sharing methods keep UserUEBAReports rows and the
 * SHARED_TECHNICIANS and SHARE_TO_ALL columns in step. No state is kept between calls, and most
 * methods log exceptions and return empty or default results.
 */
package com.zoho.za.ueba.client.api.reports.customreports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; every member is called without an instance and shares
 * nothing but the database, the CollectionManager singleton and the caller's session or request.
 */
public class CustomReportsUtil {

    /**
     * Describes the eight columns of the custom-report list table in display order. Three columns
     * share the alias UNIQUE_ID, and getTableDataList tells them apart only by their order value:
     * 1 is the action icons, 3 is the show/hide checkbox and 8 is the shared-to link. Renumbering
     * these entries changes which widget each cell renders. Arguments to getColumnObject are
     * positional: order, alias, label, sortable, searchable, table alias, parseType, visible,
     * isData, isCheckBox, then the shared sortColumn, searchData and tooltip text.
     */
    public static JSONArray getTableColumnList(String sortColumn, JSONObject searchData, ADSResourceBundle rb) {
        JSONArray columnList = new JSONArray();
        // order, column, displayname, sortenabled, searchenabled, tablealias, parseType, visible, isData
        columnList.put(getColumnObject(1, "UNIQUE_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.actions"), false, false, "", 0, true, true, false, sortColumn, searchData, ""));
        // Only REPORT_NAME and DESCRIPTION are searchable, and no column here is sortable. Their
        // search values become criteria on UEBACustomReports columns of the same name in
        // getTableDataList.
        columnList.put(getColumnObject(2, "REPORT_NAME", rb.getString("ueba.common.report_name"), false, true, "", 0, true, true, false, sortColumn, searchData, ""));
        columnList.put(getColumnObject(3, "UNIQUE_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.showhide"), false, false, "", 0, true, true, false, sortColumn, searchData, rb.getString("ueba.reports.custom_report.toggle_visiblity_tooltip")));
        columnList.put(getColumnObject(4, "DESCRIPTION", rb.getString("ueba.UEBAColumnConfiguration.displayname.description"), false, true, "", 0, true, true, false, sortColumn, searchData, ""));
        // parseType 4 makes parseValue resolve a report id into its group's report label.
        // getTableDataList feeds this column REPORT_SOURCE_ID rather than a GROUP_NAME field, so
        // the group shown is that of the source report.
        columnList.put(getColumnObject(5, "GROUP_NAME", rb.getString("ueba.UEBAColumnConfiguration.displayname.group_name"), false, false, "", 4, true, true, false, sortColumn, searchData, ""));
        // parseType 3 makes parseValue look up the source report's name by id and localize it
        // through the bundle.
        columnList.put(getColumnObject(6, "REPORT_SOURCE_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.anomaly_based_on"), false, false, "", 3, true, true, false, sortColumn, searchData, ""));
        // The stored id is never shown for this column; getTableDataList turns any UEBA_REPORT_ID
        // column into a "view" link that is greyed out when the report is disabled.
        columnList.put(getColumnObject(7, "UEBA_REPORT_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.view_reports"), false, false, "", 0, true, true, false, sortColumn, searchData, ""));
        columnList.put(getColumnObject(8, "UNIQUE_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.shared_to"), false, false, "", 0, true, true, false, sortColumn, searchData, ""));
        return columnList;
    }

    /**
     * Describes the three-column selection table used to pick an enabled built-in report. The
     * first entry is the checkbox column, with an empty alias. The other two are sortable and
     * searchable, which matches the only two sort branches and the two search tables handled in
     * getSubCategDataList.
     */
    public static JSONArray getSubCategColumnList(String sortColumn, JSONObject searchData, ADSResourceBundle rb) {
        JSONArray columnList = new JSONArray();
        // order, column, displayname, sortenabled, searchenabled, tablealias, parseType, visible, isData
        columnList.put(getColumnObject(1, "", rb.getString(""), false, false, "", 0, true, true, true, sortColumn, searchData, ""));
        columnList.put(getColumnObject(2, "UEBA_REPORT_NAME", rb.getString("ueba.common.report_name"), true, true, "", 0, true, true, false, sortColumn, searchData, ""));
        columnList.put(getColumnObject(3, "GROUP_NAME", rb.getString("ueba.column_disply_name.group_name"), true, true, "", 0, true, true, false, sortColumn, searchData, ""));
        return columnList;
    }

    /**
     * Packs one column descriptor into JSON. searchValue is read from searchData under the column
     * alias, and optString yields an empty string when that key is absent. isSortedColumn is added
     * only when sortColumn equals the alias ignoring case, so every column sharing that alias gets
     * the flag. Any JSON exception is logged, and the partly filled object is returned as is.
     */
    private static JSONObject getColumnObject(int order, String columnalias, String displayname, boolean sortEnabled, boolean searchenabled, String tablealias, int parseType, boolean visible, boolean isData, boolean isCheckBox, String sortColumn, JSONObject searchData, String tooltipText) {
        JSONObject column = new JSONObject();
        try {
            String searchValue = searchData.optString(columnalias);
            column.put("order", order);
            column.put("columnalias", columnalias);
            column.put("displayname", displayname);
            column.put("sortenabled", sortEnabled);
            column.put("searchenabled", searchenabled);
            column.put("tablealias", tablealias);
            column.put("parseType", parseType);
            column.put("visible", visible);
            column.put("isData", isData);
            column.put("isCheckBox", isCheckBox);
            column.put("searchValue", searchValue);

            if (tooltipText != "") {
                column.put("tooltipText", tooltipText);
            }
            if (sortColumn.equalsIgnoreCase(columnalias)) {
                column.put("isSortedColumn", true);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return column;
    }

    /**
     * Returns one page of enabled built-in reports that the logged-in user is mapped to, as
     * {tableDataListArray, totalCount}. Steps run in a fixed order: search criteria are built from
     * searchData, fixed filters are added, the total is counted over all matches, then sort and
     * range are applied and the page is fetched through the custom view manager. Each row becomes
     * a checkbox cell, a localized report name and a group name. On any exception the returned
     * object may lack both keys.
     */
    public static JSONObject getSubCategDataList(JSONArray tableColumnListArray, String sortColumn, Boolean isAscending, JSONObject searchData, JSONObject tabInputParams, Set<Long> reportSet, ADSResourceBundle rb, String languageSuffix) {
        JSONObject tableData = new JSONObject();
        JSONArray tableDataListArray = new JSONArray();
        try {
            Iterator iter;
            Criteria searchCriteria = null;
            // Each non-empty search value becomes one criterion, and all of them are ANDed
            // together; searchCriteria stays null when every value is empty. UEBA_REPORT_NAME is
            // searched on UEBAReports and any other key on SubCategoryGroup. languageSuffix is
            // appended to the column name, so the search reads the locale-specific column rather
            // than the base one.
            if (searchData != null) {
                for (iter = searchData.keys(); iter.hasNext();) {
                    String searchKey = iter.next().toString();
                    Object searchValue = searchData.get(searchKey);
                    Criteria criteria = null;
                    if (!searchValue.toString().equalsIgnoreCase("")) {
                        if (searchKey.equalsIgnoreCase("UEBA_REPORT_NAME")) {
                            criteria = new Criteria(Column.getColumn("UEBAReports", searchKey + languageSuffix), searchValue, 12, false);
                        } else {
                            criteria = new Criteria(Column.getColumn("SubCategoryGroup", searchKey + languageSuffix), searchValue, 12, false);
                        }
                    }
                    if (criteria != null) {
                        if (searchCriteria == null) {
                            searchCriteria = criteria;
                        } else {
                            searchCriteria = searchCriteria.and(criteria);
                        }
                    }
                }
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
            Criteria crit = null;
            // The category filter is applied only when selectedCategID is present. Otherwise crit
            // is still null when it reaches DBUtil.combineCriteria together with the
            // report-enabled condition.
            if (tabInputParams.has("selectedCategID")) {
                crit = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), tabInputParams.get("selectedCategID"), 0);
            }
            crit = DBUtil.combineCriteria(crit, new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, 0));
            // A report is listed only when the report and its group both have REPORT_ENABLED true.
            crit = crit.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, 0));
            // This condition restricts rows to reports mapped to the current user in
            // UserUEBAReports. It needs an authenticated credential, and any failure there is only
            // logged by the outer catch.
            crit = crit.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 0));
            query.setCriteria(crit.and(searchCriteria));

            // These joins link the report's REPORT_CATEGORY_ID to the group's GROUP_ID and the
            // report to its user mappings by UEBA_REPORT_ID. The group and user-mapping criteria
            // above depend on these joins being present.
            Join subJoin = new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, 2);
            query.addJoin(subJoin);
            query.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));

            // The total is taken before sort and range are added, so it counts every matching
            // report rather than the current page; the pager relies on this.
            long tableDataTotalCount = CommonUtil.getPersistenceLite().get(query).size("UEBAReports");
            // Only these two aliases sort the query. Any other sortColumn leaves the order to the
            // database.
            if (sortColumn.equalsIgnoreCase("UEBA_REPORT_NAME")) {
                query.addSortColumn(new SortColumn("UEBAReports", sortColumn, isAscending));
            } else if (sortColumn.equalsIgnoreCase("GROUP_NAME")) {
                query.addSortColumn(new SortColumn("SubCategoryGroup", sortColumn, isAscending));
            }
            // startValue is the first row index and rangeValue the page size. If either key is
            // missing, getInt throws and the outer catch returns an object without the table keys.
            query.setRange(new Range(tabInputParams.getInt("startValue"), tabInputParams.getInt("rangeValue")));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            // The model's columns follow the select-column order above: 0 is UEBA_REPORT_ID, 1 the
            // report-name key and 2 the group-name key.
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                Long subCategID = Long.parseLong(model.getValueAt(i, 0).toString());
                String widthStyle = "max-width:150px;";
                JSONObject columnValues = new JSONObject();
                columnValues.put("rowClass", "cur-pointer");
                columnValues.put("rowId", subCategID);
                JSONArray columnDataArray = new JSONArray();
                JSONObject columnDataObject = new JSONObject();
                columnDataObject.put("bgcolumn", false);
                columnDataObject.put("visible", true);

                columnDataObject.put("isCheckBox", true);
                // A previously chosen radio row is restored when selRadioRowID.rowId matches this
                // report's id. The int is widened to long for the comparison, and isChecked
                // carries the id itself.
                if (tabInputParams.has("selRadioRowID") && tabInputParams.getJSONObject("selRadioRowID").getInt("rowId") == subCategID) {
                    columnDataObject.put("isChecked", subCategID);
                }
                columnDataObject.put("widthstyle", "max-width:20px;");
                columnDataObject.put("columnValue", subCategID);
                columnDataArray.put(columnDataObject);

                String subCategName = model.getValueAt(i, 1).toString();
                columnDataObject = new JSONObject();
                columnDataObject.put("bgcolumn", false);
                columnDataObject.put("visible", true);
                // UEBA_REPORT_NAME holds a resource key, so the shown text and its tooltip are
                // both its localized value.
                columnDataObject.put("columnValue", rb.getString(subCategName));
                columnDataObject.put("isData", true);
                columnDataObject.put("widthstyle", widthStyle);
                columnDataObject.put("colClass", "text-wrap");
                columnDataObject.put("colTitle", rb.getString(subCategName));
                columnDataArray.put(columnDataObject);

                String subCategGroupName = model.getValueAt(i, 2).toString();
                columnDataObject = new JSONObject();
                columnDataObject.put("bgcolumn", false);
                columnDataObject.put("visible", true);
                String groupName = subCategGroupName;
                // Group names that start with "ueba.subcategory_group" are resource keys, and
                // ".group_name" is appended to find their label. For example,
                // "ueba.subcategory_group.my_reports" is looked up as
                // "ueba.subcategory_group.my_reports.group_name". Names without that prefix, such
                // as groups added through addGroupName, are shown verbatim.
                if (groupName.startsWith("ueba.subcategory_group")) {
                    groupName = rb.getString(subCategGroupName + ".group_name");
                }
                columnDataObject.put("columnValue", groupName);
                columnDataObject.put("isData", true);
                columnDataObject.put("widthstyle", widthStyle);
                columnDataObject.put("colClass", "text-wrap");

                columnDataObject.put("colTitle", groupName);
                columnDataArray.put(columnDataObject);
                columnValues.put("columnValues", columnDataArray);
                tableDataListArray.put(columnValues);

            }
            tableData.put("tableDataListArray", tableDataListArray);
            tableData.put("totalCount", tableDataTotalCount);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }
    
    /**
     * Answers whether the edit actions should be greyed out for a report: administrators get false
     * at once. Other users get false only when UEBACustomReports has a row with this
     * UEBA_REPORT_ID and the current user as CREATED_USER_ID; an empty result gives true. If
     * anything throws, the initial true is returned, so errors leave editing disabled.
     * checkIfCustomReportEditable computes the inverse for an explicit user.
     */
    public static Boolean disableEditOption(long customReportId) {
        Boolean disableEditOption = true;
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            if(UEBATechnicianHandler.isAdministrator()) {
                return false;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"), customReportId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBACustomReports", "CREATED_USER_ID"),userId,0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("UEBACustomReports","*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return disableEditOption;
    }

    /**
     * Returns one page of custom reports whose UEBA_REPORT_ID is in reportSet, as
     * {tableDataListArray, totalCount}. For each row it makes four further lookups: the UEBA
     * report id, its enabled status, the edit permission and the share count. It then emits one
     * cell per descriptor in tableColumnListArray, so the cell order always follows the descriptor
     * order from getTableColumnList.
     */
    public static JSONObject getTableDataList(JSONArray tableColumnListArray, String sortColumn, Boolean isAscending, JSONObject searchData, JSONObject tabInputParams, Set<Long> reportSet, ADSResourceBundle rb) {
        JSONObject tableData = new JSONObject();
        JSONArray tableDataListArray = new JSONArray();
        try {
            Iterator iter;
            Criteria searchCriteria = null;
            if (searchData != null) {
                for (iter = searchData.keys(); iter.hasNext();) {
                    String searchKey = iter.next().toString();
                    Object searchValue = searchData.get(searchKey);
                    Criteria criteria = null;
                    if (!searchValue.toString().equalsIgnoreCase("")) {
                        // Search keys are used directly as UEBACustomReports column names, with no
                        // language suffix, so the descriptor aliases must be real column names.
                        criteria = new Criteria(Column.getColumn("UEBACustomReports", searchKey), searchValue, 12, false);
                    }
                    if (criteria != null) {
                        if (searchCriteria == null) {
                            searchCriteria = criteria;
                        } else {
                            searchCriteria = searchCriteria.and(criteria);
                        }
                    }
                }
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACustomReports", "*"));
            // sortColumn is used unchanged as a UEBACustomReports column, and no alias check is
            // made here.
            selectQuery.addSortColumn(new SortColumn("UEBACustomReports", sortColumn, isAscending));
            // This limits rows to the UEBA_REPORT_ID values in reportSet, which is then ANDed with
            // any search criteria.
            Criteria reportCriteria = new Criteria(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"), reportSet.toArray(), 8);
            Criteria criteria = DBUtil.combineCriteria(searchCriteria, reportCriteria);
            selectQuery.setCriteria(criteria);

            // The total is counted before the range is set, so it covers every matching report. A
            // size of -1 is turned into 0 below so the client never sees a negative total.
            long tableDataTotalCount = CommonUtil.getPersistenceLite().get(selectQuery).size("UEBACustomReports");
            selectQuery.setRange(new Range(tabInputParams.getInt("startValue"), tabInputParams.getInt("rangeValue")));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            if (tableDataTotalCount == -1) {
                tableDataTotalCount = 0;
            }
            if (!dataObject.isEmpty()) {

                for (Iterator iterator = dataObject.getRows("UEBACustomReports"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    JSONObject columnValues = new JSONObject();
                    columnValues.put("rowClass", "cur-pointer");
                    // rowId is the UNIQUE_ID of the custom report, not its UEBA_REPORT_ID. Row
                    // actions on the client therefore send UNIQUE_ID back, and the share and
                    // settings methods below key on it.
                    columnValues.put("rowId", row.get("UNIQUE_ID"));

                    JSONArray columnDataArray = new JSONArray();
                    // UNIQUE_ID is mapped back to UEBA_REPORT_ID, giving -1 when no row is found,
                    // because status and edit permission are stored per UEBA report.
                    Long uebaReportId = getReportIdForCustomReport(Long.parseLong(row.get("UNIQUE_ID").toString()));
                    boolean status = ReportUtil.checkUEBAReportStatus(uebaReportId);
                    Boolean disableEditOption = disableEditOption(uebaReportId);
                    // The share count is kept as a string so it can be replaced with "---" when
                    // editing is disabled.
                    String count = String.valueOf(countOfShareTechnicians(Long.parseLong(row.get("UNIQUE_ID").toString())));

                    for (int i = 0, size = tableColumnListArray.length(); i < size; i++) {
                        JSONObject obj = tableColumnListArray.getJSONObject(i);
                        // ANAMOLY_TYPE is read only for parseType 2, where it selects between the
                        // minute-scale and hour-scale frequency labels in parseValue. Every other
                        // type passes -1.
                        int parseType = obj.getInt("parseType");
                        int reportType = -1;
                        if (parseType == 2) {
                            reportType = Integer.parseInt(row.get("ANAMOLY_TYPE").toString());
                        }

                        String columnValue;
                        // The GROUP_NAME column is filled from REPORT_SOURCE_ID, which parseValue
                        // case 4 turns into the source report's group label.
                        if (obj.getString("columnalias").equalsIgnoreCase("GROUP_NAME")) {
                            columnValue = parseValue(parseType, row.get("REPORT_SOURCE_ID"), reportType, rb);
                        } else {
                            columnValue = parseValue(parseType, row.get(obj.getString("columnalias")), reportType, rb);
                        }

                        boolean isData = true;
                        String widthStyle = "max-width:300px;";
                        JSONObject columnDataObject = new JSONObject();
                        columnDataObject.put("bgcolumn", false);
                        columnDataObject.put("visible", true);
                        // UNIQUE_ID columns are action widgets, not data. When editing is disabled
                        // the cell gets disableDiv and count becomes "---". Because count is
                        // shared by all cells of the row and order 1 comes before order 8, the
                        // later shared-to link shows "---" rather than the number.
                        if (obj.getString("columnalias").equalsIgnoreCase("UNIQUE_ID")) {
                            isData = false;
                            if (disableEditOption) {
                                columnDataObject.put("class", "disableDiv");
                                count = "---";
                            }
                            int orderval = obj.optInt("order");
                            // Order 8 becomes the shared-to link: its text is the technician count
                            // and clicking it calls showShareTechnicians.
                            if (orderval == 8) {
                                columnDataObject.put("actionName", "showShareTechnicians");
                                columnDataObject.put("linkText", count);
                                columnDataObject.put("isLink", true);
                                columnDataObject.put("columnValue", "");
                                columnDataObject.put("isData", false);
                            } else if (orderval == 3) {
                                widthStyle = "min-width:100px;";
                                columnDataObject.put("isActions", true);
                                columnDataObject.put("bgcolumn", false);
                                columnDataObject.put("visible", true);

                                columnDataObject.put("isActions", true);
                                columnDataObject.put("checkBoxAction", true);
                                columnDataObject.put("checkBoxActionMethod", "confirmAction");
                                columnDataObject.put("isPreChecked", status);
                                columnDataObject.put("widthstyle", "max-width:20px;");
                            } else {
                                widthStyle = "min-width:75px;";
                                columnDataObject.put("isActions", true);
                                columnDataObject.put("modifyAction", true);
                                columnDataObject.put("modifyActionMethod", "showEditReport");
                                columnDataObject.put("modifyActionTooltip", rb.getString("ueba.custom_reports.edit_report"));
                                columnDataObject.put("deleteAction", true);
                                columnDataObject.put("deleteActionMethod", "confirmAction");
                                columnDataObject.put("deleteActionTooltip", rb.getString("ueba.custom_reports.delete_report"));
                                columnDataObject.put("reportShareAction", true);
                                columnDataObject.put("reportShareActionMethod", "shareAction");
                                columnDataObject.put("reportShareActionTooltip", rb.getString("ueba.custom_reports.shareReport"));
                            }
                        }

                        // The view link is greyed out with disableDiv when the report is disabled,
                        // so disabled reports cannot be opened from the list.
                        if (obj.getString("columnalias").equalsIgnoreCase("UEBA_REPORT_ID")) {
                            columnDataObject.put("actionName", "viewReports");
                            columnDataObject.put("linkText", rb.getString("ueba.reports.view"));
                            columnDataObject.put("isLink", true);
                            columnDataObject.put("columnValue", "");
                            columnDataObject.put("isData", false);
                            if (!status) {
                                columnDataObject.put("colClass", "disableDiv");
                            }
                        } else {
                            columnDataObject.put("columnValue", columnValue);
                            columnDataObject.put("isData", isData);
                            columnDataObject.put("widthstyle", widthStyle);
                            columnDataObject.put("colClass", "text-wrap");
                            columnDataObject.put("colTitle", columnValue);
                        }
                        // Every cell is marked for HTML escaping and carries its alias, so the
                        // client can match cells to header descriptors.
                        columnDataObject.put("escapehtml", true);
                        columnDataObject.put("columnalias", obj.getString("columnalias"));
                        columnDataArray.put(columnDataObject);
                    }
                    columnValues.put("columnValues", columnDataArray);
                    tableDataListArray.put(columnValues);
                }
            }
            tableData.put("tableDataListArray", tableDataListArray);
            tableData.put("totalCount", tableDataTotalCount);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Turns a stored value into display text according to parseType. A null value forces the
     * default branch and yields "-". Type 0 gives the plain text, also "-" when empty. Type 1
     * gives the report-kind label, type 2 the schedule label chosen by reportType, type 3 a report
     * name by id and type 4 a group report label by id. Types 3 and 4 cast the value to Long, so
     * other value classes throw to the caller's catch.
     */
    private static String parseValue(int parseType, Object columnValue, int reportType, ADSResourceBundle rb) {
        if (columnValue == null) {
            parseType = -1;
        }
        String processedValue;
        switch (parseType) {
            case 0:
                processedValue = String.valueOf(columnValue);
                if (processedValue.isEmpty()) {
                    processedValue = "-";
                }
                break;
            case 1:
                // The numbering here matches getReportTypes and createBaseModel: 1 is time, 2 is
                // count and anything else is pattern.
                int type = Integer.parseInt(columnValue.toString());
                switch (type) {
                    case 1: {
                        processedValue = rb.getString("ueba.custom_reports.time");
                        break;
                    }
                    case 2: {
                        processedValue = rb.getString("ueba.custom_reports.count");
                        break;
                    }
                    default: {
                        processedValue = rb.getString("ueba.custom_reports.pattern");
                        break;
                    }
                }
                break;
            case 2:
                int frequency = Integer.parseInt(columnValue.toString());
                // Report type 1 uses a minute-scale table, and other types use an hour-scale
                // table. For example, frequency 2 reads "every 30 minutes" when reportType is 1,
                // but "every 6 hours" otherwise. Values outside 1 to 4 show "-".
                if (reportType == 1) {
                    switch (frequency) {
                        case 1: {
                            processedValue = rb.getString("ueba.common.calendar.every_15_minutes");
                            break;
                        }
                        case 2: {
                            processedValue = rb.getString("ueba.common.calendar.every_30_minutes");
                            break;
                        }
                        case 3: {
                            processedValue = rb.getString("ueba.common.calendar.every_hour");
                            break;
                        }
                        case 4: {
                            processedValue = rb.getString("ueba.common.calendar.every_2_hours");
                            break;
                        }
                        default: {
                            processedValue = "-";
                            break;
                        }
                    }
                } else {
                    switch (frequency) {
                        case 1: {
                            processedValue = rb.getString("ueba.common.calendar.every_hour");
                            break;
                        }
                        case 2: {
                            processedValue = rb.getString("ueba.common.calendar.every_6_hours");
                            break;
                        }
                        case 3: {
                            processedValue = rb.getString("ueba.common.calendar.every_12_hours");
                            break;
                        }
                        case 4: {
                            processedValue = rb.getString("ueba.common.calendar.every_24_hours");
                            break;
                        }
                        default: {
                            processedValue = "-";
                            break;
                        }
                    }
                }
                break;
            case 3:
                processedValue = rb.getString(ReportUtil.getReportNameFromId((Long) columnValue));
                break;
            case 4:
                // The report id is first turned into its group id, and the group's
                // ".group_report_name" label is then looked up. Plain group names are shown
                // verbatim.
                processedValue = getGroupReportNameFromID(ReportUtil.getGroupIdFromReportId((Long) columnValue), rb);
                break;
            default: {
                processedValue = "-";
                break;
            }
        }
        return processedValue;
    }

    /**
     * Grants a new report to every user returned by getAdminUserList, adding the given user only
     * when their role name is not "admin", ignoring case. All rows are written through
     * mapReportsToUsers.
     */
    public static void userReportMapping(Long reportId, Long userId) {
        try {
            ArrayList<Long> reportList = new ArrayList<>();
            reportList.add(reportId);
            String role = GeneralUtil.getRoleName(userId);
            ArrayList<Long> usersList = getAdminUserList();
            if (!role.equalsIgnoreCase("admin")) {
                usersList.add(userId);
            }
            mapReportsToUsers(reportList, usersList);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * For each report, one DataObject holding a UserUEBAReports row per user is built and added in
     * a single call. The try block surrounds the whole loop, so an exception on one report stops
     * the reports after it, while those already added stay.
     */
    public static void mapReportsToUsers(ArrayList<Long> reportList, ArrayList usersList) {
        try {
            for (Long reportId : reportList) {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                for (Object userid : usersList) {
                    Row symParamRow = new Row("UserUEBAReports");
                    symParamRow.set("UEBA_REPORT_ID", reportId);
                    symParamRow.set("USER_ID", userid);
                    dataObject.addRow(symParamRow);
                }
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Loads every UserUEBAReports row, deletes in memory those that match both the report list and
     * the user, then writes the change back through update.
     */
    public static void unmapReportsFromUsers(ArrayList<Long> reportList, Long userId) {
        try {
            Persistence per = CommonUtil.getPersistence();
            DataObject delrow = per.get("UserUEBAReports", (Criteria) null);
            Criteria reportCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportList.toArray(), 8);
            Criteria userCriteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, 0);
            delrow.deleteRows("UserUEBAReports", reportCriteria.and(userCriteria));
            per.update(delrow);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Collects the USER_ID of each delegated-role row whose ROLE_ID is 1, joined to ADSRoles.
     * USER_ID values are cast to Long, and any failure leaves the list partly filled.
     */
    public static ArrayList<Long> getAdminUserList() {
        ArrayList<Long> userList = new ArrayList<>();
        try {
            Table roleMapTable = Table.getTable("ADSTechnicianDelegatedRoles");
            SelectQuery query = new SelectQueryImpl(roleMapTable);
            query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            query.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), Column.getColumn("ADSRoles", "ROLE_ID"), 0);
            Join join = new Join("ADSTechnicianDelegatedRoles", "ADSRoles", criteria, 2);
            query.addJoin(join);
            Criteria adminCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), 1L, 0);
            query.setCriteria(adminCriteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            Iterator<?> userRows = dobj.getRows("ADSTechnicianDelegatedRoles");
            while (userRows.hasNext()) {
                Row r = (Row) userRows.next();
                userList.add((Long) r.get("USER_ID"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return userList;
    }

    /**
     * Returns the display name of a group: localized through the ".group_name" key for built-in
     * prefixed names, verbatim otherwise, and "" when the group id is not found.
     */
    static String getgroupNameFromID(Long groupId, ADSResourceBundle rb) {
        String groupName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!dobj.isEmpty()) {
                groupName = dobj.getFirstValue("SubCategoryGroup", "GROUP_NAME").toString();
                if (groupName.startsWith("ueba.subcategory_group")) {
                    groupName = rb.getString(dobj.getFirstValue("SubCategoryGroup", "GROUP_NAME") + ".group_name");
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupName;
    }

    /**
     * Same lookup as getgroupNameFromID, but built-in names use the ".group_report_name" key, the
     * label wanted when a group is shown as a report.
     */
    static String getGroupReportNameFromID(Long groupId, ADSResourceBundle rb) {
        String groupName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!dobj.isEmpty()) {
                groupName = dobj.getFirstValue("SubCategoryGroup", "GROUP_NAME").toString();
                if (groupName.startsWith("ueba.subcategory_group")) {
                    groupName = rb.getString(dobj.getFirstValue("SubCategoryGroup", "GROUP_NAME") + ".group_report_name");
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupName;
    }

    /**
     * Copies the SUB_CATEGORIES and FILTER JSON text of the report's first view-details row into
     * viewData as arrays. When no row exists, viewData is left unchanged, and a later
     * getBaseModelData call on it fails at subCategoryList and is only logged.
     */
    public static void getCustomReportViewDetails(Long reportId, JSONObject viewData) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReportViewDetails", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACustomReportViewDetails", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("UEBACustomReportViewDetails");
                JSONArray subCategoryList = new JSONArray(row.get("SUB_CATEGORIES").toString());
                JSONArray filterList = new JSONArray(row.get("FILTER").toString());
                viewData.put("subCategoryList", subCategoryList);
                viewData.put("filterList", filterList);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Rebuilds the editor state of a saved report, one view object per CV id. Each object combines
     * ReportUtil's view details, the report's subcategories and filters, reportID, and the anomaly
     * settings recovered from its base models. getCustomReportViewDetails must run before
     * getBaseModelData because it supplies subCategoryList. params must already hold
     * selectedReportID for pattern views, and the result is stored under params.viewsSelected.
     */
    public static void getCustomReportBaseModelData(JSONArray cvArray, JSONObject params, Long reportID, ADSResourceBundle rb) {
        JSONArray viewsSelected = new JSONArray();
        try {
            for (int i = 0; i < cvArray.length(); i++) {
                Long cvId = cvArray.getLong(i);
                JSONObject viewData = ReportUtil.getViewDetailsFromCVID(cvId, rb);
                getCustomReportViewDetails(reportID, viewData);
                viewData.put("reportID", reportID);
                JSONArray baseModelArray = getBaseModelsFromCV(cvId);
                getBaseModelData(baseModelArray, viewData, params, rb);
                viewsSelected.put(viewData);
            }
            params.put("viewsSelected", viewsSelected);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reverses createBaseModel for one view. Models are looked up only for the first subcategory,
     * because createBaseModel gives every subcategory the same algorithm, encoding, priority and
     * features. The first matching model fixes anomalyType and seasonality. Algorithm 2 with
     * encoding 0 gives type 2 (pattern); algorithm 1 with encoding 1 gives type 0; anything else
     * gives type 1, with seasonality when the algorithm is 3. columnList gets one entry per model.
     */
    public static void getBaseModelData(JSONArray baseModelArray, JSONObject viewData, JSONObject params, ADSResourceBundle rb) {
        try {
            int frequency = 0;
            JSONArray columnList = new JSONArray();
            JSONArray subCategoryList = viewData.getJSONArray("subCategoryList");
            Long reportID = Long.valueOf(viewData.getLong("reportID"));
            Long subCategoryId = Long.parseLong(subCategoryList.get(0).toString());
            for (int i = 0; i < baseModelArray.length(); i++) {
                int baseModelId = baseModelArray.getInt(i);
                Criteria idCriteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelId, 0);
                Criteria subCategoryCriteria = new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), subCategoryId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ModelTable", idCriteria.and(subCategoryCriteria));
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ModelTable");
                    // Frequency ends as the PRIORITY_ID of the last matching model. It is stored
                    // one lower than in the table to match the +1 in createBaseModel; for example,
                    // PRIORITY_ID 3 becomes 2, and pattern models with priority 0 give -1.
                    frequency = Integer.parseInt(row.get("PRIORITY_ID").toString());
                    if (Integer.parseInt(row.get("ALGORITHM_ID").toString()) == 2 && Integer.parseInt(row.get("ENCODING_SCHEME_ID").toString()) == 0) {
                        if (!viewData.has("anomalyType")) {
                            viewData.put("seasonality", false);
                            viewData.put("anomalyType", 2);
                        }
                        // A pattern model's FEATURE_LIST is a comma-separated list of column
                        // names, the same form createBaseModel writes. Each name is turned into
                        // {value, id} for the source report, and an unknown name yields an empty
                        // object.
                        String featureList = row.get("FEATURE_LIST").toString();
                        String[] columns = featureList.split(",");
                        List<String> columnsArray = new ArrayList<>(Arrays.asList(columns));
                        JSONArray pattern = new JSONArray();
                        for (String columnName : columnsArray) {
                            JSONObject columDetails = CustomReportsUtil.getColumnDisplayFromColumnName(params.getLong("selectedReportID"), columnName, rb);
                            pattern.put(columDetails);
                        }
                        JSONObject patternObject = new JSONObject();
                        // The pattern id counts up from 1 across this view's patterns.
                        // columnListLength is the last index, and marginTop is set for every model
                        // after the first, based on the model index rather than the pattern index.
                        patternObject.put("id", columnList.length() + 1);
                        patternObject.put("columnList", pattern);
                        patternObject.put("columnListLength", pattern.length() - 1);
                        if (i != 0) {
                            patternObject.put("marginTop", true);
                        }
                        columnList.put(patternObject);
                    } else {
                        if (!viewData.has("anomalyType")) {
                            viewData.put("seasonality", false);
                            if (Integer.parseInt(row.get("ALGORITHM_ID").toString()) == 1 && Integer.parseInt(row.get("ENCODING_SCHEME_ID").toString()) == 1) {
                                viewData.put("anomalyType", 0);
                            } else {
                                if (Integer.parseInt(row.get("ALGORITHM_ID").toString()) == 3) {
                                    viewData.put("seasonality", true);
                                }
                                viewData.put("anomalyType", 1);
                            }
                        }
                        String feature = row.get("FEATURE_LIST").toString();
                        // A non-pattern model has a single feature column. USERNAME or cs_username
                        // maps to 1 (users) and any other name to 2 (hosts), the codes
                        // createBaseModel and updateCVCriteriaType read back.
                        if (feature.equalsIgnoreCase("USERNAME")
                                || feature.equalsIgnoreCase("cs_username")) {
                            columnList.put(1);
                        } else {
                            columnList.put(2);
                        }
                    }
                }
            }
            viewData.put("columnList", columnList);
            viewData.put("frequency", frequency - 1);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Resolves a column name within a report to {value: localized display name, id: COLUMN_ID} by
     * joining the report's column rows to UEBAColumns. It returns an empty object when the report
     * has no such column. getColumnNameFromDisplayName performs the reverse lookup.
     */
    public static JSONObject getColumnDisplayFromColumnName(Long reportID, String columnName, ADSResourceBundle rb) {
        JSONObject columnData = new JSONObject();
        try {
            Table table = Table.getTable("UEBAReportColumnsReRev");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), Column.getColumn("UEBAColumns", "COLUMN_ID"), 0);
            Join join = new Join("UEBAReportColumnsReRev", "UEBAColumns", criteria, 2);
            query.addJoin(join);
            Criteria idCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportID, 0);
            Criteria displayCriteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_NAME"), columnName, 0);
            query.setCriteria(idCriteria.and(displayCriteria));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("UEBAColumns");
                String value = rb.getString(row.get("COLUMN_DISPLAY_NAME").toString());
                Long id = Long.parseLong(row.get("COLUMN_ID").toString());
                columnData.put("value", value);
                columnData.put("id", id);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnData;
    }

    /**
     * Returns the BASE_MODEL_ID values linked to a CV as ints, parsed from their string form. The
     * array is empty when none exist or a lookup fails.
     */
    public static JSONArray getBaseModelsFromCV(Long cvId) {
        JSONArray baseModelArray = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), cvId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", criteria);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBACVBaseModelMapping"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    int baseModelId = Integer.parseInt(row.get("BASE_MODEL_ID").toString());
                    baseModelArray.put(baseModelId);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return baseModelArray;
    }

    /**
     * Copies name, description and source report id of the custom report with this UNIQUE_ID into
     * params. The source id lands under selectedReportID, the key later read by getBaseModelData
     * and createBaseModel. params is left unchanged when no row matches.
     */
    public static void getCustomReportSettingsData(Long uniqueId, JSONObject params) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), uniqueId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACustomReports", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("UEBACustomReports");
                String reportName = row.get("REPORT_NAME").toString();
                String description = row.get("DESCRIPTION").toString();
                Long selectedReportID = Long.parseLong(row.get("REPORT_SOURCE_ID").toString());
                params.put("reportName", reportName);
                params.put("description", description);
                params.put("selectedReportID", selectedReportID);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the CV_ID values configured for a report as a set. updateCustomReportCVs uses this
     * set as the list of views to keep or delete.
     */
    public static Set<Long> getCustomReportViews(Long reportId) {
        Set<Long> viewSet = new HashSet<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBACVConfig"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long viewId = Long.parseLong(row.get("CV_ID").toString());
                    viewSet.add(viewId);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return viewSet;
    }

    /**
     * Loads all UEBAReports rows, deletes the matching one in memory and persists the change
     * before touching the session. If the session's REPORT_MODEL_ID equals the deleted id,
     * ReportUtil.updateReportIds refreshes it into retObject. A missing session attribute makes
     * toString throw after the delete has already been saved, and that exception is only logged.
     */
    public static void deleteReport(HttpServletRequest request, Long reportId, JSONObject retObject) {
        try {
            DataObject delrow = CommonUtil.getPersistence().get("UEBAReports", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            delrow.deleteRows("UEBAReports", criteria);
            CommonUtil.getPersistence().update(delrow);
            HttpSession session = request.getSession();
            long id = Long.parseLong(session.getAttribute("REPORT_MODEL_ID").toString());
            if (id == reportId) {
                ReportUtil.updateReportIds(request, retObject);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * IS_ENABLED and REPORT_ENABLED are always written together. Any action other than "DISABLE",
     * ignoring case, enables the report. A success audit entry follows the update. On any
     * exception the method returns false and records a failed audit; reportName is still "" if the
     * failure came before the name lookup.
     */
    public static boolean enableDisableReport(HttpServletRequest request, Long reportId, String action) {
        boolean status = true;
        String reportName = "";
        try {
            Criteria updateCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            UpdateQuery upquery = new UpdateQueryImpl("UEBAReports");
            if (action.equalsIgnoreCase("DISABLE")) {
                upquery.setUpdateColumn("IS_ENABLED", false);
                upquery.setUpdateColumn("REPORT_ENABLED", false);
            } else {
                upquery.setUpdateColumn("IS_ENABLED", true);
                upquery.setUpdateColumn("REPORT_ENABLED", true);
            }
            upquery.setCriteria(updateCriteria);
            CommonUtil.getPersistence().update(upquery);
            reportName = ReportUtil.getReportNameFromId(reportId);
            if (action.equalsIgnoreCase("DISABLE")) {
                TechnicianAudit.recordTechnicianAudit(request,
                        TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.DISABLE_CUSTOM_REPORT,
                        TechnicianAudit.TechinicianAuditStatus.SUCCESS,
                        "ueba.techAudit.details.custom_reports_disabled_succesful",
                        reportName
                );
            } else {
                TechnicianAudit.recordTechnicianAudit(request,
                        TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.ENABLE_CUSTOM_REPORT,
                        TechnicianAudit.TechinicianAuditStatus.SUCCESS,
                        "ueba.techAudit.details.custom_reports_enabled_succesful",
                        reportName
                );
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            status = false;
            if (action.equalsIgnoreCase("DISABLE")) {
                TechnicianAudit.recordTechnicianAudit(request,
                        TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.DISABLE_CUSTOM_REPORT,
                        TechnicianAudit.TechinicianAuditStatus.FAILED,
                        "ueba.techAudit.details.custom_reports_disable_failed",
                        reportName
                );
            } else {
                TechnicianAudit.recordTechnicianAudit(request,
                        TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.ENABLE_CUSTOM_REPORT,
                        TechnicianAudit.TechinicianAuditStatus.FAILED,
                        "ueba.techAudit.details.custom_reports_enable_failed",
                        reportName
                );
            }
        }
        return status;
    }

    /**
     * Returns true for administrators. Other users get true only when a UEBACustomReports row has
     * both this report id and the user as CREATED_USER_ID, checked with a direct dataset whose
     * connection is closed in the finally block. Errors leave the result false.
     */
    public static boolean checkIfCustomReportEditable(long reportId, long userId) {
        Boolean isAccessible = false;
        try {
            if (UEBATechnicianHandler.isAdministrator()) {
                isAccessible = true;
            } else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
                Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "CREATED_USER_ID"), userId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"), reportId, 0));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("UEBACustomReports", "CREATED_USER_ID"));
                DataSet dataset = null;
                Connection connection = null;
                try {
                    connection = RelationalAPI.getInstance().getConnection();
                    dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                    if (dataset != null && dataset.next()) {
                        isAccessible = true;
                    }
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                } finally {
                    DBUtil.closeDataSetAndConnection(dataset, connection);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isAccessible;
    }

    /**
     * Overwrites name, description and source report of the custom report keyed by UEBA_REPORT_ID.
     * That key is parsed from its string form, so string and numeric JSON values both work. A
     * missing field throws before the update and is only logged.
     */
    public static void updateCustomReportData(JSONObject inputData) {
        try {
            Long reportId = Long.parseLong(inputData.get("UEBA_REPORT_ID").toString());
            Criteria updateCriteria = new Criteria(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"), reportId, 0);
            UpdateQuery upquery = new UpdateQueryImpl("UEBACustomReports");
            upquery.setUpdateColumn("REPORT_NAME", inputData.getString("reportName"));
            upquery.setUpdateColumn("DESCRIPTION", inputData.getString("description"));
            upquery.setUpdateColumn("REPORT_SOURCE_ID", inputData.getLong("selectedReportID"));
            upquery.setCriteria(updateCriteria);
            CommonUtil.getPersistence().update(upquery);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reports whether another UEBACustomReports row has exactly this REPORT_NAME. When reportId is
     * given, a second condition on UEBA_REPORT_ID is combined in, for the case of editing an
     * existing report. Errors return false.
     */
    public static boolean isDuplicateReport(String reportName, Long reportId) {
        boolean isDuplicateReport = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "REPORT_NAME"), reportName, 0);
            if (reportId != null) {
                criteria = DBUtil.combineCriteria(criteria,
                        new Criteria(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"), reportId, 1));
            }
            DataObject dataObject = CommonUtil.getPersistence().get("UEBACustomReports", criteria);
            if (!dataObject.isEmpty()) {
                isDuplicateReport = true;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isDuplicateReport;
    }

    /**
     * Creates one base model per subcategory and per columnList entry, and returns their ids. For
     * example, two subcategories and columnList [1, 2] give four models. The form's zero-based
     * values are shifted by one here. anomalyType 2 becomes report type 3 (pattern): algorithm 2,
     * encoding 0, priority 0. Type 2 uses algorithm 3 with encoding 0 when seasonal, otherwise
     * algorithm 1 with encoding 3. Type 1 keeps algorithm 1 and encoding 1.
     */
    public static JSONArray createBaseModel(JSONObject viewsData) {
        JSONArray baseModelArray = new JSONArray();
        try {
            JSONArray subCategoryArray = viewsData.getJSONArray("subCategoryList");
            JSONArray columnList = viewsData.getJSONArray("columnList");
            int reportType = viewsData.getInt("anomalyType") + 1;
            int frequency = viewsData.getInt("frequency") + 1;
            boolean seasonality = viewsData.getBoolean("seasonality");
            for (int i = 0; i < subCategoryArray.length(); i++) {
                JSONObject baseModelObject = new JSONObject();
                int subCategoryId = subCategoryArray.getInt(i);
                int algorithm = 1;
                int encodingScheme = 1;
                if (reportType == 3) {
                    algorithm = 2;
                    encodingScheme = 0;
                    frequency = 0;
                } else if (reportType == 2) {
                    if (seasonality) {
                        algorithm = 3;
                        encodingScheme = 0;
                    } else {
                        encodingScheme = 3;
                    }
                }
                // A single JSON object is reused for every model of a subcategory. Each key is
                // overwritten before every insert, so each call to addNewBaseModel sees the
                // current values.
                for (int j = 0; j < columnList.length(); j++) {
                    baseModelObject.put("SUB_CATEGORY_ID", subCategoryId);
                    baseModelObject.put("ALGORITHM_ID", algorithm);
                    baseModelObject.put("ENCODING_SCHEME_ID", encodingScheme);
                    baseModelObject.put("PRIORITY_ID", frequency);
                    if (reportType == 3) {
                        // For patterns, each columnList entry holds its own column list, whose ids
                        // are turned into names and joined with commas. Names a and b give "a,b",
                        // the format getBaseModelData splits again.
                        JSONArray pattern = columnList.getJSONObject(j).getJSONArray("columnList");
                        StringBuilder feature = new StringBuilder();
                        for (int k = 0; k < pattern.length(); k++) {
                            Long columnId = pattern.getJSONObject(k).getLong("id");
                            String columnName = ReportUtil.getColumnNameFromId(columnId);
                            if (feature.toString().equalsIgnoreCase("")) {
                                feature = new StringBuilder(columnName);
                            } else {
                                feature.append(",").append(columnName);
                            }
                        }
                        baseModelObject.put("FEATURE_LIST", feature.toString());
                    } else {
                        // Code 1 selects the user-name column of the source report, and any other
                        // code selects host name. When the report lacks a host-name column, the
                        // lookup returns "" and host IP is tried instead; the feature stays "" if
                        // that is also missing.
                        Long selectedReportID = viewsData.getLong("selectedReportID");
                        int value = Integer.parseInt(columnList.get(j).toString());
                        String columnName = "ueba.column_disply_name.host_name";
                        if (value == 1) {
                            columnName = "ueba.column_disply_name.user_name";
                        }
                        String feature = CustomReportsUtil.getColumnNameFromDisplayName(selectedReportID, columnName);
                        if (feature.equalsIgnoreCase("") && columnName.equalsIgnoreCase("ueba.column_disply_name.host_name")) {
                            columnName = "ueba.column_disply_name.host_ip";
                            feature = CustomReportsUtil.getColumnNameFromDisplayName(selectedReportID, columnName);
                        }
                        baseModelObject.put("FEATURE_LIST", feature);
                    }
                    // The model is inserted first to obtain its id, which is then returned and
                    // attached to the subcategory in the in-memory CollectionManager. An exception
                    // part way through leaves the earlier models created and returns only their
                    // ids.
                    int baseModelId = DBServerUtil.addNewBaseModel(baseModelObject);
                    baseModelArray.put(baseModelId);
                    CollectionManager.getInstance().getSubcategory(subCategoryId).addBaseModel(baseModelId);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return baseModelArray;
    }

    /**
     * Looks up the COLUMN_NAME whose display-name key matches within a report. It returns "" when
     * there is none, and createBaseModel relies on that empty result to fall back from host name
     * to host IP.
     */
    public static String getColumnNameFromDisplayName(Long reportID, String displayName) {
        String columnName = "";
        try {
            Table table = Table.getTable("UEBAReportColumnsReRev");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), Column.getColumn("UEBAColumns", "COLUMN_ID"), 0);
            Join join = new Join("UEBAReportColumnsReRev", "UEBAColumns", criteria, 2);
            query.addJoin(join);
            Criteria idCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportID, 0);
            Criteria displayCriteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"), displayName, 0);
            query.setCriteria(idCriteria.and(displayCriteria));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                columnName = dObj.getFirstValue("UEBAColumns", "COLUMN_NAME").toString();
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnName;
    }

    /**
     * viewsData arrives as URL-encoded JSON text and is decoded as UTF-8 before parsing. Every
     * view receives the shared subCategoryList and selectedReportID, which createBaseModel needs.
     * Then its models are created, a view row is inserted and the two are linked. The returned
     * array holds the new CV ids in input order.
     */
    public static JSONArray createCustomReportCVs(JSONObject inputJSONObject, long reportId) {
        JSONArray viewsArray = new JSONArray();
        try {
            JSONArray viewsData = new JSONArray(URLDecoder.decode(inputJSONObject.getString("viewsData"), "utf-8"));
            JSONArray subCategoryArray = inputJSONObject.getJSONArray("subCategoryList");
            Long selectedReportID = inputJSONObject.getLong("selectedReportID");
            for (int i = 0; i < viewsData.length(); i++) {
                JSONObject viewObject = viewsData.getJSONObject(i);
                viewObject.put("subCategoryList", subCategoryArray);
                viewObject.put("selectedReportID", selectedReportID);
                JSONArray baseModelArray = CustomReportsUtil.createBaseModel(viewObject);
                Long cvId = CustomReportsUtil.createUEBACV(reportId, viewObject);
                CustomReportsUtil.createCVBaseModelMapping(cvId, baseModelArray);
                viewsArray.put(cvId);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return viewsArray;
    }

    /**
     * Brings a report's views in line with the submitted list. A submitted view whose viewId is in
     * the existing set gets new base models; its matching CV has its criteria type updated and its
     * mappings replaced. An unknown viewId creates a new CV. Existing ids never submitted are
     * deleted at the end. Returns the CV ids kept or created.
     */
    public static JSONArray updateCustomReportCVs(JSONObject inputJSONObject, long reportId, ADSResourceBundle rb) {
        JSONArray cvArray = new JSONArray();
        Set<Long> viewSet = new HashSet<>();
        try {
            JSONArray viewsData = new JSONArray(URLDecoder.decode(inputJSONObject.getString("viewsData"), "utf-8"));
            Long selectedReportID = inputJSONObject.getLong("selectedReportID");
            JSONArray subCategoryList = inputJSONObject.getJSONArray("subCategoryList");
            Set<Long> existingViewsSet = CustomReportsUtil.getCustomReportViews(reportId);
            JSONArray existingCVs = CustomReportsUtil.getCustomReportCVs(reportId, true, rb);
            for (int i = 0; i < viewsData.length(); i++) {
                JSONObject viewObject = viewsData.getJSONObject(i);
                Long viewId = viewObject.getLong("viewId");
                viewObject.put("selectedReportID", selectedReportID);
                viewObject.put("subCategoryList", subCategoryList);
                int reportType = viewObject.getInt("anomalyType") + 1;
                if (existingViewsSet.contains(viewId)) {
                    viewSet.add(viewId);
                    LogWriter.GENERAL.info("Existing Views contains: " + viewId);
                    JSONArray baseModelArray = CustomReportsUtil.createBaseModel(viewObject);

                    for (int j = 0; j < existingCVs.length(); j++) {
                        JSONObject cvObject = existingCVs.getJSONObject(j);
                        if (viewId == cvObject.getLong("viewId")) {
                            Long cvId = cvObject.getLong("cvId");
                            CustomReportsUtil.updateCVCriteriaType(cvId, viewObject, reportType);
                            CustomReportsUtil.deleteCVBaseModelMapping(cvId);
                            CustomReportsUtil.createCVBaseModelMapping(cvId, baseModelArray);
                            cvArray.put(cvId);
                            break;
                        }
                    }
                    // Removing the id marks the view as kept, so the clean-up loop below does not
                    // delete it.
                    existingViewsSet.remove(viewId);
                } else {
                    viewSet.add(viewId);
                    LogWriter.GENERAL.info("Existing Views does not contains: " + viewId);
                    Long cvId = CustomReportsUtil.createUEBACV(reportId, viewObject);
                    JSONArray baseModelArray = CustomReportsUtil.createBaseModel(viewObject);
                    CustomReportsUtil.createCVBaseModelMapping(cvId, baseModelArray);
                    cvArray.put(cvId);
                }
            }
            // Whatever is left in the set was not submitted, and its CV row is removed through
            // deleteCV.
            if (!existingViewsSet.isEmpty()) {
                for (Long deleteViewId : existingViewsSet) {
                    for (int j = 0; j < existingCVs.length(); j++) {
                        JSONObject cvObject = existingCVs.getJSONObject(j);
                        if (deleteViewId == cvObject.getLong("viewId")) {
                            Long cvId = cvObject.getLong("cvId");
                            CustomReportsUtil.deleteCV(cvId);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cvArray;
    }

    /**
     * Strips relationalOperators and filterNo from each filter object in place, so the caller's
     * own array is changed and nothing is returned.
     */
    public static void processFilterData(JSONArray filterArray) {
        try {
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);
                filter.remove("relationalOperators");
                filter.remove("filterNo");
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Loads every view-details row, deletes those with this VIEW_ID in memory and persists the
     * change.
     */
    public static void deleteCustomReportViewDetails(Long viewId) {
        try {
            DataObject delrow = CommonUtil.getPersistence().get("UEBACustomReportViewDetails", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReportViewDetails", "VIEW_ID"), viewId, 0);
            delrow.deleteRows("UEBACustomReportViewDetails", criteria);
            CommonUtil.getPersistence().update(delrow);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Loads every UEBACVConfig row, deletes the one with this CV_ID in memory and persists the
     * change.
     */
    public static void deleteCV(Long cvId) {
        try {
            DataObject delrow = CommonUtil.getPersistence().get("UEBACVConfig", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, 0);
            delrow.deleteRows("UEBACVConfig", criteria);
            CommonUtil.getPersistence().update(delrow);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * CRITERIA_TYPE is -1 for pattern reports (type 3). For other types it is 2 when more than one
     * column code is chosen, otherwise the single code minus 1: users (1) become 0 and hosts (2)
     * become 1. getUserServerCriteria reads these values back. An empty columnList throws at
     * get(0) and is only logged. createUEBACV uses the same rule.
     */
    public static void updateCVCriteriaType(long cvId, JSONObject viewsData, int reportType) {
        try {
            Criteria updateCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, 0);
            UpdateQuery upquery = new UpdateQueryImpl("UEBACVConfig");
            int criteriaType;
            if (reportType == 3) {
                criteriaType = -1;
            } else {
                JSONArray columnList = viewsData.getJSONArray("columnList");
                if (columnList.length() > 1) {
                    criteriaType = 2;
                } else {
                    criteriaType = Integer.parseInt(columnList.get(0).toString()) - 1;
                }
            }
            upquery.setUpdateColumn("CRITERIA_TYPE", criteriaType);
            upquery.setCriteria(updateCriteria);
            CommonUtil.getPersistence().update(upquery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Inserts a UEBACVConfig row for the report, named after viewName, with CRITERIA_TYPE worked
     * out by the same rule as updateCVCriteriaType. CV_ID is read from the same Row after add, and
     * -1 is returned when any step throws.
     */
    public static Long createUEBACV(long reportId, JSONObject viewsData) {
        long cvId = -1;
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row symParamRow = new Row("UEBACVConfig");
            symParamRow.set("UEBA_REPORT_ID", reportId);
            symParamRow.set("CV_NAME", viewsData.getString("viewName"));
            int criteriaType;
            int reportType = viewsData.getInt("anomalyType") + 1;
            if (reportType == 3) {
                criteriaType = -1;
            } else {
                JSONArray columnList = viewsData.getJSONArray("columnList");
                if (columnList.length() > 1) {
                    criteriaType = 2;
                } else {
                    criteriaType = Integer.parseInt(columnList.get(0).toString()) - 1;
                }
            }
            symParamRow.set("CRITERIA_TYPE", criteriaType);
            dataObject.addRow(symParamRow);
            CommonUtil.getPersistence().add(dataObject);
            cvId = Long.parseLong(symParamRow.get("CV_ID").toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cvId;
    }

    /**
     * Links each base model id to the CV, one row at a time through createCVBaseModelMappingRow,
     * which skips pairs already present.
     */
    public static void createCVBaseModelMapping(Long cvId, JSONArray baseModelArray) {
        try {
            for (int i = 0; i < baseModelArray.length(); i++) {
                int baseModelId = baseModelArray.getInt(i);
                CustomReportsUtil.createCVBaseModelMappingRow(cvId, baseModelId);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Removes every model mapping of a CV, by loading the whole table, deleting in memory and
     * updating. The base models themselves are left in place.
     */
    public static void deleteCVBaseModelMapping(Long cvId) {
        try {
            DataObject delrow = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), cvId, 0);
            delrow.deleteRows("UEBACVBaseModelMapping", criteria);
            CommonUtil.getPersistence().update(delrow);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Inserts the CV/model pair only when the lookup finds no such row. The empty DataObject
     * returned by that lookup is reused to carry the new row.
     */
    public static void createCVBaseModelMappingRow(Long cvId, int baseModelId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), cvId, 0);
            Criteria baseModelCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), baseModelId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", criteria.and(baseModelCriteria));
            if (dataObject.isEmpty()) {
                Row symParamRow = new Row("UEBACVBaseModelMapping");
                symParamRow.set("CV_ID", cvId);
                symParamRow.set("BASE_MODEL_ID", baseModelId);
                dataObject.addRow(symParamRow);
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Lists categories whose CUSTOM_REPORT_VISIBLE is 1, ordered by CATEGORY_ID ascending, as
     * {value: localized name, id: string id}. Unlike most methods here, it lets exceptions reach
     * the caller.
     */
    public static JSONArray getReportCategories(HttpServletRequest request) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportCategoryList = new JSONArray();
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("CategoryTable"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CUSTOM_REPORT_VISIBLE"), 1, 0);
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"), true), 0);
        DataObject dObj = CommonUtil.getPersistence().get(query);
        if (!dObj.isEmpty()) {
            for (Iterator iterator = dObj.getRows("CategoryTable"); iterator.hasNext();) {
                Row row = (Row) iterator.next();
                JSONObject categoryMap = new JSONObject();
                long categoryid = Long.parseLong(row.get("CATEGORY_ID").toString());
                categoryMap.put("value", rb.getString((String) row.get("CATEGORY")));
                categoryMap.put("id", Long.toString(categoryid));
                reportCategoryList.put(categoryMap);
            }
        }
        return reportCategoryList;
    }

    /**
     * With viewDetails true, each CV becomes ReportUtil's view object plus cvId, the form
     * updateCustomReportCVs reads for viewId and cvId. With false, the array holds only the ids.
     */
    public static JSONArray getCustomReportCVs(Long reportId, boolean viewDetails, ADSResourceBundle rb) {
        JSONArray cvArray = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBACVConfig"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long cvId = Long.parseLong(row.get("CV_ID").toString());
                    if (viewDetails) {
                        JSONObject cvData = ReportUtil.getViewDetailsFromCVID(cvId, rb);
                        cvData.put("cvId", cvId);
                        cvArray.put(cvData);
                    } else {
                        cvArray.put(cvId);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cvArray;
    }

    /**
     * Maps a custom report's UNIQUE_ID to its UEBA_REPORT_ID and returns -1 when no row matches or
     * the lookup fails.
     */
    public static Long getReportIdForCustomReport(Long customReportId) {
        long uebaReportId = -1;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), customReportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACustomReports", criteria);
            if (!dObj.isEmpty()) {
                uebaReportId = Long.parseLong(dObj.getFirstValue("UEBACustomReports", "UEBA_REPORT_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return uebaReportId;
    }

    /**
     * Returns the GROUP_ID of a view, or -1 when the view is missing or the lookup fails.
     */
    public static Long getGroupIdFromViewId(Long viewId) {
        long groupId = -1;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAViews", "VIEW_ID"), viewId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBAViews", criteria);
            if (!dObj.isEmpty()) {
                groupId = Long.parseLong(dObj.getFirstValue("UEBAViews", "GROUP_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupId;
    }

    /**
     * Reads PATTERN_PRESENT for a group. The default of true is kept when the group is missing or
     * the lookup fails, so the pattern type stays offered in those cases.
     */
    public static boolean getPatternDataFromGroupId(Long groupId) {
        boolean patternVisible = true;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!dObj.isEmpty()) {
                patternVisible = Boolean.parseBoolean(dObj.getFirstValue("SubCategoryGroup", "PATTERN_PRESENT").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return patternVisible;
    }

    /**
     * Appends {value, id} entries to the caller's array: time "1" and count "2", plus pattern "3"
     * only when patternPresent is true. The ids are strings, numbered the same way as parseValue
     * case 1 and createBaseModel.
     */
    public static void getReportTypes(HttpServletRequest request, Boolean patternPresent, JSONArray reportType) {
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            List<String> namesList = new ArrayList<>();
            List<String> idsList = new ArrayList<>();
            String[] reportTypes = new String[]{rb.getString("ueba.custom_reports.time"), rb.getString("ueba.custom_reports.count")};
            String[] reportTypeIds = new String[]{"1", "2"};
            Collections.addAll(namesList, reportTypes);
            Collections.addAll(idsList, reportTypeIds);
            if (patternPresent) {
                namesList.add(rb.getString("ueba.custom_reports.pattern"));
                idsList.add("3");
            }
            for (int j = 0; j < namesList.size(); j++) {
                JSONObject obj = new JSONObject();
                obj.put("value", namesList.get(j));
                obj.put("id", idsList.get(j));
                reportType.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Lists a category's groups by GROUP_ID ascending, with localized names for built-in keys and
     * their PATTERN_PRESENT flag.
     */
    public static JSONArray getSubCategoryGroups(Long categoryId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("SubCategoryGroup"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
                    String groupName = row.get("GROUP_NAME").toString();
                    if (groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString(row.get("GROUP_NAME") + ".group_name");
                    }
                    Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());

                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", groupId);
                    groupDetails.put("value", groupName);
                    groupDetails.put("patternPresent", patternPresent);
                    subCategoryArray.put(groupDetails);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Returns id, name and pattern flag for one group, or an empty object when it is missing. The
     * name is the raw GROUP_NAME and is not localized here.
     */
    public static JSONObject getSubCategoryGroupDetails(Long groupId) {
        JSONObject groupObj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("SubCategoryGroup");
                String groupName = row.get("GROUP_NAME").toString();
                Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());
                groupObj.put("id", groupId);
                groupObj.put("value", groupName);
                groupObj.put("patternPresent", patternPresent);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupObj;
    }

    /**
     * Lists a group's views by VIEW_ID, each unchecked and carrying its subcategories and
     * user/host options. These nested lists cost two further queries per view.
     */
    public static JSONArray getViews(Long groupId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAViews"));
            query.addSelectColumn(Column.getColumn("UEBAViews", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAViews", "GROUP_ID"), groupId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAViews", "VIEW_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBAViews"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long viewId = Long.parseLong(row.get("VIEW_ID").toString());
                    String viewName = rb.getString(row.get("VIEW_NAME").toString());
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", viewId);
                    groupDetails.put("iconId", "view_" + viewId);
                    groupDetails.put("value", viewName);
                    groupDetails.put("checked", false);
                    groupDetails.put("subCategoryArray", CustomReportsUtil.getSubCategoriesFromView(viewId, rb));
                    groupDetails.put("columnTypeArray", CustomReportsUtil.getUserServerCriteria(viewId, rb));
                    subCategoryArray.put(groupDetails);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Lists a view's subcategories by SUB_CATEGORY_ID ascending; only the first entry is
     * pre-checked, so the lowest id is the default choice.
     */
    public static JSONArray getSubCategoriesFromView(Long viewId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAViewSubCategoryMapping"));
            query.addSelectColumn(Column.getColumn("UEBAViewSubCategoryMapping", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAViewSubCategoryMapping", "VIEW_ID"), viewId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAViewSubCategoryMapping", "SUB_CATEGORY_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                int index = 1;
                for (Iterator iterator = dObj.getRows("UEBAViewSubCategoryMapping"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long subCategoryId = Long.parseLong(row.get("SUB_CATEGORY_ID").toString());
                    String subCategoryName = ReportUtil.getSubCategoryName(subCategoryId, rb);
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", subCategoryId);
                    groupDetails.put("iconId", "view_" + subCategoryId);
                    groupDetails.put("value", subCategoryName);
                    if (index == 1) {
                        groupDetails.put("checked", true);
                    } else {
                        groupDetails.put("checked", false);
                    }
                    subCategoryArray.put(groupDetails);
                    index++;
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Turns a view's stored criteria type into user/host options: 0 gives users (id 1), 1 gives
     * hosts (id 2), and 2 gives both in that order. Any other value gives an empty array. The
     * first option is pre-checked, so type 2 yields users checked and hosts unchecked, with
     * iconIds "column_1" and "column_2".
     */
    public static JSONArray getUserServerCriteria(Long viewId, ADSResourceBundle rb) {
        JSONArray columnTypeArray = new JSONArray();
        try {
            int criteriaType = CustomReportsUtil.getCriteriaType(viewId);
            JSONArray userServerNames = new JSONArray();
            JSONArray userServerValues = new JSONArray();
            String usersStr = rb.getString("ueba.reports.users");
            String hostsStr = rb.getString("ueba.reports.hosts");
            if (criteriaType == 0) {
                userServerNames.put(usersStr);
                userServerValues.put(1);
            } else if (criteriaType == 1) {
                userServerNames.put(hostsStr);
                userServerValues.put(2);
            } else if (criteriaType == 2) {
                userServerNames.put(usersStr);
                userServerNames.put(hostsStr);
                userServerValues.put(1);
                userServerValues.put(2);
            }
            for (int k = 0; k < userServerNames.length(); k++) {
                JSONObject obj = new JSONObject();
                obj.put("value", userServerNames.get(k));
                obj.put("id", userServerValues.get(k));
                obj.put("iconId", "column_" + userServerValues.get(k));
                if (k == 0) {
                    obj.put("checked", true);
                } else {
                    obj.put("checked", false);
                }
                columnTypeArray.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnTypeArray;
    }

    /**
     * Same mapping as getUserServerCriteria, but the criteria type is taken from the report's own
     * CV rows rather than from a view.
     */
    public static JSONArray getUserServerCriteriaForReportID(Long reportID, ADSResourceBundle rb) {
        JSONArray columnTypeArray = new JSONArray();
        try {
            int criteriaType = CustomReportsUtil.getCriteriaTypeFromReportID(reportID);
            JSONArray userServerNames = new JSONArray();
            JSONArray userServerValues = new JSONArray();
            String usersStr = rb.getString("ueba.reports.users");
            String hostsStr = rb.getString("ueba.reports.hosts");
            if (criteriaType == 0) {
                userServerNames.put(usersStr);
                userServerValues.put(1);
            } else if (criteriaType == 1) {
                userServerNames.put(hostsStr);
                userServerValues.put(2);
            } else if (criteriaType == 2) {
                userServerNames.put(usersStr);
                userServerNames.put(hostsStr);
                userServerValues.put(1);
                userServerValues.put(2);
            }
            for (int k = 0; k < userServerNames.length(); k++) {
                JSONObject obj = new JSONObject();
                obj.put("value", userServerNames.get(k));
                obj.put("id", userServerValues.get(k));
                obj.put("iconId", "column_" + userServerValues.get(k));
                if (k == 0) {
                    obj.put("checked", true);
                } else {
                    obj.put("checked", false);
                }
                columnTypeArray.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnTypeArray;
    }

    /**
     * Reads CRITERIA_TYPE from the view's CV rows, sorted by CV_ID ascending, taking the first
     * row. An extra condition compares CRITERIA_TYPE with -1, the value stored for pattern views.
     * It returns 0, the users-only type, when nothing matches.
     */
    public static int getCriteriaType(Long viewId) {
        int criteriaType = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACVConfig"));
            query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
            Criteria viewCriteria = new Criteria(Column.getColumn("UEBACVConfig", "VIEW_ID"), viewId, 0);
            Criteria criteriaTypeCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CRITERIA_TYPE"), -1, 1);
            query.setCriteria(viewCriteria.and(criteriaTypeCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBACVConfig", "CV_ID"), true), 0);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row descRow = dataObj.getFirstRow("UEBACVConfig");
                criteriaType = Integer.parseInt(descRow.get("CRITERIA_TYPE").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return criteriaType;
    }

    public static int getCriteriaTypeFromReportID(Long reportID) {
        int criteriaType = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACVConfig"));
            query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
            Criteria viewCriteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportID, 0);
            Criteria criteriaTypeCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CRITERIA_TYPE"), -1, 1);
            query.setCriteria(viewCriteria.and(criteriaTypeCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBACVConfig", "CV_ID"), true), 0);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row descRow = dataObj.getFirstRow("UEBACVConfig");
                criteriaType = Integer.parseInt(descRow.get("CRITERIA_TYPE").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return criteriaType;
    }

    /**
     * Builds, but does not run, a query for all view-details rows of a report; it has no exception
     * handling of its own.
     */
    public static SelectQuery customReportFilterQuery(Long reportId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReportViewDetails"));
        query.addSelectColumn(Column.getColumn("UEBACustomReportViewDetails", "*"));
        Criteria reportCriteria = new Criteria(Column.getColumn("UEBACustomReportViewDetails", "UEBA_REPORT_ID"), reportId, 0);
        query.setCriteria(reportCriteria);
        return query;
    }

    /**
     * Parses the FILTER JSON of the report's first view-details row, and returns an empty array
     * when there is none or the text cannot be parsed.
     */
    public static JSONArray getCustomReportFilterData(Long reportId) {
        JSONArray filterList = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(CustomReportsUtil.customReportFilterQuery(reportId));
            if (!dataObject.isEmpty()) {
                filterList = new JSONArray(dataObject.getFirstValue("UEBACustomReportViewDetails", "FILTER").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return filterList;
    }

    /**
     * Collects the report's filter-visible columns ordered by PRIORITY_ID into three parallel
     * outputs. columnList holds full details, columnsArray holds {id, value} for pickers, and
     * columnOperatorMap maps each column id, as a string, to its data type.
     */
    public static JSONObject getUEBAFilterColumnList(Long reportID, ADSResourceBundle rb) {
        JSONObject retObject = new JSONObject();
        JSONArray columnList = new JSONArray();
        JSONArray columnsArray = new JSONArray();
        JSONObject colOpeMap = new JSONObject();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("UEBAReportColumnsReRev"));
            query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportID, 0);
            Criteria filterCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "FILTER_VISIBLE"), true, 0);
            query.setCriteria(criteria.and(filterCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBAReportColumnsReRev"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
                    JSONObject columnDetails = ReportUtil.getColumnDetails(columnId, rb);
                    String columnName = columnDetails.get("COLUMN_NAME").toString();
                    String columnDisplayName = columnDetails.get("COLUMN_DISPLAY_NAME").toString();
                    Long columnDataType = Long.parseLong(columnDetails.get("COLUMN_DATA_TYPE").toString());
                    Long priority = Long.parseLong(row.get("PRIORITY_ID").toString());

                    JSONObject columnObject = new JSONObject();
                    columnObject.put("COLUMN_ID", columnId);
                    columnObject.put("COLUMN_NAME", columnName);
                    columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName);
                    columnObject.put("COLUMN_DATA_TYPE", columnDataType);
                    columnObject.put("PRIORITY", priority);

                    columnList.put(columnObject);

                    JSONObject columnListObj = new JSONObject();
                    columnListObj.put("id", columnId);
                    columnListObj.put("value", columnDisplayName);
                    columnsArray.put(columnListObj);

                    colOpeMap.put(String.valueOf(columnId), columnDataType);
                }
            }
            retObject.put("columnOperatorMap", colOpeMap);
            retObject.put("columnsArray", columnsArray);
            retObject.put("columnList", columnList);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    /**
     * Puts the report's pattern-visible columns, ordered by PRIORITY_ID, into
     * configData.patternArray as {id, value}. The array is empty when none exist.
     */
    public static void getUEBAPatternColumnList(Long reportID, JSONObject configData, ADSResourceBundle rb) {
        JSONArray patternArray = new JSONArray();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("UEBAReportColumnsReRev"));
            query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportID, 0);
            Criteria patternCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "PATTERN_VISIBLE"), true, 0);
            query.setCriteria(criteria.and(patternCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBAReportColumnsReRev"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
                    JSONObject columnDetails = ReportUtil.getColumnDetails(columnId, rb);
                    String columnDisplayName = columnDetails.get("COLUMN_DISPLAY_NAME").toString();
                    JSONObject columnListObj = new JSONObject();
                    columnListObj.put("id", columnId);
                    columnListObj.put("value", columnDisplayName);
                    patternArray.put(columnListObj);
                }
            }
            configData.put("patternArray", patternArray);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Same query as getUEBAPatternColumnList, but the array is returned instead of stored in a
     * caller's object.
     */
    public static JSONArray getUEBAPatternColumnListFromReportID(Long reportID, ADSResourceBundle rb) {
        JSONArray patternArray = new JSONArray();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("UEBAReportColumnsReRev"));
            query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportID, 0);
            Criteria patternCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "PATTERN_VISIBLE"), true, 0);
            query.setCriteria(criteria.and(patternCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("UEBAReportColumnsReRev"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
                    JSONObject columnDetails = ReportUtil.getColumnDetails(columnId, rb);
                    String columnDisplayName = columnDetails.get("COLUMN_DISPLAY_NAME").toString();
                    JSONObject columnListObj = new JSONObject();
                    columnListObj.put("id", columnId);
                    columnListObj.put("value", columnDisplayName);
                    patternArray.put(columnListObj);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return patternArray;
    }

    /**
     * Writes the new name into every locale column of UEBA_REPORT_NAME and into TITLE. A
     * GroupNameId of -1 means the group is resolved by its typed name. When the group differs, the
     * report moves to it. The update runs before the count, so the moved report no longer counts
     * for its old group; for example, an old group with one report drops to 0 and is passed to
     * deleteGroupName.
     */
    public static void updateReportData(JSONObject inputData, ADSResourceBundle rb) {
        try {
            boolean groupDeleted = false;
            Long reportId = Long.parseLong(inputData.get("UEBA_REPORT_ID").toString());
            Long oldGroupId = ReportUtil.getGroupIdFromReportId(reportId);
            String groupName = inputData.getString("addGroupName");
            Long groupId = inputData.getLong("GroupNameId");
            if (groupId == -1) {
                groupId = ReportUtil.getgroupIDFromName(groupName);
            }
            List<String> columnNames = UEBAI18N.getLocaleColumnsList("UEBA_REPORT_NAME");
            String reportName = inputData.getString("reportName");
            Criteria updateCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            UpdateQuery upquery = new UpdateQueryImpl("UEBAReports");
            for (String columnName : columnNames) {
                upquery.setUpdateColumn(columnName, reportName);
            }
            upquery.setUpdateColumn("TITLE", reportName);
            if (oldGroupId != groupId) {
                upquery.setUpdateColumn("REPORT_CATEGORY_ID", groupId);
                groupDeleted = true;
            }

            upquery.setCriteria(updateCriteria);
            CommonUtil.getPersistence().update(upquery);
            if (CustomReportsUtil.getGroupNameCount(oldGroupId) == 0 && groupDeleted) {
                CustomReportsUtil.deleteGroupName(oldGroupId);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Same output as getSubCategoryGroups, but ordered with the highest GROUP_ID first.
     */
    public static JSONArray getCustomReportGroups(Long categoryId, ADSResourceBundle rb) {
        JSONArray subCategoryGroupsArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"), false), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("SubCategoryGroup"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
                    String groupName = row.get("GROUP_NAME").toString();
                    if (groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString(groupName + ".group_name");
                    }
                    Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());

                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", groupId);
                    groupDetails.put("value", groupName);
                    groupDetails.put("patternPresent", patternPresent);
                    subCategoryGroupsArray.put(groupDetails);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryGroupsArray;
    }

    /**
     * Checks for an exact GROUP_NAME match within one category only, so the same name may exist in
     * other categories.
     */
    public static boolean isGroupNameExists(String groupName, Long categoryId) {
        boolean status = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_NAME"), groupName, 0);
            DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0)));
            if (!dObj.isEmpty()) {
                status = true;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }

    /**
     * Writes the same name into every locale GROUP_NAME column, so a group added here reads the
     * same in every language. GROUP_ID is not set here.
     */
    public static void addGroupName(String groupName, Long categoryId, boolean patternPresent) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            List<String> columnNames = UEBAI18N.getLocaleColumnsList("GROUP_NAME");
            Row symParamRow = new Row("SubCategoryGroup");
            for (String columnName : columnNames) {
                symParamRow.set(columnName, groupName);
            }
            symParamRow.set("CATEGORY_ID", categoryId);
            symParamRow.set("PATTERN_PRESENT", patternPresent);
            dataObject.addRow(symParamRow);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Moves a report to another group by rewriting its REPORT_CATEGORY_ID, without checking
     * whether the old group becomes empty.
     */
    public static void updateCustomReportGroup(Long reportId, Long groupId) {
        try {
            Criteria updateCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            UpdateQuery upQuery = new UpdateQueryImpl("UEBAReports");
            upQuery.setUpdateColumn("REPORT_CATEGORY_ID", groupId);
            upQuery.setCriteria(updateCriteria);
            CommonUtil.getPersistence().update(upQuery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Same shape as getSubCategoriesFromView, but the rows come from the report's own mapping and
     * iconIds use the "subAction_" prefix.
     */
    public static JSONArray getSubCategoriesFromReport(Long reportID, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportSubCategoryMapping"));
            query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), reportID, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), true), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                int index = 1;
                for (Iterator iterator = dObj.getRows("UEBAReportSubCategoryMapping"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Long subCategoryId = Long.parseLong(row.get("SUB_CATEGORY_ID").toString());
                    String subCategoryName = ReportUtil.getSubCategoryName(subCategoryId, rb);
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", subCategoryId);
                    groupDetails.put("iconId", "subAction_" + subCategoryId);
                    groupDetails.put("value", subCategoryName);
                    if (index == 1) {
                        groupDetails.put("checked", true);
                    } else {
                        groupDetails.put("checked", false);
                    }
                    subCategoryArray.put(groupDetails);
                    index++;
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Assembles the filter editor payload. customReportConfigData holds the columns, operator map,
     * pattern columns and the localized relational and logical operator lists; customReportData
     * holds the saved filters. It returns null on error rather than an empty object, so callers
     * must check for null.
     */
    public static JSONObject getFilterDataFromReport(Long reportID, ADSResourceBundle rb) {
        try {
            Map<Integer, List<HashMap<String, Object>>> relationalOperatorsList = ActionConstants.getEmberRelationalOperations(rb);
            List<HashMap<String, Object>> logicalOperationsList = ActionConstants.getEmberLogicalOperaions(rb);
            JSONObject relationaloperators = JSONUtil.mapToJSONObject(relationalOperatorsList);
            JSONArray logicalOperators = (JSONArray) JSONUtil.listToJSONArray(logicalOperationsList);
            JSONObject customReportConfigData = getUEBAFilterColumnList(reportID, rb);
            getUEBAPatternColumnList(reportID, customReportConfigData, rb);
            JSONObject customReportData = new JSONObject();
            JSONArray filterList = CustomReportsUtil.getCustomReportFilterData(reportID);
            customReportData.put("filterList", filterList);
            customReportConfigData.put("relationalOperators", relationaloperators);
            customReportConfigData.put("logicalOperators", logicalOperators);
            JSONObject filterObject = new JSONObject();
            filterObject.put("customReportConfigData", customReportConfigData);
            filterObject.put("customReportData", customReportData);
            return filterObject;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Counts the UEBAReports rows that belong to a group by loading them and sizing the result. It
     * returns 0 when there are none or the lookup fails.
     */
    public static Long getGroupNameCount(Long groupId) {
        Long count = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports", criteria);
            if (!dataObject.isEmpty()) {
                count = Long.valueOf(dataObject.size("UEBAReports"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return count;
    }

    /**
     * Deletes the group row only when it matches both the id and the extra GROUP_NAME condition on
     * the "my_reports" group key. When no row matches, nothing is written.
     */
    public static void deleteGroupName(Long groupId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            criteria = criteria.and(Column.getColumn("SubCategoryGroup", "GROUP_NAME"), "ueba.subcategory_group.my_reports", 1);
            DataObject deleteRow = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!deleteRow.isEmpty()) {
                deleteRow.deleteRows("SubCategoryGroup", criteria);
                CommonUtil.getPersistence().update(deleteRow);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Copies every column-configuration row of the source report to the custom report. The fetched
     * rows themselves are re-keyed to the new UEBA_REPORT_ID and added in one new DataObject. Both
     * DataObjects are written to the report log.
     */
    public static void duplicateReportColumns(long selectedReportID, long customReportID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), selectedReportID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAReportColumnsReRev", criteria);
            LogWriter.REPORT.info(dataObject.toString());
            if (!dataObject.isEmpty()) {
                Iterator iter = dataObject.getRows("UEBAReportColumnsReRev");
                DataObject dObj = CommonUtil.getPersistence().constructDataObject();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    row.set("UEBA_REPORT_ID", customReportID);
                    dObj.addRow(row);
                }
                LogWriter.REPORT.info(dObj.toString());
                CommonUtil.getPersistence().add(dObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Lists the module's categories with REPORT_DEFAULT_VISIBLE true, ordered by PRIORITY. Each
     * entry carries two counts: totalCount over every group joined to its reports, and
     * enabledCount over groups with REPORT_ENABLED true. On error the entries built so far are
     * returned.
     */
    public static JSONArray getcategoryData(Integer moduleId, ADSResourceBundle rb) {
        JSONArray jsonArray = new JSONArray();
        try {
            CollectionManager collectionMgr = CollectionManager.getInstance();
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("CategoryTable"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
            SortColumn sc1 = new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true);
            query.addSortColumn(sc1, 0);
            Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), moduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), true, 0));
            query.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator iterator = dObj.getRows("CategoryTable"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    Integer categoryId = Integer.parseInt(row.get("CATEGORY_ID").toString());
                    String imageClassName = row.get("IMAGE_CLASS_NAME").toString();
                    String categoryName = rb.getString(row.get("CATEGORY").toString());
                    Boolean isEnabled = Boolean.parseBoolean(row.get("REPORT_ENABLED").toString());

                    Integer totalCount = CustomReportsUtil.getSubcategoryGroupEnabledCount(categoryId, null);
                    Criteria enabledCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, 0);
                    Integer enabledCount = CustomReportsUtil.getSubcategoryGroupEnabledCount(categoryId, enabledCriteria);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("id", categoryId);
                    jsonObject.putOpt("image", imageClassName);
                    jsonObject.putOpt("name", categoryName);
                    jsonObject.putOpt("isEnabled", isEnabled);
                    jsonObject.putOpt("enabledCount", enabledCount);
                    jsonObject.putOpt("totalCount", totalCount);
                    jsonArray.put(jsonObject);
                }
            }
            return jsonArray;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return jsonArray;
        }
    }

    /**
     * Sizes the SubCategoryGroup rows of the group-to-report join for a category. An extra
     * criterion, such as the enabled flag, is merged in when given; null leaves only the category
     * filter.
     */
    public static Integer getSubcategoryGroupEnabledCount(Integer categoryId, Criteria criteria) {
        Integer enabledCount = 0;
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
            Criteria criteriaId = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"}, 2));
            criteriaId = DBUtil.combineCriteria(criteria, criteriaId);
            query.setCriteria(criteriaId);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                enabledCount = dObj.size("SubCategoryGroup");
            }
            return enabledCount;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return enabledCount;
        }
    }

    /**
     * Lists technicians other than the current user under a ROLE_NAME condition on "Operator",
     * ordered by USER_ID. A derived table of this report's user mappings is joined on USER_ID, and
     * IS_SHARED records whether its UEBA_REPORT_ID came back non-null. The login NAME is stored
     * under REPORT_NAME. The dataset and connection are closed in the finally block even when
     * reading fails.
     */
    public static ArrayList getTechnicians(Long customReportId) {
        ArrayList arrayList = new ArrayList();
        DataSet dataset = null;
        try {
            Long currentUserId = AuthUtil.getUserCredential().getUserId();
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), currentUserId, 1);
            Criteria notAdminCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "Operator", 0);
            criteria = criteria.and(notAdminCriteria);
            Table baseTable = Table.getTable("AaaUser");
            Table joinTable = Table.getTable("AaaLogin");
            Table roleMapTable = Table.getTable("ADSTechnicianDelegatedRoles");
            Table roleTable = Table.getTable("ADSRoles");
            Table userUebaReports = Table.getTable("UserUEBAReports");
            Table uebaCustomReports = Table.getTable("UEBACustomReports");
            SelectQuery subQuery = new SelectQueryImpl(userUebaReports);
            Criteria subQueryCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"), 0);
            subQueryCriteria = subQueryCriteria.and(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), customReportId, 0);
            subQuery.addJoin(new Join(userUebaReports, uebaCustomReports, subQueryCriteria, 2));
            subQuery.addSelectColumn(Column.getColumn("UserUEBAReports", "USER_ID"));
            subQuery.addSelectColumn(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"));
            DerivedTable subUserUebaReports = new DerivedTable("userUebaReports", subQuery);
            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, joinTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            query.addJoin(new Join(baseTable, roleMapTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            query.addJoin(new Join(roleMapTable, roleTable, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            query.addJoin(new Join(baseTable, subUserUebaReports, new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn((String) null, "*"));
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataset.next()) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("USER_ID", dataset.getValue("USER_ID"));
                    hashMap.put("REPORT_NAME", dataset.getValue("NAME"));
                    hashMap.put("DOMAIN_NAME", dataset.getValue("DOMAINNAME"));
                    if (dataset.getValue("UEBA_REPORT_ID") != null) {
                        hashMap.put("IS_SHARED", true);
                    } else {
                        hashMap.put("IS_SHARED", false);
                    }
                    arrayList.add(hashMap);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                try {
                    if (dataset != null && !dataset.isClosed()) {
                        dataset.close();
                    }
                    if (connection != null && !connection.isClosed()) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return arrayList;
    }

    /**
     * Builds the share popup from the REPORT_SHARE_POPUP configuration. Its header and footer are
     * kept, and its body is the shared-to-all flag plus the ids and names of technicians the
     * report is shared with. The result is the configured popup_data with modal_content added.
     */
    public static JSONObject getshareTechnicianPopUpData(ClientRequest cReq, Long customReportId) {
        JSONObject popupData = new JSONObject();
        try {
            String popupid = "REPORT_SHARE_POPUP";
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
            popupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalheader = popupDetails.getJSONObject("modal_header");
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", modalheader);
            JSONObject jsonObject = getshareTechnicianPopUpBody(customReportId);
            modalcontent.put("modal_body", jsonObject);
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            popupData.put("modal_content", modalcontent);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return popupData;
    }

    /**
     * Merges the SHARE_TO_ALL flag into the shared-technician id and name lists, keyed by the
     * report's UNIQUE_ID.
     */
    public static JSONObject getshareTechnicianPopUpBody(long customReportId) {
        JSONObject jsonObject = new JSONObject();
        try {
            Boolean isSharedToAll = checkIfReportSharedToAll(customReportId);
            jsonObject = getSharedTechniciansId(customReportId);
            jsonObject.putOpt("isSharedToAll", isSharedToAll);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonObject;
    }

    /**
     * Builds the technician picker popup. The configured title is replaced with a localized one,
     * the body is the paged technician table, and usersCount holds the number of technicians the
     * report is already shared with.
     */
    public static JSONObject getTechnicianPopupdata(JSONObject inputJSONObject, Long customReportId, ClientRequest cReq) {
        JSONObject popupData = new JSONObject();
        try {
            String popupid = "REPORT_SHARE_TECHNICIAN_DETAILS";
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
            popupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalheader = popupDetails.getJSONObject("modal_header");
            modalheader.put("popup_title", cReq.getRb().getString("ueba.custom_reports.select_technicians"));
            int enabledCount = countOfShareTechnicians(customReportId);
            JSONObject modalbody = getTechniciansTableData(inputJSONObject, customReportId, cReq);
            modalbody.putOpt("usersCount", enabledCount);
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", modalheader);
            modalcontent.put("modal_body", modalbody);
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            popupData.put("modal_content", modalcontent);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return popupData;
    }

    /**
     * Joins logins through users, roles and user mappings to custom reports, under a ROLE_NAME
     * condition on "Operator" and a condition comparing USER_ID with the report's CREATED_USER_ID.
     * Extra criteria, such as a UNIQUE_ID filter, are ANDed in. It returns null on error, and
     * callers that call isEmpty on it then fall into their own catch.
     */
    public static DataObject getReportsSharedTechniciansDO(Criteria criteria) {
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            selectQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            selectQuery.addJoin(new Join("AaaUser", "UserUEBAReports", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join("UserUEBAReports", "UEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));
            selectQuery.addJoin(new Join("UEBAReports", "UEBACustomReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));

            Criteria operatorsCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "Operator", 0);
            operatorsCriteria = operatorsCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), Column.getColumn("UEBACustomReports", "CREATED_USER_ID"), 1));
            if (criteria != null) {
                operatorsCriteria = operatorsCriteria.and(criteria);
            }
            selectQuery.setCriteria(operatorsCriteria);
            dataObject = CommonUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dataObject;
    }

    /**
     * Returns two parallel arrays, techniciansId and techniciansName, in the order the AaaLogin
     * rows come back.
     */
    public static JSONObject getSharedTechniciansId(long uniqueId) {
        JSONArray techniciansId = new JSONArray();
        JSONArray techniciansName = new JSONArray();
        JSONObject returnList = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), uniqueId, 0);
            DataObject dataObject = getReportsSharedTechniciansDO(criteria);
            if (!dataObject.isEmpty()) {
                for (Iterator iterator = dataObject.getRows("AaaLogin"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    techniciansId.put(row.get("USER_ID"));
                    techniciansName.put(row.get("NAME"));
                }
            }
            returnList.putOpt("techniciansId", techniciansId);
            returnList.putOpt("techniciansName", techniciansName);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnList;
    }

    /**
     * Returns the creator of a custom report, defaulting to user id 1, the same id
     * mapScheduleReportsToDefaultAdmin assigns, when no row is found or the query fails.
     */
    public static long getCreatedUserId(long customerUniqueId) {
        long userId = 1;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACustomReports", "CREATED_USER_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), customerUniqueId, 0));
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null && dataSet.next()) {
                    userId = dataSet.getAsLong("CREATED_USER_ID");
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return userId;
    }

    /**
     * Builds one page of technicians for the share table. The query applies a ROLE_NAME condition
     * on "Operator", a condition on the report creator's id and an optional name search, sorted by
     * NAME. tableparams must contain searchData, or the optString call fails and an empty body is
     * returned. The total is counted with the same query after the page is read.
     */
    public static JSONObject getTechniciansTableData(JSONObject inputJSONObject, Long customReportId, ClientRequest cReq) {
        JSONObject modalbody = new JSONObject();
        try {
            String tableviewid = "TechnicianReportShare";
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
            List<Map<String, Object>> userArray = new ArrayList<>();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("AaaUser"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("ADSTechnicianDelegatedRoles"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join(Table.getTable("ADSTechnicianDelegatedRoles"), Table.getTable("ADSRoles"), new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            selectQuery.addSelectColumn(new Column("AaaLogin", "USER_ID"));
            selectQuery.addSelectColumn(new Column("AaaLogin", "NAME"));
            selectQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));

            Criteria operatorsCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "Operator", 0);
            operatorsCriteria = operatorsCriteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getCreatedUserId(customReportId), 1));
            JSONObject searchdata = tableInputParams.optJSONObject("searchData");
            String searchValue = searchdata.optString("REPORT_NAME");
            Criteria searchCriteria = null;
            if (!searchValue.isEmpty()) {
                searchCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchValue, 12, false);
            }
            selectQuery.setCriteria(DBUtil.combineCriteria(operatorsCriteria, searchCriteria));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), false));
            selectQuery.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                while (dataSet != null && dataSet.next()) {
                    Map<String, Object> hashMap = new HashMap<>();
                    String domainName = dataSet.getAsString("DOMAINNAME");
                    hashMap.put("USER_ID", dataSet.getAsLong("USER_ID"));
                    hashMap.put("TECHNICIAN_NAME", dataSet.getAsString("NAME"));
                    // One built-in domain name is replaced by its localized label, and all other
                    // domain names are shown as stored.
                    hashMap.put("DOMAIN_NAME", domainName.equalsIgnoreCase("Log360 UEBA Authentication") ? cReq.getRb().getString("ueba.domain.log360_ueba_authentication") : domainName);
                    userArray.add(hashMap);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
            modalbody = EmberTableConfig.getInstance().getEmberTableData(tableviewid, userArray, tableInputParams, tableNavigate, "USER_ID", "technician_", cReq);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return modalbody;
    }

    /**
     * unique id is mapped to the UEBA report id first, because UserUEBAReports is keyed by it.
     * Additions are inserted before deletions are applied. A user id present in both lists is
     * therefore inserted, then matched when the report's mappings are reloaded, and removed again.
     */
    public static void updateShareReportToTechnician(long uniqueReportId, JSONArray addTechnicianEntryList, JSONArray delTechnicianEntryList) {
        try {
            Long customReportId = getReportIdForCustomReport(uniqueReportId);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            int totalTechnician = addTechnicianEntryList.length();
            for (int i = 0; i < totalTechnician; i++) {
                Row symParamRow = new Row("UserUEBAReports");
                symParamRow.set("UEBA_REPORT_ID", customReportId);
                symParamRow.set("USER_ID", addTechnicianEntryList.get(i));
                dataObject.addRow(symParamRow);
            }
            CommonUtil.getPersistence().add(dataObject);
            Criteria reportCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), customReportId, 0);
            DataObject delrow = CommonUtil.getPersistence().get("UserUEBAReports", reportCriteria);
            Long[] deleteTechniciansList = JSONUtil.toLongArray(delTechnicianEntryList);
            Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), deleteTechniciansList, 8);
            delrow.deleteRows("UserUEBAReports", criteria);
            CommonUtil.getPersistence().update(delrow);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Shares the report with every Operator-role technician except its creator. Mappings are
     * inserted only for users absent from preSelectedList, and those users are appended to
     * SHARED_TECHNICIANS. The return value is the number of eligible technicians, preselected ones
     * included. For example, eligible users 2, 3 and 4 with 3 preselected insert 2 and 4 and
     * return 3.
     */
    public static int updateShareReportToAllTechnician(long uniqueReportId, JSONArray preSelectedList) {
        int totalSelectedTechnicians = 0;
        try {
            ArrayList preSelectedArray = (ArrayList) JSONUtil.JSONArrayToList(preSelectedList);
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "Operator", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getCreatedUserId(uniqueReportId), 1));
            DataObject dataObject = UEBATechnicianHandler.getUsersDO(criteria, 2);
            Long customReportId = getReportIdForCustomReport(uniqueReportId);
            List<Long> userArray = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                for (Iterator iterator = dataObject.getRows("AaaLogin"); iterator.hasNext();) {
                    Row userRow = (Row) iterator.next();
                    long userId = (long) userRow.get("USER_ID");
                    userArray.add(userId);
                }
            }
            totalSelectedTechnicians = userArray.size();
            DataObject insertObject = CommonUtil.getPersistence().constructDataObject();
            JSONArray technicainsArray = new JSONArray();
            for (Long userId : userArray) {
                // User ids are compared as Integer, matching how the JSON list holds small
                // numbers. Math.toIntExact throws for ids beyond the int range, which the outer
                // catch only logs.
                Integer userInt = Math.toIntExact(userId);
                Boolean reportPresent = preSelectedArray.contains(userInt);
                if (!reportPresent) {
                    Row symParamRow = new Row("UserUEBAReports");
                    symParamRow.set("UEBA_REPORT_ID", customReportId);
                    symParamRow.set("USER_ID", userId);
                    technicainsArray.put(userId);
                    insertObject.addRow(symParamRow);
                }
            }
            CommonUtil.getPersistence().add(insertObject);
            addTechniciansToShareList(technicainsArray, uniqueReportId);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return totalSelectedTechnicians;
    }

    /**
     * Reads SHARED_TECHNICIANS as JSON text, appends each given id not already in the list, then
     * writes the updated array back through a row update keyed by UNIQUE_ID. Nothing is written
     * when the report row is not found.
     */
    public static void addTechniciansToShareList(JSONArray technicainsArray, long customReportId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACustomReports", "SHARED_TECHNICIANS"));
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), customReportId, 0);
            selectQuery.setCriteria(criteria);
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null && dataSet.next()) {
                    JSONArray sharedTechniciansJSONArray = new JSONArray(dataSet.getAsString("SHARED_TECHNICIANS"));
                    List<Object> sharedTechnicians = JSONUtil.JSONArrayToList(sharedTechniciansJSONArray);
                    int jsonArrayLength = technicainsArray.length();
                    for (int i = 0; i < jsonArrayLength; i++) {
                        if (!sharedTechnicians.contains(technicainsArray.get(i))) {
                            sharedTechniciansJSONArray.put(technicainsArray.get(i));
                        }
                    }
                    DataObject dataObject = CommonUtil.getPersistence().get("UEBACustomReports", criteria);
                    Row row = dataObject.getRow("UEBACustomReports", criteria);
                    if (row != null) {
                        row.set("SHARED_TECHNICIANS", sharedTechniciansJSONArray);
                        dataObject.updateRow(row);
                    }
                    CommonUtil.getPersistence().update(dataObject);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Counts the technicians a report is shared with by sizing the AaaLogin rows of the
     * shared-technician join. It returns 0 on an empty result or on any error, including a null
     * DataObject.
     */
    public static int countOfShareTechnicians(long customReportId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), customReportId, 0);
            DataObject dataObject = getReportsSharedTechniciansDO(criteria);
            int count = 0;
            if (!dataObject.isEmpty()) {
                count = dataObject.size("AaaLogin");
            }
            return count;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Lists shared technicians as {userId, name, domainName}. The array is empty when the report
     * is shared with nobody or the lookup fails.
     */
    public static JSONArray showSharedTechnicians(Long uniqueId) {
        JSONArray jsonArray = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), uniqueId, 0);
            DataObject dataObject = getReportsSharedTechniciansDO(criteria);
            if (!dataObject.isEmpty()) {
                for (Iterator iterator = dataObject.getRows("AaaLogin"); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("userId", row.get("USER_ID"));
                    jsonObject.putOpt("name", row.get("NAME"));
                    jsonObject.putOpt("domainName", row.get("DOMAINNAME"));
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return jsonArray;
    }

    /**
     * Returns true only when a row with this UNIQUE_ID also has SHARE_TO_ALL true. A missing
     * report or a failed query gives false.
     */
    public static Boolean checkIfReportSharedToAll(long customReportId) {
        Boolean status = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACustomReports", "SHARE_TO_ALL"));
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "SHARE_TO_ALL"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), customReportId, 0));
            selectQuery.setCriteria(criteria);
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                if (dataSet != null && dataSet.next()) {
                    status = true;
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }

    /**
     * Stores the select-all flag and the full technician list, as JSON text, for one custom report
     * in a single update.
     */
    public static void updateSelectAll(long uniqueReportId, boolean selectAll, JSONArray selectedTechniciansList) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACustomReports", "UNIQUE_ID"), uniqueReportId, 0);
            UpdateQuery upquery = new UpdateQueryImpl("UEBACustomReports");
            upquery.setUpdateColumn("SHARE_TO_ALL", selectAll);
            upquery.setUpdateColumn("SHARED_TECHNICIANS", selectedTechniciansList.toString());
            upquery.setCriteria(criteria);
            CommonUtil.getPersistence().update(upquery);
        } catch (Exception e) {
        }
    }

    /**
     * Reassigns every custom report created by any of the given users to user id 1, the same
     * default getCreatedUserId falls back to.
     */
    public static void mapScheduleReportsToDefaultAdmin(List<Long> userIds) {
        try {
            UpdateQuery query = new UpdateQueryImpl("UEBACustomReports");
            query.setUpdateColumn("CREATED_USER_ID", 1L);
            query.setCriteria(new Criteria(Column.getColumn("UEBACustomReports", "CREATED_USER_ID"), userIds.toArray(), 8));
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Finds custom reports mapped to any of the given users and removes those ids from each
     * report's SHARED_TECHNICIANS list. The ids are boxed as Integer so List.remove works by
     * value; a primitive int would remove by index instead. Only that JSON column is rewritten
     * here, and the UserUEBAReports rows are left untouched.
     */
    public static void removeCustomReportShare(List<Long> userIds) {
        // UserUEBAReports, UEBACustomReports
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
            query.addSelectColumn(Column.getColumn("UEBACustomReports", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("UEBACustomReports", "SHARED_TECHNICIANS"));
            query.addJoin(new Join("UEBACustomReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userIds.toArray(), 8));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                for (Iterator itr = dObj.getRows("UEBACustomReports"); itr.hasNext();) {
                    Row row = (Row) itr.next();
                    JSONArray sharedTechniciansJSONArray = new JSONArray(row.get("SHARED_TECHNICIANS").toString());
                    List<Object> sharedTechnicians = JSONUtil.JSONArrayToList(sharedTechniciansJSONArray);
                    for (Long userId : userIds) {
                        sharedTechnicians.remove(Integer.valueOf(Integer.parseInt(userId.toString())));
                    }
                    row.set("SHARED_TECHNICIANS", new JSONArray(sharedTechnicians));
                    dObj.updateRow(row);
                }
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
