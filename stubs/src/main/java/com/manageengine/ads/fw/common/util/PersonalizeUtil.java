// Stand-in for the maker's product framework (PersonalizeUtil): no registry serves it.
package com.manageengine.ads.fw.common.util;

import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.util.TimeZone;

/**
 * A user's date and time settings. The time zone is the session's TIME_ZONE attribute (a TimeZone or a zone id,
 * as the browser reported it), else this machine's.
 */
public final class PersonalizeUtil {
    private PersonalizeUtil() {
    }

    /** {@code {USER_ID, TIME_ZONE: id, TIME_ZONE_VALUE: TimeZone}}. */
    public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request) {
        TimeZone zone = null;
        HttpSession session = request == null ? null : request.getSession(false);
        Object v = session == null ? null : session.getAttribute("TIME_ZONE");
        if (v instanceof TimeZone) {
            zone = (TimeZone) v;
        } else if (v != null && !v.toString().trim().isEmpty()) {
            zone = TimeZone.getTimeZone(v.toString().trim());
        }
        if (zone == null) {
            zone = TimeZone.getDefault();
        }
        JSONObject o = new JSONObject().put("TIME_ZONE", zone.getID()).put("TIME_ZONE_VALUE", zone);
        return userId == null ? o : o.put("USER_ID", userId);
    }
}
