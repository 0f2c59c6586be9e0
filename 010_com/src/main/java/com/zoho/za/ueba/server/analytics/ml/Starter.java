/*
 * Builds an AnomalyAnalyzerConfig from the ml directory under server.home, the CPU count, the
 * product zone and the Redis port. It then hands the config to AnomalyAnalyser.init and logs the
 * result.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.redis.RedisUtil;

import java.io.File;

/**
 * Configures the anomaly analyser (ML module) once Redis is up: its threads, model store, properties and Redis port.
 */
public class Starter {

    /**
     * Resolved once, when the class loads. If server.home is unset, string concatenation turns the
     * null into the text null at the start of the path.
     */
    private static final String ML_HOME = System.getProperty("server.home") + File.separator + "ml";

    public void configureMLModule() {
        try {
            File modelStore = new File(ML_HOME, "models");
            // mkdirs runs only when the directory is missing. If it fails, the failure is only
            // logged and configuration goes on with the same path.
            if (!modelStore.exists() && !modelStore.mkdirs()) {
                LogWriter.ML.warning("Unable to create the model store " + modelStore);
            }
            AnomalyAnalyzerConfig config = new AnomalyAnalyzerConfig();
            // Gives at least two threads even on a single-core machine; with eight processors this
            // yields eight.
            config.setMaxAllowedThreads(Math.max(2, Runtime.getRuntime().availableProcessors()));
            config.setModelStorePath(modelStore.getCanonicalPath());
            config.setPropertiesFilePath(ML_HOME + File.separator + "conf" + File.separator + "ml.properties");
            config.setZoneId(UebaConstants.PRODUCT_ZONE_ID);
            config.setRedisPort(RedisUtil.getRedisPort());
            // The boolean result is only logged here and is not passed back to the caller.
            boolean initialised = AnomalyAnalyser.init(config);
            LogWriter.ML.info("ML module configured: " + initialised + ", model store: " + config.getModelStorePath());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
