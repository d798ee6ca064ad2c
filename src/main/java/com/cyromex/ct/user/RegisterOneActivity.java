/*
 * First registration step: verifies a mobile number by SMS code before moving on to
 * RegisterTwoActivity. sendCode asks the server to text a code and starts a 60-second TimeCount,
 * which keeps the send button disabled and shows the seconds left. goNext sends the number and the
 * typed code for checking. The number is written into the application's shared UserInfo, and that
 * object pre-fills the field when this screen opens. Both paths first validate the number with
 * checkPhone and then check connectivity.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.MainActivity;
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
import org.json.JSONObject;

public class RegisterOneActivity extends Activity implements View.OnClickListener {
	private Button btnCancel, btnDown_step, btn_sendCaptcha;
	/**
	 * Taken from CTApp rather than copied, so changes made here are visible to other screens.
	 */
	private UserInfo userinfo;
	private TextView tv_prompt;
	private EditText etMobile, et_capthca;
	private TimeCount timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_one);
		userinfo = ((CTApp) getApplicationContext()).userinfo;
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnDown_step = (Button) findViewById(R.id.btn_down_step);
		btnDown_step.setOnClickListener(this);
		btn_sendCaptcha = (Button) findViewById(R.id.btn_sendCaptcha);
		btn_sendCaptcha.setOnClickListener(this);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		etMobile.setText(userinfo.phone);
		et_capthca = (EditText) findViewById(R.id.et_capthca);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		// 60000 ms in total with a tick every 1000 ms, which gives a 60-second resend delay.
		timeCount = new TimeCount(60000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.btn_sendCaptcha:
			// The countdown clears clickable while it runs, so taps during those 60 seconds send
			// nothing.
			if (btn_sendCaptcha.isClickable())
				sendCode();
			break;
		case R.id.btn_down_step:
			goNext();
			break;
		default:
			break;
		}
	}

	/**
	 * Requires exactly 11 characters and then passes the number to StringUtil.isValidMobile. A
	 * 10-character entry fails the first test, and both failures show the same centred toast.
	 */
	private boolean checkPhone(String mobilePhone) {
		boolean valid = false;
		if (mobilePhone.length() != 11) {
			Toast toast = Toast.makeText(this, R.string.war_invalidMobilePhone,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (!StringUtil.isValidMobile(mobilePhone)) {
			Toast toast = Toast.makeText(this, R.string.war_invalidMobilePhone,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else
			valid = true;
		return valid;
	}

	private void goNext() {
		String mobilePhone = etMobile.getText().toString().replace(" ", "");
		if (checkPhone(mobilePhone)) {
			String smsCode = et_capthca.getText().toString().replace(" ", "");
			if (smsCode.length() == 0)
				Toast.makeText(this, R.string.war_sms_code, Toast.LENGTH_SHORT)
						.show();
			else if (!NetworkUtil.isNetworkConnected(this))
				DialogUtil.alertNoTitle(this, R.string.network_not_connected);
			else {
				// Stored before the server check, so the shared record keeps this number even if
				// the code is rejected.
				userinfo.phone = mobilePhone;
				final ProgressDialog dialog = ProgressDialog.show(this, "",
						getString(R.string.checking_data), true);
				dialog.show();
				UserClient.checkCode(mobilePhone, smsCode,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								dialog.dismiss();
								String code = JSONUtil.stringForKey(response,
										"resultcode");
								// Result codes depend on the endpoint: here "010101" means an
								// expired code, while in sendCode it means the daily send limit.
								if (code.equals("0")) {
									// Resets the TaskBackFromTakePhoto preference to false before
									// the next step opens.
									PrefUtil.writeTaskBackFromTakePhoto(
											RegisterOneActivity.this, false);
									startActivity(new Intent(
											RegisterOneActivity.this,
											RegisterTwoActivity.class));
									finish();
								} else if (code.equals("-1"))
									DialogUtil.alertNoTitle(
											RegisterOneActivity.this,
											R.string.wrong_sms_code);
								else if (code.equals("010101"))
									DialogUtil.alertNoTitle(
											RegisterOneActivity.this,
											R.string.sms_code_expired);
								else
									DialogUtil.alertNoTitle(
											RegisterOneActivity.this,
											R.string.http_request_failure);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								dialog.dismiss();
								DialogUtil.alertNoTitle(RegisterOneActivity.this,
										R.string.http_request_failure);
							}
						});
			}
		}
	}

	private void sendCode() {
		final String mobilePhone = etMobile.getText().toString()
				.replace(" ", "");
		if (checkPhone(mobilePhone)) {
			if (!NetworkUtil.isNetworkConnected(this))
				DialogUtil.alertNoTitle(this, R.string.network_not_connected);
			else {
				// The button is greyed and the countdown started before the request, so the button
				// stays locked for the full minute even if sending fails.
				btn_sendCaptcha.setBackgroundResource(R.drawable.sendverifycode_disable);
				timeCount.start();
				UserClient.sendCode(mobilePhone,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								// A "0" shows a prompt naming the number. A "010101" shows the
								// daily-limit message, and any other code is reported as the
								// username already existing.
								String code = JSONUtil.stringForKey(response,
										"resultcode");
								if (code.equals("0"))
									tv_prompt.setText("我们已给您的手机号码" + mobilePhone
											+ "发送了一条验证短信，请注意查收。");
								else if (code.equals("010101"))
									DialogUtil
											.alertNoTitle(
													RegisterOneActivity.this,
													R.string.one_phone_one_day_five_times_at_most);
								else
									DialogUtil
											.alertNoTitle(
													RegisterOneActivity.this,
													R.string.username_exist);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								DialogUtil.alertNoTitle(RegisterOneActivity.this,
										R.string.http_request_failure);
							}
						});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegisterOne"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterOne");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its callbacks do not touch the buttons after the activity is gone.
		timeCount.cancel();
	}

	/**
	 * Drives the resend button: it is disabled with a seconds label while counting and restored
	 * when the count ends.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			// Restores the label, the enabled background and clickability so that another code can
			// be requested.
			btn_sendCaptcha.setText(R.string.send_capthca);
			btn_sendCaptcha
					.setBackgroundResource(R.drawable.sendverifycode_button_bg);
			btn_sendCaptcha.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickable is cleared on every tick, and only onFinish sets it back once the
			// countdown has started.
			btn_sendCaptcha.setClickable(false);
			// Integer division truncates the time left, so 45500 ms shows as 45.
			btn_sendCaptcha
					.setText("重新发送" + millisUntilFinished
							/ 1000);
		}
	}
}
