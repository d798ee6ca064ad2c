// Stand-in for the AMap SDK's CameraUpdateFactory: makes the camera updates the app uses.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdateFactory {
	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(cp -> new CameraPosition(cp.target, zoom, cp.tilt, cp.bearing));
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(cp -> position);
	}
}
