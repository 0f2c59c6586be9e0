/*
 * Holds Redis setting names with paired values: a 512mb memory cap under the allkeys-lfu eviction
 * policy, the requirepass directive, property keys for port and password, and a port range as one
 * string.
 */
package com.zoho.za.ueba.common.constants;

public class RedisConstants {

    public static final String MAX_MEMORY = "maxmemory";
    public static final String MAX_MEMORY_VAL = "512mb";
    public static final String MAX_MEMORY_POLICY_VAL = "allkeys-lfu";
    public static final String MAX_MEMORY_POLICY = "maxmemory-policy";
    public static final String REDIS_PORT = "redis.port";
    public static final String REDIS_PASSWORD = "redis.password";
    public static final String REQUIRE_PASS = "requirepass";
    public static final String REQUIRE_PASS_VAL = "<REDIS_PASSWORD>";
    public static final String REDIS_PORT_RANGE = "8179-8189";

}
