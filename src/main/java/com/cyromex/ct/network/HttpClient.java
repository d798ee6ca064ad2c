/*
 * Wraps one static AsyncHttpClient shared by every subclass, so all requests go to the ct.server
 * system property (or the default address) plus "/mobile/". Each of get, post and postJson logs
 * the relative path, sets the shared client's timeout to 60 seconds, and prefixes the path through
 * getAbsoluteUrl before handing off. The response reaches the caller's handler asynchronously.
 */
package com.cyromex.ct.network;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

public class HttpClient {
    public static final int page_num = 10;
    /**
     * Sent as the "rows" parameter by the paging requests, so it is kept as text.
     */
    protected static final String page_rows = "10";

    protected static final String CLIENT_TYPE = "android";
    protected static final String CLIENT_VERSION = "1.0";
    private static String LOG_TAG = "HttpClient";
    /**
     * Read once when the class loads, so setting ct.server afterwards has no effect on BASE_URL.
     */
    public static final String SERVER = System.getProperty("ct.server", "http://www.tasks-server.example");
    private static final String BASE_URL = SERVER + "/mobile/";

    protected static AsyncHttpClient client = new AsyncHttpClient();

    public HttpClient() {
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Log.e(LOG_TAG, url);
        client.setTimeout(1000 * 60);  //设置超时为60秒
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Log.e(LOG_TAG, url);
        client.setTimeout(1000 * 60);  //设置超时为60秒
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson(String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {

        Log.e(LOG_TAG, url);
        client.setTimeout(1000 * 60);  //设置超时为60秒
        // No Android Context is passed (null), and the entity goes out with a UTF-8 JSON content
        // type.
        client.post(null, getAbsoluteUrl(url), entity, "application/json;charset=utf-8", responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static AsyncHttpClient getClient() {
        return client;
    }
}
