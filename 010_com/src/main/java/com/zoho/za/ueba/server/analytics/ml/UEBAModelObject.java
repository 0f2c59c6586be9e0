/*
 * Base type for a model attached to a subcategory. It holds an analytics ID, base model ID,
 * algorithm, encoding scheme, priority and an ordered field list, mostly set through
 * package-private setters while the object is built. Subclasses supply training, update, ML
 * scoring and non-ML scoring, each taking the model ID as a string.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.util.ArrayList;
import java.util.List;

public abstract class UEBAModelObject {

    /**
     * Filled by setAnalyticsID, whose parameter is a subcategory ID.
     */
    private int analyticsID;

    private long baseModelID;
    private Model.MLAlgorithm algorithm;
    private Model.EncodingScheme scheme;
    private Model.Priority priority;

    /**
     * Kept in insertion order and returned live by getFieldList; NonMLThread reads entry 0 to
     * resolve the entity, so models it runs need at least one field.
     */
    private final List<String> fieldList = new ArrayList<>();

    void setAnalyticsID(int subCategoryID) {
        this.analyticsID = subCategoryID;
    }

    int getAnalyticsID() {
        return this.analyticsID;
    }

    void setBaseModelID(long baseModelID) {
        this.baseModelID = baseModelID;
    }

    public long getBaseModelID() {
        return baseModelID;
    }

    void setMLAlgorithm(Model.MLAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    Model.MLAlgorithm getMLAlgorithm() {
        return algorithm;
    }

    void setEncodingScheme(Model.EncodingScheme scheme) {
        this.scheme = scheme;
    }

    Model.EncodingScheme getEncodingScheme() {
        return scheme;
    }

    public void setPriority(Model.Priority priority) {
        this.priority = priority;
    }

    public Model.Priority getPriority() {
        return priority;
    }

    void addField(String field) {
        fieldList.add(field);
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    /**
     * Returns a string from training; a type that does no training may return a placeholder, as
     * NonMLObject returns "-".
     */
    public abstract String train(List<Event> events) throws Exception;

    public abstract void update(List<Event> events, String modelID) throws Exception;

    public abstract Score analyze(Event event, String modelID) throws Exception;

    /**
     * Scores one event without a trained model; NonMLThread records any nonzero score above 0.2 as
     * an anomaly.
     */
    public abstract float nonMLAnalyze(Event event, String modelID);
}
