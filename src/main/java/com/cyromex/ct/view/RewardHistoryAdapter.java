/*
 * Feeds a ListView of reward records grouped under date headers: records whose type is "title"
 * become header rows showing actionDay and count, and all others become item rows showing task
 * title, money, points and action time. getItemViewType and getViewTypeCount give the list two
 * recycling pools. getView either inflates a row and caches its TextViews in a holder kept as the
 * view's tag, or reads that holder back from a recycled row, and then binds the record's fields.
 * Header rows are disabled through isEnabled.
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

import java.util.List;

public class RewardHistoryAdapter extends BaseAdapter {
	private static final int TYPE_GROUP_TITLE = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Must exceed every value getItemViewType returns, here 0 and 1.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
	private List<Activity> histories;
	private LayoutInflater mInflater;

	public RewardHistoryAdapter(List<Activity> histories,
			Context context) {
		this.histories = histories;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		Activity rewardHistory = (Activity) getItem(position);
		// The comparison is exact and case-sensitive, so a type of "Title" gives an item row; a
		// null type throws NullPointerException.
		return rewardHistory.type.equals("title") ? TYPE_GROUP_TITLE : TYPE_ITEM;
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
		// The position serves as the id, so an id follows the slot in the list, not the record.
		return position;
	}
	@Override
	public boolean isEnabled(int position){
		Activity rewardHistory = (Activity) getItem(position);
		// Headers return false, so the list does not treat date headings as clickable.
		return !rewardHistory.type.equals("title");
	}

	@Override
	public View getView(int positon, View contentview, ViewGroup parent) {
		int type = getItemViewType(positon);
		GroupTitleHolder groupTitleHolder = null;
		ItemHolder itemHolder = null;
		
		Activity rewardHistory = (Activity) getItem(positon);
		/******** 初始化组件 *************************/
		if (contentview == null) {
			switch (type) {
			case TYPE_GROUP_TITLE:
				groupTitleHolder = new GroupTitleHolder();
				// Inflating with the parent but attachToRoot false gives the row the parent's
				// layout parameters and leaves attaching it to the ListView.
				contentview = mInflater.inflate(
						R.layout.taskhistory_listview_title_item, parent, false);

				groupTitleHolder.date = (TextView) contentview
						.findViewById(R.id.tv_date);
				groupTitleHolder.count = (TextView) contentview
						.findViewById(R.id.tv_count);
				groupTitleHolder.date.setText(rewardHistory.actionDay);
				groupTitleHolder.count.setText(rewardHistory.count);
				contentview.setTag(groupTitleHolder);
				break;
			case TYPE_ITEM:
				itemHolder = new ItemHolder();
				contentview = mInflater.inflate(
						R.layout.rewardhistory_listview_item, parent, false);

				itemHolder.taskTitle = (TextView) contentview
						.findViewById(R.id.tv_tasktitle);
				itemHolder.money = (TextView) contentview.findViewById(R.id.tv_money);
				itemHolder.points = (TextView) contentview.findViewById(R.id.tv_point);
				itemHolder.date = (TextView) contentview
						.findViewById(R.id.tv_date);
				itemHolder.taskTitle.setText(rewardHistory.taskTitle);
				itemHolder.money.setText(rewardHistory.money);
				itemHolder.points.setText(rewardHistory.points);
				itemHolder.date.setText(rewardHistory.actiontime);
				contentview.setTag(itemHolder);
				break;
			}
		} else {
			// The cast to the holder type holds because the list hands back only views made for
			// the view type reported at this position.
			switch (type) {
			case TYPE_GROUP_TITLE:
				groupTitleHolder = (GroupTitleHolder) contentview
						.getTag();
				groupTitleHolder.date.setText(rewardHistory.actionDay);
				groupTitleHolder.count.setText(rewardHistory.count);
				break;
			case TYPE_ITEM:
				itemHolder = (ItemHolder) contentview.getTag();
				itemHolder.taskTitle.setText(rewardHistory.taskTitle);
				itemHolder.money.setText(rewardHistory.money);
				itemHolder.points.setText(rewardHistory.points);
				itemHolder.date.setText(rewardHistory.actiontime);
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
		TextView taskTitle;
		TextView money;
		TextView points;
		TextView date;
	}
}
