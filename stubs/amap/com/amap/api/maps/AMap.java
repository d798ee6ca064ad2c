// Stand-in for the AMap SDK's AMap: the map behind a MapView. Keeps the camera, the markers (each
// one a clickable view in the MapView, placed by Web Mercator projection around the camera
// target), the info window and the listeners, and calls them as a map does. Camera updates are
// applied at once, followed by onCameraChange and onCameraChangeFinish. With my-location on, the
// first fix handed to the location listener centres the camera on it.
package com.amap.api.maps;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class AMap {
	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	private final Map<Marker, View> markers = new LinkedHashMap<Marker, View>();
	private Marker infoMarker;
	private View infoView;

	private LocationSource locationSource;
	private boolean myLocationEnabled, locationActive;
	private Location myLocation;
	private float myLocationRotateAngle;
	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			boolean first = myLocation == null;
			myLocation = location;
			if (first && myLocationEnabled) // the default my-location mode centres on the first fix
				moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
						location.getLatitude(), location.getLongitude()), camera.zoom, camera.tilt, camera.bearing)));
		}
	};

	private boolean loaded;
	private OnMapLoadedListener mapLoadedListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener; // dragging is not simulated
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	AMap(MapView view) {
		this.view = view;
		// In this stub a tap or long press anywhere reports the camera target, whereas AMap
		// reports the touched point.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickListener != null)
					mapClickListener.onMapClick(camera.target);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mapLongClickListener != null)
					mapLongClickListener.onMapLongClick(camera.target);
				return mapLongClickListener != null;
			}
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	void setCameraPosition(CameraPosition position) {
		camera = position;
		view.requestLayout();
	}

	public void moveCamera(CameraUpdate update) {
		setCameraPosition(update.change.apply(camera));
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
			cameraChangeListener.onCameraChangeFinish(camera);
		}
	}

	/**
	 * Moves at once in this stub, without the animation AMap shows, so both camera callbacks have
	 * run when the call returns.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setLocationSource(LocationSource source) {
		setLocationActive(false);
		locationSource = source;
		setLocationActive(myLocationEnabled);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		setLocationActive(enabled);
	}

	void setLocationActive(boolean active) {
		if (active && !locationActive && locationSource != null) {
			locationActive = true;
			locationSource.activate(locationListener);
		} else if (!active && locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}

	public Location getMyLocation() {
		return myLocation;
	}

	/**
	 * Only stored in this stub, which draws no my-location icon; AMap turns that icon by this
	 * angle.
	 */
	public void setMyLocationRotateAngle(float angle) {
		myLocationRotateAngle = angle;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		ImageView icon = new ImageView(view.getContext());
		marker.showIcon(icon);
		icon.setTag(marker);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
							marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
					marker.showInfoWindow();
				}
			}
		});
		markers.put(marker, icon);
		view.addView(icon, wrap());
		return marker;
	}

	/** Used by Marker.remove. */
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		View icon = markers.remove(marker);
		if (icon != null)
			view.removeView(icon);
	}

	public void clear() {
		for (Marker marker : markers.keySet().toArray(new Marker[0]))
			removeMarker(marker);
	}

	/** Used by Marker.showInfoWindow: the adapter's window, else its contents, else title and snippet. */
	public void showInfoWindow(final Marker marker) {
		if (!markers.containsKey(marker))
			return;
		hideInfoWindow(infoMarker);
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			text.setPadding(12, 8, 12, 8);
			String title = marker.getTitle() == null ? "" : marker.getTitle();
			text.setText(marker.getSnippet() == null ? title : title + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoMarker = marker;
		infoView = window;
		view.addView(window, wrap());
	}

	/** Used by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoMarker) {
			view.removeView(infoView);
			infoMarker = null;
			infoView = null;
		}
	}

	private static FrameLayout.LayoutParams wrap() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Places each marker view with its bottom centre on its point, the info window above it. */
	void layoutOverlays(int width, int height) {
		double size = 256 * Math.pow(2, camera.zoom);
		double cx = mercatorX(camera.target.longitude) * size, cy = mercatorY(camera.target.latitude) * size;
		for (Map.Entry<Marker, View> e : markers.entrySet()) {
			LatLng p = e.getKey().getPosition();
			int x = (int) Math.round(width / 2.0 + mercatorX(p.longitude) * size - cx);
			int y = (int) Math.round(height / 2.0 + mercatorY(p.latitude) * size - cy);
			View icon = e.getValue();
			int w = icon.getMeasuredWidth(), h = icon.getMeasuredHeight();
			icon.layout(x - w / 2, y - h, x - w / 2 + w, y);
			if (e.getKey() == infoMarker) {
				int iw = infoView.getMeasuredWidth(), ih = infoView.getMeasuredHeight();
				infoView.layout(x - iw / 2, y - h - ih, x - iw / 2 + iw, y - h);
			}
		}
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
		view.post(new Runnable() {
			@Override
			public void run() {
				if (!loaded && mapLoadedListener != null) {
					loaded = true;
					mapLoadedListener.onMapLoaded();
				}
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
