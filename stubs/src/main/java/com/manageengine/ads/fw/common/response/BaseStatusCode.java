// Stand-in for the maker's product framework (BaseStatusCode): no registry serves it.
package com.manageengine.ads.fw.common.response;

/** The outcome of a client request: a numeric code with its text; thrown by failing steps, then put in the response. */
public class BaseStatusCode extends Exception {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int INVALID_REQUEST = 7427;
    public static final int INTERNAL_ERROR = 65535;

    private final int statusCode;

    public BaseStatusCode(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public static BaseStatusCode getBaseStatusCode(int statusCode) {
        return new BaseStatusCode(statusCode, defaultMessage(statusCode));
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    static String defaultMessage(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "Success";
            case FAILURE:
                return "The operation failed";
            case INVALID_REQUEST:
                return "Invalid request";
            case INTERNAL_ERROR:
                return "Internal error";
            default:
                return "Status " + statusCode;
        }
    }
}
