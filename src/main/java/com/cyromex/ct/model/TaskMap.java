/*
 * Survey location read from JSON, holding coordinates parsed to doubles and the list of Task
 * entries found at that point.
 */
package com.cyromex.ct.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调查点模型
 */
public class TaskMap extends BaseModel {
	
	public String title;
	public String address;
	public String num;	//该地点包含多个任务
	public double lantitude;
	public double longitude;
	public ArrayList<Task> details;

	public TaskMap(JSONObject attributes) {
		try {
			title = getAttribute(attributes, "name");
			address = getAttribute(attributes, "location");
			// Both coordinates must be numeric strings: Double.valueOf throws
			// NumberFormatException on an empty or bad value, and the JSONException catch does not
			// cover it.
			lantitude = Double.valueOf(getAttribute(attributes, "lantitude"));
			longitude = Double.valueOf(getAttribute(attributes, "longitude"));
			num = getAttribute(attributes, "num");
			
			details = new ArrayList<Task>();
			// details is required; when it is absent the catch leaves the list empty.
			JSONArray datas = attributes.getJSONArray("details");
			for (int i = 0; i < datas.length(); i++) {
				details.add(new Task(datas.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
