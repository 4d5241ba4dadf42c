/*
 * Android service that posts the device's position, along with an identity source, id and share
 * value, through AsyncUpdate. onStartCommand reads the intervals and identity from the intent's
 * "checkinBundle" and saves them to shared preferences. It then reloads every value from those
 * preferences, so a restart without extras reuses the values saved last time, and posts a
 * "CHECKIN" with the last known fix. onStart registers GPS and network listeners, and each fix
 * they deliver is posted without a message and kept as mLastLocation. onDestroy unregisters both
 * listeners and posts "CHECKOUT" with the last fix.
 */
package com.miretra.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

public class FQCheckinPost extends Service implements AsyncUpdateCallback {

	private LocationManager locationManager;
	/**
	 * Most recent fix. onCreate seeds it from the last known location, and it may stay null, in
	 * which case every post is skipped.
	 */
	private Location mLastLocation;

	private Bundle checkinParams;
	/**
	 * Converted to milliseconds for the location requests in onStart, so the default of 90 becomes
	 * 90000 ms.
	 */
	private int movingInterval; // in seconds
	@SuppressWarnings("unused")
	private int stationaryInterval;
	private int lifetime;

	/**
	 * The identity fields and share are sent with every post and are always reloaded from shared
	 * preferences in onStartCommand.
	 */
	private String identitySource;
	private String identityId;
	private int share;
	@SuppressWarnings("unused")
	private boolean stopCheckinThread;

	/**
	 * Its status and provider callbacks only log. Its location callback posts the fix and also
	 * turns off network updates.
	 */
	private final LocationListener gpsLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.AVAILABLE:
				FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "GPS available again");
				break;
			case LocationProvider.OUT_OF_SERVICE:
				FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "GPS out of service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "GPS temporarily unavailable");
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "GPS Provider Enabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "GPS Provider Disabled");
		}

		@Override
		public void onLocationChanged(Location location) {
			// The first GPS fix stops network updates, so from then on only GPS fixes are posted,
			// until the next onStart registers the network listener again.
			locationManager.removeUpdates(networkLocationListener);
			postCheckinToCMS(location, null);
			mLastLocation = location;
		}
	};

	/**
	 * Posts each network fix until the GPS listener removes this listener.
	 */
	private final LocationListener networkLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.AVAILABLE:
				FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "Network location available again");
				break;
			case LocationProvider.OUT_OF_SERVICE:
				FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "Network location out of service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "Network location temporarily unavailable");
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "Network Provider Enabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "Network Provider Disabled");
		}

		@Override
		public void onLocationChanged(Location location) {
			postCheckinToCMS(location, null);
			mLastLocation = location;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onCreate", "Enter");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Prefers the cached GPS fix and falls back to the network fix only when GPS has none.
		mLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLastLocation == null) {
			mLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		checkinParams = null;
		// These defaults are used only when shared preferences hold no saved value for the key.
		movingInterval = 90;
		stationaryInterval = 300;
		lifetime = 600;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onStartCommand", "Enter");
		if (intent != null) {
			checkinParams = intent.getBundleExtra("checkinBundle");
			if (checkinParams != null) {
				// Bundle.getInt returns 0 for a missing key, so a bundle without these keys saves
				// 0 as the new value.
				movingInterval = checkinParams.getInt("MOVING_INTERVAL");
				stationaryInterval = checkinParams.getInt("STATIONARY_INTERVAL");
				lifetime = checkinParams.getInt("LIFETIME");
				FQUtils.setSharedPreference(this, "MOVING_INTERVAL", movingInterval);
				FQUtils.setSharedPreference(this, "STATIONARY_INTERVAL", stationaryInterval);
				FQUtils.setSharedPreference(this, "LIFETIME", lifetime);
				
				identitySource = checkinParams.getString("identitySource");
				identityId = checkinParams.getString("identityId");
				share = checkinParams.getInt("share");
				FQUtils.setSharedPreference(this, "CHECKIN_SOURCE", identitySource);
				FQUtils.setSharedPreference(this, "CHECKIN_ID", identityId);
				FQUtils.setSharedPreference(this, "CHECKIN_SHARE", share);				
			} else {
				// no checkin params passed. use previous settings.
				checkinParams = new Bundle();
			}
		} else {
			// no intent passed during service startup. use previous settings.
			checkinParams = new Bundle();
		}
		// The values are reloaded whether or not extras arrived. For example, a start with no
		// bundle after an earlier start with MOVING_INTERVAL 60 gives 60, and a first start with
		// no bundle gives 90.
		movingInterval = FQUtils.getSharedPreference(this, "MOVING_INTERVAL", movingInterval);
		stationaryInterval = FQUtils.getSharedPreference(this, "STATIONARY_INTERVAL", stationaryInterval);
		lifetime = FQUtils.getSharedPreference(this, "LIFETIME", lifetime);
		// With nothing saved, the identity fields become null and share becomes 0.
		identitySource = FQUtils.getSharedPreference(this, "CHECKIN_SOURCE", null);
		identityId = FQUtils.getSharedPreference(this, "CHECKIN_ID", null);
		share = FQUtils.getSharedPreference(this, "CHECKIN_SHARE", 0);
		// Posted only if onCreate found a cached fix.
		postCheckinToCMS(mLastLocation, "CHECKIN");
		// The default onStartCommand calls onStart, so the listeners are registered after the
		// intervals above are reloaded.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onStart", "Enter");
		// The minimum distance is 0, so only the time interval limits how often updates arrive.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, movingInterval * 1000, 0.0F, gpsLocationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, movingInterval * 1000, 0.0F, networkLocationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onDestroy", "Enter");
		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);
		// The listeners are removed first, so no fix can be posted after the checkout.
		postCheckinToCMS(mLastLocation, "CHECKOUT");
	}

	/**
	 * Does nothing when location is null. A message is added only when it is non-empty, which
	 * marks the CHECKIN and CHECKOUT posts apart from the plain position updates.
	 */
	public void postCheckinToCMS(Location location, String message) {
		if (location != null) {
			ContentValues cv = new ContentValues();
			cv.put("POST_CONTEXT", 2);
			cv.put("latitude", location.getLatitude());
			cv.put("longitude", location.getLongitude());
			cv.put("identitySource", identitySource);
			cv.put("identityId", identityId);
			cv.put("share", share);
			if (!FQUtils.isStringEmpty(message)) {
				cv.put("message", message);
			}

			// The service passes itself as the callback for the POST_TASK.
			new AsyncUpdate(this, null, AsyncUpdate.ASYNC_ACTION.POST_TASK, cv).run();
		}
	}

	/**
	 * Results of the post are ignored.
	 */
	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE success, ContentValues data) {
	}
}
