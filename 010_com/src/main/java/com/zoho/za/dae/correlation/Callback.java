/*
 * Receives a completed correlation's name and its collected documents, grouped by key.
 */
package com.zoho.za.dae.correlation;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface Callback {
    public void call(String correlationName, Map<String, List<JSONObject>> fieldMap);

}
