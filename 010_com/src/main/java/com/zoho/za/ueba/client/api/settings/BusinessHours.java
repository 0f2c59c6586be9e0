/*
 * Struts dispatch actions read, save and delete the business-hours record of the logged-in user,
 * always taking the user id from the current credential rather than from the request. Each action
 * writes a JSON body straight to the response and returns a null forward. The static
 * getBusinessHours seeds and stores a default record when none exists, and the settings reader
 * relies on it. Saving also updates the WEEKENDS and LAST_DAY system parameters, refreshes the
 * business-hour manager and records a technician audit entry for success or failure.
 */
package com.zoho.za.ueba.client.api.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.bussiness.BusinessHourManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHours extends DispatchAction {
	
	public ActionForward getBusinessHoursSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	  try{
	    response.setContentType("application/json;charset=utf-8");
	    ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
	    JSONObject result = new JSONObject();
	    Long userId = AuthUtil.getUserCredential().getUserId();
	    // If getBusinessHours returns null, the put calls below throw, the catch only logs, and
	    // the client gets an empty body.
	    JSONObject businessHours = getBusinessHours(userId);
	    // Adds the selectable option lists next to the stored values so one response can fill the
	    // whole settings form.
	    businessHours.put("from_times", SchedulerUtil.timeArray());
	    businessHours.put("to_times", SchedulerUtil.hoursArray());
	    businessHours.put("avail_days", SchedulerUtil.daysArray(rb));
	    result.put("businessHours", businessHours);
	    response.getWriter().print(result.toString());
	  }catch(Exception e){
	    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	  }
	  return null;
  }
	
	public ActionForward setBusinessHoursDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	  JSONObject status = new JSONObject();
	  try{
	    // The "req" parameter carries URL-encoded JSON; a missing or malformed value throws and is
	    // reported as status false.
	    JSONObject businessSettings = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
	    Long userId = AuthUtil.getUserCredential().getUserId();
	    // Overwrites any USER_ID sent by the client, so a user can only save their own record.
	    businessSettings.put("USER_ID", userId);
  	    BusinessHoursHandler.setBusinessHours(businessSettings);
          JSONArray days = businessSettings.getJSONArray("DAYS");
          GeneralUtil.updateSystemParams("WEEKENDS", SchedulerUtil.getDaysStringArray(days));
          // LAST_DAY comes from the last element of DAYS, so the saved order matters; an empty
          // DAYS array makes getInt(-1) throw after the record is already stored, giving status
          // false.
          GeneralUtil.updateSystemParams("LAST_DAY", SchedulerUtil.getDayString(days.getInt(days.length() - 1)));
          // Runs after the system parameters are written so the manager refresh sees the new days.
          BusinessHourManager.getInstance().updateBussinessHour(userId);
  		status.put("status", true);
          TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.CONFIGURE_BUSINESS_HOUR, TechnicianAudit.TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.business_hour_settings_saved");
    }catch(Exception e){
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        status.put("status", false);
        TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.CONFIGURE_BUSINESS_HOUR, TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.business_hour_settings_failed");
    }
	  response.getWriter().print(status.toString());
	  return null;
  }
	
	public ActionForward deleteBusinessHoursDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      JSONObject result = new JSONObject();
      try{
          response.setContentType("application/json;charset=utf-8");
          BusinessHoursHandler.deleteBusinessHours(AuthUtil.getUserCredential().getUserId());
          // On failure the response is an empty JSON object with no status key, not status false.
          result.put("status", true);
      }catch(Exception e){
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      }
      response.getWriter().print(result.toString());
      return null;
    }

    /**
     * <p> Gets the user business hours details for the specific user,
     * creating and storing default ones if none exist
     * @return the {@link JSONObject} 
     * for the respective method
     */
    public static JSONObject getBusinessHours(Long userId) {
        // Stays null if the first lookup throws, so callers must handle a null result.
        JSONObject businessHours = null;
        try {
            businessHours = BusinessHoursHandler.getBusinessHours(userId);
            if (businessHours == null) {
                businessHours = new JSONObject();
                businessHours.put("USER_ID", userId);
                // Default record: FROM_TIME 10, TO_TIME 20, DAYS 1 to 5, flagged as not configured
                // by the user.
                businessHours.put("FROM_TIME", 10);
                businessHours.put("TO_TIME", 20);
                businessHours.put("DAYS", new JSONArray().put(1).put(2).put(3).put(4).put(5));
                businessHours.put("IS_USER_CONFIGURED", false);
                BusinessHoursHandler.setBusinessHours(businessHours);
                // Re-reads after saving so the caller gets the record as stored, not the local
                // defaults.
                businessHours = BusinessHoursHandler.getBusinessHours(userId);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return businessHours;
    }
  /*
   * This method returns the avail days of Business hours
   * */
  public static String getQueryDays() {
    // Builds an SQL-style list, e.g. DAYS [1,2,5] gives "(1,2,5)"; with no stored record, or an
    // exception before the close, only the partial text such as "(" is returned.
    StringBuilder s = new StringBuilder("(");
    try {
        Long userId = AuthUtil.getUserCredential().getUserId();
        JSONObject businessAlertValues = BusinessHoursHandler.getBusinessHours(userId);
        if (businessAlertValues != null) {
            JSONArray daysArray = (JSONArray) businessAlertValues.get("DAYS");
            for (int i = 0; i < daysArray.length(); i++) {
                s.append(daysArray.get(i).toString());
                if (i != daysArray.length() - 1) {
                    s.append(",");
                }
            }
            s.append(")");
        }
    } catch (Exception e) {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return s.toString();
  }

}
