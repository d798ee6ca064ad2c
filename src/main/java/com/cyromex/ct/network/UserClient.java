/*
 * Handles account requests: checking whether a username or nickname is taken, saving a user,
 * logging in, fetching profile data or a photo, and the verification-code steps for changing a
 * password. Most methods add query parameters and call the inherited get. saveUser builds a nested
 * JSON body and posts it with postJson, and getUserPhoto requests an absolute URL directly on the
 * shared client. getSessionID is a helper that pulls the JSESSIONID value out of the response
 * headers a handler receives.
 */
package com.cyromex.ct.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyromex.ct.util.PhotoUtil;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserClient extends HttpClient {
    //检查是否存在指定username的user
    public static void checkUserName(String username, AsyncHttpResponseHandler responseHandler) {
        // checkNickName calls the same endpoint, and the two differ only in the parameter name
        // they send.
        RequestParams params = new RequestParams();
        params.put("username", username);
        get("checkUser.json", params, responseHandler);
    }

    //检查是否存在指定nickname的user
    public static void checkNickName(String nickname, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("nickname", nickname);
        get("checkUser.json", params, responseHandler);
    }

    /**
     * Wraps every field in a "results" object and posts it to saveUser.json. The photos are
     * converted by PhotoUtil.bitmapToBase64 inside this method, on the calling thread, before the
     * request is handed off.
     */
    public static void saveUser(String userId, String username, String nickname, String city, String password, String sex, String birthday, String job, String isSpecial, String taobaoName, String taobao, String userPhoto, ArrayList<String> photos,JSONArray placesArray, AsyncHttpResponseHandler responseHandler) {
        JSONObject resultsObj = new JSONObject();
        JSONObject jsonParams = new JSONObject();
        JSONArray photosArray= new JSONArray();
        try {
            resultsObj.put("userId",userId);
            resultsObj.put("username",username);
            resultsObj.put("nickname",nickname);
            resultsObj.put("clientType", CLIENT_TYPE);
            resultsObj.put("clientVersion", CLIENT_VERSION);
            // The token is sent empty here, unlike userLogin, which can pass a clientId.
            resultsObj.put("token", "");
            resultsObj.put("city", city);
            resultsObj.put("password",password);
            resultsObj.put("sex", sex);
            resultsObj.put("birthday", birthday);
            resultsObj.put("job", job);
            resultsObj.put("isSpecial",isSpecial);
            resultsObj.put("taobaoName",taobaoName);
            resultsObj.put("taobao",taobao);
            // The profile photo is converted only when the path is non-empty and
            // PhotoUtil.isLocalFile accepts it, and otherwise "userPhoto" is an empty string.
            if (userPhoto.length()>0&&PhotoUtil.isLocalFile(userPhoto)) {
                resultsObj.put("userPhoto", PhotoUtil.bitmapToBase64(userPhoto));
            }else {
                resultsObj.put("userPhoto","");
            }
            // Empty paths are skipped, so photosArray can hold fewer entries than photos. Each
            // kept photo becomes an object with a single photoData field.
            for(String photo:photos){
                if(photo.length()>0){
                    JSONObject photoObj = new JSONObject();
                    photoObj.put("photoData",PhotoUtil.bitmapToBase64(photo));
                    photosArray.put(photoObj);
                }
            }
            resultsObj.put("photos", photosArray);
            resultsObj.put("places",placesArray);
            jsonParams.put("results", resultsObj);

            // The body has the shape
            // {"results":{...,"photos":[{"photoData":...}],"places":[...]}}.
            postJson("saveUser.json", new StringEntity(jsonParams.toString(),"UTF-8"), responseHandler);
        } catch (JSONException e) {
            // On failure the stack trace is printed and nothing is posted, so the handler is never
            // called.
            e.printStackTrace();
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }


    }

    public static void userLogin(String un, String pw, String clientId, AsyncHttpResponseHandler rh) {
        RequestParams params = new RequestParams();
        params.put("username", un);
        params.put("password", pw);
        // The clientId is sent under the "token" key.
        params.put("token", clientId);
        params.put("clientType", CLIENT_TYPE);
        get("userLogin.json", params, rh);
    }

    public static void userLogin(String username, String password, AsyncHttpResponseHandler responseHandler) {
        // Logs in with an empty token.
        userLogin(username, password, "", responseHandler);
    }

    public static void getUserPhoto(String iconURL, AsyncHttpResponseHandler rh) {
        // iconURL is used as given, without the BASE_URL prefix. No timeout is set here, so the
        // shared client's last timeout applies.
        client.get(iconURL, null, rh);
    }

    public static void userInfo(String userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);

        get("userInfo.json", params, responseHandler);
    }

    public static void sendCode(String username, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        get("sendCode.json", params, responseHandler);
    }

    public static void changePasswd(String username, String newPasswd, String verifyCode, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // The username is sent under the "phone" key here, while sendCode and checkCode send it as
        // "username".
        params.put("phone", username);
        params.put("password", newPasswd);
        params.put("verifycode", verifyCode);
        get("userChangePasswd.json", params, responseHandler);
    }

    public static void checkCode(String username, String code, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("code", code);
        get("checkCode.json", params, responseHandler);
    }

    /**
     * Scans the headers for Set-Cookie, splits each value on ";" and returns the text 11
     * characters past the first "JSESSIONID" found. For example, "Path=/; JSESSIONID=abc" splits
     * into " JSESSIONID=abc", where indexOf gives 1, and substring(12) returns "abc". If no such
     * cookie appears, including for an empty header array, it returns "".
     */
    public static String getSessionID(Header[] hs) {
        String res = "";
        String tmp = "";
        for (Header h : hs) {
            if (h.getName().equals("Set-Cookie")) {
                tmp = h.getValue();
                String[] valueList = tmp.split(";");
                int i;
                for (String v : valueList) {
                    // skip "JSESSIONID=" to return only the value
                    if ((i = v.indexOf("JSESSIONID")) >= 0) {
                        return v.substring(i + 11);
                    }
                }

            }


        }
        return res;
    }
}
