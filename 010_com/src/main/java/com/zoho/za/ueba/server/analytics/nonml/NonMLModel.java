/*
 * Scores one event for a named base model; NonMLObject implements it with a lambda.
 */
package com.zoho.za.ueba.server.analytics.nonml;

import com.zoho.za.ano.ml.model.Event;

public interface NonMLModel {

    public float nonMLAnalyze(Event event, String eBaseModelName);
}
