/*
 * Feeds a ListView from a list of Activity records, drawing records whose type is "title" as date
 * headers and all others as timestamped entries. getItemViewType splits rows between two layouts
 * and getViewTypeCount reports two, so the list recycles headers and entries in separate pools.
 * getView either inflates a row and caches its TextViews in a holder stored as the view's tag, or
 * reads that holder back from a recycled row, and fills in the text in both cases. Header rows are
 * disabled through isEnabled.
 */
package com.cyromex.ct.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyromex.ct.R;
import com.cyromex.ct.model.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DynamicAdapter extends BaseAdapter{

	private static final int TYPE_TITLE = 0;
	private static final int TYPE_CONTENT = 1;
	/**
	 * Two view types, 0 and 1; every value getItemViewType returns must stay below this count.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_CONTENT + 1;
	private List<Activity> activities;
	private LayoutInflater mInflater;
	
	/**
	 * The list is stored as given, not copied, so getCount and getItem read its current contents.
	 */
	public DynamicAdapter(List<Activity> activities, Context context){
		this.activities = activities;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getItemViewType(int position){
		Activity activity = (Activity) getItem(position);
		return activity.type.equals("title")?TYPE_TITLE:TYPE_CONTENT;
	}

	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public Object getItem(int position) {
		return activities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public boolean isEnabled(int position){
		Activity activity = (Activity) getItem(position);
		return !activity.type.equals("title");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		ViewHolder holder = null;
		TitleViewHolder titleHolder = null;
		
		Activity activity = (Activity) getItem(position);
		// A null convertView means no recycled row is available, so a layout is inflated and its
		// holder is stored in the tag; otherwise the tag holds a holder made for the same view
		// type.
		if (convertView == null) {
			switch (type) {
			
			case TYPE_TITLE:
				titleHolder = new TitleViewHolder();
				convertView = mInflater.inflate(R.layout.dynamic_list_item,
						parent, false);
				titleHolder.content = (TextView) convertView
						.findViewById(R.id.content);
				// Today's date is formatted with the yyyy-MM-dd pattern and compared with
				// actiontime as text, so the header reads 今天 only on an exact string match and
				// otherwise shows actiontime unchanged.
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				String strDt = simpleDate.format(new Date());
				String title_contents = null;
				if (strDt.equals(activity.actiontime)){
					title_contents = "今天";
				}else{
					title_contents = activity.actiontime;
				}
				titleHolder.content.setText(title_contents);
				convertView.setTag(titleHolder);
				break;
			case TYPE_CONTENT:
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.dynamic_sub_list_item,
						parent, false);
				holder.time = (TextView) convertView
						.findViewById(R.id.time);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.time.setText(activity.actiontime);
				String contents = "";
				// The prefix depends on actionType, and any other value leaves it empty so only
				// the title and terminal name show; a null actionType throws NullPointerException.
				if (activity.actionType.equals("answerQuestion")){
					contents += "提交任务：";
				}else if(activity.actionType.equals("robQuestion")){
					contents += "抢接任务：";
				}else if(activity.actionType.equals("execQuestion")){
					contents += "执行任务：";
				}
				contents += activity.getTitleAndTerminalName();
				holder.content.setText(contents);
				convertView.setTag(holder);
				break;
			}
		} else {
			switch (type) {
			
			case TYPE_TITLE:
				titleHolder = (TitleViewHolder) convertView.getTag();
				SimpleDateFormat dateform = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
				String strD = dateform.format(new Date());
				// Same rule as in the inflate branch, applied again because a recycled header
				// still shows the previous record's text.
				String s = strD.equals(activity.actiontime)?"今天":activity.actiontime;
				titleHolder.content.setText(s);
				break;
			case TYPE_CONTENT:
				holder = (ViewHolder) convertView.getTag();
				holder.time.setText(activity.actiontime);
				String contents = "";
				if (activity.actionType.equals("answerQuestion")){
					contents += "提交任务：";
				}else if(activity.actionType.equals("robQuestion")){
					contents += "抢接任务：";
				}else if(activity.actionType.equals("execQuestion")){
					contents += "执行任务：";
				}
				contents += activity.getTitleAndTerminalName();
				holder.content.setText(contents);
				break;
			}
		}
		return convertView;
	}
	
	class ViewHolder
	{
		TextView time;
		TextView content;
	}
	
	class TitleViewHolder
	{
		TextView content;
	}

}
