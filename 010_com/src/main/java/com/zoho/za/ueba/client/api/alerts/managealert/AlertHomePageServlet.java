/*
 * Handles POST requests for the alert home page, dispatching on the OPERATION value inside a JSON
 * request parameter. Category counts go to AlertCategoryDataRetriever, saving and loading view
 * fields go to AlertFieldHandler, and filter tool data goes to AlertFilterOptions. The JSON
 * response is written at the end in every case.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertHomePageServlet extends HttpServlet{
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequest cReq = new ClientRequest(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		cReq.setContentType(ResponseType.APPLICATIONJSON);
		try {
			String req = request.getParameter("request");
			// A missing request parameter or an unknown OPERATION skips all work, so the response
			// is written without this method setting a status.
			if(req != null) {
				JSONObject reqJSONObject = new JSONObject(req);
				String operation = reqJSONObject.getString("OPERATION");
				Long userId = cReq.getUserId();
				switch (operation) {
				case "GET_ALERT_CATEGORY_DATA":
					// startTime and endTime are parsed by DateTimeUtil.getUTCDate and passed on as
					// epoch milliseconds.
					Long startTime = DateTimeUtil.getUTCDate(reqJSONObject.getString("startTime")).getTime();
					Long endTime = DateTimeUtil.getUTCDate(reqJSONObject.getString("endTime")).getTime();
					JSONArray resultArr = AlertCategoryDataRetriever.getCategoryBasedCount(reqJSONObject.getString("criteria"), startTime, endTime, userId, cReq);
					responseBuilder.addKeyPair("alertWidgetCount", resultArr);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "SAVE_VIEW_FIELDS":
					JSONArray fieldsList = reqJSONObject.getJSONArray("FIELDS");
					boolean status = AlertFieldHandler.saveViewFields(userId, fieldsList);
					// Status 0 on success and 1 when saving failed, the same code the catch block
					// uses.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status ? 0 : 1));
					break;
				case "GET_VIEW_FIELDS":
					String tableName = reqJSONObject.getString("TABLE_NAME");
					JSONObject result  = AlertFieldHandler.getViewFields(userId, tableName, cReq);
					responseBuilder.setResponse(result);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "GETTOOLDATA":
					// getAlertToolData fills responseBuilder itself and sets no status.
					AlertFilterOptions.getAlertToolData(UEBATechnicianHandler.isAdministrator(), cReq.getUserId(), cReq, responseBuilder);
					break;
				}
			}
		}catch(Exception e) {
			// Any exception, including malformed request JSON or a missing key, is logged and
			// reported with status 1.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));

		}
		// The status message is resolved for the request locale before the body is written.
		cReq.writeResponse(responseBuilder.resolveStatusMsg(cReq.getLocale()).getResponse());
	}

}
