// Stand-in for the AMap SDK's MapView: a FrameLayout holding one AMap, whose markers and info
// window are its child views. The camera is kept across onSaveInstanceState / onCreate; onDestroy
// switches the location layer off.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
	private static final String CAMERA_KEY = "com.amap.api.maps.MapView.camera";
	private final AMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
		if (c != null)
			map.setCameraPosition(new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]));
	}

	/**
	 * Empty here; the SDK's MapView resumes map drawing here and pauses it in onPause.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition cp = map.getCameraPosition();
		outState.putDoubleArray(CAMERA_KEY, new double[] { cp.target.latitude, cp.target.longitude, cp.zoom, cp.tilt, cp.bearing });
	}

	public void onDestroy() {
		map.setLocationActive(false);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.layoutOverlays(right - left, bottom - top);
	}
}
