/*
 * Shows one task taken from the launching intent: a map centred on its coordinates with a single
 * marker, two fragment tabs switched by a radio group, and an accept/execute button.
 * setupAcceptBtn uses the task's status, reserving user and creation time to hide the button or
 * put it in accept or execute mode, recorded in bBtnExecute. Pressing the button checks the stored
 * map location against a distance limit, sends a status update through TaskClient, and on success
 * opens the question screen. A RESULT_OK from that screen closes this one, and lifecycle callbacks
 * are forwarded to the MapView and to analytics.
 */
package com.cyromex.ct.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qzone.QZone;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class DetailTaskActivity extends FragmentActivity implements
		AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, View.OnClickListener 
{
	/**
	 * Request code for the question screen, matched in onActivityResult to decide whether to
	 * finish.
	 */
	private static final int REQ_TAKE_QUESTION = 1;

	private Button bt_back;
	private Button bt_share;
	private Button btn_acceptTask;
	private FragmentTabHost tabHost;
	private MapView mapView;
	private AMap aMap;
	private RadioGroup radioGroup;
	private TextView tv_taskName;
	private String tabs[] = { "detail", "updateinfo" };
	private Class<?>[] classes = { TaskDetailFragment.class,TaskUpdateinfoFragment.class };
	private Task task;
	private int DEFAULT_ZOOM_LEVEL = 14;
	private String UNSTART = "0";
	/**
	 * True when the button is in execute mode; it selects status "3" instead of "2" and changes
	 * how the server's resultcode is read.
	 */
	private boolean bBtnExecute = false;
	/**
	 * Public and static, so it is shared process-wide; set on every accept press and never reset
	 * in this class.
	 */
	public  static boolean acceptTask = false;
	/**
	 * The 1000 default is overwritten in onCreate with the application's doTaskLimit before any
	 * distance check runs.
	 */
	private int CheckMeters = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detail_task);
		CheckMeters = ((CTApp) getApplication()).doTaskLimit;
		// The task must be read before setupAcceptBtn and setUpMap, which dereference its fields;
		// without the extra both would throw NullPointerException.
		task = (Task) getIntent().getSerializableExtra("task");

		tv_taskName = (TextView) findViewById(R.id.tv_taskName);
		tv_taskName.setText(R.string.task_detail);
		bt_back = (Button) findViewById(R.id.tv_back);
		bt_back.setOnClickListener(this);
		bt_share = (Button) findViewById(R.id.bt_share);
		bt_share.setOnClickListener(this);
				
		btn_acceptTask = (Button) findViewById(R.id.btn_acceptTask);
		btn_acceptTask.setOnClickListener(this);
		setupAcceptBtn();

		// 地图相关设置
		mapView = (MapView) findViewById(R.id.map);
		// The MapView gets the saved state before setUpMap calls getMap, so the map exists when
		// the camera and marker are set.
		mapView.onCreate(savedInstanceState);
		setUpMap();

		init();
	}

	/**
	 * Example: the current user reserved the task and createTime is yesterday 10:00 with now
	 * 09:00; the 24-hour deadline, 10:00 today, is still ahead, so the button is hidden and a
	 * warning shown. At 11:00 the deadline has passed and the button returns to accept mode. An
	 * unparseable or empty createTime leaves overTime null, keeping execute mode for the reserver.
	 */
	private void setupAcceptBtn(){
		bBtnExecute = false;
		if(!task.status.equals(UNSTART)){
			btn_acceptTask.setVisibility(View.GONE);
		} else if(task.reserveUser.length() > 0) {			
			// Parsing uses "yyyy-MM-dd HH:mm:ss"; a ParseException is only printed, leaving
			// overTime null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date now = new Date();
			
			Date overTime = null;
			if(task.createTime.length() > 0) {
				try {
					overTime = sdf.parse(task.createTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			String userId = PrefUtil.readLoginUserId(this);
			
			if(task.reserveUser.equals(userId)) {
				btn_acceptTask.setBackgroundResource(R.drawable.execute_button_bg);
				bBtnExecute = true;
				if(overTime != null && overTime.before(now)) {
					Calendar myCalendar = Calendar.getInstance(Locale.CHINA);
					myCalendar.setTime(overTime);
					myCalendar.add(Calendar.HOUR_OF_DAY, 24);
					if(myCalendar.getTime().after(now)) {
						btn_acceptTask.setVisibility(View.GONE);
						DialogUtil.alertNoTitle(this, R.string.limit_accept_task_warning);
					} else {
						btn_acceptTask.setBackgroundResource(R.drawable.accept_button_bg);
						bBtnExecute = false;
					}
				}
			} else {
				// For another user's reservation the button is hidden only while createTime lies
				// in the future.
				if(overTime != null && overTime.after(now)) {
					btn_acceptTask.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * lantitude and longitude are strings parsed with Double.valueOf, so a non-numeric value
	 * throws NumberFormatException. The camera uses zoom 14 with zero tilt and bearing.
	 */
	private void setUpMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}

		LatLng latLng = new LatLng(Double.valueOf(task.lantitude),
				Double.valueOf(task.longitude));
		CameraPosition camPos = new CameraPosition(latLng, DEFAULT_ZOOM_LEVEL,
				0, 0);
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setOnMarkerClickListener(this);
		aMap.setInfoWindowAdapter(this);

		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(latLng);
		markerOption
			.title(task.title)
			.snippet(task.address);
		markerOption.perspective(true);
		markerOption.draggable(false);
		markerOption.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_arrow));
		aMap.addMarker(markerOption);
	}

	/**
	 * tabs[i] is paired with classes[i] by index, so both arrays must keep the same length and
	 * order; the tab widget is hidden because the radio group drives tab changes.
	 */
	private void init() {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.getTabWidget().setVisibility(View.GONE);
		for (int i = 0; i < tabs.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(tabs[i]).setIndicator(tabs[i]),
					classes[i], null);
		}

		// 默认选中tab
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						switch (checkedId) {
						case R.id.tab_details:
							((ImageView) findViewById(R.id.bottom_border))
									.setImageResource(R.drawable.task_details_tab_border);
							tabHost.setCurrentTabByTag(tabs[0]);
							break;
						case R.id.tab_updateinfo:
							((ImageView) findViewById(R.id.bottom_border))
									.setImageResource(R.drawable.task_details_tab_border2);
							tabHost.setCurrentTabByTag(tabs[1]);
							break;
						default:
							break;
						}
					}
				});
		((RadioButton) radioGroup.getChildAt(0)).toggle();
	}
	
	/**
	 * Returns the same Task instance, so the local changes made after a successful accept are
	 * visible through it.
	 */
	public Task getTask(){
		return task;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskDetailMap");
		MobclickAgent.onResume(this);

		if (mapView != null) {
			mapView.onResume();
		}
		
		// A preference flag read on every resume hides the button after returning from the
		// question flow.
		if(PrefUtil.readTaskBackFromQuestion(this)) {
			btn_acceptTask.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskDetailMap");
		MobclickAgent.onPause(this);

		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}

	/**
	 * Both preference flags are cleared before the question screen opens, and its result arrives
	 * under REQ_TAKE_QUESTION.
	 */
	private void gotoQuestion(){
		PrefUtil.writeTaskBackFromTakePhoto(this, false);
		PrefUtil.writeTaskIsHistory(this, false);
		
		Intent intent = new Intent(this, TaskQuestionActivity.class);
		intent.putExtra("task", task);
		startActivityForResult(intent, REQ_TAKE_QUESTION);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
		if(resultCode == RESULT_OK && requestCode == REQ_TAKE_QUESTION){
			finish();
		}
	}
	
	/**
	 * Inclusive limit: with CheckMeters 1000, a 1000.0 m line distance returns true and 1000.5 m
	 * returns false.
	 */
	private boolean checkDistance(LatLng startLatlng, LatLng endLatlng) {	
		float meters = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
		if (meters > this.CheckMeters) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Distance is checked twice: against takeTaskLimit before the request, and against CheckMeters
	 * after a successful response, before the question screen opens.
	 */
	private void acceptTask(){
		final String userId = PrefUtil.readLoginUserId(this);
		
		CTApp app = (CTApp) getApplication();
		final double lat = PrefUtil.readMapLatitude(this);
		final double lng = PrefUtil.readMapLongitude(this);
		float dist = AMapUtils.calculateLineDistance(new LatLng(lat, lng),
				new LatLng(Double.valueOf(task.lantitude), Double.valueOf(task.longitude)));
		
		if(dist > app.takeTaskLimit){
			DialogUtil.alertNoTitle(this, R.string.too_far_to_take);
			return;
		}
		
		final ProgressDialog progress = DialogUtil.showProgess(this);
		// The button stays unclickable while the request runs and is re-enabled in both callbacks,
		// so repeated presses cannot send duplicate updates.
		btn_acceptTask.setClickable(false);
		TaskClient.updateTaskStatus(
					task.taskId, userId,
					this.bBtnExecute ? "3" : "2",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							progress.dismiss();
							btn_acceptTask.setClickable(true);
							String code = JSONUtil.stringForKey(response, "resultcode");
							boolean ret = false;
							boolean over = false;
							// In execute mode "-1" means the task is over and any other code
							// counts as success. In accept mode any code other than "-1" succeeds,
							// and the task is then marked locally as reserved by this user, with
							// the server's actionTime as createTime and status "0".
							if(bBtnExecute) {
								if(code.equals("-1")) {
									over = true;
								} else  {
									ret = true;
								}
							}else {
								if (!code.equals("-1")){
									ret = true;
									task.reserveUser = userId;
									task.createTime = JSONUtil.stringForKey(response, "actionTime");
									task.status = "0";
								}
							}
							
							// "over" takes priority; otherwise a failure gets the generic
							// accept-failed alert.
							if (over) {
								DialogUtil.alertNoTitle(
										DetailTaskActivity.this,
										R.string.task_over);
							} else if (!ret) {
								DialogUtil.alertNoTitle(
										DetailTaskActivity.this,
										R.string.accept_failed);
							}

							if (ret) {
								// check distance
								if (lat != 0 && lng != 0) {
									LatLng startLatLng = new LatLng(lat, lng);
									LatLng endLatLng = new LatLng(Double
											.valueOf(task.lantitude), Double
											.valueOf(task.longitude));
									if (!checkDistance(startLatLng, endLatLng)) {
										DialogUtil.alertNoTitle(
												DetailTaskActivity.this,
												R.string.too_far_task);
									} else {
										gotoQuestion();
									}
								} else {
									// gps location fail
									DialogUtil.alertNoTitle(
											DetailTaskActivity.this,
											R.string.cannot_identify_your_location);
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							progress.dismiss();
							btn_acceptTask.setClickable(true);
							DialogUtil.alertNoTitle(DetailTaskActivity.this,
									R.string.http_request_failure);
						}
					});
	}

	/**
	 * The SDK is initialised on every share. The text is built from the task's name and title, and
	 * QZone is hidden from the platform list.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(getString(R.string.app_name));

		String shareText = String.format(
				"在%s有任务:%s.点击http://www.app-download.example/下载边逛边赚钱",
				task.name, task.title);
		oks.setText(shareText);
		oks.setUrl("http://company-site.example");// 微信朋友圈分享的链接
		oks.setSilent(true);
		oks.disableSSOWhenAuthorize();
		oks.addHiddenPlatform(QZone.NAME); 
		oks.show(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.bt_share:
			showShare();
			break;
		case R.id.btn_acceptTask:
			// The static flag is set before the request is sent, whatever its outcome.
			acceptTask = true;
			acceptTask();
			break;
		default:
			break;
		}
	}
}
