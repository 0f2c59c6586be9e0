package com.zoho.za.ueba.server.util;

import java.util.Map;

/**
 * Formats a message whose placeholders are named: every {key} whose key is in the map is replaced by its value.
 * Placeholders of other keys stay as they are, so a message can be formatted in several passes
 * (first the event values, later the resource bundle texts); replaced values are not formatted again.
 */
public class MapFormat {

    private MapFormat() {
    }

    public static String format(String pattern, Map<String, ?> values) {
        if (pattern == null || values == null || values.isEmpty()) {
            return pattern;
        }
        StringBuilder result = new StringBuilder(pattern.length());
        int from = 0;
        int open;
        while ((open = pattern.indexOf('{', from)) != -1) {
            int close = pattern.indexOf('}', open + 1);
            if (close == -1) {
                break;
            }
            String key = pattern.substring(open + 1, close);
            if (values.containsKey(key)) {
                result.append(pattern, from, open).append(values.get(key));
                from = close + 1;
            } else {
                result.append(pattern, from, open + 1);
                from = open + 1;
            }
        }
        return result.append(pattern, from, pattern.length()).toString();
    }
}
