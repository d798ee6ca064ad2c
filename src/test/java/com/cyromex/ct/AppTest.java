package com.cyromex.ct;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;

import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.util.PrefUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import taskserver.TaskServer;

/** Runs the app under Robolectric against the task server from stubs/server. */
@RunWith(ServerRunner.class)
public abstract class AppTest {
	static final TaskServer server = ServerRunner.server;

	/** A near location by the first shop of the server's data (Hangzhou). */
	protected static final double LAT = 30.2745, LNG = 120.1630;

	protected static CTApp app() {
		return (CTApp) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper, where android-async-http delivers its answers, until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		// 15 s deadline. Each round idles the main looper and then sleeps 10 ms so the HTTP worker
		// threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Hands the platform a location fix, as the device's GPS would. */
	protected static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/** Calls the server through the app's own client and waits for the JSON answer. */
	protected static JSONObject answer(java.util.function.Consumer<JsonHttpResponseHandler> call) {
		final AtomicReference<JSONObject> ret = new AtomicReference<JSONObject>();
		// Only a JSONObject success is captured. A failure or an array answer leaves ret null, and
		// the test times out after 15 s.
		call.accept(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				ret.set(response);
			}
		});
		waitFor(() -> ret.get() != null);
		return ret.get();
	}

	/**
	 * Runs the step with no network: the one request it makes goes to a proxy that drops it
	 * unanswered. Returns once the app has been told of that failure.
	 */
	protected static void offline(Runnable step) throws IOException {
		AsyncHttpClient client = HttpClient.getClient();
		// Port 0 picks any free port, with a backlog of 1 on loopback only.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// No retries, so exactly one connection reaches the proxy.
			client.setMaxRetriesAndTimeout(0, 0);
			client.setProxy("127.0.0.1", proxy.getLocalPort());
			step.run();
			// Idled so the step's request is handed to the pool before the accept.
			shadowOf(Looper.getMainLooper()).idle();
			// Fails after 15 s instead of hanging if no request comes.
			proxy.setSoTimeout(15000);
			// The connection is closed with no reply, which the client reports as a failure.
			proxy.accept().close();
			waitFor(() -> ((ThreadPoolExecutor) client.getThreadPool()).getActiveCount() == 0);
		} finally {
			// The shared client is put back for later tests: the proxy is removed and the default
			// retries restored.
			client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			client.setMaxRetriesAndTimeout(AsyncHttpClient.DEFAULT_MAX_RETRIES, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
		}
	}

	/** Drags the list down from its top past its header, as a finger does, and lets its refresh start. */
	protected static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// At XListView's ratio of 1.8, the moves open the header by 272 px and then 277 px, 549 px
		// in all.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 500, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
		// Gives the release's follow-up work a second of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Seeded from the clock so separate runs against one server start at different numbers.
	 */
	private static int phones = (int) (System.nanoTime() % 10000000);

	/** A mobile number nobody has used on this server yet. */
	protected static String newPhone() {
		// "139" plus eight digits is 11 digits and passes StringUtil.isValidMobile. Example:
		// 1234567 becomes "13901234568".
		return String.format("139%08d", ++phones % 100000000);
	}

	/** Registers a user with UserClient.saveUser and returns its phone; the password is "pw". */
	protected static String register() {
		String phone = newPhone();
		ArrayList<String> photos = new ArrayList<String>();
		JSONObject ret = answer(h -> UserClient.saveUser("", phone, "u" + phone, "杭州", "pw", "男", "1990-01-01", "", "", "", "",
				"", photos, new JSONArray(), h));
		// The assertion message carries the whole answer, so a refused registration shows why.
		assertTrue(ret.toString(), ret.optString("resultcode").equals("0"));
		return phone;
	}

	/** Registers a user and stores a login for it as CTApp.afterLogin does, at the near location. */
	protected static String loggedIn() {
		final String phone = register();
		JSONObject ret = answer(h -> UserClient.userLogin(phone, "pw", h));
		PrefUtil.writeLoginUserName(app(), phone);
		PrefUtil.writeLoginPassword(app(), "pw");
		PrefUtil.writeMapLocation(app(), LAT, LNG);
		PrefUtil.writeLoginUserId(app(), ret.optString("userId"));
		PrefUtil.writeUserInfo(app(), ret.optJSONObject("userInfo"));
		PrefUtil.writeLoginLogin(app(), true);
		app().userinfo = new com.cyromex.ct.model.UserInfo(ret.optJSONObject("userInfo"));
		// A second UserInfo built from the first, not the same object.
		app().userinfo_setting = new com.cyromex.ct.model.UserInfo(app().userinfo);
		app().doTaskLimit = ret.optInt("doTask");
		app().takeTaskLimit = ret.optInt("takeTask");
		app().lookTaskLimit = ret.optInt("lookTask");
		return phone;
	}

	/**
	 * The platform's media provider, missing under Robolectric: for an app aimed at SDK 22 the
	 * camera intent's file address goes through MediaStore.scanFile, which gets it back here.
	 */
	public static class MediaStoreScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Hands the scanned path back as a file Uri in EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Only call is answered; the other operations return null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	protected static void mediaStore() {
		// Must run before each test that uses the camera; AnswerTest does it in @Before.
		Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
	}

	/** The activity the given one started last, or null. */
	protected static Intent started(Activity a) {
		// Robolectric removes the intent it returns, so a second call gives the one after it.
		return shadowOf(a).getNextStartedActivity();
	}
}
