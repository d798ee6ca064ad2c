/*
 * Robolectric tests drive the profile screens and the Me tab of HomeActivity against the server:
 * step three of the profile form, the proof-photo screen, the living-area list and map, the payee
 * dialog and the settings menu. Most tests set state on app() and in PrefUtil, start activities,
 * act on views and dialogs, then check what the screens show and what the server holds through
 * serverInfo(). Dialog buttons go through press(), which idles the main looper so that their
 * listeners run before the next assertion. Helpers at the end build area JSON and real JPEG bytes,
 * and read values back from list rows.
 */
package com.cyromex.ct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.cyromex.ct.me.MeFragment;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.user.AddAreaActivity;
import com.cyromex.ct.user.GetAreaActivity;
import com.cyromex.ct.user.RegisterPhotoActivity;
import com.cyromex.ct.user.RegisterThreeActivity;
import com.cyromex.ct.user.RegisterTwoActivity;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9 and 15: profile step three, proof photos, living areas, the area map and the Me tab. */
public class ProfileTest extends AppTest {
	/** Reverse geocoding answers one fixed address in Hangzhou. */
	@Implements(Geocoder.class)
	public static class HangzhouGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "浙江省杭州市上城区解放路");
			a.setThoroughfare("解放路");
			return Collections.singletonList(a);
		}
	}

	/**
	 * With origin 2 the form opens as an edit of the logged-in user. The title and button show
	 * this, and the living-area field is prefilled with the stored area's subtitle.
	 */
	@Test
	public void stepThreeFromTaskSavesProfileAndRefreshesMe() throws Exception {
		String phone = loggedIn();
		app().fromNewUser = true; // registered in this run: origin 2 must still update, not register
		// Home is set up before step three so that the refresh checked at the end has a Me tab to
		// update.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		PrefUtil.writeArea(app(), new JSONArray().put(area("西湖", "文三路")));
		Intent it = new Intent(home, RegisterThreeActivity.class).putExtra("origin", 2);
		RegisterThreeActivity three = Robolectric.buildActivity(RegisterThreeActivity.class, it).setup().get();
		assertEquals("用户信息", text(three, R.id.tv_title));
		assertEquals("提交", text(three, R.id.btn_finish));
		assertEquals("文三路", text(three, R.id.et_live_area));

		tap(three.findViewById(R.id.et_job));
		// Item 1 of the job list is the one shown as 学生.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("学生", text(three, R.id.et_job));
		tap(three.findViewById(R.id.et_work_experience));
		// The work-experience dialog needs an item choice and then its positive button. Choosing 是
		// also starts RegisterPhotoActivity, as the following assertion shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("是", text(three, R.id.et_work_experience));
		assertEquals(RegisterPhotoActivity.class.getName(), started(three).getComponent().getClassName());
		tap(three.findViewById(R.id.et_live_area));
		assertEquals(AddAreaActivity.class.getName(), started(three).getComponent().getClassName());
		// The application holds this very step-three instance while it is open.
		assertTrue(app().registerThreeActivity == three);

		((EditText) three.findViewById(R.id.et_alipay_name)).setText("张三");
		((EditText) three.findViewById(R.id.et_alipay)).setText("zs@example.com");
		three.findViewById(R.id.btn_finish).performClick();
		// The submit is answered asynchronously, so the test waits for the screen to finish before
		// it reads the toast.
		waitFor(three::isFinishing);
		assertEquals("用户信息修改成功", ShadowToast.getTextOfLatestToast());
		// The form's fields reach the server under other keys: the job as job, the work-experience
		// answer as isSpecial, and the account and name as taobao and taobaoName.
		JSONObject info = serverInfo();
		assertEquals(phone, info.getString("username"));
		assertEquals("学生", info.getString("job"));
		assertEquals("是", info.getString("isSpecial"));
		assertEquals("zs@example.com", info.getString("taobao"));
		assertEquals("张三", info.getString("taobaoName"));
		// places comes from the area written to PrefUtil before the screen opened.
		assertEquals("文三路", info.getJSONArray("places").getJSONObject(0).getString("subTitle"));
		// the Me tab that HomeActivity handed over is refreshed from the server
		waitFor(() -> "zs@example.com".equals(app().userinfo.taobao));
		// The job arrives in the same refresh as taobao, so it is checked without waiting again.
		assertEquals("学生", app().userinfo.job);
	}

	/**
	 * imageView2 fills photos slot 1 and imageView3 fills slot 2. Slot 0 is never touched and
	 * stays an empty string.
	 */
	@Test
	public void proofPhotosFromGalleryAndCamera() throws Exception {
		app().fromNewUser = false;
		app().userinfo_setting = new UserInfo();
		mediaStore();
		ActivityController<RegisterPhotoActivity> screen = Robolectric.buildActivity(RegisterPhotoActivity.class).setup();
		RegisterPhotoActivity photos = screen.get();

		photos.findViewById(R.id.imageView2).performClick();
		// The negative button of the source dialog picks from the gallery. The positive button at
		// the camera step opens the camera.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = started(photos);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		byte[] jpg = jpeg(40, 30);
		// The shadow resolver serves these JPEG bytes for the uri, so the activity copies them
		// into a local file that is then compared byte for byte.
		shadowOf(photos.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg));
		shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		String gallery = app().userinfo_setting.photos.get(1);
		assertTrue(gallery, PhotoUtil.isLocalFile(gallery));
		assertArrayEquals(jpg, Files.readAllBytes(new File(gallery).toPath()));
		// The bitmap shown keeps the JPEG's 40 px width.
		assertEquals(40, shown(photos, R.id.imageView2).getWidth());

		photos.findViewById(R.id.imageView3).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent camera = started(photos);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output path is stored in PrefUtil, where it outlives the activity.
		// EXTRA_OUTPUT carries the file uri of that same path.
		String path = PrefUtil.readTaskPhotoPath(photos);
		assertEquals(Uri.fromFile(new File(path)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera's result is a 50 by 20 JPEG at the path it was given.
		Files.write(new File(path).toPath(), jpeg(50, 20));
		Bundle saved = new Bundle(); // the process dies while the camera is in front
		screen.saveInstanceState(saved);
		// Clearing both user objects leaves the rebuilt screen only its saved bundle and
		// preferences to recover slot 1 and the pending camera path from.
		app().userinfo = new UserInfo();
		app().userinfo_setting = null;
		screen = Robolectric.buildActivity(RegisterPhotoActivity.class).setup(saved);
		photos = screen.get();
		// Camera results carry no data intent, so the activity must take the file from the stored
		// path.
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(path, app().userinfo_setting.photos.get(2));
		assertEquals(gallery, app().userinfo_setting.photos.get(1));
		assertEquals(50, shown(photos, R.id.imageView3).getWidth());
		assertEquals("", app().userinfo_setting.photos.get(0));
		// A recreate after the result must not lose slot 2.
		screen.recreate(); // a later configuration change keeps the new photo
		assertEquals(path, app().userinfo_setting.photos.get(2));
	}

	@Test
	public void livingAreasListAddEditDelete() throws Exception {
		PrefUtil.writeArea(app(), new JSONArray().put(area("甲", "甲路")).put(area("乙", "乙路")));
		app().fromNewUser = false;
		app().userinfo_setting = new UserInfo();
		RegisterThreeActivity three = Robolectric.setupActivity(RegisterThreeActivity.class);
		// Stored areas are shown as their subtitles joined by ", " in stored order.
		assertEquals("甲路, 乙路", text(three, R.id.et_live_area));
		tap(three.findViewById(R.id.et_live_area));
		Intent toAreas = started(three);

		AddAreaActivity areas = Robolectric.buildActivity(AddAreaActivity.class, toAreas).setup().get();
		ListView list = areas.findViewById(R.id.lv_area);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("乙路", text(row(list, 1), R.id.tv_subtitle));
		// Delete buttons stay hidden until btn_edit is pressed.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_delete).getVisibility());
		areas.findViewById(R.id.btn_edit).performClick();
		// The row is fetched again because row() builds a fresh view that reflects the adapter's
		// current mode.
		View delete = row(list, 0).findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(1, list.getAdapter().getCount());
		// Deleting row 0 writes through to PrefUtil immediately, so 乙 becomes index 0.
		assertEquals("乙路", PrefUtil.readArea(app()).getJSONObject(0).getString("subTitle"));
		areas.findViewById(R.id.btn_edit).performClick();
		shadowOf(list).performItemClick(0);
		Intent edit = started(areas);
		assertEquals(GetAreaActivity.class.getName(), edit.getComponent().getClassName());
		// After the deletion, index 0 is the 乙 area.
		assertEquals(0, edit.getIntExtra("index", -1));
		assertTrue(areas.isFinishing());

		// Each case builds a new list screen from the same intent, because the previous one
		// finished.
		areas = Robolectric.buildActivity(AddAreaActivity.class, toAreas).setup().get();
		areas.findViewById(R.id.btn_addarea).performClick();
		Intent add = started(areas);
		assertEquals(GetAreaActivity.class.getName(), add.getComponent().getClassName());
		// A missing index extra means a new area is added rather than one edited.
		assertFalse(add.hasExtra("index"));

		areas = Robolectric.buildActivity(AddAreaActivity.class, toAreas).setup().get();
		areas.onBackPressed();
		assertTrue(areas.isFinishing());
		// Going back from the list refreshes step three's field, which now holds only the
		// remaining area.
		assertEquals("乙路", text(three, R.id.et_live_area));
	}

	@Test
	@Config(shadows = HangzhouGeocoder.class)
	public void mapLongPressNamesAndStoresArea() throws Exception {
		// Starting from one old area, the add appends a second and the edit of index 0 then
		// replaces 旧. Both stored areas therefore end up as the geocoded place.
		PrefUtil.writeArea(app(), new JSONArray().put(area("旧", "旧路")));
		for (int index : new int[] { -1, 0 }) { // adding (from btn_addarea), then editing area 0
			Intent it = new Intent(app(), GetAreaActivity.class);
			if (index >= 0)
				it.putExtra("index", index);
			GetAreaActivity get = Robolectric.buildActivity(GetAreaActivity.class, it).setup().get();
			MapView map = get.findViewById(R.id.map);
			fix(LAT, LNG); // the first fix centres the map, where the long press lands
			// Idling lets the camera move to the fix before the long press.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(map.performLongClick());
			// The label is added as the map's last child once geocoding answers. Its text is the
			// title and the thoroughfare joined by a newline.
			waitFor(() -> map.getChildAt(map.getChildCount() - 1) instanceof TextView);
			assertEquals("浙江省杭州市上城区解放路\n解放路", ((TextView) map.getChildAt(map.getChildCount() - 1)).getText().toString());
			get.findViewById(R.id.btn_confirm).performClick();
			assertEquals(AddAreaActivity.class.getName(), started(get).getComponent().getClassName());
			assertTrue(get.isFinishing());
		}
		JSONArray stored = PrefUtil.readArea(app());
		assertEquals(2, stored.length());
		for (int i = 0; i < 2; i++) {
			JSONObject a = stored.getJSONObject(i);
			assertEquals("浙江省杭州市上城区解放路", a.getString("title"));
			assertEquals("解放路", a.getString("subTitle"));
			// The stored point equals the fix because the press lands at the map centre, where the
			// first fix placed the camera.
			assertEquals(LAT, a.getDouble("latitude"), 1e-9);
			assertEquals(LNG, a.getDouble("longitude"), 1e-9);
		}
	}

	@Test
	public void meTabShowsTotalsAndSettingsMenu() throws Exception {
		String phone = loggedIn();
		File avatar = new File(PhotoUtil.getImagePath(), "avatar.jpg");
		Files.write(avatar.toPath(), jpeg(33, 22));
		// Saves an empty job and no places with the avatar path, then returns the server's record
		// for that user.
		JSONObject stored = update(phone, "", avatar.getPath(), new JSONArray());
		// The bonus is added only to the stored copy and never sent to the server, so a later
		// refresh from the server loses it.
		stored.put("bonus", new JSONArray().put(new JSONObject().put("weekMoney", "12.5").put("totalMoney", "3")
				.put("weekPoint", "2").put("totalPoints", "7")));
		PrefUtil.writeUserInfo(app(), stored);
		// With userinfo null, Home rebuilds it from the stored JSON, bonus included.
		app().userinfo = null; // rebuilt from the stored user
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_tab_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MeFragment me = app().meFragment;
		View view = me.getView();
		assertTrue(me.isVisible());
		assertEquals("u" + phone, text(view, R.id.tv_nickname));
		// Money is shown with two decimals and points as given: 12.5 becomes 12.50 and 3 becomes
		// 3.00, while 2 and 7 are unchanged.
		assertEquals("[12.50, 3.00, 2, 7]", values(view).toString());
		ImageView shownAvatar = view.findViewById(R.id.iv_avatar);
		// The avatar loads asynchronously. A width of 33 shows that it is the file written above.
		waitFor(() -> shownAvatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shownAvatar.getDrawable()).getBitmap().getWidth() == 33);

		view.findViewById(R.id.btn_set).performClick();
		// The settings menu is a popup window whose content view serves all four items below.
		View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.menu_refresh).performClick();
		// The refreshed record has no bonus, so every value falls back to zero.
		waitFor(() -> values(view).get(0).equals("0.00"));
		assertEquals("[0.00, 0.00, 0, 0]", values(view).toString());

		File cached = new File(PhotoUtil.getImagePath(), "cached.jpg");
		Files.write(cached.toPath(), jpeg(4, 4));
		// Clearing the cache deletes files in PhotoUtil's image directory.
		menu.findViewById(R.id.menu_cache).performClick();
		assertFalse(cached.exists());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.menu_set).performClick();
		assertEquals(RegisterTwoActivity.class.getName(), started(home).getComponent().getClassName());
		// Editing from the menu is not a new registration, and userinfo_setting carries the
		// current user.
		assertFalse(app().fromNewUser);
		assertEquals(phone, app().userinfo_setting.phone);

		menu.findViewById(R.id.menu_logout).performClick();
		// The logout item closes the popup before its confirmation dialog opens.
		assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
		// Confirming clears the stored login and the user in memory, and returns to MainActivity.
		assertFalse(PrefUtil.readLoginLogin(app()));
		assertNull(app().userinfo);
	}

	@Test
	public void payeeDialogSavesAccount() throws Exception {
		String phone = loggedIn();
		// the rest of the profile is kept: job, expert flag and living area
		app().userinfo = new UserInfo(update(phone, "学生", "", new JSONArray().put(area("西湖", "文三路"))));
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_tab_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View view = app().meFragment.getView();
		payee(view, "李四", "13900001111");
		// The save is answered asynchronously, so the test waits for its toast.
		waitFor(() -> "用户信息修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject info = serverInfo();
		assertEquals("13900001111", info.getString("taobao"));
		assertEquals("李四", info.getString("taobaoName"));
		assertEquals("学生", info.getString("job"));
		assertEquals("是", info.getString("isSpecial"));
		assertEquals("文三路", info.getJSONArray("places").getJSONObject(0).getString("subTitle"));
		waitFor(() -> "13900001111".equals(app().userinfo.taobao));
	}

	/**
	 * The progress dialog shown by the first Home must still close when the held answer arrives
	 * after Home has been recreated.
	 */
	@Test
	public void meRefreshAnsweredAfterHomeIsMadeAnew() {
		loggedIn();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.home_tab_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		app().meFragment.getView().findViewById(R.id.btn_set).performClick();
		ProgressDialog progress;
		// holds back the server's answer (its calls lock it) till Home is made anew, as on turning the phone
		synchronized (server) {
			shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_refresh).performClick();
			progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			home.recreate();
		}
		// The test passes once the old dialog is hidden.
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void accountChecksRefuseBadInput() throws Exception {
		loggedIn();
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_tab_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View view = app().meFragment.getView();
		// A name of only spaces is refused with the name warning.
		payee(view, "  ", "zs@example.com");
		assertEquals(home.getString(R.string.war_invalidTaobaoName), ShadowToast.getTextOfLatestToast());
		payee(view, "张三", "not-an-account");
		// An account that is neither an 11-digit number nor an email address, such as those
		// accepted in the payee test, is refused.
		assertEquals(home.getString(R.string.war_invalidTaobao), ShadowToast.getTextOfLatestToast());
		// With no progress dialog, no request went out.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // nothing sent

		RegisterThreeActivity three = Robolectric.setupActivity(RegisterThreeActivity.class);
		((EditText) three.findViewById(R.id.et_alipay)).setText("12345");
		three.findViewById(R.id.btn_finish).performClick();
		assertEquals(home.getString(R.string.war_invalidTaobao), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void userInfoWithoutBonusOrPlaces() throws Exception {
		UserInfo u = new UserInfo(new JSONObject().put("username", "13900000000"));
		// Without a bonus array, money and points default to the string "0". Without places,
		// rowPlaces is empty.
		assertEquals("0", u.weekMoney);
		assertEquals("0", u.totalPoint);
		assertEquals(0, u.rowPlaces.length());
		// toJSON writes an empty places array rather than leaving the key out, both for a new
		// object and for a copy.
		assertEquals(0, new UserInfo().toJSON().getJSONArray("places").length());
		assertEquals(0, new UserInfo(u).toJSON().getJSONArray("places").length());
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the payee dialog of the Me tab, fills it in and presses save. */
	private static void payee(View me, String name, String account) {
		// The save path runs through the same press() as the other dialogs, so the looper is idle
		// when the caller asserts.
		me.findViewById(R.id.me_bt_setAccountPayee).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_alipay_name)).setText(name);
		((EditText) dialog.findViewById(R.id.et_alipay)).setText(account);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a button of the latest dialog; its listener runs from the main looper. */
	private static void press(int which) {
		// which is one of the DialogInterface button constants, such as BUTTON_POSITIVE or
		// BUTTON_NEGATIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Updates the logged-in user on the server (expert, with that job, avatar and places); its userInfo. */
	private static JSONObject update(String phone, String job, String avatar, JSONArray places) {
		String id = PrefUtil.readLoginUserId(app());
		// saveUser's arguments are positional, and the nickname is always "u" + phone, which the
		// Me tab test checks. The empty list and places are passed in the order the client
		// expects.
		answer(h -> UserClient.saveUser(id, phone, "u" + phone, "杭州", "pw", "0", "1990-01-01", job, "1", "", "", avatar,
				new ArrayList<String>(), places, h));
		return serverInfo();
	}

	/** The logged-in user as the server now has it. */
	private static JSONObject serverInfo() {
		String id = PrefUtil.readLoginUserId(app());
		// optJSONObject gives null when the answer has no userInfo.
		return answer(h -> UserClient.userInfo(id, h)).optJSONObject("userInfo");
	}

	private static JSONObject area(String title, String subTitle) throws Exception {
		// Every test area sits at the same LAT/LNG point.
		return new JSONObject().put("title", title).put("subTitle", subTitle).put("latitude", LAT).put("longitude", LNG);
	}

	/** Touches a field the way a finger lifts off it (the fields open their choices on ACTION_UP). */
	private static void tap(View v) {
		// Sends only an ACTION_UP at (0, 0) with zero times, with no preceding ACTION_DOWN.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row on each call.
		return list.getAdapter().getView(position, null, list);
	}

	/** The value column of the Me tab's four rows. */
	private static List<String> values(View me) {
		ListView list = me.findViewById(R.id.lv_info);
		Adapter adapter = list.getAdapter();
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			ret.add(text(adapter.getView(i, null, list), R.id.tv_value));
		return ret;
	}

	private static Bitmap shown(Activity a, int id) {
		// Fails with ClassCastException if the view shows anything other than a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	/** A real JPEG file's bytes. */
	private static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An RGB image with no alpha channel, all black, that the JPEG writer accepts.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}
