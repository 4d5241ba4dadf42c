/*
 * Stand-in for the map-view balloons library's BalloonItemizedOverlay, not the real library: an
 * itemized overlay whose tapped item becomes the focused one. It shows no balloon view.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;

	public BalloonItemizedOverlay(Context context, Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Focuses the item at index, as a tap on it would, and redraws the map.
	 */
	public boolean onRawIndexTap(int index) {
		setFocus(getItem(index));
		mapView.invalidate();
		return true;
	}
}
