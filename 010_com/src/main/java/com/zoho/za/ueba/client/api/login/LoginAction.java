/*
 * Serves login requests chosen by the "type" parameter. LOGOUT audits the user and invalidates the
 * session. CHANGE_PASSWORD changes the signed-in user's password unless in demo mode.
 * GET_DEFAULT_PASSWORD reports whether the built-in admin still uses its default password. GET and
 * POST are handled alike, password replies are JSON wrapped by getResponseStream, and the
 * IS_DEFAULT_PASSWORD flag kept in SYSTEMPARAMS and AppData links changePassword,
 * getDefaultPassword and checkPasswordExpiry.
 */
package com.zoho.za.ueba.client.api.login;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.admin.authentication.UEBAAuthHandler;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// A missing type parameter throws here and is only logged; an unknown type writes
			// nothing.
			if (request.getParameter("type").equals("LOGOUT"))
			{
				HttpSession session = request.getSession();

				String userName = GeneralUtil.getLoginName(request);
				// The audit is recorded before invalidate, since the LOGIN_ID it needs is read
				// from the session that invalidate discards.
				TechnicianAudit.recordTechnicianLogonAudit(Long.valueOf(Long.parseLong(session.getAttribute("LOGIN_ID").toString())), userName, GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.LOGON,
				TechnicianAudit.TechinicianAuditActions.LOGON_LOGOUT,TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.UserLoggedout_user", new Object[] {userName});
				session.invalidate();
				response.getWriter().print(true);
			}
			else if (request.getParameter("type").equals("CHANGE_PASSWORD"))
			{
				if(!GeneralUtil.isDemo()) {
					changePassword(request, response);
				}
				else {
					// Demo mode returns a failure with a message key instead of changing anything.
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("isSuccess", "false");
					jsonObj.put("errorMsg", "ueba.common.functionality_disabled_demo");
					response.getWriter().print(getResponseStream(jsonObj));
				}
			}
			else if (request.getParameter("type").equals("GET_DEFAULT_PASSWORD"))
			{
				getDefaultPassword(request, response);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		doGet(request, response);
	}

	/**
	 * Returns true only when the account is subject to the check and its password was last updated
	 * more than 25 days ago. The admin is skipped while still flagged as using the default
	 * password, and any other user outside the "Log360 UEBA Authentication" domain is skipped; an
	 * admin without the flag falls through to the date check. Any exception yields false.
	 */
	public static Boolean checkPasswordExpiry(Long userId)
	{
		try {
			if(GeneralUtil.getUserName(userId).equalsIgnoreCase("admin")) {
				if(GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD","true").equalsIgnoreCase("true")) {
					return false;
				}
			}
			else if (!UEBATechnicianHandler.getDomainNamefromID(userId,"USER_ID").equalsIgnoreCase("Log360 UEBA Authentication")) {
				return false;
			}
			DataObject accountDobj = UEBAAuthHandler.getAccountDO(GeneralUtil.getUserName(userId), "System","Log360 UEBA Authentication");
			Long passwordUpdateTime =  Long.parseLong(accountDobj.getFirstValue("AaaPasswordStatus","UPDATEDTIME").toString());
			Date passwordCreationDate = new Date(passwordUpdateTime);
			Timestamp passwordCreationTime= DateTimeUtil.getTimestampFromDate(passwordCreationDate);
			Calendar cal= Calendar.getInstance();
			// The cutoff is now minus 25 days: a password updated 30 days ago is before it and
			// counts as expired, one updated 10 days ago does not.
			cal.add(Calendar.DATE, -25);
			Date endDate = cal.getTime();
			Timestamp startTime= DateTimeUtil.getTimestampFromDate(endDate);
			if ( passwordCreationTime.before(startTime)) {
				return true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}


	/**
	 * Reads oldPwd and newPwd from the JSON in the req parameter and the login name and domain
	 * from the session, then changes the password through AuthUtil.
	 */
	private void changePassword(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {

		JSONObject jsonObj = new JSONObject();
		try
		{
			response.setContentType("application/json;charset=utf-8");
			JSONObject obj = new JSONObject(request.getParameter("req"));
			HttpSession session = request.getSession();
			String loginName = session.getAttribute("LOGIN_NAME").toString();
			AuthUtil.changePassword(loginName,"System",obj.get("oldPwd").toString(),obj.get("newPwd").toString(),session.getAttribute("DOMAIN_NAME").toString());
			// For the admin, the stored IS_DEFAULT_PASSWORD row and the in-memory AppData copy are
			// both set to false, so getDefaultPassword's query no longer matches afterwards.
			if(loginName.equalsIgnoreCase("admin")) {
				Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "IS_DEFAULT_PASSWORD",0,false);
				DataObject dataObject = CommonUtil.getPersistence().get("SYSTEMPARAMS",criteria);
				Row row = dataObject.getFirstRow("SYSTEMPARAMS");
				row.set("PARAM_VALUE",Boolean.valueOf(false));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				AppData.isDefaultPassword = "false";
			}
			jsonObj.put("isSuccess", "true");
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT,
			TechnicianAudit.TechinicianAuditActions.TECH_MGMT_CHNGE_PWD,TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.techPwdChanged", loginName);
			response.getWriter().print(getResponseStream(jsonObj));

		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			jsonObj.put("isSuccess", "false");
			// The exact class name is compared, so only PasswordException itself, not a subclass,
			// has its message sent back; everything else becomes the generic Unknown_Exception
			// key.
			if (e.getClass().getName().equals("com.adventnet.authentication.PasswordException"))
			{
				jsonObj.put("errorMsg", e.getMessage());
			}
			else {
				jsonObj.put("errorMsg", "Unknown_Exception");
			}
			response.getWriter().print(getResponseStream(jsonObj));
		}

	}

	/**
	 * Wraps the object under a "d" key, e.g. {"isSuccess":"true"} becomes {"d":
	 * {"isSuccess":"true"}}.
	 */
	public static String getResponseStream(JSONObject jsonObj)
	{
		return "{\"d\": " + jsonObj.toString() + "}";

	}

	private void getDefaultPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject jsonObj = new JSONObject();

		try {
			// Matches only when IS_DEFAULT_PASSWORD is stored as true; otherwise, or on an
			// exception, the reply is {"d": {}} with no password field.
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "IS_DEFAULT_PASSWORD",0);
			criteria = criteria.and(new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_VALUE"), Boolean.valueOf(true),0));
			DataObject dataObject = CommonUtil.getPersistence().get("SYSTEMPARAMS",criteria);
			if (!dataObject.isEmpty()) {
				jsonObj.put("password", "admin");
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		response.getWriter().print(getResponseStream(jsonObj));

	}

}
