/*
 * Feeds a ListView of task history records grouped under date headers: records whose type is
 * "title" become header rows with actionDay and count, and the rest become item rows with a status
 * icon, the task title and terminal name, and the action time. getItemViewType and
 * getViewTypeCount keep two recycling pools. getView inflates a row and caches its views in a
 * holder set as the view's tag, or reads the holder of a recycled row, and binds the record either
 * way. The stored Context supplies the icon drawables, and header rows are disabled through
 * isEnabled.
 */
package com.cyromex.ct.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyromex.ct.R;
import com.cyromex.ct.model.Activity;

import java.util.List;

public class TaskHistoryAdapter extends BaseAdapter {
	private static final int TYPE_GROUP_TITLE = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
	private List<Activity> histories;
	private LayoutInflater mInflater;
	/**
	 * Kept past the constructor because getView loads the status drawables from its resources.
	 */
	private Context context;

	public TaskHistoryAdapter(List<Activity> histories,
			Context context) {
		this.histories = histories;
		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		Activity taskHistory = (Activity) getItem(position);
		// Exact comparison with "title"; a null type throws NullPointerException and any other
		// string yields an item row.
		return taskHistory.type.equals("title") ? TYPE_GROUP_TITLE : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the record.
		return position;
	}
	@Override
	public boolean isEnabled(int position){
		Activity taskHistory = (Activity) getItem(position);
		// Returning false for headers keeps them out of clicks and selection.
		return !taskHistory.type.equals("title");
	}

	@Override
	public View getView(int positon, View contentview, ViewGroup parent) {
		int type = getItemViewType(positon);
		GroupTitleHolder groupTitleHolder = null;
		ItemHolder itemHolder = null;
		
		Activity taskHistory = (Activity) getItem(positon);
		/******** 初始化组件 *************************/
		if (contentview == null) {
			switch (type) {
			case TYPE_GROUP_TITLE:
				groupTitleHolder = new GroupTitleHolder();
				// Header and item rows use separate layouts, and attachToRoot false lets the
				// ListView attach the row itself while still applying the parent's layout
				// parameters.
				contentview = mInflater.inflate(
						R.layout.taskhistory_listview_title_item, parent, false);

				groupTitleHolder.date = (TextView) contentview
						.findViewById(R.id.tv_date);
				groupTitleHolder.count = (TextView) contentview
						.findViewById(R.id.tv_count);
				groupTitleHolder.date.setText(taskHistory.actionDay);
				groupTitleHolder.count.setText(taskHistory.count);
				contentview.setTag(groupTitleHolder);
				break;
			case TYPE_ITEM:
				itemHolder = new ItemHolder();
				contentview = mInflater.inflate(
						R.layout.taskhistory_listview_item, parent, false);

				// The findViewById results are cached in the holder so that a recycled row is
				// rebound without searching its layout again.
				itemHolder.leftIcon = (ImageView) contentview
						.findViewById(R.id.iv_leftIcon);
				itemHolder.taskName = (TextView) contentview
						.findViewById(R.id.tv_taskname);
				itemHolder.taskDate = (TextView) contentview
						.findViewById(R.id.tv_taskDate);
				// Integer.valueOf throws NumberFormatException for a status that is not numeric
				// and a NullPointerException on unboxing null. Status 0 shows error_icon, 1
				// ok_icon and 2 update_icon, and any other number shows none.
				switch (Integer.valueOf(taskHistory.status)) {
				case 0:
					itemHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.error_icon));
					break;
				case 1:
					itemHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ok_icon));
					break;
				case 2:
					itemHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.update_icon));
					break;
				}
				itemHolder.taskName.setText(taskHistory.getTitleAndTerminalName());
				itemHolder.taskDate.setText(taskHistory.actiontime);
				contentview.setTag(itemHolder);
				break;
			}
		} else {
			// The holder cast relies on the list recycling only views of the type reported for
			// this position.
			switch (type) {
			case TYPE_GROUP_TITLE:
				groupTitleHolder = (GroupTitleHolder) contentview
						.getTag();
				groupTitleHolder.date.setText(taskHistory.actionDay);
				groupTitleHolder.count.setText(taskHistory.count);
				break;
			case TYPE_ITEM:
				itemHolder = (ItemHolder) contentview.getTag();
				// The status mapping repeats the one in the fresh-view branch, and clears the icon
				// a recycled row had for any other number, so the icon never depends on whether the
				// view was recycled.
				switch (Integer.valueOf(taskHistory.status)) {
				case 0:
					itemHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.error_icon));
					break;
				case 1:
					itemHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ok_icon));
					break;
				case 2:
					itemHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.update_icon));
					break;
				default:
					itemHolder.leftIcon.setImageDrawable(null);
					break;
				}
				itemHolder.taskName.setText(taskHistory.getTitleAndTerminalName());
				// Every field is set again because a recycled row still shows the previous
				// record's text until overwritten.
				itemHolder.taskDate.setText(taskHistory.actiontime);
				break;
			}
		}

		return contentview;
	}

	class GroupTitleHolder {
		TextView date;
		TextView count;
	}

	class ItemHolder {
		ImageView leftIcon;
		TextView taskName;
		TextView taskDate;
	}
}
