/*
 * Stand-in for the Google Maps add-on's MapView, not the real library: a renderer is not rebuilt
 * here. The view keeps its overlays, centre and zoom level and lets each overlay draw itself on a
 * blank background; it fetches and draws no map tiles and has no zoom controls. A tap (a touch that
 * goes down and up at one spot) goes to the overlays, top one first, until one takes it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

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
	private float downX, downY;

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
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> top = new ArrayList<Overlay>(overlays);
				for (int i = top.size() - 1; i >= 0; i--)
					if (top.get(i).onTap(point, this))
						break;
			}
		}
		return true;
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
