// Stand-in for the maker's product framework (NotificationInterface): no registry serves it.
package com.manageengine.ads.fw.common.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A source of notifications for the notification centre. A notification is a JSON object with NOTIFICATION_NAME,
 * NOTIFICATION_ID, ICON ({@link NotificationConstants.Icon}), MESSAGE (an i18n key), IS_ENABLED, IS_DISMISSABLE
 * and optionally ACTION and ACTION_TEXT.
 */
public interface NotificationInterface {
    /** Whether the user has a notification from this source now (the source may refresh its notifications). */
    Boolean isNotificationAvailable(Long userId) throws Exception;

    /** The user's enabled notifications from this source. */
    JSONArray getNotification(Long userId) throws Exception;

    /** Stores a notification; true when stored. */
    Boolean setNotification(JSONObject notification) throws Exception;

    /** Carries out the user's action on one of this source's notifications; answers the result. */
    JSONObject notificationAction(JSONObject params) throws Exception;
}
