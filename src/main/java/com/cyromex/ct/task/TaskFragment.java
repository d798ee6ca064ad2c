/*
 * Hosts a task tab that swaps a map child fragment and a list child fragment in one container,
 * shows a count badge for robList entries and offers a filter popup. loadData parses a server JSON
 * object into the public lists kept on this fragment. placeView chooses which child to show and,
 * for the list child, whether it shows rob data or ordinary tasks, using bShowRobList for the
 * request and bShowRobList_Now for what is on screen. The filter checkboxes write preferences as
 * soon as they change, and closing the popup refreshes the visible child only when a box was
 * toggled.
 */
package com.cyromex.ct.task;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.R;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.model.TaskMap;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends BaseFragment implements View.OnClickListener,
		PopupWindow.OnDismissListener {
	private View layoutView;

	private Button radio_map;
	private Button radio_list;
	private TextView tvFilter;

	private LinearLayout filterLayout;

	private TextView tv_acceptedcount;

	// Datas
	public ArrayList<Task> robDatas = new ArrayList<Task>();
	/**
	 * Cleared on every loadData call and rebuilt only when resultcode is "0".
	 */
	public ArrayList<TaskMap> mapDatas = new ArrayList<TaskMap>();
	/**
	 * Cleared only on a refresh load, so a non-refresh load appends to what is already here.
	 */
	public ArrayList<Task> taskDatas = new ArrayList<Task>();
	/**
	 * Set only after both mapList and result parse without a JSONException; placeView reads it to
	 * choose between showData and loadData.
	 */
	public boolean isDataLoaded = false;

	public boolean isDataLoading = false;

	/**
	 * Child shown in the container: 0 for map, 1 for list, -1 before the first placeView.
	 */
	public int fragmentIndex;
	/**
	 * Which list the user asked for: true for rob data, false for ordinary tasks.
	 */
	public boolean bShowRobList;
	/**
	 * Which list the list child is currently showing; placeView compares it with bShowRobList.
	 */
	public boolean bShowRobList_Now;

	private Button bt_robBadge;
	private PopupWindow popupWindow;
	/**
	 * Reset when the popup opens and set by any checkbox change, so onDismiss refreshes only when
	 * something changed.
	 */
	private boolean filterChanged;

	
	private CheckBox ckb_acceptable;
	private CheckBox ckb_unaccept;

	/**
	 * The child last chosen by placeView; onDismiss casts it to the type matching fragmentIndex.
	 */
	private BaseFragment fragment;

	public static BaseFragment newInstance(int index) {
		BaseFragment f = new TaskFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		// The index goes both into the arguments bundle and onto the fragment directly.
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
		layoutView = inflater.inflate(R.layout.fragment_task, null);

		// Get Task Buttons and Add Listener
		bt_robBadge = (Button) layoutView.findViewById(R.id.bt_robBadge);
		bt_robBadge.setOnClickListener(this);
		radio_map = (Button) layoutView.findViewById(R.id.radio_map);
		radio_map.setOnClickListener(this);
		radio_list = (Button) layoutView.findViewById(R.id.radio_list);
		radio_list.setOnClickListener(this);

		tvFilter = (TextView) layoutView.findViewById(R.id.tv_filter);
		tvFilter.setOnClickListener(this);

		// 已接任务数量
		tv_acceptedcount = (TextView) layoutView
				.findViewById(R.id.tv_acceptedcount);
		// Hidden until loadData finds at least one robList entry.
		tv_acceptedcount.setVisibility(View.GONE);

		// On a restored state the child manager already holds its fragments, so no new map
		// fragment is added.
		if (savedInstanceState == null) {
			// 1st Time show Map Fragment
			BaseFragment addedFragment = (BaseFragment) getChildFragmentManager()
					.findFragmentByTag(String.valueOf(0));
			if (addedFragment == null) {
				this.init(0);
			}
		}

		// Init to Uncheck
		fragmentIndex = -1;
		bShowRobList = false;
		bShowRobList_Now = false;
		// Because fragmentIndex is -1 here, placeView(0) does not return early; it finds the map
		// added by init by its tag "0" and sets the map button as pressed.
		this.placeView(0);

		return layoutView;
	}

	// ---------------------------- Init --------------------------
	private void init(int which) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		ft.add(R.id.realtabcontent, MapTaskFragment.newInstance(which), String.valueOf(which));
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
		// Done now, so placeView(0) finds this fragment by its tag instead of making a second map.
		getChildFragmentManager().executePendingTransactions();
		fragmentIndex = 0;
	}

	// ----------------------- Translating Fragment -------------------------
	private void placeView(int newFragmentIndex) {

		// Only the two-state list case needs the checks below: switching to the map does nothing
		// when it is already shown, and from the map the list always opens with the requested
		// mode.
		if (newFragmentIndex == 0) {
			if (newFragmentIndex == fragmentIndex)
				return;
		} else if (fragmentIndex == 0) {
			this.bShowRobList_Now = this.bShowRobList;
		} else if (this.bShowRobList_Now == this.bShowRobList) {
			// Already on the list with the requested mode shown: nothing to do, for example
			// tapping radio_list again while ordinary tasks are shown.
			return;
		} else {
			this.bShowRobList_Now = this.bShowRobList;
		}

		// Reuse the child stored under the tag "0" or "1" if it exists, so switching back keeps
		// its state.
		fragment = (BaseFragment) getChildFragmentManager()
				.findFragmentByTag(String.valueOf(newFragmentIndex));
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (fragment == null) {
			switch (newFragmentIndex) {
			case 0:
				fragment = MapTaskFragment.newInstance(newFragmentIndex);
				break;
			case 1:
				fragment = ListTaskFragment.newInstance(newFragmentIndex);
				break;
			}
		}

		ft.replace(R.id.realtabcontent, fragment,
				String.valueOf(newFragmentIndex));
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();

		// Only when switching modes inside the list, for example tapping the badge while ordinary
		// tasks are shown, is the existing list told which data to show; coming from the map
		// leaves that to the list child.
		if ((newFragmentIndex == 1) && (this.fragmentIndex == 1)) {
			if (this.bShowRobList) {
				((ListTaskFragment) fragment).changeListView(true);
				((ListTaskFragment) fragment).showRobData();
			} else {
				((ListTaskFragment) fragment).changeListView(false);
				if (this.isDataLoaded) {
					((ListTaskFragment) fragment).showData();
				} else {
					((ListTaskFragment) fragment).loadData();
				}
			}
		}

		this.fragmentIndex = newFragmentIndex;

		// The button backgrounds act as a radio pair and are always set from the index just shown.
		if (newFragmentIndex == 0) {
			radio_map.setBackgroundResource(R.drawable.radio_map_pressed);
			radio_list.setBackgroundResource(R.drawable.radio_list_normal);
		} else {
			radio_map.setBackgroundResource(R.drawable.radio_map_normal);
			radio_list.setBackgroundResource(R.drawable.radio_list_pressed);
		}

	}

	// ----------------------- Load Data -----------------------------
	public void loadData(JSONObject jsonTaskData, boolean isRefresh) {

		// Reset Data
		this.robDatas.clear();
		// robList and mapList are always replaced; the task list keeps older pages unless
		// isRefresh is true.
		this.mapDatas.clear();
		if (isRefresh == true) {
			this.taskDatas.clear();
		}

		// 抢单列表
		JSONArray robListArray = JSONUtil.arrayForKey(jsonTaskData, "robList");
		try {
			if (robListArray != null) {
				for (int i = 0; i < robListArray.length(); i++) {
					JSONObject object = robListArray.getJSONObject(i);
					Task task = new Task(object);
					this.robDatas.add(task);
				}
			}

			// Badge shows the count and hides at zero, for example 3 entries show "3".
			tv_acceptedcount.setText(String.valueOf(this.robDatas.size()));
			tv_acceptedcount
					.setVisibility(this.robDatas.size() > 0 ? View.VISIBLE
							: View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 地图列表及任务列表
		String resultcode = JSONUtil.stringForKey(jsonTaskData, "resultcode");
		// mapList and result are read only for resultcode "0"; robList is read regardless.
		if (resultcode.equals("0")) {
			JSONArray mapListArray = JSONUtil
					.arrayForKey(jsonTaskData, "mapList");
			JSONArray resultArray = JSONUtil.arrayForKey(jsonTaskData, "result");

			try {
				if (mapListArray != null) {
					for (int i = 0; i < mapListArray.length(); i++) {
						JSONObject object = mapListArray.getJSONObject(i);
						TaskMap task = new TaskMap(object);
						this.mapDatas.add(task);
					}
				}
				if (resultArray != null) {
					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject object = resultArray.getJSONObject(i);
						Task task = new Task(object);
						this.taskDatas.add(task);
					}
				}
				this.isDataLoaded = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// ------------------------ Listener ------------------------------
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_robBadge: {
			// The badge does nothing when there is no rob data to show.
			if (this.robDatas.size() > 0) {
				this.bShowRobList = true;
				this.placeView(1);
			}
		}
			break;
		case R.id.radio_map: {
			this.placeView(0);
		}
			break;
		case R.id.radio_list: {
			// The list button always asks for ordinary tasks, so from rob mode it switches the
			// list back.
			this.bShowRobList = false;
			this.placeView(1);
		}
			break;
		case R.id.tv_filter: {
			Log.e("test", "click");
			showPopupWindow(view);
		}
		break;
		}
	}
	
	/**
	 * 显示任务筛选界面
	 */
	public void showPopupWindow(View parent) {
		filterLayout = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.popupwindow_maptask, null);

		ckb_acceptable = (CheckBox) filterLayout
				.findViewById(R.id.ckb_acceptable);
		ckb_unaccept = (CheckBox) filterLayout.findViewById(R.id.ckb_unaccept);

		ckb_acceptable.setChecked(PrefUtil.readTaskFilterCan(getActivity()));
		ckb_unaccept.setChecked(PrefUtil.readTaskFilterCanNot(getActivity()));

		// Listeners are attached after setChecked so loading the stored values does not count as a
		// change.
		ckb_acceptable.setOnCheckedChangeListener(checkboxListener);
		ckb_unaccept.setOnCheckedChangeListener(checkboxListener);

		// Popup is 288 by 128 density-independent pixels; at density 2.0 that is 576 by 256
		// pixels.
		final float scale = getActivity().getResources().getDisplayMetrics().density;
		popupWindow = new PopupWindow(filterLayout,
				(int) (288.0F * scale),
				(int) (128.0F * scale));

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// A background drawable lets the popup close on outside touches.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Horizontal offset is half the screen width minus half the popup width, for example
		// 1080/2 - 576/2 = 252 pixels.
		int xPos = wm.getDefaultDisplay().getWidth() / 2
				- popupWindow.getWidth() / 2;

		filterChanged = false;
		popupWindow.setOnDismissListener(this);
		popupWindow.showAsDropDown(parent, xPos, -10);
	}
	
	@Override
	public void onDismiss() {
		if (filterChanged) {
		 // Refreshes whichever child is shown; for the list it first clears the loaded flag and
		 // both rob-mode flags and forces the list back to ordinary tasks.
		 if (this.fragmentIndex == 0) { 
			 ((MapTaskFragment)this.fragment ).refresh();
		 } else { 
			 this.isDataLoaded = false;
			 this.bShowRobList = false;
			 this.bShowRobList_Now = false;
			 ((ListTaskFragment)this.fragment).bFirstRun = true;
			 ((ListTaskFragment)this.fragment).changeListView(false);
			 ((ListTaskFragment)this.fragment).refresh(); 
		 }
		 
		}
	}	

	@Override
	public void onPause() {
		super.onPause();
		// Page start and end calls to the Umeng analytics agent are paired across onResume and
		// onPause under the name "TabTask".
		MobclickAgent.onPageEnd("TabTask");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TabTask");
	}
	
	private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each toggle writes its own preference at once; the popup closing only triggers the
			// refresh.
			filterChanged = true;
			
			if (buttonView == ckb_acceptable) {
				PrefUtil.writeTaskFilterCan(getActivity(), isChecked);
			} else {
				PrefUtil.writeTaskFilterCanNot(getActivity(), isChecked);
			}
		}
	};
}
