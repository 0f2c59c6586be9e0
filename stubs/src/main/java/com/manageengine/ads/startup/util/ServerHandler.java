// Stand-in for the maker's startup utilities (ServerHandler): no registry serves it.
package com.manageengine.ads.startup.util;

import javax.net.ssl.SSLException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Whether a web server answers. */
public final class ServerHandler {
    private ServerHandler() {
    }

    /**
     * True when the address answers HTTP within 5 seconds (any status). A TLS handshake that fails on the
     * certificate (the product's own may be self-signed) still shows a running server, so it counts as an answer.
     */
    public static boolean isServerRunning(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url.trim()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setInstanceFollowRedirects(false);
            c.getResponseCode();
            return true;
        } catch (SSLException e) {
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
