/*
 * Shows tasks on an AMap map as markers and reloads them for whatever area the user moves the
 * camera to. A position (the location saved in preferences, the device fix, or the camera target)
 * goes to loadData, which fetches tasks through TaskClient.tasksMap; on success the response is
 * handed to the parent TaskFragment, and drawMarkers then draws its mapDatas list. Each marker's
 * title is its index into mapDatas and its snippet is the stamp of the drawing pass, which render
 * checks before filling the info window that opens DetailTaskActivity. A camera move the user
 * makes queues a delayed LOAD_DATA message, and mTriggeredByUser lets one camera move made by code
 * pass without a reload. Buttons and drawing wait until onMapLoaded sets mapLoaded.
 */
package com.cyromex.ct.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.R;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.model.TaskMap;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements the map, location and click listener interfaces so that setUpMap and activate can
 * register this fragment itself for every callback.
 */
public class MapTaskFragment extends BaseFragment implements 
	AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener,
	AMap.InfoWindowAdapter,
	 LocationSource, AMapLocationListener, AMap.OnCameraChangeListener,
	View.OnClickListener, AMap.OnMapClickListener, AMap.OnMapLoadedListener
	{
	private static final String TAG = null;
	/**
	 * Handler message code whose obj is a CameraPosition; pending messages are removed on every
	 * camera move, tap and lifecycle pause, so at most the latest one fires.
	 */
	public static final int LOAD_DATA = 1;
	private AMap aMap;
	private View layoutView;
	private MapView mapView;
	private Button btn_MyLocation;
	private Button btnRefresh;
	/**
	 * Markers added by the latest drawMarkers pass, kept so the next pass can remove them one by
	 * one.
	 */
	private List<Marker> mMarkers;
	/**
	 * Owns mapDatas, isDataLoaded and fragmentIndex; responses that arrive while fragmentIndex is
	 * not 0 are dropped.
	 */
	private TaskFragment parentFragment;
	
	/**
	 * Only the first AMapLocation fix received by this instance starts its own task fetch.
	 */
	private boolean firstLocated = true;
	
	/**
	 * Set true only by onMapLoaded and reset to false whenever the view is recreated.
	 */
	private boolean mapLoaded;
	/**
	 * False means the next camera-finish event came from code (setUpMap, the buttons, marker taps)
	 * and must not trigger a reload; onCameraChangeFinish resets it to true after skipping that
	 * one event, and so does a recentring load that finds tasks and leaves the camera alone.
	 */
	private boolean mTriggeredByUser=true;
	private int DEFAULT_ZOOM_LEVEL = 14;
	/**
	 * Pixel cap for the task list inside an info window, applied by setListViewHeight.
	 */
	private int MAX_TASK_LIST_HEIGHT = 150;
	
	private MarkerOptions markerOption;
	private Marker currentMarker;
	/**
	 * Stamp written by the latest drawMarkers pass into every marker's snippet; render ignores
	 * markers carrying an older stamp.
	 */
	private String timeStamp;
	private boolean showDetail = false;

	/**
	 * Set by activate and cleared by deactivate; while null, location fixes are ignored.
	 */
	private OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	
	/**
	 * Bound to the looper of the thread that creates the fragment, so delayed reloads run there
	 * and can touch the map.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
			case LOAD_DATA:
				// Drops any other queued reload so a burst of camera events still ends in one
				// request, made at the camera target without recentring.
				removeMessages(LOAD_DATA);
				CameraPosition cp = (CameraPosition) msg.obj;
				loadData(cp.target.latitude, cp.target.longitude, false);
				break;
			}
		}
	};
	
	/**
	 * Stores the index both in the arguments bundle and through setIndex.
	 */
	public static BaseFragment newInstance(int index){
		BaseFragment f = new MapTaskFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		f.setIndex(index);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
        layoutView = inflater.inflate(R.layout.fragment_maptask, null);

        mapView = (MapView)layoutView.findViewById(R.id.map);
        // The MapView must receive onCreate before getMap is used; the other lifecycle callbacks
        // below are forwarded the same way.
        mapView.onCreate(savedInstanceState);

        btn_MyLocation = (Button) layoutView.findViewById(R.id.gps);
        btnRefresh = (Button) layoutView.findViewById(R.id.refreshMap);
        btn_MyLocation.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        // The parent must be a TaskFragment or this cast throws.
        parentFragment = (TaskFragment) getParentFragment();
        mapLoaded = false;
        mMarkers = new ArrayList<Marker>();
		
		aMap = mapView.getMap();
		setUpMap();
		return layoutView;
	}

	@Override
	public void onClick(View v) {
		// Both buttons only show a toast until the map has finished loading.
		if(!mapLoaded){
			Toast.makeText(getActivity().getApplicationContext(),  "地图正在初始化，请稍等", Toast.LENGTH_LONG).show();
			return;
		}
		switch (v.getId()) {
		case R.id.gps:
			// moveCamera below ends in a camera-finish event; clearing the flag stops it from
			// queuing a second load on top of the one started here.
			mTriggeredByUser = false;
			Location location =aMap.getMyLocation();
			if(location !=null){
				CameraPosition cp = aMap.getCameraPosition();

				// Keeps the user's current zoom and falls back to 14 when no camera position is
				// available.
				float level = null != cp ? cp.zoom: DEFAULT_ZOOM_LEVEL;
				aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
						location.getLatitude(), location.getLongitude()), level, 0, 0)));
				loadData(location.getLatitude(), location.getLongitude(), true);
			}
			break;
		case R.id.refreshMap:
			mTriggeredByUser = false;
			CameraPosition cp = aMap.getCameraPosition();

			if (null != cp) {
				loadData(cp.target.latitude, cp.target.longitude, true);
			}
			
			break;
		}
	}
	/**
	 * Reloads tasks around the location saved in preferences, which onLocationChanged keeps up to
	 * date. Before the map has loaded it only marks the parent's data as not loaded, so that
	 * onMapLoaded fetches instead of drawing stale data.
	 */
	public void refresh(){
		mTriggeredByUser = false;

		if(mapLoaded){
			final Location  myLocation = aMap.getMyLocation();
			double lat = PrefUtil.readMapLatitude(getActivity());
			double lng = PrefUtil.readMapLongitude(getActivity());
			Log.e(TAG, "refresh, from map " + (myLocation != null ? myLocation.getLatitude() + ", lng " + myLocation.getLongitude() : "null") + ", from activity " + lat + ", "  + lng);
			// A zero latitude or longitude is taken to mean nothing has been saved yet, so an
			// alert is shown instead of a request.
			if(lat != 0 && lng != 0){
				loadData(lat, lng, true);
			}else{
				DialogUtil.alertNoTitle(getActivity(), R.string.cannot_identify_your_location);
			}
		}else{
			parentFragment.isDataLoaded = false;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MapTask");
		if(mapView!=null)	mapView.onResume();
		System.out.println("onResume");
		if(showDetail){
			showDetail = false;
			if(DetailTaskActivity.acceptTask){
				showDetail = false;
			}
		}
		// Runs on every resume, so returning from DetailTaskActivity reloads the markers.
		refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MapTask");
		if(mapView!=null)	mapView.onPause();
		System.out.println("onPause");
		// Stops a queued reload from firing while the fragment is not visible.
		mHandler.removeMessages(LOAD_DATA);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapView!=null)	mapView.onSaveInstanceState(outState);
		System.out.println("onSaveInstanceState");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mapView!=null)	mapView.onDestroy();
		System.out.println("onDestroy");
		mHandler.removeMessages(LOAD_DATA);
	}
	
	/**
	 * Recentres on the saved location when there is one, then registers this fragment for
	 * location, marker, info window, map click, load and camera events.
	 */
	private void setUpMap() {
		double lat = PrefUtil.readMapLatitude(getActivity());
		double lng = PrefUtil.readMapLongitude(getActivity());
		if(lat != 0 && lng != 0){
			mTriggeredByUser = false;
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng),DEFAULT_ZOOM_LEVEL, 0, 0)));

		}
		// Cleared again whether or not a saved location exists, because the zoomTo below also
		// moves the camera.
		mTriggeredByUser = false;
		mHandler.removeMessages(LOAD_DATA);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		// The layout's own gps button replaces the map's built-in location button.
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setOnMapClickListener(this);
		aMap.setInfoWindowAdapter(this);

		aMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
		aMap.setOnMapLoadedListener(this);
		aMap.setOnCameraChangeListener(this);
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getActivity().getLayoutInflater().inflate(
				R.layout.content_marker, null);
		render(marker, infoContent);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoContent = getActivity().getLayoutInflater().inflate(
				R.layout.content_marker, null);
		render(marker, infoContent);
		return infoContent;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		mTriggeredByUser = false;
		mHandler.removeMessages(LOAD_DATA);
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		currentMarker = arg0;
		mTriggeredByUser = false;
		mHandler.removeMessages(LOAD_DATA);
		return false;

	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		if (currentMarker != null) {
			currentMarker.hideInfoWindow();
		}
		mHandler.removeMessages(LOAD_DATA);
	}

	/**
	 * Fills an info window from the mapDatas entry whose index is the marker's title, and leaves
	 * the view unfilled if that entry is gone, has moved, or belongs to an older drawing pass.
	 */
	public void render(final Marker marker, final View view){
		int idx  = Integer.valueOf(marker.getTitle());
		// For example, if a reload shrinks mapDatas from 5 entries to 3, a marker titled "4" gets
		// no content.
		if(idx >= parentFragment.mapDatas.size()){
			return;
		}
		TaskMap tm = parentFragment.mapDatas.get(idx);
		// Ignore markers whose position no longer matches the task data
		if( !(tm.lantitude == marker.getPosition().latitude && tm.longitude== marker.getPosition().longitude) ){
			return;
		}
		
		// Ignore markers left over from an earlier drawing pass
		if(timeStamp != null && !marker.getSnippet().equals(timeStamp)){
			
			return;
		}

		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		titleUi.setText(tm.title + "                ");
		TextView addressUi = ((TextView) view.findViewById(R.id.address));
		addressUi.setText(tm.address + "                ");
		
		ListView listViewUi = (ListView) view.findViewById(R.id.task_list);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Final so that the click listener below can reach the tapped task by its row position.
		final ArrayList<Task> taskList = tm.details;
		// One row per task; the "taskName" key matches the adapter's from-array below.
		for (int i = 0; i < taskList.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("taskName", taskList.get(i).title);
			items.add(item);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), items,
				R.layout.content_marker_item, new String[] { "taskName" },
				new int[] { R.id.task_name });
		listViewUi.setAdapter(simpleAdapter);
		setListViewHeight(listViewUi);
		listViewUi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opening a task cancels any queued reload, and clears
				// DetailTaskActivity.acceptTask before the activity starts.
				mHandler.removeMessages(LOAD_DATA);
				DetailTaskActivity.acceptTask = false;
				Intent intent = new Intent(getActivity(), DetailTaskActivity.class);
				// The Task is passed as an intent extra, so it has to be Serializable or
				// Parcelable.
				intent.putExtra("task", taskList.get(position));
				showDetail = true;
				PrefUtil.writeTaskBackFromQuestion(getActivity(), false);
				startActivity(intent);
				if (currentMarker != null) {
					currentMarker.hideInfoWindow();
				}
			}
		});
	}

	/**
	 * Sets the list height to the sum of all measured rows plus dividers plus 10 px, capped at
	 * MAX_TASK_LIST_HEIGHT. For example, 3 rows of 40 px with 1 px dividers give 120 + 2 + 10 =
	 * 132 px, while 5 such rows give 214 px, cut to 150. An empty list gives 10 px minus one
	 * divider height.
	 */
	private void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;
		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		totalHeight += listView.getDividerHeight() * (count - 1);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight+10;
		if(params.height > MAX_TASK_LIST_HEIGHT){
			params.height = MAX_TASK_LIST_HEIGHT;
		}
		listView.setLayoutParams(params);
	}

	/**
	 * Required by the location listener interface and left empty; fixes arrive through the
	 * AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * Draws one marker for each mapDatas entry under a fresh stamp; old markers are removed only
	 * once the map has loaded.
	 */
	private void drawMarkers(){
		if(mapLoaded){
			for(Marker m: mMarkers){
				m.remove();
			}
			mMarkers.clear();
		}
		// The four S letters pad milliseconds to four digits (45 ms becomes "0045"), so two passes
		// within the same millisecond share a stamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.CHINA);

		timeStamp = sdf.format(new Date());
		System.out.println("timeStamp = " + timeStamp);
		for (int i = 0; i < parentFragment.mapDatas.size(); i++) {
            TaskMap tm = parentFragment.mapDatas.get(i);
            markerOption = new MarkerOptions();
            markerOption.position(new LatLng(tm.lantitude, tm.longitude));
            markerOption.title(i+"").snippet(timeStamp);
            markerOption.perspective(true);
            markerOption.draggable(false);
            // An entry with several tasks gets a badge showing the count, for example "3" for
            // three tasks; a single task uses the plain arrow icon.
            if(tm.details.size() > 1){
				Bitmap bitmap = drawTextToBitmap(getActivity(), R.drawable.map_arrow_empty, "" + tm.details.size());
				markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }else{
		        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_arrow));
            }
            Marker marker = aMap.addMarker(markerOption);
            mMarkers.add(marker);
		}
	}
	
	/**
	 * Decodes the drawable, makes a mutable copy and draws white text 12 dp high at its centre,
	 * shifted 4 dp down. At density 2 the text is 24 px and the shift 8 px; on a 60 px wide bitmap
	 * with text 20 px wide, x is (60 - 20) / 2 = 20.
	 */
	private Bitmap drawTextToBitmap(Context gContext,
            int gResId,
            String gText) {
		  Resources resources = gContext.getResources();
		  float scale = resources.getDisplayMetrics().density;
		  Bitmap bitmap =
		      BitmapFactory.decodeResource(resources, gResId);

		  android.graphics.Bitmap.Config bitmapConfig =
		      bitmap.getConfig();
		  // set default bitmap config if none
		  if(bitmapConfig == null) {
		    bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		  }
		  // resource bitmaps are imutable, 
		  // so we need to convert it to mutable one
		  bitmap = bitmap.copy(bitmapConfig, true);

		  Canvas canvas = new Canvas(bitmap);
		  // new antialised Paint
		  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		  // text color - white
		  paint.setColor(Color.rgb(255, 255, 255));
		  // text size in pixels
		  paint.setTextSize((int) (12 * scale));

		  // draw text to the Canvas center
		  Rect bounds = new Rect();
		  paint.getTextBounds(gText, 0, gText.length(), bounds);
		  int x = (bitmap.getWidth() - bounds.width())/2;
		  // drawText places y at the text baseline, so the added 4 dp lowers the glyphs towards
		  // the visual centre.
		  int y = (int) (4*scale)+(bitmap.getHeight() - bounds.height())/2;

		  canvas.drawText(gText, x, y, paint);
		  return bitmap;
		}
	
	
	/**
	 * Shows a blocking progress dialog and fetches tasks near the given point with the user id and
	 * reload type from preferences. moveToCurrent is true for button and refresh loads, which
	 * recentre when no tasks are found; it is false for handler and onMapLoaded loads.
	 */
	private void loadData(double geoLat, double geoLng, boolean moveToCurrent){
		
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.network_loading), true);
		dialog.show();
		String userId = PrefUtil.readLoginUserId(getActivity());
		String type = PrefUtil.getReloadType(getActivity());
		Log.e(TAG, "loadData " + geoLat + ", geoLng " + geoLng + ", moveToCurrent " + moveToCurrent);
		Log.e(TAG, "loadData handler is " + mHandler);
			TaskClient.tasksMap(userId, geoLat, geoLng, type, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					// The dialog is dismissed before the early returns so it never stays on
					// screen.
					dialog.dismiss();
					// The response can arrive after the fragment has been detached, when
					// getActivity returns null.
					if(getActivity() == null)
						return;
					if(parentFragment.fragmentIndex != 0){
						return;
					}
					if(!mapLoaded){
						Toast.makeText(getActivity().getApplicationContext(), "地图正在初始化，请稍后刷新", Toast.LENGTH_LONG).show();
					}else{
						parentFragment.loadData(response, true);
					    // Shares the fragment lock with onCameraChangeFinish and onMapLoaded while
					    // the flag and markers change.
					    synchronized(MapTaskFragment.this){
	                        String resultCode = JSONUtil.stringForKey(response, "resultcode");
	                        if (resultCode.equals("0")) {
	                            drawMarkers();
	                            // No recentre follows, so the skip the caller set for it is dropped.
	                            if(moveToCurrent)
	                                mTriggeredByUser = true;
	                        }else{
	                        	aMap.clear();
	            				Log.e(TAG, "loaddata set trigger user false remove messsage loadd data in loadData");

	            				// Cleared so that the recentring animation below, if any, does not
	            				// queue another load.
	            				mTriggeredByUser = false;
	            				mHandler.removeMessages(LOAD_DATA);
	                            if(moveToCurrent){
	                                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(geoLat, geoLng),DEFAULT_ZOOM_LEVEL, 0, 0)));
	                            }
	                            Toast.makeText(getActivity(), R.string.no_task_data, Toast.LENGTH_LONG).show();
	                        }
					    }
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
					if(getActivity() == null)
						return;
					if(parentFragment.fragmentIndex != 0){
						return;
					}
					DialogUtil.alertNoTitle(getActivity(), R.string.http_request_failure);
				}
			});
		
	}

	/**
	 * Passes each fix to the map's location layer, turns it to the camera bearing and saves it to
	 * preferences for refresh, setUpMap and onMapLoaded. The first fix also fetches tasks without
	 * a progress dialog or camera move, and unlike loadData it draws without checking mapLoaded.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			if(getActivity() == null){
				return;
			}
			mListener.onLocationChanged(aLocation);// 显示地图小球
			float bearing = aMap.getCameraPosition().bearing;
			aMap.setMyLocationRotateAngle(bearing);

            PrefUtil.writeMapLocation(getActivity(), aLocation.getLatitude(), aLocation.getLongitude());
			if(firstLocated){
				// Cleared before the request goes out, so a failed first fetch is not retried by
				// later fixes.
				firstLocated = false;
				String userId = PrefUtil.readLoginUserId(getActivity());
				String type = PrefUtil.getReloadType(getActivity());
				TaskClient.tasksMap(userId, aLocation.getLatitude(), aLocation.getLongitude(), type, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if(getActivity() == null)
							return;
						if(parentFragment.fragmentIndex != 0){
							return;
						}
						parentFragment.loadData(response, true);
						synchronized (MapTaskFragment.this) {
	                        String resultCode = JSONUtil.stringForKey(
	                                response, "resultcode");
	                        if (resultCode.equals("0")) {
	                            drawMarkers();
	                        }else{
	                        	aMap.clear();
	            				Log.e(TAG, "loaddata set trigger user false remove messsage loadd data in loadData");

	            				mTriggeredByUser = false;
	            				mHandler.removeMessages(LOAD_DATA);
	                            Toast.makeText(getActivity(), R.string.no_task_data, Toast.LENGTH_LONG).show();
	                        }
                        }
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {
						if(getActivity() == null)
							return;
						DialogUtil.alertNoTitle(getActivity(), R.string.http_request_failure);
					}
				});
                
			}
		}		
	}
	
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.requestLocationUpdates("lbs", 5000L, 10.0F, this);

		}
	}

	@Override
	public void deactivate() {
		// The manager is destroyed and nulled, so a later activate creates a new one.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;		
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Cancelling here means a reload fires only 2 s after the last camera move has ended.
		mHandler.removeMessages(LOAD_DATA);
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		synchronized(this){
			mHandler.removeMessages(LOAD_DATA);
			Log.e(TAG, "onCamerafinsih by user " + mTriggeredByUser);

			// Programmatic camera moves are skipped once; user moves reload after a delay
			if(!mTriggeredByUser){
				mTriggeredByUser = true;
			}else{
				
				Message msg = Message.obtain();
				msg.what = LOAD_DATA;
				msg.obj = cameraPosition;
				mHandler.sendMessageDelayed(msg, 1000*2);
			}
		}
	}

	@Override
	public void onMapLoaded() {
		synchronized(this){
			Log.e(TAG, "onMapLoadded set by user false");
			mTriggeredByUser = false;
			mHandler.removeMessages(LOAD_DATA);
			mapLoaded = true;
			if(parentFragment.isDataLoaded){
				this.drawMarkers();
			} else {
                double lat = PrefUtil.readMapLatitude(getActivity());
                double lng = PrefUtil.readMapLongitude(getActivity());
                if(lat != 0 && lng != 0){
                    loadData(lat, lng, false);
                }
			}
		}
	}
}
