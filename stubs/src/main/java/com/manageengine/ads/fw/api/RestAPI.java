// Stand-in for the maker's product framework (RestAPI): no registry serves it.
package com.manageengine.ads.fw.api;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Properties;

/**
 * The REST client between integrated products. The integrated product (a whole other server) and its API
 * addresses are not part of this code base, so every call fails with an IOException naming the API; the callers
 * treat that as "the other product did not answer".
 */
public class RestAPI {
    private String responseText;

    public void execute(String apiId, Properties params) throws IOException {
        throw unavailable(apiId);
    }

    public byte[] getConnectionData(Long productId, String apiName, Properties params) throws IOException {
        throw unavailable(RestAPIUtil.getAPIId(productId, apiName));
    }

    /** The last answer's text, or null when there was none. */
    public String getResponseText() {
        return responseText;
    }

    /** The last answer as JSON, or null when there was none. */
    public JSONObject getResponseJSON() {
        return responseText == null ? null : new JSONObject(responseText);
    }

    private static IOException unavailable(String apiId) {
        return new IOException("No integrated product's REST API is reachable from this stand-in: " + apiId);
    }
}
