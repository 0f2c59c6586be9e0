// Stand-in for the maker's Log360 agent framework (HttpUtils): no registry serves it.
package com.zoho.log360.agent.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** HTTP calls with Apache HttpClient; a body without a charset is read as ISO-8859-1, so binary content survives as text. */
public final class HttpUtils {
    private HttpUtils() {
    }

    public static HttpResult getResponse(HttpUriRequest request) throws IOException {
        try (CloseableHttpClient client = HttpClients.createSystem()) {
            HttpResponse response = client.execute(request);
            String content = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            return new HttpResult(response.getStatusLine().getStatusCode(), content);
        }
    }

    public static HttpResult getUrlResponseString(String url) throws IOException {
        return getResponse(new HttpGet(url));
    }

    public static class HttpResult {
        private final int status;
        private final String content;

        public HttpResult(int status, String content) {
            this.status = status;
            this.content = content;
        }

        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }

        public int getStatus() {
            return status;
        }

        public String getContent() {
            return content;
        }

        @Override
        public String toString() {
            return "HTTP " + status;
        }
    }
}
