// Stand-in for the maker's product framework (ClientRequestHandler): no registry serves it.
package com.manageengine.ads.fw.common.client.request.handler;

import com.manageengine.ads.fw.common.response.ResponseType;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One signed-in client request as the host hands it to a table model: its user, locale, time zone and response. */
public class ClientRequestHandler {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Long userId;
    private final Locale locale;
    private final TimeZone timeZone;

    /** The host supplies the signed-in user; a null locale or time zone falls back to the request's or this machine's. */
    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response, Long userId, Locale locale, TimeZone timeZone) {
        this.request = request;
        this.response = response;
        this.userId = userId;
        this.locale = locale != null ? locale : request != null ? request.getLocale() : Locale.getDefault();
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public Long getUserID() {
        return userId;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setContentType(ResponseType type) {
        if (response != null) {
            response.setContentType(type.getResponseType());
        }
    }
}
