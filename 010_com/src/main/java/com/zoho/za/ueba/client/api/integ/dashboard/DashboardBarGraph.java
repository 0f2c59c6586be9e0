/*
 * Adds shared bar-chart display settings to graph data that subclasses fetch: an integer-only
 * linear y-axis titled from ytitle, height 335, and hidden legend and credits.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONObject;

public class DashboardBarGraph {
	public void postProcessData(JSONObject graphData) {
		try {
			// If ytitle is absent, get throws before any put, so graphData is left unchanged.
			graphData.put("yAxis", Log360UEBADashboardUtil.costructyAxisData("linear", graphData.get("ytitle"), false));
			graphData.put("chart", new JSONObject().put("height", 335));
			graphData.put("legend", new JSONObject().put("enabled", false));
			graphData.put("credits", new JSONObject().put("enabled", false));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
