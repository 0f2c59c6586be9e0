/*
 * Pushes a model's stored files from the model directory into Redis. The algorithm and encoding
 * scheme decide which file tags are pushed. Unlike the trainer, it does not read ENABLE_REDIS, so
 * the push is attempted whatever that setting is. call() always returns null rather than a Boolean
 * value.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zoho.za.ano.ml.model.Model;

import java.util.Properties;
import java.util.concurrent.Callable;

public class ModelSynchroniserThread implements Callable<Boolean>{
	
	private String modelId;
	private AnomalyAnalyzerConfig config;
	private Model.EncodingScheme scheme;
	private Model.MLAlgorithm algorithm;
	private Properties mlProperties;
	
	public ModelSynchroniserThread(String modelId, AnomalyAnalyzerConfig config, Model.EncodingScheme scheme, Model.MLAlgorithm algorithm, Properties mlProperties) throws Exception{
		if(modelId == null){
			throw new Exception("Model Id cannot be null!");
		}
		if(config == null || scheme == null || algorithm == null || mlProperties == null){
			throw new Exception("Parameters cannot be null!");
		}
		this.modelId = modelId;
		this.algorithm = algorithm;
		this.config = config;
		this.scheme = scheme;
		this.mlProperties = mlProperties;
	}
	
	public Boolean	call()	throws Exception{
		// The arrays are parallel, so modelIds[i] is pushed with modelTags[i].
		String[] modelIds=null, modelTags=null;
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String modelDirectory = config.getModelStorePath(), password = config.getRedisPassword();
		if(algorithm == Model.MLAlgorithm.RPCA){
			if(scheme == Model.EncodingScheme.TIME){
				modelIds = new String[]{modelId, modelId, modelId};
				// These tags cover the main RPCA series plus the weekendstats.ser and -weekend.csv
				// files the trainer writes under the TIME scheme.
				modelTags = new String[]{".csv", "weekendstats.ser", "-weekend.csv"};
			}
			else{
				modelIds = new String[]{modelId};
				modelTags = new String[]{".csv"};
			}
		}
		else if(algorithm == Model.MLAlgorithm.MARKOV_CHAIN){
			modelIds = new String[] {modelId};
			modelTags = new String[] {"markovModel.ser"};
		}
		else if(algorithm == Model.MLAlgorithm.EMA){
			modelIds = new String[] {modelId};
			modelTags = new String[] {"EMAModel.ser"};
		}
		// If the algorithm matches no branch, both arrays are still null when passed here.
		RedisCache.writeModelFiles(modelIds, modelTags, modelDirectory, redisDatabase, password);
		// Callers reading the Future get null whether or not the push succeeded. A failed push
		// appears only as an exception from call().
		return null;
	}
}
