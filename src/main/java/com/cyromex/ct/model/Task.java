/*
 * Survey-point task read from JSON with absent keys read as empty strings, together with its list
 * of SurveyRemark entries. Several fields take their values from keys with different names. time
 * is never set. It is Serializable, so it can be passed whole between screens.
 */
package com.cyromex.ct.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调查点任务模型
 */
public class Task extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public String taskId;
	public String time;
	public String distance;
	public String title;
	public String address;
	public String name;
	public String money;
	public String points;
	
	public String lantitude;
	public String longitude;
	public String questionCount;
	public String status;
	public String photoCount;
	public String reserveUser;
	public String createTime;
	public ArrayList<SurveyRemark> surveyRemarks;
	public String surveyId;
	public String remark;
	
	public Task(JSONObject attributes) 
	{
		try {
			taskId = getAttribute(attributes, "taskId");
			distance = getAttribute(attributes, "distance");
			title = getAttribute(attributes, "title");
			// address comes from the location key.
			address = getAttribute(attributes, "location");
			name = getAttribute(attributes, "name");
			money = getAttribute(attributes, "money");
			points = getAttribute(attributes, "points");
			lantitude = getAttribute(attributes, "lantitude");
			longitude = getAttribute(attributes, "longitude");
			surveyId = getAttribute(attributes, "surveyId");
			photoCount = getAttribute(attributes, "photoCount");
			questionCount = getAttribute(attributes, "questionCount");
			remark = getAttribute(attributes, "remark");
			status = getAttribute(attributes, "status");
			// createTime comes from actionTime, and reserveUser from reserveUserId.
			createTime = getAttribute(attributes, "actionTime");
			reserveUser = getAttribute(attributes, "reserveUserId");
			surveyRemarks = new ArrayList<SurveyRemark>();			
			// remarks is required: getJSONArray throws when it is absent, and the catch ends the
			// constructor with surveyRemarks empty; every other field has been read by then.
			JSONArray datas = attributes.getJSONArray("remarks");
			for (int i = 0; i < datas.length(); i++) {
				surveyRemarks.add(new SurveyRemark(datas.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
