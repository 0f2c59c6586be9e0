// Stand-in for the maker's product framework (RestAPIUtil): no registry serves it.
package com.manageengine.ads.fw.api;

/** Names the REST APIs of integrated products. */
public final class RestAPIUtil {
    private RestAPIUtil() {
    }

    /** The id of the product's API: {@code <productId>/<apiName>}. */
    public static String getAPIId(Long productId, String apiName) {
        return productId + "/" + apiName;
    }
}
