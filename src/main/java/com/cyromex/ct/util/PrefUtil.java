/*
 * Persists app state in private SharedPreferences files split by area: login and user data, a
 * saved map position together with the task-list filter flags, a cached area list, and state for
 * the task screens. Every write method opens its file, puts one or two values and commits; every
 * read method opens the same file and key as its paired writer and falls back to a default when
 * the key is absent. Structured values go in as JSON text, via org.json toString or Gson, and are
 * parsed back on read. getReloadType derives a string code from the two filter flags.
 */
package com.cyromex.ct.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyromex.ct.model.Question;
import com.cyromex.ct.model.UserInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefUtil {
	/**
	 * Names of the preference files; changing any of these strings makes previously stored values
	 * unreachable.
	 */
	private static final String PREF_LOGIN = "login_perf";
	private static final String PREF_TASK = "task_pref";
	private static final String PREF_MAP = "map_perf";
	private static final String PREF_AREA = "area_pref";
	
	/**
	 * Read defaults are kept as text because coordinates are stored as strings; each parses to
	 * 0.0.
	 */
	private static final String DEFAULT_LATI = "0";
	private static final String DEFAULT_LONG = "0";
	
	/**
	 * Gson needs the full generic type to rebuild the elements as Question objects;
	 * ArrayList.class alone loses the element type to erasure.
	 */
	private static final Type QUESTION_ARRAY_LIST_TYPE = new TypeToken<ArrayList<Question>>() {
    }.getType();

	public static void writeLoginUserId(Context context, String userId) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("userId", userId);
		// commit() persists synchronously on the calling thread and returns only after the write
		// has finished.
		editor.commit();
	}

	public static String readLoginUserId(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		// An empty string means no user id has been stored.
		String temp = sharePref.getString("userId", "");
		return temp;
	}

	public static void writeLoginLogin(Context context, boolean login) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("login", login);
		editor.commit();
	}

	public static boolean readLoginLogin(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		// Reports false until writeLoginLogin has stored true.
		return sharePref.getBoolean("login", false);
	}

	public static void writeUserInfo(Context context, JSONObject userinfo) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		// Stored as the object's JSON text, so userinfo must not be null.
		editor.putString("userinfo", userinfo.toString());
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored or the stored text is not a valid JSON object; a parse
	 * error is printed and otherwise ignored.
	 */
	public static JSONObject readUserInfo(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		String userinfo = sharePref.getString("userinfo", "");
		JSONObject userinfoJsonObject = null;
		if(userinfo.length() > 0) {
			try {
				userinfoJsonObject = new JSONObject(userinfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userinfoJsonObject;
	}
	
	public static void writeUserInfoObj(Context context, UserInfo userinfo) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		// Saved under "userinfo_obj", separate from the raw JSON kept under "userinfo"; the two
		// entries are written and read independently.
		editor.putString("userinfo_obj", new Gson().toJson(userinfo));
		editor.commit();
	}

	public static UserInfo readUserInfoObj(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		String userinfo = sharePref.getString("userinfo_obj", "");
		UserInfo ret = null;
		// An absent key gives a freshly constructed UserInfo instead of null; otherwise Gson
		// rebuilds the object from the stored JSON.
		if(userinfo.length() > 0) {
			ret = new Gson().fromJson(userinfo, UserInfo.class);
		} else {
			ret = new UserInfo();
		}
		return ret;
	}

	public static void writeFromNewUser(Context context, boolean fromNewUser) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("fromNewUser", fromNewUser);
		editor.commit();
	}

	public static boolean readFromNewUser(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		// Defaults to false when the flag was never written.
		return sharePref.getBoolean("fromNewUser", false);
	}

	public static void writeLoginUserName(Context context, String userName) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("userName", userName);
		editor.commit();
	}

	public static String readLoginUserName(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		String temp = sharePref.getString("userName", "");
		return temp;
	}

	public static void writeLoginPassword(Context context, String password) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("password", password);
		editor.commit();
	}

	public static String readLoginPassword(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		// Unlike the other string readers, the fallback here is "1" rather than an empty string.
		String temp = sharePref.getString("password", "1");
		return temp;
	}

	public static void writeImageIndex(Context context, int imageIndex) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putInt("imageIndex", imageIndex);
		editor.commit();
	}

	public static int readImageIndex(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		// Zero when no index has been stored.
		return sharePref.getInt("imageIndex", 0);
	}

	public static void writeSessionID(Context context, String seesionID) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("sessionID", seesionID);
		editor.commit();
	}

	public static String readSessionID(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_LOGIN,
				Context.MODE_PRIVATE);
		// Empty string when no session id has been stored.
		String temp = sharePref.getString("sessionID", "");
		return temp;
	}

	/**
	 * Both coordinates are written as String.valueOf text in one commit, so they are saved
	 * together; for example 31.25 is stored as "31.25" and read back with Double.valueOf.
	 */
	public static void writeMapLocation(Context context, double latitude,
			double longitude) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("latitude", String.valueOf(latitude));
		editor.putString("longitude", String.valueOf(longitude));
		editor.commit();
	}

	public static double readMapLatitude(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		String temp = sharePref.getString("latitude", DEFAULT_LATI);
		// Double.valueOf parses the text and the result is unboxed to a double; with nothing
		// stored, the default "0" yields 0.0.
		return Double.valueOf(temp);
	}

	public static double readMapLongitude(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		String temp = sharePref.getString("longitude", DEFAULT_LONG);
		return Double.valueOf(temp);
	}

	/**
	 * The task-list filter flags live in the map preference file, not in the task one.
	 */
	public static void writeTaskFilterCan(Context context, boolean can_take_task) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("can_take_task", can_take_task);
		editor.commit();
	}

	public static void writeTaskFilterCanNot(Context context,
			boolean cannot_take_task) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("cannot_take_task", cannot_take_task);
		editor.commit();
	}

	public static boolean readTaskFilterCan(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		// Defaults to true while the cannot flag defaults to false, so with neither flag written
		// getReloadType returns "1".
		return sharePref.getBoolean("can_take_task", true);
	}

	public static boolean readTaskFilterCanNot(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_MAP,
				Context.MODE_PRIVATE);
		return sharePref.getBoolean("cannot_take_task", false);
	}
	
	/**
	 * Maps the two filter flags to a code: both true gives "0", only can gives "1", only cannot
	 * gives "2", neither gives "-1". The four branches cover every combination, so the initial
	 * value is always overwritten.
	 */
	public static String getReloadType(Context context) {
		String type = "0";

		boolean show_can_take_task = PrefUtil.readTaskFilterCan(context);
		boolean show_cannot_take_task = PrefUtil.readTaskFilterCanNot(context);

		if (show_can_take_task == true && show_cannot_take_task == true) {
			type = "0";
		} else if (show_can_take_task == true
				&& show_cannot_take_task == false) {
			type = "1";
		} else if (show_can_take_task == false
				&& show_cannot_take_task == true) {
			type = "2";
		} else if (show_can_take_task == false
				&& show_cannot_take_task == false) {
			type = "-1";
		}
		
		return type;
	}
	
	public static void writeArea(Context context, JSONArray data) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_AREA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		// Stored as the array's JSON text in its own area preference file.
		editor.putString("area", data.toString());
		editor.commit();
	}
	
	/**
	 * Never returns null: an absent key or text that fails to parse yields a new empty JSONArray,
	 * with the parse error printed.
	 */
	public static JSONArray readArea(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_AREA, Context.MODE_PRIVATE);
		String ret = sharePref.getString("area", "");
		if(ret.length() > 0) {
			try {
				return new JSONArray(ret);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONArray();
	}
	
	public static void writeTaskIsHistory(Context context, boolean isHistory) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("isHistory", isHistory);
		editor.commit();
	}
	
	public static boolean readTaskIsHistory(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		return sharePref.getBoolean("isHistory", false);
	}
	
	public static void writeTaskBackFromTakePhoto(Context context, boolean backFromTakePhoto) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("backFromTakePhoto", backFromTakePhoto);
		editor.commit();
	}
	
	public static boolean readTaskBackFromTakePhoto(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		return sharePref.getBoolean("backFromTakePhoto", false);
	}
	
	public static void writeTaskQuestions(Context context, ArrayList<Question> questions) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		// Gson serializes the whole list, with each Question's fields, into one JSON string.
		editor.putString("questions", new Gson().toJson(questions));
		editor.commit();
	}
	
	public static ArrayList<Question> readTaskQuestions(Context context) {
		ArrayList<Question> ret = null;
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		String questions = sharePref.getString("questions", "");
		// An absent key yields an empty list; otherwise the stored JSON is parsed with
		// QUESTION_ARRAY_LIST_TYPE so the elements come back as Question objects.
		if(questions.length() > 0) {
			ret = new Gson().fromJson(questions, QUESTION_ARRAY_LIST_TYPE);
		} else {
			ret = new ArrayList<Question>();
		}
		return ret;
	}
	
	public static void writeTaskPhotoPath(Context context, String photoPath) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("photoPath", photoPath);
		editor.commit();
	}
	
	public static String readTaskPhotoPath(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		// Empty string when no photo path has been stored.
		return sharePref.getString("photoPath", "");
	}
	
	public static void writeTaskScrollPos(Context context, int pos) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putInt("scrollPos", pos);
		editor.commit();
	}
	
	public static int readTaskScrollPos(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		// Zero when no scroll position has been saved.
		return sharePref.getInt("scrollPos", 0);
	}
	
	public static void writeTaskBackFromQuestion(Context context, boolean backFromQuestion) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("backFromQuestion", backFromQuestion);
		editor.commit();
	}
	
	public static boolean readTaskBackFromQuestion(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_TASK, Context.MODE_PRIVATE);
		// The three task-screen flags, isHistory, backFromTakePhoto and backFromQuestion, each
		// default to false until written.
		return sharePref.getBoolean("backFromQuestion", false);
	}
}
