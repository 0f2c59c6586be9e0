/*
 * Builds a line chart of anomaly counts over the startTime/endTime window, with one series for
 * users and one for entities. The chart shell comes from
 * Log360UEBADashboardUtil.linegraphDefaultData with a datetime x-axis and default height. The
 * shell's empty series is then replaced with the two trend series. Any failure is logged, and
 * whatever was built up to that point is returned.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyTrendGraph implements DashboardComponent {
	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataObject = new JSONObject();
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			dataObject = Log360UEBADashboardUtil.linegraphDefaultData("", rb.getString("ueba.dashboard.anomaly_count"), new JSONArray(), "datetime", -1);
			// The users handler takes a leading -1L before the time window; the entities handler
			// takes only the window.
			JSONObject usersTrendData = DashboardUsersHandler.anamolyCountTrendsData(-1L, params.getLong("startTime"), params.getLong("endTime"));
			JSONObject entitiesTrendData = DashboardEntitiesHandler.anamolyCountTrendsData(params.getLong("startTime"), params.getLong("endTime"));
			
			JSONArray seriesData = new JSONArray();
			seriesData.put(new JSONObject().put("name", rb.getString("ueba.dashboard.users.users")).put("data", usersTrendData.get("COORDINATES_DATA")));
			seriesData.put(new JSONObject().put("name", rb.getString("ueba.dashboard.entities.entities")).put("data", entitiesTrendData.get("COORDINATES_DATA")));
			dataObject.put("series", seriesData);
			
			dataObject.put("global", new JSONObject().put("useUTC", false)); //No I18N
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// A missing startTime or endTime throws after the shell exists, so the caller gets the
		// shell with an empty series and no global option.
		return dataObject;
	}
}
