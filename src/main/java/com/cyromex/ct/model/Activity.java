/*
 * One task-history entry read from JSON, with absent keys read as empty strings.
 * TaskHistoryActivity makes each entry an item row and builds a title row from the same JSON for
 * each day. It is Serializable so it can travel as an Intent extra.
 */
package com.cyromex.ct.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public String taskId;
	public String actiontime;
	public String userId;
	public String actionType;
	
	public String type;  // {title|item}
	public String taskTitle;
	public String activityId;
	public String actionDay;  // 任务所在日期
	public String status;
	public String money;
	public String points;
	public String count;	// 每天任务的个数
	public String terminalName;

	/**
	 * type is read from JSON, but the history list overwrites it with item or title; count is
	 * never read and is filled in as text by that list's grouping.
	 */
	public Activity(JSONObject attributes) {
		try {
			taskId = getAttribute(attributes, "taskId");
			actiontime = getAttribute(attributes, "actiontime");
			userId = getAttribute(attributes, "userId");
			actionType = getAttribute(attributes, "actionType");
			
			type = getAttribute(attributes, "type");
			taskTitle = getAttribute(attributes, "taskTitle");
			activityId = getAttribute(attributes, "activityId");
			actionDay = getAttribute(attributes, "actionDay");
			status = getAttribute(attributes, "status");
			money = getAttribute(attributes, "money");
			points = getAttribute(attributes, "points");
			terminalName = getAttribute(attributes, "terminalName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取标题与终端名称组合信息，带换行符
	 */
	public String getTitleAndTerminalName(){
		// Absent title or terminal name read as empty strings, so a row missing both gives just
		// the newline.
		return taskTitle + "\n" + terminalName;
	}
}
