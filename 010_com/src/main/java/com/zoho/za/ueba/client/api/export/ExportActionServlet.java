/*
 * Handles POST requests that manage the current user's report exports. It decodes the JSON in
 * parameter "req", takes the user id and the admin flag, and dispatches on OPERATION to
 * TableExportUtil to clear one entry, cancel one export or clear all entries. It then writes an
 * empty JSON object.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExportActionServlet  extends HttpServlet{

	private static final long serialVersionUID = -7323503265258666972L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse resp)
	{
		if(request!=null)
		{
			try
			{
				// The parameter is URL-decoded once more as UTF-8; a missing "req" makes
				// URLDecoder throw, which is caught below.
				JSONObject reqJsonObject=new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
				Long userId=AuthUtil.getUserCredential().getUserId();
				boolean isAdmin=UEBATechnicianHandler.isAdministrator();
				
				switch(reqJsonObject.getString("OPERATION"))
				{
					case "CLEAR_ENTRY":
						TableExportUtil.clearEntry(reqJsonObject.getLong("REPORT_ID"),userId,isAdmin);
						break;
						
					case "CANCEL_EXPORT":
						TableExportUtil.cancelExport(reqJsonObject.getLong("REPORT_ID"),userId,isAdmin,request);
						break;
						
					case "CLEAR_ALL":
						TableExportUtil.clearAllEntries(userId,isAdmin);
						// An unknown OPERATION matches no case and still gets the empty JSON
						// reply.
						break;
				}
				resp.getWriter().print(new JSONObject());
			}
			catch(Exception e)
			{
				// On any failure nothing is written, so the client receives an empty body instead
				// of "{}".
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}
	
}
