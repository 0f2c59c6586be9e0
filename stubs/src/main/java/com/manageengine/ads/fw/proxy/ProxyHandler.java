// Stand-in for the maker's product framework (ProxyHandler): no registry serves it.
package com.manageengine.ads.fw.proxy;

import org.json.JSONObject;

/**
 * The HTTP proxy the product goes out through: the JVM's standard settings https.proxyHost/https.proxyPort
 * (else http.proxyHost/http.proxyPort), with http.proxyUser/http.proxyPassword when set.
 */
public final class ProxyHandler {
    private ProxyHandler() {
    }

    /** {@code {SERVER_NAME, PORT (text), USER_NAME, PASSWORD}}; empty when no proxy is set. */
    public static JSONObject getProxySettings() {
        JSONObject o = new JSONObject();
        String scheme = notEmpty(System.getProperty("https.proxyHost")) ? "https" : "http";
        String host = System.getProperty(scheme + ".proxyHost");
        if (!notEmpty(host)) {
            return o;
        }
        String port = System.getProperty(scheme + ".proxyPort");
        o.put("SERVER_NAME", host.trim()).put("PORT", notEmpty(port) ? port.trim() : "https".equals(scheme) ? "443" : "80");
        String user = System.getProperty("http.proxyUser");
        if (notEmpty(user)) {
            String pwd = System.getProperty("http.proxyPassword");
            o.put("USER_NAME", user).put("PASSWORD", pwd == null ? "" : pwd);
        }
        return o;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
