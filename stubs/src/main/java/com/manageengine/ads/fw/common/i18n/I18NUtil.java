// Stand-in for the maker's product framework (I18NUtil): no registry serves it.
package com.manageengine.ads.fw.common.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's languages and each user's choice: ADSLocaleDetails (LOCALE_ID, LANGUAGE, COUNTRY, DISPLAY_NAME)
 * lists the languages, ADSUserVsLocale (USER_ID, LOCALE_ID) the users' choices. A LANGUAGE of "--" stands for
 * "the browser's language". Failed look-ups are logged and fall back to the browser's or this machine's locale.
 */
public final class I18NUtil {
    private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());
    private static final String LOCALES = "ADSLocaleDetails";
    private static final String USER_LOCALE = "ADSUserVsLocale";

    private I18NUtil() {
    }

    /** The signed-in user's language (session attribute USER_ID), else the browser's, else this machine's. */
    public static Locale getLocale(HttpServletRequest request) {
        Locale browser = request.getLocale();
        HttpSession session = request.getSession(false);
        Object userId = session == null ? null : session.getAttribute("USER_ID");
        if (userId instanceof Number) {
            return getLocale(getLocaleId(((Number) userId).longValue()), browser);
        }
        return browser != null ? browser : Locale.getDefault();
    }

    public static Locale getLocale(Long localeId) {
        return getLocale(localeId, Locale.getDefault());
    }

    /** The locale of this id, or {@code fallback} for no id, an unknown id or the "--" (browser's) entry. */
    public static Locale getLocale(Long localeId, Locale fallback) {
        Locale dflt = fallback != null ? fallback : Locale.getDefault();
        if (localeId == null) {
            return dflt;
        }
        try {
            Row row = CommonUtil.getPersistence().get(LOCALES, eq(LOCALES, "LOCALE_ID", localeId)).getFirstRow(LOCALES);
            if (row == null || row.get("LANGUAGE") == null || "--".equals(row.get("LANGUAGE"))) {
                return dflt;
            }
            Object country = row.get("COUNTRY");
            return new Locale(row.get("LANGUAGE").toString(), country == null ? "" : country.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read locale " + localeId, e);
            return dflt;
        }
    }

    /** The id of the user's chosen language, or null when the user chose none. */
    public static Long getLocaleId(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            Object id = CommonUtil.getPersistence().get(USER_LOCALE, eq(USER_LOCALE, "USER_ID", userId)).getFirstValue(USER_LOCALE, "LOCALE_ID");
            return id == null ? null : ((Number) id).longValue();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the locale of user " + userId, e);
            return null;
        }
    }

    /** Stores the user's chosen language; true when stored. */
    public static boolean setUserLocale(Long userId, Long localeId) {
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject dobj = p.get(USER_LOCALE, eq(USER_LOCALE, "USER_ID", userId));
            Row row = dobj.getFirstRow(USER_LOCALE);
            if (row == null) {
                row = new Row(USER_LOCALE);
                row.set("USER_ID", userId);
                row.set("LOCALE_ID", localeId);
                dobj.addRow(row);
                p.add(dobj);
            } else {
                row.set("LOCALE_ID", localeId);
                dobj.updateRow(row);
                p.update(dobj);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not store the locale of user " + userId, e);
            return false;
        }
    }

    /** The languages, in LOCALE_ID order: each row of ADSLocaleDetails as JSON (column name to value). */
    public static JSONArray getLocaleSettings() {
        JSONArray list = new JSONArray();
        try {
            Iterator<?> it = CommonUtil.getPersistence().get(LOCALES, null).getRows(LOCALES);
            java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject o = new JSONObject();
                for (Object col : row.getColumns()) {
                    Object v = row.get(col.toString());
                    o.put(col.toString(), v == null ? JSONObject.NULL : v);
                }
                rows.add(o);
            }
            rows.sort((a, b) -> Long.compare(a.optLong("LOCALE_ID"), b.optLong("LOCALE_ID")));
            rows.forEach(list::put);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + LOCALES, e);
        }
        return list;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }
}
