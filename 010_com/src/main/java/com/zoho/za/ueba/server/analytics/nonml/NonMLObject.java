/*
 * Base model with no training and no ML scoring; train returns "-", update does nothing, and
 * nonMLAnalyze delegates to a NonMLModel chosen from the encoding scheme.
 */
package com.zoho.za.ueba.server.analytics.nonml;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;

import java.util.List;

public class NonMLObject extends UEBAModelObject {

    private NonMLModel model;


    /**
     * The switch has only a default branch, so every scheme gets a model that returns 1 for any
     * event, which is above NonMLThread's 0.2 threshold.
     */
    public NonMLObject(int encodingScheme) {
        switch (encodingScheme) {
            default:
                model = (event, modelID) -> 1F;
        }
    }

    @Override
    public String train(List<Event> events) {
        return "-";
    }

    @Override
    public void update(List<Event> events, String modelID) {
    }

    @Override
    public Score analyze(Event event, String modelID) {
        // Returns null instead of a Score; scoring for this type goes through nonMLAnalyze.
        return null;
    }

    @Override
    public float nonMLAnalyze(Event event, String modelID) {
        return model.nonMLAnalyze(event, modelID);
    }
}
