/*
 * Manages technician accounts (creation, role changes, enabling or disabling, deletion) and builds
 * the paged table and popup data used to pick AD groups, group members and users per domain. The
 * account-changing methods follow one pattern: apply the change, map or reassign reports, record
 * an audit entry, and return a JSON status with isSuccess plus an i18n error key from
 * getErrorMessage. getActions stores domainVsRoles and related attributes in the HTTP session, and
 * getAuthorizedDomains later reads them back. Both rebuild a lost session through SessionListener
 * and reissue its cookie. Most methods log exceptions and return an empty, partial or null result
 * instead of throwing.
 */
package com.zoho.za.ueba.client.api.settings.technician;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.delegation.TechnicianHandler;
import com.manageengine.ads.fw.delegation.role.RoleHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.admin.session.SessionListener;
import com.zoho.za.ueba.client.api.alerts.ManageProfileHandler;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertHandler;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.customreports.CustomReportsUtil;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.constants.RoleIds;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEBATechnicianHandler {

	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private UEBATechnicianHandler(){
	}
	
	/**
	 * Builds the action tree for the logged-in technician's role and stores that role mapping in
	 * the session. If the session has no DOMAIN_NAME, a valid session is looked up again; if none
	 * exists, an empty object is returned. The result's tab list is patched so the all-reports tab
	 * points at the session's report model.
	 */
	public static JSONObject getActions(HttpSession session, HttpServletRequest request, HttpServletResponse response){
		JSONObject roleActions = new JSONObject();
		// A missing DOMAIN_NAME attribute is taken to mean this session was not populated at
		// login, so the code switches to the session that SessionListener considers valid.
		if (session.getAttribute("DOMAIN_NAME") == null) {
			session = SessionListener.getValidSession(request);
			if (session == null) {
				return roleActions;
			}
			// Reissues the session cookie with the recovered session's id, so the browser's next
			// requests land on the session that holds the login attributes.
			Cookie myCookie = new Cookie("JSESSIONIDUEBA", session.getId());
			response.addCookie(myCookie);
		}
		Long loginId = (Long) session.getAttribute("LOGIN_ID");
		JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(loginId);
		List<Long> roleList = new ArrayList<>();
		try{
			JSONObject allDomainsRole = new JSONObject();
			// Only the first delegated entry is read. If the login has no delegations,
			// getJSONObject(0) throws, the catch logs it, and an empty object is returned.
			JSONObject domainRole = delegatedDomainRoles.getJSONObject(0);
			allDomainsRole.put("Log360 UEBA Authentication", domainRole.getLong("ROLE_ID"));
			long loginDomainRole = domainRole.getLong("ROLE_ID");
			
			// These attributes are the session state that getAuthorizedDomains reads later.
			// domainVsRoles maps the fixed authentication-domain string to the first delegated
			// role id.
			session.setAttribute("allDomainsDelegated", true);
			session.setAttribute("userRoles", roleList);
			session.setAttribute("domainVsRoles", allDomainsRole);
			
			// The Admin id is checked before the Operator id, and the login's own first role is
			// used only when roleList contains neither.
			if (roleList.contains(RoleIds.Admin.id)) {
				roleActions = RoleHandler.getRoleActionsTree(RoleIds.Admin.id);
			} else if (roleList.contains(RoleIds.Operator.id)) {
				roleActions = RoleHandler.getRoleActionsTree(RoleIds.Operator.id);
			} else {
				roleActions = RoleHandler.getRoleActionsTree(loginDomainRole);
			}
			// Key "1" holds the tab list. The first tab whose ACTION_NAME starts with the
			// all-reports prefix gets the session's REPORT_MODEL_ID appended. For example, a model
			// id of 5 gives "#/reports/all-reports/5" as both name and URL. The break stops after
			// one match.
			JSONArray tabsArray = roleActions.getJSONArray("1");
			String url = "#/reports/all-reports/";
			for(int i=0;i<tabsArray.length();++i){
				JSONObject tab = tabsArray.getJSONObject(i);
				if(tab.getString("ACTION_NAME").startsWith(url)){
					String reportUrl = url + session.getAttribute("REPORT_MODEL_ID");
					tab.put("ACTION_NAME", reportUrl);
					tab.put("ACTION_URL", reportUrl);
					break;
				}
			}
		}catch(Exception e){
			// Any failure after the session checks is only logged, so the caller receives whatever
			// roleActions held when the exception happened.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return roleActions;
	}

	/**
	 * Converts every role into an {id, value} pair for selection lists. The label is looked up as
	 * "ueba.role." plus the lower-cased role name, so a role named "Operator" reads key
	 * "ueba.role.operator". A missing key or a JSON error propagates to the caller.
	 */
	public static JSONArray getAllRoles(ADSResourceBundle rb) throws JSONException {
		JSONArray allRoles = RoleHandler.getAllRoles();
		JSONArray roles = new JSONArray();
		for (int i = 0; i < allRoles.length(); i++) {
			JSONObject role = new JSONObject();
			JSONObject roleDetails = allRoles.getJSONObject(i);
			role.put("id", roleDetails.get("ROLE_ID"));
			role.put("value", rb.getString("ueba.role." + roleDetails.get("ROLE_NAME").toString().toLowerCase()));
			roles.put(role);
		}
		return roles;
	}

	/**
	 * Creates a technician in the given domain with the given role and then maps reports to the
	 * new user. The caller's id is echoed back in the status so results for several technicians
	 * can be matched to their requests. Success and failure are both audited.
	 */
	public static JSONObject createTechnician(HttpServletRequest request, Properties domainProperties, boolean isDomainUser, JSONObject technicianDetails, Long roleId, int id) {
		Long userId = 0l;
		JSONObject status = new JSONObject();
		String role = "";
		try {
			technicianDetails.put("ROLE_ID", roleId);
			technicianDetails.put("DOMAIN_NAME", domainProperties.getProperty("DOMAIN_NAME"));
			technicianDetails.put("isDomainUser", isDomainUser);
			userId = TechnicianHandler.createTechnician(technicianDetails);
			I18NUtil.setUserLocale(userId, I18NUtil.getLocaleId(1l)); //New technician gets the locale of user 1.
			// The role name is read back from the stored user rather than taken from roleId. It
			// decides which reports are mapped and also appears in the audit text.
			role = GeneralUtil.getRoleName(userId);
			
			ArrayList<Long> customReportsArray = new ArrayList<Long>();
			// Admins start with an empty exclusion list. For any other role, custom reports that
			// are not shared with everyone are withheld from the mapping below.
			if (!role.equalsIgnoreCase("admin")) {
				customReportsArray = ReportUtil.getCustomReportListWithoutShareAllReport();				
			}
			// Maps every report except the excluded ones. For example, reports [1,2,3,4] with
			// excluded custom reports [3,4] leave [1,2] to be mapped to this one user.
			ArrayList<Long> reportsArray = ReportUtil.getReportList((Criteria) null);
			reportsArray.removeAll(customReportsArray);
			ArrayList<Long> usersList = new ArrayList<>();
			usersList.add(userId);
			CustomReportsUtil.mapReportsToUsers(reportsArray, usersList);
			
			status.put("id", id);
			status.put("userId", userId);
			status.put("isSuccess", true);
			status.put("loginName", technicianDetails.get("LOGIN_NAME"));
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_ADD_TECH, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.techAddSuccess", technicianDetails.get("LOGIN_NAME").toString(), role, isDomainUser);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// A nested try is needed because building the failure status and writing the audit can
			// both throw. That second error is only logged, so the status may be left partly
			// filled.
			try {
				status.put("id", id);
				status.put("loginName", technicianDetails.get("LOGIN_NAME"));
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_ADD_TECH, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.techAddFailed", technicianDetails.get("LOGIN_NAME").toString(), role, isDomainUser);
				status.put("isSuccess", false);
				status.put("errMsg", getErrorMessage(e.getMessage()));
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return status;
	}

	/**
	 * Linear search of a technician array by USER_ID. It returns the first match, or null when
	 * there is no match or when reading an entry throws.
	 */
	public static JSONObject getTechnicianDetails(JSONArray technicians, Long userId) {
		JSONObject technician = null;
		try {
			for (int i = 0; i < technicians.length(); i++) {
				technician = technicians.getJSONObject(i);
				Long techUserId = technician.getLong("USER_ID");
				// compareTo compares the two Long values, not the boxed object references. A null
				// userId throws here, the catch handles it, and null is returned.
				if (techUserId.compareTo(userId) == 0){
					return technician;
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Replaces a technician's domain delegations, then adjusts custom report mappings when the
	 * role name changed. It optionally resets the password, audits the edit, and finally ends the
	 * user's sessions. At least one delegation is required.
	 */
	public static JSONObject modifyTechnician(HttpServletRequest request, Long userId, boolean changePassword, String password, JSONObject delegatedDomainRoles){
		JSONObject status = new JSONObject();
		try{	
			// The old role must be read before modifyTechnician runs, otherwise the role-change
			// check below could never see a difference.
			String oldRole = GeneralUtil.getRoleName(userId);
			JSONArray delegatedRoles = delegatedDomainRoles.getJSONArray("DELEGATED_DOMAIN_ROLES");
			// Rejects an empty delegation list before anything is changed, so no partial update or
			// audit takes place.
			if (delegatedRoles.length() == 0) {
				status.put("isSuccess", false);
				status.put("errMsg", "ueba.technicians.select_atleast_one_domain_to_continue");
				return status;
			} 
			TechnicianHandler.modifyTechnician(userId, delegatedDomainRoles);
			String newRole = GeneralUtil.getRoleName(userId);
			// Reports are remapped only when the role name changes, compared without regard to
			// case. A user promoted to admin gains every custom report not already mapped to them.
			// A user moved to any other role loses the custom reports that are not shared with
			// them.
			if (!oldRole.equalsIgnoreCase(newRole)) {
				if (newRole.equalsIgnoreCase("admin")) {
					ArrayList<Long> reportsArray = ReportUtil.getCustomReportList();
					ArrayList<Long> mapReports = ReportUtil.removeMappedCustomReports(reportsArray, userId);
					ArrayList<Long> usersList = new ArrayList<>();
					usersList.add(userId);
					CustomReportsUtil.mapReportsToUsers(mapReports, usersList);
				} else {
					ArrayList<Long> reportsArray = ReportUtil.getCustomReportListWithoutSharedReport(userId);
					ArrayList<Long> usersList = new ArrayList<>();
					usersList.add(userId);
					CustomReportsUtil.unmapReportsFromUsers(reportsArray, userId);
				}
			}
			// The login name comes from the full technician list. If the user is not found,
			// getTechnicianDetails returns null, getString throws, and the failure path runs after
			// the role change has already been applied.
			if(changePassword){
				JSONArray technicians = TechnicianHandler.getTechnicians();
				JSONObject technician = getTechnicianDetails(technicians, userId);
				AuthUtil.changePasswordForUser(technician.getString("NAME"), "System", null, password, "Log360 UEBA Authentication");
			}
			// The audit records the old role in lower case and the role read back after the
			// change.
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_EDIT_TECH, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.edit_technician_success", GeneralUtil.getUserName(userId), oldRole.toLowerCase(), GeneralUtil.getRoleName(userId));
			status.put("isSuccess", true);
			// Sessions are ended only on the success path and after all changes, so the user's
			// next login picks up the new role.
			SessionListener.invalidateUserSessions(userId);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			try {
				status.put("isSuccess", false);
				String errorMsg = getErrorMessage(e.getMessage());
				status.put("errMsg", errorMsg);
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_EDIT_TECH, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.edit_technician_failed", GeneralUtil.getUserName(userId));
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return status;
	}


	/**
	 * Enables or disables a batch of users. The status starts as successful, and disableUsers may
	 * set it to false when a logged-on user is in the batch. Audit entries name only the first
	 * user in the array. An empty array makes that lookup throw, so the catch marks the status as
	 * failed.
	 */
	public static JSONObject enableDisableTechnician(HttpServletRequest request, Long[] userArray, Boolean isEnable) {
		JSONObject status = new JSONObject();
		try {
			status.put("isSuccess", true);
			if (isEnable) {
				// enableUsers logs its own exceptions rather than throwing, so in this branch the
				// status stays successful unless the audit step throws.
				enableUsers(userArray);
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_ENABLE_TECH, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.enable_technician_success", GeneralUtil.getUserName(userArray[0]));
			} else {
				disableUsers(userArray, status);
				if (status.getBoolean("isSuccess")) {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_DISABLE_TECH, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.disable_technician_success", GeneralUtil.getUserName(userArray[0]));
				} else {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_DISABLE_TECH, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.disable_technician_failed", GeneralUtil.getUserName(userArray[0]));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			try {
				status.put("isSuccess", false);
				String errorMsg = getErrorMessage(e.getMessage());
				status.put("errMsg", errorMsg);
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, isEnable ? TechnicianAudit.TechinicianAuditActions.TECH_MGMT_ENABLE_TECH : TechnicianAudit.TechinicianAuditActions.TECH_MGMT_DISABLE_TECH, TechnicianAudit.TechinicianAuditStatus.FAILED, isEnable ? "ueba.techAudit.details.enable_technician_failed" : "ueba.techAudit.details.disable_technician_failed", GeneralUtil.getUserName(userArray[0]));
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return status;
	}

	/**
	 * Sets STATUS to ACTIVE in AaaUserStatus for every id in the array with one bulk update.
	 * Failures are logged, not reported to the caller.
	 */
	public static void enableUsers(Long[] userArray) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userArray, 8);
			DBUtil.executeUpdate("AaaUserStatus", "STATUS", "ACTIVE", criteria);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Disables the given users and ends their sessions, unless one of them is logged on;
	 * in that case nothing is disabled and the status is marked as failed.
	 * @param userIdList
	 * @param status
	 */
	public static void disableUsers(Long[] userIdList, JSONObject status) {
		try {
			Boolean loggedInUserMsg = false;
			// The scan stops at the first logged-on user, because one such user is enough to block
			// the whole batch.
			for (int i = 0; i < userIdList.length; i++) {
				if (TechnicianHandler.isLoggedOnUser(userIdList[i])) {
					loggedInUserMsg = true;
					break;
				}
			}
			if (!loggedInUserMsg) {
				Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userIdList, 8);
				DBUtil.executeUpdate("AaaUserStatus", "STATUS", "DISABLED", criteria);
				// Sessions are ended after the status update, so users already signed in lose
				// access at once instead of at their next login.
				for (Long userId : userIdList) {
					SessionListener.invalidateUserSessions(userId);
				}
			}else{
				// The error is an i18n key for the UI. Setting isSuccess to false here is what
				// tells enableDisableTechnician to record a failed audit.
				status.put("isSuccess", false);
				status.put("errMsg", "ueba.technicians.you_cannot_disable_logged_in_user");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Deletes one technician after handing the items they own over to the default admin. The role,
	 * login name and domain-user flag are read before deletion so the audit can still describe the
	 * removed user. The catch records a failed audit but does not log the exception itself.
	 */
	public static JSONObject deleteTechnician(Long userId, HttpServletRequest request, HttpServletResponse response) {	
		JSONObject status = new JSONObject();
		String role = GeneralUtil.getRoleName(userId);
		String loginName = GeneralUtil.getUserName(userId);
		Boolean isDomainUser = false;
		try {
			List<Long> userIds = new ArrayList<>();
			userIds.add(userId);
			// Ownership transfers come before deleteTechnician: profiles, alerts, scheduled
			// reports and custom-report schedules move to the default admin. Assigned alerts and
			// report shares are also cleared, so nothing is left pointing at the deleted user.
			ManageProfileHandler.mapProfilesToDefaultAdmin(userIds);
			ManageAlertHandler.unAssignAlerts(userIds);
			ManageAlertHandler.mapAlertsToDefaultAdmin(userIds);
			ReportScheduleManager.mapScheduleReportsToDefaultAdmin(userIds);
			CustomReportsUtil.mapScheduleReportsToDefaultAdmin(userIds);
			CustomReportsUtil.removeCustomReportShare(userIds);

			// The domain-user flag is captured while the user still exists, because the audit
			// written after deletion needs it.
			isDomainUser = TechnicianHandler.isDomainUser(userId);
			TechnicianHandler.deleteTechnician(userId);
			SessionListener.invalidateUserSessions(userId);
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_DEL_TECH, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.technician_delete_success", loginName, role, isDomainUser);
			status.put("isSuccess", true);
		} catch (Exception e) {
			try {
				status.put("isSuccess", false);
				String errorMsg = getErrorMessage(e.getMessage());
				status.put("errMsg", errorMsg);
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT, TechnicianAudit.TechinicianAuditActions.TECH_MGMT_DEL_TECH, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.technician_delete_failed", loginName, role, isDomainUser);
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return status;
	}

	/**
	 * Returns the user's name, the role name of their first delegation and their locale id. If the
	 * user is not found or has no delegations, the exception is logged and the object comes back
	 * with only the fields set before the failure.
	 */
	public static JSONObject userProfile(Long userId) {
		JSONObject userObj = new JSONObject();
		try{
			JSONObject technician = getTechnicianDetails(TechnicianHandler.getTechnicians(), userId);
			userObj.put("NAME", technician.get("NAME"));
			userObj.put("ROLE_NAME",technician.getJSONArray("DELEGATED_DOMAIN_ROLES").getJSONObject(0).get("ROLE_NAME"));
			userObj.put("LOCALE_ID",I18NUtil.getLocaleId(userId));
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return userObj;
	}

	/**
	 * Translates framework and database error messages into the UI's technician i18n keys; any
	 * other message is returned unchanged. For example, "User jdoe already exists" becomes the
	 * technician-already-exists key. A failed AaaLogin batch insert maps to the same key. A null
	 * message throws, and every caller runs this inside its own try.
	 */
	private static String getErrorMessage(String message) {
			String errorMessage = message;
		if (message.equals("ads.fw.delegation.technician_already_exists") || message.endsWith("already exists")) {
			errorMessage = "ueba.technicians.technician_already_exists";
		} else if (message.equals("ads.fw.delegation.cannot_modify_logged_on_user")) {
			errorMessage = "ueba.technicians.cant_change_the_role_to_logged_on_user";
		} else if (message.equals("ads.fw.delegation.cannot_delete_logged_on_user")) {
			errorMessage = "ueba.technicians.cant_delete_logged_on_user";
		} else if (message.equals("no_such_user_matched")) {
			errorMessage = "ueba.technicians.no_such_user_matched";
		} else if (message.startsWith("[AaaLogin] Batch entry 0 INSERT INTO AaaLogin (LOGIN_ID,USER_ID,NAME,DOMAINNAME) VALUES")) {
			errorMessage = "ueba.technicians.technician_already_exists";
		}
		return errorMessage;
	}

	/**
	 * True only when the current credential's role id equals 1. getUsersRoleId returns 0 when no
	 * delegation row is found, so such users and any lookup error both yield false.
	 */
	public static boolean isAdministrator() {
		try {//No I18N
			Long userId = AuthUtil.getUserCredential().getUserId();
			Long roleId = getUsersRoleId(userId);
			if (roleId.compareTo(1l) != 0){
				return false;
			}
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}	

	/**
	 * Reads ROLE_ID from the first ADSTechnicianDelegatedRoles row for the user. When several
	 * delegations exist, only that first row counts. Returns 0 when there are no rows or the query
	 * fails.
	 */
	public static Long getUsersRoleId(Long userId) {
		try {//No I18N
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
			DataObject dataObject = DataAccess.get("ADSTechnicianDelegatedRoles", criteria);
			if (!dataObject.isEmpty()){
				return Long.parseLong(dataObject.getFirstValue("ADSTechnicianDelegatedRoles", "ROLE_ID").toString());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0l;
	}

	/**
	 * Returns the login NAME from the first AaaLogin row for the user id, or null if the lookup
	 * throws.
	 */
	public static String getUserName(Long userID) {
		try {//No I18N
			Criteria crt = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
			DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crt);
			return  (String) obj.getFirstValue("AaaLogin", "NAME");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}	

	/**
	 * Builds the group-picker popup. Header, footer and popup settings come from the
	 * TECHNICIAN_GROUP_DETAILS configuration, the title gets the domain in brackets, and the body
	 * is the paged group table. On failure, popupData may hold the configured data without
	 * modal_content.
	 */
	public static JSONObject getDomainGroups(JSONObject inputJSONObject, String domainName, ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try{
			String popupid = "TECHNICIAN_GROUP_DETAILS"; 
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			modalheader.put("popup_title", cReq.getRb().getString("ueba.technician.domain_group_title") + " ("+domainName+")");
			JSONObject modalbody = getDomainGroupsTableData(inputJSONObject, domainName, cReq);

			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body", modalbody);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Returns one page of non-deleted groups in the domain, sorted by SAMACCOUNT_NAME, with an
	 * optional single-column search. Each row also carries USERS_COUNT, the number of non-deleted
	 * member rows of that group.
	 */
	public static JSONObject getDomainGroupsTableData(JSONObject inputJSONObject, String domainName, ClientRequest cReq) {
		JSONObject modalbody = new JSONObject();
		try{
			String tableviewid = "TechnicianGroupDetails";
			ArrayList<HashMap> userArray = new ArrayList<>();
			String searchColumn = null;
			Object searchValue = null;
			// Missing tableparams or tablenavigate start as empty objects. The later reads of
			// searchData, start and rangevalue depend on buildTableBasicInputData having filled
			// them in.
			JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
			JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);

			JSONObject searchdata = tableInputParams.getJSONObject("searchData");
			// Only the first key of searchData is used. Any further search fields are ignored.
			Iterator keys = searchdata.keys();
			if(keys.hasNext()){
				searchColumn = keys.next().toString();
				searchValue = searchdata.get(searchColumn);
			}

			String tableName = "UEBADomainGroupDetails";
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "GROUP_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "SAMACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "IS_DELETED"));
			query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));

			Criteria deleteCriteria = new Criteria(Column.getColumn(tableName,"IS_DELETED"), 0, 0);
			Criteria domainCriteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0, false);

			Criteria searchCriteria = null;
			// Search applies only to a non-empty value on a column the query actually selects. An
			// unknown column name produces no search criteria, and the unfiltered page is
			// returned.
			if(searchColumn != null && !searchValue.toString().equalsIgnoreCase("")){
				String columnName = getSelectedColumnName(query, searchColumn);
				if(columnName != null){
					searchCriteria = new Criteria(Column.getColumn(tableName,columnName), searchValue, 12, false);
				}
			}

			Criteria criteria = DBUtil.combineCriteria(deleteCriteria, domainCriteria);
			criteria = DBUtil.combineCriteria(criteria, searchCriteria);
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(tableName,"SAMACCOUNT_NAME"),true));
			// start and rangevalue select the page. totalcount is computed from the same query, so
			// paging and count use the same filters.
			query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();

			Column[] columns = model.getColumns();
			int rowcount = model.getRowCount();
			for(int i=0; i<rowcount; i++)
			{
				HashMap row = (HashMap)model.getRow(i);
				HashMap<String, Object> obj=new HashMap<String, Object>();
				for(Column column : columns)
				{
					// The column alias is taken from the column, or from its wrapped column when
					// the outer alias is null. Null cells become JSONObject.NULL so every row has
					// every key.
					String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
					Object value = ((row.get(column) != null) ? row.get(column) : JSONObject.NULL);
					obj.put(colName,value);
					// One extra count query runs per listed group. A result of -1 is shown as 0.
					if(colName.equalsIgnoreCase("GROUP_ID")){
						int usersCount = getUsersCount(value);
						obj.put("USERS_COUNT",usersCount == -1 ? 0 : usersCount );	
					}
				}
				userArray.add(obj);
			}
			tableNavigate.put("totalcount", DBUtil.countofQuery(query));
			modalbody = EmberTableConfig.getInstance().getEmberTableData(tableviewid, userArray, tableInputParams, tableNavigate,"GROUP_ID", "group_", cReq);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	/**
	 * Builds the member-picker popup for the given groups. The domain id is resolved to a name for
	 * the title, and the body comes from getDomainGroupMembersTableData.
	 */
	public static JSONObject getDomainGroupMembers(JSONObject inputJSONObject, Long domainId, JSONArray groups, ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try{
			String domainName = DomainHandler.getDomainNameFromId(domainId);
			String popupid = "TECHNICIAN_GROUP_MEMBER_DETAILS";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			modalheader.put("popup_title",cReq.getRb().getString("ueba.technician.select_users") + " ("+domainName+")");
			JSONObject modalbody = getDomainGroupMembersTableData(inputJSONObject, domainId, groups, cReq);

			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body", modalbody);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Lists one page of users from the domain's user table who belong to any of the given groups
	 * through non-deleted membership rows. A null groups array leaves the group list empty.
	 */
	public static JSONObject getDomainGroupMembersTableData(JSONObject inputJSONObject, Long domainId, JSONArray groups, ClientRequest cReq) {
		JSONObject modalbody = new JSONObject();
		try{
			ArrayList<String> list = new ArrayList<String>();
			if(groups != null){
				int len = groups.length();
				for (int i = 0; i < len; i++) {
					// Group ids are converted to strings before they are used in the membership
					// criteria.
					list.add(groups.get(i).toString());
				}
			}

			String tableviewid = "TechnicianGroupMemberDetails";
			ArrayList<HashMap> userArray = new ArrayList<>();
			String searchColumn = null;
			Object searchValue = null;
			JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
			JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);

			JSONObject searchdata = tableInputParams.getJSONObject("searchData");
			Iterator keys = searchdata.keys();
			if(keys.hasNext()){
				searchColumn = keys.next().toString();
				searchValue = searchdata.get(searchColumn);
			}

			// Each domain has its own user table, named with the domain id as suffix. If it does
			// not exist, an empty table is still returned, and totalcount is not set by this
			// method.
			String userTable = "UEBAADUserDetails_" + domainId;
			if(DBUtil.isTableExists(userTable)){
				Table table = Table.getTable("UEBADomainGroupMemberDetails");
				SelectQuery query = new SelectQueryImpl(table);
				query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "DISTINGUISHED_NAME"));
				List gbcList = new ArrayList();
				gbcList.add(Column.getColumn("UEBADomainGroupMemberDetails", "DISTINGUISHED_NAME"));
				// Grouping membership rows by DISTINGUISHED_NAME removes duplicates. A user in
				// groups A and B appears once in the result, not twice.
				GroupByClause gbc = new GroupByClause(gbcList);
				query.setGroupByClause(gbc);
				
				Criteria deleteCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "IS_DELETED"), 0, 0);
				Criteria groupCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_ID"), list.toArray(), 8);
				Criteria criteria = DBUtil.combineCriteria(deleteCriteria, groupCriteria);
				query.setCriteria(criteria);
				
				// The deduplicated names become a derived table joined to the user table on
				// DISTINGUISHED_NAME. Only users found in the selected groups are returned.
				DerivedTable memberTable = new DerivedTable("groupMemberTempTable", query);
				
				SelectQuery userQuery = new SelectQueryImpl(Table.getTable(userTable));
				Criteria joinCriteria = new Criteria(Column.getColumn(userTable, "DISTINGUISHED_NAME"), Column.getColumn(memberTable.getTableAlias(),"DISTINGUISHED_NAME"), 0);
				userQuery.addJoin(new Join(Table.getTable(userTable), memberTable, joinCriteria, 2));
				userQuery.addSelectColumn(Column.getColumn(userTable, "SAMACCOUNT_NAME"));
				userQuery.addSelectColumn(Column.getColumn(userTable, "ENTITY_ID"));
				userQuery.addSelectColumn(Column.getColumn(userTable, "NAME"));

				// The search filter is the only criteria on the outer query. Group membership and
				// deletion are already filtered inside the derived table.
				if(searchColumn != null  && !searchValue.toString().equalsIgnoreCase("")){
					String columnName = getSelectedColumnName(userQuery, searchColumn);
					if(columnName != null){
						userQuery.setCriteria(new Criteria(Column.getColumn(userTable,columnName), searchValue, 12, false));
					}
				}
				userQuery.addSortColumn(new SortColumn(Column.getColumn(userTable,"DISTINGUISHED_NAME"), true));
				userQuery.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
				CustomViewRequest cvRequest = new CustomViewRequest(userQuery);
				CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel)viewData.getModel();
				Column[] columns = model.getColumns();
				int rowcount = model.getRowCount();
				for(int i=0; i<rowcount; i++)
				{
					HashMap row = (HashMap)model.getRow(i);
					HashMap<String, Object> obj=new HashMap<String, Object>();
					for(Column column : columns)
					{
						String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
						Object value = (row.get(column) != null) ? row.get(column) : JSONObject.NULL;
						obj.put(colName,value);
					}
					userArray.add(obj);
				}
				tableNavigate.put("totalcount", DBUtil.countofQuery(userQuery));
			}
			// Runs whether or not the user table exists, so the popup always receives a table
			// body, empty when there is no table.
			modalbody = EmberTableConfig.getInstance().getEmberTableData(tableviewid, userArray, tableInputParams, tableNavigate,"ENTITY_ID", "member_", cReq);

		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	/**
	 * Returns the SAMACCOUNT_NAME for an entity in the domain's user table, or an empty string
	 * when there is no such row or the query fails.
	 */
	public static String getSamAccountName(Long domainId, Long entityId) {
		String samAccName = "";
		try{
			String tableName = "UEBAADUserDetails_" + domainId;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "ENTITY_ID"), entityId, 0);
			query.setCriteria(deleteCriteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);

			if(!dobj.isEmpty()) {
				samAccName = dobj.getFirstValue(tableName, "SAMACCOUNT_NAME").toString();
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return samAccName;
	}

	/**
	 * Builds the user-picker popup for a domain from the TECHNICIAN_USER_DETAILS configuration,
	 * with the domain name in the title and the body from getUserTableData.
	 */
	public static JSONObject getUsersPopupData(JSONObject inputJSONObject, Long domainId, ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try{
			String domainName = DomainHandler.getDomainNameFromId(domainId);
			String popupid = "TECHNICIAN_USER_DETAILS";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			modalheader.put("popup_title",cReq.getRb().getString("ueba.technician.select_users") + " ("+domainName+")");
			JSONObject modalbody = getUserTableData(inputJSONObject, domainId, cReq);

			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body", modalbody);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);

		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Lists one page of non-deleted users from the domain's user table, sorted by NAME, with the
	 * same single-column search as the group tables. If the table does not exist, an empty table
	 * body is returned.
	 */
	public static JSONObject getUserTableData(JSONObject inputJSONObject, Long domainId, ClientRequest cReq) {
		JSONObject modalbody = new JSONObject();
		try{
			String tableviewid = "TechnicianUserDetails";
			ArrayList<HashMap> userArray = new ArrayList<>();
			String searchColumn = null;
			Object searchValue = null;
			JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
			JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);

			JSONObject searchdata = tableInputParams.getJSONObject("searchData");
			Iterator keys = searchdata.keys();
			if(keys.hasNext()){
				searchColumn = keys.next().toString();
				searchValue = searchdata.get(searchColumn);
			}
			String tableName = "UEBAADUserDetails_" + domainId;

			if(DBUtil.isTableExists(tableName)){
				SelectQuery query = new SelectQueryImpl(new Table(tableName));
				query.addSelectColumn(Column.getColumn(tableName, "ENTITY_ID"));
				query.addSelectColumn(Column.getColumn(tableName, "NAME"));
				query.addSelectColumn(Column.getColumn(tableName, "SAMACCOUNT_NAME"));
				
				Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), false, 0);
				Criteria searchCriteria = null;
				if(searchColumn != null && !searchValue.toString().equalsIgnoreCase("")){
					String columnName = getSelectedColumnName(query, searchColumn);
					if(columnName != null){
						searchCriteria = new Criteria(Column.getColumn(tableName,columnName), searchValue, 12, false);
					}
				}
				query.setCriteria(DBUtil.combineCriteria(deleteCriteria, searchCriteria));
				query.addSortColumn(new SortColumn(Column.getColumn(tableName,"NAME"),true));
				query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
				CustomViewRequest cvRequest = new CustomViewRequest(query);
				CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel)viewData.getModel();

				Column[] columns = model.getColumns();
				int rowcount = model.getRowCount();
				for(int i=0; i<rowcount; i++)
				{
					HashMap row = (HashMap)model.getRow(i);
					HashMap<String, Object> obj=new HashMap<String, Object>();
					for(Column column : columns)
					{
						String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
						obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
					}
					userArray.add(obj);
				}
				tableNavigate.put("totalcount", DBUtil.countofQuery(query));
			}
			modalbody = EmberTableConfig.getInstance().getEmberTableData(tableviewid, userArray, tableInputParams, tableNavigate,"ENTITY_ID", "user_", cReq);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	/**
	 * Collects every login as two parallel arrays: index i of userNames and index i of domains
	 * describe the same AaaLogin row. Names are lower-cased for matching, domains are left as
	 * stored. Returns null on failure. The data set and connection are closed in every case.
	 */
	public static JSONObject getTechnicianDetailsDO() {
		Connection connection = null;
		DataSet dataSet = null;
		try{
			JSONObject technicians	= new JSONObject();
			JSONArray userNames		= new JSONArray();
			JSONArray domains 		= new JSONArray();
			SelectQuery query		= new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataSet.next())
			{
				userNames.put(dataSet.getAsString(1).toLowerCase());
				domains.put(dataSet.getAsString(2));
			}
			technicians.put("userNames", userNames);
			technicians.put("domains", domains);
			return technicians;
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return null;
	}

	/**
	 * Matches a requested search column against the query's select columns without regard to case,
	 * and returns the query's own spelling. For example, "samaccount_name" returns
	 * "SAMACCOUNT_NAME". A column the query does not select returns null.
	 */
	private static String getSelectedColumnName(SelectQuery query, String columnName) {
		for (Object selectColumn : query.getSelectColumns()) {
			String name = ((Column) selectColumn).getColumnName();
			if (name != null && name.equalsIgnoreCase(columnName)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Counts the non-deleted membership rows of a group by loading them and taking the row count.
	 * Returns 0 when the membership table is absent or the query fails.
	 */
	private static int getUsersCount(Object groupId) {
		int tableDataTotalCount = 0; 
		try{
			String table = "UEBADomainGroupMemberDetails";
			if(DBUtil.isTableExists(table))
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
				selectQuery.addSelectColumn(Column.getColumn(table, "*"));
				Criteria groupCriteria = new Criteria(Column.getColumn(table, "GROUP_ID"),groupId,0);
				Criteria delCriteria = new Criteria(Column.getColumn(table, "IS_DELETED"),0,0);
				selectQuery.setCriteria(groupCriteria.and(delCriteria));
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				tableDataTotalCount = dataObject.size(table);
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableDataTotalCount;
	}

	/**
	 * Returns the ENTITY_ID of every non-deleted user in the domain's user table whose
	 * SAMACCOUNT_NAME matches the NAME of a login in that domain. An unknown domain makes the id
	 * lookup throw, and an empty array is returned.
	 */
	public static JSONArray getDomainTechnicians(String domainName) {
		JSONArray technicianArray = new JSONArray();
		try{
			Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
			String userTable = "UEBAADUserDetails_"+domainId;
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.addSelectColumn(Column.getColumn(userTable, "*"));
			query.addJoin(new Join("AaaLogin",userTable,new String[] { "NAME" },new String[] { "SAMACCOUNT_NAME" }, 2));
			Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,0);
			Criteria deleteCriteria = new Criteria(Column.getColumn(userTable, "IS_DELETED"), false,0);
			query.setCriteria(domainCriteria.and(deleteCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(userTable);
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					String entityId = row.get("ENTITY_ID").toString();
					technicianArray.put(entityId);
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return technicianArray;
	}

	/**
	 * Looks up AaaLogin by the caller-chosen column and returns the DOMAINNAME of the first match.
	 * Returns "-" when nothing matches or the query fails.
	 */
	public static String getDomainNamefromID(Long id,String columnName) {
		String domainName = "-";
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			Criteria deleteCriteria = new Criteria(Column.getColumn("AaaLogin", columnName), id, 0);
			query.setCriteria(deleteCriteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);

			if(!dobj.isEmpty()) {
				domainName = dobj.getFirstValue("AaaLogin", "DOMAINNAME").toString();
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return domainName;
	}

	/**
	 * Builds the full technician list. All users, logins and delegations are fetched in one joined
	 * query and then matched per user in memory. Account status needs one extra query per user. A
	 * failure partway through returns only the technicians built so far.
	 */
	public static JSONArray getTechnicians(ADSResourceBundle rb) {
		
		JSONArray technicians = new JSONArray();
		try {
			DataObject dbObj = getUsersDO(null, 2);
			Iterator iterator = dbObj.getRows("AaaUser");
			while (iterator.hasNext()) {
				Row aaaUserRow = (Row) iterator.next();
				Long userId = (Long) aaaUserRow.get("USER_ID");
				
				// These lookups search the DataObject already fetched by getUsersDO and do not go
				// back to the database.
				Row aaaLoginRow = dbObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
				Criteria criteria 		= new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
				Iterator deletegatedRoles = dbObj.getRows("ADSTechnicianDelegatedRoles", criteria);
				JSONObject technician 	= new JSONObject();
				technician.put("USER_ID", userId);
				technician.put("NAME", aaaLoginRow.get("NAME"));
				
				// The fixed authentication-domain string is replaced by its localized label for
				// display.
				String domainName = aaaLoginRow.get("DOMAINNAME").toString();
				if(domainName.equalsIgnoreCase("Log360 UEBA Authentication")){
					domainName = rb.getString("ueba.demo.domainName");
				}
				technician.put("DOMAIN_NAME", domainName);
				
				JSONArray delegatedDomainRoles = new JSONArray();
				while (deletegatedRoles.hasNext()) {
					Row row = (Row) deletegatedRoles.next();
					JSONObject domainRole = new JSONObject();
					Long roleId = (Long) row.get("ROLE_ID");
					domainRole.put("ROLE_ID", roleId);
					Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
					Row role = dbObj.getRow("ADSRoles", roleCriteria);
					domainRole.put("ROLE_NAME", (String) role.get("ROLE_NAME"));
					// domainName is reused for each delegation row, so the value set for the
					// technician above is not affected; it was already stored.
					domainName = (String) row.get("DOMAIN_NAME");
					domainRole.put("DOMAIN_NAME", domainName == "Log360 UEBA Authentication" ? rb.getString("ueba.demo.domainName") : domainName);
					delegatedDomainRoles.put(domainRole);
				}
				/**
				 * Get User Account Status (Enabled/Disabled)
				 */
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
				selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "USER_ID"));
				selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "STATUS"));
				Criteria criteria1 = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
				// STATUS is added only when a status row exists, so consumers must handle a
				// technician without that key.
				DataObject dataObject = CommonUtil.getPersistence().get("AaaUserStatus", criteria1);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("AaaUserStatus");
					String userStatus = row.get("STATUS").toString();
					technician.put("STATUS", userStatus);
				}
				technician.put("DELEGATED_DOMAIN_ROLES", delegatedDomainRoles);
				technicians.put(technician);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return technicians;
	}

	/**
	 * Joins AaaUser to AaaLogin and ADSTechnicianDelegatedRoles on USER_ID, and the delegations to
	 * ADSRoles on ROLE_ID. All joins use the caller's join type, and the result is sorted by
	 * USER_ID with an optional filter. Returns null if the query fails.
	 */
	public static DataObject getUsersDO(Criteria criteria, int joinType) {
		DataObject dbObj = null;
		try {
			Table baseTable = Table.getTable("AaaUser");
			Table joinTable = Table.getTable("AaaLogin");
			Table roleMapTable = Table.getTable("ADSTechnicianDelegatedRoles");
			Table roleTable = Table.getTable("ADSRoles");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addJoin(new Join(baseTable, joinTable, new String[] { "USER_ID" }, new String[] { "USER_ID" }, joinType));
			query.addJoin(new Join(baseTable, roleMapTable, new String[] { "USER_ID" }, new String[] { "USER_ID" }, joinType));
			query.addJoin(new Join(roleMapTable, roleTable, new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, joinType));
			query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			query.addSelectColumn(Column.getColumn((String)null, "*"));
			dbObj = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return dbObj;
	}

	/**
	 * Lists the domains where the session's login has the Admin role. The fixed authentication
	 * domain always comes first. The list collapses to the single all_domains key when every
	 * configured domain is administered, or when the login's only mapping is Admin on the fixed
	 * domain. Returns just the fixed domain when no valid session exists.
	 */
	public static JSONArray getAuthorizedDomains(HttpServletRequest request, HttpServletResponse response) {
		JSONArray authorizedDomains = new JSONArray();
		authorizedDomains.put("Log360 UEBA Authentication");
		HttpSession session = request.getSession();
		try {
			// Uses the same session recovery as getActions, keyed on domainVsRoles because that
			// attribute is the one read here.
			if (session.getAttribute("domainVsRoles") == null) {
				session = SessionListener.getValidSession(request);
				if (session == null) {
					LogWriter.GENERAL.info("getAuthorizedDomains Get session failed !!");
					return authorizedDomains;
				}
				Cookie myCookie = new Cookie("JSESSIONIDUEBA", session.getId());
				response.addCookie(myCookie);
				LogWriter.GENERAL.info("getAuthorizedDomains Changed the session id to valid one !!");
			}
			JSONObject domainVsRoles = (JSONObject)session.getAttribute("domainVsRoles");
			ArrayList<Properties> domainDetails = GetDomainDetails.getUEBADomainDetails();
			for(int i=0;i<domainDetails.size();i++)
			{
				String domainName = domainDetails.get(i).getProperty("DOMAIN_NAME");
				// A domain is added only when domainVsRoles has an entry for it whose role id
				// equals the Admin id. Other delegated roles are skipped.
				if(domainVsRoles.has(domainName) && ((Long)domainVsRoles.get(domainName)).compareTo(RoleIds.Admin.id) == 0){
					authorizedDomains.put(domainName);
				}
			}

			// Check for all domains selected and Log360 UEBA Authentication Domain.
			if(authorizedDomains.length()-1 == domainDetails.size()){
				authorizedDomains = new JSONArray();
				authorizedDomains.put("ads.fw.delegation.all_domains");
			}else if(domainVsRoles.length() == 1 && domainVsRoles.has("Log360 UEBA Authentication") 
					&& ((Long)domainVsRoles.get("Log360 UEBA Authentication")).compareTo(RoleIds.Admin.id) == 0){
				authorizedDomains = new JSONArray();
				authorizedDomains.put("ads.fw.delegation.all_domains");
				// When domains are configured, setRoles runs for the session's domain and login,
				// so roles on the configured domains are set as well.
				if(domainDetails.size() > 0){
					UEBAADAuthentication adAuthenticate = new UEBAADAuthentication();
					adAuthenticate.setRoles(session, session.getAttribute("DOMAIN_NAME").toString(),(Long) session.getAttribute("LOGIN_ID"));
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return authorizedDomains;
	}
}
