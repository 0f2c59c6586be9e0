// Stand-in for the maker's ZLabs ML library (EMAParameters): no registry serves it.
package com.zlabs.ml.anomalydetection.ema;

import java.time.ZoneId;

import com.zlabs.ml.cache.redis.RedisParameters;

/** Settings of the EMA count-outlier model (fluent setters). */
public class EMAParameters {

    /** Seasonality a count is compared within: the same slot of earlier days, the same weekday, the same day of month. */
    public enum Period {
        INTERVAL, DAILY, MONTHLY
    }

    private int aggregationInterval = 60;
    private int noOfPoints = 4;
    private ZoneId zoneId = ZoneId.systemDefault();
    private String timestampPattern;
    private RedisParameters redisParams;

    /** Minutes per INTERVAL bucket (1..1440). */
    public EMAParameters setAggregationInterval(int minutes) {
        this.aggregationInterval = Math.max(1, Math.min(minutes, 24 * 60));
        return this;
    }

    /** How many earlier seasonal points feed the moving average. */
    public EMAParameters setNoOfPoints(int noOfPoints) {
        this.noOfPoints = Math.max(1, noOfPoints);
        return this;
    }

    /** Zone of epoch-millisecond timestamps. */
    public EMAParameters setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId == null ? ZoneId.systemDefault() : zoneId;
        return this;
    }

    /** DateTimeFormatter pattern of the timestamps; null means epoch milliseconds. */
    public EMAParameters setTimestampPattern(String timestampPattern) {
        this.timestampPattern = timestampPattern;
        return this;
    }

    public EMAParameters setRedisParams(RedisParameters redisParams) {
        this.redisParams = redisParams;
        return this;
    }

    public int getAggregationInterval() {
        return aggregationInterval;
    }

    public int getNoOfPoints() {
        return noOfPoints;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public String getTimestampPattern() {
        return timestampPattern;
    }

    public RedisParameters getRedisParams() {
        return redisParams;
    }
}
