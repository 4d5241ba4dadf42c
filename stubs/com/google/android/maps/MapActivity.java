/*
 * Stand-in for the Google Maps add-on's MapActivity, not the real library: a plain Activity that
 * hosts a stand-in MapView. It starts no map service.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the screen shows a route, which the map service asks of every map screen.
	 */
	protected abstract boolean isRouteDisplayed();
}
