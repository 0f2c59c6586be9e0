// Stand-in for the maker's product framework (ServiceNotifier): no registry serves it.
package com.manageengine.ads.fw.notifications.impl;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A notification source that keeps what is set: {@link #setNotification} stores a notification under its
 * NOTIFICATION_ID, {@link #getNotification} returns the enabled ones, and {@link #notificationAction} with ACTION
 * "DISMISS" (or "DISABLE") disables a dismissable one and with "ENABLE" enables it again.
 */
public class ServiceNotifier implements NotificationInterface, NotificationConstants {
    private final Map<String, JSONObject> notifications = new LinkedHashMap<>();

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        return getNotification(userId).length() > 0;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (notifications) {
            for (JSONObject n : notifications.values()) {
                if (n.optBoolean("IS_ENABLED", true)) {
                    list.put(new JSONObject(n.toString()));
                }
            }
        }
        return list;
    }

    @Override
    public Boolean setNotification(JSONObject notification) {
        if (notification == null || !notification.has("NOTIFICATION_ID")) {
            return false;
        }
        JSONObject n = new JSONObject(notification.toString());
        if (!n.has("IS_ENABLED")) {
            n.put("IS_ENABLED", true);
        }
        synchronized (notifications) {
            notifications.put(n.get("NOTIFICATION_ID").toString(), n);
        }
        return true;
    }

    /** {@code {STATUS: "success"|"failure", NOTIFICATION_ID, IS_ENABLED}} (or a MESSAGE saying what failed). */
    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        JSONObject result = new JSONObject().put("STATUS", "failure");
        String id = params == null ? null : params.optString("NOTIFICATION_ID", null);
        String action = params == null ? "" : params.optString("ACTION", "").toUpperCase();
        synchronized (notifications) {
            JSONObject n = id == null ? null : notifications.get(id);
            if (n == null) {
                return result.put("MESSAGE", "No notification " + id);
            }
            result.put("NOTIFICATION_ID", n.get("NOTIFICATION_ID"));
            if (action.equals("DISMISS") || action.equals("DISABLE")) {
                if (!n.optBoolean("IS_DISMISSABLE", true)) {
                    return result.put("MESSAGE", "Notification " + id + " cannot be dismissed");
                }
                n.put("IS_ENABLED", false);
            } else if (action.equals("ENABLE")) {
                n.put("IS_ENABLED", true);
            } else {
                return result.put("MESSAGE", "Unknown action " + action);
            }
            return result.put("STATUS", "success").put("IS_ENABLED", n.getBoolean("IS_ENABLED"));
        }
    }
}
