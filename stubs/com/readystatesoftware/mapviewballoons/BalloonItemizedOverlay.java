/*
 * Stand-in for the map-view balloons library's BalloonItemizedOverlay, not the real library: an
 * itemized overlay whose tapped item becomes the focused one, which opens its balloon. It shows no
 * balloon view, so a tap on the item whose balloon is open stands for a tap on the balloon.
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

	/**
	 * The first tap on an item opens its balloon; the next one is a tap on the balloon.
	 */
	@Override
	protected boolean onTap(int index) {
		Item item = getItem(index);
		if (item == getFocus())
			return onBalloonTap(index, item);
		return onRawIndexTap(index);
	}

	/**
	 * A tap on the open balloon of the item at index; true when it was taken.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}
}
