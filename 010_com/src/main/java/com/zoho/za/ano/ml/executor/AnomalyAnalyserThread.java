/*
 * Scores one event from a model's event against that model's anomaly detector and returns a Score,
 * or null when nothing is flagged. call() reads the algorithm, encoding scheme and priority from
 * the model, builds Redis parameters from the properties, then takes one of three branches. The
 * RPCA branch turns the timestamp into a number using per-model Stats kept in Redis or on disk,
 * and decides from a static access table whether to run the detector. It then turns any anomaly
 * into a relative-error score, with fallbacks for rarely active weekends and days. The Markov
 * chain branch scores the joined field values as a sequence, and the EMA branch copies up to three
 * period results; the static redisUp flag and access table are shared by every instance.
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
import com.zlabs.ml.sequencemining.markovchain.QueryResult;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Model.EncodingScheme;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ano.ml.model.Stats;

import java.io.File;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.stat.StatUtils;

/***
 *  Executor Thread that runs the MLAlgorithm as specified in the Model.
 */
public class AnomalyAnalyserThread implements Callable<Score> {

	private Model model;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	/**
	 * Read by every call() to choose between Redis and the on-disk copies of models and Stats; it
	 * changes only through setRedisUp.
	 */
	private static boolean redisUp;
	/**
	 * Maps a model id to the last event timestamp that ran RPCA under the TIME scheme; it is
	 * trimmed once it holds 500 entries.
	 */
	private static ConcurrentHashMap<String, String> modelAccessTable = new ConcurrentHashMap<String, String>(510);

	
	private static final Logger LOGGER = Logger.getLogger(AnomalyAnalyserThread.class.getName());

	/***
	 * Get if Redis is Up
	 * @return true if Redis is up
	 */
	public static boolean isRedisUp() {
		return redisUp;
	}

	/***
	 * Set if Redis is Up
	 * @param redisUp whether Redis is up
	 */
	public static void setRedisUp(boolean redisUp) {
		AnomalyAnalyserThread.redisUp = redisUp;
	}


	/**
	 * @return the model
	 */
	public Model getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(Model model) {
		this.model = model;
	}

	/**
	 * @return the config
	 */
	public AnomalyAnalyzerConfig getConfig() {
		return config;
	}

	/**
	 * @param config the config to set
	 */
	public void setConfig(AnomalyAnalyzerConfig config) {
		this.config = config;
	}

	
	/**
	 * @return the mlProperties
	 */
	public Properties getMlProperties() {
		return mlProperties;
	}

	/**
	 * @param mlProperties the mlProperties to set
	 */
	public void setMlProperties(Properties mlProperties) {
		this.mlProperties = mlProperties;
	}

	/**
	 * Rejects any null argument with a plain Exception, so call() can use all three fields without
	 * null checks.
	 */
	public AnomalyAnalyserThread(Model model, AnomalyAnalyzerConfig config, Properties mlProperties) throws Exception {
		if (model == null || config == null || mlProperties == null) {
			throw new Exception("Parameters cannot be null!");
		}

		this.model = model;
		this.config = config;
		this.mlProperties = mlProperties;
	}

	@Override
	public Score call() throws Exception {
		Score score = null;
		
		Model.MLAlgorithm algorithm = model.getAlgorithm();
		Model.Priority priority = model.getPriority();
		EncodingScheme scheme = model.getScheme();
		
		
		Event event = model.getEvent();
		String modelId = model.getModelId();
		List<String> fields = model.getFieldList();
		String modelDirectoryPath = config.getModelStorePath();
		
		// A missing ENABLE_REDIS reads as false, but a missing or non-numeric REDIS_DATABASE makes
		// parseInt throw before any model runs.
		boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String password = config.getRedisPassword();

		RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);

		String data = null;
		// WEEKENDS is a comma-separated list of DayOfWeek names such as "SATURDAY,SUNDAY"; valueOf
		// throws on any other spelling or on spaces. When the key is absent, holidays stays null,
		// which selects the non-weekend paths below.
		Object weekend = mlProperties.get("WEEKENDS");
		List<DayOfWeek> holidays = null;
		if (weekend != null) {
			holidays = new ArrayList<>();
			String[] hols = weekend.toString().split(",");
			for (int i = 0; i < hols.length; i++) {
				holidays.add(DayOfWeek.valueOf(hols[i]));
			}
		}
		int interval = 0;

		if (algorithm == Model.MLAlgorithm.RPCA) {

			Double rpcaData = null;
			boolean isWeekend = false, doRPCA = false, checkLastValue = false, incrementLastValue = false;
			Stats stats = null;
			int weekendIndex = -1;
			if (scheme == EncodingScheme.TIME) {
				data = event.get("TIME"); 
				interval = TimeEncoder.getInterval(priority, mlProperties);
				String modelTag = "weekendstats.ser";
				String countObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
				boolean keyNotFound = false;
				// Redis is tried first; a null result or any exception sets keyNotFound so the
				// Stats are read from disk instead.
				if (enableRedis && redisUp) {					
					try {						
						stats = (Stats) RedisCache.getModel(modelId, modelTag, redisDatabase, password);
						if (stats == null) {
							LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] {modelId, modelTag });
							keyNotFound = true;
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] {modelId, modelTag });
						keyNotFound = true;
					}					
				}
				boolean olderStatsModel = false;
				// If the disk read fails, fresh Stats sized to the number of weekend days are
				// created, and olderStatsModel forces them to be written to disk below.
				if (keyNotFound || !enableRedis || !redisUp) {
					try {
						stats = (Stats) Utils.readObjectFromDisk(countObjectPath);
					} catch (Exception e) {
						if (holidays == null) {
							stats = new Stats(0);
						}
						else {
							stats = new Stats(holidays.size());
						}
						olderStatsModel = true;
					}
					// Reset so that only a failed Redis push below can ask for a disk write again.
					keyNotFound = false;
				}

				// Without weekends, the day encoding string derived from the encoded timestamp
				// becomes the value fed to RPCA.
				if (holidays == null) {

					rpcaData = TimeEncoder.encodeTimestamp(data, config.getTimestampPattern(), config.getZoneId(), interval, holidays, stats);
					String lastValue = TimeEncoder.getDayEncoding(data, config.getTimestampPattern(), config.getZoneId(), rpcaData);
					rpcaData = Double.parseDouble(lastValue);
				}
				else {

					// LAST_DAY must be a DayOfWeek name. A key containing WEEKEND carries its
					// index after the first seven characters, so "WEEKEND1" gives 1, and rpcaData
					// takes the value of the last key iterated.
					DayOfWeek lastDay = DayOfWeek.valueOf((String) mlProperties.get("LAST_DAY"));
					Map<String, Double> map = TimeEncoder.encodeTime(data, config.getTimestampPattern(),config.getZoneId(), interval, holidays, lastDay, stats);
					for (String key : map.keySet()) {
						if (key.contains("WEEKEND")) {
							weekendIndex = Integer.parseInt(key.substring(7));
							isWeekend = true;
						}						
						rpcaData = map.get(key);
					}
				}
				if (enableRedis && redisUp) {
					try {
						RedisCache.pushModel(modelId, modelTag, stats, redisDatabase, password);
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] {modelId, modelTag });	
						keyNotFound = true;
					}
				}				
				
				// Stats go to disk whenever Redis is disabled or down, the push failed, or they
				// were newly created.
				if (keyNotFound || !enableRedis || olderStatsModel || !redisUp)  {
					Utils.writeObjectIntoDisk(stats, countObjectPath);	
				}
				// RPCA runs only for the first event of a model held in the table, or when the new
				// timestamp falls in a different interval bucket than the stored one;
				// checkLastValue is set only in the first case.
				String timestamp = modelAccessTable.get(modelId);
				if (timestamp == null) {
					doRPCA = true;
					checkLastValue = true;
					// At 500 or more entries, the loop removes the first ten keys in the map's
					// iteration order and stops at the eleventh.
					if (modelAccessTable.size() >= 500) {
						int i = 0;
						for (String key : modelAccessTable.keySet()) {
							if (i < 10) {
								modelAccessTable.remove(key);
							}
							else if (i == 10) {
								break;
							}
							i++;
						}
					}
					modelAccessTable.put(modelId, data);
				}
				else {
					// Equal encodings mean the event is in the same interval as the last run, so
					// doRPCA stays false and call() returns null.
					String timestampData = TimeEncoder.getEncoding(timestamp, config.getTimestampPattern(), config.getZoneId(), interval, 0.0);
					String encodedData = TimeEncoder.getEncoding(data,config.getTimestampPattern() ,config.getZoneId(), interval, 0.0);
					if (!timestampData.equals(encodedData)) {
						doRPCA = true;
						checkLastValue = false;
						modelAccessTable.put(modelId, data);
					}
				}
			}
			else if (scheme == (EncodingScheme.TIME_PROCESS)) {
				data = event.get("TIME"); 
				rpcaData = TimeEncoder.encodeTimestamp(data, config.getTimestampPattern(), config.getZoneId(), 1, null, null);
				doRPCA = true;
				checkLastValue = false;
			}
			else {  
				LOGGER.log(Level.FINE, "Aggregating data for Model {0}", modelId);
				data = event.get("TIME"); 
				LOGGER.log(Level.FINE, "Timestamp of event = {0}", new Object[] {data});
				interval = TimeEncoder.getAggregationInterval(priority, mlProperties); 
				String encoding = TimeEncoder.getEncoding(data, config.getTimestampPattern(), config.getZoneId(), interval, 1.0); 
				LOGGER.log(Level.FINE, "Encoding of event = {0}", new Object[] {encoding});
				rpcaData = Double.parseDouble(encoding);
				doRPCA = true;
				incrementLastValue = true;
			}

			if (doRPCA) {
				RPCAParameters rpcaParams = new RPCAParameters();
				rpcaParams.setDoADFT(false).setForceDiff(false).setCheckLastValue(checkLastValue).setnRows(0)
				.setIncrementLastValue(incrementLastValue).setThreshold(0.0).setRedisParams(redisParams)
				.setWindow(Integer.parseInt(mlProperties.getProperty("RPCA_WINDOW")));

				OutlierDetector outlier = new OutlierDetector(rpcaParams);

				// TIME events that fall on a configured weekend use a separate
				// "<modelId>-weekend.csv" file under the model's directory; all others use the
				// model's default data.
				if (holidays == null || scheme != (EncodingScheme.TIME) || !isWeekend) {

					outlier.runModel(modelId, modelDirectoryPath, rpcaData, ",", redisUp);
				}
				else {
					String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
					outlier.runModel(path, rpcaData, ",", modelId, redisUp);
				}

				LOGGER.log(Level.FINE, "Performing RPCA with checkLastValue = {0}", new Object[] {checkLastValue});
				List<Integer> anomalies = outlier.getAnomalies();

				if (anomalies != null && anomalies.size() != 0) {
					Double expected = -1.0;

					// Expected is the first previous-day point above the actual value, else the
					// last point, or the second to last when the last equals actual. Example:
					// points [3,5,8] with actual 6 give 8, and with actual 8 give 5.
					if (scheme == (EncodingScheme.TIME) || scheme == (EncodingScheme.TIME_PROCESS)) {

						List<Double> previousDayPoints = outlier.getPreviousDayPoints();
						if (previousDayPoints != null) {

							for (Double point : previousDayPoints) {	
								if (point > rpcaData) {
									expected = point;
									break;
								}
							}
							if (expected == -1) {
								int previousDaySize = previousDayPoints.size();
								if (!previousDayPoints.get(previousDaySize-1).equals(rpcaData)){
									expected = previousDayPoints.get(previousDaySize-1);
								}
								else if (previousDaySize > 1) {
									expected = previousDayPoints.get(previousDaySize-2);
								}
							}
						}
					}
					// Falls back to the explanation of the first anomaly, and truncates its Actual
					// to a whole number. For TIME_EVENT, a value below expected returns null, so
					// only rises are reported.
					if (expected == -1) {
						int anomaly = anomalies.get(0);
						Map<Integer, Map<String, Double>> explanations = outlier.getExplanation();     
						Map<String, Double> explanation = explanations.get(anomaly);
						expected = explanation.get("Expected");
						rpcaData = new Double(explanation.get("Actual").intValue());

						if (scheme == (EncodingScheme.TIME_EVENT) && expected > rpcaData) {

							return null;
						}
					}

					// Replacing zero avoids division by zero. The score is the relative error
					// capped at 1: expected 10 and actual 13 give 0.3, which is flagged, while
					// actual 10.5 gives 0.05, which is not.
					if (expected == 0.0) {
						expected = 0.00000001;
					}
					double anomalyScore = Math.abs((expected - rpcaData)/(double) expected);
					if (anomalyScore > 1) {
						anomalyScore = 1;
					}

					if (anomalyScore > 0.099) {

						LOGGER.log(Level.FINE, "RPCA anomaly detected in Model {0} : Expected = {1}, Actual = {2}", new Object[] {modelId, expected, rpcaData});
						score = new Score(model);
						score.setExpectedValue(expected.intValue());
						score.setInterval(interval);
						score.setActualValue(rpcaData.intValue());
						score.setScore(anomalyScore);
					}
				}
				else if (isWeekend) {
					List<Integer> weekendCount = stats.getWeekendCount().get(weekendIndex);
					double sum = 0.0;
					for (int i = 0; i < weekendCount.size() - 1; i++) {
						if (weekendCount.get(i) > 0) {
							sum += 1.0;
						}
					}

					if (sum/(double)(weekendCount.size() - 1) <= 0.25) {
						score = new Score(model);
						score.setExpectedValue(-1.0);
						score.setInterval(interval);
						score.setActualValue(rpcaData.intValue());
						double anomalyScore = 1.0;
						score.setScore(anomalyScore);
					}
				}

				// For TIME, when more than two dailyCount entries exist, counts at the current day
				// index are averaged across entries; an average of 0.25 or less is flagged with
				// expected -2.0.
				if (score == null && scheme == (EncodingScheme.TIME)) {

					Map<Integer, int[]> dailyCount = stats.getDailyCount();
					int index = stats.getDayIndex();
					double sum = 0.0;
					if (dailyCount.size() > 2) {
						for (Integer month : dailyCount.keySet()) {
							sum += dailyCount.get(month)[index];
						}
						if (sum/(double)dailyCount.size() <= 0.25){
							score = new Score(model);
							score.setExpectedValue(-2.0);
							score.setInterval(interval);
							score.setActualValue(rpcaData.intValue());
							double anomalyScore = 1.0;
							score.setScore(anomalyScore);							
						}
					}

				}
				// Only TIME_EVENT scores carry the mean of the detector's data.
				if (score != null && scheme == (EncodingScheme.TIME_EVENT)) {

					score.setAverage(StatUtils.mean(outlier.getData()));
				}
			}
		}

		else if (algorithm == Model.MLAlgorithm.MARKOV_CHAIN) {	

			// Each field becomes a token in a comma-terminated line. Non-TIME fields are prefixed
			// with their position, so value "x" in field 1 becomes "1-x", and nextWordData keeps
			// every token but the last.
			StringBuffer newLine = new StringBuffer("");
			List<String> nextWordData = new ArrayList<>();
			String word = null;
			for (int i = 0; i < fields.size(); i++) {

				String field = fields.get(i);
				if (!field.equals("TIME")) {	
					word = i + "-" + event.get(field);
				}
				else {
					word = event.get(field);
				}
				newLine.append(word + ",");
				if (i != fields.size() - 1) {
					nextWordData.add(word);
				}
			}

			// The TIME token at its field position is encoded with 60 and the weekend days before
			// the line is scored.
			if (fields.contains("TIME")) {

				LOGGER.log(Level.FINE, "Encoding Time field of data in Markov Chain Model {0}", new Object[] {modelId});
				data = TimeEncoder.encodeMarkovSequence(newLine.toString(), 
						config.getTimestampPattern(), config.getZoneId(), fields.indexOf("TIME"), 60, holidays);
			}
			else {
				data = newLine.toString();
			}
			List<String> dataList = new ArrayList<>();
			dataList.add(data);
			MarkovParameters markovParameters = new MarkovParameters(redisParams);
			MarkovChain markovChain = new MarkovChain(markovParameters);

			QueryResult queryResult = null;
			// The seventh argument is true only when Redis is down.
			if (redisUp) {
				queryResult = markovChain.runModel(modelId, modelDirectoryPath, dataList, 
						null, ",", MarkovParameters.QueryResultType.DEFAULT, false, redisUp);
			}	
			else {
				queryResult = markovChain.runModel(modelId, modelDirectoryPath, dataList, 
						null, ",", MarkovParameters.QueryResultType.DEFAULT, true, redisUp);
			}
			double threshold = queryResult.getThreshold();
			LOGGER.log(Level.FINE, "Markov chain threshold = {0}, for modelID = {1}",
					new Object[] {threshold, modelId});
			Map<String, Double> sequenceProbability = queryResult.getSequenceProbability();
			Double probability = sequenceProbability.get(dataList.get(0));
			// Example: a probability of -2 below the threshold gives a score of 1 - e^-2, about
			// 0.865.
			if (probability < threshold ) {
				score = new Score(model);
				score.setScore(1 - Math.exp(probability));
				// Queries the next possible tokens after the prefix, then strips everything up to
				// the first '-', so "2-login" becomes "login"; tokens without '-' are kept.
				QueryResult nextWordQueryResult = markovChain.runModel(modelId, modelDirectoryPath, nextWordData, 
						null, ",", MarkovParameters.QueryResultType.NEXT_POSSIBLE_SEQUENCE, false, false);

				Map<String, List<String>> nextSequenceMap = nextWordQueryResult.getNextPossibleSequence();
				for (String key : nextSequenceMap.keySet()) {
					List<String> list = new ArrayList<>();
					List<String> value = nextSequenceMap.get(key);
					for (int i = 0; i < value.size(); i++) {						
						String val = value.get(i);
						int index = val.indexOf("-");
						if (index == -1) {
							list.add(val);
						}
						else {
							list.add(val.substring(index+1, val.length()));
						}
					}
					nextSequenceMap.put(key, list);
				}

				score.setTopNEvents(nextSequenceMap);
			}
			// The chain learns this event only while Redis is up.
			if (redisUp) {
				markovChain.updateModel(dataList, null, ",", modelDirectoryPath, modelId, false);
			}
		}

		else if (algorithm == Model.MLAlgorithm.EMA) {
			// Each event is fed to EMA as its timestamp with a count of 1.
			data = event.get("TIME") + ",1";

			EMAParameters parameters = new EMAParameters();
			
			parameters.setAggregationInterval(TimeEncoder.getAggregationInterval(priority, mlProperties))
				.setZoneId(config.getZoneId())
				.setTimestampPattern(config.getTimestampPattern())
				.setNoOfPoints(4)
				.setRedisParams(redisParams);
			EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
			Map<Integer, Map<String, String>> anomaly = ema.runModel(data, ",", modelDirectoryPath, modelId, redisUp);
			if (anomaly != null) {
				score = new Score(model);
				List<Score> emaAnomaly = new ArrayList<>(3);
				// Results are looked up under keys 1 to 3, and absent keys are skipped; the outer
				// Score holds only this list.
				for (int i = 0; i < 3; i++) {
					Map<String, String> anomalyScores = anomaly.get(i + 1);
					if (anomalyScores != null) {
						Score emaScore = new Score(model);
						emaScore.setExpectedValue(Double.parseDouble(anomalyScores.get("THRESHOLD")));
						emaScore.setActualValue(Double.parseDouble(anomalyScores.get("ACTUAL")));
						emaScore.setScore(Double.parseDouble(anomalyScores.get("SCORE")));
						emaScore.setPeriod(EMAParameters.Period.valueOf(anomalyScores.get("PERIODTYPE")));
						emaAnomaly.add(emaScore);
					}
				}
				score.setEmaAnomaly(emaAnomaly);
			}
		}
		return score;
	}
}
