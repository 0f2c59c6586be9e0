/*
 * Holds the login details for a remote machine: user name, password, domain and machine name. The
 * two factories build one from separate strings or from a request JSON object, leaving blank or
 * skipped fields null.
 */
package com.zoho.za.ueba.client.admin;

import org.json.JSONObject;

public class Credential {

    private String domain = null;
    private String machineName = null;
    private String username = null;
    private String password = null;

    private Credential() {

    }

    /**
     * The password is stored only with a non-empty username, and it is not itself checked. Empty
     * strings for any field leave it null.
     */
    public static Credential getCredential(String username, String password, String domain, String machineName) {
        Credential instance = new Credential();
        if (isValidString(username)) {
            instance.password = password;
            instance.username = username;
        }
        if (isValidString(domain)) {
            instance.domain = domain;
        }
        if (isValidString(machineName)) {
            instance.machineName = machineName;
        }
        return instance;
    }

    public static Credential getCredential(JSONObject reqJsonObject) {
        Credential instance = new Credential();
        instance.machineName = getValue(reqJsonObject.optString("COMPUTER_NAME", null));
        instance.domain = getValue(reqJsonObject.optString("DOMAIN_NAME", null));
        // Credentials are skipped only when IS_AUTH_REQUIRED is present and equals "false" in any
        // case. For example {"IS_AUTH_REQUIRED":"False","USERNAME":"u"} leaves username null,
        // while a missing flag reads both fields.
        if ((!(reqJsonObject.isNull("IS_AUTH_REQUIRED"))) && ((reqJsonObject.optString("IS_AUTH_REQUIRED")).equalsIgnoreCase("FALSE"))) {
        } else {
            // The password is not trimmed, unlike the other fields, so its spaces are kept.
            instance.password = reqJsonObject.optString("PASSWORD", null);
            instance.username = getValue(reqJsonObject.optString("USERNAME", null));
        }
        return instance;
    }

    private static String getValue(String value) {
        if (value != null) {
            return value.trim();
        }
        return null;
    }

    public String getUserName() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    private static boolean isValidString(String str) {
        return (str != null) && (!(str.isEmpty()));
    }
}
