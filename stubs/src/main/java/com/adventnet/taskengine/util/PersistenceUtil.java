// Stand-in for the maker's task engine (PersistenceUtil): no registry serves it.
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/** Task-engine access to the persistence. */
public final class PersistenceUtil {
    private PersistenceUtil() {
    }

    public static Persistence getPersistence() {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /**
     * The {@code Schedule} row of that id (an empty DataObject if there is none) and, with {@code withDetails}, its
     * {@code Calendar} or {@code Periodic} row.
     */
    public static DataObject getSchedule(long scheduleId, boolean withDetails) throws DataAccessException {
        Persistence p = getPersistence();
        DataObject schedule = p.get("Schedule", idCriteria("Schedule", scheduleId));
        if (withDetails && !schedule.isEmpty()) {
            schedule.append(p.get("Calendar", idCriteria("Calendar", scheduleId)));
            schedule.append(p.get("Periodic", idCriteria("Periodic", scheduleId)));
        }
        return schedule;
    }

    private static Criteria idCriteria(String table, long scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    }
}
