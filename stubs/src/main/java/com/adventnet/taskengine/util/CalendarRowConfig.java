// Stand-in for the maker's task engine (CalendarRowConfig): no registry serves it.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@code Calendar} row (the caller sets its SCHEDULE_ID). Encodings, as {@link ScheduleUtil} reads them:
 * <ul>
 * <li>REPEAT_FREQUENCY: Daily, Weekly or Monthly (any case); TIME_OF_DAY in UNIT_OF_TIME (Hours, Minutes or Seconds)
 * since midnight, local time; this class writes whole hours in Hours, whole minutes in Minutes, else seconds (the
 * UEBA reads Hours and Minutes back, as its own ScheduleManager.updateCalendarTable writes them).</li>
 * <li>DAY_OF_WEEK: -1 none; 1..7 one day (1 = Sunday .. 7 = Saturday); 8 and above a mask of several days, day d
 * being bit {@code 1 << (d + 2)} (see {@link #decodeDaysOfWeekMask}).</li>
 * <li>DATE_OF_MONTH: -1 none; 1..31 one date (with USE_DATE_IN_REVERSE: that many days before the last day of the
 * month, 0 being the last day); below -1 several dates, stored as {@code ~mask} with date d being bit
 * {@code 1 << (d - 1)} of the mask.</li>
 * </ul>
 */
public class CalendarRowConfig {
    private String scheduleType;
    private long timeOfDay;
    private int dayOfWeek = -1;
    private int dateOfMonth = -1;

    public CalendarRowConfig() {
    }

    /** Daily, Weekly or Monthly. */
    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setExecutionTime(int hours, int minutes, int seconds) {
        timeOfDay = hours * 3600L + minutes * 60L + seconds;
    }

    /** Days of the week, 1 = Sunday .. 7 = Saturday. */
    public void setDaysOfWeek(int[] days) {
        int mask = 0;
        for (int d : days) {
            if (d < 1 || d > 7) {
                throw new IllegalArgumentException("day of week " + d);
            }
            mask |= 1 << (d + 2);
        }
        if (mask == 0) {
            throw new IllegalArgumentException("no day of week");
        }
        dayOfWeek = Integer.bitCount(mask) == 1 ? days[0] : mask;
    }

    /** Dates of the month, 1..31. */
    public void setDates(int[] dates) {
        int mask = 0;
        for (int d : dates) {
            if (d < 1 || d > 31) {
                throw new IllegalArgumentException("date of month " + d);
            }
            mask |= 1 << (d - 1);
        }
        if (mask == 0) {
            throw new IllegalArgumentException("no date of month");
        }
        dateOfMonth = Integer.bitCount(mask) == 1 ? dates[0] : ~mask;
    }

    public Row toCalendarRow() {
        if (scheduleType == null) {
            throw new IllegalStateException("no schedule type");
        }
        Row row = new Row("Calendar");
        row.set("REPEAT_FREQUENCY", scheduleType);
        row.set("TIME_OF_DAY", timeOfDay % 3600 == 0 ? timeOfDay / 3600 : timeOfDay % 60 == 0 ? timeOfDay / 60 : timeOfDay);
        row.set("UNIT_OF_TIME", timeOfDay % 3600 == 0 ? "Hours" : timeOfDay % 60 == 0 ? "Minutes" : "Seconds");
        row.set("DAY_OF_WEEK", dayOfWeek);
        row.set("WEEK", -1L);
        row.set("DATE_OF_MONTH", dateOfMonth);
        row.set("MONTH_OF_YEAR", -1);
        row.set("YEAR_OF_DECADE", -1);
        row.set("USE_DATE_IN_REVERSE", false);
        return row;
    }

    /** The days (1 = Sunday .. 7 = Saturday, ascending) of a DAY_OF_WEEK mask. */
    public static int[] decodeDaysOfWeekMask(int mask) {
        List<Integer> days = new ArrayList<>();
        for (int d = 1; d <= 7; d++) {
            if ((mask & (1 << (d + 2))) != 0) {
                days.add(d);
            }
        }
        return days.stream().mapToInt(Integer::intValue).toArray();
    }
}
