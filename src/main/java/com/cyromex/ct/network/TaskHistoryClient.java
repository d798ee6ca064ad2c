/*
 * Fetches a page of task history from historys.json with type "0", or one history entry for a user
 * and task from history.json, both through the shared get.
 */
package com.cyromex.ct.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class TaskHistoryClient extends HttpClient {

    public static void TaskHistories(String userId, int pageno, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("pageno", String.valueOf(pageno));
        params.put("type", "0");
        params.put("rows", page_rows);
        get("historys.json", params, responseHandler);
    }


    /**
     * Not paged, so only userId and taskId are sent.
     */
    public static void history(String userId, String taskId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("taskId", taskId);
        get("history.json", params, responseHandler);
    }
}
