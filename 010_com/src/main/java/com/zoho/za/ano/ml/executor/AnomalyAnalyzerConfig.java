package com.zoho.za.ano.ml.executor;

import java.time.ZoneId;

/**
 * Analyser Configuration parameters.
 */
public class AnomalyAnalyzerConfig {

	/**
	 * Plain holder with no validation. The analyser reads the store path, timestamp pattern, zone
	 * and Redis password from it.
	 */
	private int maxAllowedThreads;
	/**
	 * Each model gets files under <modelStorePath>/<modelId>/, such as weekendstats.ser and
	 * <modelId>-weekend.csv.
	 */
	private String modelStorePath;
	/**
	 * The pattern and zoneId are always used together to parse event times, so both must be set
	 * before analysis.
	 */
	private String timestampPattern;
	private String propertiesFilePath;
	private ZoneId zoneId;
	private String redisPassword;
	/**
	 * Not read by AnomalyAnalyserThread, which takes the Redis database number from its properties
	 * instead.
	 */
	private int redisPort;

	/**
	 * The maximum number of threads that can be alive at any point in time.
	 * 
	 * @return the maxAllowedThreads
	 */
	public int getMaxAllowedThreads() {
		return maxAllowedThreads;
	}

	/**
	 * @param maxAllowedThreads the maxAllowedThreads to set
	 */
	public void setMaxAllowedThreads(int maxAllowedThreads) {
		this.maxAllowedThreads = maxAllowedThreads;
	}

	/**
	 * @return the modelStorePath
	 */
	public String getModelStorePath() {
		return modelStorePath;
	}

	/**
	 * Sets the path where the Models are to be stored.
	 * 
	 * @param storePath the modelStorePath to set
	 */
	public void setModelStorePath(String storePath) {
		this.modelStorePath = storePath;
	}

	/**
	 * @return the Timestamp Pattern
	 */
	public String getTimestampPattern() {
		return timestampPattern;
	}

	/**
	 * @param timestampPattern the Timestamp Pattern to set
	 */
	public void setTimestampPattern(String timestampPattern) {
		this.timestampPattern = timestampPattern;
	}

	/**
	 * @return the propertiesFilePath
	 */
	public String getPropertiesFilePath() {
		return propertiesFilePath;
	}

	/**
	 * Sets the path where the properties file is accessible.
	 * 
	 * @param propertiesFilePath the propertiesFilePath to set
	 */
	public void setPropertiesFilePath(String propertiesFilePath) {
		this.propertiesFilePath = propertiesFilePath;
	}

	/**
	 * @return the zoneId
	 */
	public ZoneId getZoneId() {
		return zoneId;
	}

	/**
	 * @param zoneId the zoneId to set
	 */
	public void setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
	}

	/**
	 * @return the redisPassword
	 */
	public String getRedisPassword() {
		return redisPassword;
	}

	/**
	 * @param redisPassword the redisPassword to set
	 */
	public void setRedisPassword(String redisPassword) {
		this.redisPassword = redisPassword;
	}

	/**
	 * @return the redisPort
	 */
	public int getRedisPort() {
		return redisPort;
	}

	/**
	 * @param redisPort the redisPort to set
	 */
	public void setRedisPort(int redisPort) {
		this.redisPort = redisPort;
	}

}
