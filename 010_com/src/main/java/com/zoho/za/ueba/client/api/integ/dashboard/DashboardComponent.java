/*
 * Contract for dashboard widgets that turn a request and time-window params into chart JSON.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface DashboardComponent{
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params);
}
