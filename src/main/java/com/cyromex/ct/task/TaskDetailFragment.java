/*
 * Shows a task's money, points, photo count, question count and remark, read once from the hosting
 * DetailTaskActivity when the view is created. Page start and end are reported to analytics on
 * resume and pause under "TaskDetail".
 */
package com.cyromex.ct.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.R;
import com.cyromex.ct.model.Task;
import com.umeng.analytics.MobclickAgent;

public class TaskDetailFragment extends BaseFragment{

	
	private View layoutView;
	
	private TextView task_money;
	private TextView task_credits;
	private TextView task_photo_count;
	private TextView task_question_count;
	private TextView task_description;

	/**
	 * Stores the index both in the arguments bundle and through setIndex.
	 */
	public static BaseFragment newInstance(int index){
		BaseFragment f = new TaskDetailFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		f.setIndex(index);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutView = inflater.inflate(R.layout.fragment_task_detail, null);
		task_money = (TextView) layoutView.findViewById(R.id.task_money);
        task_credits = (TextView) layoutView.findViewById(R.id.task_credits);
        task_photo_count = (TextView) layoutView.findViewById(R.id.task_photo_count);
        task_question_count = (TextView) layoutView.findViewById(R.id.task_question_count);
        task_description = (TextView) layoutView.findViewById(R.id.task_description);

        // The host must be a DetailTaskActivity or this cast throws; its task is read only here,
        // so the texts do not follow later changes to it.
        DetailTaskActivity parent = (DetailTaskActivity) getActivity();
        Task task = parent.getTask();
        task_money.setText(task.money);
        task_credits.setText(task.points);
        task_photo_count.setText(task.photoCount);
        task_question_count.setText(task.questionCount);
        task_description.setText(task.remark);

		return layoutView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart("TaskDetail");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskDetail");
	}
}
