/*
 * Builds the export settings for one report tab from a JSON request. The constructor stores the
 * request in a SearchQueryParams object, and populateReportDetails then derives the report name,
 * category, user/host label, time range and column list from it. That one SearchQueryParams
 * instance is then shared with the later setters for date, limits and time zone, and the
 * ExportHandler getters read it back. Summary requests get a chart component with one grouping
 * column. Other requests get a table component whose columns come from the saved view, with the
 * message and anomaly columns moved to the front.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubReportHandler implements ExportHandler {

    /**
     * TABLE_COMPONENT and NORMAL both equal 1. componentType and reportType start at these values
     * and nothing here changes them, so getComponentType and getReportType always return 1.
     */
    public static final int TABLE_COMPONENT = 1;
    public static final int NORMAL = 1;

    private static final Logger LOGGER = Logger.getLogger(SubReportHandler.class.getName());
    private Long reportID = null;
    private Long viewID = null;
    private String reportName = "Report";
    private String categoryName = "Category";
    private String userHostLabel = "User";
    private String reportTimeRange = "All hours";
    /**
     * This is the shared query state: each setter below writes into this one object, and the
     * getters for format, start time and end time read from it.
     */
    private SearchQueryParams sqp = new SearchQueryParams();

    private boolean isSplitSummaryReport = false;
    private boolean isSummary = false;
    private int componentType = TABLE_COMPONENT;
    private int reportType = NORMAL;
    private ReportComponent component = null;
    public JSONObject request = null;


    /**
     * A null reportId stores nothing, so the name, category, label and time range keep their
     * defaults and no fields are set. The request must be placed on sqp before
     * populateReportDetails runs, because that method reads the resource bundle from
     * sqp.requestParams.
     */
    public SubReportHandler(Long reportId, Long viewID, Long userId, JSONObject request, boolean isSummary) {
        
            if (reportId != null) {
            this.request = request;
                reportID = reportId;
                this.viewID = viewID;
                sqp.setUserID(userId);
            sqp.setRequestParams(request);
            this.isSummary = isSummary;
                try {
                populateReportDetails();
                } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
        
    }

    /**
     * A missing JSON key or a failed lookup throws inside the try and is logged. Members assigned
     * before that point keep their new values, and sqp.setFields is not called.
     */
    private void populateReportDetails() {
        try {
            isSplitSummaryReport = false;
        FieldDetails feilds = new FieldDetails();
        ArrayList<ReportsFieldInfo<?>> reportFields = new ArrayList<>();
        ADSResourceBundle rb = (ADSResourceBundle) sqp.requestParams.get("rb");
        JSONObject reportInputParams = this.request.getJSONObject("inputParams");
        JSONObject tabInputParams = this.request.getJSONObject("tabInputParams");
        JSONObject reportDetailsMap = reportInputParams.getJSONObject("reportDetailsMap");
        String cvName = tabInputParams.getString("displayName");
        Long groupId = reportDetailsMap.getLong("REPORT_CATEGORY_ID");
        JSONObject subCategoryObject = CustomReportsUtil.getSubCategoryGroupDetails(groupId);
        // The group name is looked up under the sub-category value plus ".group_name". A result
        // that still contains that suffix is treated as an unresolved key, and the raw value is
        // used instead.
        String subCategoryGroupName = rb.getString(subCategoryObject.getString("value").concat(".group_name"));
        if (subCategoryGroupName.contains(".group_name")) {
            subCategoryGroupName = subCategoryObject.getString("value");
        }
        // For example, group name Auth, TITLE Failures and view display name Default give "Auth -
        // Failures (Default)". This becomes both reportName and the sqp title.
        String reportName = subCategoryGroupName + " - " + reportDetailsMap.getString("TITLE") + " (" + cvName + ")";
        // This id from inputParams replaces the constructor's reportId once it is assigned to
        // reportID below. It is the id used for the category lookup and the column lookup.
        Long reportId = reportInputParams.getLong("reportId");
        Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
        String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
        this.categoryName = categoryName;
        int selectedUserServer = reportInputParams.getInt("selectedUserServer");
        // A criteriaType of -1 forces selectedUserServer to 2, so both the label and the summary
        // grouping column become the date ones.
        if(tabInputParams.getInt("criteriaType")==-1){
            selectedUserServer=2;
        }
        int businessHour = reportInputParams.getInt("businessHour");
        userHostLabel = ReportUtil.getUserHostLabel(selectedUserServer, rb);
        reportTimeRange = ReportUtil.getReportTimeRange(businessHour, sqp.getUserID(), rb);
        this.reportID = reportId;
        if (categoryName.equalsIgnoreCase("Windows")) {
                sqp.setIsWindowsQuery(true);
            }
        this.reportName = reportName;
            sqp.setTitle(reportName);
        long cvId = tabInputParams.getLong("cvId");
        if (isSummary) {
            component = new UEBAChartComponent();
            // The chart gets a single visible row field. Its key and its display name are both the
            // localized label chosen below.
            ReportsFieldInfo<String> field = new ReportsFieldInfo<>();
            field.setIsViewField(true);
            // 0 = user, 1 = host, 2 = date
            switch (selectedUserServer) {
                case 0:
                    field.setDisplayName(rb.getString("ueba.common.username"));
                    field.setFieldKey(rb.getString("ueba.common.username"));
                    break;
                case 1:
                    field.setDisplayName(rb.getString("ueba.common.hostname"));
                    field.setFieldKey(rb.getString("ueba.common.hostname"));
                    break;
                case 2:
                    field.setDisplayName(rb.getString("ueba.common.date"));
                    field.setFieldKey(rb.getString("ueba.common.date"));
                    break;
            }
            // A selectedUserServer outside 0 to 2 matches no case, so the field is still added but
            // has no key or display name.
            reportFields.add(field);
        } else {
            component = new UEBATableReportComponent();
            JSONArray columnList = ReportUtil.getInstance().getReportColumnList(cvId, reportID, "", "", rb);
            JSONObject messageColumn = new JSONObject(), anomalyColumn = new JSONObject();
            for (int i = 0; i < columnList.length(); i++) {
                ReportsFieldInfo<String> field = new ReportsFieldInfo<>();
                JSONObject column = columnList.getJSONObject(i);
                String columnAlias = (String) column.get("columnalias");
                // VIEW_DETAILS columns are dropped. Any alias containing MSGFIELD or ANOMALY is
                // held aside instead of being added in order, and if several match, the last one
                // seen is kept. An alias containing both counts as the message column.
                if (!(columnAlias.equals("VIEW_DETAILS") || columnAlias.contains("ANOMALY") || columnAlias.contains("MSGFIELD"))) {
                    field.setFieldKey(columnAlias);
                    field.setIsViewField((Boolean) column.get("visible"));
                    field.setDisplayName((String) column.get("displayname"));
                    reportFields.add(field);
                } else if (columnAlias.contains("MSGFIELD")) {
                    messageColumn = column;
                } else if (columnAlias.contains("ANOMALY")) {
                    anomalyColumn = column;
                }
            }
            // The anomaly column is inserted at position 0, and the message column is later also
            // inserted at 0, so the final order is message, anomaly, then the other columns in
            // view order. The anomaly key becomes UEBA_ANOMALY_MESSAGE, which
            // TableReportDataSource turns into plain text.
            if (anomalyColumn.length() > 0) {
                ReportsFieldInfo<String> fieldInfo = new ReportsFieldInfo<>();
                fieldInfo.setFieldKey("UEBA_ANOMALY_MESSAGE");
                fieldInfo.setIsViewField((Boolean) anomalyColumn.get("visible"));
                fieldInfo.setDisplayName((String) anomalyColumn.get("displayname"));
                reportFields.add(0, fieldInfo);
            }
            if (messageColumn.length() > 0) {
                ReportsFieldInfo<String> fieldInfo = new ReportsFieldInfo<>();
                fieldInfo.setFieldKey("MSGFIELD");
                fieldInfo.setIsViewField((Boolean) messageColumn.get("visible"));
                fieldInfo.setDisplayName((String) messageColumn.get("displayname"));
                reportFields.add(0, fieldInfo);
            }
            }
            feilds.setRowFieldList(reportFields);
            sqp.setFields(feilds);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public SearchQueryParams getSqp() {
        return sqp;
    }

    public void setDate(JSONObject date, TimeZone timeZone) throws JSONException {
        sqp.setDate(date, timeZone);
    }

    public void setReportTitle(String title) {
        sqp.setTitle(title);
    }

    /**
     * Returns null when sqp holds no field details, for example when population failed before
     * setFields.
     */
    public String[] getFields() {
        if (sqp.getFields() != null) {
            return sqp.getFields().getRowFieldsAsString();
        } else
        {
            return null;
        }
    }

    public void setDuration(Long startTime, Long endTime) {
        sqp.setDuration(startTime, endTime);
    }

    public int getComponentType() {
        return componentType;
    }

    public void setLimit(int limit) {
        sqp.setLimit(limit);
    }

    public void setStartLimit(int startLimit) {
        sqp.setStartLimit(startLimit);
    }

    public int getReportType() {
        return reportType;
    }


    /**
     * Ignores the component chosen in populateReportDetails and builds a new table component for
     * TABLE_COMPONENT. Any other value returns null.
     */
    public ReportComponent getReportComponent(int componentType) {
        ReportComponent component = null;
        if (componentType == TABLE_COMPONENT) {
            component = new UEBATableReportComponent();
        } 
        return component;
    }

    public void setTimeZone(TimeZone timeZone) {
        sqp.setTimeZone(timeZone);
    }

    /**
     * Always false: populateReportDetails resets the flag, and nothing sets it to true.
     */
    public boolean isSplitReport() {
        return isSplitSummaryReport;
    }

    @Override
    public String getReportName() {
        return reportName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getUserHostLabel() {
        return userHostLabel;
    }

    public String getReportTimeRange() {
        return reportTimeRange;
    }

    public Long getReportId() {
        return reportID;
    }

    @Override
    public String getReportFormat() {
        return sqp.getFileType();
    }

    /**
     * Returns the component chosen in populateReportDetails. It is null if reportId was null or if
     * population failed before a component was chosen.
     */
    @Override
    public ReportComponent getReportComponent() {
        return component;
    }

    @Override
    public Long getStartTime() {
        return sqp.getStartTime();
    }

    @Override
    public Long getEndTime() {
        return sqp.getEndTime();
    }

}
