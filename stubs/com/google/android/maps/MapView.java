/*
 * Stand-in for the Google Maps add-on's MapView, not the real library: a renderer is not rebuilt
 * here. The view keeps its overlays, centre and zoom level and lets each overlay draw itself on a
 * blank background; it fetches and draws no map tiles and has no zoom controls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;

	/**
	 * The key is not checked, as no map service is asked for tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public void setBuiltInZoomControls(boolean on) {
		// no zoom controls to show
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}
}
