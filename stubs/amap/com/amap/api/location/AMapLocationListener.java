// Stand-in for the AMap SDK's AMapLocationListener: an Android LocationListener that also takes
// the fixes LocationManagerProxy forwards as AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
