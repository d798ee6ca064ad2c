/*
 * Serves as the third step of registration and as the profile editing form: it collects job,
 * expert status, living areas and a payout account, then submits the whole shared profile through
 * UserClient.saveUser. The profile and the new-user flag come from the application object, and the
 * EXTRA_ORIGIN extra marks a settings launch (the default) or a task launch. A task launch is
 * handled as an edit even for a new user. Job and expert status are picked in dialogs, areas are
 * read back from preferences by setPlace, and confirming expert status opens
 * RegisterPhotoActivity.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.NetworkUtil;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThreeActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key; onCreate and the back button both read it and fall back to ORIGIN_SETTING.
	 */
	public static final String EXTRA_ORIGIN = "origin";

	public static final int ORIGIN_SETTING = 1;
	/**
	 * A task launch is treated as editing an existing account: it changes the title, the userId
	 * and password sources, and the success path.
	 */
	public static final int ORIGIN_TASK = 2;

	private TextView tv_title;
	private Button btnUp_step;
	private Button btnFinish;
	private EditText et_job, et_work_experience, et_live_area, et_alipay;
	private EditText et_alipay_name;

	private UserInfo userinfo;

	/**
	 * Dialog choices; the chosen string goes into the field as it is and is sent unchanged as job.
	 */
	private String[] job_list = { "公司职员", "学生", "家庭主妇", "自由职业者", "其他" };
	/**
	 * Yes/no choices; goFinish sends "否" as 0 and any other non-empty text as 1.
	 */
	private String[] work_list = { "是", "否" };

	private boolean fromNewUser;
	private int mOrigin = ORIGIN_SETTING;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_three);

		// 根据功能来源取用户信息
		fromNewUser = ((CTApp) getApplicationContext()).fromNewUser;
		mOrigin = getIntent().getIntExtra(EXTRA_ORIGIN, ORIGIN_SETTING);

		userinfo = fromNewUser ? ((CTApp) getApplicationContext()).userinfo
				: ((CTApp) getApplicationContext()).userinfo_setting;

		btnUp_step = (Button) this.findViewById(R.id.btn_up_step);
		btnUp_step.setOnClickListener(this);

		btnFinish = (Button) this.findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(this);

		tv_title = (TextView) this.findViewById(R.id.tv_title);

		// Registration wording appears only for a new user who did not come from a task; every
		// other case is an edit.
		if (!fromNewUser || mOrigin == ORIGIN_TASK) {
			tv_title.setText("用户信息");
			btnFinish.setText("提交");
		} else {
			tv_title.setText("用户注册");
			btnFinish.setText("注册");
		}

		et_job = (EditText) this.findViewById(R.id.et_job);
		et_work_experience = (EditText) this
				.findViewById(R.id.et_work_experience);
		et_live_area = (EditText) this.findViewById(R.id.et_live_area);
		et_alipay = (EditText) this.findViewById(R.id.et_alipay);
		et_alipay_name = (EditText) this.findViewById(R.id.et_alipay_name);

		// 内容设置（有可能有保存值需要读取）
		et_job.setText(userinfo.job);
		// The expert field is filled from isVip. The area field is blanked here because initPlace
		// refills it from preferences.
		et_work_experience.setText(userinfo.isVip);
		et_live_area.setText("");
		et_alipay.setText(userinfo.taobao);
		et_alipay_name.setText(userinfo.taobaoName);

		// 工作单选列表初始化
		initJob();

		// 是否专家初始化
		initWorkExperience();

		// 地点
		initPlace();
	}

	private void initJob() {
		// TYPE_NULL stops keyboard input, so the value changes only through the dialog.
		et_job.setInputType(InputType.TYPE_NULL);

		// 将可选内容与ArrayAdapter连接起来
		final ArrayAdapter<String> job_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, job_list);

		et_job.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {

					new AlertDialog.Builder(RegisterThreeActivity.this)
							.setTitle("")
							.setAdapter(job_adapter,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											et_job.setText(job_list[which]);

											dialog.dismiss();
										}
									}).create().show();
				}

				// Returning false also passes the touch on to the EditText, so its normal focus
				// handling still runs.
				return false;
			}
		});
	}

	/**
	 * 设置用户居住地显示
	 */
	public void setPlace() {

		// Joins each stored area's subTitle with ", "; for example, two areas with subTitles A and
		// B give "A, B". When nothing is stored, the field is left empty.
		JSONArray areas = PrefUtil.readArea(this);

		StringBuilder result = new StringBuilder();

		if (areas != null) {
			for (int i = 0; i < areas.length(); i++) {
				JSONObject area;
				try {
					area = areas.getJSONObject(i);
					result.append(JSONUtil.stringForKey(area, "subTitle"));
					if (i != areas.length() - 1) {
						result.append(", ");
					}
				} catch (JSONException e) {
					// A bad element is logged and skipped; the others are still shown.
					e.printStackTrace();
				}
			}
		}

		et_live_area.setText(result.toString());
	}

	private void initPlace() {
		et_live_area.setInputType(InputType.TYPE_NULL);

		et_live_area.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					((CTApp) getApplicationContext()).registerThreeActivity = RegisterThreeActivity.this;
					startActivity(new Intent(RegisterThreeActivity.this,
							AddAreaActivity.class));
				}
				return false;
			}
		});

		// Fills the field at startup from the areas saved in preferences.
		setPlace();
	}

	private void initWorkExperience() {
		et_work_experience.setInputType(InputType.TYPE_NULL);

		// 将可选内容与ArrayAdapter连接起来
		final ArrayAdapter<String> work_adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_dropdown_item, work_list);

		et_work_experience.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {

					new AlertDialog.Builder(RegisterThreeActivity.this)
							.setTitle("")
							.setAdapter(work_adapter,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// "是" asks for confirmation first; "否" is applied
											// directly.
											String str = work_list[which];

											// 生效弹层提示
											if (str.equals("是")) {
												dialog.dismiss();

												new AlertDialog.Builder(
														RegisterThreeActivity.this)
														.setTitle(
																R.string.work_experience_prompt_title)
														.setMessage(
																R.string.work_experience_prompt)
														.setNegativeButton(
																"否",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {

																		// Declining the prompt stores "否" and does not keep
																		// the earlier value.
																		et_work_experience
																				.setText("否");
																		dialog.dismiss();

																	}
																})
														.setPositiveButton(
																"是",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Accepting sets "是" and opens the photo screen. The
																		// take-photo flag is cleared first so that
																		// RegisterPhotoActivity starts from the shared
																		// profile and does not restore state from an earlier
																		// capture.
																		et_work_experience
																				.setText("是");
																		dialog.dismiss();

																		// 获取照片
																		PrefUtil.writeTaskBackFromTakePhoto(
																				RegisterThreeActivity.this,
																				false);

																		startActivity(new Intent(
																				RegisterThreeActivity.this,
																				RegisterPhotoActivity.class));
																	}
																}).show();
											} else {
												et_work_experience.setText(str);
												dialog.dismiss();
											}
										}
									}).show();
				}

				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_up_step:
			// Clears any pending capture state. A settings launch, including one with no extra,
			// reopens RegisterTwoActivity before this screen closes; a task launch only closes.
			PrefUtil.writeTaskBackFromTakePhoto(this, false);
			if (getIntent().getIntExtra(EXTRA_ORIGIN, ORIGIN_SETTING) == ORIGIN_SETTING) {
				startActivity(new Intent(RegisterThreeActivity.this,
						RegisterTwoActivity.class));
			}
			finish();
			break;

		case R.id.btn_finish:
			goFinish();
			break;

		default:
			break;
		}
	}

	private void goFinish() {

		final CTApp app = (CTApp) getApplicationContext();

		if (!NetworkUtil.isNetworkConnected(this)) {
			DialogUtil.alertNoTitle(this, R.string.network_not_connected);
		} else {
			String sex;
			// Sex is sent as 0 for "男", 1 for any other non-empty value and -1 when unset.
			if (userinfo.sex.length() > 0) {
				sex = (userinfo.sex.equals("男") ? "0" : "1");
			} else {
				sex = "-1";
			}

			String work_experience;
			String work_experienceString = et_work_experience.getText()
					.toString();
			// An empty expert field is sent as 0, the same as "否".
			if (work_experienceString.length() > 0) {
				work_experience = work_experienceString.equals("否") ? "0"
						: "1";
			} else {
				work_experience = "0";
			}

			String taobaoNameString = et_alipay_name.getText().toString()
					.trim();

			String taobao = et_alipay.getText().toString().trim();

			// A non-empty account must look like an email address or a mobile number; an empty one
			// is allowed and sent empty. A failed check returns before any dialog or request.
			if (taobao.length() > 0 && !StringUtil.isValidEmail(taobao)
					&& !StringUtil.isValidMobile(taobao)) {
				Toast.makeText(this, R.string.war_invalidTaobao,
						Toast.LENGTH_SHORT).show();

				return;
			}

			String job = et_job.getText().toString();

			// ProgressDialog.show already displays the dialog; every response path below dismisses
			// it.
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					this.getString(R.string.submiting_data), true);
			dialog.show();

			// A new registration sends an empty userId; an edit sends the logged-in id from
			// preferences.
			String userId = "";
			if (!fromNewUser || mOrigin == ORIGIN_TASK) {
				userId = PrefUtil.readLoginUserId(this);
			}

			// A new registration uses the password entered in earlier steps; edits and task
			// launches reuse the stored login password.
			final String password = fromNewUser && mOrigin != ORIGIN_TASK ? userinfo.password
					: PrefUtil.readLoginPassword(this);

			// The areas are taken from preferences and not from the text field, so the joined
			// display string is never submitted.
			JSONArray placesArray = PrefUtil.readArea(this);
			UserClient.saveUser(userId, userinfo.phone, userinfo.nickname,
					userinfo.city, password, sex, userinfo.birthday, job,
					work_experience, taobaoNameString, taobao,
					userinfo.userPhoto, userinfo.photos, placesArray,
					new JsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							dialog.dismiss();
							DialogUtil.alertNoTitle(
									RegisterThreeActivity.this,
									R.string.http_request_failure);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.d("saveUser:", "response------" + response);

							String resultCode = JSONUtil.stringForKey(response,
									"resultcode");

							// A resultcode of "0" means success; any other value shows the failure
							// alert for the current flow.
							if (resultCode.equals("0")) {
								if (fromNewUser && mOrigin != ORIGIN_TASK) {
									// ----这时候加载下用户的相关信息
									PrefUtil.writeLoginUserName(
											RegisterThreeActivity.this,
											userinfo.phone);

									// The login name and password are stored before the follow-up
									// request, so they stay saved whatever that request returns.
									PrefUtil.writeLoginPassword(
											RegisterThreeActivity.this, password);

									// The userId returned by saveUser, not the empty one that was
									// sent, loads the full profile, which afterLogin receives
									// together with the success message.
									String userId = JSONUtil.stringForKey(
											response, "userId");

									UserClient.userInfo(
											userId,
											new JsonHttpResponseHandler() {
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														JSONObject response) {

													dialog.dismiss();

													String resultCode = JSONUtil
															.stringForKey(
																	response,
																	"resultcode");

													if (resultCode
															.equals("0")) {
														app
																.afterLogin(
																		RegisterThreeActivity.this,
																		response,
																		"注册成功");
													} else {
														DialogUtil
																.alertNoTitle(
																		RegisterThreeActivity.this,
																		R.string.get_userinfo_failed_when_register);
													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														Throwable throwable,
														JSONObject errorResponse) {

													dialog.dismiss();
													DialogUtil
															.alertNoTitle(
																	RegisterThreeActivity.this,
																	R.string.http_request_failure);
												}
											});
								} else {
									dialog.dismiss();

									Toast.makeText(
											RegisterThreeActivity.this,
											"用户信息修改成功",
											Toast.LENGTH_SHORT).show();

									// 除了更新外，还需要将刷新上一个页面 (none yet when the process
									// was restarted on a screen above HomeActivity)
									if (app.meFragment != null)
										app.meFragment.refresh();

									// The edit screen closes only on success; a failure keeps it
									// open for another try.
									finish();
								}
							} else {
								dialog.dismiss();
								if (fromNewUser && mOrigin != ORIGIN_TASK) {
									DialogUtil.alertNoTitle(
											RegisterThreeActivity.this,
											R.string.register_failed);
								} else {
									DialogUtil.alertNoTitle(
											RegisterThreeActivity.this,
											"用户信息修改失败");
								}
							}

						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPageStart here pairs with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("RegisterThree"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("RegisterThree");
		MobclickAgent.onPause(this);
	}

}
