// Stand-in for the maker's ZLabs ML library (MarkovParameters): no registry serves it.
package com.zlabs.ml.sequencemining.markovchain;

import com.zlabs.ml.cache.redis.RedisParameters;

/** Settings of a Markov-chain sequence model. */
public class MarkovParameters {

    /**
     * How the anomaly threshold (a log-probability) is derived from the training sequences: the lowest training
     * log-probability, a low percentile of them (thresholdValue, default 5), or their mean minus thresholdValue
     * standard deviations (default 3).
     */
    public enum ThresholdType {
        MINIMUM, PERCENTILE, STANDARD_DEVIATION
    }

    /** DEFAULT scores whole sequences; NEXT_POSSIBLE_SEQUENCE lists the items seen after each given item. */
    public enum QueryResultType {
        DEFAULT, NEXT_POSSIBLE_SEQUENCE
    }

    private final ThresholdType thresholdType;
    private final int nFields;
    private final double thresholdValue;
    private final RedisParameters redisParams;

    public MarkovParameters(RedisParameters redisParams) {
        this(ThresholdType.MINIMUM, 0, 0.0, redisParams);
    }

    public MarkovParameters(ThresholdType thresholdType, int nFields, double thresholdValue, RedisParameters redisParams) {
        this.thresholdType = thresholdType == null ? ThresholdType.MINIMUM : thresholdType;
        this.nFields = nFields;
        this.thresholdValue = thresholdValue;
        this.redisParams = redisParams;
    }

    public ThresholdType getThresholdType() {
        return thresholdType;
    }

    public int getnFields() {
        return nFields;
    }

    public double getThresholdValue() {
        return thresholdValue;
    }

    public RedisParameters getRedisParams() {
        return redisParams;
    }
}
