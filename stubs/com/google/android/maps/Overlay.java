/*
 * Stand-in for the Google Maps add-on's Overlay, not the real library: something drawn on top of
 * the stand-in MapView. By itself it draws nothing and takes no tap.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Draws through draw(canvas, mapView, shadow) and asks for no further frame.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * A tap at point; true when this overlay took it.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
