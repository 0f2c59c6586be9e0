/*
 * Produces the top-users-by-risk-score bar chart. The request, wrapped in a ClientRequest, is
 * passed with -1L and the startTime/endTime window to
 * DashboardUsersHandler.topTenEntitiesByRiskScoreGraph. postProcessData then applies the shared
 * bar settings.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TopUsersByRiskscore extends DashboardBarGraph implements DashboardComponent{

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject graphData = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, null);
			graphData = DashboardUsersHandler.topTenEntitiesByRiskScoreGraph(-1L, params.getLong("startTime"), params.getLong("endTime"), cReq);
			postProcessData(graphData);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
}
