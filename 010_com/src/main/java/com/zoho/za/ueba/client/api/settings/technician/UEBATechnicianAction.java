/*
 * Struts dispatch action that serves the technician-management screens as JSON: it lists
 * technicians and roles, creates, checks for edit, deletes, modifies and enables or disables
 * technician accounts, and feeds the domain user and group pickers. Most handlers URL-decode a
 * JSON "req" request parameter, pass its fields to UEBATechnicianHandler or another helper, and
 * print the resulting JSON to the response. Every handler returns null, so Struts does no forward
 * and the printed body is the whole reply. The name "Log360 UEBA Authentication" stands for local
 * accounts, and "admin" on it is the protected default account.
 */
package com.zoho.za.ueba.client.api.settings.technician;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.delegation.TechnicianHandler;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction picks which public method runs from the request parameter named in the action
 * mapping, so each method below is a separate endpoint.
 */
public class UEBATechnicianAction extends DispatchAction
{
	
public ActionForward getTechnicians(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");	
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();	
		JSONArray technicians = UEBATechnicianHandler.getTechnicians(rb);
		// The total comes from TechnicianHandler on its own rather than from the length of the
		// fetched array.
		int techniciansCount = TechnicianHandler.getTechniciansCount();
		JSONArray techniciansDetails = new JSONArray();
		JSONObject techniciansDetail = new JSONObject();
		techniciansDetail.put("techniciansCount",techniciansCount);
		techniciansDetail.put("technicians",technicians);  
		// The reply is a one-element array, so the client reads the count and the list from index
		// 0.
		techniciansDetails.put(techniciansDetail);				
		response.getWriter().print(techniciansDetails.toString());
	} catch (Exception e) {
		// The exception is logged and swallowed, so the client may receive an empty or partial
		// body with no error status.
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	// Null tells Struts that the response has already been written.
	return null;
}

/**
 * Returns the built-in UEBA authentication domain.
 */
public ActionForward getDomainDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");	
		JSONObject uebaDomain = new JSONObject();
		uebaDomain.put("id","");
		// This display name is the same literal that createTechnicians and deleteTechnician use
		// for local accounts.
		uebaDomain.put("domainName","Log360 UEBA Authentication");	
		response.getWriter().print(uebaDomain.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

public ActionForward getRoles(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");	
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();
		// Role names are looked up with the request's resource bundle.
		JSONArray roles = UEBATechnicianHandler.getAllRoles(rb);
		response.getWriter().print(roles.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

public ActionForward createTechnicians(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");
		// URLDecoder.decode throws NullPointerException when "req" is absent; the outer catch logs
		// it and no body is written.
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		boolean isDomainUser = inputJSONObject.getBoolean("isDomainUser");
		// if true the user created from domain user
		JSONObject technicianDetails = new JSONObject();
		Long roleId = inputJSONObject.getLong("roleId");
		Long domainId = new Long(0);
		Properties domainDetails = new Properties();
		JSONArray technicianStatus = new JSONArray(); 
		// Delegated domains are fetched once and shared by every technician created in this
		// request.
		JSONArray delegatedDomains = UEBATechnicianHandler.getAuthorizedDomains(request,response);
		// This one object is reused across the loop, and only LOGIN_NAME is overwritten for each
		// user.
		technicianDetails.put("DELEGATED_DOMAINS",delegatedDomains);
		JSONObject status = new JSONObject();
		if(isDomainUser)
		{	// user created from added domain
			domainId = inputJSONObject.getLong("domainId");
			domainDetails = GetDomainDetails.getConfiguredValues(domainId);
			JSONArray technicianUsers =inputJSONObject.getJSONArray("userList");
			// An empty userList skips the loop, and an empty array is printed.
			if(technicianUsers.length()>0){
				for (int i=0; i<technicianUsers.length(); i++) {
					try {
						// If a userList entry does not parse as a long, or a lookup fails, the
						// inner catch logs it and moves on to the next user without adding a
						// status. The result array can therefore be shorter than userList.
						Long entityId = Long.parseLong(inputJSONObject.getJSONArray("userList").get(i).toString());
						String samAccName = UEBATechnicianHandler.getSamAccountName(domainId,entityId);							
						technicianDetails.put("LOGIN_NAME",samAccName);
						// The loop index is passed along, so each status can be tied to its
						// position in userList.
						status = UEBATechnicianHandler.createTechnician(request, domainDetails, isDomainUser, technicianDetails, roleId, i);
						technicianStatus.put(status);
					} catch (Exception e) {
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}
				}
			} 
		} else {
			// user created with local UEBA authentication
			domainDetails.put("DOMAIN_NAME", "Log360 UEBA Authentication");
			String loginName = GeneralUtil.replaceChar(inputJSONObject,"loginName");
			String pwd = GeneralUtil.replaceChar(inputJSONObject,"password");
			// The whole "req" string was already decoded, so these values are URL-decoded a second
			// time after replaceChar.
			technicianDetails.put("LOGIN_NAME",URLDecoder.decode(loginName, "utf-8"));
			technicianDetails.put("PASSWORD",URLDecoder.decode(pwd, "utf-8"));
			// A local request creates exactly one technician, at index 0.
			status = UEBATechnicianHandler.createTechnician(request, domainDetails, isDomainUser, technicianDetails, roleId, 0);
			technicianStatus.put(status);
		}
		response.getWriter().print(technicianStatus.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

/**
 * Nothing is changed here; the method only decides whether the edit may proceed and returns the
 * technician's details along with that verdict.
 */
public ActionForward editTechnician(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");	
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		Long userId  = inputJSONObject.getLong("userId");
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();
		JSONArray technicians = UEBATechnicianHandler.getTechnicians(rb);
		// The technician is found by userId in the full technician list and is null when no match
		// exists.
		JSONObject technician = UEBATechnicianHandler.getTechnicianDetails(technicians, userId);
		JSONObject status = new JSONObject();
		if(technician==null){
			status.put("isSuccess",false);
			// errMsg carries a resource key, not translated text, for the client to resolve.
			status.put("errMsg","ueba.admin.technicians.technician_account_does_not_exist");
		} else{
			String userName = URLDecoder.decode(GeneralUtil.replaceChar(technician,"NAME"), "utf-8");
			String domainName = technician.get("DOMAIN_NAME").toString();      
			HttpSession session = request.getSession();
			// The default admin is identified by the name "admin" together with the demo domain
			// name read from the bundle.
			if(userName.equals("admin") && domainName.equals(rb.getString("ueba.demo.domainName"))){
				status.put("isSuccess",false);
				status.put("errMsg","ueba.technicians.default_admin_account_cannot_be_modified");
			}
			else if(userId.compareTo(((Long)session.getAttribute("LOGIN_ID")))==0){
				status.put("isSuccess",false);
				status.put("errMsg","ueba.technicians.cant_change_the_role_to_logged_on_user");
			}
			else{
				status.put("isSuccess",true);
			}
		}
		if(!status.getBoolean("isSuccess")){
			// An audit entry is written only when the edit is refused.
			TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_EDIT_TECH, TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.edit_technician_failed",GeneralUtil.getUserName(userId));
		}
		JSONArray technicianDetails = new JSONArray();
		JSONObject technicianDetail = new JSONObject();
		// When the technician is null, org.json's put removes the key, so "technicianDetails" is
		// missing from the reply.
		technicianDetail.put("technicianDetails",technician);
		technicianDetail.put("status",status);
		technicianDetails.put(technicianDetail);
		response.getWriter().print(technicianDetails.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

public ActionForward deleteTechnician(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");	
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		Long userId  = inputJSONObject.getLong("userId");
		// Both the domain name and the user name come from the client payload, not from stored
		// data.
		String domainName  = inputJSONObject.get("domainName").toString();
		String userName = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject,"userName"), "utf-8");
		JSONObject status = new JSONObject();
		// The comparison is exact and case-sensitive against the local authentication name.
		if(userName.equals("admin") && domainName.equals("Log360 UEBA Authentication")){
			status.put("isSuccess",false);
			status.put("errMsg","ueba.technicians.default_admin_account_cannot_be_deleted");
		}
		else
		{
			// The handler's status replaces the empty local object and is printed as is.
			status =UEBATechnicianHandler.deleteTechnician(userId,request,response);
		}
		response.getWriter().print(status.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

public ActionForward modifyTechnician(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		response.setContentType("application/json;charset=utf-8");	
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		Long loginId  = inputJSONObject.getLong("loginId");
			JSONObject delegatedDomainRoles = new JSONObject(); 
			// The role array is wrapped under DELEGATED_DOMAIN_ROLES in the shape the handler
			// reads.
			delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES",inputJSONObject.getJSONArray("delegatedDomainRole"));
			// The password is decoded even when it will not be used; optBoolean returns false when
			// changePassword is missing.
			String pwd = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject,"password"), "utf-8");
			boolean changePassword = inputJSONObject.optBoolean("changePassword");			
			JSONObject status =UEBATechnicianHandler.modifyTechnician(request,loginId,changePassword,pwd,delegatedDomainRoles);
		response.getWriter().print(status.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

public ActionForward enableDisableTechnician(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
{
	try {
		response.setContentType("application/json;charset=utf-8");	
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		// USERS_LIST is turned into a Long array so that the handler can enable or disable several
		// users in one call.
		Long[] userArray  = JSONUtil.toLongArray(inputJSONObject.getJSONArray("USERS_LIST")); 
		// getBoolean throws when isEnable is missing, and the outer catch then leaves the body
		// empty.
		Boolean isEnable = inputJSONObject.getBoolean("isEnable");			
		
		JSONObject status =UEBATechnicianHandler.enableDisableTechnician(request,userArray,isEnable);
		response.getWriter().print(status.toString());
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

/*** Get domain Users popup*/

public ActionForward getDomainUsersPopup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {	
	try {		
		// replaceChar runs on the raw parameter before URL decoding, whereas the other endpoints
		// decode first.
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(GeneralUtil.replaceChar(request.getParameter("req")), "utf-8"));
		Long domainId = inputJSONObject.getLong("DOMAIN_ID");
		ClientRequest cReq = new ClientRequest(request, response);
		// Going through toString lets both a JSON true and the string "true" count as true, and
		// any other value counts as false; a missing key throws.
		boolean tableDataOnly  = Boolean.parseBoolean(inputJSONObject.get("tableDataOnly").toString()); 			
		Object resultObject;

		// The first load returns the full popup data, and later requests with tableDataOnly return
		// only the table rows.
		if(!tableDataOnly) {
			resultObject = UEBATechnicianHandler.getUsersPopupData(inputJSONObject, domainId, cReq);
		}
		else {
			resultObject = UEBATechnicianHandler.getUserTableData(inputJSONObject, domainId, cReq);	
		}		
		// GeneralUtil.setResponseJSON writes the body here, so no content type is set in this
		// method.
		GeneralUtil.setResponseJSON(response, resultObject.toString());		
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}
/*** Get domain group popup*/

public ActionForward getDomainGroupsPopup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {	
	try {		
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(GeneralUtil.replaceChar(request.getParameter("req")), "utf-8"));
		Long domainId = inputJSONObject.getLong("DOMAIN_ID");
		// The group handlers take a domain name, so the id is resolved to a name first.
		String domainName = DomainHandler.getDomainNameFromId(domainId);
		ClientRequest cReq = new ClientRequest(request, response);
		boolean tableDataOnly  = Boolean.parseBoolean(inputJSONObject.get("tableDataOnly").toString()); 			
		Object resultObject;

		if(!tableDataOnly) {
			resultObject = UEBATechnicianHandler.getDomainGroups(inputJSONObject, domainName, cReq);
		}
		else {
			resultObject = UEBATechnicianHandler.getDomainGroupsTableData(inputJSONObject, domainName, cReq);	
		}		
		GeneralUtil.setResponseJSON(response, resultObject.toString());		
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}
/*** Get selected group's user popup*/

public ActionForward getUsersFromGroups(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {	
	try {	
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(GeneralUtil.replaceChar(request.getParameter("req")), "utf-8"));
		Long domainId = inputJSONObject.getLong("DOMAIN_ID");
		// The selected GROUPS array is passed unchanged to both the popup and table-data handlers.
		JSONArray groupArray = inputJSONObject.getJSONArray("GROUPS");	
		ClientRequest cReq = new ClientRequest(request, response);
		boolean tableDataOnly  = Boolean.parseBoolean(inputJSONObject.get("tableDataOnly").toString()); 			
		Object resultObject;

		if(!tableDataOnly) {
			resultObject = UEBATechnicianHandler.getDomainGroupMembers(inputJSONObject, domainId, groupArray, cReq);
		}
		else {
			resultObject = UEBATechnicianHandler.getDomainGroupMembersTableData(inputJSONObject, domainId, groupArray, cReq);	
		}		
		GeneralUtil.setResponseJSON(response, resultObject.toString());		
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}

public ActionForward getDomainTechnicians(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)  {
	try {
		JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		// Technicians are looked up by domain name rather than by domain id.
		String domainName = inputJSONObject.getString("DOMAIN_NAME");
		JSONArray resultArray = UEBATechnicianHandler.getDomainTechnicians(domainName);
		GeneralUtil.setResponseJSON(response, resultArray.toString());	
	} catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
	}
	return null;
}
}
