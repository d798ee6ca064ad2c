/*
 * Resets a forgotten password in two server calls. sendCode checks the number and asks for an SMS
 * code, and a TimeCount locks the send button for sixty seconds. changePasswd checks the fields
 * one at a time and sends number, new password and code. On success it returns to LoginActivity.
 * Each server result code maps to its own message, and the same code means different things in the
 * two calls.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.R;
import com.cyromex.ct.network.NetworkUtil;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Forgotten password: an SMS code is sent to a registered number, then the code and the new
 * password (typed twice) change it.
 */
public class FindPasswdActivity extends Activity implements View.OnClickListener {
	private Button btn_sendCaptcha, btn_fixpasswd;
	private EditText etMobile, et_capthca, et_newpasswd, et_checkpasswd;
	private TimeCount timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepasswd);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		et_capthca = (EditText) findViewById(R.id.et_capthca);
		et_newpasswd = (EditText) findViewById(R.id.et_newpasswd);
		et_checkpasswd = (EditText) findViewById(R.id.et_checkpasswd);
		btn_sendCaptcha = (Button) findViewById(R.id.btn_sendCaptcha);
		btn_sendCaptcha.setOnClickListener(this);
		btn_fixpasswd = (Button) findViewById(R.id.btn_fixpasswd);
		btn_fixpasswd.setOnClickListener(this);
		findViewById(R.id.tv_back).setOnClickListener(this);
		// Sixty seconds in one-second ticks. onTick locks the send button and onFinish unlocks it.
		timeCount = new TimeCount(60000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case R.id.btn_sendCaptcha:
			// The button is not clickable while the countdown runs, so a second send is blocked
			// until it ends.
			if (btn_sendCaptcha.isClickable())
				sendCode();
			break;
		case R.id.btn_fixpasswd:
			changePasswd();
			break;
		default:
			break;
		}
	}

	private String getPhone() {
		// Spaces are removed first, so a number typed as "138 0000 0000" is checked without them.
		String mobilePhone = etMobile.getText().toString().replace(" ", "");
		if (!StringUtil.isValidMobile(mobilePhone)) {
			Toast.makeText(this, R.string.war_invalidMobilePhone,
					Toast.LENGTH_SHORT).show();
			// A null return means the toast is already shown and the caller just stops.
			return null;
		}
		return mobilePhone;
	}

	private void sendCode() {
		final String mobilePhone = getPhone();
		if (mobilePhone == null)
			return;
		if (!NetworkUtil.isNetworkConnected(this)) {
			DialogUtil.alertNoTitle(this, R.string.network_not_connected);
			return;
		}
		// The countdown starts before the reply arrives, so the button stays locked for a minute
		// even if the request fails.
		timeCount.start();
		UserClient.sendCode(mobilePhone, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				String code = JSONUtil.stringForKey(response, "resultcode");
				// "010102": the number is registered, which is what this screen needs.
				if (code.equals("010102"))
					Toast.makeText(FindPasswdActivity.this,
							"我们已给您的手机号码" + mobilePhone + "发送了一条验证短信，请注意查收。",
							Toast.LENGTH_LONG).show();
				else if (code.equals("0"))
					DialogUtil.alertNoTitle(FindPasswdActivity.this,
							R.string.username_not_exist);
				else if (code.equals("010101"))
					DialogUtil.alertNoTitle(FindPasswdActivity.this,
							R.string.one_phone_one_day_five_times_at_most);
				else
					DialogUtil.alertNoTitle(FindPasswdActivity.this,
							R.string.http_request_failure);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				DialogUtil.alertNoTitle(FindPasswdActivity.this,
						R.string.http_request_failure);
			}
		});
	}

	private void changePasswd() {
		String mobilePhone = getPhone();
		if (mobilePhone == null)
			return;
		String smsCode = et_capthca.getText().toString().replace(" ", "");
		String password = et_newpasswd.getText().toString();
		// Checks run in order and only the first problem is shown: empty code, empty password,
		// mismatched repeat, then no network.
		if (smsCode.length() == 0)
			Toast.makeText(this, R.string.war_sms_code, Toast.LENGTH_SHORT).show();
		else if (password.length() == 0)
			Toast.makeText(this, R.string.war_password, Toast.LENGTH_SHORT).show();
		else if (!password.equals(et_checkpasswd.getText().toString()))
			Toast.makeText(this, R.string.war_password_not_match,
					Toast.LENGTH_SHORT).show();
		else if (!NetworkUtil.isNetworkConnected(this))
			DialogUtil.alertNoTitle(this, R.string.network_not_connected);
		else {
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					getString(R.string.submiting_data), true);
			UserClient.changePasswd(mobilePhone, password, smsCode,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							dialog.dismiss();
							String code = JSONUtil.stringForKey(response,
									"resultcode");
							// Here "0" is success, "-1" is a wrong SMS code, and "010101" means
							// the number is not registered, unlike in sendCode.
							if (code.equals("0")) {
								Toast.makeText(FindPasswdActivity.this,
										"密码修改成功", Toast.LENGTH_SHORT).show();
								// Goes back to the login screen, where the new password can be
								// used.
								startActivity(new Intent(FindPasswdActivity.this,
										LoginActivity.class));
								finish();
							} else if (code.equals("-1"))
								DialogUtil.alertNoTitle(FindPasswdActivity.this,
										R.string.wrong_sms_code);
							else if (code.equals("010101"))
								DialogUtil.alertNoTitle(FindPasswdActivity.this,
										R.string.username_not_exist);
							else
								DialogUtil.alertNoTitle(FindPasswdActivity.this,
										R.string.http_request_failure);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							dialog.dismiss();
							DialogUtil.alertNoTitle(FindPasswdActivity.this,
									R.string.http_request_failure);
						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FindPasswd");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindPasswd");
		MobclickAgent.onPause(this);
	}

	/**
	 * Count-down on the send button. The label shows the whole seconds left, so 42500 ms left
	 * shows 42.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the original label and makes the button clickable again so a new code can
			// be asked for.
			btn_sendCaptcha.setText(R.string.send_capthca);
			btn_sendCaptcha.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickable is set on every tick, so the lock holds for the whole countdown.
			btn_sendCaptcha.setClickable(false);
			btn_sendCaptcha.setText("重新发送" + millisUntilFinished / 1000);
		}
	}
}
