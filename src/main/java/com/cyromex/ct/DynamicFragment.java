/*
 * Shows the server's activity feed a page at a time in a pull-to-refresh list. onRefresh and
 * onLoadMore set status and pageno and then call getDatas. getDatas tags each request with a
 * number and drops any reply that is not the newest. A successful first-page refresh replaces the
 * list, while a load-more appends to it. A failed request resets pageno to the last page shown.
 */
package com.cyromex.ct;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.model.Activity;
import com.cyromex.ct.network.ActivityClient;
import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.view.DynamicAdapter;
import com.cyromex.ct.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity feed, paged like the task history. The server already puts a "title" row before
 * each day's "item" rows, so the rows are shown as they come. It loads while its tab is still
 * hidden, so it shows no progress dialog; the list's own indicators cover refresh and load-more.
 */
public class DynamicFragment extends BaseFragment implements
		XListView.IXListViewListener {
	private View layoutView;
	private XListView listView;
	private String userId;
	private int pageno = 1;
	private int total_page = 0;
	private int shown_page = 0;// 列表已有的页数
	private int requests = 0;// 只处理最后一次请求的回复
	private int status = 0;// 0-刷新，1-加载更多
	private DynamicAdapter dynamicAdapter;
	private ArrayList<Activity> datas = new ArrayList<Activity>();
	private Handler mHandler;

	/**
	 * Index goes both into the arguments and into BaseFragment.setIndex.
	 */
	public static BaseFragment newInstance(int index) {
		BaseFragment fragment = new DynamicFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutView = inflater.inflate(R.layout.fragment_dynamic, null);
		// The user id is read once here, so every page request in this view's life uses the same
		// user.
		userId = PrefUtil.readLoginUserId(getActivity());
		listView = (XListView) layoutView.findViewById(R.id.xListView);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		mHandler = new Handler();
		// The first load starts at once, even if this tab is still hidden.
		getDatas();
		return layoutView;
	}

	/**
	 * 每次获取10条记录
	 */
	private void getDatas() {
		// Each call raises requests and keeps its own number. A reply whose number no longer
		// matches is dropped, so a slow page cannot overwrite a newer refresh.
		final int request = ++requests;
		ActivityClient.activities(userId, pageno, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// getActivity() is null once the fragment is detached, and the list must not be
				// touched then.
				if (getActivity() == null || request != requests)
					return;
				if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
					int total = Integer.valueOf(JSONUtil.stringForKey(response, "total"));
					// Rounds up to whole pages. For example, total 25 with page_num 10 gives (25 +
					// 9) / 10 = 3 pages.
					total_page = (total + HttpClient.page_num - 1) / HttpClient.page_num;

					JSONArray results = JSONUtil.arrayForKey(response, "result");
					try {
						// The list is cleared only on a refresh of page 1. Load-more replies
						// append.
						if (pageno == 1 && status == 0) {
							datas.clear();
						}
						for (int i = 0; i < results.length(); i++) {
							datas.add(new Activity(results.getJSONObject(i)));
						}

						// The page number that reached the screen. onFailure rolls pageno back to
						// it.
						shown_page = pageno;
						if (status == 0) {
							// On refresh the adapter is rebuilt over the same datas list, and the
							// refresh time is shown as "just now".
							dynamicAdapter = new DynamicAdapter(datas, getActivity());
							listView.setAdapter(dynamicAdapter);
							listView.stopRefresh();
							listView.stopLoadMore();
							listView.setRefreshTime("刚刚");
						} else {
							dynamicAdapter.notifyDataSetChanged();
							listView.stopRefresh();
							listView.stopLoadMore();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					listView.stopRefresh();
					listView.stopLoadMore();
					Toast.makeText(getActivity(), R.string.no_history_data,
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (getActivity() == null || request != requests)
					return;
				// A failed load-more leaves pageno at the last shown page, so the next pull asks
				// for the same page again.
				pageno = shown_page;
				listView.stopRefresh();
				listView.stopLoadMore();
				Toast.makeText(getActivity(), R.string.http_request_failure,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onRefresh() {
		// Waits one second before asking, so the list's refresh header stays visible briefly.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				status = 0;
				pageno = 1;
				getDatas();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Past the last page, pageno goes back and nothing is requested. With total_page 3
				// and pageno 3, it becomes 4, which is > 3, so it returns to 3 and stops. Before
				// the first reply total_page is 0, so load-more does nothing.
				pageno = pageno + 1;
				status = 1;
				if (pageno > total_page) {
					pageno = pageno - 1;
					listView.stopLoadMore();
				} else {
					getDatas();
				}
			}
		}, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageEnd("TabDynamic");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TabDynamic");
	}
}
