/*
 * Static helpers that add counts to per-subcategory columns of the SubcategoryAnomalyStatistics
 * table. Each public method maps its flags or anomaly type to column names and calls one private
 * update that builds column plus count inside the update query on the subcategory's row. Failures
 * are logged and reported as false, never thrown to the caller.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class DBDataDumper {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private DBDataDumper() {
    }

    /**
     * Returns false only when an exception was caught, after logging its stack trace.
     */
    private static boolean updateStatisticsCount(Integer subCategoryID, String columnName, int count) {
        LogWriter.ML.fine("Updating count Detail - SubCategoryID :" + subCategoryID + " UpdateColumn :" + columnName + " Count :" + count);
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("SubcategoryAnomalyStatistics");
            Criteria crit = new Criteria(Column.getColumn("SubcategoryAnomalyStatistics", "SUB_CATEGORY_ID"), subCategoryID, 0);
            updateQuery.setCriteria(crit);

            // Increments the column by count
            Column updateColumn = Column.createOperation(Operation.operationType.ADD, Column.getColumn("SubcategoryAnomalyStatistics", columnName), count);
            updateColumn.setType(4);

            // The target column is also the operand, so the stored value becomes old value plus
            // count; for example ANALYZED_EVENTS at 40 with count 10 becomes 50.
            updateQuery.setUpdateColumn(columnName, updateColumn);
            CommonUtil.getPersistence().update(updateQuery);
            return true;
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Always updates exactly one of TRAINED_EVENTS or ANALYZED_EVENTS, plus INGESTED_EVENTS when
     * areIngestedEvents is set; the logged result is true only if every attempted update
     * succeeded.
     */
    public static void updateSubcategoryEventCount(Integer subCategoryID, boolean isTrainedEvents, int eventsCount, boolean areIngestedEvents) {
        boolean result;
        if (isTrainedEvents) {
            result = updateStatisticsCount(subCategoryID, "TRAINED_EVENTS", eventsCount);
        } else {
            result = updateStatisticsCount(subCategoryID, "ANALYZED_EVENTS", eventsCount);
        }
        if (areIngestedEvents) {
            // &= does not short-circuit, so the ingested count is still updated when the first
            // update failed.
            result &= updateStatisticsCount(subCategoryID, "INGESTED_EVENTS", eventsCount);
        }
        LogWriter.ML.fine("Result of updating event count " + result);
    }

    /**
     * Anomaly types 1, 2 and 3 map to the time, count and pattern columns; any other type updates
     * nothing and logs false.
     */
    public static void updateSubcategoryAnomalyCount(Integer subCategoryID, int anomalyType, int anomalyCount) {
        boolean result = false;
        if (anomalyType == 1) {
            result = updateStatisticsCount(subCategoryID, "TIME_ANOMALIES", anomalyCount);
        } else if (anomalyType == 2) {
            result = updateStatisticsCount(subCategoryID, "COUNT_ANOMALIES", anomalyCount);
        } else if (anomalyType == 3) {
            result = updateStatisticsCount(subCategoryID, "PATTERN_ANOMALIES", anomalyCount);
        }
        LogWriter.ML.fine("Result of updating anomaly count " + result);
    }
}
