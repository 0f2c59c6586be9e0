/*
 * Wraps one servlet request/response pair with the caller's session, credential and display
 * settings, so handlers read them from one object. The constructor rejects a call that has no
 * session or no user credential, then runs init to cache the resource bundle, locale, admin flag
 * and user and login IDs. Only after init has set the user ID does it look up the user's time
 * zone. Afterwards, accessors return the cached values, session attributes go straight to the live
 * session, and writeResponse writes text back with a fixed UTF-8 encoding.
 */
package com.zoho.za.ueba.client;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.util.PersonalizeUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientRequest {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private HttpSession session;
    private Long loginID = null;
    private Long userID = null;
    private Locale locale = null;
    private Credential credential;
    private ADSResourceBundle rb;
    private TimeZone timeZone;
    private String urlEncoding = "utf-8";
    private boolean isAdmin = false;

    public ClientRequest(HttpServletRequest req, HttpServletResponse response) throws ServletException {
        this.request = req;
        this.response = response;
        this.session = req.getSession();
        if (this.session == null) {
            LogWriter.EXCEPTION.info("Session value recived as null");
            throw new ServletException();
        }

        Credential cred = AuthUtil.getUserCredential();
        if (cred == null) {
            LogWriter.EXCEPTION.info("Undefined Credentials");
            throw new ServletException();
        }

        this.credential = cred;

        // Must run before the personalization lookup below, because that lookup is keyed by the
        // user ID that init fills in.
        init();

        JSONObject userPersonalizeDetails = PersonalizeUtil.getDateTimeFormat(this.userID, this.request);

        // A JSONException, such as a missing TIME_ZONE_VALUE key, falls back to the JVM default
        // zone, so getTimeZone still returns a zone.
        try {
            this.timeZone = (TimeZone) userPersonalizeDetails.get("TIME_ZONE_VALUE");
        } catch (JSONException e) {
            this.timeZone = TimeZone.getDefault();
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private void init() {
        // Any failure while logging or while loading the bundle, locale or admin flag is logged
        // and swallowed, so rb and locale can stay null and isAdmin stays false.
        try {
            LogWriter.EXCEPTION.log(Level.FINE, "Test Log, "
                    + "userId:{0} languageSuffix:{1} AAASystemSettings : {2}", new Object[]{
                credential.getUserId(), getSessionAttribute("LANGUAGE_SUFFIX"), getSessionAttribute("AAA_SYSTEM_SETTINGS")
            });
            this.rb = UEBAI18N.getInstance().getBundle(request);
            this.locale = I18NUtil.getLocale(request);
            this.isAdmin = UEBATechnicianHandler.isAdministrator();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // These are outside the try, so the user and login IDs are set from the credential even
        // when the lookups above fail.
        this.userID = this.credential.getUserId();
        this.loginID = this.credential.getLoginId();
    }

    public void setSessionAttribute(String key, Object value) {
        this.session.setAttribute(key, value);
    }

    public Object getSessionAttribute(String key) {
        return this.session.getAttribute(key);
    }

    public Long getUserId() {
        return this.userID;
    }

    /**
     * If the attribute is absent the result is null; "_en_US" is returned only when the read or
     * cast throws, since the assignment then never happens.
     */
    public String languageSuffix() throws Exception {
        String languageSuffix = "_en_US";
        try {
            languageSuffix = (String) getSessionAttribute("LANGUAGE_SUFFIX");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return languageSuffix;
    }

    public ADSResourceBundle getRb() {
        return this.rb;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    public void setContentType(ResponseType type) {
        this.response.setContentType(type.getResponseType());
    }

    public String getRequestParameter(String key) {
        return this.request.getParameter(key);
    }

    /**
     * The encoding is set before getWriter because a servlet writer takes its charset when it is
     * obtained. println also adds a line separator after the text.
     */
    public void writeResponse(String responseString) throws IOException {
        this.response.setCharacterEncoding(this.urlEncoding);
        PrintWriter printWriter = this.response.getWriter();
        printWriter.println(responseString);
    }

}
