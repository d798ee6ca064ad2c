/*
 * Sends task requests: nearby task lists (paged, or unpaged for the map), status updates, a
 * single-task lookup and saving question answers. Every method except saveQuestion builds query
 * parameters and calls the inherited get, and saveQuestion posts a JSON body instead. The search
 * radius is the mutable static RADIUS, which all callers share and which is read on every list or
 * map request.
 */
package com.cyromex.ct.network;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskClient extends HttpClient {

    /**
     * Sent as the "radius" parameter. Callers may change it, and a value of 0 is reset to 5000 at
     * the next list or map request.
     */
    public static int RADIUS = 5000;

    public static void tasksList(String userId, int pageno,double lantitude,double longitude,String type, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("pageno", String.valueOf(pageno));
        params.put("rows", page_rows);
        // Only zero is replaced, so any other value is sent as it stands.
        if(RADIUS ==0){
            RADIUS =5000;
        }
        params.put("radius",String.valueOf(RADIUS));
        params.put("lantitude",String.valueOf(lantitude));
        params.put("longitude",String.valueOf(longitude));
        params.put("type", type);
        get("tasks.json", params, responseHandler);
    }

    public static void tasksMap(String userId, double lantitude,double longitude,String type, AsyncHttpResponseHandler responseHandler) {

        // Unlike tasksList, this sends no pageno or rows, so tasks.json is asked for the area
        // without paging parameters.
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        if(RADIUS == 0){
            RADIUS = 5000;
        }
        params.put("radius",String.valueOf(RADIUS));
        Log.d("tasksMap", "radius:"+RADIUS);
        params.put("lantitude",String.valueOf(lantitude));
        params.put("longitude",String.valueOf(longitude));
        params.put("type", type);
        get("tasks.json", params, responseHandler);
    }

//更新任务
    public static void updateTaskStatus(String taskId, String userId, String status, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("taskId", taskId);
        params.put("userId", userId);
        params.put("status", status);

        get("updateTaskStatus.json", params, responseHandler);
    }

    public static void task(String taskId, AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        params.put("taskId", taskId);

        get("task.json", params, responseHandler);
    }

    public static  void  saveQuestion(String taskId,String userId, String taskTitle, JSONArray resultsArray, AsyncHttpResponseHandler responseHandler){
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("results", resultsArray);
            jsonParams.put("taskTitle", taskTitle);

            // taskId and userId travel in the query string, while the body is
            // {"results":[...],"taskTitle":"..."} encoded as UTF-8.
            postJson("saveQuestion.json?taskId=" + taskId + "&userId=" + userId, new StringEntity(jsonParams.toString(),"UTF-8"), responseHandler);

        } catch (JSONException e) {
            // On either exception the stack trace is printed and no request is sent, so the
            // handler is never called.
            e.printStackTrace();
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }

    }
}
