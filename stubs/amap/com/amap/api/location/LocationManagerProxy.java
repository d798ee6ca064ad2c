// Stand-in for the AMap SDK's LocationManagerProxy: registers with Android's LocationManager (the
// "lbs" provider means both the GPS and the network provider) and hands each fix on to the
// AMapLocationListener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> registered = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		registered.put(listener, forward);
		String[] providers = "lbs".equals(provider)
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { provider };
		for (String p : providers) {
			if (manager.getAllProviders().contains(p))
				manager.requestLocationUpdates(p, minTime, minDistance, forward, Looper.getMainLooper());
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = registered.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}

	public void destory() {
		for (LocationListener forward : registered.values())
			manager.removeUpdates(forward);
		registered.clear();
	}
}
