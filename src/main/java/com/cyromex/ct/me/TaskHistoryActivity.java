/*
 * Shows the signed-in user's task history as a paged, pull-to-refresh list grouped by day.
 * onCreate and the list's refresh and load-more callbacks set pageno and status, then call
 * getDatas. The reply handler for getDatas merges the page into datas as one title row per
 * actionDay followed by that day's item rows, then either rebuilds the adapter or notifies it.
 * pageno, status, total_page, shown_page and requests are shared between these callbacks and the
 * reply. Tapping a row sets two preference flags and opens TaskQuestionActivity with that row as
 * an extra.
 */
package com.cyromex.ct.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.R;
import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.network.TaskHistoryClient;
import com.cyromex.ct.task.TaskQuestionActivity;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.view.TaskHistoryAdapter;
import com.cyromex.ct.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHistoryActivity extends Activity implements
		XListView.IXListViewListener {

	private Button btnBack;
	private XListView listView;
	private String userId;
	/**
	 * Page last requested; it starts at 1, onLoadMore steps it up and onRefresh resets it.
	 */
	private int pageno = 1;
	/**
	 * Stays 0 until a successful reply, so a load-more before the first page arrives stops at
	 * once.
	 */
	private int total_page = 0;
	/** The pages the list holds; a failed request goes back to it. */
	private int shown_page = 0;
	/** Counts the requests sent; a reply to any but the last one is dropped. */
	private int requests = 0;
	private int status = 0;// 0-刷新，1-加载更多
	private TaskHistoryAdapter taskHistoryAdapter;
	/**
	 * Flat list the adapter shows: each title row (type title, count holding that day's item
	 * total) is followed by its item rows.
	 */
	private ArrayList<com.cyromex.ct.model.Activity> datas = new ArrayList<com.cyromex.ct.model.Activity>();
	private Handler mHandler;
	/**
	 * Only the first getDatas call, from onCreate, shows a progress dialog.
	 */
	private boolean bFirstRun = true;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taskhistory);

		btnBack = (Button) findViewById(R.id.btn_task_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		userId = PrefUtil.readLoginUserId(this);
		listView = (XListView) findViewById(R.id.xListView);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				// datas is indexed by the row id, so this relies on the adapter's ids matching
				// positions in datas.
				com.cyromex.ct.model.Activity taskHistory = datas.get((int)id);
				PrefUtil.writeTaskBackFromTakePhoto(TaskHistoryActivity.this, false);
				PrefUtil.writeTaskIsHistory(TaskHistoryActivity.this, true);
				Intent intent = new Intent(TaskHistoryActivity.this, TaskQuestionActivity.class);
				intent.putExtra("taskHistory", taskHistory);
				startActivity(intent);
			}
		});

		mHandler = new Handler();
		getDatas();
	}

	/**
	 * 每次获取10条记录
	 */
	private void getDatas() {
		final ProgressDialog progress = bFirstRun ? DialogUtil.showProgess(this) : null;
		bFirstRun = false;
		
		// pageno and status are read again when the reply comes in, not when the request is sent,
		// so only the reply to the latest request is applied: one to a load-more that a refresh
		// followed is dropped rather than read with the refresh's values.
		final int request = ++requests;
		TaskHistoryClient.TaskHistories(userId, pageno,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						// The dialog is dismissed before the staleness check, so a dropped reply
						// still closes it.
						if (progress != null)
							progress.dismiss();
						if (request != requests)
							return;
						
						System.out.println("TaskHistoryClient.TaskHistories response=" + response.toString());
						if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {

							// total must be an integer string; Integer.valueOf throws
							// NumberFormatException otherwise, and the JSONException catch below
							// does not cover it.
							int total = Integer.valueOf(JSONUtil.stringForKey(response, "total"));
							// Pages of 10, rounded up: total 25 gives 3 pages, total 20 gives 2.
							total_page = (total + HttpClient.page_num - 1) / HttpClient.page_num;
							
							JSONArray results = JSONUtil.arrayForKey(response, "result");

							try {
								// A refresh starts from an empty list, while load-more appends to
								// it.
								if (pageno == 1 && status == 0) {
									datas.clear();
								}

								// 遍历获取当前全部的历史任务列表集合
								// type = {title |item}
								int i, count = 0;
								String tag = "";
								com.cyromex.ct.model.Activity tagHistory = null;

								// Recovers the open group from the existing list: tag is the last
								// row's day, tagHistory is its title row and count is its item
								// total, so a page that continues that day extends the group. For
								// example, with title D1 holding 2 items and a new page of D1, D2,
								// the D1 item makes count 3; D2 then writes 3 into D1's title and
								// opens D2 with count 1.
								if (datas.size() > 0) {
									tag = datas.get(datas.size() - 1).actionDay;
									for (i = 0; i < datas.size(); i++) {
										com.cyromex.ct.model.Activity tmp = datas.get(i);
										if (tmp.actionDay.equals(tag)) {
											if (tmp.type.equals("title"))
												tagHistory = tmp;
											else
												count++;
										}
									}
								}

								for (i = 0; i < results.length(); i++) {
									com.cyromex.ct.model.Activity taskHitory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
									taskHitory.type = "item";

									// An empty tag means no group is open, so an item whose
									// actionDay is empty also starts a new title row.
									if (tag.equals("")) {
										tag = taskHitory.actionDay;
										// The title row is a second object parsed from the same
										// JSON as the first item, so it carries that item's
										// fields.
										tagHistory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
										tagHistory.type = "title";
										datas.add(tagHistory);
										datas.add(taskHitory);
										count++;
									} else {
										if (tag.equals(taskHitory.actionDay)) {
											datas.add(taskHitory);
											count++;
										} else {
											// Closes the previous day's group with its item count
											// before the next day starts.
											tagHistory.count = count + "";
											count = 0;

											tag = taskHitory.actionDay;
											tagHistory = new com.cyromex.ct.model.Activity(results.getJSONObject(i));
											tagHistory.type = "title";
											datas.add(tagHistory);
											datas.add(taskHitory);
											count++;
										}
									}
								}

								// Null when no title row exists for the open day, as when both the
								// list and the page are empty.
								if (tagHistory != null)
									tagHistory.count = count + "";
								
								// Set only after a page is merged, so onFailure can fall back to
								// it.
								shown_page = pageno;
								// status 0 replaces the adapter and stamps the refresh time;
								// load-more relies on the adapter built by an earlier status-0
								// reply.
								if (status == 0) {
									taskHistoryAdapter = new TaskHistoryAdapter(datas,TaskHistoryActivity.this);
									listView.setAdapter(taskHistoryAdapter);
									listView.stopRefresh();
									listView.stopLoadMore();
									listView.setRefreshTime("刚刚");
								} else {
									taskHistoryAdapter.notifyDataSetChanged();
									listView.stopRefresh();
									listView.stopLoadMore();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// A non-zero resultcode leaves datas unchanged and leaves pageno at
							// the requested page.
							listView.stopRefresh();
							listView.stopLoadMore();
							Toast.makeText(TaskHistoryActivity.this,
									R.string.no_task_data, Toast.LENGTH_LONG)
									.show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (progress != null)
							progress.dismiss();
						if (request != requests)
							return;
						
						// Goes back to the pages the list holds: one less after a failed
						// load-more, the pages still shown after a failed refresh.
						pageno = shown_page;
						listView.stopRefresh();
						listView.stopLoadMore();
						Toast.makeText(TaskHistoryActivity.this,
								R.string.http_request_failure,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public void onRefresh() {
		// The one-second delay runs on the main-thread Handler; pageno and status change only when
		// it fires, and getDatas reads them at that point.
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
				// With total_page 3 and pageno 3, pageno becomes 4, exceeds 3, is put back to 3
				// and no request is sent.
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
	protected void onResume() {
		super.onResume();
		// The page-start and resume analytics calls here pair with the page-end and pause calls in
		// onPause.
		MobclickAgent.onPageStart("TaskHistory");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskHistory");
		MobclickAgent.onPause(this);
	}	
}
