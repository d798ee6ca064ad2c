/*
 * Builds a survey question from JSON together with its answer options and photo paths. Each
 * option's result starts as its stored value, or as a type-based default when that value is empty.
 * id and buttonId are not read from JSON.
 */
package com.cyromex.ct.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调查访问问题对象类
 */
public class Question extends BaseModel {
	public String taskId;			
	public String questionId;		
	public String title;			   // 问题名称：如：香辣鸡翅店内价格:?元	
	public String type;   		       // 问题类型
	public String surveyId;			   // 调研编号
	public String typeName;
	public String takePhotos; 	       // 问题关联照片个数
	public String rows;
	public ArrayList<PSQDetail> options; // 问题答项集
	public ArrayList<PSQPhoto> photos ;	// 关联图片集合
	
	public int id;
	public int buttonId;
	
	public Question(JSONObject attributes)
	{
		try {
			taskId = getAttribute(attributes, "taskId");
			questionId = getAttribute(attributes, "questionId");
			title = getAttribute(attributes, "title");
			type = getAttribute(attributes, "type");
			surveyId = getAttribute(attributes, "surveyId");
			takePhotos = getAttribute(attributes, "takePhotos");		
			rows = getAttribute(attributes, "blankRows");
					
			options = new ArrayList<PSQDetail>();
			// options is required: getJSONArray throws when the key is absent, the catch ends
			// parsing, options stays empty and photos stays null.
			JSONArray datas = attributes.getJSONArray("options");
			for (int i = 0; i < datas.length(); i++) {
				PSQDetail psq = new PSQDetail(datas.getJSONObject(i));
				// 已有答案时沿用，否则按问题类型给默认值
				if( psq.value.length() > 0 ) {
					psq.result = psq.value;
				} else {
					// Question type "6" defaults to empty text; every other type defaults to "0".
					if(type.equals("6"))
						psq.result = "";
					else
						psq.result = "0";
				}
				options.add(psq);
			}
					
			photos = new ArrayList<PSQPhoto>();
			// photos is optional; each entry is a path string stored in photoPath, and the other
			// PSQPhoto fields stay null.
			if (attributes.has("photos")) {
				datas = attributes.getJSONArray("photos");
				for (int i = 0; i < datas.length(); i++) {
					PSQPhoto photo = new PSQPhoto();
					photo.photoPath = datas.getString(i);
					photos.add(photo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
