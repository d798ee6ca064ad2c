/*
 * Shows a task's update notes as a list, inflating one row per SurveyRemark of the task held by
 * the host DetailTaskActivity, and reports page start and end to analytics in onResume and
 * onPause.
 */
package com.cyromex.ct.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.R;
import com.cyromex.ct.model.SurveyRemark;
import com.cyromex.ct.model.Task;
import com.umeng.analytics.MobclickAgent;

public class TaskUpdateinfoFragment extends BaseFragment
{
    private View layoutView;

	/**
	 * Stores the index both in the arguments bundle and through setIndex.
	 */
	public static BaseFragment newInstance(int index)
	{
        BaseFragment f = new TaskUpdateinfoFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        f.setIndex(index);

        return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		layoutView = inflater.inflate(R.layout.fragment_task_updateinfo, null);
		LinearLayout ll = (LinearLayout)layoutView.findViewById(R.id.ll_infolist);
		
		// The host must be a DetailTaskActivity; any other activity makes this cast throw
		// ClassCastException.
		DetailTaskActivity parent = (DetailTaskActivity)getActivity();
		Task task = parent.getTask();
		for (SurveyRemark sr : task.surveyRemarks)
		{
			View itemView = inflater.inflate(R.layout.task_updateinfo_item, null);
			TextView date = (TextView)itemView.findViewById(R.id.date);
			TextView time = (TextView)itemView.findViewById(R.id.time);
			TextView updateInfo = (TextView)itemView.findViewById(R.id.updateinfo);
			
			// updateTime is split on spaces: the first part fills the date field and the second
			// the time field. With no space the whole string becomes the date and the time stays
			// empty; further parts are dropped.
			String[] timeArray = sr.updateTime.split(" ");
			date.setText(timeArray.length > 0 ? timeArray[0] : "");
			time.setText(timeArray.length > 1 ? timeArray[1] : "");
			updateInfo.setText(sr.remark);
			
			ll.addView(itemView);
		}
		return layoutView;
    }
	
	@Override
	public void onPause()
	{
		MobclickAgent.onPageEnd( "TaskUpdateInfo" );
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		MobclickAgent.onPageStart( "TaskUpdateInfo" );
		super.onResume();
	}
}
