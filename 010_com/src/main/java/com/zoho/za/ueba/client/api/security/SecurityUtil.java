package com.zoho.za.ueba.client.api.security;

public class SecurityUtil {

    /**
     * The SecurityVariables enum represents various security-related variables used in the application.
     *
     */
    enum SecurityVariables {
        /**
         * This value is passed unchanged to both Cipher.getInstance and SecretKeySpec.
         */
        ENCRYPTION_ALGORITHM("AES"),
        LOG360_REQUEST_PARAM("Log360_Request"),
        LOG360_SESSION_ATTRIBUTE("Log360FrameCheck"),
        LOG360_ADSPRODUCTTABLE_VALUE("PARENT_APP_SEQNO"),
        PRODUCT_NAME_COOKIE_LOG360("ManageEngine Log360");

        String value;

        SecurityVariables(String value){
            this.value = value;
        }
    }

}
