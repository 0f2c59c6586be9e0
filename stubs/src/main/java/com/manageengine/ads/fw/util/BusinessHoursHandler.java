// Stand-in for the maker's product framework (BusinessHoursHandler): no registry serves it.
package com.manageengine.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each user's business hours, one row per user in ADSBusinessHours (USER_ID, FROM_TIME, TO_TIME: hours of the
 * day; DAYS: comma-separated day numbers; IS_USER_CONFIGURED).
 */
public final class BusinessHoursHandler {
    private static final Logger LOGGER = Logger.getLogger(BusinessHoursHandler.class.getName());
    private static final String TABLE = "ADSBusinessHours";

    private BusinessHoursHandler() {
    }

    /** {@code {USER_ID, FROM_TIME, TO_TIME, DAYS: [int], IS_USER_CONFIGURED}}, or null when the user has none. */
    public static JSONObject getBusinessHours(Long userId) {
        try {
            Row row = CommonUtil.getPersistence().get(TABLE, byUser(userId)).getFirstRow(TABLE);
            if (row == null) {
                return null;
            }
            JSONArray days = new JSONArray();
            Object d = row.get("DAYS");
            if (d != null) {
                for (String day : d.toString().split(",")) {
                    if (!day.trim().isEmpty()) {
                        days.put(Integer.parseInt(day.trim()));
                    }
                }
            }
            return new JSONObject().put("USER_ID", userId).put("FROM_TIME", toInt(row.get("FROM_TIME")))
                    .put("TO_TIME", toInt(row.get("TO_TIME"))).put("DAYS", days)
                    .put("IS_USER_CONFIGURED", Boolean.TRUE.equals(row.get("IS_USER_CONFIGURED")));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the business hours of user " + userId, e);
            return null;
        }
    }

    /** Stores USER_ID's FROM_TIME, TO_TIME, DAYS and IS_USER_CONFIGURED (default true), replacing earlier ones. */
    public static boolean setBusinessHours(JSONObject hours) {
        Long userId = hours.getLong("USER_ID");
        JSONArray days = hours.getJSONArray("DAYS");
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < days.length(); i++) {
            d.append(i > 0 ? "," : "").append(days.getInt(i));
        }
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject dobj = p.get(TABLE, byUser(userId));
            Row row = dobj.getFirstRow(TABLE);
            boolean isNew = row == null;
            if (isNew) {
                row = new Row(TABLE);
                row.set("USER_ID", userId);
            }
            row.set("FROM_TIME", hours.getInt("FROM_TIME"));
            row.set("TO_TIME", hours.getInt("TO_TIME"));
            row.set("DAYS", d.toString());
            row.set("IS_USER_CONFIGURED", hours.optBoolean("IS_USER_CONFIGURED", true));
            if (isNew) {
                dobj.addRow(row);
                p.add(dobj);
            } else {
                dobj.updateRow(row);
                p.update(dobj);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not store the business hours of user " + userId, e);
            return false;
        }
    }

    public static boolean deleteBusinessHours(Long userId) {
        try {
            CommonUtil.getPersistence().delete(byUser(userId));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not delete the business hours of user " + userId, e);
            return false;
        }
    }

    private static Criteria byUser(Long userId) {
        return new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
    }

    private static int toInt(Object v) {
        return v == null ? 0 : ((Number) v).intValue();
    }
}
