// Stand-in for the maker's product framework (RestAPI): no registry serves it.
package com.manageengine.ads.fw.api;

import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The REST client between integrated products. An API's address is set in product.conf as
 * {@code restapi.<apiId>} (the id is {@code <productId>/<apiName>}, see {@link RestAPIUtil#getAPIId}); a call
 * POSTs the properties form-encoded (UTF-8) to it and keeps the answer. An API without an address, or an answer
 * other than 2xx, fails with an IOException naming the API; the callers treat that as "the other product did not
 * answer".
 */
public class RestAPI {
    private byte[] response;

    public void execute(String apiId, Properties params) throws IOException {
        response = call(apiId, params);
    }

    public void execute(long productId, String apiName, Properties params) throws IOException {
        execute(RestAPIUtil.getAPIId(productId, apiName), params);
    }

    /** Calls the product's API and answers the raw answer. */
    public byte[] getConnectionData(Long productId, String apiName, Properties params) throws IOException {
        response = call(RestAPIUtil.getAPIId(productId, apiName), params);
        return response;
    }

    /** The last answer's text (UTF-8), or null when there was none. */
    public String getResponseText() {
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }

    /** The last answer as JSON, or null when there was none. */
    public JSONObject getResponseJSON() {
        return response == null ? null : new JSONObject(getResponseText());
    }

    private static byte[] call(String apiId, Properties params) throws IOException {
        String address = CommonUtil.getProductDetails().getProperty("restapi." + apiId);
        if (address == null || address.trim().isEmpty()) {
            throw new IOException("No address is set for the REST API " + apiId + " (restapi." + apiId + " in product.conf)");
        }
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (String name : params.stringPropertyNames()) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.getProperty(name), "UTF-8"));
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(address.trim()).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(30000);
            c.setReadTimeout(300000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("REST API " + apiId + " answered HTTP " + status);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                return buf.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}
