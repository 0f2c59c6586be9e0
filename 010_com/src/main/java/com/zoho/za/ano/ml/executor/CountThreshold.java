/*
 * Computes one anomaly threshold for a model as a Callable task that can run on an executor. The
 * constructor checks and stores the inputs, and call() builds Redis and EMA settings from the
 * properties and config, asks an EMA outlier detector for thresholds from the model store path,
 * and returns the THRESHOLD entry.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAOutlierDetector;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Model;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class CountThreshold implements Callable<Double> {
	
	private String modelId;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	private Model.Priority priority;
	private EMAParameters.Period periodType;
	private int period;
	
	/**
	 * A null argument or a negative period raises a plain Exception, but a period of zero is
	 * accepted.
	 */
	public CountThreshold(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties, Model.Priority priority, EMAParameters.Period periodType, int period) throws Exception{
		if(modelId == null || config == null || mlProperties == null || priority == null){
			throw new Exception("Parameters necessary for obtaining threshold are null!");
		}
		if(periodType == null){
			throw new Exception("Threshold cannot be obtained if PeriodType is null!");
		}
		if(period < 0 ){
			throw new Exception("Period cannot be less than zero!");
		}
		this.modelId = modelId;
		this.config = config;
		this.mlProperties = mlProperties;
		this.priority = priority;
		this.periodType = periodType;
		this.period = period;
	}
	
	public Double	call() throws Exception{
		
		// A missing ENABLE_REDIS reads as false, while a missing or non-numeric REDIS_DATABASE
		// makes parseInt throw out of call().
		RedisParameters redisParams = new RedisParameters(Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS")), Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE")), config.getRedisPassword());
		EMAParameters parameters = new EMAParameters();	
		// The aggregation interval follows the priority, and four points are set here and also
		// passed to getThreshold below.
		parameters.setAggregationInterval(TimeEncoder.getAggregationInterval(priority, mlProperties)).setNoOfPoints(4).setTimestampPattern(config.getTimestampPattern()).setZoneId(config.getZoneId()).setRedisParams(redisParams);
		EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
		Map<String, Double> threshold = ema.getThreshold(modelId, config.getModelStorePath(), periodType, period, 4);
		// Returns null if the detector's map has no THRESHOLD key.
		return threshold.get("THRESHOLD");
	}
}
