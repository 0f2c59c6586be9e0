// Stand-in for the maker's persistence framework (BeanUtil): no registry serves it.
package com.adventnet.mfw.bean;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.persistence.JdbcPersistence;
import com.adventnet.taskengine.internal.SchedulerBean;

/** The bean registry: "Persistence", "TableViewManager" and "Scheduler". */
public final class BeanUtil {
    private static final CustomViewManager TABLE_VIEW_MANAGER = new CustomViewManager();
    private static final SchedulerBean SCHEDULER = new SchedulerBean();

    private BeanUtil() {
    }

    public static Object lookup(String beanName) {
        switch (beanName) {
            case "Persistence":
                return JdbcPersistence.getInstance();
            case "TableViewManager":
                return TABLE_VIEW_MANAGER;
            case "Scheduler":
                return SCHEDULER;
            default:
                throw new IllegalArgumentException("No bean named " + beanName);
        }
    }
}
