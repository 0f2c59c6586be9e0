/*
 * Serves technician audit records to the client as a JSON table, and writes new audit rows to the
 * TechnicianAudit table. getTechnicianAudits decodes the request's "req" JSON and fills in search
 * and sort defaults. It passes them through UEBACustomViewAPI and TableComponentHelper, then
 * writes the table data and the updated input parameters back as the response. The three nested
 * enums pair display text with a resource-bundle key, and only that key (getLabel) is stored in
 * audit rows. recordTechnicianAudit reads the user from the session, while
 * recordTechnicianLogonAudit can take the id, name and host directly; both build one Row with a
 * JSON DETAILS column and persist it, logging and swallowing any failure.
 */
package com.zoho.za.ueba.client.api.settings.technician;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.util.TableComponentHelper;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAudit extends DispatchAction {
	
	/**
	 * Writes the JSON straight to the response and returns null, so Struts forwards nowhere. Any
	 * exception is logged and this method writes nothing, for example when "req" is absent
	 * (URLDecoder.decode throws on null) or "inputParams" is missing.
	 */
	public ActionForward getTechnicianAudits(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject inputParams = inputJSONObject.getJSONObject("inputParams");
			// tableInputParams is optional. The same object is changed in place below and sent
			// back to the client as "tableInputParams".
			JSONObject tabInputParams = (inputParams.has("tableInputParams")) ? inputParams.getJSONObject("tableInputParams") : new JSONObject();
			
			JSONObject searchData = tabInputParams.optJSONObject("searchData");
			// An empty searchData is stored back so that the table helper and the client always
			// receive an object rather than a missing key.
			if (searchData == null) {
				searchData = new JSONObject();
				tabInputParams.put("searchData", searchData);
			}
			tabInputParams.put("showSearch", true);
			tabInputParams.put("showSearchMethod", "searchAction");
			
			// isSearch is reset each call and becomes true only when searchData has at least one
			// key: {} gives false, {"USERNAME":"a"} gives true.
			tabInputParams.put("isSearch", false);
			if (searchData.length() != 0) {
				tabInputParams.put("isSearch", true);
			}
			String sortColumn = tabInputParams.optString("sortColumn");
			// When the client sends no sort, rows come newest first (AUDIT_TIME, DESC), and these
			// defaults are written back so the client shows the sort actually used.
			if (sortColumn == null || sortColumn.equals("")) {
				sortColumn = "AUDIT_TIME";
				tabInputParams.put("sortColumn", sortColumn);
			}
			String sortOrder = tabInputParams.optString("sortOrder");
			if (sortOrder == null || sortOrder.equals("")) {
				sortOrder = "DESC";
				tabInputParams.put("sortOrder", sortOrder);
			}
			// Called after the defaults above are in place, so it sees the final sort and search
			// values. Its return value is not used.
			UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
			
			TableComponentHelper tableComponentHelper = new TableComponentHelper(request, "TechnicianAudit");
			JSONObject tableModel = tableComponentHelper.getTableModel(tabInputParams, searchData, sortColumn, sortOrder, cReq);
			
			// totalCount is read through toString so that either a number or a numeric string
			// parses. It is then moved from the table model into tabInputParams.
			int count = Integer.parseInt(tableModel.get("totalCount").toString());
			if (count == 0) {
				// The second message, suggesting the search be cleared, is added only when an
				// empty result came from an active search.
				tabInputParams.put("emptyTableMessage", rb.getString("ueba_common_no_data_available_for_this_search_criteria"));
				if (searchData.length() != 0) {
					tabInputParams.put("emptyTableMessage2", rb.getString("ueba_tabletext_clearsearch"));
				}
			}
			tabInputParams.put("totalCount", count);
			tableModel.remove("totalCount");
			
			JSONObject returnObject = new JSONObject();
			returnObject.put("tableData", tableModel);
			returnObject.put("tableInputParams", tabInputParams);
			// The content type with its charset is set before getWriter, because the writer's
			// encoding is fixed when it is obtained.
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			out.write(returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Each constant's value is readable text and its label is a resource key. Only the label is
	 * written to AUDIT_CATEGORY, so changing a label changes what new rows store.
	 */
	public static  enum TechinicianAuditCategory {
		SCHEDUE_REPORT("Schedule Reports","ueba.techaudit.label.scheduleReports"),
		EXPORT("Export","ueba.techaudit.label.export"),
		REPORT_SETTINGS("Report Settings","ueba.techaudit.label.reportSettings"),
		REPORT_SHARE("Share report","ueba.techaudit.label.shareReport"),
		TECH_MGMT("Technician Management","ueba.techaudit.label.techmgmt"),
		GNRL_SETTINGS("General Settings","ueba.techaudit.label.gnrlSettings"),
		AUDIT_SETTINGS_MGMT("Audit Settings Management","ueba.techaudit.label.audtSetngMgmt"),
		LICENSE("License","ueba.techaudit.label.license"),
		LOGON("LOGON","ueba.techaudit.label.logon"),
		SECURITY_SETTINGS("Security Settings","ueba.techaudit.label.gdprSettings"),
		MANAGE_PROFILE("Manage profiles", "ueba.techaudit.label.manage_alert_profiles");
		
		String value;
		String label;
		
		TechinicianAuditCategory(String value,String label) {
			this.value=value;
			this.label=label;
		}
		String getLabel() {
			return this.label;
		}
	}
	
	/**
	 * Enable and disable pairs share the same value text but have distinct label keys, so stored
	 * rows still tell the two actions apart.
	 */
	public static enum TechinicianAuditActions {
		TECH_MGMT_CHNGE_PWD("Changing Password","ueba.techauditAction.label.chnge_pwd"),
		TECH_MGMT_ADD_TECH("Adding Technician","ueba.techauditAction.label.add_tech"),
		TECH_MGMT_DEL_TECH("Deleting Technician","ueba.techauditAction.label.delete_tech"),
		TECH_MGMT_EDIT_TECH("Editing Technician","ueba.techauditAction.label.edit_tech"),
		TECH_MGMT_ENABLE_TECH("Enable/Disable Technician","ueba.techauditAction.label.enable_tech"),
		TECH_MGMT_DISABLE_TECH("Enable/Disable Technician","ueba.techauditAction.label.disable_tech"),
		MAIL_SERVER("Configuring Mail server","ueba.techauditAction.label.mail_server_settings"),
		CONFIGURE_BUSINESS_HOUR("Configuring Business hour","ueba.techauditAction.label.configure_business_hour"),
		PRODUCT_SETTINGS("Updating Product settings","ueba.techauditAction.label.product_settings"),
		PERSONALIZE_SETTINGS("Updating Personalize settings","ueba.techauditAction.label.personalize_settings"),
		NTSERVICE_INSTALLATION("Service installation","ueba.techauditAction.label.service_installation"),
		NTSERVICE_UNINSTALLATION("Service uninstallation","ueba.techauditAction.label.service_uninstallation"),
		AUDIT_SETTINGS_EDIT("Audit Settings Edited","ueba.techauditAction.label.audtSetttingsEdited"),
		UPGRADE_LICENSE("Upgrading License","ueba.techauditAction.label.Upgradinglicense"),
		ADD_CUSTOM_REPORT("Adding Custom Report","ueba.techauditAction.label.add_customReport"),
		UPDATE_CUSTOM_REPORT("Updating Custom Report","ueba.techauditAction.label.update_customReport"),
		DELETE_CUSTOM_REPORT("Deleting Custom Report","ueba.techauditAction.label.delete_customReport"),
		ENABLE_CUSTOM_REPORT("Enable/Disable Custom Report","ueba.techauditAction.label.enable_customReport"),
		DISABLE_CUSTOM_REPORT("Enable/Disable Custom Report","ueba.techauditAction.label.disable_customReport"),
		REPORT_CATEGORY_ENABLE("Enable/Disable Report Category","ueba.techauditAction.label.enable_report_category"),
		REPORT_CATEGORY_DISABLE("Enable/Disable Report Category","ueba.techauditAction.label.disable_report_category"),
		REPORT_SUBCATEGORY_ENABLE("Enable/Disable Report Subcategory","ueba.techauditAction.label.enable_report_subcategory"),
		REPORT_SUBCATEGORY_DISABLE("Enable/Disable Report Subcategory","ueba.techauditAction.label.disable_report_subcategory"),
		REPORT_ENABLE("Enable/Disable Report","ueba.techauditAction.label.enable_report"),
		REPORT_DISABLE("Enable/Disable Report","ueba.techauditAction.label.disable_report"),
		ADD_DOMAIN("Adding Domain","ueba.techauditAction.label.add_domain"),
		CUSTOM_REPORT_SHARE("Custom Report Share","ueba.techauditAction.label.custom_report_share"),
		UPDATE_DOMAIN("Updating Domain","ueba.techauditAction.label.update_domain"),
		DELETE_DOMAIN("Deleting Domain","ueba.techauditAction.label.delete_domain"),
		CONFIGURE_DOMAIN("Configure Domain","ueba.techauditAction.label.configure_domain"),
		DOMAIN_SYNC("Domain Sync","ueba.techauditAction.label.domain_sync"),
		EXPORT_REPORT("Export Report", "ueba.techauditAction.label.export_report"),
		ADD_SCHEDULE_REPORT("Adding Schedule Report","ueba.techauditAction.label.add_scheduleReport"),
		UPDATE_SCHEDULE_REPORT("Updating Schedule Report","ueba.techauditAction.label.update_scheduleReport"),
		DELETE_SCHEDULE_REPORT("Deleting Schedule Report","ueba.techauditAction.label.delete_scheduleReport"),
		ENABLE_SCHEDULE_REPORT("Enable/Disable Schedule Report","ueba.techauditAction.label.enable_scheduleReport"),
		DISABLE_SCHEDULE_REPORT("Enable/Disable Schedule Report","ueba.techauditAction.label.disable_scheduleReport"),
		LOGON_lOGIN("Login attempted","ueba.techauditAction.label.Loginattempted"),
		LOGON_LOGOUT("Logout","ueba.techauditAction.label.logout"),
		ADD_ALERT_PROFILE("Adding Alert Profile","ueba.techauditAction.label.add_alert_profile"),
		UPDATE_ALERT_PROFILE("Updating Alert Profile","ueba.techauditAction.label.update_alert_profile"),
		DELETE_ALERT_PROFILE("Deleting Alert Profile","ueba.techauditAction.label.delete_alert_profile"),
		ENABLE_ALERT_PROFILE("Enable Alert Profile","ueba.techauditAction.label.enable_alert_profile"),
		DISABLE_ALERT_PROFILE(
				"Disable Alert Profile","ueba.techauditAction.label.disable_alert_profile"),
		GDPR_SETTINGS_EDIT("Editing GDPR Settings","ueba.techauditAction.label.edit_gdprsettings");
		String value;
		String label;
		TechinicianAuditActions(String value,String label) {
			this.value=value;
			this.label=label;
		}
		String getLabel() {
			return this.label;
		}
	}
	/**
	 * getvalue exposes the display text, while getLabel gives the key that is stored in STATUS.
	 */
	public static enum TechinicianAuditStatus {
		SUCCESS("Success","ueba.techauditStatus.label.success"),
		FAILED("Failed","ueba.techauditStatus.label.failed"),
		STARTED("Started","ueba.techauditStatus.label.started"),
		CANCELLED("Cancelled","ueba.techauditStatus.label.cancelled");
		String value;
		String label;
		TechinicianAuditStatus(String value,String label) {
			this.value=value;
			this.label=label;
		}
		String getLabel() {
			return this.label;
		}
		String getvalue() {
			return this.value;
		}
	}
	 /**
	  * Resolves the client IP from the request and delegates. An exception from the IP lookup is
	  * logged and no row is written.
	  */
	 public static void recordTechnicianAudit(HttpServletRequest request, TechinicianAuditCategory auditCategory, TechinicianAuditActions auditEvent, TechinicianAuditStatus status, Object...details) {
		try {
			String hostIp = GeneralUtil.getClientIpAddress(request);
			recordTechnicianAudit(request,hostIp, auditCategory, auditEvent, status, details);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Requires the session attributes LOGIN_NAME and LOGIN_ID. If either is absent, toString
	 * throws, the error is logged and nothing is recorded. getSession() creates a session if none
	 * exists.
	 */
	public static void recordTechnicianAudit(HttpServletRequest request,String hostIp, TechinicianAuditCategory auditCategory, TechinicianAuditActions auditEvent, TechinicianAuditStatus status, Object...details){
		try {
			HttpSession session=request.getSession();
			String loginName=session.getAttribute("LOGIN_NAME").toString();
			Long loginId=Long.parseLong(session.getAttribute("LOGIN_ID").toString());
			String roleName= GeneralUtil.getRoleName(loginId);
			// Role "-" is stored as is; any other role becomes a resource key, so "Admin" is
			// stored as "ueba.role.admin".
			roleName=!"-".equals(roleName) ? "ueba.role."+roleName.toLowerCase():roleName;
			
			DataObject obj=new WritableDataObject();
			Row newRow = new Row("TechnicianAudit");
			newRow.set("USERNAME", loginName);
			newRow.set("TECHNICIAN_ID",loginId);
			newRow.set("ROLE", roleName);
			newRow.set("CLIENT_IP", hostIp);
			// Epoch milliseconds. This is the column getTechnicianAudits sorts on by default.
			newRow.set("AUDIT_TIME", System.currentTimeMillis());
			newRow.set("AUDIT_CATEGORY", auditCategory.getLabel());
			newRow.set("AUDIT_EVENT", auditEvent.getLabel());
			newRow.set("STATUS", status.getLabel());
			// details[0] is the message key and the remaining entries are its arguments. For
			// example, ("k", "a", 5) is stored as {"key":"k","args":["a",5]}. At least one detail
			// is required: an empty array throws at details[0] and the row is not saved.
			JSONObject detailObj = new JSONObject();
			JSONArray args = new JSONArray();
			for (int i = 1; i < details.length; i++) {
			    args.put(details[i]);
			}
			detailObj.put("key", details[0]);
			detailObj.put("args", args);
			newRow.set("DETAILS", detailObj.toString());
			obj.addRow(newRow);
			// The WritableDataObject holds just this new row, so the update call adds a single
			// audit entry.
			CommonUtil.getPersistenceLite().update(obj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * LOGIN_ID comes from the session, but the name comes from GeneralUtil.getLoginName rather
	 * than the LOGIN_NAME attribute. A missing LOGIN_ID is logged and nothing is recorded.
	 */
	public static void recordTechnicianLogonAudit(HttpServletRequest request,TechinicianAuditCategory auditCategory,TechinicianAuditActions auditEvent,TechinicianAuditStatus status,Object...details) {
		try {
			HttpSession session=request.getSession();
			
			recordTechnicianLogonAudit(Long.parseLong(session.getAttribute("LOGIN_ID").toString()),GeneralUtil.getLoginName(request),GeneralUtil.getClientIpAddress(request), auditCategory, auditEvent, status, details);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * For callers that have the id, name and host without a session. It writes the same row layout
	 * as the session-based overload.
	 */
	public static void recordTechnicianLogonAudit(Long loginId,String userName,String host,TechinicianAuditCategory auditCategory,TechinicianAuditActions auditEvent,TechinicianAuditStatus status,Object...details) {
		try {
			DataObject obj=new WritableDataObject();
			String roleName= GeneralUtil.getRoleName(loginId);
			// Same role mapping as recordTechnicianAudit: "-" is kept, and any other role becomes
			// "ueba.role." plus the lower-cased name.
			roleName=!"-".equals(roleName) ? "ueba.role."+roleName.toLowerCase():roleName;
			Row newRow = new Row("TechnicianAudit");
			newRow.set("USERNAME", userName);
			newRow.set("TECHNICIAN_ID", loginId);
			newRow.set("ROLE", roleName);
			newRow.set("CLIENT_IP", host);
			newRow.set("AUDIT_TIME", System.currentTimeMillis());
			newRow.set("AUDIT_CATEGORY", auditCategory.getLabel());
			newRow.set("AUDIT_EVENT", auditEvent.getLabel());
			newRow.set("STATUS", status.getLabel());
			JSONObject detailObj = new JSONObject();
			JSONArray args = new JSONArray();
			// Same DETAILS layout: the first detail is the key and the rest are arguments, and an
			// empty details array skips the insert after logging.
			for (int i = 1; i < details.length; i++) {
			    args.put(details[i]);
			}
			detailObj.put("key", details[0]);
			detailObj.put("args", args);
			newRow.set("DETAILS", detailObj.toString());
			obj.addRow(newRow);
			CommonUtil.getPersistenceLite().update(obj);
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
	}
}
