// Stand-in for the AMap SDK's CameraUpdate: a change of the camera that AMap.moveCamera /
// animateCamera applies to the current CameraPosition.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public class CameraUpdate {
	final UnaryOperator<CameraPosition> change;

	CameraUpdate(UnaryOperator<CameraPosition> change) {
		this.change = change;
	}
}
