/*
 * Holds state shared across screens for the life of the process: the logged-in user, the task
 * limits from the last login, and live references to the Me tab and the third registration screen.
 * Screens reach it by casting getApplicationContext(). afterLogin fills it from a login or
 * user-info reply, and HomeActivity and RegisterThreeActivity set the two screen references.
 */
package com.cyromex.ct;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.cyromex.ct.me.MeFragment;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.user.RegisterThreeActivity;
import com.cyromex.ct.util.GoHandler;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;

import org.json.JSONObject;

public class CTApp extends Application {
	/**
	 * Replaced by afterLogin, and by MainActivity with a blank UserInfo when registration starts.
	 */
	public UserInfo userinfo = new UserInfo();
	/**
	 * Built from the same JSON as userinfo but as a separate object, so a settings screen can
	 * change one without the other.
	 */
	public UserInfo userinfo_setting;
	public boolean fromNewUser;
	/**
	 * Set by HomeActivity when it builds its tabs.
	 */
	public MeFragment meFragment;
	/**
	 * AddAreaActivity.goBack calls setPlace on this, so it must be set before that screen opens.
	 */
	public RegisterThreeActivity registerThreeActivity;

	public int doTaskLimit;
	public int takeTaskLimit;
	public int lookTaskLimit;

	public String user_url = HttpClient.SERVER + "/upload/user/";
	public String photo_url = HttpClient.SERVER + "/upload/photo/";

	/**
	 * Keeps the logged-in user (id, info, login flag) and the task limits from a userLogin or
	 * userInfo answer, then opens HomeActivity and finishes the given activity.
	 */
	public void afterLogin(Activity activity, JSONObject response, String message) {
		JSONObject info = JSONUtil.objectForKey(response, "userInfo");
		PrefUtil.writeLoginUserId(activity, JSONUtil.stringForKey(response, "userId"));
		PrefUtil.writeUserInfo(activity, info);
		userinfo = new UserInfo(info);
		userinfo_setting = new UserInfo(info);
		PrefUtil.writeLoginLogin(activity, true);

		doTaskLimit = response.optInt("doTask");
		takeTaskLimit = response.optInt("takeTask");
		lookTaskLimit = response.optInt("lookTask");
		// The look limit also becomes the search radius used by TaskClient.
		TaskClient.RADIUS = lookTaskLimit;

		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		new GoHandler(activity).sendEmptyMessage(GoHandler.GO_HOME);
	}
}
