/*
 * Stand-in for the Google Maps add-on's MapController, not the real library: it moves the
 * stand-in MapView's centre and sets its zoom level at once, without animation.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * Sets the zoom level, kept between the lowest and highest level, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	/**
	 * Picks the highest zoom level at which the given spans, in microdegrees, fit in the view.
	 * A view that is not laid out yet fits only an empty span.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int level = MapView.MAX_ZOOM;
		while (level > MapView.MIN_ZOOM
				&& (Projection.toPixelSpan(latSpanE6, level) > mapView.getHeight()
					|| Projection.toPixelSpan(lonSpanE6, level) > mapView.getWidth())) {
			level--;
		}
		setZoom(level);
	}
}
