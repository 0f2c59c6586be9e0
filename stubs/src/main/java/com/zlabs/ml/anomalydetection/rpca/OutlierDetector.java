// Stand-in for the maker's ZLabs ML library (OutlierDetector): no registry serves it.
package com.zlabs.ml.anomalydetection.rpca;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;

/**
 * Robust-PCA outliers of an encoded series. The series is kept (last `window` values) in dir/modelId/modelId.csv
 * (or a given file such as modelId-weekend.csv), one value a line, mirrored in Redis as modelId#tag. A value's
 * integer part is its magnitude (a time slot of the day, or a count); a fraction d.ddssss tags it with its day of
 * month dd and, for counts, its slot ssss (the encoding of the callers' TimeEncoder).
 *
 * runModel appends (or, in count mode, adds to) the new value and judges it:
 * - time mode: the values are grouped into days (a tag change, or a value not above the previous one, starts a
 *   day) and binned (at most 48 bins); the day x bin occupancy matrix is split into low-rank L plus sparse S, and
 *   the new value is an outlier when the typical occupancy (mean of L over the earlier days) of its bin and the two
 *   neighbouring bins stays below the threshold (0.25 unless set);
 * - count mode (incrementLastValue): the day x slot count matrix (or, for daily counts, rows of nRows (7) values)
 *   is split likewise, and the new count is an outlier when it differs from the mean of L over the earlier rows by
 *   more than the threshold (unless set: max(1, 3 robust standard deviations of the earlier counts in its column)).
 * At least three earlier days/rows are needed for a verdict.
 */
public class OutlierDetector {

    private static final String TAG = ".csv";
    private static final int MAX_BINS = 48;

    private final RPCAParameters params;
    private final List<Integer> anomalies = new ArrayList<>();
    private final Map<Integer, Map<String, Double>> explanation = new HashMap<>();
    private List<Double> previousDayPoints;
    private double[] data = new double[0];

    public OutlierDetector(RPCAParameters params) {
        this.params = params == null ? new RPCAParameters() : params;
    }

    public String createModel(String modelDirectory, List<Double> values) throws IOException {
        String modelId = UUID.randomUUID().toString().replace("-", "");
        new File(modelDirectory, modelId).mkdirs();
        Series series = new Series(null, ",");
        series.addAll(null, values);
        save(modelId, RedisCache.modelPath(modelDirectory, modelId, TAG), series, RedisConnectionPoolHandler.isInitialised(), true);
        return modelId;
    }

    public void updateModel(String modelId, String modelDirectory, List<Double> values) throws IOException, ClassNotFoundException {
        update(modelId, RedisCache.modelPath(modelDirectory, modelId, TAG), null, values, null, ",");
    }

    /** Writes (replaces) a series file; timestamps (may be null) become a first column, header (may be null) a first line. */
    public void writeTrainingDataToFile(String modelId, String path, List<String> timestamps, String header, List<Double> values, String delimiter) throws IOException {
        Series series = new Series(header, delimiter);
        series.addAll(timestamps, values);
        save(modelId, path, series, RedisConnectionPoolHandler.isInitialised(), true);
    }

    /** Appends to a series file (created when missing). */
    public void updateDataFile(String path, List<String> timestamps, List<Double> values, String header, String delimiter, String modelId) throws IOException, ClassNotFoundException {
        update(modelId, path, timestamps, values, header, delimiter);
    }

    public void runModel(String modelId, String modelDirectory, Double value, String delimiter, boolean redisUp) throws IOException, ClassNotFoundException {
        run(modelId, RedisCache.modelPath(modelDirectory, modelId, TAG), value, delimiter, redisUp);
    }

    public void runModel(String path, Double value, String delimiter, String modelId, boolean redisUp) throws IOException, ClassNotFoundException {
        run(modelId, path, value, delimiter, redisUp);
    }

    /** Indices (in getData()) of the outliers found by the last runModel: at most the new value's. */
    public List<Integer> getAnomalies() {
        return anomalies;
    }

    /** Per outlier index: "Expected" and "Actual" magnitudes. */
    public Map<Integer, Map<String, Double>> getExplanation() {
        return explanation;
    }

    /** Magnitudes of the day before the new value's day, ascending; null when there is none. */
    public List<Double> getPreviousDayPoints() {
        return previousDayPoints;
    }

    /** Magnitudes of the analysed window. */
    public double[] getData() {
        return data;
    }

    private void update(String modelId, String path, List<String> timestamps, List<Double> values, String header, String delimiter) throws IOException, ClassNotFoundException {
        boolean redis = RedisConnectionPoolHandler.isInitialised();
        Series series = load(modelId, path, delimiter, redis);
        if (series.header == null) {
            series.header = header;
        }
        series.addAll(timestamps, values);
        save(modelId, path, series, redis, true);
    }

    private void run(String modelId, String path, Double value, String delimiter, boolean redisUp) throws IOException, ClassNotFoundException {
        anomalies.clear();
        explanation.clear();
        previousDayPoints = null;
        Series series = load(modelId, path, delimiter, redisUp);
        boolean judge = value != null;
        if (value != null) {
            int last = series.values.size() - 1;
            long tag = tag(value);
            if (last >= 0 && tag >= 10000 && tag(series.values.get(last)) == tag
                    && (params.isIncrementLastValue() || (params.isCheckLastValue() && magnitude(series.values.get(last)) == magnitude(value)))) {
                if (params.isIncrementLastValue()) {
                    series.set(last, magnitude(series.values.get(last)) + magnitude(value) + tag / 1e7);
                } else {
                    judge = false;
                }
            } else {
                series.add(null, value);
            }
            series.trim(params.getWindow());
            save(modelId, path, series, redisUp, false);
        }
        int n = series.values.size();
        data = new double[n];
        for (int i = 0; i < n; i++) {
            data[i] = magnitude(series.values.get(i));
        }
        if (judge && n > 0) {
            if (params.isIncrementLastValue()) {
                judgeCount(series.values);
            } else {
                judgeTime(series.values);
            }
        }
    }

    private void judgeTime(List<Double> values) {
        int n = values.size();
        int[] rowOf = new int[n];
        double max = 0;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, data[i]);
            if (i > 0) {
                long t = tag(values.get(i)), p = tag(values.get(i - 1));
                boolean newDay = (t >= 10000 && p >= 10000) ? t / 10000 != p / 10000 : data[i] <= data[i - 1];
                rowOf[i] = rowOf[i - 1] + (newDay ? 1 : 0);
            }
        }
        int current = rowOf[n - 1];
        List<Double> previous = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (rowOf[i] == current - 1) {
                previous.add(data[i]);
            }
        }
        if (!previous.isEmpty()) {
            previous.sort(null);
            previousDayPoints = previous;
        }
        if (current < 3) {
            return;
        }
        int width = (int) Math.max(1, Math.ceil((max + 1) / MAX_BINS));
        int cols = (int) (max / width) + 1;
        double[][] m = new double[current + 1][cols];
        for (int i = 0; i < n; i++) {
            m[rowOf[i]][(int) (data[i] / width)] = 1;
        }
        RobustPCA rpca = new RobustPCA(m);
        double[] profile = new double[cols];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < current; r++) {
                profile[c] += Math.max(0, Math.min(1, rpca.low[r][c])) / current;
            }
        }
        int bin = (int) (data[n - 1] / width);
        double occupancy = 0;
        for (int c = Math.max(0, bin - 1); c <= Math.min(cols - 1, bin + 1); c++) {
            occupancy = Math.max(occupancy, profile[c]);
        }
        double tau = params.getThreshold() > 0 ? params.getThreshold() : 0.25;
        if (occupancy < tau) {
            int best = -1;
            for (int c = 0; c < cols; c++) {
                boolean usual = profile[c] >= tau;
                if (best < 0 || (usual && (profile[best] < tau || Math.abs(c - bin) < Math.abs(best - bin)))
                        || (!usual && profile[best] < tau && profile[c] > profile[best])) {
                    best = c;
                }
            }
            flag(n - 1, best * width + (width - 1) / 2.0, data[n - 1]);
        }
    }

    private void judgeCount(List<Double> values) {
        int n = values.size();
        TreeMap<Long, Integer> slots = new TreeMap<>();
        boolean tagged = true;
        for (Double v : values) {
            long t = tag(v);
            tagged &= t >= 10000;
            slots.putIfAbsent(t % 10000, 0);
        }
        int[] rowOf = new int[n], colOf = new int[n];
        int rows, cols;
        if (tagged && slots.size() > 1) {
            int c = 0;
            for (Map.Entry<Long, Integer> e : slots.entrySet()) {
                e.setValue(c++);
            }
            cols = c;
            for (int i = 0; i < n; i++) {
                long t = tag(values.get(i));
                rowOf[i] = i == 0 ? 0 : rowOf[i - 1] + (t / 10000 != tag(values.get(i - 1)) / 10000 ? 1 : 0);
                colOf[i] = slots.get(t % 10000);
            }
            rows = rowOf[n - 1] + 1;
        } else {
            cols = params.getnRows() > 0 ? params.getnRows() : 7;
            int offset = (cols - n % cols) % cols;
            for (int i = 0; i < n; i++) {
                rowOf[i] = (i + offset) / cols;
                colOf[i] = (i + offset) % cols;
            }
            rows = rowOf[n - 1] + 1;
        }
        if (rows < 4) {
            return;
        }
        double[][] m = new double[rows][cols];
        if (!(tagged && slots.size() > 1)) {
            double mean = Arrays.stream(data).average().orElse(0);
            for (int c = 0; c < colOf[0]; c++) {
                m[0][c] = mean;
            }
        }
        for (int i = 0; i < n; i++) {
            m[rowOf[i]][colOf[i]] += data[i];
        }
        RobustPCA rpca = new RobustPCA(m);
        int row = rows - 1, col = colOf[n - 1];
        double[] history = new double[row];
        double expected = 0;
        for (int r = 0; r < row; r++) {
            expected += Math.max(0, rpca.low[r][col]) / row;
            history[r] = m[r][col];
        }
        double tolerance = params.getThreshold() > 0 ? params.getThreshold() : Math.max(1, 3 * spread(history));
        if (Math.abs(data[n - 1] - expected) > tolerance) {
            flag(n - 1, expected, data[n - 1]);
        }
    }

    private void flag(int index, double expected, double actual) {
        anomalies.add(index);
        Map<String, Double> e = new HashMap<>();
        e.put("Expected", expected);
        e.put("Actual", actual);
        explanation.put(index, e);
    }

    /** 1.4826 x median absolute deviation, or the standard deviation when that is 0. */
    private static double spread(double[] x) {
        if (x.length == 0) {
            return 0;
        }
        double[] s = x.clone();
        Arrays.sort(s);
        double median = s[s.length / 2];
        double[] dev = new double[s.length];
        double mean = 0, var = 0;
        for (int i = 0; i < s.length; i++) {
            dev[i] = Math.abs(s[i] - median);
            mean += s[i] / s.length;
        }
        Arrays.sort(dev);
        double mad = 1.4826 * dev[dev.length / 2];
        if (mad > 0) {
            return mad;
        }
        for (double v : s) {
            var += (v - mean) * (v - mean) / s.length;
        }
        return Math.sqrt(var);
    }

    private static double magnitude(double v) {
        return Math.floor(v + 1e-9);
    }

    /** ddssss of a tagged value (dd the day 1..31, ssss the slot), 0 when untagged. */
    private static long tag(double v) {
        return Math.round((v - magnitude(v)) * 1e7);
    }

    private Series load(String modelId, String path, String delimiter, boolean redisUp) throws IOException, ClassNotFoundException {
        Object text = RedisCache.loadModel(modelId, tag(modelId, path), path, params.getRedisParams(), redisUp);
        return Series.parse(text == null ? "" : text.toString(), delimiter);
    }

    private void save(String modelId, String path, Series series, boolean redisUp, boolean toDisk) throws IOException {
        series.trim(params.getWindow());
        RedisCache.saveModel(modelId, tag(modelId, path), path, series.format(), params.getRedisParams(), redisUp, toDisk);
    }

    private static String tag(String modelId, String path) {
        String name = new File(path).getName();
        return modelId != null && name.startsWith(modelId) && name.length() > modelId.length() ? name.substring(modelId.length()) : name;
    }

    /** The stored series: optional header line, then lines "[timestamp<delimiter>]value". */
    private static class Series {
        String header;
        final String delimiter;
        final List<String> lines = new ArrayList<>();
        final List<Double> values = new ArrayList<>();

        Series(String header, String delimiter) {
            this.header = header;
            this.delimiter = (delimiter == null || delimiter.isEmpty()) ? "," : delimiter;
        }

        static Series parse(String text, String delimiter) {
            Series series = new Series(null, delimiter);
            for (String line : text.split("\\r?\\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                int at = line.lastIndexOf(series.delimiter);
                String last = (at < 0 ? line : line.substring(at + series.delimiter.length())).trim();
                try {
                    series.values.add(Double.parseDouble(last));
                    series.lines.add(line);
                } catch (NumberFormatException e) {
                    if (series.values.isEmpty() && series.header == null) {
                        series.header = line;
                    }
                }
            }
            return series;
        }

        void add(String timestamp, double value) {
            values.add(value);
            lines.add(timestamp == null ? Double.toString(value) : timestamp + delimiter + value);
        }

        void addAll(List<String> timestamps, List<Double> newValues) {
            if (newValues != null) {
                for (int i = 0; i < newValues.size(); i++) {
                    if (newValues.get(i) != null) {
                        add(timestamps != null && i < timestamps.size() ? timestamps.get(i) : null, newValues.get(i));
                    }
                }
            }
        }

        void set(int index, double value) {
            String line = lines.get(index);
            int at = line.lastIndexOf(delimiter);
            values.set(index, value);
            lines.set(index, at < 0 ? Double.toString(value) : line.substring(0, at + delimiter.length()) + value);
        }

        void trim(int window) {
            if (window > 0 && values.size() > window) {
                int drop = values.size() - window;
                values.subList(0, drop).clear();
                lines.subList(0, drop).clear();
            }
        }

        String format() {
            StringBuilder text = new StringBuilder();
            if (header != null) {
                text.append(header).append('\n');
            }
            for (String line : lines) {
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }
}
