// Stand-in for the maker's product framework (ProductUniqueSeqGenerator): no registry serves it.
package com.manageengine.ads.fw.common.service.util;

/** This installation's unique sequence number (the same as the service.util one's). */
public final class ProductUniqueSeqGenerator {
    private ProductUniqueSeqGenerator() {
    }

    public static String getCurrentSeqNumber() {
        return com.manageengine.ads.fw.service.util.ProductUniqueSeqGenerator.getCurrentSeqNumber();
    }
}
