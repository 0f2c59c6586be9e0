/*
 * Serves alert data to the browser through Struts dispatch actions. Each method builds a
 * ClientRequest, reads its input from the URL-encoded JSON "req" parameter where it needs any,
 * passes the work to ManageAlertHandler and writes the handler's JSON straight to the response.
 * Every method returns null, so Struts forwards nowhere and the written JSON is the whole reply.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAlertClient extends DispatchAction
{
 
	public ActionForward recentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		// Failures are only logged, so in that case the client gets no JSON body.
		try
		{
			ClientRequest cReq = new ClientRequest(request, response);
			// Asks for at most 100 alerts, starting at offset 0, from the set getAlerts selects
			// for this user.
			JSONArray resultArray = ManageAlertHandler.getAlerts(0, 100, cReq);
			GeneralUtil.setResponseJSON(response, resultArray.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward getAlertData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// The parameter is URL-decoded as UTF-8 before JSON parsing. A missing "req" parameter
			// or a missing INDEX_AND_ID key throws, and the error only reaches the log.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			// INDEX_AND_ID is the "index###id" string that recentAlerts returns for each alert.
			String idx_id = inputJSONObject.getString("INDEX_AND_ID");
			JSONArray result = ManageAlertHandler.alertPopupData(idx_id, cReq);
			GeneralUtil.setResponseJSON(response, result.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward anomaliesContributionPopupData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			// anomalyIds arrives as a JSON array encoded inside a string, so it is parsed a second
			// time.
			JSONArray anomalyIds = new JSONArray(inputJSONObject.getString("anomalyIds"));
			JSONObject result = ManageAlertHandler.anomaliesPopupdata(anomalyIds, cReq);
			GeneralUtil.setResponseJSON(response, result.toString());
		}
		catch (Exception e)
		{
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
        return null;
		
	}
	
	public ActionForward alertMoreDetailsPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			// alertId is passed on unchanged, in the "index###id" form that ManageAlertHandler
			// splits.
			String alertId = inputJSONObject.getString("alertId");
			JSONObject result = ManageAlertHandler.alertMoreDetailsPopupData(alertId, cReq);
			GeneralUtil.setResponseJSON(response, result.toString());
		}
		catch (Exception e)
		{
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
        return null;
		
	}
 
}
