/*
 * Trains a new anomaly model from a batch of events, or updates an existing one, and returns the
 * model id. The caller sets everything up through the constructor (or the setters), and call()
 * does the work. call() first reads the weekend days and the Redis settings, then takes one of
 * three branches on the algorithm. RPCA works on encoded TIME values, Markov chain on comma-joined
 * field lines, and EMA on "time,1" lines. A null modelId means train, and the id the library
 * returns is stored back into the field. Any other modelId means update that model in the model
 * store directory.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAOutlierDetector;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.anomalydetection.rpca.OutlierDetector;
import com.zlabs.ml.anomalydetection.rpca.RPCAParameters;
import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Stats;

import java.io.File;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnomalyTrainerThread implements Callable<String> {
	
	private String modelId;
	private Model.MLAlgorithm algorithm;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	/**
	 * Each Event is read only through get(field); the RPCA and EMA branches read only its TIME
	 * value.
	 */
	private List<Event> events;
	private List<String> fields;
	private Model.Priority priority;
	private Model.EncodingScheme scheme;
	/**
	 * Only the Markov chain branch reads this, passing it into MarkovParameters.
	 */
	private MarkovParameters.ThresholdType markovThresholdType;
	
	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public Model.MLAlgorithm getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(Model.MLAlgorithm algorithm) {
		this.algorithm = algorithm;
	}
	public AnomalyAnalyzerConfig getConfig() {
		return config;
	}
	public void setConfig(AnomalyAnalyzerConfig config) {
		this.config = config;
	}
	public Properties getMlProperties() {
		return mlProperties;
	}
	public void setMlProperties(Properties mlProperties) {
		this.mlProperties = mlProperties;
	}
	public List<Event> getEvents() {
		return events;
	}
	public void setEvents(List<Event> events) {
		this.events = events;
	}
	public List<String> getFields() {
		return fields;
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	public Model.Priority getPriority() {
		return priority;
	}
	public void setPriority(Model.Priority priority) {
		this.priority = priority;
	}
	public Model.EncodingScheme getScheme() {
		return scheme;
	}
	public void setScheme(Model.EncodingScheme scheme) {
		this.scheme = scheme;
	}
	public MarkovParameters.ThresholdType getMarkovThresholdType() {
		return markovThresholdType;
	}
	public void setMarkovThresholdType(MarkovParameters.ThresholdType markovThresholdType) {
		this.markovThresholdType = markovThresholdType;
	}
	
	private static final Logger LOGGER = Logger.getLogger(AnomalyTrainerThread.class.getName());
	
	/**
	 * A null modelId is allowed and selects training. fields, priority, scheme and
	 * markovThresholdType are not checked here, and the setters can later replace any field
	 * without these checks.
	 */
	public AnomalyTrainerThread(String modelId, Model.MLAlgorithm algorithm, AnomalyAnalyzerConfig config, Properties mlProperties, List<Event> events, List<String> fields, Model.Priority priority, Model.EncodingScheme scheme, MarkovParameters.ThresholdType markovThresholdType) throws Exception {
		if(events == null || config == null || algorithm == null || mlProperties == null){
			throw new Exception("Parameters necessary for training/updating are null!");
		}
		this.modelId = modelId;
		this.algorithm = algorithm;
		this.config = config;
		this.mlProperties = mlProperties;
		this.events = events;
		this.fields = fields;
		this.priority = priority;
		this.scheme = scheme;
		this.markovThresholdType = markovThresholdType;
	}
	
	public String	call() throws Exception{
		
		List<String> data = new ArrayList<>();
		// WEEKENDS holds comma-separated DayOfWeek names, for example "SATURDAY,SUNDAY", which
		// gives two entries. valueOf is case-sensitive and does not trim, so "SATURDAY, SUNDAY"
		// throws IllegalArgumentException. When the property is absent, holidays stays null, and
		// that selects the single-series RPCA path.
		Object weekend = mlProperties.get("WEEKENDS");
		List<DayOfWeek> holidays = null;
		if(weekend != null){
			holidays = new ArrayList<>();
			String[] hols = weekend.toString().split(",");
			for(int i=0;i<hols.length;i++){
				holidays.add(DayOfWeek.valueOf(hols[i]));
			}
		}
		String modelDirectoryPath = config.getModelStorePath();
		boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
		// A missing REDIS_DATABASE property passes null to Integer.parseInt, which throws
		// NumberFormatException even when Redis is disabled.
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String password = config.getRedisPassword();
		RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
		if(algorithm == Model.MLAlgorithm.RPCA){
			List<Double> rpcaData = null, rpcaWeekendData = null;
			Stats stats = null;
			for(Event event : events){	data.add(event.get("TIME"));	}
			// Under the TIME scheme, the weekend setting decides between one encoded series and
			// separate weekday and weekend series.
			if(scheme == Model.EncodingScheme.TIME){
				int interval = TimeEncoder.getInterval(priority, mlProperties);
				if(holidays == null){
					stats = new Stats(0);
					// With no events, the data.get(size-1) call below throws
					// IndexOutOfBoundsException.
					rpcaData = TimeEncoder.encodeTimestamps(data, config.getTimestampPattern(), config.getZoneId(), interval, holidays, stats);
					// the last encoded value is replaced by its day encoding
					String lastValue = TimeEncoder.getDayEncoding(data.get(data.size()-1), config.getTimestampPattern(), config.getZoneId(), rpcaData.get(rpcaData.size()-1));
					// Removing and re-adding keeps the series length unchanged. parseDouble throws
					// NumberFormatException if the day encoding is not numeric.
					rpcaData.remove(rpcaData.size()-1);
					rpcaData.add(Double.parseDouble(lastValue));
				}
				else{
					// Stats is sized by the number of weekend days, for example 2 for
					// SATURDAY,SUNDAY.
					stats = new Stats(holidays.size());
					// LAST_DAY must be a String holding a DayOfWeek name. If it is absent,
					// valueOf(null) throws NullPointerException.
					DayOfWeek lastDay = DayOfWeek.valueOf((String)mlProperties.get("LAST_DAY"));
					Map<String, List<Double>> map = TimeEncoder.encodeTime(data, config.getTimestampPattern(), config.getZoneId(), interval, holidays, lastDay, stats);
					// The weekday series becomes the main RPCA model, and the weekend series goes
					// to a separate -weekend.csv file.
					rpcaData = map.get("WEEKDAY");
					rpcaWeekendData = map.get("WEEKEND");
				}
				LOGGER.log(Level.FINE, "Encoding timestamps for RPCA with interval {0}", interval);
			}
			else if(scheme == Model.EncodingScheme.TIME_PROCESS){
				// TIME_PROCESS uses interval 1, with no weekend days and no Stats. stats therefore
				// stays null, and no weekendstats.ser is written.
				rpcaData = TimeEncoder.encodeTimestamps(data, config.getTimestampPattern(), config.getZoneId(), 1, null, null);
				LOGGER.log(Level.FINE, "Encoding timestamps for RPCA with interval 1");
			}
			else{
				// Every other scheme, including null, feeds RPCA counts of events per aggregation
				// interval instead of encoded times.
				int interval = TimeEncoder.getAggregationInterval(priority, mlProperties);
				rpcaData = TimeEncoder.encodeCount(data, config.getTimestampPattern(), config.getZoneId(), interval);
				LOGGER.log(Level.FINE, "Feeding aggregated data to RPCA...");
			}
			RPCAParameters rpcaParams = new RPCAParameters();
			// RPCA_WINDOW must be present and numeric, or parseInt throws.
			rpcaParams.setDoADFT(false).setForceDiff(false).setThreshold(0.0).setnRows(0).setRedisParams(redisParams).setWindow(Integer.parseInt((String)mlProperties.get("RPCA_WINDOW")));
			OutlierDetector outlier = new OutlierDetector(rpcaParams);
			if(modelId == null){
				LOGGER.log(Level.FINE, "Training RPCA model");
				// The returned id is written to the field before the weekend file path is built,
				// so that path uses the new id.
				modelId = outlier.createModel(modelDirectoryPath, rpcaData);
				if(holidays != null && scheme == Model.EncodingScheme.TIME){
					OutlierDetector weekendOutlier = new OutlierDetector(rpcaParams);
					// With store /m and id abc, this gives /m/abc/abc-weekend.csv.
					String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
					weekendOutlier.writeTrainingDataToFile(modelId, path, null, null, rpcaWeekendData, ",");
				}
			}
			else {
				LOGGER.log(Level.FINE, "Updating RPCA model {0}", modelId);
				// An empty weekday series skips the main model update, but the weekend file can
				// still be updated.
				if(rpcaData.size() != 0){
					outlier.updateModel(modelId, modelDirectoryPath, rpcaData);
				}
				// rpcaWeekendData is non-null only under the TIME scheme with weekend days set.
				if(rpcaWeekendData != null && rpcaWeekendData.size() != 0){
					OutlierDetector weekendOutlier = new OutlierDetector(rpcaParams);
					String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
					weekendOutlier.updateDataFile(path, null, rpcaWeekendData, null, ",", modelId);
				}
			}
			// stats is non-null only under the TIME scheme. It is saved after training or
			// updating, so modelId is already set by this point.
			if(stats != null){
				String modelTag = "weekendstats.ser";
				String countObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
				if(enableRedis){
					try{
						RedisCache.pushModel(modelId, modelTag, stats, redisDatabase, password);
					}
					catch(Exception e){
						LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
					}
				}
				Utils.writeObjectIntoDisk(stats, countObjectPath);
			}
		}
		else if(algorithm == Model.MLAlgorithm.MARKOV_CHAIN){
			// For fields [TIME, USER, IP] and values t, u, p, the line becomes "t,1-u,2-p,", with
			// a trailing comma. The index prefix keeps equal values from different fields apart.
			for(Event event : events){
				StringBuffer newLine = new StringBuffer("");
				for(int i=0; i<fields.size(); i++){
					String field = fields.get(i);
					// non-time values are prefixed with their field index
					if(!field.equals("TIME")){
						newLine.append(i+"-");
					}
					newLine.append(event.get(field) + ",");
				}
				// The position of TIME in the fields list tells the encoder which comma-separated
				// column holds the timestamp.
				if(fields.contains("TIME")){
					LOGGER.log(Level.FINE, "Encoding Time field of data in Markov Chain Model");
					data.add(TimeEncoder.encodeMarkovSequence(newLine.toString(), config.getTimestampPattern(), config.getZoneId(), fields.indexOf("TIME"), 60, holidays));
				}
				else{
					data.add(newLine.toString());
				}
			}
			// fields.size() is passed as the number of values in each line.
			MarkovParameters markovParameters = new MarkovParameters(markovThresholdType, fields.size(), 0.0, redisParams);
			MarkovChain markovChain = new MarkovChain(markovParameters);
			if(modelId == null){
				LOGGER.log(Level.FINE, "Training Markov Chain Model");
				modelId = markovChain.createModel(data, null, ",", modelDirectoryPath);
			}
			else{
				LOGGER.log(Level.FINE, "Updating Markov Chain Model {0}", modelId);
				markovChain.updateModel(data, null, ",", modelDirectoryPath, modelId, true);
			}
		}
		else if(algorithm == Model.MLAlgorithm.EMA){
			// Each event contributes a count of one at its timestamp, for the EMA detector to
			// aggregate.
			for(Event event : events){	data.add(event.get("TIME") + "," + "1");	}
			int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
			EMAParameters parameters = new EMAParameters();
			parameters.setAggregationInterval(aggregationInterval).setNoOfPoints(4).setZoneId(config.getZoneId()).setTimestampPattern(config.getTimestampPattern()).setRedisParams(redisParams);
			EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
			if (modelId == null) {
				LOGGER.log(Level.FINE, "Training EMA Model");
				modelId = ema.createModel(data, ",", modelDirectoryPath);
			} else {
				LOGGER.log(Level.FINE, "Updating EMA Model {0}", modelId);
				ema.updateModel(data, ",", modelDirectoryPath, modelId);
			}
		}
		// If algorithm matches none of the three branches, nothing is trained, and the incoming
		// id, possibly null, is returned.
		return modelId;
	}
}
