/*
 * Stand-in for the Google Maps add-on's ItemizedOverlay, not the real library: a list of items
 * that the subclass hands out through size() and createItem(), read again on each populate(), with
 * one focused item. It draws each item's marker (or the default one) at the item's point, and
 * hands a tap on a marker, the top one first, to onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Puts the marker's bottom centre on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again from the subclass. A focused item that is gone loses the focus.
	 */
	protected void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
		if (!items.contains(focus))
			focus = null;
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	public void setFocus(Item item) {
		focus = item;
	}

	public Item getFocus() {
		return focus;
	}

	/**
	 * The item's own marker, or else the default one.
	 */
	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	/**
	 * A tap on the item at index; true when it was taken.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point spot = mapView.getProjection().toPixels(point, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable marker = markerOf(item);
			mapView.getProjection().toPixels(item.getPoint(), at);
			if (marker != null && marker.getBounds().contains(spot.x - at.x, spot.y - at.y))
				return onTap(i);
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point point = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
