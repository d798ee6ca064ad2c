/*
 * Signs a user in with the typed username and password. On success it stores both in preferences
 * and hands the server response to CTApp.afterLogin. Input is checked locally and connectivity is
 * checked before a single UserClient.userLogin request runs behind a progress dialog. Task limits
 * from the response are copied into the application object and TaskClient.RADIUS, and result codes
 * are mapped to specific error dialogs.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.MainActivity;
import com.cyromex.ct.R;
import com.cyromex.ct.network.NetworkUtil;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private Button btnCancel, btnConfirm, btnForgetPasswd;
	private EditText et_username, et_password;
	/**
	 * Intent extra whose string is sent with the login request; getStringExtra gives null when the
	 * caller leaves it out.
	 */
	public final static String EXTRA_CLIENT_ID = "extra_client_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		btnForgetPasswd = (Button) findViewById(R.id.forget_password);
		btnForgetPasswd.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		// Pre-fills the username that the last successful login saved.
		String username = PrefUtil.readLoginUserName(this);
		et_username.setText(username);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.btn_confirm:
			login();
			break;
		case R.id.forget_password:
			startActivity(new Intent(this, FindPasswdActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	private void login() {
		// Spaces are removed from the username only; the password is sent exactly as typed.
		final String username = et_username.getText().toString()
				.replace(" ", "");
		final String password = et_password.getText().toString();
		// Checks run in order and stop at the first failure: empty username, then empty password,
		// then no network.
		if (username.length() == 0) {
			Toast.makeText(this, R.string.war_username, Toast.LENGTH_SHORT)
					.show();
		} else if (password.length() == 0) {
			Toast.makeText(this, R.string.war_password, Toast.LENGTH_SHORT)
					.show();
		} else if (!NetworkUtil.isNetworkConnected(this)) {
			DialogUtil.alertNoTitle(this, R.string.network_not_connected);
		} else {
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					getString(R.string.logining), true);
			dialog.show();
			UserClient.userLogin(username, password, getIntent()
					.getStringExtra(EXTRA_CLIENT_ID),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							dialog.dismiss();
							CTApp app = ((CTApp) getApplication());
							// These are copied before the result code is checked, so any
							// successful HTTP response overwrites the limits; optInt gives 0 for a
							// missing key.
							app.doTaskLimit = response.optInt("doTask");
							app.takeTaskLimit = response.optInt("takeTask");
							app.lookTaskLimit = response.optInt("lookTask");
							// The look-task limit is also used as the task search radius.
							TaskClient.RADIUS = app.lookTaskLimit;
							String code = JSONUtil.stringForKey(response,
									"resultcode");
							// Only "0" saves the credentials. The next two codes are the server's
							// answers for an unknown user and a wrong password, and any other code
							// gets the generic failure message.
							if (code.equals("0")) {
								PrefUtil.writeLoginUserName(LoginActivity.this,
										username);
								PrefUtil.writeLoginPassword(LoginActivity.this,
										password);
								((CTApp) getApplicationContext()).afterLogin(
										LoginActivity.this, response, "登录成功");

							} else if (code.equals("010101"))
								DialogUtil.alertNoTitle(LoginActivity.this,
										R.string.username_not_exist);
							else if (code.equals("010102"))
								DialogUtil.alertNoTitle(LoginActivity.this,
										R.string.wrong_password);
							else
								DialogUtil.alertNoTitle(LoginActivity.this,
										R.string.login_failed);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// Network and HTTP errors land here. Both callbacks dismiss the
							// dialog, so it does not stay on screen after a reply.
							dialog.dismiss();
							DialogUtil.alertNoTitle(LoginActivity.this,
									R.string.http_request_failure);
						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UserLogin"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserLogin");
		MobclickAgent.onPause(this);
	}
}
