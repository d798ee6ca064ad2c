package com.cyromex.ct.task.view;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyromex.ct.R;
import com.cyromex.ct.model.PSQDetail;
import com.cyromex.ct.model.Question;
import com.cyromex.ct.task.TaskQuestionActivity;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The view of one question: its title, its answer controls by type (2 single, 3 multiple, 5 rating,
 * 6 fill-in, 7 photo only), the photo button when it asks for photos and the hidden row the photos
 * go in. Each answer goes straight into the option's result. In history mode the saved answers are
 * shown and nothing can be changed.
 */
public class QuestionView {
	private TaskQuestionActivity activity;
	private Question question;
	private boolean isHistory;
	private View view;

	public QuestionView(TaskQuestionActivity activity, Question question) {
		this.activity = activity;
		this.question = question;
		this.isHistory = PrefUtil.readTaskIsHistory(activity);
	}

	public View getQuestionView() {
		// Built once and kept, so later calls return the same view with its listeners.
		if (view == null)
			view = createView();
		return view;
	}

	private View createView() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.task_checkbox_question, null);
		String tag = String.valueOf(question.id);

		((TextView) v.findViewById(R.id.tv_question)).setText(question.title);

		// TaskQuestionActivity finds the count button and the photo row by the question id.
		Button btnBadge = (Button) v.findViewById(R.id.btn_badge);
		btnBadge.setTag(tag);
		// Shows photos taken over photos asked for, e.g. "1/3".
		btnBadge.setText(question.photos.size() + "/" + question.takePhotos);
		v.findViewById(R.id.image_layout).setTag(tag);

		// The photo row shows only outside history, and only when takePhotos is neither "0" nor
		// empty. takePhotos must not be null here.
		if (!isHistory && !"0".equals(question.takePhotos) && question.takePhotos.length() > 0) {
			v.findViewById(R.id.rl_photo).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					takePhoto();
				}
			});
		}

		LinearLayout llOptions = (LinearLayout) v.findViewById(R.id.ll_options);
		// Type 7 and any other type get no answer controls, only the title and photo parts.
		if ("2".equals(question.type))
			addRadioOptions(inflater, llOptions);
		else if ("3".equals(question.type))
			addCheckOptions(inflater, llOptions);
		else if ("5".equals(question.type))
			addRatings(llOptions);
		else if ("6".equals(question.type))
			addEditText(inflater, llOptions);
		return v;
	}

	private void addRadioOptions(LayoutInflater inflater, LinearLayout llOptions) {
		RadioGroup group = (RadioGroup) inflater.inflate(R.layout.task_radiogroup_question, llOptions, false);
		for (final PSQDetail option : question.options) {
			RadioButton rb = new RadioButton(activity);
			// View.generateViewId needs API level 17.
			rb.setId(View.generateViewId());
			rb.setText(option.title);
			rb.setChecked("1".equals(option.result));
			rb.setEnabled(!isHistory);
			group.addView(rb);
			// Attached after setChecked, so showing the saved answer writes nothing back. When
			// another button is picked, the group unchecks this one and its result becomes "0".
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					option.result = checked ? "1" : "0";
				}
			});
		}
		llOptions.addView(group);
	}

	private void addCheckOptions(LayoutInflater inflater, LinearLayout llOptions) {
		for (final PSQDetail option : question.options) {
			CheckBox ckb = (CheckBox) inflater.inflate(R.layout.task_checkbox_item, llOptions, false);
			ckb.setText(option.title);
			ckb.setChecked("1".equals(option.result));
			ckb.setEnabled(!isHistory);
			// Attached after setChecked, so the saved state is not written back.
			ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					option.result = checked ? "1" : "0";
				}
			});
			llOptions.addView(ckb);
		}
	}

	/**
	 * One row of five stars per option, under the option's title; the result is the star count.
	 */
	private void addRatings(LinearLayout llOptions) {
		for (final PSQDetail option : question.options) {
			if (option.title != null && option.title.length() > 0) {
				TextView title = new TextView(activity);
				title.setText(option.title);
				llOptions.addView(title);
			}
			RatingBar ratingBar = new RatingBar(activity);
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(1);
			try {
				// A result that is not a number shows no stars.
				ratingBar.setRating(Float.parseFloat(option.result));
			} catch (NumberFormatException e) {
				ratingBar.setRating(0);
			}
			// Indicator mode makes the bar read-only in history.
			ratingBar.setIsIndicator(isHistory);
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
					// Stored as a whole number of stars, e.g. 3.0 becomes "3".
					option.result = String.valueOf((int) rating);
				}
			});
			llOptions.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * A fill-in has one answer, kept in its first option.
	 */
	private void addEditText(LayoutInflater inflater, LinearLayout llOptions) {
		if (question.options.size() == 0)
			return;
		final PSQDetail option = question.options.get(0);
		EditText et = (EditText) inflater.inflate(R.layout.task_edittext_question, llOptions, false);
		et.setText(option.result);
		et.setEnabled(!isHistory);
		// Added after setText, so showing the saved answer does not rewrite it.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				option.result = s.toString();
			}
		});
		llOptions.addView(et);
	}

	/**
	 * Starts the camera on a new file; the request code is the question's place in the list (its
	 * id - 1), which TaskQuestionActivity.savePhoto reads back with the path kept in preferences.
	 */
	private void takePhoto() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		String photoPath = PhotoUtil.getImagePath() + sdf.format(new Date()) + ".jpg";
		// The camera writes to this path, and the result handler reads it back from preferences
		// because the activity may be rebuilt meanwhile.
		PrefUtil.writeTaskPhotoPath(activity, photoPath);
		// The screen may be rebuilt from preferences while the camera is in front.
		activity.saveQuestion();
		activity.saveScrollPos();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		activity.startActivityForResult(intent, question.id - 1);
	}
}
