// Stand-in for the maker's persistence framework (BeanUtil): no registry serves it.
package com.adventnet.mfw.bean;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.persistence.JdbcPersistence;

/** The bean registry: "Persistence" and "TableViewManager". */
public final class BeanUtil {
    private static final CustomViewManager TABLE_VIEW_MANAGER = new CustomViewManager();

    private BeanUtil() {
    }

    public static Object lookup(String beanName) {
        switch (beanName) {
            case "Persistence":
                return JdbcPersistence.getInstance();
            case "TableViewManager":
                return TABLE_VIEW_MANAGER;
            default:
                throw new IllegalArgumentException("No bean named " + beanName);
        }
    }
}
