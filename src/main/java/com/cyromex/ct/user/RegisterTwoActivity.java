/*
 * Collects the second step of sign-up (nickname, password twice, gender, birthday, city, avatar)
 * or, when the shared flag fromNewUser on the application object is false, edits the existing user
 * settings with the password fields hidden. onCreate picks the working UserInfo from the
 * application object, fills the fields from it, and restores it from preferences first when the
 * screen is being rebuilt after a camera capture. Avatar changes flow through onActivityResult:
 * gallery pick (request 1) or camera capture (request 2) each lead to a square crop (request 3),
 * whose bitmap is shown and saved as the user photo. goNext validates the input and copies it into
 * userinfo, then either registers and logs in through two chained server calls or moves on to
 * RegisterThreeActivity.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.NetworkUtil;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.util.DBManager;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterTwoActivity extends Activity implements View.OnClickListener {
	/**
	 * Copied from the application object in onCreate; selects both the visible fields and the path
	 * goNext takes.
	 */
	private boolean fromNewUser;
	private Button btnUp_step;
	private Button btnDown_step;
	private TextView tv_title;
	private EditText et_nickname;
	private EditText et_password;
	private EditText et_once_password;
	private EditText et_gender;
	private EditText et_birthday;
	private AutoCompleteTextView et_city;
	private ImageView iv_avatar;
	private ImageView iv_avatar_mask;
	/**
	 * Shared instance held by the application object, so edits made here are seen by the other
	 * registration screens.
	 */
	private UserInfo userinfo;
	private String[] gender_list = { "男", "女" };
	private SQLiteDatabase database;
	private String[] mCityNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register_two);

		// When the camera returns into a rebuilt process, the application fields may no longer
		// hold this screen's state, so the values saved in showPickDialog are put back before
		// anything reads them.
		if (PrefUtil.readTaskBackFromTakePhoto(this)) {
			((CTApp) getApplicationContext()).fromNewUser = PrefUtil.readFromNewUser(this);
			if (((CTApp) getApplicationContext()).fromNewUser)
				((CTApp) getApplicationContext()).userinfo = PrefUtil.readUserInfoObj(this);
			else
				((CTApp) getApplicationContext()).userinfo_setting = PrefUtil.readUserInfoObj(this);
		}

		fromNewUser = ((CTApp) getApplicationContext()).fromNewUser;
		userinfo = fromNewUser ? ((CTApp) getApplicationContext()).userinfo : ((CTApp) getApplicationContext()).userinfo_setting;

		btnUp_step = (Button) this.findViewById(R.id.btn_up_step);
		btnUp_step.setOnClickListener(this);

		btnDown_step = (Button) this.findViewById(R.id.btn_down_step);
		btnDown_step.setOnClickListener(this);

		tv_title = (TextView) this.findViewById(R.id.tv_title);
		et_nickname = (EditText) this.findViewById(R.id.et_nickname);
		et_password = (EditText) this.findViewById(R.id.et_password);
		et_once_password = (EditText) this.findViewById(R.id.et_once_password);
		et_gender = (EditText) this.findViewById(R.id.et_gender);
		et_birthday = (EditText) this.findViewById(R.id.et_birthday);
		et_city = (AutoCompleteTextView) this.findViewById(R.id.et_city);

		et_nickname.setText(userinfo.nickname);
		et_gender.setText(userinfo.sex);
		et_birthday.setText(userinfo.birthday);
		et_city.setText(userinfo.city);

		if (!fromNewUser) {
			et_password.setVisibility(View.GONE);
			et_once_password.setVisibility(View.GONE);
			tv_title.setText("用户信息");
		} else {
			tv_title.setText("用户注册");
		}

		// TYPE_NULL keeps the soft keyboard away; the value can only be set through the dialog
		// below.
		et_gender.setInputType(InputType.TYPE_NULL);
		final ArrayAdapter<String> gender_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				gender_list);
		et_gender.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					AlertDialog.Builder altdlg = new AlertDialog.Builder(RegisterTwoActivity.this);
					altdlg.setTitle("").setAdapter(gender_adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							et_gender.setText(gender_list[which]);
							dialog.dismiss();
						}
					}).show();
				}
				// Returning false lets the EditText also handle the touch itself.
				return false;
			}
		});

		final Calendar myCalendar = Calendar.getInstance(Locale.CHINA);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

		// Only a full yyyy-MM-dd value (10 characters) seeds the picker; otherwise the picker
		// opens on the current date.
		if (et_birthday.getText().toString().length() == 10) {
			try {
				myCalendar.setTime(sdf.parse(et_birthday.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's month is 0-based like Calendar.MONTH, so it is stored as given and
				// sdf formats it back 1-based.
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				et_birthday.setText(sdf.format(myCalendar.getTime()));
			}
		};
		et_birthday.setInputType(InputType.TYPE_NULL);
		et_birthday.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					new DatePickerDialog(RegisterTwoActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
							myCalendar.get(Calendar.DAY_OF_MONTH)).show();
				}
				return false;
			}
		});

		// City names are read once into memory and the database is closed right after, so the
		// suggestion adapter needs no open cursor.
		DBManager dbManager = new DBManager(this);
		database = dbManager.openDatabase();
		mCityNames = getCityNames();
		dbManager.closeDatabase();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mCityNames);
		et_city.setAdapter(adapter);

		iv_avatar_mask = (ImageView) this.findViewById(R.id.iv_avatar_mask);
		iv_avatar_mask.setOnClickListener(this);

		iv_avatar = (ImageView) this.findViewById(R.id.iv_avatar);
		// The stored photo is either a local file path, decoded directly, or a server-relative
		// name appended to the application's user_url and loaded asynchronously.
		if (userinfo.userPhoto.length() > 0) {
			if (PhotoUtil.isLocalFile(userinfo.userPhoto)) {
				Bitmap bm = BitmapFactory.decodeFile(userinfo.userPhoto);
				iv_avatar.setImageBitmap(bm);
			} else {
				UrlImageViewHelper.setUrlDrawable(iv_avatar, ((CTApp) getApplicationContext()).user_url + userinfo.userPhoto);
			}
		}
	}

	/**
	 * Requires database to be open; returns an empty array when T_City has no rows, which leaves
	 * the city field without suggestions.
	 */
	private String[] getCityNames() {
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = database.rawQuery("SELECT CityName FROM T_City", null);
		int nCount = cursor.getCount();
		for (int i = 0; i < nCount; i++) {
			cursor.moveToPosition(i);
			names.add(cursor.getString(cursor.getColumnIndex("CityName")));
		}
		cursor.close();

		String[] sa = new String[names.size()];
		names.toArray(sa);
		return sa;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar_mask:
			showPickDialog();
			break;
		case R.id.btn_up_step:
			// A new user is sent back to step one explicitly; in settings mode the screen just
			// closes.
			if (fromNewUser) {
				Intent intent = new Intent(RegisterTwoActivity.this, RegisterOneActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.btn_down_step:
			goNext();
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: nickname, then (new users
	 * only) password, confirmation and match, then birthday age.
	 */
	private void goNext() {
		String nickname = et_nickname.getText().toString().trim();
		String password = et_password.getText().toString();
		String once_password = et_once_password.getText().toString();
		String gender = et_gender.getText().toString();
		String birthday = et_birthday.getText().toString();
		// Removes every space, including inner ones, not just leading and trailing ones.
		String city = et_city.getText().toString().replace(" ", "");

		if (nickname.length() == 0)
			Toast.makeText(this, R.string.war_nickname, Toast.LENGTH_SHORT).show();
		else {
			if (fromNewUser) {
				if (password.length() == 0) {
					Toast.makeText(this, R.string.war_password, Toast.LENGTH_SHORT).show();
					return;
				}

				if (once_password.length() == 0) {
					Toast.makeText(this, R.string.war_once_password, Toast.LENGTH_SHORT).show();
					return;
				}

				if (!password.equals(once_password)) {
					Toast.makeText(this, R.string.war_password_not_match, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Age is only the difference in calendar years; a birthday in the current year gives 0
			// and one 300 years back gives 300, and both are rejected. An empty birthday skips the
			// check.
			if (birthday.length() == 10) {
				int begin = Integer.parseInt(birthday.substring(0, 4));
				int end = Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR);
				int age = end - begin;
				if (age > 250 || age < 1) {
					Toast.makeText(this, R.string.war_wrong_birthday, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Values are written into the shared userinfo before any network call, so they stay
			// even if registration later fails.
			userinfo.nickname = nickname;
			userinfo.sex = gender;
			userinfo.birthday = birthday;
			userinfo.city = city;

			if (fromNewUser) {
				userinfo.password = password;

				// With no connection the user keeps the filled-in form and can retry.
				if (!NetworkUtil.isNetworkConnected(this)) {
					DialogUtil.alertNoTitle(this, R.string.network_not_connected);
					return;
				} else {
					Log.d("register two:", "register start.......");
					final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.submiting_data), true);
					dialog.show();

					// 从本地读取提示区域
					JSONArray placesArray = PrefUtil.readArea(this);

					// The empty string arguments are sent as blank values; the avatar path, extra
					// photos and the locally stored areas go with the new account.
					UserClient.saveUser("", userinfo.phone, userinfo.nickname, userinfo.city, password, userinfo.sex, userinfo.birthday, "",
							"", "", "", userinfo.userPhoto, userinfo.photos, placesArray, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									// A resultcode of "0" means success; the login credentials are
									// stored before the profile is fetched so afterLogin works
									// with a usable saved login.
									if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
										PrefUtil.writeLoginUserName(RegisterTwoActivity.this, userinfo.phone);
										PrefUtil.writeLoginPassword(RegisterTwoActivity.this, userinfo.password);
										String userId = JSONUtil.stringForKey(response, "userId");

										// The progress dialog stays up across both calls and is
										// dismissed in each outcome of the second one.
										UserClient.userInfo(userId, new JsonHttpResponseHandler() {
											@Override
											public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
												dialog.dismiss();
												if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
													((CTApp) getApplicationContext()).afterLogin(RegisterTwoActivity.this, response, "注册成功");
												} else {
													DialogUtil.alertNoTitle(RegisterTwoActivity.this, R.string.get_userinfo_failed_when_register);
												}
											}

											@Override
											public void onFailure(int statusCode, Header[] headers, Throwable throwable,
													JSONObject errorResponse) {
												dialog.dismiss();
												DialogUtil.alertNoTitle(RegisterTwoActivity.this, R.string.http_request_failure);
											}
										});
									} else {
										// Every failure path dismisses the progress dialog before
										// showing its alert, so the screen is never left blocked.
										dialog.dismiss();
										DialogUtil.alertNoTitle(RegisterTwoActivity.this, R.string.register_failed);
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
									dialog.dismiss();
									DialogUtil.alertNoTitle(RegisterTwoActivity.this, R.string.http_request_failure);
								}
							});
				}
			} else {
				// In settings mode nothing is sent here; the updated userinfo is carried forward
				// through the shared object.
				Intent intent = new Intent(RegisterTwoActivity.this, RegisterThreeActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	private void showPickDialog() {
		new AlertDialog.Builder(this).setTitle("设置头像...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Request code 1: image picked from the media store; its content URI comes
						// back in the result data.
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(intent, 1);
					}
				}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Request code 2: the camera writes to a timestamped file under
						// PhotoUtil.getImagePath(), so the result intent carries no image.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
						String photoPath = PhotoUtil.getImagePath() + sdf.format(new Date()) + ".jpg";
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
						// Path, return flag, userinfo and mode are saved before launching so
						// onCreate and startPhotoZoom2 can recover them if this activity is
						// destroyed while the camera runs.
						PrefUtil.writeTaskPhotoPath(RegisterTwoActivity.this, photoPath);
						PrefUtil.writeTaskBackFromTakePhoto(RegisterTwoActivity.this, true);
						PrefUtil.writeUserInfoObj(RegisterTwoActivity.this, userinfo);
						PrefUtil.writeFromNewUser(RegisterTwoActivity.this, fromNewUser);
						startActivityForResult(intent, 2);
					}
				}).show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The state saved for a capture is kept only while its photo goes on to cropping, so a
		// later recreation of this screen does not bring the old user back.
		if (requestCode != 2 || resultCode != RESULT_OK)
			PrefUtil.writeTaskBackFromTakePhoto(this, false);
		// Cancelled or failed results change nothing; the avatar stays as it was.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case 2:
			startPhotoZoom2();
			break;
		case 1:
			if (data != null)
				startPhotoZoom(data.getData(), resultCode);
			break;
		case 3:
			if (data != null)
				setPicToView(data);
			break;
		}
	}

	/**
	 * Asks for a 1:1 crop scaled to 300 by 300 pixels, returned inline as a bitmap ("return-data")
	 * under request code 3.
	 */
	public void startPhotoZoom(Uri uri, int resultCode) {
		if (uri == null)
			DialogUtil.alertNoTitle(this, "获取照片失败");
		else {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		}
	}

	public void startPhotoZoom2() {
		// The capture path comes from preferences rather than a field, so it survives recreation
		// of the activity during capture.
		String photoPath = PrefUtil.readTaskPhotoPath(this);
		PhotoUtil.writeToFile(photoPath);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Handles request code 3: shows the cropped bitmap, encodes it as JPEG at quality 60 and
	 * stores the file path returned by PhotoUtil.writeToFile as the new userPhoto. With no extras
	 * the avatar and userPhoto stay unchanged.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			iv_avatar.setImageBitmap(photo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				byte[] photoBytes = stream.toByteArray();
				userinfo.userPhoto = PhotoUtil.writeToFile(photoBytes, 0);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start/end and resume/pause are reported in pairs so the analytics page time covers
		// only when this screen is in the foreground.
		MobclickAgent.onPageStart("RegisterTwo");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterTwo");
		MobclickAgent.onPause(this);
	}
}
