/*
 * Handles JSON POSTs about single alerts. The "request" parameter carries an OPERATION (GETALERT,
 * UPDATEALERT or DELETEALERT) that is passed to ManageAlertHandler, whose 0-or-1 result becomes
 * the response status. The ResponseBuilder always gets a status and a localized message before it
 * is written, even when the parameter is missing or parsing fails.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ManageAlertServlet extends HttpServlet
{

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ClientRequest cReq = new ClientRequest(request, response);
		cReq.setContentType(ResponseType.APPLICATIONJSON);
		String req = cReq.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (req != null)
		{
			try
			{
				// Stays 0 for GETALERT and for an unrecognized OPERATION; the latter reports
				// success with no response object set.
				int status = 0;
				JSONObject reqJsonObject = new JSONObject(req);
				String operation = reqJsonObject.getString("OPERATION");
				switch (operation)
				{
					case "GETALERT" :
						// ALERTID here is one "index###id" string, while UPDATEALERT and
						// DELETEALERT take an array of them.
						responseBuilder.setResponse(ManageAlertHandler.getAlertObject(reqJsonObject.getString("ALERTID"), cReq));
						break;
					case "UPDATEALERT" :
						status = ManageAlertHandler.updateAlert(cReq, reqJsonObject, responseBuilder);
						break;	
					case "DELETEALERT" :
						status = ManageAlertHandler.deleteALert(reqJsonObject.getJSONArray("ALERTID"));
						break;	
					default :
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// Any exception, such as malformed JSON or a missing OPERATION key, maps to status
				// code 65535.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
		}
		else
		{
			// A missing "request" parameter gets its own status code, 7427.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		cReq.writeResponse(responseBuilder.resolveStatusMsg(cReq.getLocale()).getResponse());
	}
}
