/*
 * Reward-history row read from JSON, with absent keys read as empty strings; it has TaskHistory's
 * fields plus money and points. count and type are never read from JSON and stay null until a
 * caller sets them.
 */
package com.cyromex.ct.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RewardHistory  extends BaseModel implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String taskId;
	public String actiontime;
	public String actionDay;
	public String status;
	public String money;
	public String points;
	public String taskTitle;
	public String count;	// 每天任务的个数
	public String type;  // {title|item}
	
	public RewardHistory(JSONObject attributes) {
		try {
			taskId = getAttribute(attributes, "taskId");
			actiontime = getAttribute(attributes, "actiontime");
			actionDay = getAttribute(attributes, "actionDay");
			status = getAttribute(attributes, "status");
			money = getAttribute(attributes, "money");
			points = getAttribute(attributes, "points");
			taskTitle = getAttribute(attributes, "taskTitle");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
