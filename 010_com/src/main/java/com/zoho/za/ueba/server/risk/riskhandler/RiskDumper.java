/*
 * Writes the in-memory risk state to the database in batches. commitRisks drops and recreates
 * three "_temp" tables, then calls writeToFiles, which reads RiskScoreHandler.cardLatestList and
 * expiredSessions and AnomalyHandler.anomMapList and cardMapList. writeToFiles sends rows for
 * existing records through the update importer into the temp tables and sends new rows through the
 * insert importer into the main tables. Every 5000 rows, the current writer object is queued for
 * the BatchDump thread, which calls dumpDataBase on it. Once the thread has drained the queue and
 * been joined, commitRisks merges each non-empty temp table into its main table and drops it. The
 * temp tables must exist before writeToFiles runs, because the update rows are written into them.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.api.querygenerator.NoSqlWriterObject;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertCardParser;
import com.zoho.za.ueba.server.dump.DumpQueue;
import com.zoho.za.ueba.server.risk.riskutil.CardUtils;
import com.zoho.za.ueba.server.risk.riskutil.SessionDetails;
import com.zoho.za.ueba.server.risk.riskutil.UserRiskKeyClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RiskDumper {
    /**
     * The shared singleton, created lazily by getInstance.
     */
    private static RiskDumper writer = null;
    /**
     * Each importer holds one writer at a time; the update importer is pointed at the temp tables
     * and the insert importer at the main tables.
     */
    private FiletoDBImporter updateDBImporter = new FiletoDBImporter();
    private FiletoDBImporter insertDBImporter = new FiletoDBImporter();
    /**
     * Shared by every writeToFiles run; it is set back to null after each join so the next run
     * builds a new thread, since a Java Thread cannot be started twice.
     */
    static BatchDump riskDumpThread;

    /**
     * The whole check runs under the class lock, so concurrent first callers all get the same
     * instance.
     */
    public static RiskDumper getInstance() {
        synchronized (RiskDumper.class) {
            if (writer == null) {
                writer = new RiskDumper();
            }
        }
        return writer;
    }

    private RiskDumper() {
    }

    /**
     * Returns true only when writeToFiles succeeds and all three merges finish; it returns false
     * on a write failure or on any exception, and it leaves the temp tables in place in that case.
     */
    public static boolean commitRisks() {
        try {
            List<String> columns = new ArrayList<>();
            columns.add("MAPPER_ID");
            columns.add("ANOMALY_ID");
            columns.add("ANOMALY_SCORE");
            // Each temp table is dropped before it is created, so every run starts from empty temp
            // tables, including any left behind by an earlier run that returned false. Each temp
            // table keeps only the key column and the columns that the update rows carry.
            DBUtil.dropTempTable("UEBACardAnomalyMapper_temp");
            DBUtil.createTable("UEBACardAnomalyMapper", "_temp", columns, false, false, null);
            
            columns = new ArrayList<>();
            columns.add("MAPPER_ID");
            columns.add("CHILD_ENTRY_ID");
            columns.add("ANOMALY_SCORE");
            DBUtil.dropTempTable("UEBACardCardMapper_temp");
            DBUtil.createTable("UEBACardCardMapper", "_temp", columns, false, false, null);
            
            columns = new ArrayList<>();
            columns.add("ENTRY_ID");
            columns.add("LAST_UPDATE");
            columns.add("RISK_SCORE");
            columns.add("IS_LATEST");
            columns.add("DECAY_FACTOR");
            DBUtil.dropTempTable("UEBAUserCardHistory_temp");
            DBUtil.createTable("UEBAUserCardHistory", "_temp", columns, false, false, null);

            // writeToFiles does not return until its dump thread has written every queued batch,
            // so the temp tables are fully loaded before the merges below read them.
            if (RiskDumper.writeToFiles()) {

                LogWriter.RISK.finest("RiskDumper.commitRisks writeToFiles merging temp tables");


                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBACardAnomalyMapper_temp"));
    		query.addSelectColumn(Column.getColumn("UEBACardAnomalyMapper_temp", "*"));
    		// All temp rows are loaded only to test whether the table is empty; the merge is
    		// skipped when there is nothing to apply.
    		DataObject dobj = CommonUtil.getPersistence().get(query);
                if(!dobj.isEmpty()){
                    columns = new ArrayList<>();
                    columns.add("MAPPER_ID");
                    columns.add("ANOMALY_ID");
                    columns.add("ANOMALY_SCORE");
                    // DBUtil.updateDB gets the main table, its temp table and the same columns the
                    // temp table was created with.
                    DBUtil.updateDB("UEBACardAnomalyMapper", "UEBACardAnomalyMapper_temp", columns);
                }
                // The temp table is dropped whether or not it had rows.
                DBUtil.dropTempTable("UEBACardAnomalyMapper_temp");
                 
                
                query = new SelectQueryImpl(Table.getTable("UEBACardCardMapper_temp"));
    		query.addSelectColumn(Column.getColumn("UEBACardCardMapper_temp", "*"));
    		dobj = CommonUtil.getPersistence().get(query);
                if(!dobj.isEmpty()){
                    columns = new ArrayList<>();
                    columns.add("MAPPER_ID");
                    columns.add("CHILD_ENTRY_ID");
                    columns.add("ANOMALY_SCORE");
                    DBUtil.updateDB("UEBACardCardMapper", "UEBACardCardMapper_temp", columns);
                }
                DBUtil.dropTempTable("UEBACardCardMapper_temp");
                 
                
                query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory_temp"));
    		query.addSelectColumn(Column.getColumn("UEBAUserCardHistory_temp", "*"));
    		dobj = CommonUtil.getPersistence().get(query);
                if(!dobj.isEmpty()){
                    columns = new ArrayList<>();
                    columns.add("ENTRY_ID");
                    columns.add("LAST_UPDATE");
                    columns.add("RISK_SCORE");
                    columns.add("IS_LATEST");
                    columns.add("DECAY_FACTOR");
                    DBUtil.updateDB("UEBAUserCardHistory", "UEBAUserCardHistory_temp", columns);
                }
                DBUtil.dropTempTable("UEBAUserCardHistory_temp");

                

                LogWriter.RISK.finest("RiskDumper.commitRisks writeToFiles merged");
                return true;
            }

            return false;
        } catch (Exception e) {
            // The exception is logged and the call reports false; temp tables created above stay
            // until the next call drops them.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Returns true after every batch has been queued and the dump thread has finished; any
     * exception stops the thread and returns false.
     */
    private static boolean writeToFiles() {

        try {
            // These count rows in the current update batch and the current insert batch. They are
            // reset after each table's final flush, so every table's batches start from zero.
            int tempTableCount = 0;
            int tableCount = 0;
            // Both writers are aimed at the card history tables before the first loop.
            getInstance().updateDumperInit("UEBAUserCardHistory_temp");
            getInstance().insertDumperInit("UEBAUserCardHistory");

            // The consumer thread is started before any rows are built, so full batches are
            // written to the database while later ones are still being filled.
            if (riskDumpThread == null) {
                riskDumpThread = new BatchDump();
            }
            if (riskDumpThread.isAlive() == false) {
                riskDumpThread.start();
            }

            // For each latest-session entry, a key flagged as an update becomes a temp-table row
            // holding only the changed fields. Any other key becomes a full new history row
            // carrying the entry date, card, entity and type. Both kinds are written with
            // IS_LATEST 1.
            for (Map.Entry<UserRiskKeyClass, SessionDetails> mE : RiskScoreHandler.cardLatestList.entrySet()) {
                UserRiskKeyClass userRiskKey = mE.getKey();
                SessionDetails sessionDetails = mE.getValue();
                LogWriter.RISK.finer("1:" + userRiskKey.toString() + "<->" + sessionDetails.toString());
                if ((Boolean) userRiskKey.getIsUpdate()) {
                    JSONObject riskData = new JSONObject();
                    riskData.put("ENTRY_ID", sessionDetails.getEntryID());
                    riskData.put("LAST_UPDATE", sessionDetails.getLastUpDate());
                    riskData.put("RISK_SCORE", sessionDetails.getRiskScore());
                    riskData.put("IS_LATEST", 1);
                    riskData.put("DECAY_FACTOR", sessionDetails.getDecayFactor());
                    getInstance().updateRiskData(riskData);
                    tempTableCount++;
                    // At 5000 rows the current writer object is queued as element 0 of a one-item
                    // list, and the importer is reinitialized so later rows go into a new object.
                    // For example, 12000 update rows from this loop and the expired loop give two
                    // queued batches of 5000 here and 2000 in the flush below.
                    if (tempTableCount >= 5000) {
                        List<NoSqlWriterObject> ar = new ArrayList<>();
                        ar.add(0, getInstance().getUpdateDumper());
                        riskDumpThread.dumpQueue.add(ar);
                        getInstance().updateDumperInit("UEBAUserCardHistory_temp");
                        tempTableCount = 0;
                    }
                } else {
                    JSONObject riskData = new JSONObject();
                    riskData.put("ENTRY_ID", sessionDetails.getEntryID());
                    riskData.put("ENTRY_DATE", userRiskKey.getEntryDate());
                    riskData.put("LAST_UPDATE", sessionDetails.getLastUpDate());
                    riskData.put("CARD_ID", userRiskKey.getParentCardID());
                    riskData.put("ENTITY_ID", userRiskKey.getEntityID());
                    riskData.put("RISK_SCORE", sessionDetails.getRiskScore());
                    riskData.put("ENTITY_TYPE", userRiskKey.getEntityType());
                    riskData.put("IS_LATEST", 1);
                    riskData.put("DECAY_FACTOR", sessionDetails.getDecayFactor());
                    getInstance().insertRiskData(riskData);
                    tableCount++;
                    if (tableCount >= 5000) {
                        List<NoSqlWriterObject> ar = new ArrayList<>();
                        ar.add(0, getInstance().getInsertDumper());
                        riskDumpThread.dumpQueue.add(ar);
                        getInstance().insertDumperInit("UEBAUserCardHistory");
                        tableCount = 0;
                    }
                }

                // Cards marked for display are also passed to AlertCardParser, whether the row was
                // an update or an insert. The score is scaled by 100 and truncated to an int, so
                // 0.734 becomes 73.
                if (CardUtils.getCardValues((Long) userRiskKey.getParentCardID()).isToDisplay()){
                    Map<String, Object> riskScoreMap = new HashMap<>();
                    riskScoreMap.put("SESSION_ENTRY_ID", sessionDetails.getEntryID());
                    riskScoreMap.put("CARD_ID", userRiskKey.getParentCardID());
                    riskScoreMap.put("RISK_SCORE", (int) (sessionDetails.getRiskScore() * 100));
                    riskScoreMap.put("ENTITY_ID", userRiskKey.getEntityID());
                    riskScoreMap.put("ENTITY_TYPE", userRiskKey.getEntityType());
                    AlertCardParser.addCardMap(riskScoreMap);
                }
            }

            // Expired sessions go into the same temp table and use the same counter as the update
            // branch above, but with IS_LATEST set to 0.
            for (SessionDetails sessionDetails : RiskScoreHandler.expiredSessions) {
                JSONObject riskData = new JSONObject();
                LogWriter.RISK.finer("2:" + sessionDetails.toString());
                riskData.put("ENTRY_ID", sessionDetails.getEntryID());
                riskData.put("LAST_UPDATE", sessionDetails.getLastUpDate());
                riskData.put("RISK_SCORE", sessionDetails.getRiskScore());
                riskData.put("IS_LATEST", 0);
                riskData.put("DECAY_FACTOR", sessionDetails.getDecayFactor());
                getInstance().updateRiskData(riskData);
                tempTableCount++;
                if (tempTableCount >= 5000) {
                    List<NoSqlWriterObject> ar = new ArrayList<>();
                    ar.add(0, getInstance().getUpdateDumper());
                    riskDumpThread.dumpQueue.add(ar);
                    getInstance().updateDumperInit("UEBAUserCardHistory_temp");
                    tempTableCount = 0;
                }
            }

            // Partial batches are queued here, before the writers are reinitialized for the
            // anomaly mapper tables, so those rows are not left behind in the replaced writer.
            if (tempTableCount != 0) {
                List<NoSqlWriterObject> ar = new ArrayList<>();
                ar.add(0, getInstance().getUpdateDumper());
                riskDumpThread.dumpQueue.add(ar);
                tempTableCount = 0;
            }
            if (tableCount != 0) {
                List<NoSqlWriterObject> ar = new ArrayList<>();
                ar.add(0, getInstance().getInsertDumper());
                riskDumpThread.dumpQueue.add(ar);
                tableCount = 0;
            }

            getInstance().updateDumperInit("UEBACardAnomalyMapper_temp");
            getInstance().insertDumperInit("UEBACardAnomalyMapper");

            // An entry that already has a MAPPER_ID becomes a temp-table update of its anomaly id
            // and score. Any other entry gets a new mapper id and is inserted, with its key split
            // on "_", so "101_7" gives ENTRY_ID 101 and CARD_ID 7.
            for (Map.Entry<String, JSONObject> mE : AnomalyHandler.anomMapList.entrySet()) {
                LogWriter.RISK.finer("3:" + mE.getKey() + "<->" + mE.getValue().toString());
                if (((JSONObject) mE.getValue()).has("MAPPER_ID")) {
                    JSONObject anomJSON = new JSONObject();
                    anomJSON.put("MAPPER_ID", ((JSONObject) mE.getValue()).getLong("MAPPER_ID"));
                    anomJSON.put("ANOMALY_ID", ((JSONObject) mE.getValue()).getLong("ID"));
                    anomJSON.put("ANOMALY_SCORE", ((JSONObject) mE.getValue()).getDouble("SCORE"));
                    getInstance().updateRiskData(anomJSON);
                    tempTableCount++;
                    if (tempTableCount >= 5000) {
                        List<NoSqlWriterObject> ar = new ArrayList<>();
                        ar.add(0, getInstance().getUpdateDumper());
                        riskDumpThread.dumpQueue.add(ar);
                        getInstance().updateDumperInit("UEBACardAnomalyMapper_temp");
                        tempTableCount = 0;
                    }
                } else {
                    String[] cardEntryIDs = mE.getKey().split("_");
                    JSONObject anomJSON = new JSONObject();
                    anomJSON.put("MAPPER_ID", generateMapperID("UEBACardAnomalyMapper"));
                    anomJSON.put("ENTRY_ID", Long.parseLong(cardEntryIDs[0]));
                    anomJSON.put("CARD_ID", Long.parseLong(cardEntryIDs[1]));
                    anomJSON.put("ANOMALY_ID", ((JSONObject) mE.getValue()).getLong("ID"));
                    anomJSON.put("ANOMALY_SCORE", ((JSONObject) mE.getValue()).getDouble("SCORE"));
                    getInstance().insertRiskData(anomJSON);
                    tableCount++;
                    if (tableCount >= 5000) {
                        List<NoSqlWriterObject> ar = new ArrayList<>();
                        ar.add(0, getInstance().getInsertDumper());
                        riskDumpThread.dumpQueue.add(ar);
                        getInstance().insertDumperInit("UEBACardAnomalyMapper");
                        tableCount = 0;
                    }
                }

            }
            if (tempTableCount != 0) {
                List<NoSqlWriterObject> ar = new ArrayList<>();
                ar.add(0, getInstance().getUpdateDumper());
                riskDumpThread.dumpQueue.add(ar);
                tempTableCount = 0;
            }
            if (tableCount != 0) {
                List<NoSqlWriterObject> ar = new ArrayList<>();
                ar.add(0, getInstance().getInsertDumper());
                riskDumpThread.dumpQueue.add(ar);
                tableCount = 0;
            }

            getInstance().updateDumperInit("UEBACardCardMapper_temp");
            getInstance().insertDumperInit("UEBACardCardMapper");


            // This follows the same update-or-insert split as the anomaly map, except that the
            // value's "ID" is stored as CHILD_ENTRY_ID.
            for (Map.Entry<String, JSONObject> mE : AnomalyHandler.cardMapList.entrySet()) {
                LogWriter.RISK.finer("4:" + mE.getKey() + "<->" + mE.getValue().toString());
                if (((JSONObject) mE.getValue()).has("MAPPER_ID")) {
                    JSONObject anomJSON = new JSONObject();
                    anomJSON.put("MAPPER_ID", ((JSONObject) mE.getValue()).getLong("MAPPER_ID"));
                    anomJSON.put("CHILD_ENTRY_ID", ((JSONObject) mE.getValue()).getLong("ID"));
                    anomJSON.put("ANOMALY_SCORE", ((JSONObject) mE.getValue()).getDouble("SCORE"));
                    getInstance().updateRiskData(anomJSON);
                    tempTableCount++;
                    if (tempTableCount >= 5000) {
                        List<NoSqlWriterObject> ar = new ArrayList<>();
                        ar.add(0, getInstance().getUpdateDumper());
                        riskDumpThread.dumpQueue.add(ar);
                        getInstance().updateDumperInit("UEBACardCardMapper_temp");
                        tempTableCount = 0;
                    }
                } else {
                    String[] cardEntryIDs = mE.getKey().split("_");
                    JSONObject anomJSON = new JSONObject();
                    anomJSON.put("MAPPER_ID", generateMapperID("UEBACardCardMapper"));
                    anomJSON.put("ENTRY_ID", Long.parseLong(cardEntryIDs[0]));
                    anomJSON.put("CARD_ID", Long.parseLong(cardEntryIDs[1]));
                    anomJSON.put("CHILD_ENTRY_ID", ((JSONObject) mE.getValue()).getLong("ID"));
                    anomJSON.put("ANOMALY_SCORE", ((JSONObject) mE.getValue()).getDouble("SCORE"));
                    getInstance().insertRiskData(anomJSON);
                    tableCount++;
                    if (tableCount >= 5000) {
                        List<NoSqlWriterObject> ar = new ArrayList<>();
                        ar.add(0, getInstance().getInsertDumper());
                        riskDumpThread.dumpQueue.add(ar);
                        getInstance().insertDumperInit("UEBACardCardMapper");
                        tableCount = 0;
                    }
                }

            }
            // This is the final flush; the counters are not reset because nothing reads them
            // afterwards.
            if (tempTableCount != 0) {
                List<NoSqlWriterObject> ar = new ArrayList<>();
                ar.add(0, getInstance().getUpdateDumper());
                riskDumpThread.dumpQueue.add(ar);
            }
            if (tableCount != 0) {
                List<NoSqlWriterObject> ar = new ArrayList<>();
                ar.add(0, getInstance().getInsertDumper());
                riskDumpThread.dumpQueue.add(ar);
            }


            // syncDone is set before notifyQueue so that a waiting thread wakes, sees the flag and
            // exits once the queue is empty. join then blocks until the last batch has been
            // written.
            if (riskDumpThread.isAlive()) {
                riskDumpThread.syncDone = true;
                riskDumpThread.dumpQueue.notifyQueue();
                riskDumpThread.join();
                riskDumpThread = null;
            }
            return true;

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // On failure the thread is still told to finish and is joined, so it does not stay
            // parked in waitQueue. If the join is interrupted, the interrupt flag is restored.
            if (riskDumpThread != null) {
                riskDumpThread.syncDone = true;
                riskDumpThread.dumpQueue.notifyQueue();
                try {
                    riskDumpThread.join();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                riskDumpThread = null;
            }
            return false;
        }
    }

    /**
     * Builds an empty Row for the named table and lets DataAccess.generateValues fill its
     * generated MAPPER_ID, which is returned as a Long. It returns null if any step throws.
     */
    private static Long generateMapperID(String data) {
        try {
            Row SubRow = new Row(data);
            DataAccess.generateValues(SubRow);
            LogWriter.RISK.finest("RiskDumper generateMapperID " + data + " ->" + SubRow.get("MAPPER_ID").toString());
            return Long.parseLong(SubRow.get("MAPPER_ID").toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns whatever writer object the update importer currently holds; writeToFiles queues it
     * just before reinitializing that importer.
     */
    NoSqlWriterObject getUpdateDumper() {
        return updateDBImporter.getGeneralRiskDumper();
    }

    NoSqlWriterObject getInsertDumper() {
        return insertDBImporter.getGeneralRiskDumper();
    }

    /**
     * Points the update importer at a new table; writeToFiles calls it at the start of each table
     * and after each full batch.
     */
    private void updateDumperInit(String updateTableName) {
        updateDBImporter.generalRiskDumperInit(updateTableName);
    }

    private void insertDumperInit(String updateTableName) {
        insertDBImporter.generalRiskDumperInit(updateTableName);
    }

    /**
     * A failed write is only logged, so the row is skipped but still counted toward the batch size
     * by the caller.
     */
    private synchronized void insertRiskData(JSONObject event) {
        try {
            insertDBImporter.generalRiskWriteInfo(event);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private synchronized void updateRiskData(JSONObject event) {
        try {
            updateDBImporter.generalRiskWriteInfo(event);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * This is the single consumer of dumpQueue. Each queued item is a list whose element 0 is the
     * NoSqlWriterObject to write.
     */
    static class BatchDump extends Thread {

        DumpQueue dumpQueue = new DumpQueue();
        /**
         * Set to true by writeToFiles only after its last batch has been queued.
         */
        Boolean syncDone = false;

        @Override
        public void run() {

            // The loop exits only when waitOrNotify sees an empty queue with syncDone set, so
            // every queued batch is written before the thread ends.
            while (!this.waitOrNotify()) {
                List Details = dumpQueue.remove();
                // remove can return null, for example after a wakeup with nothing queued, so that
                // case is skipped and the loop checks again.
                if (Details != null) {
                    NoSqlWriterObject fileImporter = (NoSqlWriterObject) Details.get(0);
                    fileImporter.dumpDataBase();
                }
            }

        }

        /**
         * Returns false right away while batches are pending. When the queue is empty and work is
         * not done, it blocks in waitQueue until notified, then returns false so run checks the
         * queue again.
         */
        public boolean waitOrNotify() {
            if (dumpQueue.isEmpty()) {   // queueEmpty
                if (syncDone) {
                    return true;
                } else {
                    dumpQueue.waitQueue();
                }

            }
            return false;
        }
    }
}
