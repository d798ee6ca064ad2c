// Stand-in for the AMap SDK's RegeocodeQuery: the point to name. The search radius and
// coordinate type are taken but Android's Geocoder has no use for them.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	private final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
