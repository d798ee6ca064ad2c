// Stand-in for the AMap SDK's BitmapDescriptorFactory: makes marker icons from a bitmap, a
// drawable resource, or a plain dot coloured by hue for the default marker.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, 0);
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(null, resId);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.HSVToColor(new float[] { hue % 360, 1, 1 }));
		new Canvas(bitmap).drawCircle(16, 16, 14, paint);
		return new BitmapDescriptor(bitmap, 0);
	}
}
