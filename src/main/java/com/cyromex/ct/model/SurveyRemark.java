/*
 * One remark on a survey point together with its update time, read from JSON; Task builds its list
 * of these from the remarks array.
 */
package com.cyromex.ct.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调查点终端历史信息
 */
public class SurveyRemark extends BaseModel implements Serializable {

	private static final long serialVersionUID = 2L;

	public String remark;
	public String updateTime;
	
	public SurveyRemark(JSONObject attributes)
	{
		try {
			remark = getAttribute(attributes, "remark");	
			updateTime = getAttribute(attributes, "updateTime");
		}  catch (JSONException e) {
				e.printStackTrace();
		}
	}
}
