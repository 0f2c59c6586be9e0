/*
 * Feeds the rows of an Elasticsearch scroll search to the report writer one page at a time. The
 * constructor converts the first page, next advances through the current page, and getNextSet
 * pulls the following page when the current one runs out. Each hit becomes a row of the visible
 * fields: time, severity, anomaly message and sub-category values are rewritten for display, and
 * missing fields are shown as "-". The status updater attached later carries the total, the
 * completed count and the force-stop flag. When the scroll ends, it is cleared and a successful
 * export is audited.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.util.MapFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class TableReportDataSource extends ReportDataSource {

    private static final Logger LOGGER = Logger.getLogger(TableReportDataSource.class.getName());
    private boolean isCompleted = false;
    private SearchResponse response;
    private FieldDetails fields;
    private boolean windowsQuery;
    /**
     * The maximum number of rows to export in total, read from MAX_EXPORT_COUNT. It stays 0 unless
     * that parameter is a String.
     */
    private Long limit = 0L;
    /**
     * Counts the rows added across all pages; it is compared with limit to stop early.
     */
    private Long printedEntries = 0L;
    private TimeZone timeZone;
    ADSResourceBundle rb = null;
    Locale locale = null;

    public TableReportDataSource(SearchResponse response, FieldDetails fields, boolean windowsQuery, TimeZone timeZone, ADSResourceBundle rb, Locale locale) {
        this.response = response;
        this.fields = fields;
        this.windowsQuery = windowsQuery;
        this.timeZone = timeZone;
        this.rb = rb;
        this.locale = locale;
        // A non-numeric string makes Long.parseLong throw out of the constructor.
        Object maxCount = GeneralUtil.getSysParams("MAX_EXPORT_COUNT");
        if (maxCount instanceof String) {
            limit = Long.parseLong((String) maxCount);
        }
        getExportReport();
    }

    @Override
    public boolean next() {
        // A force-stopped status ends iteration at once, before the page position moves.
        if(status != null && status.isForceStop()){
            return false;
        }
        // Each row still in the current page is counted toward the completed total. Past the end
        // of the page, control passes to getNextSet, which either loads the next page or finishes.
        index++;
        if (index < tableData.size()) {
                if(status != null){
                    status.incrementCompletedEntries();
                }
            return true;
        } else {
            return getNextSet();
        }
    }

    /**
     * If not completed, it fetches the next page using the previous response's scroll id and
     * restarts at row 0. An empty page marks the scroll done, and the recursive call then takes
     * the finishing branch. If completed, it clears the scroll, records a success audit when the
     * status has a client IP, and returns false.
     */
    private boolean getNextSet() {
        if (!isCompleted) {
            index = 0;
            String scrollID = response.getScrollId();
            response = ESRetriever.executeQueryWithScroll(scrollID);
            getExportReport();
            if (tableData.isEmpty()) {
                isCompleted = true;
                return getNextSet();
            }
            return true;
        } else {

            String scrollId = response.getScrollId();
            if (scrollId != null) {
                ESRetriever.clearScroll(scrollId);
            }
            Long userId = status.getUserID();
            if(status.getClientIp() != null){
                TechnicianAudit.recordTechnicianLogonAudit(userId, GeneralUtil.getUserName(userId), status.getClientIp(), 
                TechnicianAudit.TechinicianAuditCategory.EXPORT, TechnicianAudit.TechinicianAuditActions.EXPORT_REPORT, 
                TechnicianAudit.TechinicianAuditStatus.SUCCESS,  "ueba.techAudit.details.export_success", status.getReportName(), status.getFileType());
            }
            return false;
        }

    }

    private void getExportReport() {
        // Each call replaces the page buffer, so the rows from the previous page are gone.
        tableData = new ArrayList<>();
        SearchHits searchHits = response.getHits();
        LOGGER.info("EXPORT::: Total Hits: " + searchHits.getTotalHits());
        Iterator<?> it = searchHits.iterator();
        List<ReportsFieldInfo<?>> fieldsList = fields.getRowFieldList();
        List<ReportsFieldInfo<?>> viewFields = new ArrayList<>();
        Map<?, ?> source;

        // Only fields marked as view fields become columns, and they keep the row-field order.
        fieldsList.forEach((field) -> {
            if (field.isViewField()) {
                viewFields.add(field);
            }
        });
        int count = 0;
        while (it.hasNext()) {
            SearchHit sh = (SearchHit) it.next();
            source = sh.getSourceAsMap();
            String field;
            ArrayList<Object> eachrow = new ArrayList<>();
            for (ReportsFieldInfo viewField : viewFields) {
                field = viewField.getFieldKey().toString();
                // Views name the message column MESSAGE, while the source document stores it under
                // MSGFIELD.
                if (field.equals("MESSAGE")) {
                    field = "MSGFIELD";
                }
                if ((source.containsKey(field))) {

                    if (field.equalsIgnoreCase("TIME")) {

                        SimpleDateFormat sdf = new SimpleDateFormat(DateTimeUtil.getDateFormat());
                        long millis = Long.parseLong(source.get("TIME").toString());
                        // The stored TIME value is parsed as a long of milliseconds and formatted
                        // for the caller's locale before the field conversion.
                        String formattedTime = DateTimeUtil.formatDate(millis, locale);
                        eachrow.add(viewField.covertData(formattedTime, windowsQuery, timeZone));
                    } else if (field.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE")) {
                        String uebaAnomalyMessage = source.get(field).toString();
                        // Placeholders are filled from the anomaly map. Then each <br> becomes a
                        // line break and every other tag is removed with a non-greedy match, so
                        // "a<br><b>x</b>" becomes a, a newline, then x.
                        uebaAnomalyMessage = MapFormat.format(uebaAnomalyMessage, DashboardUtil.anomalyHashMap(rb));
                        String noHtmlTagString = uebaAnomalyMessage.replaceAll("<br>", "\n");
                        noHtmlTagString = noHtmlTagString.replaceAll("\\<.*?\\>", "");
                        eachrow.add(viewField.covertData(noHtmlTagString, windowsQuery, timeZone));
                    } else if (field.equals("SEVERITY")) {
                        // The numeric severity is shown through the Windows converter or the
                        // syslog converter, depending on the query type.
                        Integer severity = Integer.parseInt(source.get("SEVERITY").toString());
                        eachrow.add(viewField.covertData(windowsQuery ? WindowsSeverityConverter.convertForDisplay(severity) : SysLogSeverityConverter.convertForDisplay(severity), windowsQuery, timeZone));
                    } else if (field.equalsIgnoreCase("UEBA_SUB_CATEGORY_NAME")) {
                        String subcategory = source.get(field).toString();
                        // Only values that are resource keys are localized, using the key plus
                        // ".sub_category_name"; other values pass through unchanged.
                        if (subcategory.startsWith("ueba.sub_category.")) {
                            subcategory = rb.getString(subcategory + ".sub_category_name");
                        }
                        eachrow.add(viewField.covertData(subcategory, windowsQuery, timeZone));
                    } else {
                        eachrow.add(viewField.covertData(source.get(field), windowsQuery, timeZone));
                    }
                } else {
                    eachrow.add("-");
                }
            }
            addRow(eachrow);
            printedEntries++;
            // Once the export limit is reached, the page loop stops early. The count check below
            // then marks the scroll finished, because count stays below the page size.
            if (printedEntries >= limit) {
                break;
            }
            count++;
        }
        // fewer hits than a full scroll page means this was the last page
        if (count < 10000) {
            isCompleted = true;
        }
    }

    @Override
    public void setStatusUpdater(ReportStatusUpdater status){
        this.status = status;
        status.updateReportStatus(1);
        Long total = status.getTotalEntries();
        Long thisTotalHits = response.getHits().totalHits;

        if(thisTotalHits > limit){
            thisTotalHits = limit;
        }

        if(total.equals(0L)){
            status.setTotalEntries(total+thisTotalHits);
        }else{
            status.setTotalEntries(thisTotalHits);
        }
    }
}
