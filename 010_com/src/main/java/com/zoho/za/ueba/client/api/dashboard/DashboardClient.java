/*
 * Serves the dashboard's JSON popup and watchlist requests through Struts method dispatch. Each
 * action URL-decodes the JSON text in the req parameter and reads typed fields from it. It then
 * calls DashboardUtil or the users or entities dashboard handler and prints the returned JSON to
 * the response writer. The class has no fields, so the actions share no state and need no call
 * order. Any exception, from a missing key to a failed lookup, is logged at severe level, and the
 * action still returns null.
 */
package com.zoho.za.ueba.client.api.dashboard;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class DashboardClient extends DispatchAction {

    public ActionForward anomalyDetailPopupData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            // The req value is decoded as UTF-8 before JSON parsing; if the parameter is absent,
            // URLDecoder.decode gets null and throws, which lands in the catch below.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            // get throws when the key is missing, and going through toString accepts either a JSON
            // number or a numeric string, e.g. 57 or "57"; a fractional value such as 1.5 throws
            // NumberFormatException.
            Long anomalyId = Long.parseLong(inputJSONObject.get("ANOMALY_ID").toString());
            Long anomalyType = Long.parseLong(inputJSONObject.get("ANOMALY_TYPE").toString());
            JSONObject resultObject;
            // The Long is unboxed for this comparison, so only type 2 takes the count-anomaly
            // branch, which also needs BASE_MODEL_ID and tableInputParams; any other type, e.g. 1,
            // uses the popup keyed by DASHBOARD_ANOMALY_DATA.
            if (anomalyType!=2l) {
                resultObject = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId.toString()), "DASHBOARD_ANOMALY_DATA", cReq);
            } else {
                Long baseModelId = Long.parseLong(inputJSONObject.get("BASE_MODEL_ID").toString());
                // getJSONObject throws if tableInputParams is missing or not an object, so type 2
                // requests must carry it.
                JSONObject tabInputParams = inputJSONObject.getJSONObject("tableInputParams");
                resultObject = DashboardUtil.countAnomalyDetailPopup(baseModelId, tabInputParams, anomalyId, cReq);
            }
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        // Returning null tells Struts not to forward, since the JSON body was already written
        // directly.
        return null;
    }

    public ActionForward riskScoreThreadHistoryPopupData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            // The bundle is resolved from the request so the history popup text can be localized
            // for the caller.
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            Long entryid = Long.parseLong(inputJSONObject.get("ENTRY_ID").toString());
            JSONObject historyPopupViewData = DashboardUtil.riskScoreThreadHistoryPopupData(entryid,rb, cReq);
            response.getWriter().print(historyPopupViewData.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }
    public ActionForward toggleEntityWatchList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long entityId = Long.parseLong(inputJSONObject.get("entityId").toString());
            // Boolean.parseBoolean is true only for the text true in any letter case, so a value
            // such as "yes" or 1 is read as false.
            boolean isWatchlisted = Boolean.parseBoolean(inputJSONObject.get("isWatchlisted").toString());
            boolean result = DashboardUtil.toggleEntityWatchList(entityId, isWatchlisted);
            // The handler's boolean is wrapped as a status field; this action builds no
            // ClientRequest.
            response.getWriter().print(new JSONObject().put("status", result).toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    

    public ActionForward distributionTablePopupData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            String rangeString = inputJSONObject.get("rangeString").toString();
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            int entityType = Integer.parseInt(inputJSONObject.get("entityType").toString());
            // optLong yields 0 when cardId is absent or not numeric, and 0 is then read as no card
            // chosen.
            Long cardId = inputJSONObject.optLong("cardId");
            // Unlike cardId, tableDataOnly is required: get throws if it is missing.
            boolean tableDataOnly = Boolean.parseBoolean(inputJSONObject.get("tableDataOnly").toString());
            // tableparams and tablenavigate are optional and default to empty objects rather than
            // null.
            JSONObject tableInputParams=inputJSONObject.has("tableparams")?inputJSONObject.getJSONObject("tableparams"):new JSONObject();
            JSONObject tableNavigate=inputJSONObject.has("tablenavigate")?inputJSONObject.getJSONObject("tablenavigate"):new JSONObject();
            JSONObject resultObject;
            // Entity type 0 goes to the users handler, which takes a card id; every other type
            // goes to the entities handler, which takes none.
            if (entityType==0) {
                if (cardId==0l) {
                    // With no card given, the card is looked up by its catalog key with -1 as the
                    // first argument, and its CARD_ID replaces the 0.
                    JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1l, "ueba.cards.cardnames.over_all_anomaly_card");
                    cardId=cardDetail.getLong("CARD_ID");
                }
                
                resultObject = DashboardUsersHandler.distributionTablePopup(cardId, rangeString, startTime, endTime, tableInputParams,tableNavigate, tableDataOnly, cReq);
            } else {
                resultObject = DashboardEntitiesHandler.distributionTablePopup(rangeString, startTime, endTime, tableInputParams,tableNavigate, tableDataOnly, cReq);
            }
            response.getWriter().print(resultObject.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward allEntitiesAnomalyPopupData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long entityID = Long.parseLong(inputJSONObject.get("ENTITY_ID").toString());
            Long entityType = Long.parseLong(inputJSONObject.get("ENTITY_TYPE").toString());
            Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
            Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
            int start=Integer.parseInt(inputJSONObject.get("from").toString());
            int rangeValue=Integer.parseInt(inputJSONObject.get("range").toString());
            // optBoolean gives false when scrollDown is absent.
            boolean scrollDown=inputJSONObject.optBoolean("scrollDown");
            // The from value is passed one lower, e.g. from 11 is sent as 10, and the entity type
            // becomes a flag that is true only for type 0.
            JSONObject popupData = DashboardUtil.allAnomalyPopupData(new int[]{0}, entityType==0, entityID, startTime, endTime,new ClientRequest(request,response),start-1,rangeValue);
            // On a scroll request only the modal_content.modal_body array is printed instead of
            // the whole popup object; getJSONObject and getJSONArray throw if either part is
            // missing.
            if(scrollDown){
          response.getWriter().print(popupData.getJSONObject("modal_content").getJSONArray("modal_body").toString());      
            }
            else{
            response.getWriter().print(popupData.toString());
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

}
