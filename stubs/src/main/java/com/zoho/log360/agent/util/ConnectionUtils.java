// Stand-in for the maker's Log360 agent framework (ConnectionUtils): no registry serves it.
package com.zoho.log360.agent.util;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Signed-in calls to the cloud threat-analytics server: the refresh token ({@link DBUtils#getThreatAuthToken()})
 * is exchanged at log360.host.url/getAccessToken for an access token, kept until cleaned, and sent as the
 * Authorization header; a call answered 401 drops the token and is tried once more with a new one.
 */
public final class ConnectionUtils {
    private static String accessToken;

    private ConnectionUtils() {
    }

    public static synchronized void cleanThreatLoginDetails() {
        accessToken = null;
    }

    private static synchronized String getAccessToken() throws IOException {
        if (accessToken == null) {
            String refreshToken = DBUtils.getThreatAuthToken();
            if (refreshToken == null) {
                return null;
            }
            HttpUtils.HttpResult result = HttpUtils.getUrlResponseString(AgentUtils.getProperty("log360.host.url") + "/getAccessToken?refToken=" + URLEncoder.encode(refreshToken, "UTF-8"));
            if (!result.isSuccess()) {
                return null;
            }
            accessToken = new JSONObject(result.getContent()).getString("oAuthAccessToken");
        }
        return accessToken;
    }

    public static HttpUtils.HttpResult getAuthorizedThreatResponse(HttpUriRequest request) throws IOException {
        HttpUtils.HttpResult result = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            String token = getAccessToken();
            if (token == null) {
                return new HttpUtils.HttpResult(401, null);
            }
            request.setHeader("Authorization", "Zoho-oauthtoken " + token);
            result = HttpUtils.getResponse(request);
            if (result.getStatus() != 401) {
                break;
            }
            cleanThreatLoginDetails();
        }
        return result;
    }
}
