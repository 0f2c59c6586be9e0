/*
 * Scores a batch of events against every base model of one subcategory without ML. For each event
 * it builds a JSON record of category, subcategory, group and product IDs plus the event's own
 * fields, then for each base model resolves the entity from the model's first field and stores the
 * record as an anomaly when the score exceeds 0.2. After the batch it sets the last analyze time
 * and adds the batch size to the analyzed, optionally ingested, and task event counts. An
 * exception anywhere is logged and skips all remaining work, including those updates.
 */
package com.zoho.za.ueba.server.analytics.nonml;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;
import com.zoho.za.ueba.server.anomalydumper.DBDataDumper;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NonMLThread implements Runnable {

    private List<Event> eventList;
    private SubCategory subCatObject;
    private long endTime;
    private boolean areIngestedEvents;

    /**
     * The subcategory is looked up once here from CollectionManager; run works on this object.
     */
    public NonMLThread(List<Event> eventList, int subCategoryID, long endTime, boolean areIngestedEvents) {
        this.subCatObject = CollectionManager.getInstance().getSubcategory(subCategoryID);
        this.eventList = eventList;
        this.endTime = endTime;
        this.areIngestedEvents = areIngestedEvents;
    }

    public void run() {
        try {
            Map<Long, UEBAModelObject> baseModelMap = subCatObject.getBaseModelMap();
            int subCategoryID = subCatObject.getSubCategoryID();

            for (Event event : eventList) {
                LogWriter.GENERAL.info("NonMLThread Event received");
                // One record per event, shared by all its base models, so score and entity keys
                // set for one model stay in it for the next unless overwritten.
                JSONObject processedEvent = new JSONObject();
                String subCategoryName = ReportUtil.getSubCategoryNameI18NKey(subCategoryID);
                processedEvent.put("UEBA_CATEGORY_ID", subCatObject.getSubcategoryGroup().getCategory().getCategoryId());
                processedEvent.put("UEBA_SUB_CATEGORY_ID", subCategoryID);
                processedEvent.put("UEBA_SUB_CATEGORY_NAME", subCategoryName);
                processedEvent.put("UEBA_SUB_CATEGORY_GROUP_ID", subCatObject.getSubcategoryGroup().getGroupId());
                processedEvent.put("UEBA_PRODUCT_ID", subCatObject.getProductID());
                MLUtil.eventToJSON(event, processedEvent);
                for (Map.Entry<Long, UEBAModelObject> baseModel : baseModelMap.entrySet()) {
                    UEBAModelObject uebaModelObject = baseModel.getValue();
                    long baseModelID = uebaModelObject.getBaseModelID();
                    processedEvent.put("UEBA_BASE_MODEL_ID", baseModelID);
                    // Resolves the entity from the record and the model's first field; an empty
                    // field list throws, and the catch below then ends the whole batch.
                    JSONObject idInfo = DBServerUtil.getIDInfo(processedEvent,
                            uebaModelObject.getFieldList().get(0), subCategoryID);
                    long entityID = idInfo.getLong("ENTITY_ID");
                    int entityType = idInfo.getInt("ENTITY_TYPE");
                    float score = uebaModelObject.nonMLAnalyze(event, String.valueOf(baseModelID));
                    // A zero score adds no score key and records nothing for this model.
                    if (score != 0) {
                        processedEvent.put("UEBA_SCORE", score);
                        // Only scores above the threshold are recorded as anomalies
                        if (!(score <= 0.2)) {
                            processedEvent.put("UEBA_ENTITY_ID", entityID);
                            processedEvent.put("UEBA_ENTITY_TYPE", entityType);
                            // Type 0 is none of the 1, 2 or 3 that updateSubcategoryAnomalyCount
                            // maps to a counter column.
                            processedEvent.put("UEBA_ANOMALY_TYPE", 0);
                            DBServerUtil.dumpAnomalyData(processedEvent);
                            LogWriter.GENERAL.info("NonMLThread processedEvent " + processedEvent.toString());
                        }
                    }
                }
            }

            // Reached only if no event or model threw; otherwise the time and counts stay
            // unchanged.
            AnalyticsUtil.updateTime(subCatObject.getSubCategoryID(), "LAST_ANALYZE_TIME", endTime);
            // false selects ANALYZED_EVENTS, and the whole batch size is added, including events
            // that produced no anomaly.
            DBDataDumper.updateSubcategoryEventCount(subCategoryID, false, eventList.size(), areIngestedEvents);
            AnalyticsTask.getInstance().updateEventsCount(eventList.size());

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
