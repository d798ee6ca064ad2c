// Stand-in for the AMap SDK's BitmapDescriptor: a marker icon, either a Bitmap or a drawable
// resource id that the marker's view loads.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	void showIn(ImageView view) {
		if (bitmap != null)
			view.setImageBitmap(bitmap);
		else
			view.setImageResource(resId);
	}
}
