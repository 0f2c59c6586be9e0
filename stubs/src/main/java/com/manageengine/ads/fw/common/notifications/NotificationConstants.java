// Stand-in for the maker's product framework (NotificationConstants): no registry serves it.
package com.manageengine.ads.fw.common.notifications;

/** Constants of the notification centre. */
public interface NotificationConstants {
    /** The icon a notification shows (its JSON "ICON"). */
    interface Icon {
        String CRITICAL = "critical";
        String WARNING = "warning";
    }
}
