// Stand-in for the maker's product framework (LicenseManager): no registry serves it.
package com.manageengine.ads.fw.license;

import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

/**
 * The product's licence. This stand-in knows no licence file or key: the product always runs as the
 * unregistered Free edition (code "F"), which never expires. No setting, file or date changes that.
 */
public class LicenseManager {
    private static final String FREE = "F";

    public LicenseManager() {
    }

    /**
     * {@code {LICENSE_TYPE: "Free", LICENSE_TYPE_CODE: "F", EXPIRY_DATE: "never", BUILD_NO: the build number
     * ("" when unknown), COMPONENT_DETAILS: {}}} (no LicenseDetails: an unregistered copy has no licensee).
     */
    public static JSONObject getLicenseDetails() {
        String build = CommonUtil.getBuildNumber();
        return new JSONObject().put("LICENSE_TYPE", "Free").put("LICENSE_TYPE_CODE", FREE).put("EXPIRY_DATE", "never")
                .put("BUILD_NO", build == null ? "" : build).put("COMPONENT_DETAILS", new JSONObject());
    }

    public static String getLicenseCode() {
        return FREE;
    }
}
