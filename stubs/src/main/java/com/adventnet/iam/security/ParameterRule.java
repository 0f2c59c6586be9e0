// Stand-in for the maker's web security filter (ParameterRule): no registry serves it.
package com.adventnet.iam.security;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * What a request parameter may carry: {@code new ParameterRule(name, regex, minOccurrences, maxOccurrences,
 * minLength, maxLength, type, defaultValue)}. A null regex allows any text, a negative maximum means no limit;
 * the type is String, int, long, double, boolean, JSONObject or JSONArray (others are taken as String); the default
 * is what {@link SecurityRequestWrapper#getParameter} answers for an absent parameter (an empty one means none).
 */
public class ParameterRule {
    private final String name;
    private final Pattern pattern;
    private final int minOccurrences;
    private final int maxOccurrences;
    private final int minLength;
    private final int maxLength;
    private final String type;
    private final String defaultValue;

    public ParameterRule(String name, String regex, int minOccurrences, int maxOccurrences, int minLength,
            int maxLength, String type, String defaultValue) {
        this.name = name;
        this.pattern = regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
        this.minOccurrences = minOccurrences;
        this.maxOccurrences = maxOccurrences;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.type = type == null ? "String" : type;
        this.defaultValue = defaultValue;
    }

    /**
     * A static rule from the filter's {@code param-rules} setting: {@code type,minOcc,maxOcc,minLen,maxLen[,regex]}
     * (the regex last, so it may hold commas).
     */
    static ParameterRule parse(String name, String spec) {
        String[] f = spec.split(",", 6);
        if (f.length < 5) {
            throw new IllegalArgumentException("Parameter rule of " + name + " needs type,minOcc,maxOcc,minLen,maxLen: " + spec);
        }
        return new ParameterRule(name, f.length == 6 ? f[5] : null, Integer.parseInt(f[1].trim()),
                Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), f[0].trim(), "");
    }

    public String getParamName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue == null || defaultValue.isEmpty() ? null : defaultValue;
    }

    /** Null when the values (null for an absent parameter) obey the rule, else why not. */
    public String validate(String[] values) {
        int n = values == null ? 0 : values.length;
        if (n < minOccurrences) {
            return "parameter " + name + " must occur at least " + minOccurrences + " time(s)";
        }
        if (maxOccurrences >= 0 && n > maxOccurrences) {
            return "parameter " + name + " may occur at most " + maxOccurrences + " time(s)";
        }
        for (int i = 0; i < n; i++) {
            String v = values[i] == null ? "" : values[i];
            if (v.length() < minLength || (maxLength >= 0 && v.length() > maxLength)) {
                return "parameter " + name + " must have " + minLength + ".." + (maxLength < 0 ? "" : maxLength) + " characters";
            }
            if (pattern != null && !pattern.matcher(v).matches()) {
                return "parameter " + name + " does not match its pattern";
            }
            if (!v.isEmpty() && !ofType(v)) {
                return "parameter " + name + " is not of type " + type;
            }
        }
        return null;
    }

    private boolean ofType(String v) {
        try {
            switch (type.toLowerCase()) {
                case "int": case "integer": Integer.parseInt(v.trim()); return true;
                case "long": Long.parseLong(v.trim()); return true;
                case "double": case "float": Double.parseDouble(v.trim()); return true;
                case "boolean": return v.trim().equalsIgnoreCase("true") || v.trim().equalsIgnoreCase("false");
                case "jsonobject": new JSONObject(v); return true;
                case "jsonarray": new JSONArray(v); return true;
                default: return true;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }
}
