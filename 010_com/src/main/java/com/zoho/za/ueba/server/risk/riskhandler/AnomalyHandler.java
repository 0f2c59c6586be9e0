/*
 * Collects anomaly JSON objects through a bounded queue. A background thread, started by
 * initiateAnomalyHandling, drains the queue every 300 ms and folds each anomaly into a static map
 * keyed by entity, entity type, parent card and anomaly value. Each key keeps one entry, chosen by
 * the card's merge logic. Once anomProcessFinished has been called and the queue is empty,
 * storeCards runs the risk and card passes of RiskScoreHandler, commits the risks, and resets the
 * static state here, in RiskScoreHandler and in CardUtils. Callers poll getRiskCompletionStatus to
 * learn when the thread has ended.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.risk.riskutil.AnomalyMergeUtil;
import com.zoho.za.ueba.server.risk.riskutil.CardDetails;
import com.zoho.za.ueba.server.risk.riskutil.CardUtils;
import com.zoho.za.ueba.server.risk.riskutil.SessionKeyClass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AnomalyHandler {

    /**
     * Holds the current best anomaly per session key. It is shared by every instance and rebuilt
     * by clearStaticFields.
     */
    public static Map<SessionKeyClass, JSONObject> userCardAnomMapping = new LinkedHashMap<>();
    private static ArrayList<Long> userList = new ArrayList<>();
    public static Map<String, JSONObject> anomMapList = new ConcurrentHashMap<>();
    public static Map<String, JSONObject> cardMapList = new ConcurrentHashMap<>();
    /**
     * Exists only after initiateAnomalyHandling. Before that, addAnomaly just logs the exception
     * from the null queue.
     */
    private ArrayBlockingQueue<JSONObject> anomalyQueue;
    private boolean isAnomProcessFinished = false;
    private boolean isRiskCalculationComplete = false;
    private static AnomalyHandler anomObject;

    /**
     * Synchronized on the class, so concurrent callers update the shared map one at a time.
     * Returns false for a skipped or malformed anomaly. Returns true after processing all cards,
     * even when no entry was replaced.
     */
    public static synchronized boolean storeAnomaly(JSONObject anomDetails) {
        try {
            Long modelIDLong = Long.parseLong(anomDetails.get("UEBA_BASE_MODEL_ID").toString()); //No I18N
            int modelID = modelIDLong.intValue();
            // ANOMALY_ID must be a boxed Long and UEBA_ENTITY_TYPE an Integer. Other types throw
            // ClassCastException and return false.
            long anomalyID = (Long) anomDetails.get("ANOMALY_ID");
            long entityID = Long.parseLong(anomDetails.get("UEBA_ENTITY_ID").toString()); //No I18N
            int entityType = (Integer) anomDetails.get("UEBA_ENTITY_TYPE"); //No I18N
            // Scores are scaled to a 0–100 style value, for example 0.75 becomes 75.0.
            float anomalyScore = ((Number) anomDetails.get("UEBA_SCORE")).floatValue() * 100; //No I18N
            long anomalyTime = Long.parseLong(anomDetails.get("TIME").toString()); //No I18N

            LogWriter.RISK.finer("AnomalyHandler storeAnomaly (" + modelID + "," + anomalyID + "," + entityID + "," + entityType + "," + anomalyScore + "," + anomalyTime + ")"); //No I18N

            // An entity ID of -1 is skipped.
            if (entityID == -1) {
                LogWriter.RISK.finer("AnomalyHandler storeAnomaly entityID was -1"); //No I18N
                return false;
            }

            // -1 signals that no anomaly value is mapped to this model.
            long anomalyValue = CardUtils.getAnomalyValue(modelID);
            if (anomalyValue == -1) {
                LogWriter.RISK.finer("AnomalyHandler storeAnomaly anomalyValues was empty"); //No I18N
                return false;
            }
            List<CardDetails> allCardsForAnomaly = CardUtils.getAllCardsForAnomaly(anomalyValue);
            if (allCardsForAnomaly == null) {
                LogWriter.RISK.info("RiskScoreHandler storeAnomaly allCardsForAnomaly was empty");
                return false;
            }
            for (int cardItr = 0; cardItr < allCardsForAnomaly.size(); cardItr++) {
                CardDetails currentCard = allCardsForAnomaly.get(cardItr);
                // One entry is kept per entity, entity type, parent card and anomaly value, so
                // several cards can receive the same anomaly under different keys.
                SessionKeyClass sessionKey = new SessionKeyClass(entityID, entityType, currentCard.getParentCardID(), anomalyValue);
                if (userCardAnomMapping.containsKey(sessionKey)) {
                    JSONObject prevAnomEntry = userCardAnomMapping.get(sessionKey);
                    // applyMerge decides, from the card's merge logic, whether the new score
                    // displaces the stored one. CARD_INDEX records the card's position in the
                    // list.
                    if (AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), anomalyScore, Double.valueOf(prevAnomEntry.getDouble("SCORE")).floatValue())) {//No I18N
                        userCardAnomMapping.replace(sessionKey, new JSONObject()
                                .put("ID", anomalyID) //No I18N
                                .put("SCORE", anomalyScore)
                                .put("CARD_INDEX", cardItr)//No I18N
                                .put("TIME", anomalyTime));//No I18N
                    }
                } else {
                    // A linear contains check keeps each entity ID in userList only once.
                    if(!userList.contains(entityID)){
                        userList.add(entityID);
                    }
                    userCardAnomMapping.put(sessionKey, new JSONObject()
                            .put("ID", anomalyID) //No I18N
                            .put("SCORE", anomalyScore)//No I18N
                            .put("CARD_INDEX", cardItr) //No I18N
                            .put("TIME", anomalyTime));//No I18N
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    public static void clearStaticFields() {
        userCardAnomMapping = new LinkedHashMap<>();
        userList = new ArrayList<>();
        cardMapList = new ConcurrentHashMap<>();
        anomMapList = new ConcurrentHashMap<>();
        anomObject = null;
    }

    /**
     * Does nothing, not even clearing, when no anomaly was stored.
     */
    private static void storeCards() {
        if (userCardAnomMapping.isEmpty()) {
            LogWriter.RISK.info("AnomalyHandler storeCards retutning for userCardAnomMapping was empty");
        } else {
            LogWriter.RISK.info("AnomalyHandler storeCards called");
            long starttime = System.currentTimeMillis();
            // After the first successful risk pass, its results become anomMapList, and
            // computeCards switches RiskScoreHandler to card mode. The empty-body loop then
            // repeats card and risk passes while all three calls keep succeeding and entries
            // remain. cardMapList receives the last pass's results.
            if (RiskScoreHandler.computeRisk()) {
                anomMapList = RiskScoreHandler.cardAnomMapList;
                RiskScoreHandler.cardAnomMapList = new ConcurrentHashMap<>();
                RiskScoreHandler.computeCards = true;
                while (RiskScoreHandler.cardsAsAnomalies() && !userCardAnomMapping.isEmpty() && RiskScoreHandler.computeRisk());
                cardMapList = RiskScoreHandler.cardAnomMapList;
            } else {
                LogWriter.RISK.info("AnomalyHandler computeRiskForAnom returned false");
            }
            // Clearing runs only after commitRisks, so the maps assigned above are still in place
            // while risks are committed.
            RiskDumper.commitRisks();
            AnomalyHandler.clearStaticFields();
            RiskScoreHandler.clearStaticFields();
            CardUtils.clearCardLists();
            long endtime = System.currentTimeMillis();
            LogWriter.RISK.info("AnomalyHandler storeCards return time taken->" + (endtime - starttime));
            LogWriter.RISK.fine("fine log-> AnomalyHandler storeCards return time taken->" + (endtime - starttime));
            LogWriter.RISK.finer("finer log -> AnomalyHandler storeCards return time taken->" + (endtime - starttime));
            LogWriter.RISK.finest("finest log -> AnomalyHandler storeCards return time taken->" + (endtime - starttime));
        }
    }

    public void initiateAnomalyHandling() {
        // The queue holds 1000 anomalies, and addAnomaly blocks on put while it is full.
        anomalyQueue = new ArrayBlockingQueue<>(1000);
        isAnomProcessFinished = false;
        riskScoreProcessor();
    }

    public boolean getRiskCompletionStatus() {
        return isRiskCalculationComplete;
    }

    public static AnomalyHandler getInstance() {
        if (anomObject == null) {
            anomObject = new AnomalyHandler();
        }
        return anomObject;
    }

    public void addAnomaly(JSONObject anomaly) {
        try {
            anomalyQueue.put(anomaly);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void anomProcessFinished() {
        isAnomProcessFinished = true;
    }

    /**
     * The thread keeps looping while anomalies remain or the finished flag is unset. This lets
     * anomalies that arrive after anomProcessFinished still be drained before storeCards runs.
     */
    public void riskScoreProcessor() {
        try {
            this.isRiskCalculationComplete = false;
            Thread thread = new Thread(() -> {
                try {
                    LogWriter.RISK.info("AnomalyHandler riskScoreProcessor thread started"); //No I18N
                    while ((!anomalyQueue.isEmpty() || !isAnomProcessFinished)) {
                        if (!anomalyQueue.isEmpty()) {
                            ArrayList<JSONObject> anomalies = new ArrayList<>();
                            // drainTo moves everything queued at this moment, so each batch is
                            // handled in one pass.
                            anomalyQueue.drainTo(anomalies);
                            LogWriter.RISK.finest("AnomalyHandler riskScoreProcessor anomalies.size->" + anomalies.size());
                            anomalies.forEach(AnomalyHandler::storeAnomaly);
                        }
                        Thread.sleep(300);
                    }
                    LogWriter.RISK.finer("AnomalyHandler riskScoreProcessor calling storeCards");
                    storeCards();
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
                // Completion is flagged even after an exception, so it means the thread ended, not
                // that the risks were stored.
                getInstance().isRiskCalculationComplete = true;
            });
            thread.start();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
