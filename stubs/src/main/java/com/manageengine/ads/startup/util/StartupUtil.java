// Stand-in for the maker's startup utilities (StartupUtil): no registry serves it.
package com.manageengine.ads.startup.util;

import com.manageengine.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The product's own web address, from product.conf or the host's web server (conf/server.xml). */
public final class StartupUtil {
    private StartupUtil() {
    }

    /**
     * The address of the product named by the key: {@code <key>.url} in product.conf, else {@code product.url},
     * else {@code <server.protocol (http)>://localhost:<server.port>}, else the first connector of the host's web
     * server in {@code ${server.home}/conf/server.xml} ({@code http://<address>:<port>}); null when none is set.
     */
    public static String getProductURL(String productKey) {
        Properties conf = CommonUtil.getProductDetails();
        String url = conf.getProperty(productKey + ".url", conf.getProperty("product.url"));
        if (url != null && !url.trim().isEmpty()) {
            return url.trim();
        }
        String port = conf.getProperty("server.port");
        if (port == null || port.trim().isEmpty()) {
            return webServerURL();
        }
        return conf.getProperty("server.protocol", "http").trim() + "://localhost:" + port.trim();
    }

    private static String webServerURL() {
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "server.xml");
        try {
            Matcher m = CONNECTOR.matcher(Files.readString(conf.toPath()));
            if (m.find()) {
                Matcher address = ADDRESS.matcher(m.group());
                Matcher port = PORT.matcher(m.group());
                return port.find() ? "http://" + (address.find() ? address.group(1) : "127.0.0.1") + ":" + port.group(1) : null;
            }
        } catch (Exception e) {
            // no web server configured
        }
        return null;
    }

    private static final Pattern CONNECTOR = Pattern.compile("<Connector\\b[^>]*>");
    private static final Pattern ADDRESS = Pattern.compile("\\baddress=\"([^\"]+)\"");
    private static final Pattern PORT = Pattern.compile("\\bport=\"(\\d+)\"");
}
