/*
 * Requests one page of reward history from historys.json. TaskHistoryClient.TaskHistories uses the
 * same endpoint and differs only by sending type "0" where this sends "1".
 */
package com.cyromex.ct.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RewardHistoryClient extends HttpClient {

    public static void RewardHistories(String userId, int pageno, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("pageno", String.valueOf(pageno));
        params.put("type", "1");
        params.put("rows", page_rows);
        get("historys.json", params, responseHandler);
    }
}
