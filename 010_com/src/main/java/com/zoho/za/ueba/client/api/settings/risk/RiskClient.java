/*
 * Exposes the risk score card screens as Struts dispatch actions that each write a JSON reply
 * directly and return null. Most actions wrap the request and response in a ClientRequest and pass
 * it to RiskHandler together with fields parsed from the "req" parameter. That parameter is
 * URL-decoded as UTF-8 before it is parsed as JSON. Any failure is logged and leaves the response
 * body empty. One action instead reports whether the risk tables are being updated, using the
 * shared AnalyticsTask instance.
 */
package com.zoho.za.ueba.client.api.settings.risk;

import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class RiskClient extends DispatchAction {

    /**
     * Takes no input fields; RiskHandler works only from the wrapped request.
     */
    public ActionForward rscTopCards(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest cReq = new ClientRequest(request,response);
            JSONObject cardMapper = RiskHandler.rscTopCards(cReq);
            CommonUtil.setResponseJSON(response, cardMapper.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward rscLayoutData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // A missing "req" parameter makes the decoding throw, so the reply stays empty; this
            // holds for every action here that reads "req".
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request, response);
            // getInt throws when "CARD_ID" is missing or not numeric, so a request such as
            // {"CARD_ID":3} is needed.
            Integer cardId = inputJSONObject.getInt("CARD_ID");
            JSONArray layoutTableData = RiskHandler.rscLayoutData(cardId, cReq);
            CommonUtil.setResponseJSON(response, layoutTableData.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Like the top-cards action, this reads nothing from "req" and leaves all input handling to
     * RiskHandler.
     */
    public ActionForward rscCardsDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest cReq = new ClientRequest(request,response);
            JSONObject rscCardsDetails = RiskHandler.rscCardsDetails(cReq);
            CommonUtil.setResponseJSON(response, rscCardsDetails.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward anomalyCardsPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request, response);
            Integer topCardId = inputJSONObject.getInt("CARD_ID");
            // "excludeCards" is required, and a request without it fails here before any table
            // data is built.
            JSONArray excludeCards = inputJSONObject.getJSONArray("excludeCards");

            JSONObject tableInputParams = inputJSONObject.optJSONObject("tableparams");
            JSONObject tableNavigate = inputJSONObject.optJSONObject("tablenavigate");

            // The table paging and navigation objects are optional, and empty objects stand in for
            // them so the handler never receives null.
            if(tableInputParams == null)
            {
                tableInputParams = new JSONObject();
            }
            if(tableNavigate == null)
            {
                tableNavigate = new JSONObject();
            }

            JSONObject resultObj = RiskHandler.anomalyCardsPopupTableData(topCardId, excludeCards, tableInputParams, tableNavigate, cReq);
            CommonUtil.setResponseJSON(response, resultObj.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Expects {"CARD_ID": n, "cardMappings": {...}} and returns the handler's result object; a
     * missing "cardMappings" throws and is logged.
     */
    public ActionForward updateRSCValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request, response);
            Integer topCardId = inputJSONObject.getInt("CARD_ID");
            JSONObject rscDetailObject = inputJSONObject.getJSONObject("cardMappings");
            JSONObject resultObj = RiskHandler.updateRSCValues(topCardId, rscDetailObject, cReq);
            CommonUtil.setResponseJSON(response, resultObj.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward isRiskUpdateCompletes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try {
            JSONObject resultObj = new JSONObject();
            // "status" is true only when AnalyticsTask reports that no risk table update is in
            // progress, so the client can poll this until it turns true.
            resultObj.put("status", !AnalyticsTask.getInstance().isRiskTablesUpdate());
            CommonUtil.setResponseJSON(response, resultObj.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
}
