/*
 * Tests the task-history and reward-history screens, the read-only question screen they open and
 * the activity-details call, all against the test server. submit answers a task directly through
 * TaskClient, so tests can build history without driving the UI. rows and titles read the list
 * adapter's model items and skip the XListView header and footer. openRow taps a row and opens the
 * question screen it starts. twelveAnswered, loadMore and checkGroups support the paging tests,
 * which check one title per day, no load past the total page count and no duplicate rows after a
 * failed refresh.
 */
package com.cyromex.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyromex.ct.me.RewardHistoryActivity;
import com.cyromex.ct.me.TaskHistoryActivity;
import com.cyromex.ct.model.Activity;
import com.cyromex.ct.network.ActivityClient;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.network.TaskHistoryClient;
import com.cyromex.ct.task.TaskQuestionActivity;
import com.cyromex.ct.util.PrefUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-18: task and reward history, the read-only task, the activity details call. */
public class HistoryTest extends AppTest {
	/**
	 * Answers the task straight through TaskClient.saveQuestion: the first option chosen (a rating
	 * of 4, a fill-in of "7"), a small JPEG for each photo asked for.
	 */
	static void submit(String userId, String taskId) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// One in-memory 8 by 6 JPEG is encoded once and reused, base64 encoded, for every photo of
		// every question.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Takes the server's own question definitions, so option and question ids in the answer
		// match the stored task.
		JSONArray qs = answer(h -> TaskClient.task(taskId, h)).getJSONArray("result");
		JSONArray results = new JSONArray();
		for (int i = 0; i < qs.length(); i++) {
			JSONObject q = qs.getJSONObject(i);
			JSONArray ops = q.getJSONArray("options");
			for (int j = 0; j < ops.length(); j++)
				ops.getJSONObject(j).put("value", j > 0 ? "0" : q.getString("type").equals("5") ? "4" : "1");
			// Type "6" carries its fill-in text in the first option's optionTitle, not in value.
			if (q.getString("type").equals("6"))
				ops.getJSONObject(0).put("optionTitle", "7");
			JSONArray photos = new JSONArray();
			for (int j = 0; j < q.getInt("takePhotos"); j++)
				photos.put(new JSONObject().put("photoData", Base64.getEncoder().encodeToString(jpeg.toByteArray())));
			// One entry per question, in the server's order.
			results.put(new JSONObject().put("taskId", taskId).put("questionId", q.getString("questionId")).put("options", ops)
					.put("photos", photos));
		}
		assertEquals("0", answer(h -> TaskClient.saveQuestion(taskId, userId, "", results, h)).optString("resultcode"));
	}

	/** The history rows the list shows, without its header and footer. */
	static List<Activity> rows(ListView list) {
		List<Activity> out = new ArrayList<Activity>();
		ListAdapter a = list.getAdapter();
		// XListView adds its header and footer with null data, so their items fail the instanceof
		// check. A null adapter gives an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof Activity)
				out.add((Activity) a.getItem(i));
		return out;
	}

	/** Taps the row at index i of rows(list) (the header comes first) and opens what it started. */
	static TaskQuestionActivity openRow(android.app.Activity screen, ListView list, int i) {
		// Adds 1 because the header takes adapter position 0.
		shadowOf(list).performItemClick(i + 1);
		Intent intent = started(screen);
		// Opening from a history row sets the history flag and clears the back-from-photo flag
		// before the question screen starts.
		assertTrue(PrefUtil.readTaskIsHistory(app()));
		assertFalse(PrefUtil.readTaskBackFromTakePhoto(app()));
		TaskQuestionActivity q = Robolectric.buildActivity(TaskQuestionActivity.class, intent).setup().get();
		waitFor(() -> AnswerTest.questions(q).getChildCount() == 5);
		// A read-only task hides the save button.
		assertEquals(View.GONE, q.findViewById(R.id.btn_save).getVisibility());
		return q;
	}

	@Test
	public void taskHistoryShowsAnswersAndPhotosReadOnly() throws Exception {
		loggedIn();
		String userId = PrefUtil.readLoginUserId(app());
		submit(userId, "103");
		submit(userId, "104");
		TaskHistoryActivity h = Robolectric.setupActivity(TaskHistoryActivity.class);
		ListView list = h.findViewById(R.id.xListView);
		// Both answers fall on one day, so there is one title row plus the two task rows.
		waitFor(() -> rows(list).size() == 3);
		List<Activity> rows = rows(list);
		assertEquals("title", rows.get(0).type);
		// Adapter position 1 is the title row, just after the header.
		View title = list.getAdapter().getView(1, null, list);
		assertEquals("2", ((TextView) title.findViewById(R.id.tv_count)).getText().toString());
		assertEquals(rows.get(1).actionDay, ((TextView) title.findViewById(R.id.tv_date)).getText().toString());
		// Rows come newest first: 104 was submitted after 103.
		assertEquals("104", rows.get(1).taskId);
		assertEquals("103", rows.get(2).taskId);

		// Index 2 of rows is task 103's row.
		TaskQuestionActivity q = openRow(h, list, 2);
		assertEquals("快餐店服务调查", ((TextView) q.findViewById(R.id.tv_title)).getText().toString());
		CompoundButton yes = (CompoundButton) ((RadioGroup) AnswerTest.options(q, 0).getChildAt(0)).getChildAt(0);
		assertTrue(yes.isChecked() && !yes.isEnabled());
		CompoundButton first = (CompoundButton) AnswerTest.options(q, 1).getChildAt(0);
		assertTrue(first.isChecked() && !first.isEnabled());
		RatingBar stars = (RatingBar) AnswerTest.options(q, 2).getChildAt(1);
		assertTrue(stars.getRating() == 4 && stars.isIndicator());
		EditText price = (EditText) AnswerTest.options(q, 3).getChildAt(0);
		assertTrue(price.getText().toString().equals("7") && !price.isEnabled());
		// The photo-taking area is hidden, while the photos already stored still show.
		assertEquals(View.GONE, q.findViewById(R.id.rl_photo).getVisibility());
		assertEquals(1, AnswerTest.photos(q, 1).getChildCount());
		assertEquals(1, AnswerTest.photos(q, 4).getChildCount());
		String photo = answer(c -> TaskHistoryClient.history(userId, "103", c)).getJSONArray("result").getJSONObject(4)
				.getJSONArray("photos").getString(0);
		// The stored photo's URL is built as on the server, and the test waits until the image
		// loader has cached it.
		waitFor(() -> UrlImageViewHelper.getCachedBitmap(app().photo_url + userId + "/" + photo) != null);
	}

	@Test
	public void rewardHistoryOpensTaskReadOnly() throws Exception {
		loggedIn();
		String userId = PrefUtil.readLoginUserId(app());
		submit(userId, "103");
		submit(userId, "104");
		// This third submit still counts as an answer, but the reward list stays at one title and
		// two rewards.
		submit(userId, "103"); // an update earns no second reward
		RewardHistoryActivity r = Robolectric.setupActivity(RewardHistoryActivity.class);
		ListView list = r.findViewById(R.id.xListView);
		waitFor(() -> rows(list).size() > 0);
		List<Activity> rows = rows(list);
		assertEquals(3, rows.size());
		assertEquals("2", rows.get(0).count);
		assertEquals("104", rows.get(1).taskId);
		// Position 3 is rows index 2, the reward for task 103.
		View item = list.getAdapter().getView(3, null, list);
		assertEquals("6.00", ((TextView) item.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("15", ((TextView) item.findViewById(R.id.tv_point)).getText().toString());

		// Index 2 is again task 103.
		TaskQuestionActivity q = openRow(r, list, 2);
		assertEquals("快餐店服务调查", ((TextView) q.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(((CompoundButton) ((RadioGroup) AnswerTest.options(q, 0).getChildAt(0)).getChildAt(0)).isChecked());
	}

	@Test
	public void activityDetailsGivesThatUsersRowsForThatTask() throws Exception {
		loggedIn();
		String other = PrefUtil.readLoginUserId(app());
		// Another user's answer to the same task must not appear in this user's details.
		submit(other, "103");
		loggedIn();
		String userId = PrefUtil.readLoginUserId(app());
		// The reservation under status "2" and the answer give two rows for task 103; task 104's
		// answer is excluded by the task filter.
		assertEquals("0", answer(h -> TaskClient.updateTaskStatus("103", userId, "2", h)).optString("resultcode"));
		submit(userId, "103");
		submit(userId, "104");
		JSONArray result = answer(h -> ActivityClient.activityDetails(userId, "103", h)).getJSONArray("result");
		assertEquals(2, result.length());
		// Expected action types, in the order the server returns them.
		String[] types = { "answerQuestion", "robQuestion" };
		for (int i = 0; i < 2; i++) {
			JSONObject row = result.getJSONObject(i);
			assertTrue(row.toString(), row.getString("taskId").equals("103") && row.getString("userId").equals(userId)
					&& row.getString("actionType").equals(types[i]));
		}
	}

	@Test
	public void historyPagesKeepOneTitlePerDayAndStopAtTotalPage() throws Exception {
		String userId = twelveAnswered();
		TaskHistoryActivity h = Robolectric.setupActivity(TaskHistoryActivity.class);
		ListView list = h.findViewById(R.id.xListView);
		waitFor(() -> rows(list).size() > 0);
		// The last adapter position is the footer row.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		// Idles the looper for a second so that work the tap posted with a delay can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Title rows are subtracted so that only the twelve answer rows are counted, across both
		// pages.
		waitFor(() -> rows(list).size() - titles(list) == 12);
		checkGroups(userId, list);

		// past total_page (2): no request, even though the server now has a third page
		for (int i = 0; i < 10; i++)
			submit(userId, "104");
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The spinner staying hidden shows that no load started.
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		assertEquals(12, rows(list).size() - titles(list));
	}

	@Test
	public void loadMoreAfterAFailedRefreshAddsNoRowTwice() throws Exception {
		twelveAnswered();
		// In touch mode no row is selected, so the pull gesture is not affected by a selection.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a phone: no row selected
		// 12 tasks on two pages, both shown; 2 rewards on one page
		for (Class<? extends android.app.Activity> c : List.of(TaskHistoryActivity.class, RewardHistoryActivity.class)) {
			ListView list = Robolectric.setupActivity(c).findViewById(R.id.xListView);
			waitFor(() -> rows(list).size() > 0);
			if (c == TaskHistoryActivity.class)
				loadMore(list);
			int shown = rows(list).size();
			// Cleared so that the wait below matches only the toast from this failed refresh.
			ShadowToast.reset();
			offline(() -> pull(list));
			waitFor(() -> app().getString(R.string.http_request_failure).equals(ShadowToast.getTextOfLatestToast()));
			// With every row already shown, the load after the failed refresh must add nothing, so
			// the count must not change.
			loadMore(list);
			assertEquals(shown, rows(list).size());
		}
	}

	/** Logs in and answers tasks 103 and 104 six times each: twelve task rows, two pages. */
	static String twelveAnswered() throws Exception {
		loggedIn();
		String userId = PrefUtil.readLoginUserId(app());
		for (int i = 0; i < 12; i++)
			submit(userId, i % 2 == 0 ? "103" : "104");
		return userId;
	}

	/** Taps the footer and waits until the next page, if any, is in. */
	static void loadMore(ListView list) {
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The spinner is hidden both after a finished load and when no load started, so this wait
		// covers both.
		waitFor(() -> footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
	}

	static int titles(ListView list) {
		int n = 0;
		for (Activity a : rows(list))
			n += a.type.equals("title") ? 1 : 0;
		return n;
	}

	/** The list holds the server's two pages in order, each day under one title counting all its rows. */
	static void checkGroups(String userId, ListView list) throws Exception {
		List<JSONObject> server = new ArrayList<JSONObject>();
		for (int page = 1; page <= 2; page++) {
			int p = page;
			// Reads both pages straight from the server to serve as the expected order.
			JSONArray result = answer(c -> TaskHistoryClient.TaskHistories(userId, p, c)).getJSONArray("result");
			for (int i = 0; i < result.length(); i++)
				server.add(result.getJSONObject(i));
		}
		List<Activity> rows = rows(list);
		int r = 0;
		for (int i = 0; i < server.size(); i++) {
			String day = server.get(i).getString("actionDay");
			// A title is expected at each change of day. For days D, D, E the rows run title D
			// (2), row, row, title E (1), row.
			if (i == 0 || !day.equals(server.get(i - 1).getString("actionDay"))) {
				int count = 0;
				// The count covers every server row of that day on either page, because a day
				// split across pages still gets one title.
				for (JSONObject s : server)
					count += s.getString("actionDay").equals(day) ? 1 : 0;
				Activity title = rows.get(r++);
				assertEquals("title", title.type);
				assertEquals(day, title.actionDay);
				assertEquals(String.valueOf(count), title.count);
			}
			assertEquals(server.get(i).getString("activityId"), rows.get(r++).activityId);
		}
		// Every list row has been matched, so the list has no extra rows.
		assertEquals(rows.size(), r);
	}
}
