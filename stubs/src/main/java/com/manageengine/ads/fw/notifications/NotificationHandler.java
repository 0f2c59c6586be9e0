// Stand-in for the maker's product framework (NotificationHandler): no registry serves it.
package com.manageengine.ads.fw.notifications;

import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The notification centre: gathers the notifications of every registered source. Sources are the ones
 * {@link #register}ed, plus those the class path names in
 * {@code META-INF/services/com.manageengine.ads.fw.common.notifications.NotificationInterface} (loaded once).
 */
public final class NotificationHandler {
    private static final Logger LOGGER = Logger.getLogger(NotificationHandler.class.getName());
    private static final List<NotificationInterface> SOURCES = new ArrayList<>();
    private static boolean loaded;

    private NotificationHandler() {
    }

    /** Adds a source (once per class). */
    public static synchronized void register(NotificationInterface source) {
        for (NotificationInterface s : SOURCES) {
            if (s.getClass() == source.getClass()) {
                return;
            }
        }
        SOURCES.add(source);
    }

    /** The user's notifications from all sources that have one; a failing source is logged and skipped. */
    public static JSONArray getAllNotifications(Long userId) {
        JSONArray all = new JSONArray();
        for (NotificationInterface source : sources()) {
            try {
                if (Boolean.TRUE.equals(source.isNotificationAvailable(userId))) {
                    JSONArray list = source.getNotification(userId);
                    for (int i = 0; list != null && i < list.length(); i++) {
                        all.put(list.get(i));
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Notification source " + source.getClass().getName() + " failed", e);
            }
        }
        return all;
    }

    private static synchronized List<NotificationInterface> sources() {
        if (!loaded) {
            loaded = true;
            try {
                for (NotificationInterface s : ServiceLoader.load(NotificationInterface.class)) {
                    register(s);
                }
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Could not load the notification sources", e);
            }
        }
        return new ArrayList<>(SOURCES);
    }
}
