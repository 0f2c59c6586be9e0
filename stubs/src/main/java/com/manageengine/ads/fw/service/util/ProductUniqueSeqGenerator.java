// Stand-in for the maker's product framework (ProductUniqueSeqGenerator): no registry serves it.
package com.manageengine.ads.fw.service.util;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.UUID;

/**
 * This installation's unique sequence number, which integrated products know it by. Made once (a random UUID)
 * and kept as the product parameter PRODUCT_SEQ_NO.
 */
public final class ProductUniqueSeqGenerator {
    private static String current;

    private ProductUniqueSeqGenerator() {
    }

    public static synchronized String getCurrentSeqNumber() {
        if (current == null) {
            Long productId = CommonUtil.getProductId();
            current = CommonUtil.getProductParamValue(productId, "PRODUCT_SEQ_NO");
            if (current == null) {
                current = UUID.randomUUID().toString();
                CommonUtil.setProductParamValue(productId == null ? null : productId.toString(), "PRODUCT_SEQ_NO", current);
            }
        }
        return current;
    }
}
