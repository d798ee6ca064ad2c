// Stand-in for the AMap SDK's LocationSource: what feeds the map's location layer; AMap activates
// it when the layer is enabled and reads the fixes given to its OnLocationChangedListener.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
