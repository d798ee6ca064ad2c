/*
 * User profile model with three ways to build it: blank, copied from another UserInfo, or parsed
 * from JSON. toJSON writes the same keys the JSON constructor reads, so a profile can be
 * serialized and parsed back. The blank and copy constructors start with four empty photo slots,
 * while parsed profiles hold only the photos listed in proofPhotos.
 */
package com.cyromex.ct.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseModel {
	public String phone;
	public String nickname;
	public String sex;
	public String birthday;
	public String city;
	public String userPhoto;		// 用户头像
	public String token;
	public String password;			//密码 可为空
	public String job;
	public String isVip;
	public String taobao;
	public String taobaoName;
	public ArrayList<String> photos;
	public ArrayList<UserPlace> places;
	public JSONArray rowPlaces;
	public String clientType;
	public String clientVersion;


	/**
	 * These "0" defaults are used only when the JSON has no non-empty bonus array; a bonus entry
	 * missing one of these keys sets that field to an empty string instead.
	 */
	public String totalPoint = "0";
	public String totalMoney = "0";
	public String weekPoint = "0";
	public String weekMoney = "0";


	/**
	 * Starts with four empty photo slots and no places; rowPlaces stays null.
	 */
	public UserInfo() {
		// taobaoName, token, clientType and clientVersion stay null; JSONObject.put drops a null
		// value, so toJSON leaves out taobaoName here.
		phone = "";
		nickname = "";
		sex = "";
		birthday = "";
		city = "";
		userPhoto = "";
		password = "";
		job = "";
		isVip = "";
		taobao = "";
		
		photos = new ArrayList<String>();
		initPhotos();
		places = new ArrayList<UserPlace>();
	}

	
	/**
	 * Copies the eleven profile text fields; token, clientType, clientVersion and rowPlaces stay
	 * null, the totals restart at "0", photos resets to four empty slots, and places starts empty.
	 */
	public UserInfo( UserInfo userInfo ) {
		this.phone = userInfo.phone;
		this.nickname = userInfo.nickname;
		this.sex = userInfo.sex;
		this.birthday = userInfo.birthday;
		this.city = userInfo.city;
		this.userPhoto = userInfo.userPhoto;
		this.password = userInfo.password;
		this.job = userInfo.job;
		this.isVip = userInfo.isVip;
		this.taobao = userInfo.taobao;
		this.taobaoName = userInfo.taobaoName;
		
		photos = new ArrayList<String>();
		initPhotos();
		places = new ArrayList<UserPlace>();
	}
	
	/**
	 * phone comes from username, isVip from isSpecial and userPhoto from imageUrl; password is not
	 * read and stays null.
	 */
	public UserInfo(JSONObject attributes) {
		try {
			phone = getAttribute(attributes, "username");
			nickname = getAttribute(attributes, "nickname");
			sex = getAttribute(attributes, "sex");
			birthday = getAttribute(attributes, "birthday");
			city = getAttribute(attributes, "city");
			job = getAttribute(attributes, "job");
			isVip = getAttribute(attributes, "isSpecial");
			taobao = getAttribute(attributes, "taobao");
			taobaoName = getAttribute(attributes, "taobaoName");
			userPhoto = getAttribute(attributes, "imageUrl");
			
			photos = new ArrayList<String>();
			if (attributes.has("proofPhotos")) {
				JSONArray datas = attributes.getJSONArray("proofPhotos");
				for (int i = 0; i < datas.length(); i++) {
					photos.add(datas.getString(i));
				}
			}

			places = new ArrayList<UserPlace>();
			if (attributes.has("places")) {
				// rowPlaces keeps the raw array next to the parsed places, and becomes an empty
				// array when the key is absent.
				rowPlaces = attributes.getJSONArray("places");
				for (int i = 0; i < rowPlaces.length(); i++) {
					places.add(new UserPlace(rowPlaces.getJSONObject(i)));
				}
			}
			else {
				rowPlaces = new JSONArray();
			}
			
			if (attributes.has("bonus")) {
				JSONArray datas = attributes.getJSONArray("bonus");
				if(datas.length() > 0) {
					// Only the first bonus entry is read. For example, [{"weekMoney":"5"}] gives
					// weekMoney "5" and an empty string for the other three fields.
					JSONObject data = datas.getJSONObject(0);
					weekMoney = getAttribute(data, "weekMoney");
					weekPoint = getAttribute(data, "weekPoint");
					totalMoney = getAttribute(data, "totalMoney");
					totalPoint = getAttribute(data, "totalPoints");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void initPhotos() {
		// Clearing first keeps exactly four slots on repeat calls.
		photos.clear();
		photos.add("");
		photos.add("");
		photos.add("");
		photos.add("");
	}
	
	/**
	 * Writes the profile under the same keys the JSON constructor reads, with the totals wrapped
	 * in a one-element bonus array and totalPoint stored under totalPoints; password, token,
	 * clientType, clientVersion and rowPlaces are not written.
	 */
	public JSONObject toJSON() {
		JSONObject attributes = new JSONObject();

		try {
			attributes.put("username", phone);
			attributes.put("nickname", nickname);
			attributes.put("sex", sex);
			attributes.put("birthday", birthday);
			attributes.put("city", city);
			attributes.put("job", job);
			attributes.put("isSpecial", isVip);
			attributes.put("taobao", taobao);
			attributes.put("taobaoName", taobaoName);
			attributes.put("imageUrl", userPhoto);

			JSONArray photosArray = new JSONArray();
			for (String photo : photos) {
				photosArray.put(photo);
			}
			attributes.put("proofPhotos", photosArray);

			JSONArray placesArray = new JSONArray();
			for (UserPlace place : places) {
				placesArray.put(place.toJSON());
			}
			attributes.put("places", placesArray);

			JSONObject data = new JSONObject();
			data.put("weekMoney", weekMoney);
			data.put("weekPoint", weekPoint);
			data.put("totalMoney", totalMoney);
			data.put("totalPoints", totalPoint);

			JSONArray bonusArray = new JSONArray();
			bonusArray.put(data);

			attributes.put("bonus", bonusArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return attributes;
	}
}
