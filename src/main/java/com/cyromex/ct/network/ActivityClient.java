/*
 * Builds GET requests for a user's paged activity list and for one activity's details, sending
 * both through the shared HttpClient.get, which resolves the relative paths against the server's
 * mobile base URL.
 */
package com.cyromex.ct.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ActivityClient extends HttpClient {
    public static void activities(String userId, int pageno, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        // The page number goes out as text, and rows comes from page_rows, so each page asks for
        // ten entries.
        params.put("pageno", String.valueOf(pageno));
        params.put("rows", page_rows);
        get("activities.json", params, responseHandler);
    }

    public static void activityDetails(String userId, String taskId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId",userId);
        params.put("taskId",taskId);
        get("activityDetails.json", params, responseHandler);
    }
}
