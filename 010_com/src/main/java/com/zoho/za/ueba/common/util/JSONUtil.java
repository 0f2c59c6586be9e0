package com.zoho.za.ueba.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	private JSONUtil() {
	}

	/** elements of the array as they are (JSONObjects stay JSONObjects); the list is an ArrayList */
	public static List<Object> JSONArrayToList(JSONArray array) {
		List<Object> list = new ArrayList<>();
		if(array != null) {
			for(int i = 0; i < array.length(); i++) {
				list.add(array.get(i));
			}
		}
		return list;
	}

	public static JSONArray listToJSONArray(List<?> list) {
		return new JSONArray(list);
	}

	/** nested maps and collections become JSONObjects and JSONArrays */
	public static JSONObject mapToJSONObject(Map<?, ?> map) {
		return new JSONObject(map);
	}

	public static String mapToJSONString(Map<?, ?> map) {
		return mapToJSONObject(map).toString();
	}

	public static Long[] toLongArray(JSONArray array) {
		Long[] longs = new Long[array.length()];
		for(int i = 0; i < array.length(); i++) {
			longs[i] = array.getLong(i);
		}
		return longs;
	}

	/** the value of the key in every object of the array that has it, as strings */
	public static List<String> getValuesofKeyfromArray(JSONArray array, String key) {
		List<String> values = new ArrayList<>();
		for(int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if(object != null && object.has(key)) {
				values.add(String.valueOf(object.get(key)));
			}
		}
		return values;
	}

	/** deep merge: a new object with the keys of both; on a clash the value of the second wins, objects are merged */
	public static JSONObject merge(JSONObject first, JSONObject second) {
		JSONObject merged = new JSONObject(first.toString());
		for(String key : second.keySet()) {
			Object value = second.get(key);
			JSONObject existing = merged.optJSONObject(key);
			if(existing != null && value instanceof JSONObject) {
				merged.put(key, merge(existing, (JSONObject) value));
			}
			else {
				merged.put(key, value);
			}
		}
		return merged;
	}
}
