/*
 * Launch screen with login and register buttons. If the stored login flag is set, it logs in again
 * at once with the saved name and password. On success, CTApp.afterLogin stores the user and moves
 * on to the home screen. Both buttons finish this activity, so it does not stay under the screen
 * they open.
 */
package com.cyromex.ct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.user.LoginActivity;
import com.cyromex.ct.user.RegisterOneActivity;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Launcher. A user who logged in before is logged in again with the stored name and password and
 * sent home; otherwise (or when that fails) the welcome screen stays with its two buttons.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btn_userLogin).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);

		// The flag is written true by CTApp.afterLogin, so auto-login only happens after one
		// successful login.
		if (PrefUtil.readLoginLogin(this)) {
			login();
		}
	}

	private void login() {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				getString(R.string.logining), true);
		// Both credentials are read from preferences here, not from any field on screen.
		UserClient.userLogin(PrefUtil.readLoginUserName(this),
				PrefUtil.readLoginPassword(this),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						dialog.dismiss();
						// Any result code other than "0" just closes the dialog and leaves the
						// welcome screen showing.
						if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
							((CTApp) getApplicationContext()).afterLogin(
									MainActivity.this, response,
									getString(R.string.login_succeed));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A network failure is silent; the user can still press the login button.
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_userLogin:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case R.id.tv_register:
			// Registration starts from an empty UserInfo, and fromNewUser marks this path for the
			// registration screens.
			CTApp app = (CTApp) getApplicationContext();
			app.fromNewUser = true;
			app.userinfo = new UserInfo();
			startActivity(new Intent(this, RegisterOneActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both the page name and the activity session are reported, and they are closed again in
		// onPause.
		MobclickAgent.onPageStart("Main");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Main");
		MobclickAgent.onPause(this);
	}
}
