// Stand-in for the maker's product framework (ResponseType): no registry serves it.
package com.manageengine.ads.fw.common.response;

/** The content type of a client response. */
public enum ResponseType {
    APPLICATIONJSON("application/json;charset=UTF-8");

    private final String contentType;

    ResponseType(String contentType) {
        this.contentType = contentType;
    }

    public String getResponseType() {
        return contentType;
    }
}
