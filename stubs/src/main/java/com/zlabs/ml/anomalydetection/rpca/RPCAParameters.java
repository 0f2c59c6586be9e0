// Stand-in for the maker's ZLabs ML library (RPCAParameters): no registry serves it.
package com.zlabs.ml.anomalydetection.rpca;

import com.zlabs.ml.cache.redis.RedisParameters;

/** Settings of the robust-PCA outlier detector (fluent setters). */
public class RPCAParameters {

    private boolean checkLastValue;
    private boolean incrementLastValue;
    private int nRows;
    private double threshold;
    private int window;
    private RedisParameters redisParams;

    /** Augmented Dickey-Fuller differencing is not part of this stand-in: only false is accepted. */
    public RPCAParameters setDoADFT(boolean doADFT) {
        if (doADFT) {
            throw new UnsupportedOperationException("ADF-test differencing is not supported");
        }
        return this;
    }

    /** Forced differencing is not part of this stand-in: only false is accepted. */
    public RPCAParameters setForceDiff(boolean forceDiff) {
        if (forceDiff) {
            throw new UnsupportedOperationException("forced differencing is not supported");
        }
        return this;
    }

    /** Skip a new value equal (same value, same day tag) to the stored last value. */
    public RPCAParameters setCheckLastValue(boolean checkLastValue) {
        this.checkLastValue = checkLastValue;
        return this;
    }

    /** Count mode: a value with the same day/slot tag as the stored last one adds to its count. */
    public RPCAParameters setIncrementLastValue(boolean incrementLastValue) {
        this.incrementLastValue = incrementLastValue;
        return this;
    }

    /** Row length of the matrix for untagged count series; 0 means 7 (a week of daily values). */
    public RPCAParameters setnRows(int nRows) {
        this.nRows = nRows;
        return this;
    }

    /** Outlier threshold; 0 means derived from the data (see OutlierDetector). */
    public RPCAParameters setThreshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    /** Number of most recent values kept and analysed; 0 keeps everything. */
    public RPCAParameters setWindow(int window) {
        this.window = window;
        return this;
    }

    public RPCAParameters setRedisParams(RedisParameters redisParams) {
        this.redisParams = redisParams;
        return this;
    }

    public boolean isCheckLastValue() {
        return checkLastValue;
    }

    public boolean isIncrementLastValue() {
        return incrementLastValue;
    }

    public int getnRows() {
        return nRows;
    }

    public double getThreshold() {
        return threshold;
    }

    public int getWindow() {
        return window;
    }

    public RedisParameters getRedisParams() {
        return redisParams;
    }
}
