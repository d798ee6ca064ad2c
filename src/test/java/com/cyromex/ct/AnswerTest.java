/*
 * Drives the task-answering flow under Robolectric against the test task server. serverTask and
 * open fetch a task and start TaskQuestionActivity on it. questions, options, photos and badge
 * find each question's views by index, and takePhoto answers the camera intent with a real JPEG
 * file. The first test answers all of task 103 and removes an extra photo through
 * TaskImageActivity. It then fails a submit offline, submits again and reads the stored answers
 * and photo back from the server. The second test steps through task 104's refusal messages one
 * missing answer at a time.
 */
package com.cyromex.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.cyromex.ct.model.Task;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.network.TaskHistoryClient;
import com.cyromex.ct.task.TaskImageActivity;
import com.cyromex.ct.task.TaskQuestionActivity;
import com.cyromex.ct.util.PrefUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: answering a task with TaskQuestionActivity and QuestionView, and checkAnswer's rules. */
public class AnswerTest extends AppTest {
	/** The task as the server's tasks answer gives it to the logged-in user. */
	static Task serverTask(String taskId) {
		// Fetches page 1 of the user's task list at the test location and scans it for the
		// matching taskId.
		JSONArray tasks = answer(h -> TaskClient.tasksList(PrefUtil.readLoginUserId(app()), 1, LAT, LNG, "0", h)).optJSONArray("result");
		for (int i = 0; i < tasks.length(); i++)
			if (tasks.optJSONObject(i).optString("taskId").equals(taskId))
				return new Task(tasks.optJSONObject(i));
		throw new AssertionError("no task " + taskId);
	}

	/** Opens the question screen as DetailTaskActivity.gotoQuestion does and waits for the questions. */
	static TaskQuestionActivity open(Task task) {
		PrefUtil.writeTaskBackFromTakePhoto(app(), false);
		PrefUtil.writeTaskIsHistory(app(), false);
		Intent intent = new Intent(app(), TaskQuestionActivity.class).putExtra("task", task);
		TaskQuestionActivity a = Robolectric.buildActivity(TaskQuestionActivity.class, intent).setup().get();
		// Questions are filled in from a server answer, so the test idles until the first question
		// view appears.
		waitFor(() -> questions(a).getChildCount() > 0);
		return a;
	}

	static ViewGroup questions(Activity a) {
		return a.findViewById(R.id.ll_questions);
	}

	static ViewGroup options(Activity a, int q) {
		// Indexes follow the order of the question views in the list, starting at 0.
		return questions(a).getChildAt(q).findViewById(R.id.ll_options);
	}

	static LinearLayout photos(Activity a, int q) {
		return questions(a).getChildAt(q).findViewById(R.id.image_layout);
	}

	static String badge(Activity a, int q) {
		// The badge shows photos taken over photos required, for example "2/1" when one more was
		// taken than asked.
		return ((Button) questions(a).getChildAt(q).findViewById(R.id.btn_badge)).getText().toString();
	}

	@Before
	public void media() {
		// Registered before each test, so that the camera's output path resolves when takePhoto
		// writes the image.
		mediaStore();
	}

	/** Taps the question's photo button and answers the camera with a real small JPEG. */
	static void takePhoto(TaskQuestionActivity a, int q) throws IOException {
		questions(a).getChildAt(q).findViewById(R.id.btn_photo).performClick();
		// The activity uses the question index as the request code, which is how the result is
		// routed back to the right question.
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(q, camera.requestCode);
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes an 8 by 6 JPEG at the path the activity asked the camera to fill, then reports
		// success.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	static String dialogText() {
		// Reads the message of whichever alert dialog was shown last.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void answersTaskWithPhotosAndSubmits() throws Exception {
		loggedIn();
		String userId = PrefUtil.readLoginUserId(app());
		Task task = serverTask("103");
		// Puts task 103 into status "2" for this user on the server, and the next line mirrors the
		// reservation in the local Task.
		assertEquals("0", answer(h -> TaskClient.updateTaskStatus("103", userId, "2", h)).optString("resultcode"));
		task.reserveUser = userId;
		TaskQuestionActivity a = open(task);
		// Task 103 has five questions.
		assertEquals(5, questions(a).getChildCount());

		((RadioGroup) options(a, 0).getChildAt(0)).getChildAt(0).performClick();
		options(a, 1).getChildAt(0).performClick();
		options(a, 1).getChildAt(1).performClick();
		// The rating bars sit at option children 1, 3 and 5, so 2 * i + 1 picks them.
		int[] stars = { 4, 3, 5 };
		for (int i = 0; i < 3; i++)
			((RatingBar) options(a, 2).getChildAt(2 * i + 1)).setRating(stars[i]);
		((EditText) options(a, 3).getChildAt(0)).setText("3.5");
		// Question 1 gets one photo; question 4 gets two, one more than it asks for.
		takePhoto(a, 1);
		takePhoto(a, 4);
		takePhoto(a, 4);
		assertEquals("1/1", badge(a, 1));
		assertEquals("2/1", badge(a, 4));
		assertEquals(2, photos(a, 4).getChildCount());
		// The photo strip's container becomes visible once photos exist.
		assertEquals(View.VISIBLE, ((View) photos(a, 4).getParent()).getVisibility());

		// the extra photo: open it and delete it; the question screen comes back with the answers
		photos(a, 4).getChildAt(1).performClick();
		// Opening a photo finishes the question screen, so the next screen has to rebuild it.
		assertTrue(a.isFinishing());
		Intent image = started(a);
		assertEquals(TaskImageActivity.class.getName(), image.getComponent().getClassName());
		TaskImageActivity ia = Robolectric.buildActivity(TaskImageActivity.class, image).setup().get();
		assertNotNull(((ImageView) ia.findViewById(R.id.iv_image)).getDrawable());
		ia.findViewById(R.id.btn_delete).performClick();
		assertTrue(ia.isFinishing());
		// A fresh question screen is built from the intent the image screen started, and the
		// asserts show the answers and the remaining photos were carried over.
		TaskQuestionActivity b = Robolectric.buildActivity(TaskQuestionActivity.class, started(ia)).setup().get();
		assertEquals("1/1", badge(b, 4));
		assertEquals(1, photos(b, 4).getChildCount());
		assertEquals(1, photos(b, 1).getChildCount());
		assertTrue(((CompoundButton) ((RadioGroup) options(b, 0).getChildAt(0)).getChildAt(0)).isChecked());
		assertEquals("3.5", ((EditText) options(b, 3).getChildAt(0)).getText().toString());

		// Sent with no network it fails; the photos stay for the next try below.
		b.findViewById(R.id.btn_save).performClick();
		// The first save shows a confirmation; its positive button is pressed while offline, so
		// the request fails and a failure dialog follows.
		offline(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(b.getString(R.string.http_request_failure), dialogText());
		b.findViewById(R.id.btn_save).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getString(R.string.submit_answer_prompt), dialogText());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The check against confirm makes sure this is a new dialog, not the confirmation still
		// showing the success-like text.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && dialogText().contains("提交成功"));
		// Dismissing the success dialog finishes the screen with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(b::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());

		JSONArray saved = answer(h -> TaskHistoryClient.history(userId, "103", h)).getJSONArray("result");
		// Expected option values per question: a choice stores "1" or "0", ratings their star
		// counts and the fill-in its text. Question 4 has only a photo check.
		String[][] values = { { "1", "0" }, { "1", "1", "0", "0" }, { "4", "3", "5" }, { "3.5" }, {} };
		// Only the photo left after the deletion counts for question 4.
		int[] photoCounts = { 0, 1, 0, 0, 1 };
		for (int i = 0; i < 5; i++) {
			JSONObject q = saved.getJSONObject(i);
			for (int j = 0; j < values[i].length; j++)
				assertEquals(q.toString(), values[i][j], q.getJSONArray("options").getJSONObject(j).getString("value"));
			assertEquals(q.toString(), photoCounts[i], q.getJSONArray("photos").length());
		}
		String photo = saved.getJSONObject(4).getJSONArray("photos").getString(0);
		byte[] served = new java.net.URL(app().photo_url + userId + "/" + photo).openStream().readAllBytes();
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the server serves back a real JPEG.
		assertTrue(served.length > 2 && (served[0] & 0xff) == 0xff && (served[1] & 0xff) == 0xd8);
	}

	@Test
	public void unfinishedAnswersAreRefused() throws Exception {
		loggedIn();
		// task 104: single choice with a photo, fill-in, two photos, rating, multiple choice
		TaskQuestionActivity a = open(serverTask("104"));
		Button save = a.findViewById(R.id.btn_save);
		String photos = "您还有拍照没有完成。";

		save.performClick();
		// Each save shows only the first unmet rule in question order; single choice comes before
		// its own photo.
		assertEquals("您还有未完成的单选题。", dialogText());
		((RadioGroup) options(a, 0).getChildAt(0)).getChildAt(1).performClick();
		save.performClick();
		assertEquals(photos, dialogText());
		takePhoto(a, 0);
		save.performClick();
		assertEquals("您还有未完成的填空题。", dialogText());
		((EditText) options(a, 1).getChildAt(0)).setText("6");
		save.performClick();
		assertEquals(photos, dialogText());
		takePhoto(a, 2);
		save.performClick();
		// After one of the two required photos, the badge reads "1/2" and the refusal still
		// stands.
		assertEquals("1/2", badge(a, 2));
		assertEquals(photos, dialogText());
		takePhoto(a, 2);
		save.performClick();
		// The rating and multiple-choice questions are still untouched, yet the submit prompt
		// appears, so they do not block submitting.
		assertEquals(a.getString(R.string.submit_answer_prompt), dialogText());
	}
}
