// Stand-in for the AMap SDK's Marker: a point on the map with title, snippet and icon as its
// MarkerOptions gave them; made by AMap.addMarker, which shows it as a view in the MapView.
package com.amap.api.maps.model;

import android.widget.ImageView;

import com.amap.api.maps.AMap;

public class Marker {
	private final AMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String title;
	private String snippet;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/** Puts the icon into the marker's view (used by AMap). */
	public void showIcon(ImageView view) {
		if (icon != null)
			icon.showIn(view);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public void remove() {
		map.removeMarker(this);
	}
}
