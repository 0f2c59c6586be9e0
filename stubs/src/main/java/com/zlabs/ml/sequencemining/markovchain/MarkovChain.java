// Stand-in for the maker's ZLabs ML library (MarkovChain): no registry serves it.
package com.zlabs.ml.sequencemining.markovchain;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;

/**
 * Markov-chain sequence model. Each line is a sequence of items split by the delimiter; the model is stored as
 * dir/modelId/markovModel.ser and mirrored in Redis as modelId#markovModel.ser. Lines are scored by their natural-log
 * probability; a line is out of pattern when its log-probability is below the model's threshold.
 * The frequencies list (may be null) gives how many times each line occurred (1 when null).
 */
public class MarkovChain {

    private static final String TAG = "markovModel.ser";
    private final MarkovParameters params;

    public MarkovChain(MarkovParameters params) {
        this.params = params == null ? new MarkovParameters(null) : params;
    }

    public String createModel(List<String> lines, List<Integer> frequencies, String delimiter, String modelDirectory) throws IOException {
        String modelId = UUID.randomUUID().toString().replace("-", "");
        MarkovModel model = new MarkovModel(params.getThresholdType(), params.getThresholdValue(), params.getnFields());
        addLines(model, lines, frequencies, delimiter);
        new File(modelDirectory, modelId).mkdirs();
        RedisCache.saveModel(modelId, TAG, path(modelDirectory, modelId), model, params.getRedisParams(), RedisConnectionPoolHandler.isInitialised(), true);
        return modelId;
    }

    /** Adds lines to the model; writeToDisk false keeps the update in Redis only (when Redis is in use). */
    public void updateModel(List<String> lines, List<Integer> frequencies, String delimiter, String modelDirectory, String modelId, boolean writeToDisk) throws IOException, ClassNotFoundException {
        boolean redis = RedisConnectionPoolHandler.isInitialised();
        MarkovModel model = (MarkovModel) RedisCache.loadModel(modelId, TAG, path(modelDirectory, modelId), params.getRedisParams(), redis);
        if (model == null) {
            model = new MarkovModel(params.getThresholdType(), params.getThresholdValue(), params.getnFields());
        }
        addLines(model, lines, frequencies, delimiter);
        RedisCache.saveModel(modelId, TAG, path(modelDirectory, modelId), model, params.getRedisParams(), redis, writeToDisk);
    }

    /**
     * DEFAULT: log-probability of each line (keyed by the line as given) and the threshold. NEXT_POSSIBLE_SEQUENCE:
     * for each given item, the items seen after it, most frequent first. updateModel adds the lines to the model
     * after scoring them and saves it (to disk, and to Redis when redisUp).
     */
    public QueryResult runModel(String modelId, String modelDirectory, List<String> lines, List<Integer> frequencies, String delimiter,
            MarkovParameters.QueryResultType type, boolean updateModel, boolean redisUp) throws IOException, ClassNotFoundException {
        String path = path(modelDirectory, modelId);
        MarkovModel model = (MarkovModel) RedisCache.loadModel(modelId, TAG, path, params.getRedisParams(), redisUp);
        if (model == null) {
            throw new IOException("Markov chain model " + modelId + " not found in " + modelDirectory);
        }
        Map<String, Double> probabilities = new LinkedHashMap<>();
        Map<String, List<String>> next = new LinkedHashMap<>();
        if (lines != null) {
            for (String line : lines) {
                List<String> tokens = model.tokens(line, delimiter);
                if (type == MarkovParameters.QueryResultType.NEXT_POSSIBLE_SEQUENCE) {
                    next.put(line, model.next(tokens.isEmpty() ? line : tokens.get(tokens.size() - 1)));
                } else {
                    probabilities.put(line, model.logProbability(tokens));
                }
            }
        }
        QueryResult result = new QueryResult(model.threshold, probabilities, next);
        if (updateModel && type != MarkovParameters.QueryResultType.NEXT_POSSIBLE_SEQUENCE) {
            addLines(model, lines, frequencies, delimiter);
            RedisCache.saveModel(modelId, TAG, path, model, params.getRedisParams(), redisUp, true);
        }
        return result;
    }

    private static void addLines(MarkovModel model, List<String> lines, List<Integer> frequencies, String delimiter) {
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                long weight = (frequencies != null && i < frequencies.size() && frequencies.get(i) != null) ? frequencies.get(i) : 1L;
                model.add(model.tokens(lines.get(i), delimiter), weight);
            }
        }
        model.updateThreshold();
    }

    private static String path(String modelDirectory, String modelId) {
        return RedisCache.modelPath(modelDirectory, modelId, TAG);
    }
}
