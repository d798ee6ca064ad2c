/*
 * Shows the nearby tasks in one of two lists: a paged list with pull-to-refresh and load-more,
 * filled from the server, or a list of tasks to be grabbed, each with a per-second countdown. Most
 * state lives in the parent TaskFragment (bShowRobList, isDataLoaded, taskDatas, robDatas,
 * fragmentIndex), which this fragment reads and changes. A load goes loadData, then
 * TaskClient.tasksList, then the parent's loadData with the reply, then showData, which rebuilds
 * the rows from the parent's taskDatas and binds a new adapter. Paging state (status, pageno,
 * total_page) is moved forward by onLoadMore and rolled back when a load fails or comes back
 * empty. A row click opens DetailTaskActivity, and onResume reloads the list when the task was
 * accepted there.
 */
package com.cyromex.ct.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.R;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Todo:Fragment of the task list
 *
 */
public class ListTaskFragment extends BaseFragment implements XListView.IXListViewListener{
	private View layoutView;
	/**
	 * Decides whether the next loadData shows a progress dialog. It is set to true on creation,
	 * when switching back to the normal list, and after an accepted task, and it is cleared by
	 * every load.
	 */
	public boolean bFirstRun;
	private TaskFragment parentFragment;
	/**
	 * Only one of these two lists is visible at a time; both share the same click listener, which
	 * picks the task list that matches the parent's mode.
	 */
	private XListView lvListTask;
    private ListView lvListTask_Rob;
	/**
	 * Created only on the normal-list branch of onCreateView; onRefresh and onLoadMore use it to
	 * delay their work by one second.
	 */
	private Handler mHandler;
	/**
	 * The row maps behind the current adapter; showRobData and changeListView replace the list
	 * object, while showData clears and refills it in place.
	 */
	private List<Map<String,Object>> datas;
	/**
	 * onLoadMore sets this to 1 and refresh sets it to 0. It decides whether a reply resets the
	 * parent's data and whether the refresh time is stamped.
	 */
	private int status;				//0--refresh, 1--load more
	/**
	 * The 1-based page requested by the next load; it is moved back whenever a load-more fails or
	 * returns no result array.
	 */
	private int pageno;
	private int total_page;			//total pages
	/**
	 * Set when a row opens the detail screen, so onResume acts only once, on the return from that
	 * screen.
	 */
	private boolean showDetail = false;
	private SimpleAdapter simpleAdapter;
    private TimeCount timeCount;
	
	/**
	 * The index goes both into the arguments under "index" and to setIndex, so it is kept when the
	 * system recreates the fragment from its arguments.
	 */
	public static BaseFragment newInstance(int index) {
		ListTaskFragment fragment = new ListTaskFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		fragment.setIndex(index);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutView = inflater.inflate(R.layout.fragment_listtask, null);
		// The cast requires this fragment to be nested inside a TaskFragment; anything else throws
		// ClassCastException here.
		parentFragment = (TaskFragment)getParentFragment();
		lvListTask = (XListView)layoutView.findViewById(R.id.lv_listtask);
        lvListTask.setOnItemClickListener(itemClickListener);
        lvListTask_Rob = (ListView)layoutView.findViewById(R.id.lv_listtask_rob);
        lvListTask_Rob.setOnItemClickListener(itemClickListener);

        if (parentFragment.bShowRobList) {
            lvListTask.setVisibility(View.GONE);
            showRobData();
        }       
        else {
            lvListTask_Rob.setVisibility(View.GONE);
            datas = new ArrayList<Map<String, Object>>();
            status = 0;
            pageno = 1;
            total_page = 0;
            mHandler = new Handler();
            bFirstRun = true;
            lvListTask.setPullLoadEnable(true);
            lvListTask.setPullRefreshEnable(true);
            lvListTask.setXListViewListener(this);
            
            // Reuses the parent's already loaded tasks instead of asking the server again, for
            // example when the view is rebuilt.
            if (parentFragment.isDataLoaded) {
                showData();
            }            
            else
                loadData();
        }
		
		return layoutView;
	}
	
	/**
	 * Switching to the grab list only changes visibility. Switching back resets paging and
	 * bFirstRun but loads nothing, so the caller must call refresh afterwards, as onResume does.
	 */
	public void changeListView(boolean bShowRobList) {
	    if (bShowRobList) {
	        lvListTask_Rob.setVisibility(View.VISIBLE);
	        lvListTask.setVisibility(View.GONE);
	    }
	    else {
	        lvListTask_Rob.setVisibility(View.GONE);
	        lvListTask.setVisibility(View.VISIBLE);
            datas = new ArrayList<Map<String, Object>>();
            status = 0;
            pageno = 1;
            total_page = 0;
            bFirstRun = true;
	    }    
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics page time covers only the visible
        // period.
        MobclickAgent.onPageStart("ListTask"); 
        System.out.println("onResume");
        if (showDetail) {
            showDetail = false;
            //If task has been accepted, refresh data
            if (DetailTaskActivity.acceptTask) {
                // Puts the parent back into normal-list mode and marks its data stale, so both
                // this refresh and a later recreation fetch fresh tasks.
                parentFragment.isDataLoaded = false;
                parentFragment.bShowRobList = false;
                parentFragment.bShowRobList_Now = false;
                bFirstRun = true;
                changeListView(false);
                refresh();
            }               
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ListTask");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown draws into this view's rob list, so it ends with the view; showRobData
        // starts a new one when the view is made again.
        if (timeCount != null)
            timeCount.cancel();
    }
    
    /**
     * @Todo: Show task list to be grabbed
     * 
     */
    public void showRobData() {
        // Each row keeps its Task under "task" for the countdown; "time_left" starts empty and is
        // filled on the first tick.
        ArrayList<Task> currdatas = parentFragment.robDatas;
        datas = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < currdatas.size(); i++) {
            Task task = currdatas.get(i);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("distance", task.distance);
            map.put("name", task.title);
            map.put("description", task.address);
            map.put("money", task.money);
            map.put("time_left", "");
            map.put("task", task);
            datas.add(map);
        }
        simpleAdapter = new SimpleAdapter(getActivity()
                , datas
                , R.layout.listtask_item_rob
                , new String[]{"distance","name","description","money","time_left"}
                ,new int[]{R.id.tv_distance,R.id.tv_name,R.id.tv_description,R.id.bt_money, R.id.tv_time_left});
        
        // The adapter is kept in a field because TimeCount calls notifyDataSetChanged on it after
        // each tick changes the row maps.
        lvListTask_Rob.setAdapter(simpleAdapter);
        
        //Update time left every second; the timer restarts itself after one minute
        timeCount = new TimeCount(60000, 1000);   
        timeCount.start();
    }
	
	/**
	 * @Todo:show task list
	 */
	public void showData() {
		// Rebuilds the rows from the parent's tasks, so a row's position is its task's index.
		datas.clear();
		for (int i = 0; i < parentFragment.taskDatas.size(); i++) {
			Task task = parentFragment.taskDatas.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("distance", task.distance);
			map.put("name", task.title);
			map.put("description", task.address);
			map.put("money", task.money);
			datas.add(map);
		}
		
		// Only the normal list has refresh and load-more indicators to stop. The refresh time, in
		// yyyy-MM-dd HH:mm:ss form, is stamped only after a refresh (status 0), not after a
		// load-more.
		if (!parentFragment.bShowRobList) {
	        //stop refreshing
	        lvListTask.stopRefresh();
	        lvListTask.stopLoadMore();
	        if (status == 0) {
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	            lvListTask.setRefreshTime(sdf.format(new Date()));
	        } 
		}
        
		//set ListView adapter
		SimpleAdapter adapter = new SimpleAdapter(getActivity()
				, datas
				, R.layout.listtask_item
				, new String[]{"distance","name","description","money"}
				,new int[]{R.id.tv_distance,R.id.tv_name,R.id.tv_description,R.id.bt_money});
		
        if (!parentFragment.bShowRobList) {
            lvListTask.setAdapter(adapter);
        }
        else {
            lvListTask_Rob.setAdapter(adapter);
        }   
	}
	
	/**
	 * @Todo:load data from server
	 */
	public void loadData() {
		// A stored latitude or longitude of 0 is treated as an unknown location: only an alert is
		// shown and no request is made.
		double latitude = PrefUtil.readMapLatitude(getActivity());
		double longitude = PrefUtil.readMapLongitude(getActivity());
		
	    if ((latitude != 0)&&(longitude != 0)) {
            //show progressdialog if needed
            final ProgressDialog progress = (bFirstRun)?DialogUtil.showProgess(getActivity()):null;
            bFirstRun = false;
            final String userId = PrefUtil.readLoginUserId(getActivity());
            String reloadType = PrefUtil.getReloadType(getActivity());
            
            TaskClient.tasksList(userId, pageno, latitude, longitude, reloadType ,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    if (progress != null)
                        progress.dismiss();
                    // The reply can arrive after the user switched tabs or left Home; it is dropped
                    // unless the parent still shows index 1, so another tab's state is not
                    // overwritten.
                    if ((getActivity() == null)||(parentFragment.fragmentIndex != 1))
                        return;                    
                    // A resultcode of "0" means success. Any other code empties the list and shows
                    // the no-task toast.
                    if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
                        //load data to parentFragment                    
                        int total = Integer.valueOf(JSONUtil.stringForKey(response, "total"));
                        // Page count assumes ten tasks per page, the last one possibly part full,
                        // so 20 tasks gives 2 pages and 7 gives 1; onLoadMore stops once pageno
                        // passes this value.
                        total_page = (total + HttpClient.page_num - 1) / HttpClient.page_num;
                        // The parent's loadData gets true only for a first-page refresh, and the
                        // old rows are cleared then. Any later page passes false.
                        if ((pageno == 1)&&(status == 0)) {
                        	parentFragment.loadData(response, true);
                        	datas.clear();
                        }
                        else {
                        	parentFragment.loadData(response, false);
                        }
                        
            			JSONArray jsonArray = JSONUtil.arrayForKey(response, "result");
            			if (jsonArray != null) {
            				showData();
            			}
            			else {
            		        // A reply without a "result" array counts as an empty page: pageno is
            		        // moved back and the list indicators stop, but the rows stay as they
            		        // were.
            		        if (!parentFragment.bShowRobList) {
            			        pageno--;
            		            lvListTask.stopLoadMore();
            		            lvListTask.stopRefresh();
            			    }
            			}       
                    }
                    else {
                        // The parent still gets the reply; then, in normal mode, its task list and
                        // the rows are emptied and showData binds an empty adapter. The toast
                        // shows in both modes.
                        parentFragment.loadData(response, false);
                        if (!parentFragment.bShowRobList) {
                            lvListTask.stopLoadMore();
                            lvListTask.stopRefresh();
                            parentFragment.taskDatas.clear();
                            datas.clear();
                            showData();
                        }            
                    	Toast.makeText(getActivity(), R.string.no_task_data, Toast.LENGTH_LONG).show();
                    }                    
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        Throwable throwable, JSONObject errorResponse) {
                    if (progress != null)
                        progress.dismiss();
                    // Same guard as in onSuccess: a failure for a tab that is no longer shown is
                    // ignored apart from closing the dialog.
                    if ((getActivity() == null)||(parentFragment.fragmentIndex != 1))
                        return;    
                    
                    if (!parentFragment.bShowRobList) {
                        // A failed load-more undoes the increment made in onLoadMore so pageno keeps
                        // pointing at the last page actually shown; a refresh made none to undo.
                        if (status == 1)
                            pageno--;
                        lvListTask.stopLoadMore();
                        lvListTask.stopRefresh();
                    }        
                    DialogUtil.alertNoTitle(getActivity(), R.string.http_request_failure);
                }
            });	    	   
	    }
	    else {
	        DialogUtil.alertNoTitle(getActivity(), R.string.cannot_identify_your_location);
	    }
	}
	
	/**
	 * @Todo:refresh data
	 */
	public void refresh() {
		// Always restarts from page 1 in refresh mode, so a successful reply replaces the list
		// instead of adding to it.
		status = 0;
		pageno = 1;
		loadData();
	}
	
	/**
	 * @Todo:listview click
	 */
	private AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
            // The id, not the position, indexes the tasks: XListView's header and footer rows get
            // an id outside the task range and are ignored by the check below.
            ArrayList<Task> currdatas;
            if (parentFragment.bShowRobList)
                currdatas = parentFragment.robDatas;
            else
                currdatas = parentFragment.taskDatas;
			//Remember, the first line is listview's header
			if ((id < 0)||(id >= currdatas.size()))
				return;			
            // Cleared before opening, so onResume sees only an acceptance made during this visit
            // to the detail screen.
            DetailTaskActivity.acceptTask = false;
			Task task = currdatas.get((int)id);
			Intent intent = new Intent(getActivity(), DetailTaskActivity.class);
			intent.putExtra("task", task);
			showDetail = true;
			PrefUtil.writeTaskBackFromQuestion(getActivity(), false);
			startActivity(intent);
		}
	};

	@Override
	public void onRefresh() {
		// After the one-second delay, bFirstRun is cleared so a pull-refresh shows no progress
		// dialog over the list's own indicator.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	bFirstRun = false;
            	refresh();
            }
        }, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If total_page is 2 and pageno is 2, pageno becomes 3, goes past the total,
                // returns to 2 and the footer stops. Before any successful load total_page is 0,
                // so load-more never fires a request.
                pageno++;
                status = 1;
                if (pageno > total_page) {
                    pageno--;
                    lvListTask.stopLoadMore();
                }
                else {
                	bFirstRun = false;
                    loadData();
                }
            }
        }, 1000);
	}
	
    /**
     * An inner class, so it reads the fragment's datas, simpleAdapter and parent, and restarts
     * through the outer timeCount field.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restarts the same timer, so ticks go on without end until onTick or onDestroyView
         * cancels it.
         */
        @Override
        public void onFinish() {
            // 计时完毕时触发
            timeCount.start();
        }
        
        @Override
        public void onTick(long millisUntilFinished){
            //Calculate time left
            if (!parentFragment.bShowRobList) {
                timeCount.cancel();
                return;
            }
            // The time counted down to is the task's createTime, read in yyyy-MM-dd HH:mm:ss form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date curDate = new Date();    
                
            for (Map<String, Object> map:datas) {
                Task task = (Task)map.get("task");
                Date overDate = null; 
                // An empty or unparsable time leaves that row's text as it was.
                if (task.createTime.length() > 0)        
                {
                    try {
                        overDate = sdf.parse(task.createTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (overDate == null)
                    continue;
                
                long diff = overDate.getTime() - curDate.getTime();
                // A time already passed shows the expired label instead of a countdown.
                if (diff < 0) {
                    map.put("time_left", "已过期");
                    continue;
                }
                // Unit sizes in milliseconds: a second is 1000, a minute 60000 and an hour
                // 3600000.
                long milsec = 1;
                long seconds = milsec * 1000;
                long minutes = seconds * 60;
                long hours = minutes * 60;

                // For example, diff 3725000 gives 1 hour with 125000 left, then 2 minutes with
                // 5000 left, then 5 seconds.
                long elapsedHours = diff / hours;
                diff = diff % hours;
                long elapsedMinutes = diff / minutes;
                diff = diff % minutes;
                long elapsedSeconds = diff / seconds;
                
                // Leading zero units are dropped: hours appear only if non-zero, and 0 hours 0
                // minutes 42 seconds shows the seconds alone.
                if (elapsedHours != 0)
                    map.put("time_left",String.format("余:%d时%d分%d秒", elapsedHours, elapsedMinutes, elapsedSeconds));
                else {
                    if (elapsedMinutes != 0)
                        map.put("time_left",String.format("余:%d分%d秒", elapsedMinutes, elapsedSeconds));
                    else
                        map.put("time_left",String.format("余:%d秒", elapsedSeconds));
                }                        
            }
            
           
            // Redraws the rows from the maps changed in place above; the adapter reads them again
            // on the next layout.
            simpleAdapter.notifyDataSetChanged();  
            
            
        }
    }   
}
