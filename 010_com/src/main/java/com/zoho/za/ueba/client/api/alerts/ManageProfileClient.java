/*
 * Struts endpoints for alert profiles: listing them, loading form data, creating, updating,
 * enabling, disabling and deleting them, and paging the user and host pickers. Most actions read a
 * URL-encoded JSON string from the "req" parameter and pass its fields to ManageProfileHandler.
 * Each writes the handler's JSON straight into the response. The actions that change profiles also
 * record a technician audit entry for success or failure. Every exception is caught and logged, so
 * no error reaches the container.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertHandler;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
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

/**
 * Extends DispatchAction, so Struts calls the public method whose name the request selects; each
 * method returns null because the JSON body has already been written to the response and no
 * forward is needed.
 */
public class ManageProfileClient extends DispatchAction
{

	public ActionForward getAlertProfiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// If "req" is absent, getParameter gives null and URLDecoder.decode throws; the catch
			// logs it and the response is left without a body.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			// Going through toString lets the bounds arrive either as JSON numbers or as numeric
			// strings: both 1000 and "1000" parse to 1000L, while a non-numeric value throws
			// NumberFormatException and ends in the catch.
			Long startTime = Long.parseLong(inputJSONObject.get("startTime").toString());
			Long endTime = Long.parseLong(inputJSONObject.get("endTime").toString());
			// Missing paging or sorting blocks become empty objects, so the handler always gets
			// non-null table parameters.
			JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
			JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
			JSONObject resultObject = ManageProfileHandler.getAlertProfileTableData(startTime, endTime, tableInputParams, tableNavigate, cReq);
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward getAlertProfileFormData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ClientRequest cReq = new ClientRequest(request, response);
			// Takes no input from "req"; the form data depends only on the calling request context
			// wrapped in ClientRequest.
			JSONObject resultObject = ManageProfileHandler.alertProfileFormData(cReq);
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward getAlertProfileData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			// getLong throws when "alertProfileId" is missing or not numeric, so a bad id only
			// shows up in the log.
			Long profileId = inputJSONObject.getLong("alertProfileId");
			JSONObject resultObject = ManageProfileHandler.alertProfileData(profileId, cReq);
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward saveAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		// Set to an empty string before the try so the failure audit in the catch has a value even
		// when decoding fails before the name is read.
		String profileName = "";
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject profileData = inputJSONObject.getJSONObject("alertProfileData");
			profileName = profileData.getString("alertProfileName");
			// The handler's whole result object is sent back as it is, and its "status" flag
			// chooses which audit entry is written.
			JSONObject resultObject = ManageProfileHandler.saveAlertProfile(profileData, cReq);
			// A false status is audited as a duplicate-name failure, while exceptions get the
			// generic create-failed message in the catch; a result without "status" makes
			// getBoolean throw and so also ends in the catch.
			if (resultObject.getBoolean("status"))
			{
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.ADD_ALERT_PROFILE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.alert_profile_create_success", profileName);
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.ADD_ALERT_PROFILE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.alert_profile_create_failed_duplicate_name", profileName);
			}
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.ADD_ALERT_PROFILE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.alert_profile_create_failed", profileName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	public ActionForward updateAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String profileName = "";
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject profileData = inputJSONObject.getJSONObject("alertProfileData");
			// The audit names the profile by "alertProfileNameSource", not by "alertProfileName"
			// as save does, so clients must send that key or the update fails at this line.
			profileName = profileData.getString("alertProfileNameSource");
			// Unlike save, the handler's return value is wrapped under "status" instead of being
			// returned as the whole result.
			JSONObject resultObject = new JSONObject().put("status", ManageProfileHandler.updateAlertProfile(profileData, cReq));
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.UPDATE_ALERT_PROFILE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.alert_profile_update_success", profileName);
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.UPDATE_ALERT_PROFILE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.alert_profile_update_failed", profileName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward enableAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONArray profileIds = inputJSONObject.getJSONArray("alertProfileIds");
			// Enable and disable share one handler call and differ only in the boolean flag;
			// neither builds a ClientRequest, and their audit entries carry no profile name.
			JSONObject resultObject = new JSONObject().put("status", ManageProfileHandler.enableDisableAlertProfile(profileIds, true));
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.ENABLE_ALERT_PROFILE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.alert_profile_enable_success");
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.ENABLE_ALERT_PROFILE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.alert_profile_enable_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward disableAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONArray profileIds = inputJSONObject.getJSONArray("alertProfileIds");
			JSONObject resultObject = new JSONObject().put("status", ManageProfileHandler.enableDisableAlertProfile(profileIds, false));
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.DISABLE_ALERT_PROFILE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.alert_profile_disable_success");
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.DISABLE_ALERT_PROFILE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.alert_profile_disable_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward deleteAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			new ClientRequest(request, response);
			JSONArray profileIds = inputJSONObject.getJSONArray("alertProfileIds");
			// getBoolean makes "deleteAlerts" mandatory: if it is missing, this line throws,
			// nothing is deleted, and a failed audit is recorded.
			boolean deleteAlerts = inputJSONObject.getBoolean("deleteAlerts");
			boolean status = ManageProfileHandler.deleteAlertProfile(profileIds);
			// Alerts are removed only after the profiles themselves were deleted successfully; the
			// reported status then becomes the result of the alert deletion, so false can mean the
			// profiles are gone but their alerts remain.
			if(deleteAlerts && status)
			{
				status = ManageAlertHandler.deleteProfileAlerts(profileIds);
			}
			JSONObject resultObject = new JSONObject().put("status", status);
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.DELETE_ALERT_PROFILE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.alert_profile_delete_success");
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch (Exception e)
		{
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.MANAGE_PROFILE, TechinicianAuditActions.DELETE_ALERT_PROFILE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.alert_profile_delete_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward entitySelectUserTableData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
			JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
			// Same request shape as the profile table without the time range; missing table blocks
			// default to empty objects.
			JSONObject resultObject = ManageProfileHandler.entitySelectUserTableData(tableInputParams, tableNavigate, cReq);
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	public ActionForward entitySelectHostTableData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
			JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
			// Mirrors the user picker with the host data source.
			JSONObject resultObject = ManageProfileHandler.entitySelectHostTableData(tableInputParams, tableNavigate, cReq);
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
