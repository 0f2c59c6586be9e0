// Stand-in for the maker's startup utilities (StartupUtil): no registry serves it.
package com.manageengine.ads.startup.util;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Properties;

/** The product's own web address, from product.conf. */
public final class StartupUtil {
    private StartupUtil() {
    }

    /**
     * The address of the product named by the key: {@code <key>.url} in product.conf, else {@code product.url},
     * else {@code <server.protocol (http)>://localhost:<server.port>}; null when none of these is set.
     */
    public static String getProductURL(String productKey) {
        Properties conf = CommonUtil.getProductDetails();
        String url = conf.getProperty(productKey + ".url", conf.getProperty("product.url"));
        if (url != null && !url.trim().isEmpty()) {
            return url.trim();
        }
        String port = conf.getProperty("server.port");
        if (port == null || port.trim().isEmpty()) {
            return null;
        }
        return conf.getProperty("server.protocol", "http").trim() + "://localhost:" + port.trim();
    }
}
