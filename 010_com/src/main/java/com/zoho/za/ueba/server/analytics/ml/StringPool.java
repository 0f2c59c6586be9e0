package com.zoho.za.ueba.server.analytics.ml;

import java.util.HashMap;
import java.util.Map;

/**
 * Interns strings to small integer ids: the same string always gets the same id within one pool.
 */
public class StringPool {

    private final Map<String, Integer> pool = new HashMap<>();

    public Integer get(String value) {
        return pool.computeIfAbsent(value, key -> pool.size());
    }
}
