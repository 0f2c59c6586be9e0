/*
 * Keeps an in-memory registry of live HTTP sessions in three static maps: session id to session
 * object, login id to that login's session ids, and session id to metadata (client address and
 * login name). The servlet container calls sessionCreated and sessionDestroyed, while login code
 * calls updateLoginIdMapping and updateSessionMetadata. getValidSession uses these maps to find an
 * existing session for the requesting client. invalidateUserSessions closes every session linked
 * to a login. All map access holds the SessionListener.class monitor, through static synchronized
 * methods or explicit synchronized blocks.
 */
package com.zoho.za.ueba.client.admin.session;

import com.zoho.za.ueba.client.api.license.LicenseHandler;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.json.JSONObject;

public class SessionListener implements HttpSessionListener {
    /**
     * Entries are added when a session is created or first linked to a login, and dropped on
     * destroy, invalidation or removeSessions.
     */
    private static final HashMap<String, HttpSession> SESSION_OBJECTS = new HashMap<>();
    /**
     * Lists are appended to without a duplicate check and are dropped only by
     * removeSessionIdMapping, so they can still hold ids of sessions that have since been
     * destroyed.
     */
    private static final HashMap<Long, ArrayList<String>> LOGIN_ID_VS_SESSION_ID = new HashMap<>();
    /**
     * Each inner map holds the keys MACHINE and USER_NAME, written by updateSessionMetadata.
     */
    private static final HashMap<String, HashMap<String,String>> SESSION_METADATA = new HashMap<>();

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // Failures are logged and swallowed so that an error here does not interrupt session
        // creation.
        try {
            final HttpSession session = event.getSession();
            setSessionBasicValues(session);
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Reached from sessionCreated and from updateLoginIdMapping when the session was never
     * registered.
     */
    private static void setSessionBasicValues(HttpSession session) {
        try {
            final String sessionId = session.getId();
            // Static synchronized methods lock this same class object, so this block cannot run
            // alongside them.
            synchronized (SessionListener.class) {
                SESSION_OBJECTS.put(sessionId, session);
            }
            LicenseUtil.setLicenseData();
            // The notification JSON is built only once per session, and a value already present is
            // kept.
            if (session.getAttribute("notification") == null) {
                final JSONObject jsonNotif = LicenseHandler.getNotification();
                session.setAttribute("notification", jsonNotif.toString());
            }
            session.setAttribute("subscriptionType", Integer.toString(ProductSubscriptionInfo.subscriptionType));
            session.setAttribute("isSet", true);
            // The timeout setting is read as minutes, so "30" becomes 1800 seconds. A non-numeric
            // value throws and is logged, but the attributes set above remain.
            session.setMaxInactiveInterval(60 * Integer.parseInt((new ProductSettingsHandler()).getSessionTimeout()));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        final String sessionId = session.getId();
        // Clears the attributes that setSessionBasicValues sets, plus "links".
        session.removeAttribute("notification");
        session.removeAttribute("links");
        session.removeAttribute("subscriptionType");
        session.removeAttribute("isSet");
        // The login-id lists are left untouched here.
        synchronized (SessionListener.class) {
            SESSION_OBJECTS.remove(sessionId);
            SESSION_METADATA.remove(sessionId);
        }
    }

    /**
     * The first call for a login creates its list, and repeated calls add the same id again.
     */
    public static synchronized void updateLoginIdMapping(long loginId, HttpSession session) {
        try {
            final String sessionId = session.getId();
            ArrayList<String> sessionIds = getLoginIdMapping(loginId);
            if (sessionIds == null) {
                sessionIds = new ArrayList<>();
                LOGIN_ID_VS_SESSION_ID.put(loginId, sessionIds);
            }
            sessionIds.add(sessionId);
            if (!SESSION_OBJECTS.containsKey(sessionId)) {
                setSessionBasicValues(session);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * An existing metadata map is reused, so keys other than the two written here survive.
     */
    public static synchronized void updateSessionMetadata (String sessionId,HttpServletRequest request, String loginName){
        try {
            HashMap<String,String> metadata = SESSION_METADATA.get(sessionId);
            if(metadata == null){
                metadata = new HashMap<>();
            }
            // A forwarded-for header is preferred and stored verbatim, so a value listing several
            // proxies is kept as one string.
            String ipAddress = request.getHeader("X-FORWARDED-FOR");
            if (ipAddress == null) {
                ipAddress = request.getRemoteAddr();
            }
            metadata.put("MACHINE",ipAddress);
            metadata.put("USER_NAME",loginName);
            SESSION_METADATA.put(sessionId,metadata);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * getOrDefault with a null default behaves like get.
     */
    private static synchronized ArrayList<String> getLoginIdMapping(long loginId) {
        return LOGIN_ID_VS_SESSION_ID.getOrDefault(loginId, null);
    }

    /**
     * Returns the first session, in HashMap iteration order, that is still registered, whose
     * stored address and user name match the request ignoring case, and whose session has an
     * "isDomainUser" attribute. A request without a principal is compared against "".
     */
    public static synchronized HttpSession getValidSession(HttpServletRequest request){
        ArrayList<String> removeList = new ArrayList<>();
        HttpSession retVal = null;
        try{
            for(ArrayList<String> sessionIds : LOGIN_ID_VS_SESSION_ID.values()){
                for(String sessionId : sessionIds){
                    HashMap metadata = SESSION_METADATA.get(sessionId);
                    if(metadata != null && SESSION_OBJECTS.containsKey(sessionId)) {
                        String ipAddress = request.getHeader("X-FORWARDED-FOR");
                        if (ipAddress == null) {
                            ipAddress = request.getRemoteAddr();
                        }
                        String userName = "";
                        if(request.getUserPrincipal() != null){
                            userName = request.getUserPrincipal().getName();
                        }
                        if (metadata.get("MACHINE").toString().equalsIgnoreCase(ipAddress) && metadata.get("USER_NAME").toString().equalsIgnoreCase(userName)) {
                            // getAttribute on an invalidated session throws IllegalStateException,
                            // so such ids are collected for removal.
                            try {
                                HttpSession oldNewSession = SESSION_OBJECTS.get(sessionId);
                                if(oldNewSession.getAttribute("isDomainUser") != null) {
                                    if (retVal == null) {
                                        retVal = oldNewSession;
                                    }
                                }
                            } catch(Exception ex){
                                removeList.add(sessionId);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }finally {
            if(!removeList.isEmpty()) {
                removeSessions(removeList);
            }
        }
        return retVal;
    }

    /**
     * Only the object and metadata maps are cleared, and login-id lists keep these ids.
     */
    private static synchronized void removeSessions(ArrayList<String> sessionIds){
        try {
            for(String sessionId : sessionIds) {
                SESSION_OBJECTS.remove(sessionId);
                SESSION_METADATA.remove(sessionId);
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Removes all active user sessions based on loginId
     */
    public static synchronized void invalidateUserSessions(long loginId) {
        try {
            final ArrayList<String> sessionIds = getLoginIdMapping(loginId);
            if (sessionIds != null) {
                invalidateSession(sessionIds);
            }
            // The mapping is removed even when no list existed.
            removeSessionIdMapping(loginId);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe("Error in SessionListener.invalidateUserSessions" + e.getMessage());
        }
    }

    /**
     * Invalidates a session based on sessionId list
     */
    public static synchronized void invalidateSession(final List<String> sessionIds) {
        try {
            for (String sessionId : sessionIds) {
                invalidateSession(sessionId);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe("Error in SessionListener.invalidateSession" + e.getMessage());
        }
    }

    /**
     * The map entry is removed after invalidate, so it is gone however the container handles the
     * destroy event.
     */
    public static synchronized void invalidateSession(String sessionId){
        if (SESSION_OBJECTS.containsKey(sessionId)) {
            SESSION_OBJECTS.get(sessionId).invalidate();
            SESSION_OBJECTS.remove(sessionId);
        }
        SESSION_METADATA.remove(sessionId);
    }

    public static synchronized void removeSessionIdMapping(long loginId) {
        LOGIN_ID_VS_SESSION_ID.remove(loginId);
    }

}
