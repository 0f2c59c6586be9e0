/*
 * Lifecycle contract: initialize, start, feed anomaly JSON objects, stop, then poll for
 * completion.
 */
package com.zoho.za.ueba.server.processor;

import org.json.JSONObject;

public interface AnomalyProcessor {

	void initProcessor();

	void startProcessing();

	void addAnomaly(JSONObject anomaly);

	void stopProcessing();
	
	boolean isProcessCompleted();
}
