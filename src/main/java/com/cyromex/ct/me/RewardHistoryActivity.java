/*
 * Lists the user's reward history in a paged, pull-to-refresh XListView, grouped by day. Each new
 * actionDay adds a "title" row that carries how many "item" rows follow under it, and those item
 * rows follow it. getDatas fetches the page in pageno through RewardHistoryClient. onRefresh
 * resets to page 1 and rebuilds the list; onLoadMore moves to the next page and appends. Both wait
 * one second before acting. The fields pageno, status, shown_page and requests are shared between
 * them, and the reply reads them to decide whether to clear the list, whether to set a new adapter
 * and whether to drop an outdated reply. Tapping a row opens TaskQuestionActivity for that row,
 * marked as history.
 */
package com.cyromex.ct.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.R;
import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.network.RewardHistoryClient;
import com.cyromex.ct.task.TaskQuestionActivity;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.view.RewardHistoryAdapter;
import com.cyromex.ct.view.XListView;
import com.cyromex.ct.view.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardHistoryActivity extends Activity implements
		IXListViewListener {
	private Button btnBack;
	/**
	 * Title and item rows mixed together, in display order.
	 */
	private ArrayList<com.cyromex.ct.model.Activity> datas;
	private XListView listView;
	private Handler mHandler;
	private RewardHistoryAdapter rewardHistoryAdapter;
	private String userId;
	private int pageno = 1;
	/**
	 * Zero until the first successful reply, so a load-more before then finds page 2 above it and
	 * sends nothing.
	 */
	private int total_page = 0;
	/** The pages the list holds; a failed request goes back to it. */
	private int shown_page = 0;
	/** Counts the requests sent; a reply to any but the last one is dropped. */
	private int requests = 0;
	private int status = 0;// 0 刷新 1 加载
	/**
	 * Only the first load shows a progress dialog; later loads rely on the list's own pull
	 * indicators.
	 */
	private boolean bFirstRun = true;

	public RewardHistoryActivity() {
		datas = new ArrayList<com.cyromex.ct.model.Activity>();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rewardhistory);
		btnBack = (Button) findViewById(R.id.btn_reward_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				RewardHistoryActivity.this.finish();
			}
		});
		userId = PrefUtil.readLoginUserId(this);
		listView = (XListView) findViewById(R.id.xListView);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Uses the item id as an index into datas, so the adapter's ids must match
				// positions in datas; title rows live in datas too.
				com.cyromex.ct.model.Activity taskActivity = datas.get((int) id);

				PrefUtil.writeTaskBackFromTakePhoto(
						RewardHistoryActivity.this, false);
				PrefUtil.writeTaskIsHistory(RewardHistoryActivity.this, true);

				Intent intent = new Intent(RewardHistoryActivity.this,
						TaskQuestionActivity.class);
				intent.putExtra("taskHistory", taskActivity);
				startActivity(intent);
			}
		});
		mHandler = new Handler();

		getDatas();
	}

	private void getDatas() {
		final ProgressDialog progress = bFirstRun ? DialogUtil.showProgess(this) : null;
		bFirstRun = false;
		// pageno and status are read when the reply comes in, so only the latest request's reply
		// is applied: a load-more's that a refresh followed is dropped.
		final int request = ++requests;
		RewardHistoryClient.RewardHistories(userId, pageno,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (progress != null)
							progress.dismiss();
						if (request != requests)
							return;
						
						if (JSONUtil.stringForKey(response, "resultcode")
								.equals("0")) {
							// A non-numeric total makes Integer.valueOf throw
							// NumberFormatException.
							int total = Integer.valueOf(JSONUtil.stringForKey(
									response, "total"));

							// Ten rows per page, rounded up: 25 gives 3 pages, 20 gives 2.
							total_page = (total + HttpClient.page_num - 1) / HttpClient.page_num;

							JSONArray results = JSONUtil.arrayForKey(response,
									"result");

							try {
								// Only a refresh of page 1 empties the list; a load-more appends
								// to it.
								if (pageno == 1 && status == 0) {
									datas.clear();
								}
								String tag = "";
								com.cyromex.ct.model.Activity tagHistory = null;
								int count =0;

								// When appending, the last day group is reopened. tag takes the
								// last row's day, tagHistory its title row and count its item
								// rows, so new rows of that day join the group. For example, if
								// the list ends with day A's title and 2 items and the page starts
								// with 3 rows of A and then B, A's count becomes 5 before B's
								// title is added.
								if (datas.size() > 0) {
									tag = datas.get(datas.size() - 1).actionDay;
									for(int i=0; i<datas.size(); i++) {
										com.cyromex.ct.model.Activity tmp = datas.get(i);
										if(tmp.actionDay.equals(tag)) {
											if(tmp.type.equals("title")) {
												tagHistory = tmp;
											} else {
												count++;
											}
										}
									}
									
								}
								for (int i = 0; i < results.length(); i++) {
									com.cyromex.ct.model.Activity rewardHitory = new com.cyromex.ct.model.Activity(
											results.getJSONObject(i));
									rewardHitory.type = "item";
									if (tag.equals("")) {
										tag = rewardHitory.actionDay;

										// Title and item are separate objects built from the same
										// JSON, so setting type or count on one leaves the other
										// alone.
										rewardHitory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
										rewardHitory.type = "title";
										tagHistory = rewardHitory; // 日期数据Activity
										datas.add(rewardHitory);
										rewardHitory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
										rewardHitory.type = "item";
										datas.add(rewardHitory);
										count++;
									} else {

										if (tag.equals(rewardHitory.actionDay)) {
											datas.add(rewardHitory);
											count++;
										} else {
											// A change of day closes the previous group by writing
											// its count. Rows of one day are grouped only when
											// they arrive next to each other; a day that comes
											// back later gets a second title.
											tagHistory.count = String.valueOf(count);
											count = 0;
											tag = rewardHitory.actionDay;

											rewardHitory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
											rewardHitory.type = "title";
											tagHistory = rewardHitory; // 日期数据Activity
											datas.add(rewardHitory);
											rewardHitory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
											rewardHitory.type = "item";
											datas.add(rewardHitory);
											count++;
										}
									}
								}
								// Writes the last group's count. tagHistory is null only when both
								// the list and the page were empty.
								if(tagHistory!=null) {
									tagHistory.count = String.valueOf(count);
								}
								// Advances only on a successful, parsed reply, which is what
								// onFailure rolls back to.
								shown_page = pageno;
								// A refresh sets a new adapter and stamps the refresh time. A
								// load-more only notifies the existing adapter, which exists by
								// then because load-more needs a total_page that only a successful
								// refresh reply sets.
								if (status == 0) {
									rewardHistoryAdapter = new RewardHistoryAdapter(
											datas, RewardHistoryActivity.this);
									listView.setAdapter(rewardHistoryAdapter);
									listView.stopRefresh();
									listView.stopLoadMore();
									listView.setRefreshTime("刚刚");
								} else {
									rewardHistoryAdapter
											.notifyDataSetChanged();
									listView.stopRefresh();
									listView.stopLoadMore();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							listView.stopRefresh();
							listView.stopLoadMore();
							Toast.makeText(RewardHistoryActivity.this,
									R.string.no_task_data, Toast.LENGTH_LONG)
									.show();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (progress != null)
							progress.dismiss();
						if (request != requests)
							return;
						// Goes back to the pages the list holds: one less after a failed
						// load-more, so the same page is asked for again, and the pages still
						// shown after a failed refresh.
						pageno = shown_page;

						listView.stopRefresh();
						listView.stopLoadMore();
						Toast.makeText(RewardHistoryActivity.this,
								R.string.http_request_failure, Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	/**
	 * After the one-second delay, switches to refresh mode on page 1.
	 */
	public void onRefresh() {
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
				// Steps back when it passes the last page: with total_page 3 and pageno 3, it
				// becomes 4, returns to 3 and only stops the load-more indicator, sending no
				// request.
				pageno++;
				status = 1;
				if (pageno > total_page) {
					pageno--;
					listView.stopLoadMore();
				} else {
					getDatas();
				}
			}

		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Analytics page "RewardHistory" starts here and ends in onPause.
		MobclickAgent.onPageStart("RewardHistory");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("RewardHistory");
		MobclickAgent.onPause(this);
	}
	
}
