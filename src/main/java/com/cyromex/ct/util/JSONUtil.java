/*
 * Reads a string, nested object or array from a JSONObject by key without throwing: a missing or
 * mistyped value gives an empty string for strings, or null for objects and arrays.
 */
package com.cyromex.ct.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	public static String stringForKey(JSONObject object, String key) {
		String ret = "";
		try {
			ret = object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static JSONObject objectForKey(JSONObject object, String key) {
		JSONObject obj = null;
		try {
			obj = object.getJSONObject(key);
		} catch (JSONException e) {
		}
		return obj;
	}
	
	public static JSONArray arrayForKey(JSONObject object, String key) {
		JSONArray array = null;
		try {
			array = object.getJSONArray(key);
		} catch (JSONException e) {
		}
		return array;
	}
}
