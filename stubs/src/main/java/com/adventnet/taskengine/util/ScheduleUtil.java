// Stand-in for the maker's task engine (ScheduleUtil): no registry serves it.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

/** Run-time arithmetic over a schedule's {@code Calendar} or {@code Periodic} row. */
public final class ScheduleUtil {
    /** How far ahead a calendar run is searched (covers monthly schedules restricted to one month of the year). */
    private static final int HORIZON_DAYS = 800;

    private ScheduleUtil() {
    }

    /**
     * The first run time (epoch millis) of the schedule later than {@code after} ({@code -1}: now); with
     * {@code skipMissed}, later than now as well. The schedule DataObject holds a {@code Calendar} or {@code Periodic}
     * row (as {@link PersistenceUtil#getSchedule(long, boolean)} returns it). -1 when there is no further run.
     * <p>
     * Calendar: see {@link CalendarRowConfig} for the columns; MONTH_OF_YEAR (1..12), when set, restricts the months;
     * WEEK and YEAR_OF_DECADE are not used. Periodic: runs at START_DATE + k * TIME_PERIOD (in UNIT_OF_TIME), k >= 0,
     * up to END_DATE if set; without START_DATE, one period after {@code after}.
     */
    public static long calculateNextScheduleTime(DataObject schedule, long after, boolean skipMissed) throws DataAccessException {
        long now = System.currentTimeMillis();
        long base = after < 0 ? now : skipMissed ? Math.max(after, now) : after;
        Row calendar = schedule.getFirstRow("Calendar");
        if (calendar != null) {
            return nextCalendarRun(calendar, base);
        }
        Row periodic = schedule.getFirstRow("Periodic");
        return periodic != null ? nextPeriodicRun(periodic, base) : -1;
    }

    private static long nextPeriodicRun(Row row, long base) {
        long period = millis(row.get("TIME_PERIOD"), row.get("UNIT_OF_TIME"));
        if (period <= 0) {
            return -1;
        }
        Timestamp start = (Timestamp) row.get("START_DATE");
        Timestamp end = (Timestamp) row.get("END_DATE");
        long s = start == null ? base : start.getTime();
        long next = base < s ? s : s + ((base - s) / period + 1) * period;
        return end != null && next > end.getTime() ? -1 : next;
    }

    private static long nextCalendarRun(Row row, long base) {
        String frequency = String.valueOf(row.get("REPEAT_FREQUENCY")).toLowerCase(Locale.ROOT);
        Duration timeOfDay = Duration.ofMillis(millis(row.get("TIME_OF_DAY") == null ? 0L : row.get("TIME_OF_DAY"), row.get("UNIT_OF_TIME")));
        int dayOfWeek = intValue(row.get("DAY_OF_WEEK"));
        int dateOfMonth = intValue(row.get("DATE_OF_MONTH"));
        int monthOfYear = intValue(row.get("MONTH_OF_YEAR"));
        boolean reverse = Boolean.TRUE.equals(row.get("USE_DATE_IN_REVERSE"));
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(base).atZone(zone).toLocalDate();
        for (int i = 0; i < HORIZON_DAYS; i++, day = day.plusDays(1)) {
            boolean matches;
            switch (frequency) {
                case "daily":
                    matches = true;
                    break;
                case "weekly":
                    matches = weekdayMatches(dayOfWeek, day);
                    break;
                case "monthly":
                    matches = dateMatches(dateOfMonth, reverse, day);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported REPEAT_FREQUENCY " + row.get("REPEAT_FREQUENCY"));
            }
            if (matches && (monthOfYear < 1 || monthOfYear > 12 || day.getMonthValue() == monthOfYear)) {
                long t = day.atStartOfDay().plus(timeOfDay).atZone(zone).toInstant().toEpochMilli();
                if (t > base) {
                    return t;
                }
            }
        }
        return -1;
    }

    private static boolean weekdayMatches(int dayOfWeek, LocalDate day) {
        int d = day.getDayOfWeek().getValue() % 7 + 1; // 1 = Sunday .. 7 = Saturday
        if (dayOfWeek <= 0) {
            return true;
        }
        if (dayOfWeek <= 7) {
            return d == dayOfWeek;
        }
        for (int m : CalendarRowConfig.decodeDaysOfWeekMask(dayOfWeek)) {
            if (m == d) {
                return true;
            }
        }
        return false;
    }

    private static boolean dateMatches(int dateOfMonth, boolean reverse, LocalDate day) {
        int last = day.lengthOfMonth();
        if (dateOfMonth < -1) {
            return ((~dateOfMonth >>> (day.getDayOfMonth() - 1)) & 1) != 0;
        }
        if (reverse && dateOfMonth >= 0) {
            return day.getDayOfMonth() == Math.max(1, last - dateOfMonth);
        }
        return dateOfMonth >= 1 && day.getDayOfMonth() == Math.min(dateOfMonth, last);
    }

    private static int intValue(Object v) {
        return v == null ? -1 : ((Number) v).intValue();
    }

    private static long millis(Object amount, Object unit) {
        if (amount == null) {
            return 0;
        }
        long n = ((Number) amount).longValue();
        switch (String.valueOf(unit).toLowerCase(Locale.ROOT)) {
            case "hours":
                return n * 3_600_000L;
            case "minutes":
                return n * 60_000L;
            case "seconds":
                return n * 1000L;
            default:
                throw new IllegalArgumentException("Unsupported UNIT_OF_TIME " + unit);
        }
    }
}
