/*
 * Drives the login, forgotten-password and two registration screens under Robolectric: each test
 * fills fields by view id, clicks a button and then checks the toast, alert, started activity, app
 * fields or stored preferences that follow. Field checks answer at once with a toast, which
 * toastAfter reads straight after the click. Server answers arrive later, so alertAfter and
 * waitFor poll until a new alert shows or the activity finishes. Most tests start from a number
 * given by register(), newPhone() or loggedIn(), and some confirm the outcome by querying
 * UserClient again through answer().
 */
package com.cyromex.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.user.FindPasswdActivity;
import com.cyromex.ct.user.LoginActivity;
import com.cyromex.ct.user.RegisterOneActivity;
import com.cyromex.ct.user.RegisterThreeActivity;
import com.cyromex.ct.user.RegisterTwoActivity;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-5: log in, forgotten password, registration steps one and two. */
public class UserFlowTest extends AppTest {
	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Expected texts come from the app's own string resources, so the assertions follow whatever
	 * text those resources hold.
	 */
	private static String str(int id) {
		return app().getString(id);
	}

	/** Clicks the button, waits for the answer's alert and returns its message. */
	private static String alertAfter(Activity a, int id) {
		// Remembering the alert shown before the click keeps an alert left from an earlier step
		// from passing as the answer; progress dialogs are excluded because they appear while the
		// request is still running.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(a, id);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != before && d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String toastAfter(Activity a, int id) {
		// Resetting first makes a click that shows no toast return null instead of an older toast;
		// the text is read without waiting, so only a toast shown during the click itself is
		// caught.
		ShadowToast.reset();
		click(a, id);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs the dialog's click handling and anything it posts before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v) {
		// A lone ACTION_UP at the origin with no preceding down event; the tests rely on it to
		// open the gender and birthday dialogs.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static LoginActivity login(Intent intent, String user, String password) {
		// setup() takes the activity through create, start and resume so its views can be filled;
		// the intent may be null, as in the first two tests.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		set(a, R.id.et_username, user);
		set(a, R.id.et_password, password);
		return a;
	}

	@Test
	public void loginStoresUserAndGoesHome() {
		String phone = register();
		LoginActivity a = login(null, phone, "pw");
		click(a, R.id.btn_confirm);
		// The login answer arrives asynchronously, so the test polls until the activity finishes
		// before reading what it started and stored.
		waitFor(() -> a.isFinishing());
		assertEquals(HomeActivity.class.getName(), started(a).getComponent().getClassName());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PrefUtil.readLoginLogin(app()));
		// The stored id must match the userId the server returns for a second login with the same
		// credentials.
		assertEquals(answer(h -> UserClient.userLogin(phone, "pw", h)).optString("userId"),
				PrefUtil.readLoginUserId(app()));
		assertEquals(phone, PrefUtil.readUserInfo(app()).optString("username"));
		assertEquals(phone, app().userinfo.phone);
		assertEquals(phone, PrefUtil.readLoginUserName(app()));
	}

	@Test
	public void loginAnswerCodesAndEmptyFields() {
		String phone = register();
		LoginActivity a = login(null, "", "pw");
		// An empty username and an empty password are each rejected by a toast; the next two cases
		// reach the server and come back as alerts.
		assertEquals(str(R.string.war_username), toastAfter(a, R.id.btn_confirm));
		set(a, R.id.et_username, phone);
		set(a, R.id.et_password, "");
		assertEquals(str(R.string.war_password), toastAfter(a, R.id.btn_confirm));
		set(a, R.id.et_password, "wrong");
		assertEquals(str(R.string.wrong_password), alertAfter(a, R.id.btn_confirm));
		set(a, R.id.et_username, newPhone());
		assertEquals(str(R.string.username_not_exist), alertAfter(a, R.id.btn_confirm));
		// After the failed attempts the screen stays open and no login flag has been saved.
		assertFalse(a.isFinishing());
		assertFalse(PrefUtil.readLoginLogin(app()));
	}

	@Test
	public void forgottenPasswordChangesIt() {
		String phone = register();
		LoginActivity login = login(null, phone, "");
		click(login, R.id.forget_password);
		Intent intent = started(login);
		assertEquals(FindPasswdActivity.class.getName(), intent.getComponent().getClassName());
		FindPasswdActivity a = Robolectric.buildActivity(FindPasswdActivity.class, intent).setup().get();
		set(a, R.id.et_mobile, phone);
		click(a, R.id.btn_sendCaptcha);
		// String.valueOf turns a missing toast into "null" so the poll does not throw; a toast
		// naming the number signals that the code was sent.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(phone));
		set(a, R.id.et_capthca, server.codeFor(phone));
		set(a, R.id.et_newpasswd, "npw");
		set(a, R.id.et_checkpasswd, "npw");
		click(a, R.id.btn_fixpasswd);
		waitFor(() -> a.isFinishing());

		// The intent FindPasswdActivity started on finishing opens the new login screen, which
		// must accept the new password.
		LoginActivity again = login(started(a), phone, "npw");
		click(again, R.id.btn_confirm);
		waitFor(() -> again.isFinishing());
		assertEquals(HomeActivity.class.getName(), started(again).getComponent().getClassName());
	}

	@Test
	public void findPasswdMismatchWrongCodeAndUnknownNumber() {
		String phone = register();
		FindPasswdActivity a = Robolectric.setupActivity(FindPasswdActivity.class);
		set(a, R.id.et_mobile, phone);
		set(a, R.id.et_capthca, "123456");
		set(a, R.id.et_newpasswd, "npw");
		set(a, R.id.et_checkpasswd, "other");
		// A mismatch is caught before any request; once the passwords match, the made-up code
		// 123456 is refused by the server.
		assertEquals(str(R.string.war_password_not_match), toastAfter(a, R.id.btn_fixpasswd));
		set(a, R.id.et_checkpasswd, "npw");
		assertEquals(str(R.string.wrong_sms_code), alertAfter(a, R.id.btn_fixpasswd));
		// The old password still logs in, so the refused request changed nothing.
		assertEquals("0", answer(h -> UserClient.userLogin(phone, "pw", h)).optString("resultcode"));
		set(a, R.id.et_mobile, newPhone());
		// Asking for a code for an unknown number is answered with an alert.
		assertEquals(str(R.string.username_not_exist), alertAfter(a, R.id.btn_sendCaptcha));
	}

	@Test
	public void registerStepOneChecksCodeThenStepTwo() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		click(main, R.id.tv_register);
		RegisterOneActivity a = Robolectric.buildActivity(RegisterOneActivity.class, started(main)).setup().get();
		String phone = newPhone();
		set(a, R.id.et_mobile, phone);
		click(a, R.id.btn_sendCaptcha);
		TextView prompt = a.findViewById(R.id.tv_prompt);
		// Step one reports the sent code in its prompt view rather than in a toast, so the poll
		// waits for the number to appear there.
		waitFor(() -> prompt.getText().toString().contains(phone));
		set(a, R.id.et_capthca, server.codeFor(phone));
		click(a, R.id.btn_down_step);
		waitFor(() -> a.isFinishing());
		assertEquals(RegisterTwoActivity.class.getName(), started(a).getComponent().getClassName());
		// Passing step one leaves the number in app().userinfo for step two to use.
		assertEquals(phone, app().userinfo.phone);
	}

	@Test
	public void registrationAnswerCodes() {
		String phone = register();
		app().userinfo = new UserInfo();
		RegisterOneActivity a = Robolectric.setupActivity(RegisterOneActivity.class);
		set(a, R.id.et_mobile, phone);
		// A number that is already registered is refused as soon as a code is requested.
		assertEquals(str(R.string.username_exist), alertAfter(a, R.id.btn_sendCaptcha));

		String fresh = newPhone();
		set(a, R.id.et_mobile, fresh);
		set(a, R.id.et_capthca, "");
		// An empty code is rejected locally; a wrong one goes to the server and is refused, and no
		// step-two screen is started.
		assertEquals(str(R.string.war_sms_code), toastAfter(a, R.id.btn_down_step));
		set(a, R.id.et_capthca, "abc");
		assertEquals(str(R.string.wrong_sms_code), alertAfter(a, R.id.btn_down_step));
		assertNull(started(a));
	}

	@Test
	public void phoneAndEmailChecks() {
		app().userinfo = new UserInfo();
		RegisterOneActivity a = Robolectric.setupActivity(RegisterOneActivity.class);
		// Each bad number fails a different way: ten digits, a 12 prefix, and a letter in place of
		// the last digit.
		for (String bad : new String[] { "1391234567", "12912345678", "1391234567a" }) {
			set(a, R.id.et_mobile, bad);
			assertEquals(bad, str(R.string.war_invalidMobilePhone), toastAfter(a, R.id.btn_sendCaptcha));
			shadowOf(Looper.getMainLooper()).idle();
			// The looper is idled first so that any request the click posted would have run; no
			// code may exist for the rejected number.
			assertNull(bad, server.codeFor(bad));
		}
		assertTrue(StringUtil.isValidMobile("13912345678"));
		assertTrue(StringUtil.isValidMobile("19912345678"));
		assertFalse(StringUtil.isValidMobile(null));
		assertTrue(StringUtil.isValidEmail("a.b+c@mail.example.com"));
		for (String bad : new String[] { "ab.com", "a@b", "a b@c.com", null })
			assertFalse(bad, StringUtil.isValidEmail(bad));
	}

	/** A new user's step two as left by step one: fromNewUser and a fresh userinfo holding the phone. */
	private static RegisterTwoActivity newUserStepTwo(String phone) {
		app().fromNewUser = true;
		app().userinfo = new UserInfo();
		app().userinfo.phone = phone;
		return Robolectric.setupActivity(RegisterTwoActivity.class);
	}

	@Test
	public void registerStepTwoSavesUserAndLogsIn() {
		String phone = newPhone();
		RegisterTwoActivity a = newUserStepTwo(phone);
		ShadowActivity sa = shadowOf(a);
		set(a, R.id.et_nickname, "n" + phone);
		set(a, R.id.et_password, "pw2");
		set(a, R.id.et_once_password, "pw2");
		touch(a.findViewById(R.id.et_gender));
		// The second item of the gender list, checked below as 女.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		touch(a.findViewById(R.id.et_birthday));
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months count from zero, so 4 is May and the saved birthday reads 1990-05-20.
		picker.updateDate(1990, 4, 20);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		AutoCompleteTextView city = a.findViewById(R.id.et_city);
		ListAdapter cities = city.getAdapter();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < cities.getCount(); i++)
			names.add(cities.getItem(i).toString());
		assertTrue(names.toString(), names.contains("杭州") && names.contains("北京"));
		city.setText("杭州");

		click(a, R.id.iv_avatar_mask);
		// The negative button chooses a picture from the gallery, which the activity requests with
		// ACTION_PICK.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked image's uri leads the activity to ask for a crop, whose result carries the
		// bitmap under "data".
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		sa.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));

		click(a, R.id.btn_down_step);
		waitFor(() -> a.isFinishing());
		assertEquals(HomeActivity.class.getName(), started(a).getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PrefUtil.readLoginLogin(app()));
		UserInfo u = app().userinfo;
		assertEquals(phone, u.phone);
		assertEquals("n" + phone, u.nickname);
		assertEquals("女", u.sex);
		assertEquals("1990-05-20", u.birthday);
		assertEquals("杭州", u.city);
		assertNotEquals("", u.userPhoto);
		// Logging in with the new password succeeds, so step two registered the account with it.
		assertEquals("0", answer(h -> UserClient.userLogin(phone, "pw2", h)).optString("resultcode"));
	}

	@Test
	public void editProfileGoesToStepThree() {
		String phone = loggedIn();
		app().fromNewUser = false;
		// With fromNewUser false the screen edits the logged-in user's profile: the password field
		// is hidden and the nickname is prefilled.
		ActivityController<RegisterTwoActivity> c = Robolectric.buildActivity(RegisterTwoActivity.class).setup();
		RegisterTwoActivity a = c.get();
		assertEquals(View.GONE, a.findViewById(R.id.et_password).getVisibility());
		assertEquals("u" + phone, ((EditText) a.findViewById(R.id.et_nickname)).getText().toString());
		set(a, R.id.et_nickname, "edited");

		mediaStore(); // an avatar from the camera, and the process dies while the camera is in front
		click(a, R.id.iv_avatar_mask);
		// The positive button chooses the camera; its request intent is kept so it can be answered
		// after the restart.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// Saving state, wiping the app's user fields and rebuilding the activity from the bundle
		// reproduces a process restart while the camera is open.
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		app().userinfo = new UserInfo();
		app().userinfo_setting = null;
		c = Robolectric.buildActivity(RegisterTwoActivity.class).setup(saved);
		// The camera result has no data, so the crop that follows depends on what the activity
		// restored from the bundle.
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		shadowOf(c.get()).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		String avatar = app().userinfo_setting.userPhoto;
		// The cropped avatar is kept in userinfo_setting as a local file path.
		assertTrue(avatar, PhotoUtil.isLocalFile(avatar));
		a = c.recreate().get(); // a later configuration change keeps the new avatar
		assertEquals(avatar, app().userinfo_setting.userPhoto);

		click(a, R.id.btn_down_step);
		// The click starts step three at once, with the edited nickname already copied into
		// userinfo_setting.
		Intent three = started(a);
		assertEquals(RegisterThreeActivity.class.getName(), three.getComponent().getClassName());
		assertEquals("edited", app().userinfo_setting.nickname);
		RegisterThreeActivity t = Robolectric.buildActivity(RegisterThreeActivity.class, three).setup().get();
		click(t, R.id.btn_finish); // saved with no Me tab yet in the restarted process
		waitFor(t::isFinishing);
		String id = PrefUtil.readLoginUserId(app());
		// The server's profile for the stored user id shows the new nickname and an uploaded
		// image.
		JSONObject info = answer(h -> UserClient.userInfo(id, h)).optJSONObject("userInfo");
		assertEquals("edited", info.optString("nickname"));
		assertNotEquals("", info.optString("imageUrl"));
	}

	@Test
	public void stepTwoPasswordMismatchAndBirthdayBounds() {
		RegisterTwoActivity a = newUserStepTwo(newPhone());
		set(a, R.id.et_nickname, "n");
		set(a, R.id.et_password, "a");
		set(a, R.id.et_once_password, "b");
		assertEquals(str(R.string.war_password_not_match), toastAfter(a, R.id.btn_down_step));
		set(a, R.id.et_once_password, "a");
		// Worked case: in year Y, the birthdays Y-01-01 (age 0) and (Y-251)-01-01 are refused,
		// while (Y-250)-06-15 is accepted and ends step two.
		int year = Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR);
		for (int age : new int[] { 0, 251 }) {
			set(a, R.id.et_birthday, (year - age) + "-01-01");
			assertEquals("age " + age, str(R.string.war_wrong_birthday), toastAfter(a, R.id.btn_down_step));
		}
		set(a, R.id.et_birthday, (year - 250) + "-06-15");
		ShadowToast.reset();
		click(a, R.id.btn_down_step);
		waitFor(() -> a.isFinishing());
		assertEquals(HomeActivity.class.getName(), started(a).getComponent().getClassName());
	}
}
