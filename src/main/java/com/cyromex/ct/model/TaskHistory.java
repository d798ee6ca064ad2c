/*
 * Task-history row read from JSON with absent keys read as empty strings. count and type are not
 * read and stay null until a caller sets them, and any exception thrown while reading is caught
 * and printed.
 */
package com.cyromex.ct.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 历史任务列表实体类
 */
public class TaskHistory  extends BaseModel implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String taskId;
	public String actiontime;
	public String actionDay;
	public String status;
	public String taskTitle;
	public String count;	// 每天任务的个数
	public String type;  // {title|item}
	
	public TaskHistory(JSONObject attributes) {
		try {
			taskId = getAttribute(attributes, "taskId");
			actiontime = getAttribute(attributes, "actiontime");
			actionDay = getAttribute(attributes, "actionDay");
			status = getAttribute(attributes, "status");
			taskTitle = getAttribute(attributes, "taskTitle");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
