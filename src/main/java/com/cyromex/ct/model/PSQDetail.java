/*
 * Holds one answer option of a question read from JSON, with title taken from the optionTitle key.
 * Question fills result; type, typeName and name stay null here.
 */
package com.cyromex.ct.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷答案详情
 */
public class PSQDetail extends BaseModel {
	public String optionId;
	public String title;
	public String value;
	public String result;
	public String type;
	public String typeName;
	public String name;
	
	public PSQDetail(JSONObject attributes) {
		try {
			optionId = getAttribute(attributes, "optionId");
			title = getAttribute(attributes, "optionTitle");
			value = getAttribute(attributes, "value");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
