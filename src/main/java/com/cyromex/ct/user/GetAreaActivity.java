/*
 * Lets the user pick a place on an AMap map and saves it as a JSON entry in the area list kept by
 * PrefUtil, either replacing the entry at the "index" extra or adding a new one. The activity is
 * the map's location source: it passes AMap fixes to the listener the map hands to activate, until
 * deactivate clears it. A long press drops one draggable marker. Each placement or drag end starts
 * an asynchronous reverse geocode, and its callback writes the address into the marker's title and
 * the first road into its snippet. Confirm stores the marker's title, snippet and position, and
 * both buttons return to AddAreaActivity.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.cyromex.ct.R;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GetAreaActivity extends Activity implements
		 LocationSource,
		AMapLocationListener, AMap.OnMapLongClickListener,
		AMap.InfoWindowAdapter, AMap.OnMarkerClickListener, AMap.OnMarkerDragListener,
		GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener {
	private int DEFAULT_ZOOM_LEVEL = 14;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private MapView mapView;
	private AMap aMap;
	private Button btnCancel, btnConfirm;
	/**
	 * Position in areas to write on confirm; it comes from the "index" extra or, when that is
	 * absent, from the current array length so that the entry is added at the end.
	 */
	private int index;
	/**
	 * The saved list is read once in onCreate; onClick edits this same array and writes it back
	 * whole.
	 */
	private JSONArray areas;
	/**
	 * The single pin. It stays null until the first long press, and onClick saves nothing while it
	 * is null.
	 */
	private Marker mMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_area);
		index = getIntent().getIntExtra("index", -1);
		areas = PrefUtil.readArea(this);
		// No index means a new area: with 3 stored areas, index becomes 3, and put(3, area) in
		// onClick adds a fourth entry.
		if (index == -1)
			index = areas.length();
		mapView = (MapView) findViewById(R.id.map);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		aMap = mapView.getMap();
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
		aMap.setOnMapLongClickListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerDragListener(this);
		// Passes the saved state to the map view. The lifecycle methods below forward in the same
		// way, each guarded against a null view.
		mapView.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GetArea");
		MobclickAgent.onResume(this);
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GetArea");
		MobclickAgent.onPause(this);
		if (mapView != null)
			mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null)
			mapView.onDestroy();
	}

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

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes are passed on only between activate and deactivate, while the map has supplied a
		// listener.
		if (mListener != null && aMapLocation != null) {
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
			// rotate the circle around user's position.
			float bearing = aMap.getCameraPosition().bearing;
			aMap.setMyLocationRotateAngle(bearing);
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The manager is created once per activation; deactivate destroys it and resets the field
		// so that a later activate starts fresh updates.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy
					.getInstance(GetAreaActivity.this);
			/*
			 * 第一个参数是定位provider，第二个参数时间最短是5000毫秒，
			 * 第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		// Only the first long press creates a marker; later presses are ignored, and the pin is
		// moved by dragging instead.
		if (null == mMarker) {
			// The marker hue is 180 + 30 = 210 degrees.
			mMarker = aMap.addMarker(new MarkerOptions().position(latLng).icon(
					BitmapDescriptorFactory.defaultMarker(180 + 30))
					.perspective(true).draggable(true));
			GeocodeSearch geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(this);
			// Asks for the address within 200 metres of the pressed point. The answer arrives
			// later in onRegeocodeSearched, which fills in the title.
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
					latLng.latitude, latLng.longitude), 200, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
		}
	}

	/**
	 * Both adapter methods return null, which leaves the map to draw its default info window from
	 * the marker's title and snippet.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Returning false leaves the click to the map's default handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		mMarker = marker;

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Re-geocodes the dropped position. The window shown at the end still holds the old
		// address until the callback replaces it.
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(marker
				.getPosition().latitude, marker.getPosition().longitude), 200,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
		mMarker = marker;
		mMarker.showInfoWindow();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		mMarker = marker;
		// Hidden while dragging, because its text describes the old position.
		mMarker.hideInfoWindow();
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A code of 0 counts as success; other codes and incomplete results leave the marker text
		// unchanged.
		if (rCode == 0) {
			if (result != null
					&& result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// mMarker is set here because every query starts only after the marker exists, and
				// the field is never reset to null.
				mMarker.setTitle(result.getRegeocodeAddress()
						.getFormatAddress());
				List<RegeocodeRoad> roads = result.getRegeocodeAddress().getRoads();
				// a spot without nearby roads has no road name to show
				if (roads != null && !roads.isEmpty())
					mMarker.setSnippet(roads.get(0).getName());
				// When no roads come back, the snippet still holds the road from an earlier
				// lookup, if there was one.
				mMarker.showInfoWindow();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			startActivity(new Intent(this, AddAreaActivity.class));
			finish();
			break;
		case R.id.btn_confirm:
			// Without a marker nothing is saved, and the user simply returns.
			if (mMarker != null) {
				JSONObject area = new JSONObject();
				try {
					// A null title or snippet leaves its key out, because JSONObject.put removes a
					// key when given null.
					area.put("title", mMarker.getTitle());
					area.put("subTitle", mMarker.getSnippet());
					area.put("latitude", mMarker.getPosition().latitude);
					area.put("longitude", mMarker.getPosition().longitude);
					if (index != -1) {
						areas.put(index, area);
					} else {
						areas.put(area);
					}
					PrefUtil.writeArea(this, areas);
				} catch (JSONException e) {
					// A JSON error is only logged, and the navigation below still runs.
					e.printStackTrace();
				}
			}
			startActivity(new Intent(this, AddAreaActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
