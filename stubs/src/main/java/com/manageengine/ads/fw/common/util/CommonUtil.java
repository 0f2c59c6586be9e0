// Stand-in for the maker's product framework (CommonUtil): no registry serves it.
package com.manageengine.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

/** The persistence (the same one as {@link com.manageengine.ads.fw.util.CommonUtil#getPersistence}). */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static Persistence getPersistence() {
        return com.manageengine.ads.fw.util.CommonUtil.getPersistence();
    }
}
