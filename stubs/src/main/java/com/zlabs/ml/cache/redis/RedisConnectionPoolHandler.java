// Stand-in for the maker's ZLabs ML library (RedisConnectionPoolHandler): no registry serves it.
package com.zlabs.ml.cache.redis;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisDataException;

/** Process-wide Jedis pool; connections are handed out already authenticated and switched to the asked database. */
public class RedisConnectionPoolHandler {

    private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
    private static JedisPool pool;

    public static synchronized void init(String host, int port, int maxActive, int maxIdle, int minIdle) {
        closePool();
        JedisPoolConfig config = new JedisPoolConfig();
        if (maxActive > 0) {
            config.setMaxTotal(maxActive);
        }
        if (maxIdle > 0) {
            config.setMaxIdle(maxIdle);
        }
        config.setMinIdle(Math.max(0, Math.min(minIdle, config.getMaxIdle())));
        config.setTestOnBorrow(true);
        pool = new JedisPool(config, host == null ? "127.0.0.1" : host, port > 0 ? port : 6379, 5000);
        try (Jedis jedis = pool.getResource()) {
            jedis.ping();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Redis at {0}:{1} is not answering yet: {2}", new Object[] {host, port, e.getMessage()});
        }
    }

    public static synchronized void closePool() {
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    public static boolean isInitialised() {
        return pool != null && !pool.isClosed();
    }

    /** A pooled connection on the given database; the caller closes it (returns it to the pool). */
    public static Jedis getConnection(int database, String password) {
        JedisPool current = pool;
        if (current == null || current.isClosed()) {
            throw new IllegalStateException("Redis connection pool is not initialised");
        }
        Jedis jedis = current.getResource();
        try {
            if (password != null && !password.isEmpty()) {
                try {
                    jedis.auth(password);
                } catch (JedisDataException e) {
                    String msg = String.valueOf(e.getMessage());
                    if (!msg.contains("without any password") && !msg.contains("no password")) {
                        throw e;
                    }
                }
            }
            jedis.select(database);
            return jedis;
        } catch (RuntimeException e) {
            jedis.close();
            throw e;
        }
    }
}
