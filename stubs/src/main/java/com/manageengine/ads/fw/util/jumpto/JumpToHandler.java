// Stand-in for the maker's product framework (JumpToHandler): no registry serves it.
package com.manageengine.ads.fw.util.jumpto;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links to the other products: the products are the rows of ADSProducts other than this one; a product is
 * integrated when ADSProductDetails has its row, whose HOST is the product's web address (a URL, or host:port
 * for http).
 */
public final class JumpToHandler {
    private static final Logger LOGGER = Logger.getLogger(JumpToHandler.class.getName());

    private JumpToHandler() {
    }

    /**
     * The other products: PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME; an integrated one also has
     * IS_INTEGRATED true and TARGET (its address). The request is not needed to find them.
     */
    public static JSONArray getProductSettingsWOP(HttpServletRequest request) {
        return products(false);
    }

    /** The display names of the integrated products (all other products when {@code integratedOnly} is false). */
    public static JSONArray getIntegratedProductsDisplayName(boolean integratedOnly) {
        return getProductAttribute(integratedOnly, "DISPLAY_NAME");
    }

    /** One attribute (a key of {@link #getProductSettingsWOP}) of the integrated (or all other) products. */
    public static JSONArray getProductAttribute(boolean integratedOnly, String attribute) {
        JSONArray values = new JSONArray();
        JSONArray products = products(integratedOnly);
        for (int i = 0; i < products.length(); i++) {
            Object v = products.getJSONObject(i).opt(attribute);
            if (v != null) {
                values.put(v);
            }
        }
        return values;
    }

    /**
     * Throws when the product's TARGET does not answer over HTTP within 10 seconds (any HTTP status counts as an
     * answer). With {@code followRedirects} false a redirect is an answer too.
     */
    public static void testConnection(JSONObject product, boolean followRedirects) throws IOException {
        String target = product.optString("TARGET", "");
        if (target.isEmpty()) {
            throw new IOException("No address for " + product.optString("PRODUCT_NAME"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setInstanceFollowRedirects(followRedirects);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static JSONArray products(boolean integratedOnly) {
        JSONArray list = new JSONArray();
        try {
            Map<Object, String> hosts = new HashMap<>();
            try {
                Iterator<?> it = CommonUtil.getPersistence().get("ADSProductDetails", null).getRows("ADSProductDetails");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Object host = r.get("HOST");
                    hosts.put(r.get("PRODUCT_ID"), host == null ? "" : host.toString().trim());
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No integrated products", e);
            }
            Long self = CommonUtil.getProductId();
            DataObject dobj = CommonUtil.getPersistence().get("ADSProducts", null);
            Iterator<?> it = dobj.getRows("ADSProducts");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Object id = r.get("PRODUCT_ID");
                boolean integrated = hosts.containsKey(id);
                if (id.equals(self) || integratedOnly && !integrated) {
                    continue;
                }
                JSONObject p = new JSONObject().put("PRODUCT_ID", id).put("PRODUCT_NAME", r.get("PRODUCT_NAME"))
                        .put("DISPLAY_NAME", r.get("DISPLAY_NAME")).put("TAG_NAME", r.get("TAG_NAME"));
                if (integrated) {
                    String host = hosts.get(id);
                    p.put("IS_INTEGRATED", true).put("TARGET", host.isEmpty() || host.contains("://") ? host : "http://" + host);
                }
                list.put(p);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the products", e);
        }
        return list;
    }
}
