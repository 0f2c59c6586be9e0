/*
 * Static entry point that runs anomaly-detection work on one shared fixed-size thread pool. init
 * must run first: it stores the config, builds the pool, loads key=value settings from a file and,
 * when enabled, sets up a Redis connection pool. train, update, analyze, getThreshold and
 * syncModel each wrap their request in a Callable, submit it and block on its Future, so callers
 * get a synchronous result while the pool size caps concurrency. The loaded properties and config
 * are handed to every task, and shutdown closes the Redis pool and stops the executor.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnomalyAnalyser {

    /**
     * Null until init runs, so any submitting method called earlier throws NullPointerException.
     */
    private static ExecutorService executor;

    private static AnomalyAnalyzerConfig config;

    private static Properties mlProperties;

    /**
     * Set true only once the Redis pool has been initialised in init, and copied to
     * AnomalyAnalyserThread on every analyze call.
     */
    private static boolean redisUp = false;

    private static final Logger LOGGER = Logger.getLogger(AnomalyAnalyser.class.getName());

    /**
     * Creates the store lazily so values can be set before init, but init replaces the whole
     * Properties object and drops anything set earlier.
     */
    public static void setMLProperty(String key, String value) {
        if(mlProperties == null) {
            mlProperties = new Properties();
        }
        mlProperties.setProperty(key, value);
    }

    /**
     * Returns null both when no properties exist yet and when the key is absent.
     */
    public static String getMLProperty(String key) {
        String value = null;
        if( mlProperties != null ) {
            value = mlProperties.getProperty(key);
        }
        return value;
    }

    public static boolean isRedisUp() {
        return redisUp;
    }

    public static void setRedisUp(boolean redisUp) {
        AnomalyAnalyser.redisUp = redisUp;
    }

    public static boolean init (AnomalyAnalyzerConfig config) {
        try{

            AnomalyAnalyser.config = config;
            // Tasks beyond the configured thread count wait in the pool's queue.
            executor = Executors.newFixedThreadPool(config.getMaxAllowedThreads());

            mlProperties = new Properties();
            List<String> lines = Files.readAllLines(Paths.get(config.getPropertiesFilePath()));
            for(String line : lines){
                // Only lines that split into exactly two parts are kept: "a=b=c" gives three parts
                // and "key=" gives one (split drops trailing empty strings), so both are skipped,
                // as are blank lines; keys and values are not trimmed.
                String[] splitValues = line.split("=");
                if(splitValues.length == 2 ){
                    mlProperties.setProperty(splitValues[0], splitValues[1]);
                    LOGGER.log(Level.INFO, "Setting property {0} to {1}", new Object[]{splitValues[0], splitValues[1]});
                }
            }

            // parseBoolean returns false for a missing key, so Redis stays off unless ENABLE_REDIS
            // is "true" in any letter case.
            if(Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"))){
                RedisParameters.setRedisHost((String)mlProperties.get("REDIS_HOST"));
                RedisParameters.setRedisPort(config.getRedisPort());
                // A missing or non-numeric pool size makes parseInt throw, which the catch below
                // turns into a false return.
                RedisParameters.setRedisMaxActiveCon(Integer.parseInt((String)mlProperties.get("REDIS_MAX_ACTIVE_CON")));
                RedisParameters.setRedisMaxIdleCon(Integer.parseInt((String)mlProperties.get("REDIS_MAX_IDLE_CON")));
                RedisParameters.setRedisMinIdleCon(Integer.parseInt((String)mlProperties.get("REDIS_MIN_IDLE_CON")));

                RedisConnectionPoolHandler.init(RedisParameters.getRedisHost(), RedisParameters.getRedisPort(),RedisParameters.getRedisMaxActiveCon(), RedisParameters.getRedisMaxIdleCon(),RedisParameters.getRedisMinIdleCon());
                // Set only after the pool initialises, so a failure while creating the pool leaves
                // the flag false.
                redisUp=true;
                LOGGER.log(Level.INFO, "Initialised Redis Connection Pool..");
            }
            LOGGER.log(Level.INFO, "Initialised Anomaly Analyser..");
            return true;
        }
        catch(Exception e) {
            // Stops the pool on failure, but config keeps the value stored above.
            if( executor != null ) {
                executor.shutdown();
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Training method - call when the model is first getting trained. <br>
     * @param events
     * @param fieldList
     * @param algorithm
     * @param scheme
     * @param priority
     * @param markovThresholdType
     * @return model id
     * @throws Exception
     */
    public static String train( List<Event> events, List<String> fieldList, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType markovThresholdType ) throws Exception {
        LOGGER.log(Level.FINE, "Beginning training of {0} model with scheme = {1} and Priority = {2}, at time {3}", new Object[]{algorithm, scheme, priority, System.currentTimeMillis()});
        // Passing a null model id is what separates fresh training from update, which hands the
        // same trainer class an existing id.
        Callable<String> trainer = new AnomalyTrainerThread(null, algorithm, config, mlProperties, events, fieldList, priority, scheme, markovThresholdType);
        Future<String> future = executor.submit(trainer);
        // Blocks until training finishes, and a failure inside the task surfaces here as an
        // ExecutionException.
        String modelId = future.get();
        LOGGER.log(Level.FINE, "Completed training of {0} model with scheme = {1} and Priority = {2}, at time {3}", new Object[]{algorithm, scheme, priority, System.currentTimeMillis()});
        return modelId;
    }

    /**
     * Analysing method - call to check if the newer events are anomalies or not. <br>
     * @param model
     * @return the score
     * @throws Exception
     */
    public static Score analyze( Model model ) throws Exception {
        LOGGER.log(Level.FINE, "Beginning querying of {0}, at time {1}", new Object[]{model.getModelId(), System.currentTimeMillis()});
        // Static setter, so the flag is shared by every analyser task and is refreshed before each
        // submission.
        AnomalyAnalyserThread.setRedisUp(redisUp);
        Callable<Score> analyser = new AnomalyAnalyserThread(model, config, mlProperties);
        Future<Score> future = executor.submit(analyser);
        Score score = future.get();
        LOGGER.log(Level.FINE, "Completed querying of {0}, at time {1}", new Object[]{model.getModelId(), System.currentTimeMillis()});
        return score;
    }

    /**
     * Updating method - continue to call this method to keep the model up to date. <br>
     * @param modelId
     * @param events
     * @param fieldList
     * @param algorithm
     * @param scheme
     * @param priority
     * @param markovThresholdType
     * @throws Exception
     */
    public static void update (String modelId, List<Event> events, List<String> fieldList, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType markovThresholdType) throws Exception {
        LOGGER.log(Level.FINE, "Beginning updation of {0} model with modelId = {1}, at time {2}", new Object[]{algorithm, modelId, System.currentTimeMillis()});
        Callable<String> trainer = new AnomalyTrainerThread(modelId, algorithm, config, mlProperties, events, fieldList, priority, scheme, markovThresholdType);
        Future<String> future = executor.submit(trainer);
        // The returned id is discarded, and get is called only to wait and to propagate any
        // failure.
        future.get();
        LOGGER.log(Level.FINE, "Updation of {0} model with modelId = {1} is successful, at time {2}", new Object[]{algorithm, modelId, System.currentTimeMillis()});
    }

    public static double getThreshold( String modelId, Model.Priority priority, EMAParameters.Period periodType, int period ) throws Exception {
        // Builds a CountThreshold task for the given model, priority and period, then blocks on
        // its result.
        Callable<Double> threshold = new CountThreshold( modelId, config, mlProperties, priority, periodType, period );
        Future<Double> future = executor.submit(threshold);
        return future.get();
    }

    /**
     * Errors are logged rather than thrown, so a caller cannot tell whether the sync succeeded.
     */
    public static void syncModel( String modelId, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme ) {
        try {
            Callable<Boolean> threshold = new ModelSynchroniserThread( modelId, config, scheme, algorithm, mlProperties );
            Future<Boolean> future = executor.submit(threshold);
            future.get();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while writing {0} to disk", modelId);
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
    }

    public static void shutdown () throws Exception {
        if( executor != null ) {
            LOGGER.log(Level.INFO, "Closing Redis Connection Pool");
            // Closes the Redis pool whenever init created an executor, even if Redis was never
            // enabled.
            RedisConnectionPoolHandler.closePool();
            // shutdown stops new submissions, but tasks already queued or running still finish.
            executor.shutdown();

        }
        LOGGER.log(Level.INFO, "Shutting down Anomaly Analyser");
    }
}
