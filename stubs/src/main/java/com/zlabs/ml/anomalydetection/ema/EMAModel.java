// Stand-in for the maker's ZLabs ML library (EMA model state): no registry serves it.
package com.zlabs.ml.anomalydetection.ema;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.TreeMap;

/** Event counts per aggregation bucket (recent days) and per day (recent months), with the observed date range. */
class EMAModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final long SLOTS = 10000L;

    final int aggregationInterval;
    final int noOfPoints;
    LocalDate firstDay;
    LocalDateTime lastTime;
    final TreeMap<Long, Long> intervalCounts = new TreeMap<>();
    final TreeMap<Long, Long> dailyCounts = new TreeMap<>();

    EMAModel(int aggregationInterval, int noOfPoints) {
        this.aggregationInterval = aggregationInterval;
        this.noOfPoints = noOfPoints;
    }

    int slot(LocalDateTime time) {
        return (time.getHour() * 60 + time.getMinute()) / aggregationInterval;
    }

    void add(LocalDateTime time, long count) {
        LocalDate day = time.toLocalDate();
        if (firstDay == null || day.isBefore(firstDay)) {
            firstDay = day;
        }
        if (lastTime == null || time.isAfter(lastTime)) {
            lastTime = time;
        }
        intervalCounts.merge(day.toEpochDay() * SLOTS + slot(time), count, Long::sum);
        dailyCounts.merge(day.toEpochDay(), count, Long::sum);
        long lastDay = lastTime.toLocalDate().toEpochDay();
        long keepDays = noOfPoints + 2L;
        intervalCounts.headMap((lastDay - keepDays) * SLOTS).clear();
        dailyCounts.headMap(lastTime.toLocalDate().minusMonths(noOfPoints + 1L).minusDays(7L * (noOfPoints + 1)).toEpochDay()).clear();
    }

    long intervalCount(LocalDate day, int slot) {
        return intervalCounts.getOrDefault(day.toEpochDay() * SLOTS + slot, 0L);
    }

    long dailyCount(LocalDate day) {
        return dailyCounts.getOrDefault(day.toEpochDay(), 0L);
    }

    /**
     * Threshold of a count at the given day (and slot for INTERVAL), from up to `points` earlier seasonal values
     * (the same slot on earlier days, the same weekday of earlier weeks, the same day of earlier months), observed
     * since the model's first day, oldest first: exponential moving average m and deviation s with
     * alpha = 2 / (points + 1); the threshold is m + 3s. NaN when fewer than min(3, points) earlier values exist.
     */
    double threshold(EMAParameters.Period period, LocalDate day, int slot, int points) {
        double[] history = new double[points];
        int n = 0;
        for (int k = points; k >= 1; k--) {
            LocalDate earlier = period == EMAParameters.Period.INTERVAL ? day.minusDays(k)
                    : period == EMAParameters.Period.DAILY ? day.minusWeeks(k) : day.minusMonths(k);
            if (firstDay == null || earlier.isBefore(firstDay)) {
                continue;
            }
            history[n++] = period == EMAParameters.Period.INTERVAL ? intervalCount(earlier, slot) : dailyCount(earlier);
        }
        if (n < Math.min(3, points)) {
            return Double.NaN;
        }
        double alpha = 2.0 / (points + 1.0), mean = history[0], var = 0;
        for (int i = 1; i < n; i++) {
            double diff = history[i] - mean, incr = alpha * diff;
            mean += incr;
            var = (1 - alpha) * (var + diff * incr);
        }
        return mean + 3 * Math.sqrt(var);
    }
}
