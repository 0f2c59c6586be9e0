// Stand-in for the maker's ZLabs ML library (EMAOutlierDetector): no registry serves it.
package com.zlabs.ml.anomalydetection.ema;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;

/**
 * Count outliers by exponential moving averages. Lines are "timestamp<delimiter>count"; counts are summed per
 * aggregation bucket and per day, and the current bucket / day is compared with the moving average of the same
 * slot on the previous days (INTERVAL), the same weekday of previous weeks (DAILY) and the same day of previous
 * months (MONTHLY). The model is dir/modelId/EMAModel.ser, mirrored in Redis as modelId#EMAModel.ser.
 */
public class EMAOutlierDetector {

    private static final String TAG = "EMAModel.ser";
    private final EMAParameters params;

    public EMAOutlierDetector(EMAParameters params) {
        this.params = params == null ? new EMAParameters() : params;
    }

    public String createModel(List<String> lines, String delimiter, String modelDirectory) throws IOException {
        String modelId = UUID.randomUUID().toString().replace("-", "");
        EMAModel model = new EMAModel(params.getAggregationInterval(), params.getNoOfPoints());
        for (String line : lines) {
            add(model, line, delimiter);
        }
        new File(modelDirectory, modelId).mkdirs();
        RedisCache.saveModel(modelId, TAG, path(modelDirectory, modelId), model, params.getRedisParams(), RedisConnectionPoolHandler.isInitialised(), true);
        return modelId;
    }

    public void updateModel(List<String> lines, String delimiter, String modelDirectory, String modelId) throws IOException, ClassNotFoundException {
        boolean redis = RedisConnectionPoolHandler.isInitialised();
        EMAModel model = load(modelDirectory, modelId, redis);
        if (model == null) {
            model = new EMAModel(params.getAggregationInterval(), params.getNoOfPoints());
        }
        for (String line : lines) {
            add(model, line, delimiter);
        }
        RedisCache.saveModel(modelId, TAG, path(modelDirectory, modelId), model, params.getRedisParams(), redis, true);
    }

    /**
     * Adds the line to the model and checks its bucket, day and day of month. Returns null when no count exceeds
     * its threshold, else a map keyed 1 (INTERVAL), 2 (DAILY), 3 (MONTHLY) with THRESHOLD, ACTUAL, SCORE and
     * PERIODTYPE; the score is (actual - threshold) / max(threshold, 1), at most 1. The updated model goes to Redis
     * when redisUp (written to disk by RedisCache.writeModelFiles), else to disk.
     */
    public Map<Integer, Map<String, String>> runModel(String line, String delimiter, String modelDirectory, String modelId, boolean redisUp) throws IOException, ClassNotFoundException {
        EMAModel model = load(modelDirectory, modelId, redisUp);
        if (model == null) {
            throw new IOException("EMA model " + modelId + " not found in " + modelDirectory);
        }
        LocalDateTime time = add(model, line, delimiter);
        RedisCache.saveModel(modelId, TAG, path(modelDirectory, modelId), model, params.getRedisParams(), redisUp, false);
        LocalDate day = time.toLocalDate();
        int slot = model.slot(time);
        Map<Integer, Map<String, String>> result = new HashMap<>();
        EMAParameters.Period[] periods = EMAParameters.Period.values();
        for (int i = 0; i < periods.length; i++) {
            double threshold = model.threshold(periods[i], day, slot, model.noOfPoints);
            double actual = periods[i] == EMAParameters.Period.INTERVAL ? model.intervalCount(day, slot) : model.dailyCount(day);
            if (!Double.isNaN(threshold) && actual > threshold) {
                Map<String, String> anomaly = new HashMap<>();
                anomaly.put("THRESHOLD", String.valueOf(threshold));
                anomaly.put("ACTUAL", String.valueOf(actual));
                anomaly.put("SCORE", String.valueOf(Math.min(1.0, (actual - threshold) / Math.max(threshold, 1.0))));
                anomaly.put("PERIODTYPE", periods[i].name());
                result.put(i + 1, anomaly);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Threshold for the next occurrence after the model's last event of: slot `period` of the day (INTERVAL),
     * ISO weekday `period` 1..7 (DAILY) or day of month `period` 1..31 (MONTHLY); other values mean the next day.
     * The map holds THRESHOLD (NaN when the model has too little history).
     */
    public Map<String, Double> getThreshold(String modelId, String modelDirectory, EMAParameters.Period periodType, int period, int noOfPoints) throws IOException, ClassNotFoundException {
        EMAModel model = load(modelDirectory, modelId, RedisConnectionPoolHandler.isInitialised());
        if (model == null) {
            throw new IOException("EMA model " + modelId + " not found in " + modelDirectory);
        }
        double threshold = Double.NaN;
        if (model.lastTime != null) {
            LocalDate day = model.lastTime.toLocalDate().plusDays(1);
            int slot = 0;
            if (periodType == EMAParameters.Period.INTERVAL) {
                slot = period;
            } else if (periodType == EMAParameters.Period.DAILY && period >= 1 && period <= 7) {
                while (day.getDayOfWeek().getValue() != period) {
                    day = day.plusDays(1);
                }
            } else if (periodType == EMAParameters.Period.MONTHLY && period >= 1 && period <= 31) {
                while (day.getDayOfMonth() != Math.min(period, day.lengthOfMonth())) {
                    day = day.plusDays(1);
                }
            }
            threshold = model.threshold(periodType, day, slot, noOfPoints > 0 ? noOfPoints : model.noOfPoints);
        }
        Map<String, Double> result = new HashMap<>();
        result.put("THRESHOLD", threshold);
        return result;
    }

    private LocalDateTime add(EMAModel model, String line, String delimiter) {
        String d = (delimiter == null || delimiter.isEmpty()) ? "," : delimiter;
        int at = line.lastIndexOf(d);
        String timestamp = (at < 0 ? line : line.substring(0, at)).trim();
        long count = 1;
        if (at >= 0 && !line.substring(at + d.length()).trim().isEmpty()) {
            count = (long) Double.parseDouble(line.substring(at + d.length()).trim());
        }
        LocalDateTime time = params.getTimestampPattern() != null
                ? LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern(params.getTimestampPattern()))
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), params.getZoneId());
        model.add(time, count);
        return time;
    }

    private EMAModel load(String modelDirectory, String modelId, boolean redisUp) throws IOException, ClassNotFoundException {
        return (EMAModel) RedisCache.loadModel(modelId, TAG, path(modelDirectory, modelId), params.getRedisParams(), redisUp);
    }

    private static String path(String modelDirectory, String modelId) {
        return RedisCache.modelPath(modelDirectory, modelId, TAG);
    }
}
