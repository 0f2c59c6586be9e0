/*
 * Produces the entity risk-score distribution bar chart. The request's locale bundle and the
 * startTime/endTime window go to DashboardEntitiesHandler, and postProcessData then adds the
 * shared bar-chart settings.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EntitiesRiskscoreDistributionGraph extends DashboardBarGraph implements DashboardComponent{

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			graphData = DashboardEntitiesHandler.riskScoreDistributionGraph(params.getLong("startTime"), params.getLong("endTime"), rb);
			postProcessData(graphData);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// A missing startTime or endTime throws before the handler call, so an empty object is
		// returned after logging.
		return graphData;
	}
}
