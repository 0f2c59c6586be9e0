/*
 * Answers the entities dashboard's table, graph and profile requests through Struts method
 * dispatch. Each action URL-decodes the JSON text in the req parameter and parses a start and end
 * time plus any fields of its own. It then calls one static method of DashboardEntitiesHandler and
 * prints the result: an array for the entity list and an object otherwise. Depending on the
 * handler, an action passes a ClientRequest built from the servlet request and response, a locale
 * resource bundle, or only the parsed values. No fields are kept, so actions are independent.
 * Failures are logged at severe level, and every action returns null so Struts does not forward.
 */
package com.zoho.za.ueba.client.api.dashboard.entities;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardEntitiesClient extends DispatchAction {
    /**
     * Returns one page of entities for the time window; from and range are both required integers
     * and the name search is optional.
     */
    public ActionForward entitesDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            // Times pass through toString and Long.parseLong, so a JSON number or a numeric string
            // works, e.g. 1000 or "1000", while a fractional value throws and is only logged.
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            int from = Integer.parseInt(inputJSONObject.get("from").toString());
            int range = Integer.parseInt(inputJSONObject.get("range").toString());
            // A missing searchString gives Java null, but a key present with a JSON null value
            // gives the text null, since JSONObject.NULL prints as null.
            String entityNameSearchStr = inputJSONObject.has("searchString")?inputJSONObject.get("searchString").toString():null;
            JSONArray resultArray = DashboardEntitiesHandler.entitiesDetails(startTime, endTime, entityNameSearchStr,from,range,cReq);
            // This action prints a JSONArray rather than an object, so the caller receives a bare
            // list.
            response.getWriter().print(resultArray.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    /**
     * Builds the risk score ranking graph for the window and passes the ClientRequest, whereas the
     * distribution and gain graphs below take a resource bundle instead.
     */
    public ActionForward topEntitiesByRiskScoreGraphData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            JSONObject resultObject = DashboardEntitiesHandler.topTenEntitiesByRiskScoreGraph(startTime, endTime,cReq);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    public ActionForward topWatchlistEntitiesTableData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            // The ClientRequest is built inline because this single call is its only use.
            JSONObject resultObject = DashboardEntitiesHandler.topWatchlistEntitiesTableData(startTime, endTime,new ClientRequest(request,response));
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    

    public ActionForward riskScoreDistributionGraphData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The bundle is resolved from the request so the distribution graph's labels can be
            // localized.
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            JSONObject resultObject = DashboardEntitiesHandler.riskScoreDistributionGraph(startTime, endTime,rb);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward topEntitiesByRiskScoreGainGraphData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            // Takes the same inputs as the distribution graph, but the result comes from the risk
            // score gain ranking.
            JSONObject resultObject = DashboardEntitiesHandler.topTenEntitiesByRiskScoreGainGraph(startTime, endTime,rb);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward anamolyCountTrendsData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            // Only the two times are passed, with no request context and no bundle.
            JSONObject resultObject = DashboardEntitiesHandler.anamolyCountTrendsData(startTime, endTime);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward entityAnamolyTrendsData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // entityId is required here and narrows the trend to one entity; like the times, it
            // may arrive as 42 or "42".
            Long entityid = Long.parseLong(inputJSONObject.get("entityId").toString());
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            JSONObject resultObject = DashboardEntitiesHandler.entitiesAnamolyTrendsData(entityid, startTime, endTime);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward entitiesAnomaliesTableData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            Long entityid = Long.parseLong(inputJSONObject.get("entityId").toString());
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            // The table parameter and navigation objects are optional; absent keys become empty
            // objects, never null, before they reach the handler.
            JSONObject tableInputParams=inputJSONObject.has("tableparams")?inputJSONObject.getJSONObject("tableparams"):new JSONObject();
            JSONObject tableNavigate=inputJSONObject.has("tablenavigate")?inputJSONObject.getJSONObject("tablenavigate"):new JSONObject();
            // The entity id, window and both table objects go to the handler together with the
            // ClientRequest.
            JSONObject resultObject = DashboardEntitiesHandler.entitiesAnomaliesTableData(entityid, startTime, endTime,tableInputParams,tableNavigate,cReq);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    
    /**
     * Loads the profile view for one entity over the window, passing the ClientRequest alongside
     * the id and times.
     */
    public ActionForward entityProfileDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            Long entityid = Long.parseLong(inputJSONObject.get("entityId").toString());
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            JSONObject resultObject = DashboardEntitiesHandler.entityProfileViewData(entityid, startTime, endTime,cReq);
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        // Returning null leaves the already printed JSON as the whole response, with no Struts
        // forward.
        return null;
    }

}
