package com.cyromex.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.task.DetailTaskActivity;
import com.cyromex.ct.task.TaskQuestionActivity;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.view.XListView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-13: home tabs, task map, task list, task detail. Reserves tasks 102, 106, 101, 105 (one each). */
public class TaskTest extends AppTest {
	private static String userId() {
		return PrefUtil.readLoginUserId(app());
	}

	private static String reserve(String taskId) {
		// Status "2" asks for a reservation; the tests treat resultcode "0" as success.
		return answer(h -> TaskClient.updateTaskStatus(taskId, userId(), "2", h)).optString("resultcode");
	}

	/** The task as the server's tasks answer gives it to the logged-in user at LAT/LNG. */
	private static Task task(String taskId) throws Exception {
		// Page 1 of the tasks around LAT/LNG, with type "0".
		JSONArray all = answer(h -> TaskClient.tasksList(userId(), 1, LAT, LNG, "0", h)).getJSONArray("result");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("taskId").equals(taskId))
				return new Task(all.getJSONObject(i));
		throw new AssertionError(taskId);
	}

	private static DetailTaskActivity detail(Task task) {
		Intent intent = new Intent(app(), DetailTaskActivity.class).putExtra("task", task);
		return Robolectric.buildActivity(DetailTaskActivity.class, intent).setup().get();
	}

	/** Task 102 as reserved by reserveUserId until actionTime, hours from now. */
	private static Task reserved(String reserveUserId, int hours) throws Exception {
		// Uses the default time zone; the long literal keeps the product long, e.g. 1 h gives
		// +3,600,000 ms.
		String until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() + hours * 3600000L));
		return new Task(new JSONObject().put("taskId", "102").put("title", "饮料货架检查").put("lantitude", "30.2741")
				.put("longitude", "120.1626").put("status", "0").put("reserveUserId", reserveUserId)
				.put("actionTime", until).put("remarks", new JSONArray()));
	}

	private static String lastAlert() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The message of the dialog that follows the request's progress dialog. */
	private static String alertAfterRequest() {
		// ProgressDialog is an AlertDialog, so the latest alert is the progress one until the
		// request ends.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return lastAlert();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The markers shown in the map view: its child views tagged with a Marker. */
	private static List<View> markers(MapView map) {
		List<View> ret = new ArrayList<View>();
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getTag() instanceof Marker)
				ret.add(map.getChildAt(i));
		return ret;
	}

	/** Pans the map as a drag does; the tasks around it load 2 s after it stops. */
	private static void panReloads(MapView map) {
		View before = markers(map).get(0);
		// The pan target is the third shop's area; idle(2) moves the looper clock past the 2 s
		// wait, and a new first marker shows the markers were rebuilt.
		map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(30.2585, 120.1622), 14, 0, 0)));
		idle(2);
		waitFor(() -> markers(map).size() == 3 && markers(map).get(0) != before);
	}

	@Test
	public void homeTabsAndFeed() {
		loggedIn();
		assertEquals("0", reserve("102"));
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		int[] tabs = { R.id.home_tab_task, R.id.home_tab_dynamic, R.id.home_tab_other, R.id.home_tab_me };
		Class<?>[] kinds = { com.cyromex.ct.task.TaskFragment.class, DynamicFragment.class,
				com.cyromex.ct.other.OtherFragment.class, com.cyromex.ct.me.MeFragment.class };
		// Tabs are tried from last to first; fragment tags "0" to "3" follow tab order, and only
		// the chosen one is shown.
		for (int i = tabs.length - 1; i >= 0; i--) {
			home.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = 0; j < tabs.length; j++) {
				android.support.v4.app.Fragment f = home.getSupportFragmentManager().findFragmentByTag("" + j);
				assertEquals(kinds[j], f.getClass());
				assertEquals(i + "/" + j, i != j, f.isHidden());
			}
		}
		home.findViewById(R.id.home_tab_dynamic).performClick();
		XListView feed = home.findViewById(R.id.xListView);
		// Header, the day's title row, the reservation, footer.
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 4);
		assertEquals("抢接任务：饮料货架检查\n好又多超市(武林店)",
				((TextView) feed.getAdapter().getView(2, null, feed).findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void taskMap() {
		loggedIn();
		// With the stored location reset, no markers appear until the first fix.
		PrefUtil.writeMapLocation(app(), 0, 0);
		PrefUtil.writeTaskFilterCanNot(app(), true);
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		MapView map = home.findViewById(R.id.map);
		idle(1);
		assertEquals(0, markers(map).size());
		// One map, so one location request.
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		fix(LAT, LNG);
		waitFor(() -> markers(map).size() == 3);

		// The shop next to the fix holds tasks 101 and 102; the first fix centred the map, so it
		// shows inside the view, and its info window lists them.
		View shop = null;
		for (View m : markers(map))
			if (((Marker) m.getTag()).getPosition().latitude == 30.2741)
				shop = m;
		// Runs pending layout, so the marker bounds are measured.
		idle(0);
		assertTrue(shop.getLeft() >= 0 && shop.getTop() >= 0 && shop.getRight() <= map.getWidth()
				&& shop.getBottom() <= map.getHeight() && map.getHeight() > 0);
		shop.performClick();
		ListView tasks = map.findViewById(R.id.task_list);
		assertEquals(2, tasks.getAdapter().getCount());
		assertEquals("门店服务调查", ((Map<?, ?>) tasks.getAdapter().getItem(0)).get("taskName"));
		tasks.performItemClick(tasks.getAdapter().getView(0, null, tasks), 0, 0);
		Intent open = started(home);
		assertEquals(DetailTaskActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101", ((Task) open.getSerializableExtra("task")).taskId);

		// My location: back to the fix, reloaded.
		View before = markers(map).get(0);
		home.findViewById(R.id.gps).performClick();
		LatLng target = map.getMap().getCameraPosition().target;
		assertEquals(LAT, target.latitude, 1e-9);
		assertEquals(LNG, target.longitude, 1e-9);
		waitFor(() -> markers(map).size() == 3 && markers(map).get(0) != before);
		View before2 = markers(map).get(0);
		home.findViewById(R.id.refreshMap).performClick();
		waitFor(() -> markers(map).size() == 3 && markers(map).get(0) != before2);
		// A pan after that refresh, and one after the screen comes back (which reloads), reload.
		panReloads(map);
		View before3 = markers(map).get(0);
		// Coming back from pause reloads the markers.
		c.pause().resume();
		waitFor(() -> markers(map).size() == 3 && markers(map).get(0) != before3);
		panReloads(map);

		// Filter: neither kind gives no task; both kinds bring all three shops back.
		for (boolean on : new boolean[] { false, true }) {
			home.findViewById(R.id.tv_filter).performClick();
			PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
			popup.getContentView().findViewById(R.id.ckb_acceptable).performClick();
			popup.getContentView().findViewById(R.id.ckb_unaccept).performClick();
			// Both boxes toggle together: both off gives "-1" and both on gives "0", as in
			// reloadTypeFollowsFilter.
			assertEquals(on ? "0" : "-1", PrefUtil.getReloadType(app()));
			popup.dismiss();
			if (on)
				waitFor(() -> markers(map).size() == 3);
			else {
				waitFor(() -> markers(map).isEmpty());
				// An empty result also shows a toast.
				assertEquals(app().getString(R.string.no_task_data), ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void robBadgeOpensRobListWithCountdown() {
		loggedIn();
		assertEquals("0", reserve("106"));
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		TextView count = home.findViewById(R.id.tv_acceptedcount);
		waitFor(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());
		home.findViewById(R.id.bt_robBadge).performClick();
		idle(1);
		ListView rob = home.findViewById(R.id.lv_listtask_rob);
		assertEquals(View.VISIBLE, rob.getVisibility());
		assertEquals(1, rob.getAdapter().getCount());
		TextView left = rob.getChildAt(0).findViewById(R.id.tv_time_left);
		// The pattern admits 1 h 50–59 min left on the reservation of 106.
		assertTrue(left.getText().toString(), left.getText().toString().matches("余:1时5\\d分\\d+秒"));
		assertEquals("便利店货架检查", ((TextView) rob.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

		// The countdown ends with the screen.
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) rob.getAdapter().getItem(0);
		// After destroy the countdown no longer writes the row, so the blanked value stays blank 2
		// s later.
		c.pause().stop().destroy();
		row.put("time_left", "");
		idle(2);
		assertEquals("", row.get("time_left"));
	}

	@Test
	public void firstFixLoadFailingAfterHomeClosed() throws Exception {
		loggedIn();
		PrefUtil.writeMapLocation(app(), 0, 0);
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(1);
		// The fix's task request is still out when Home closes; its failure comes after.
		offline(() -> {
			fix(LAT, LNG);
			shadowOf(Looper.getMainLooper()).idle();
			c.pause().stop().destroy();
		});
		assertTrue(c.get().isDestroyed());
	}

	@Test
	public void taskListPages() throws Exception {
		loggedIn();
		PrefUtil.writeTaskFilterCanNot(app(), true);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.radio_list).performClick();
		idle(1);
		XListView list = home.findViewById(R.id.lv_listtask);
		// 8 rows: header, six tasks and footer.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		assertEquals("门店服务调查", ((Map<?, ?>) list.getItemAtPosition(1)).get("name"));

		// Pull to refresh, from the third shop now: its tasks come first.
		PrefUtil.writeMapLocation(app(), 30.2585, 120.1622);
		pull(list);
		waitFor(() -> "便利店服务调查".equals(((Map<?, ?>) list.getItemAtPosition(1)).get("name")));
		assertEquals(8, list.getAdapter().getCount());
		// Position 1 is the first task after the header.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals("105", ((Task) started(home).getSerializableExtra("task")).taskId);
		// A pull with no network fails; the page shown stays the one load-more goes on from.
		offline(() -> pull(list));
		// The failed pull alerts, and the earlier page is kept.
		assertEquals(app().getString(R.string.http_request_failure), lastAlert());

		// Load more: the footer asks for the next page; all six tasks fit on the first, so none is added.
		View footer = list.getAdapter().getView(7, null, list);
		footer.performClick();
		assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		idle(1);
		waitFor(() -> footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		assertEquals(8, list.getAdapter().getCount());

		// Eleven tasks at a shop in Ningbo: ten on the first page, the eleventh added by load-more.
		PrefUtil.writeMapLocation(app(), 29.87, 121.55);
		pull(list);
		// 12 rows are header, ten tasks and footer; load-more adds the eleventh, giving 13, and
		// position 11 is that task.
		waitFor(() -> list.getAdapter().getCount() == 12);
		footer.performClick();
		idle(1);
		waitFor(() -> list.getAdapter().getCount() != 12);
		assertEquals(13, list.getAdapter().getCount());
		list.performItemClick(null, 11, list.getItemIdAtPosition(11));
		assertEquals("117", ((Task) started(home).getSerializableExtra("task")).taskId);
	}

	@Test
	public void taskDetail() throws Exception {
		loggedIn();
		DetailTaskActivity a = detail(task("101"));
		// Money shows with two decimals.
		assertEquals("8.00", ((TextView) a.findViewById(R.id.task_money)).getText().toString());
		assertEquals("5", ((TextView) a.findViewById(R.id.task_question_count)).getText().toString());
		assertEquals("到店后请先观察门店整体情况，再逐项回答。", ((TextView) a.findViewById(R.id.task_description)).getText().toString());
		a.findViewById(R.id.tab_updateinfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("门店已重新装修", ((TextView) a.findViewById(R.id.updateinfo)).getText().toString());
		assertEquals("2015-03-02", ((TextView) a.findViewById(R.id.date)).getText().toString());

		// The map shows the task's marker; tapping it shows title and address.
		MapView map = a.findViewById(R.id.map);
		assertEquals(1, markers(map).size());
		markers(map).get(0).performClick();
		assertEquals("门店服务调查\n杭州市下城区武林广场1号", ((TextView) map.getChildAt(map.getChildCount() - 1)).getText().toString());

		a.findViewById(R.id.bt_share).performClick();
		Intent share = started(a);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("门店服务调查"));

		// Accepting near the shop reserves the task and opens its questions.
		a.findViewById(R.id.btn_acceptTask).performClick();
		AtomicReference<Intent> next = new AtomicReference<Intent>();
		// Keeps the first started intent it finds, so later polls cannot replace it.
		waitFor(() -> next.updateAndGet(i -> i != null ? i : started(a)) != null);
		assertEquals(TaskQuestionActivity.class.getName(), next.get().getComponent().getClassName());
		assertEquals(userId(), ((Task) next.get().getSerializableExtra("task")).reserveUser);
		assertEquals(userId(), task("101").reserveUser);
	}

	@Test
	public void acceptButtonFollowsReservation() throws Exception {
		loggedIn();
		Object[][] cases = { // reserved by, hours from now, button shown, execute mode, warning
				{ userId(), 1, true, true, false }, { userId(), -1, false, true, true },
				{ userId(), -25, true, false, false }, { "someone", 1, false, false, false },
				{ "someone", -1, true, false, false } };
		for (Object[] c : cases) {
			// Reset so the null check sees only this case's dialog.
			ShadowAlertDialog.reset();
			// An own reservation that ended 1 h ago is blocked with a warning; 25 h ago, accepting
			// is offered again.
			DetailTaskActivity a = detail(reserved((String) c[0], (Integer) c[1]));
			View button = a.findViewById(R.id.btn_acceptTask);
			String what = c[0] + " " + c[1];
			assertEquals(what, c[2], button.getVisibility() == View.VISIBLE);
			// getCreatedFromResId tells which background drawable the button was given.
			assertEquals(what, c[3] == Boolean.TRUE ? R.drawable.execute_button_bg : R.drawable.accept_button_bg,
					shadowOf(button.getBackground()).getCreatedFromResId());
			if (c[4] == Boolean.TRUE)
				assertEquals(app().getString(R.string.limit_accept_task_warning), lastAlert());
			else
				assertNull(what, ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void acceptChecksBothDistances() throws Exception {
		loggedIn();
		DetailTaskActivity a = detail(task("105"));
		// Over takeTask (3000 m) from the shop: refused before asking the server.
		PrefUtil.writeMapLocation(app(), 30.22, 120.1622);
		a.findViewById(R.id.btn_acceptTask).performClick();
		assertEquals(app().getString(R.string.too_far_to_take), lastAlert());
		assertFalse(userId().equals(task("105").reserveUser));
		// About 1.8 km away: reserved, but over doTask (1000 m) to start it.
		PrefUtil.writeMapLocation(app(), LAT, LNG);
		a.findViewById(R.id.btn_acceptTask).performClick();
		assertEquals(app().getString(R.string.too_far_task), alertAfterRequest());
		assertEquals(userId(), task("105").reserveUser);
		// No question screen is opened.
		assertNull(started(a));
	}

	@Test
	public void executeAfterReservationOver() throws Exception {
		loggedIn();
		// The screen still holds a reservation the server no longer has.
		DetailTaskActivity a = detail(reserved(userId(), 1));
		a.findViewById(R.id.btn_acceptTask).performClick();
		assertEquals(app().getString(R.string.task_over), alertAfterRequest());
		assertNull(started(a));
	}

	@Test
	public void reloadTypeFollowsFilter() {
		// can is on for i ≥ 2 and can-not for odd i: neither gives "-1", only can-not "2", only
		// can "1", both "0".
		String[] types = { "-1", "2", "1", "0" };
		for (int i = 0; i < 4; i++) {
			PrefUtil.writeTaskFilterCan(app(), i >= 2);
			PrefUtil.writeTaskFilterCanNot(app(), i % 2 == 1);
			assertEquals(types[i], PrefUtil.getReloadType(app()));
		}
	}
}
