/*
 * Serves the personalization settings screen and the per-user profile through Struts dispatch
 * actions, each of which writes its reply straight to the response. Reads and saves of the shared
 * date-time settings go through PersonalizeHandler, while the user profile calls take the user id
 * from the "USER_ID" session attribute. Failures are logged and turned into an error reply or an
 * empty body, so no method passes an exception on to the framework, except when the message bundle
 * lookup in updatePersonalizeSettings fails.
 */
package com.zoho.za.ueba.client.api.settings.personalize;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PersonalizeAction extends DispatchAction {

    /**
     * Writes the settings JSON built by PersonalizeHandler; if that step throws, the error is only
     * logged and no body is written.
     */
    public ActionForward getPersonalizeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
            CommonUtil.setResponseText(response, personalizeSettings.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return actionmapping.findForward(null);
    }

    public ActionForward updatePersonalizeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject personalizeSettings = new JSONObject();
        // The bundle is fetched outside the try, so a failure here leaves the method through its
        // throws clause and no JSON reply is sent.
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        try {
            PersonalizeHandler.updateSettings(request);
            // If the success audit below throws, the catch block still runs, so the reply can
            // carry both "sSTATUS" and "eSTATUS" and both audit records are written.
            personalizeSettings.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PERSONALIZE_SETTINGS, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.personalize_settings_success");
        } catch (Exception e) {
            personalizeSettings.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail_to_save"));
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PERSONALIZE_SETTINGS, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.personalize_settings_failed");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Runs after either branch, so the client always gets a JSON object holding at least one
        // of the two status keys.
        GeneralUtil.setResponseJSON(response, personalizeSettings.toString());
        return actionmapping.findForward(null);
    }
    /**
     * Returns the current user's profile and the list of selectable languages, with labels taken
     * from the request's resource bundle.
     */
    public ActionForward userPersonalize(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try{
            response.setContentType("application/json;charset=utf-8");
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            JSONObject resObj = new JSONObject();
            // The "USER_ID" session attribute must hold a Long; any other type throws
            // ClassCastException, which is logged, and the body stays empty.
            resObj.put("userProfile", UEBATechnicianHandler.userProfile((Long)request.getSession().getAttribute("USER_ID")));
            resObj.put("languages", UEBAI18N.languageList(rb));
            response.getWriter().print(resObj.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Returning null tells Struts the response is already written, so no forward is followed.
        return null;
    }
    /**
     * Expects a "req" parameter such as {"localeId":2}, stores that locale for the session user
     * and replies with the plain text "true" or "false".
     */
    public ActionForward updateUserProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        String result;
        try
        {

            // A missing "req" parameter or one without a numeric "localeId" makes the JSON parsing
            // throw, so the reply becomes "false".
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            Long localeId = inputJSONObject.getLong("localeId");
            I18NUtil.setUserLocale((Long)request.getSession().getAttribute("USER_ID"),localeId);
            // Sets a flag in the session after the locale is saved, so later requests in that
            // session can see that the stored profile changed.
            request.getSession().setAttribute("LOAD_USER_PROFILE", true);
            result="true";
        }
        catch(Exception e)
        {
            result="false";
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        GeneralUtil.setResponseText(response, result);
        return null;
    }
}
