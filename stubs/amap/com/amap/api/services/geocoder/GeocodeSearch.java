// Stand-in for the AMap SDK's GeocodeSearch: answers a RegeocodeQuery through Android's Geocoder
// on a background thread and hands the result to onRegeocodeSearched on the main thread, with
// rCode 0 on success and 1 when the Geocoder fails.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
	public static final String AMAP = "amap";
	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final OnGeocodeSearchListener target = listener;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				RegeocodeResult result = null;
				int code = 1;
				try {
					LatLonPoint p = query.getPoint();
					// Unlike AMap's online search service, this asks the device's Geocoder for at
					// most five addresses, so results depend on the device's geocoder backend.
					result = new RegeocodeResult(toAddress(new Geocoder(context)
							.getFromLocation(p.getLatitude(), p.getLongitude(), 5)));
					code = 0;
				} catch (IOException | IllegalArgumentException e) {
					e.printStackTrace();
				}
				final RegeocodeResult r = result;
				final int rCode = code;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (target != null)
							target.onRegeocodeSearched(r, rCode);
					}
				});
			}
		}).start();
	}

	/** The first address names the point; the streets of all addresses are its roads. */
	private static RegeocodeAddress toAddress(List<Address> addresses) {
		StringBuilder name = new StringBuilder();
		List<RegeocodeRoad> roads = new ArrayList<RegeocodeRoad>();
		if (addresses != null && !addresses.isEmpty()) {
			Address a = addresses.get(0);
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
				name.append(i > 0 ? " " : "").append(a.getAddressLine(i));
			if (name.length() == 0) {
				for (String part : new String[] { a.getAdminArea(), a.getLocality(), a.getSubLocality(),
						a.getThoroughfare(), a.getSubThoroughfare(), a.getFeatureName() })
					if (part != null && name.indexOf(part) < 0)
						name.append(part);
			}
			// The roads here are only the distinct street names in those addresses, not a
			// nearby-road list from AMap's service, and can be empty.
			List<String> streets = new ArrayList<String>();
			for (Address each : addresses) {
				String street = each.getThoroughfare();
				if (street != null && !streets.contains(street)) {
					streets.add(street);
					roads.add(new RegeocodeRoad(street));
				}
			}
		}
		return new RegeocodeAddress(name.toString(), roads);
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
