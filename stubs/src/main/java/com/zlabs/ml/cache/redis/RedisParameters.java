// Stand-in for the maker's ZLabs ML library (RedisParameters): no registry serves it.
package com.zlabs.ml.cache.redis;

/** Per-model Redis settings (enabled, database, password) plus the process-wide pool settings. */
public class RedisParameters {

    private static String redisHost = "127.0.0.1";
    private static int redisPort = 6379;
    private static int redisMaxActiveCon = 8;
    private static int redisMaxIdleCon = 8;
    private static int redisMinIdleCon = 0;

    private final boolean enable;
    private final int database;
    private final String password;

    public RedisParameters(boolean enable, int database, String password) {
        this.enable = enable;
        this.database = database;
        this.password = password;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getDatabase() {
        return database;
    }

    public String getPassword() {
        return password;
    }

    public static String getRedisHost() {
        return redisHost;
    }

    public static void setRedisHost(String host) {
        redisHost = (host == null || host.trim().isEmpty()) ? "127.0.0.1" : host.trim();
    }

    public static int getRedisPort() {
        return redisPort;
    }

    public static void setRedisPort(int port) {
        redisPort = port > 0 ? port : 6379;
    }

    public static int getRedisMaxActiveCon() {
        return redisMaxActiveCon;
    }

    public static void setRedisMaxActiveCon(int n) {
        redisMaxActiveCon = n;
    }

    public static int getRedisMaxIdleCon() {
        return redisMaxIdleCon;
    }

    public static void setRedisMaxIdleCon(int n) {
        redisMaxIdleCon = n;
    }

    public static int getRedisMinIdleCon() {
        return redisMinIdleCon;
    }

    public static void setRedisMinIdleCon(int n) {
        redisMinIdleCon = n;
    }
}
