// Stand-in for the AMap SDK's AMapLocation: a location fix as the app receives it, here simply a
// copy of an Android Location handed on by LocationManagerProxy.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
