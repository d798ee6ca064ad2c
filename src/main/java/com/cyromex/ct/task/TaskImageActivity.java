/*
 * Shows one photo attached to a task question, full screen, with cancel and delete actions. The
 * question list comes from preferences, and the question and photo are picked by indices passed in
 * the intent. A preference flag chooses history mode: the photo loads from a remote URL and delete
 * is hidden; otherwise it is decoded from a local file path and can be deleted. Both buttons go
 * back to TaskQuestionActivity, passing along the task or history object received, and finish this
 * screen.
 */
package com.cyromex.ct.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.model.PSQPhoto;
import com.cyromex.ct.model.Question;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TaskImageActivity extends Activity implements View.OnClickListener {

	private Task task;
	private com.cyromex.ct.model.Activity taskHistory;
	private ImageView ivImage;
	private Button btnCancel;
	private Button btnDelete;

	/**
	 * Read from preferences in onCreate; delete edits it and writes the whole list back.
	 */
	private ArrayList<Question> questions;
	private int questionIndex;
	private int photoIndex;

	private Question question;
	private PSQPhoto photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_image);

		// 获取问题
		questions = PrefUtil.readTaskQuestions(TaskImageActivity.this);

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(this);

		// 读取图片位置
		Intent intent = getIntent();
		// -1 means the extra is missing; the image is loaded only when both indices are present.
		photoIndex = intent.getIntExtra("photoIndex", -1);
		questionIndex = intent.getIntExtra("questionIndex", -1);

		// task
		if (PrefUtil.readTaskIsHistory(TaskImageActivity.this) == false) {
			// Only one of task and taskHistory is set, depending on the history flag read from
			// preferences.
			task = (Task) getIntent().getSerializableExtra("task");
		} else {
			taskHistory = (com.cyromex.ct.model.Activity) getIntent()
					.getSerializableExtra("taskHistory");
		}

		ivImage = (ImageView) findViewById(R.id.iv_image);
		if (photoIndex != -1 && questionIndex != -1) {

			question = questions.get(questionIndex);
			photo = question.photos.get(photoIndex);

			if (PrefUtil.readTaskIsHistory(TaskImageActivity.this) == true) {
				btnDelete.setVisibility(View.GONE);
				String uid = PrefUtil.readLoginUserId(TaskImageActivity.this);
				// History photos load from the app's photo_url base followed by the user id, a
				// slash and the stored photo path, with a placeholder shown until loaded.
				UrlImageViewHelper.setUrlDrawable(ivImage,
						((CTApp) getApplicationContext()).photo_url + uid + "/"
								+ photo.photoPath, R.drawable.placeholder);
			} else {
				ivImage.setImageBitmap(BitmapFactory.decodeFile(photo.photoPath));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			Intent intent = new Intent(TaskImageActivity.this,
					TaskQuestionActivity.class);
			if (PrefUtil.readTaskIsHistory(TaskImageActivity.this) == false) {
				intent.putExtra("task", task);
			} else {
				intent.putExtra("taskHistory", taskHistory);
			}
			startActivity(intent);
			finish();
			break;
		case R.id.btn_delete:
			// Delete is hidden in history mode, so here task is the object to pass back.
			question.photos.remove(photo);
			// The change is written back to preferences before returning, so the question screen
			// can read the updated list.
			PrefUtil.writeTaskQuestions(TaskImageActivity.this, questions);
			Intent intent1 = new Intent(TaskImageActivity.this,
					TaskQuestionActivity.class);
			intent1.putExtra("task", task);
			startActivity(intent1);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskImage");
		// Both the page and the session are tracked by the Umeng analytics agent, and onPause
		// closes each.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskImage");
		MobclickAgent.onPause(this);
	}

}
