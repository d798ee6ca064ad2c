/*
 * Shared JSON read helper: returns a key's value as text, or an empty string when the key is
 * absent.
 */
package com.cyromex.ct.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {
	public String getAttribute(JSONObject attributes, String key)
			throws JSONException {
		if (attributes.has(key)) {
			return attributes.getString(key);
		} else {
			return "";
		}
	}
}
