/*
 * Loads the base models of a sub category from ModelTable and turns each row into a model object.
 * The non-ML algorithm id gives a NonMLObject; any other id gives a private MLModelObject, which
 * passes training, updating and scoring to AnomalyAnalyser. Per-entity inner models are looked up
 * in InnerModelTable and kept in a shared in-memory map once found or added. Entity details of an
 * event field come from EventUserMapping, with -1 defaults. Analysed events and anomalies are
 * handed unchanged to Dumper queues.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.server.analytics.nonml.NonMLObject;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Database and Elasticsearch side of the analytics: the base models (ModelTable) of the sub categories, the inner
 * models trained per entity (InnerModelTable) and the hand-over of analysed events to the dumper queues.
 */
public class DBServerUtil {

    private static final String MODEL_TABLE = "ModelTable";
    private static final String INNER_MODEL_TABLE = "InnerModelTable";

    // "baseModelID:entityID:entityType" -> inner model id
    private static final Map<String, String> INNER_MODEL_IDS = new ConcurrentHashMap<>();

    private DBServerUtil() {
    }

    public static List<UEBAModelObject> buildBaseModels(Integer subCategoryId) {
        List<UEBAModelObject> uebaModelObjects = new ArrayList<>();
        // Rows that fail to build are skipped, so the list can be shorter than the row count; a
        // failed query gives an empty list.
        try {
            Criteria criteria = new Criteria(Column.getColumn(MODEL_TABLE, "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get(MODEL_TABLE, criteria);
            Iterator iter = dobj.getRows(MODEL_TABLE);
            while (iter.hasNext()) {
                UEBAModelObject uebaModelObject = buildBaseModel(subCategoryId, (Row) iter.next());
                if (uebaModelObject != null) {
                    uebaModelObjects.add(uebaModelObject);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return uebaModelObjects;
    }

    /**
     * A null row, such as getBaseModelRow returns for an unknown id, is logged and gives null.
     */
    public static UEBAModelObject buildBaseModel(Integer subCategoryId, Row baseModelRow) {
        if (baseModelRow == null) {
            LogWriter.ML.warning("No base model row for sub category " + subCategoryId);
            return null;
        }
        try {
            // A missing ALGORITHM_ID or ENCODING_SCHEME_ID reads as 0 through intValue. A value
            // that does not parse throws, and the row is skipped.
            int algorithmId = intValue(baseModelRow.get("ALGORITHM_ID"));
            int encodingSchemeId = intValue(baseModelRow.get("ENCODING_SCHEME_ID"));
            UEBAModelObject uebaModelObject;
            if (algorithmId == UebaConstants.NONML_ALGORITHM_ID) {
                uebaModelObject = new NonMLObject(encodingSchemeId);
            } else {
                // toAlgorithm throws on an id it does not know; the catch below then makes this
                // base model null.
                uebaModelObject = new MLModelObject();
                uebaModelObject.setMLAlgorithm(toAlgorithm(algorithmId));
            }
            uebaModelObject.setAnalyticsID(subCategoryId);
            // BASE_MODEL_ID is parsed from its string form, so a missing value throws here as
            // well.
            uebaModelObject.setBaseModelID(Long.parseLong(baseModelRow.get("BASE_MODEL_ID").toString()));
            uebaModelObject.setEncodingScheme(toEncodingScheme(encodingSchemeId));
            // An unknown PRIORITY_ID gives a null priority, and an unknown encoding scheme gives
            // Model.EncodingScheme.NULL; neither fails the build.
            uebaModelObject.setPriority(toPriority(intValue(baseModelRow.get("PRIORITY_ID"))));
            Object featureList = baseModelRow.get("FEATURE_LIST");
            if (featureList != null) {
                // FEATURE_LIST is comma separated. Names are trimmed and blank ones dropped, so
                // "user, host,,ip" adds user, host and ip.
                for (String field : featureList.toString().split(",")) {
                    if (!field.trim().isEmpty()) {
                        uebaModelObject.addField(field.trim());
                    }
                }
            }
            LogWriter.ML.fine("Base model built: " + uebaModelObject.getBaseModelID() + " " + uebaModelObject.getMLAlgorithm() + " " + uebaModelObject.getFieldList());
            return uebaModelObject;
        } catch (Exception e) {
            LogWriter.ML.warning("Base model " + baseModelRow.get("BASE_MODEL_ID") + " could not be built: " + e);
            return null;
        }
    }

    public static Row getBaseModelRow(int baseModelId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(MODEL_TABLE, "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
            // Returns null both when no row has this id and when the lookup fails.
            return CommonUtil.getPersistence().get(MODEL_TABLE, criteria).getFirstRow(MODEL_TABLE);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Adds a base model (SUB_CATEGORY_ID, ALGORITHM_ID, ENCODING_SCHEME_ID, PRIORITY_ID, FEATURE_LIST) and returns its id, -1 on failure.
     */
    public static synchronized int addNewBaseModel(JSONObject baseModel) {
        // The new id is one above the highest existing BASE_MODEL_ID, or 1 for an empty table: ids
        // 3 and 7 give 8. Being synchronized keeps two callers in this JVM from picking the same
        // id.
        try {
            long baseModelId = 1;
            Iterator iter = CommonUtil.getPersistence().get(MODEL_TABLE, (Criteria) null).getRows(MODEL_TABLE);
            while (iter.hasNext()) {
                baseModelId = Math.max(baseModelId, Long.parseLong(((Row) iter.next()).get("BASE_MODEL_ID").toString()) + 1);
            }
            Row row = new Row(MODEL_TABLE);
            row.set("BASE_MODEL_ID", baseModelId);
            row.set("SUB_CATEGORY_ID", baseModel.getLong("SUB_CATEGORY_ID"));
            row.set("ALGORITHM_ID", baseModel.getInt("ALGORITHM_ID"));
            row.set("ENCODING_SCHEME_ID", baseModel.getInt("ENCODING_SCHEME_ID"));
            row.set("PRIORITY_ID", baseModel.getInt("PRIORITY_ID"));
            row.set("FEATURE_LIST", baseModel.getString("FEATURE_LIST"));
            DataObject dobj = new WritableDataObject();
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);
            LogWriter.ML.info("Base model added: " + baseModelId + " " + baseModel);
            // The long id is narrowed to int for the return; -1 marks failure.
            return (int) baseModelId;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return -1;
        }
    }

    /**
     * The entity (ENTITY_ID, ENTITY_TYPE, ENTITY_NAME) the event's field names; -1, -1 and the field's value when the field is no entity.
     */
    public static JSONObject getIDInfo(JSONObject event, String fieldName, int subCategoryId) {
        JSONObject idInfo = new JSONObject();
        try {
            // EventUserMapping gets the field name in lower case, but the ENTITY_NAME fallback
            // below reads the event with the name as passed.
            idInfo = EventUserMapping.getEntityDetails(event, subCategoryId, fieldName.toLowerCase());
            if (!idInfo.has("ENTITY_ID")) {
                idInfo.put("ENTITY_ID", -1L);
            }
            if (!idInfo.has("ENTITY_TYPE")) {
                idInfo.put("ENTITY_TYPE", -1);
            }
            if (!idInfo.has("ENTITY_NAME")) {
                idInfo.put("ENTITY_NAME", event.optString(fieldName));
            }
        } catch (Exception e) {
            // If getEntityDetails throws, the empty object made above is returned without the -1
            // defaults.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return idInfo;
    }

    /**
     * The inner model trained for the entity under the base model; "" when none is trained yet.
     */
    public static String getInnerModelID(long baseModelId, long entityId, int entityType) {
        // Only found ids are cached. A miss is not cached, so each call for an entity without an
        // inner model queries the table again.
        String key = baseModelId + ":" + entityId + ":" + entityType;
        String innerModelId = INNER_MODEL_IDS.get(key);
        if (innerModelId != null) {
            return innerModelId;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn(INNER_MODEL_TABLE, "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(INNER_MODEL_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn(INNER_MODEL_TABLE, "ENTITY_TYPE"), entityType, QueryConstants.EQUAL));
            // Takes the first matching row; its UNIQUE_ID is the id that addInnerModelID stores.
            Row row = CommonUtil.getPersistence().get(INNER_MODEL_TABLE, criteria).getFirstRow(INNER_MODEL_TABLE);
            if (row != null) {
                innerModelId = row.get("UNIQUE_ID").toString();
                INNER_MODEL_IDS.put(key, innerModelId);
                return innerModelId;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // A missing row and a failed query both give "", so callers cannot tell them apart.
        return "";
    }

    public static void addInnerModelID(long baseModelId, long entityId, int entityType, String innerModelId) {
        try {
            Row row = new Row(INNER_MODEL_TABLE);
            row.set("UNIQUE_ID", innerModelId);
            row.set("BASE_MODEL_ID", baseModelId);
            row.set("ENTITY_ID", entityId);
            row.set("ENTITY_TYPE", entityType);
            DataObject dobj = new WritableDataObject();
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);
            // The cache is updated only after the row is added, so a failed insert leaves the
            // cache without this id.
            INNER_MODEL_IDS.put(baseModelId + ":" + entityId + ":" + entityType, innerModelId);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public static void dumpAnomalyData(JSONObject anomaly) {
        Dumper.addToAnomaliesQueue(anomaly);
    }

    public static void dumpSeasonalAnomalies(String innerModelId, JSONObject anomaly, EMAParameters.Period period, long frequency) {
        Dumper.addToSeasonalityCache(innerModelId, anomaly, period, frequency);
    }

    public static void dumpInnerModelVsFrequency(String innerModelId, long frequency) {
        Dumper.addToInnerModelIdsMap(innerModelId, frequency);
    }

    public static void dumpDataToESForCountBased(JSONObject event) {
        Dumper.addToCntBasedQueue(event);
    }

    public static void dumpDataToESForTraining(JSONObject event) {
        Dumper.addToRetrainQueue(event);
    }

    /**
     * Parses through toString, so Integer, Long or numeric String values all work; null gives 0.
     */
    private static int intValue(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    private static Model.MLAlgorithm toAlgorithm(int algorithmId) {
        switch (algorithmId) {
            case UebaConstants.RPCA_ALGORITHM_ID:
                return Model.MLAlgorithm.RPCA;
            case UebaConstants.MARKOV_CHAIN_ALGORITHM_ID:
                return Model.MLAlgorithm.MARKOV_CHAIN;
            case UebaConstants.EMA_ALGORITHM_ID:
                return Model.MLAlgorithm.EMA;
            default:
                // Throwing here, instead of choosing a default, makes buildBaseModel drop the row.
                throw new IllegalArgumentException("Unknown ALGORITHM_ID " + algorithmId);
        }
    }

    private static Model.EncodingScheme toEncodingScheme(int encodingSchemeId) {
        switch (encodingSchemeId) {
            case UebaConstants.ENCODING_TIME:
                return Model.EncodingScheme.TIME;
            case UebaConstants.ENCODING_TIME_PROCESS:
                return Model.EncodingScheme.TIME_PROCESS;
            case UebaConstants.ENCODING_TIME_EVENT:
                return Model.EncodingScheme.TIME_EVENT;
            default:
                return Model.EncodingScheme.NULL;
        }
    }

    private static Model.Priority toPriority(int priorityId) {
        switch (priorityId) {
            case UebaConstants.PRIORITY_HIGH:
                return Model.Priority.HIGH;
            case UebaConstants.PRIORITY_MEDIUM:
                return Model.Priority.MEDIUM;
            case UebaConstants.PRIORITY_LOW:
                return Model.Priority.LOW;
            case UebaConstants.PRIORITY_VERY_LOW:
                return Model.Priority.VERY_LOW;
            default:
                // Unknown ids give null instead of an error, and the model keeps that null
                // priority.
                return null;
        }
    }

    /**
     * A base model of an ML algorithm: trains, updates and queries its inner models through the anomaly analyser.
     */
    private static class MLModelObject extends UEBAModelObject {

        @Override
        public String train(List<Event> events) throws Exception {
            // Returns the id of the newly trained model. Training and update both use the MINIMUM
            // Markov threshold type.
            return AnomalyAnalyser.train(events, getFieldList(), getMLAlgorithm(), getEncodingScheme(), getPriority(), MarkovParameters.ThresholdType.MINIMUM);
        }

        @Override
        public void update(List<Event> events, String modelID) throws Exception {
            // Updates the inner model named by modelID with the same base settings used for
            // training.
            AnomalyAnalyser.update(modelID, events, getFieldList(), getMLAlgorithm(), getEncodingScheme(), getPriority(), MarkovParameters.ThresholdType.MINIMUM);
        }

        @Override
        public Score analyze(Event event, String modelID) throws Exception {
            // Builds a fresh Model on each call from this base model's settings plus the given
            // inner model id and event, then scores it.
            Model model = new Model();
            model.setModelId(modelID);
            model.setAnalyticsID(getAnalyticsID());
            model.setAlgorithm(getMLAlgorithm());
            model.setScheme(getEncodingScheme());
            model.setPriority(getPriority());
            model.setEvent(event);
            getFieldList().forEach(model::addField);
            return AnomalyAnalyser.analyze(model);
        }

        @Override
        public float nonMLAnalyze(Event event, String modelID) {
            // Returns 0 for every event and model id.
            return 0F;
        }
    }
}
