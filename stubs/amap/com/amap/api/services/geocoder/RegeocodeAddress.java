// Stand-in for the AMap SDK's RegeocodeAddress: the formatted address of the searched point and
// the roads near it.
package com.amap.api.services.geocoder;

import java.util.List;

public class RegeocodeAddress {
	private final String formatAddress;
	private final List<RegeocodeRoad> roads;

	RegeocodeAddress(String formatAddress, List<RegeocodeRoad> roads) {
		this.formatAddress = formatAddress;
		this.roads = roads;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public List<RegeocodeRoad> getRoads() {
		return roads;
	}
}
