/*
 * Reads one value out of a JSON object text and returns the given default on any failure, such as
 * null or unparsable text, a missing key or a value of the wrong type. It also flattens a
 * JSONObject into a map of strings.
 */
package com.qualeno.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的json解析，返回为空或格式错误时取默认值
 */
public class JsonUtil {

	public static String getString(String json, String key, String defValue) {
		try {
			return new JSONObject(json).getString(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int getInt(String json, String key, int defValue) {
		try {
			return new JSONObject(json).getInt(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static JSONArray getJSONArray(String json, String key, JSONArray defValue) {
		try {
			return new JSONObject(json).getJSONArray(key);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static Map<String, String> parseKeyAndValueToMap(JSONObject obj) {
		Map<String, String> map = new HashMap<String, String>();
		// A null object gives an empty map; a key whose value cannot be read as a string is
		// printed and left out of the map.
		if (obj == null) {
			return map;
		}
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				map.put(key, obj.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
