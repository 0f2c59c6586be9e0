// Stand-in for the maker's ZLabs ML library (RedisCache): no registry serves it.
package com.zlabs.ml.cache.redis;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zlabs.ml.utils.Utils;

import redis.clients.jedis.Jedis;

/**
 * Models mirrored in Redis under the key "modelId#tag" as Java-serialised bytes. On disk a model lives in
 * dir/modelId/ as modelId + tag when the tag starts with '.' or '-' (".csv", "-weekend.csv"), else as the tag itself
 * ("EMAModel.ser", "markovModel.ser", "weekendstats.ser"). Text models (the CSV series) are held as a String.
 */
public class RedisCache {

    private static final Logger LOGGER = Logger.getLogger(RedisCache.class.getName());

    private static byte[] key(String modelId, String tag) {
        return (modelId + "#" + tag).getBytes(StandardCharsets.UTF_8);
    }

    public static void pushModel(String modelId, String tag, Serializable model, int database, String password) throws IOException {
        byte[] value = Utils.serialize(model);
        try (Jedis jedis = RedisConnectionPoolHandler.getConnection(database, password)) {
            jedis.set(key(modelId, tag), value);
        }
    }

    public static Object getModel(String modelId, String tag, int database, String password) throws IOException, ClassNotFoundException {
        byte[] value;
        try (Jedis jedis = RedisConnectionPoolHandler.getConnection(database, password)) {
            value = jedis.get(key(modelId, tag));
        }
        return value == null ? null : Utils.deserialize(value);
    }

    /** Writes the Redis copy of each (modelId, tag) to its file under modelDirectory; keys not in Redis are skipped. */
    public static void writeModelFiles(String[] modelIds, String[] tags, String modelDirectory, int database, String password) throws IOException, ClassNotFoundException {
        if (modelIds == null || tags == null) {
            return;
        }
        for (int i = 0; i < modelIds.length && i < tags.length; i++) {
            Object model = getModel(modelIds[i], tags[i], database, password);
            if (model != null) {
                writeFile(modelPath(modelDirectory, modelIds[i], tags[i]), model);
            }
        }
    }

    public static String modelPath(String modelDirectory, String modelId, String tag) {
        String name = (tag.startsWith(".") || tag.startsWith("-")) ? modelId + tag : tag;
        return modelDirectory + File.separator + modelId + File.separator + name;
    }

    private static boolean redisUsable(RedisParameters params, boolean redisUp) {
        return params != null && params.isEnable() && redisUp && RedisConnectionPoolHandler.isInitialised();
    }

    /** Reads a model: from Redis when enabled and up (falling back to the file when the key is missing or Redis fails). */
    public static Object loadModel(String modelId, String tag, String path, RedisParameters params, boolean redisUp) throws IOException, ClassNotFoundException {
        if (redisUsable(params, redisUp)) {
            try {
                Object model = getModel(modelId, tag, params.getDatabase(), params.getPassword());
                if (model != null) {
                    return model;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} could not be read from Redis: {2}", new Object[] {modelId, tag, e.getMessage()});
            }
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        if (tag.endsWith(".ser")) {
            return Utils.readObjectFromDisk(path);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Stores a model in Redis when enabled and up; on disk too when toDisk, or when Redis is not used or fails. */
    public static void saveModel(String modelId, String tag, String path, Serializable model, RedisParameters params, boolean redisUp, boolean toDisk) throws IOException {
        boolean pushed = false;
        if (redisUsable(params, redisUp)) {
            try {
                pushModel(modelId, tag, model, params.getDatabase(), params.getPassword());
                pushed = true;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} could not be written to Redis: {2}", new Object[] {modelId, tag, e.getMessage()});
            }
        }
        if (toDisk || !pushed) {
            writeFile(path, model);
        }
    }

    private static void writeFile(String path, Object model) throws IOException {
        if (model instanceof String) {
            File file = new File(path);
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), ((String) model).getBytes(StandardCharsets.UTF_8));
        } else {
            Utils.writeObjectIntoDisk(model, path);
        }
    }
}
