/*
 * Holds product names, Windows registry uninstall paths and product ids, plus an HTML-format flag
 * read from system parameters.
 */
package com.zoho.za.ueba.common.constants;

import com.zoho.za.ueba.common.util.GeneralUtil;

public class ProductConstants {

    private ProductConstants() {}

    public static final String PRODUCT_NAME_ME_ELA = "ManageEngine EventLog Analyzer";
    public static final String PRODUCT_NAME_ME_LOG360 = "ManageEngine Log360";
    public static final String PRODUCT_NAME_ME_ADAP = "ManageEngine ADAudit Plus";
    public static final String PRODUCT_NAME_ME_CSP = "ManageEngine Cloud Security Plus";

    /**
     * Only three of the four products have a registry path here; Log360 has none.
     */
    public static final String PRODUCT_REG_PATH_ME_ELA = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{BB2EC963-6E6D-4106-A310-5AE3B31937A9}";
    public static final String PRODUCT_REG_PATH_ME_ADAP = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B4E87CC6-F195-4CFE-92A2-8439FC3716C9}";
    public static final String PRODUCT_REG_PATH_ME_CSP = "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{79D8FF64-89C8-4DB9-94F6-12CCE93E71EC}";

    /**
     * Ids are computed by GeneralUtil when this class first loads, so they are not compile-time
     * constants, and an exception there fails class initialisation.
     */
    public static final int PRODUCT_ID_ME_ELA = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_ELA);
    public static final int PRODUCT_ID_ME_LOG360 = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_LOG360);
    public static final int PRODUCT_ID_ME_ADAP = GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_ADAP);
    public static final int PRODUCT_ID_ME_CSP =GeneralUtil.getProductIdFromName(PRODUCT_NAME_ME_CSP);

    /**
     * Not final; parseBoolean yields true only for 'true' in any letter case, so null or any other
     * value gives false.
     */
    public static boolean isHtmlFormat = Boolean.parseBoolean(GeneralUtil.getSysParams("IS_HTML_FORMAT"));

}
