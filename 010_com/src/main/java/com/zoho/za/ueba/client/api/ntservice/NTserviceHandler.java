/*
 * Installs or uninstalls the application as an operating-system service on request, with the
 * method chosen by Struts' DispatchAction. Each action calls a wrapper utility and records a
 * general-settings audit entry against the session's LOGIN_ID, marked success or failed. It then
 * writes the outcome straight to the response. Both methods return null so Struts performs no
 * forward after the body is written.
 */
package com.zoho.za.ueba.client.api.ntservice;

import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.WrapperUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class NTserviceHandler extends DispatchAction
{
	public ActionForward uninstallService(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			response.setContentType("application/json;charset=utf-8");
			// The uninstall is attempted first; the session and audit steps run only if it returns
			// without throwing.
			boolean isServiceUninstalled = WrapperUtil.uninstallAsService();
			HttpSession session = request.getSession();
			// LOGIN_ID must be stored as a Long; the cast fails otherwise and the exception is
			// only logged.
			Long loginId = (Long) session.getAttribute("LOGIN_ID");
			if (isServiceUninstalled)
			{
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId), GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.NTSERVICE_UNINSTALLATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.service_uninstallation_success");
			}
			else
			{
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId), GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.NTSERVICE_UNINSTALLATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.service_uninstallation_failed");
			}
			// The body is the bare boolean, true or false, not JSON.
			response.getWriter().print(isServiceUninstalled);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;

	}

	public ActionForward installService(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException
	{
		try
		{
			boolean isServiceInstalled = false;
			// The req parameter is URL-decoded again before parsing; a missing req or a missing
			// ACCOUNT_NAME, DOMAIN or PASSWORD key throws, so nothing is installed and no reply is
			// written.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			String userName = inputJSONObject.getString("ACCOUNT_NAME").trim();
			String domain = inputJSONObject.getString("DOMAIN").trim();
			String password = inputJSONObject.getString("PASSWORD");
			// A value equal to the text "null" in any of the three fields selects installation
			// without credentials; otherwise the whole JSON object, credentials included, is
			// handed to the framework's WrapperUtil.
			if (userName != null && (password != null) && domain != null && (!userName.equals("null") && (!password.equals("null")) && (!domain.equals("null"))))
			{
				isServiceInstalled = com.manageengine.ads.fw.util.WrapperUtil.installServiceWithCredentials(inputJSONObject);
			}
			else
			{
				isServiceInstalled = WrapperUtil.installAsService();
				LogWriter.UEBA.info("Service is Created Without Credentials");
			}
			JSONObject retObject = new JSONObject();
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("LOGIN_ID");
			if (isServiceInstalled)
			{
				// Success and failure use different keys, sSTATUS and eSTATUS, each holding a
				// message key, so the client tells them apart by which key is present.
				retObject.put("sSTATUS", "ads.notification_center.service_intallation_success");
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId), GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.NTSERVICE_INSTALLATION,  TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.service_installation_success");
			}
			else
			{
				retObject.put("eSTATUS", "ads.notification_center.service_installation.failure");
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId), GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.NTSERVICE_INSTALLATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.service_installation_failed");
			}
			response.getWriter().print(retObject);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
