/*
 * Stand-in for the Google Maps add-on's MyLocationOverlay, not the real library: no device
 * location is read here, so enabling it fails, it stays disabled and it draws nothing.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Returns false: there is no location provider to follow.
	 */
	public boolean enableMyLocation() {
		return false;
	}

	public void disableMyLocation() {
	}

	public boolean isMyLocationEnabled() {
		return false;
	}
}
