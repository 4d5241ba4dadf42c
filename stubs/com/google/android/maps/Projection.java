/*
 * Stand-in for the Google Maps add-on's Projection, not the real library: a plain linear mapping
 * of microdegrees to pixels around the stand-in MapView's centre, 256 pixels for 360 degrees at
 * zoom level 0, doubling with each level. It is not the map service's projection.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double pixelsPerDegree(int zoomLevel) {
		return 256.0 * Math.pow(2, zoomLevel) / 360.0;
	}

	static double toPixelSpan(int spanE6, int zoomLevel) {
		return spanE6 / 1E6 * pixelsPerDegree(zoomLevel);
	}

	/**
	 * The point's pixel position in the view, written into out (or a new Point when out is null).
	 * North is up.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mapView.center;
		int zoom = mapView.zoom;
		out.x = mapView.getWidth() / 2
			+ (int) Math.round(toPixelSpan(in.getLongitudeE6() - center.getLongitudeE6(), zoom));
		out.y = mapView.getHeight() / 2
			- (int) Math.round(toPixelSpan(in.getLatitudeE6() - center.getLatitudeE6(), zoom));
		return out;
	}

	/**
	 * The point at a pixel position in the view: the inverse of toPixels.
	 */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.center;
		int zoom = mapView.zoom;
		double perPixel = 1E6 / pixelsPerDegree(zoom);
		return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) * perPixel),
			center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) * perPixel));
	}
}
