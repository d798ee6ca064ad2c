/*
 * Saved user place read from JSON, with absent keys read as empty strings. toJSON writes back the
 * same four keys, so its output parses back to the same field values, and UserInfo serializes its
 * places list through it.
 */
package com.cyromex.ct.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPlace extends BaseModel {
	public String title;
	public String subTitle;
	public String longitude;
	public String latitude;

	public UserPlace(JSONObject attributes) {
		try {
			title = getAttribute(attributes, "title");
			subTitle = getAttribute(attributes, "subTitle");
			longitude = getAttribute(attributes, "longitude");
			latitude = getAttribute(attributes, "latitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject toJSON() {
		JSONObject attributes = new JSONObject();

		try {
			attributes.put("title", title);
			attributes.put("subTitle", subTitle);
			attributes.put("longitude", longitude);
			attributes.put("latitude", latitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return attributes;
	}
}
