// Stand-in for the maker's product framework (ResponseBuilder): no registry serves it.
package com.manageengine.ads.fw.common.response;

import com.manageengine.ads.fw.i18n.I18N;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects a client response: status, payload, total count and extra keys, written as one JSON object
 * {"STATUS_CODE", "STATUS_MESSAGE", "RESPONSE", "TOTAL_COUNT", extra keys...}. Without a status set, the response
 * counts as a success when it carries a payload or extra keys, else as an internal error.
 */
public class ResponseBuilder {
    private BaseStatusCode status;
    private Object response;
    private Long totalCount;
    private final JSONObject keyPairs = new JSONObject();
    private String statusMessage;

    public void setStatus(BaseStatusCode status) {
        this.status = status;
        this.statusMessage = null;
    }

    public BaseStatusCode getStatus() {
        if (status != null) {
            return status;
        }
        boolean hasData = response != null || keyPairs.length() > 0;
        return BaseStatusCode.getBaseStatusCode(hasData ? BaseStatusCode.SUCCESS : BaseStatusCode.INTERNAL_ERROR);
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public void setResponse(JSONArray response) {
        this.response = response;
    }

    public void addKeyPair(String key, Object value) {
        keyPairs.put(key, value == null ? JSONObject.NULL : value);
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /** Puts the status text in the locale's language (the product's bundle, keyed by the default English text). */
    public ResponseBuilder resolveStatusMsg(Locale locale) {
        BaseStatusCode st = getStatus();
        String text = st.getMessage() != null ? st.getMessage() : BaseStatusCode.defaultMessage(st.getStatusCode());
        try {
            statusMessage = I18N.getInstance().getBundle(locale).getString(text);
        } catch (RuntimeException e) {
            statusMessage = text;
        }
        return this;
    }

    public String getResponse() {
        BaseStatusCode st = getStatus();
        JSONObject out = new JSONObject();
        for (String key : keyPairs.keySet()) {
            out.put(key, keyPairs.get(key));
        }
        out.put("STATUS_CODE", st.getStatusCode());
        out.put("STATUS_MESSAGE", statusMessage != null ? statusMessage : st.getMessage());
        if (response != null) {
            out.put("RESPONSE", response);
        }
        if (totalCount != null) {
            out.put("TOTAL_COUNT", totalCount);
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getResponse();
    }
}
