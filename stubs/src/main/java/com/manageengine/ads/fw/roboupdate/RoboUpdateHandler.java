// Stand-in for the maker's product framework (RoboUpdateHandler): no registry serves it.
package com.manageengine.ads.fw.roboupdate;

import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The automatic-update ("robo update") schedule, kept as JSON text in the product parameter ROBO_UPDATE_SCHEDULE. */
public final class RoboUpdateHandler {
    private static final Logger LOGGER = Logger.getLogger(RoboUpdateHandler.class.getName());

    private RoboUpdateHandler() {
    }

    /** The schedule; empty when none is set (then no automatic update is available). */
    public static JSONObject getSchedulerSettings() {
        String v = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "ROBO_UPDATE_SCHEDULE");
        if (v == null || v.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(v);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ROBO_UPDATE_SCHEDULE is not JSON: " + v, e);
            return new JSONObject();
        }
    }
}
