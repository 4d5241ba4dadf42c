/*
 * Shows an event's places, KML routes and shared checkins on a map view, with a second tab that
 * lists the same places. onCreate builds the map and its overlays and runs the places query. The
 * places callback fills placeOverlay and the list and then runs the routes query, whose callback
 * adds route overlays and starts the checkin polling thread. That thread reruns the checkins query
 * every 30 seconds on the UI thread, and each result rebuilds the checkin markers, which
 * checkinOverlayMap keys by checkin id. The stopCheckinThread flag ends and resumes the polling:
 * onStop sets it, and onStart or the routes callback clears it.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.Place;
import com.miretra.api.PlaceArrayAdapter;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.geo.Road;
import com.miretra.geo.RoadProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Map of the event places, routes and checkins, with a list view of the places
 */
public class MapViewActivity extends MapActivity 
	implements AsyncCRUDCallback, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	private MapView mapView;

	private MapController mapController;

	/**
	 * The map view's own overlay list, so adding to it is what puts an overlay on screen; it stays
	 * null when no map API key is configured.
	 */
	private List<Overlay> mapOverlayList;

	/**
	 * placeOverlay is added here once per place shown, so the list holds that one overlay as many
	 * times as places were added.
	 */
	private List<Overlay> placesOverlayList;

	/**
	 * One MapRouteOverlay per route whose KML was read and parsed.
	 */
	private List<Overlay> routesOverlayList;

	/**
	 * Holds checkinOverlay at most once, and only while some checkin id from the latest result is
	 * still in checkinOverlayMap; it is used to take that overlay off the map and put it back.
	 */
	private List<Overlay> checkinOverlayList;

	private MapOverlay placeOverlay;

	private MapOverlay checkinOverlay;

	/**
	 * Checkin id to its current marker item. When a checkin is dropped, its key stays and its
	 * value is set to null.
	 */
	private HashMap<String, OverlayItem> checkinOverlayMap;

	private MapRouteOverlay mapRouteOverlay;

	/**
	 * Identity id to a pin bitmap with the profile picture drawn on it. Background threads fill
	 * it, and later refreshes read it, so a new identity shows the default pin until a refresh
	 * after its fetch completes.
	 */
	private HashMap<String, Bitmap> fbProfilePictures;

	private ViewGroup mMapDirectionLayout;

	private ViewGroup mMapLayout;

	private ViewGroup mMapListLayout;

	private ViewGroup viewCtlLayout;

	private Button mDirectionBtn;

	private SegmentedRadioGroup mViewTabs;

	private ListView mMapList;

	/**
	 * Place id to map point, for the places added to placeOverlay only; onItemClick uses it to
	 * find and centre a tapped list entry.
	 */
	private HashMap<Integer, GeoPoint> overlayMap = new HashMap<Integer, GeoPoint>();

	private LocationManager locationManager;

	private MyLocationOverlay mMyLocationOverlay;

	private BannerImageView bannerView;
	
	/**
	 * Read from shared preferences in onCreate; the polling thread is only built when both state
	 * and share equal 1.
	 */
	private int checkinShare;
	private int checkinState;
	private String checkinFBID;
	
	/**
	 * Null when checkins are not shared. onStart replaces it with a new Thread because a finished
	 * thread cannot be started again.
	 */
	private Thread checkinThread;
	private Runnable checkinPolling;
	/**
	 * Volatile so that the polling thread sees the writes made on the UI thread by onStop, onStart
	 * and the routes callback.
	 */
	private volatile boolean stopCheckinThread;

	/**
	 * Set to "google" only when a map key exists; otherwise null is passed to the stats calls.
	 */
	private String mapSubContext;
	
	private int mNoAlertOnBackKey;
	
	/**
	 * Holds the radio button id of the checked tab, which onStart and onResume use to restore the
	 * tab and the layout visibility.
	 */
	private int mViewContext;
	public static final int VIEW_CONTEXT_MAP = R.id.view_ctl_left_button;
	public static final int VIEW_CONTEXT_LIST = R.id.view_ctl_right_button;

	/**
	 * Zero or less means all places are shown; a positive id limits the query and the map to that
	 * one place.
	 */
	private int mPlaceId;

	private Bundle mParams;
	
	/**
	 * True only when checkin polling is off. It gates enabling and disabling the my-location
	 * overlay in onResume and onPause.
	 */
	private boolean mShowMyLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources resources = getResources();

		// Extras can be null, so an empty bundle is used and the lookups below fall back to their
		// defaults.
		Bundle params = getIntent().getExtras();
		if (params == null)
			params = new Bundle();

		mPlaceId = params.containsKey("PLACE_ID") ? params.getInt("PLACE_ID") : 0;
		mNoAlertOnBackKey = params.containsKey("NO_ALERT_ON_BACK_KEY") ? params.getInt("NO_ALERT_ON_BACK_KEY") : 0;


		// get stringified map api key
		String mapApiKey = Globals.getGlobalString("APP_GLOBALS", "MAP_API_KEY");
		
		// The layout must be set before any findViewById below, or those calls would find nothing.
		setContentView(R.layout.map_layout);
		
		// Show the banner view
		bannerView = new BannerImageView(this);
		
		FrameLayout bannerViewHolder = (FrameLayout)findViewById(R.id.lower_banner_layout);
		
		// The flag starts true and is cleared only just before the checkin thread is started,
		// after routes are loaded, or started again by onStart.
		this.stopCheckinThread = true;
				
    	this.mMapDirectionLayout = (ViewGroup) findViewById(R.id.map_direction_layout);

		this.mDirectionBtn = (Button) findViewById(R.id.map_directions);

		this.mMapListLayout = (ViewGroup) findViewById(R.id.map_list_layout);

		this.mMapList = (ListView) findViewById(R.id.map_list);

		this.mMapLayout = (ViewGroup) findViewById(R.id.map_layout);
    	
		this.viewCtlLayout = (ViewGroup) findViewById(R.id.view_tabselect_layout);
    	
		// Without a key no MapView is built: mapView, the overlays and mapController stay null and
		// the places query never runs.
		if (!FQUtils.isStringEmpty(mapApiKey)) {
			
			// Create the map view using the configured API key
			mapView = new MapView(this, mapApiKey);
			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(false);
	
			// Remove map view container view if it
			// exists and then add map view to parent
			mMapLayout.removeAllViews();
			mMapLayout.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
			// This is the live overlay list of the map view, not a copy.
			mapOverlayList = mapView.getOverlays();
			placesOverlayList = new ArrayList<Overlay>();
			routesOverlayList = new ArrayList<Overlay>();
			checkinOverlayList = new ArrayList<Overlay>();
			this.checkinOverlayMap = new HashMap<String, OverlayItem>();
			
			mMyLocationOverlay = new MyLocationOverlay(this, mapView);
	
			// Both overlays share this default marker; the MapOverlay constructor anchors it by
			// its bottom centre.
			Drawable marker = resources.getDrawable(R.drawable.blue_pin);
			placeOverlay = new MapOverlay(marker, this, mapView);
			checkinOverlay = new MapOverlay(marker, this, mapView);
	
			mapSubContext = "google";
			
			bannerViewHolder.addView(bannerView);
			
			// Get all places for current event, or only the one place, whose row then feeds the
			// directions button
			ContentValues cvPlaces = new ContentValues();
			if (mPlaceId > 0)
				cvPlaces.put("placeId", mPlaceId);
			// The rows come back through doAsyncCRUDCallback as GET_EVENT_PLACES, which in turn
			// starts the routes query.
			AsyncCRUD asyncCRUD = new AsyncCRUD(
					Constants.APP_CONTEXT, MapViewActivity.this, 
					CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_PLACES, cvPlaces);

			asyncCRUD.run(); // Execute in main UI thread
		}
		
		// Write map view call to stats
		FQUtils.writeToStats("view", "mobile", "mapview", mapSubContext); 
		
		// The two tab radio ids are also the VIEW_CONTEXT_MAP and VIEW_CONTEXT_LIST values
		// compared elsewhere.
		RadioButton btnViewCtl = (RadioButton) findViewById(VIEW_CONTEXT_MAP);
		btnViewCtl.setText(getString(R.string.map_tab));

		btnViewCtl = (RadioButton) findViewById(VIEW_CONTEXT_LIST);
		btnViewCtl.setText(getString(R.string.list_tab));
		
		// The map tab starts out selected; onStart checks this id on the radio group.
		mViewContext = VIEW_CONTEXT_MAP;

		mViewTabs = (SegmentedRadioGroup) findViewById(R.id.view_tabselect);
		
		this.fbProfilePictures = new HashMap<String, Bitmap>();

		/**
		 * Start geolocation thread
		 */
		
		// Checkin settings
    	checkinShare = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_SHARE", 0);
    	checkinState = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_STATE", 0);
    	checkinFBID = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_FBID", null);

    	// Only query if shared
		if (checkinState == 1 && checkinShare == 1) {
			
			// While polling, the my-location overlay is never added to the map and never enabled.
			this.mShowMyLocation = false;

			// Periodically refresh the checkins and make sure
			// the checkin services are still running
			this.checkinPolling = new Runnable() {
				
				@Override
				public void run() {
					// Polls every 30 seconds until onStop sets the flag; onStart starts the polling
					// again. The loop also restarts the post and refresh services if they have stopped.
					while (!stopCheckinThread) {
						// Query the current checkins
						ContentValues cvDB = new ContentValues();
						// With no stored identity id, no identity filter is added, so the query
						// runs with empty values.
						if (!FQUtils.isStringEmpty(checkinFBID)) {
							// Only using facebook identities
							cvDB.put("identitySource", "facebook");
							cvDB.put("identityId", checkinFBID);
						}
						
						// A new query object is built on each pass and kept final so that the
						// UI-thread runnable can use it.
						final AsyncCRUD asyncCRUD = new AsyncCRUD(
								Constants.APP_CONTEXT, MapViewActivity.this, 
								CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_CHECKINS, cvDB);

						// The query task starts on the UI thread, where its callback changes the overlays
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								asyncCRUD.run();
							}
						});

						// Only when Globals holds no intent for the post service does the loop
						// check by class name whether the service runs, and start it if it does
						// not.
						Intent i = Globals.getCheckinPostServiceIntent();
						if (i == null) {
							// See if the service is still running
							String serviceName = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
								+ ".CheckinPostService";
							if (!FQUtils.isServiceRunning(serviceName)) {
								FQUtils.logEvent(Log.WARN, "MapViewActivity", "checkinThread", "CheckinPostService not running");
								i = new Intent();
								i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
										+ ".CheckinPostService");
								startService(i);
							}
						}

						// The refresh service gets the same check and restart as the post service
						// above.
						i = Globals.getCheckinRefreshServiceIntent();
						if (i == null) {
							// See if the service is still running
							String serviceName = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
								+ ".CheckinRefreshService";
							if (!FQUtils.isServiceRunning(serviceName)) {
								FQUtils.logEvent(Log.WARN, "MapViewActivity", "checkinThread", "CheckinRefreshService not running");
								i = new Intent();
								i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
										+ ".CheckinRefreshService");
								startService(i);
							}
						}
						
						// An interrupt only prints the trace and the loop tests the flag again, so
						// a stop takes effect only after the current sleep ends, up to 30 seconds
						// later.
						try {
							Thread.sleep(30000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			// Created here but not started; the routes callback starts it once the routes are on
			// the map.
			this.checkinThread = new Thread(this.checkinPolling);
			
		} else {
			
			// A null thread makes onStart, onStop and the routes callback skip polling entirely.
			this.checkinThread = null;
			this.mShowMyLocation = true;
			
			// Add only my location overlay if not sharing
			// checkins or if we're not checked in
			if (this.mapOverlayList != null)
				this.mapOverlayList.add(mMyLocationOverlay);
			
		}

		
	}

	// Set the title text and icon from the params or the map feature
	public void init(Bundle params) {
		// Needs a non-null bundle. The map feature's name and icon are used only when the matching
		// param is absent.
		mParams = params;
		Feature mapFeature = Globals.getAppFeature("map");

		TextView tvTitle = (TextView) findViewById(R.id.title);
		if (mParams.containsKey("BUTTON_TEXT"))
			tvTitle.setText(mParams.getString("BUTTON_TEXT"));
		else
			tvTitle.setText(mapFeature.getNameResId());

		ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
		if (mParams.containsKey("BUTTON_ICON_BITMAP"))
			ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
		else
			ivIcon.setImageResource(mapFeature.getIconResId());
	}

	@Override
	public void onStart() {
		super.onStart();
		mViewTabs.check(mViewContext);
		mViewTabs.setOnCheckedChangeListener(this);
		bannerView.startBanners();

		// Polling that onStop ended starts again. Before its first start the routes callback
		// starts it.
		if (this.checkinThread != null && this.checkinThread.getState() != Thread.State.NEW) {
			this.stopCheckinThread = false;
			if (!this.checkinThread.isAlive()) {
				this.checkinThread = new Thread(this.checkinPolling);
				this.checkinThread.start();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		bannerView.stopBanners();
		
		// Stop thread if running
		if (this.checkinThread != null && this.checkinThread.isAlive()) {
			// This only sets the flag; the thread leaves its loop after its current sleep.
			this.stopCheckinThread = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	    // Restores the layout of the tab that was last selected.
	    if (mViewContext == VIEW_CONTEXT_MAP) {
			mMapLayout.setVisibility(View.VISIBLE);
			mMapDirectionLayout.setVisibility(View.VISIBLE);
			mMapListLayout.setVisibility(View.GONE);
	    } else {
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapListLayout.setVisibility(View.VISIBLE);
	    }
	    
		// Location updates run only while visible and only when checkins are not being polled;
		// onPause turns them off again.
		if (mMyLocationOverlay != null && !mMyLocationOverlay.isMyLocationEnabled() && this.mShowMyLocation) {
			mMyLocationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		FQUtils.logEvent(Log.DEBUG, "MapViewActivity", "onResume", "checkinState: " + this.checkinState);
		if (mMyLocationOverlay != null && mMyLocationOverlay.isMyLocationEnabled() && mShowMyLocation) {
			mMyLocationOverlay.disableMyLocation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mapBitmap != null)
			this.mapBitmap.recycle();
		System.gc();
		// Pairs with the "view" stats entry written in onCreate.
		FQUtils.writeToStats("end", "mobile", "mapview", mapSubContext);
	}

	@Override
	protected boolean isRouteDisplayed() {// Specify if the map is displaying a route                                         
		return false;
	}

	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult,
			ContentValues cv) {
		OverlayItem overlayitem;
		FQUtils.logEvent(Log.INFO, "MapViewActivity",
				"doAsyncCRUDCallback", "queryId: " + queryId);
		// Places lead to the routes query, and the routes result starts polling; checkin results
		// come only from the polling thread.
		switch (queryId) {
		case GET_EVENT_PLACES:
			// Query returned a cursor of places
			if (qryResult.moveToFirst()) {
				String firstLat, firstLong;
				GeoPoint firstLocation = null;				

				// Cache the places icons
				HashMap<Integer, Bitmap> tagIcons = new HashMap<Integer, Bitmap>();

				// The first row's coordinates feed the directions button. The URL is the maps
				// string resource followed by "lat,long", for example "48.85,2.35" appended.
				firstLat = qryResult.getString(qryResult.getColumnIndex("LATITUDE"));
				firstLong = qryResult.getString(qryResult.getColumnIndex("LONGITUDE"));

				mDirectionBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.maps_google_com) + firstLat + "," + firstLong));
						MapViewActivity.this.startActivity(intent);
						FQUtils.logEvent(Log.WARN, "BalloonOverlayView", "directions.onClick",
								"v.getTag: " + v.getTag());
					}
				});			

				qryResult.moveToFirst();

				// Rebuilt on every places result and also read by the list adapter and by
				// onItemClick.
				this.places = new ArrayList<Place>();

				do {					
					Place place = new Place();
					place.setId(qryResult.getInt(qryResult.getColumnIndex("PLACE_ID")));
					place.setTitle(qryResult.getString(qryResult.getColumnIndex("TITLE")));
					place.setDescription(qryResult.getString(qryResult.getColumnIndex("DESCRIPTION")));
					place.setAddress(qryResult.getString(qryResult.getColumnIndex("ADDRESS")));
					place.setPhoneNumber(qryResult.getString(qryResult.getColumnIndex("PHONE_NUMBER")));
					place.setUrl(qryResult.getString(qryResult.getColumnIndex("PLACE_URL")));
					place.setTagId(qryResult.getInt(qryResult.getColumnIndex("TAG_ID")));
					place.setLatitude(qryResult.getFloat(qryResult.getColumnIndex("LATITUDE")));
					place.setLongitude(qryResult.getFloat(qryResult.getColumnIndex("LONGITUDE")));
					places.add(place);
				} while (qryResult.moveToNext());

				// The extremes make the first place set all four bounds, so the box ends up around
				// the places looped over.
				int minLatitude = Integer.MAX_VALUE;
				int maxLatitude = Integer.MIN_VALUE;
				int minLongitude = Integer.MAX_VALUE;
				int maxLongitude = Integer.MIN_VALUE;


				for (Place plc : places) {
					Drawable itemMarker = null;
					int tagId = plc.getTagId();
					int pKeyId = plc.getId();
					String locName = plc.getTitle();
					String locAddr = plc.getAddress();
					String locPhone = plc.getPhoneNumber();
					String locUrl = plc.getUrl();
					String locDesc = plc.getDescription();
					// Empty phone or address becomes "", so the snippet never contains the text
					// "null".
					if (FQUtils.isStringEmpty(locPhone))
						locPhone = "";
					if (FQUtils.isStringEmpty(locAddr))
						locAddr = "";
					// A place with a phone, URL or description gets "|id" appended to its title;
					// for example, place 42 "Main Hall" with a phone becomes "Main Hall|42".
					// onBalloonTap and onItemClick both depend on this suffix.
					if (!FQUtils.isStringEmpty(locPhone)
							|| !FQUtils.isStringEmpty(locUrl)
							|| !FQUtils.isStringEmpty(locDesc)) {
						locName += "|" + pKeyId;
					}
					// Degrees become integer microdegrees for GeoPoint; for example, 48.85 becomes
					// about 48850000.
					int latitude = (int) (plc.getLatitude() * 1E6);
					int longitude = (int) (plc.getLongitude() * 1E6);
					maxLatitude = Math.max(latitude, maxLatitude);
					minLatitude = Math.min(latitude, minLatitude);
					maxLongitude = Math.max(longitude, maxLongitude);
					minLongitude = Math.min(longitude, minLongitude);
					GeoPoint point = new GeoPoint(latitude, longitude);
					overlayitem = new OverlayItem(point, locName, locAddr + "\n" + locPhone);
					// tagIcons caches icons by tag for this callback only. A tag whose icon could
					// not be loaded is not cached, so the query runs again for the next place with
					// that tag.
					if (tagId > 0) {
						if (tagIcons.containsKey(tagId)) {
							Bitmap iconBitmap = tagIcons.get(tagId);
							if (iconBitmap != null)
								itemMarker = new BitmapDrawable(iconBitmap);
						}
						if (itemMarker == null) { 
							// Looks up the locale-specific icon of this place's active tag; the
							// stored value is JSON with a "url" field.
							String qry =
								" select "
								+ FQUtils.makeLocaleQuerySelect("icon", "TAG_ICON")
								+ " from places_tagids a,PLACETAGS b,"
								+ FQUtils.makeLocaleQueryFrom("PLACETAGS_LOCALES")
								+ " where a.id=" + pKeyId
								+ " and a.tagIdId=b.id and b.status=2 and"
								+ " " + FQUtils.makeLocaleQueryWhere("b.id");
							Cursor c = Globals.getDBAdapter().getByRawQuery(qry, null);
							if (c.getCount() > 0) {
								c.moveToFirst();
								String tagIcon = c.getString(c.getColumnIndex("TAG_ICON"));
								if (!FQUtils.isStringEmpty(tagIcon)) {
									try {
										JSONObject jObj = new JSONObject(tagIcon);
										String tagIconUrl = jObj.getString("url");
										// A size suffix is appended, so ".../pin" becomes
										// ".../pin-24x24.png".
										tagIconUrl += "-24x24.png";
										Bitmap iconBitmap = ImageHelper.createThumbnailBitmap(tagIconUrl, pKeyId, true, false);
										if (iconBitmap != null) {
											itemMarker = new BitmapDrawable(iconBitmap);
											tagIcons.put(tagId, iconBitmap);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							c.close();
						}
					}
					if (itemMarker != null) {
						int w = itemMarker.getIntrinsicWidth();
						int h = itemMarker.getIntrinsicHeight();
						// The bounds put the bottom centre of the icon on the point, as for the
						// default marker.
						itemMarker.setBounds(-w / 2, -h, w / 2, 0);
						overlayitem.setMarker(itemMarker);
					}
					// Now add the location to the map
					if (mPlaceId <= 0) {
						placeOverlay.addOverlay(overlayitem);
						placesOverlayList.add(placeOverlay);
						overlayMap.put(pKeyId, point);
					}
					else if (pKeyId == mPlaceId) {
						firstLocation = point;
						placeOverlay.addOverlay(overlayitem);
						placesOverlayList.add(placeOverlay);
						overlayMap.put(pKeyId, point);
						break;
					}
				}
				//Display map
				mapOverlayList.addAll(placesOverlayList);
				mapController = mapView.getController();
				// A single chosen place opens its balloon at index 0, since it is the only item,
				// and uses the configured zoom. Otherwise the map centres on the box and zooms to
				// its span; for example, latitudes 48000000 to 49000000 give centre 48500000 and
				// span 1000000. Microdegree sums stay inside int range because their size is at
				// most 180000000.
				if (firstLocation != null) {
					placeOverlay.onRawIndexTap(0);
					mapController.animateTo(firstLocation);
					int mapZoomLevel = Globals.getGlobalInt("API_GLOBALS", "MAP_ZOOM_LEVEL");
					mapController.setZoom(mapZoomLevel);
				} 
				else {
					mapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,
							(maxLongitude + minLongitude) / 2));
					mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude),
							Math.abs(maxLongitude - minLongitude));
				}
				// One chosen place hides the list and the tabs. A single place from all places
				// hides the tabs but keeps directions. Several places hide the directions button,
				// whose target would only be the first row.
				if (mPlaceId > 0) {
					mMapList.setVisibility(View.GONE);
					viewCtlLayout.setVisibility(View.GONE);
			    	mMapListLayout.setVisibility(View.GONE);
				} 
				else {
					if (places.size() == 1) {
						viewCtlLayout.setVisibility(View.GONE);
				    	mMapListLayout.setVisibility(View.GONE);
					} 
					else {
						mDirectionBtn.setVisibility(View.GONE);
					}
					mMapList.setAdapter(new PlaceArrayAdapter(this, places));
					mMapList.setOnItemClickListener(this);
				}
			}
			// Now get routes
			AsyncCRUD asyncCRUD = new AsyncCRUD(Constants.APP_CONTEXT,
					MapViewActivity.this, CRUD_ACTION.QUERY,
					QUERY_ID.GET_EVENT_ROUTES, null);
			asyncCRUD.run(); // Execute in main UI thread
			break;
		case GET_EVENT_ROUTES:
			if (qryResult.getCount() > 0) {
				// Go through all routes and display them
				if (qryResult.moveToFirst()) {
					do {
						String kmlUrl = qryResult.getString(qryResult.getColumnIndex("KML"));
						if (!FQUtils.isStringEmpty(kmlUrl)) {
							try {
								// Load the KML from the local cache,
								// downloading it first if it isn't there
								String kmlSource = FQUtils.readFileFromMem(kmlUrl);
								InputSource kml;
								if (kmlSource != null)
									kml = new InputSource(new StringReader(kmlSource));
								else {
									FQUtils.writeUrlToFile(kmlUrl);
									kmlSource = FQUtils.readFileFromMem(kmlUrl);
									kml = new InputSource(new StringReader(kmlSource));
								}
								// Load the overlay
								mRoad = RoadProvider.getRoute(kml);
								mapRouteOverlay = new MapRouteOverlay(mRoad, mapView);
								routesOverlayList.add(mapRouteOverlay);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} while (qryResult.moveToNext());
					// Now add the routes to the map
					mapOverlayList.addAll(routesOverlayList);					
				}					
			}
			// Start extra event threads
			if (this.checkinThread != null && (!this.checkinThread.isAlive())) {
				this.stopCheckinThread = false;
				this.checkinThread.start();
			}			
			break;
		case GET_EVENT_CHECKINS:

			// Remove all old checkins from current list and draw the new
			// overlay set

			// Create the marker overlay to show user checkins if marker doesn't already exist

			if (qryResult.getCount() > 0) {
				// Rebuilt below from the ids that survive this refresh.
				checkinOverlayList.clear();
				qryResult.moveToFirst();

				do {
					int latitude = (int)(qryResult.getFloat(qryResult.getColumnIndex("LATITUDE")) * 1E6);
					int longitude = (int)(qryResult.getFloat(qryResult.getColumnIndex("LONGITUDE")) * 1E6);
					String id = qryResult.getString(qryResult.getColumnIndex("ID"));
					final String identitySrc = qryResult.getString(qryResult.getColumnIndex("IDENTITY_SRC"));
					final String identityId = qryResult.getString(qryResult.getColumnIndex("IDENTITY_ID"));
					String identityLabel = qryResult.getString(qryResult.getColumnIndex("LABEL"));

					if (FQUtils.isStringEmpty(identityLabel)) {
						identityLabel = "";
					}

					GeoPoint point = new GeoPoint(latitude, longitude);
					overlayitem = new OverlayItem(point, identityLabel, "");
					
					// If this is a facebook identity then we'll try to get profile picture
					if ("facebook".equalsIgnoreCase(identitySrc)) {
						if (!fbProfilePictures.containsKey(identityId)) {
							
							// Can't access network in main thread so do it here
							new Thread(new Runnable() {

								@Override
								public void run() {

									// Fetch the facebook profile picture
									URL fbPicUrl;
									try {
										fbPicUrl = new URL("http://graph.facebook.com/" + identityId + "/picture");
										InputStream fbPicStream = fbPicUrl.openConnection().getInputStream();
										Bitmap fbPicBitmap = BitmapFactory.decodeStream(fbPicStream);
										fbPicStream.close();

										// Embed the facebook profile picture
										Bitmap fbPin = BitmapFactory.decodeResource(getResources(),
												R.drawable.pin_for_map);
										// The pin resource is scaled to a fixed size, and the
										// picture is drawn onto it at a fixed offset.
										fbPin = Bitmap.createScaledBitmap(fbPin, 78, 116, true);

										// A pin is cached only when both bitmaps decoded;
										// otherwise nothing is stored and a later refresh tries
										// again.
										if (fbPicBitmap != null && fbPin != null) {
											FQUtils.logEvent(Log.INFO, "FQCheckinService", "doAsyncCRUDCallback", "have facebook bitmap");
											Canvas fbCanvas = new Canvas(fbPin);
											fbCanvas.drawBitmap(fbPin, 0, 0, null);
											fbCanvas.drawBitmap(fbPicBitmap, 13, 11, null);

											// Cache the icon for this user
											fbProfilePictures.put(identityId, fbPin);
										}
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}

								}

							}).start();

						}
					}

					// The marker to show on the map
					Drawable itemMarker;
					// The cached pin with the picture is used if it exists; any other row gets the
					// default pin.
					if ("facebook".equalsIgnoreCase(identitySrc) && fbProfilePictures.containsKey(identityId)) {
						itemMarker = new BitmapDrawable(fbProfilePictures.get(identityId));
					} else {
						itemMarker = getResources().getDrawable(R.drawable.facebook_pin);
					}

					int w = itemMarker.getIntrinsicWidth();
					int h = itemMarker.getIntrinsicHeight();
					itemMarker.setBounds(-w/2, -h, w/2, 0);

					// An existing item with the same id is removed first, so each checkin id has
					// only one marker.
					if (checkinOverlayMap.containsKey(id)) {
						// remove the old overlay item
						checkinOverlay.removeOverlay(checkinOverlayMap.get(id));
						checkinOverlayMap.put(id, null);
					}

					overlayitem.setMarker(itemMarker);
					FQUtils.logEvent(Log.INFO, "MapViewActivity",
							"doAsyncCRUDCallback", "GET_EVENT_CHECKINS: add overlay");
					checkinOverlay.addOverlay(overlayitem);

					checkinOverlayMap.put(id, overlayitem);

				} while (qryResult.moveToNext());

				// Now destroy any markers that are no longer active
				Iterator<String> it = checkinOverlayMap.keySet().iterator();
				while(it.hasNext()) {
					String checkinId = it.next();

					boolean checkinOk = false;
					qryResult.moveToFirst();
					do {
						String checkinMapId = qryResult.getString(qryResult.getColumnIndex("ID"));
						if (checkinId.equals(checkinMapId)) {
							checkinOk = true;
							break;
						}
					} while (qryResult.moveToNext());

					if (!checkinOk) {
						checkinOverlay.removeOverlay(checkinOverlayMap.get(checkinId));
						checkinOverlayMap.put(checkinId, null);
					} else if (!checkinOverlayList.contains(checkinOverlay)) {
						checkinOverlayList.add(checkinOverlay);
					}
				}




				// The checkin overlay of the previous refresh is taken off before it is added again
				mapOverlayList = mapView.getOverlays();
				mapOverlayList.removeAll(checkinOverlayList);
				mapOverlayList.addAll(checkinOverlayList);

				mapView.invalidate();
			} else {
				// Remove all checkins from map
				mapOverlayList = mapView.getOverlays();
				// An empty result takes the checkin overlay off the map, but its items stay in
				// checkinOverlay and checkinOverlayMap.
				mapOverlayList.removeAll(checkinOverlayList);
			}

			break;
		}	}

/**
 * Itemized balloon overlay backed by a plain list. Each add or remove calls populate so that the
 * base class reads size and createItem again.
 */
public class MapOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private Context context;

	private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();

	public MapOverlay(Drawable defaultMarker, Context context, MapView map) {
		super(context, boundCenterBottom(defaultMarker), map);
		this.context = context;
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// Only a place with details carries "|" and its id in its title.
		String title = item.getTitle();
		// Only titles with "|id" open details; other taps return false. For example, "Main
		// Hall|42" starts PlaceDetail with PLACE_ID 42.
		if (FQUtils.isStringEmpty(title) || title.indexOf("|") < 0)
			return false;
		Intent i = new Intent();
		// The detail screen's class name is built from the package name held in the app globals.
		i.setClassName(context.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PlaceDetail");
		i.putExtra("PLACE_ID", Integer.parseInt(title.substring(title.indexOf("|") + 1)));
		context.startActivity(i);
		return true;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mapOverlays.get(i);
	}

	@Override
	public int size() {
		return mapOverlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		mapOverlays.add(overlay);
		populate();
	}

	public void removeOverlay(OverlayItem overlay) {
		mapOverlays.remove(overlay);
		populate();
	}

}

/**
 * Draws one KML route as a blue polyline of map points, built once from the road's coordinate
 * strings.
 */
class MapRouteOverlay extends Overlay {

	Road mRoad;

	ArrayList<GeoPoint> mPoints;
	int mRouteLength;
	int loc = 1;

	public MapRouteOverlay(Road road, MapView mv) {
		mRoad = road;
		mPoints = new ArrayList<GeoPoint>();
		if (road.mCoordList.size() > 0) {

			// Coordinates are "longitude,latitude" pairs
			for (String s : mRoad.mCoordList) {

				// For example, "2.35,48.85,0" gives longitude 2350000 and latitude 48850000; any
				// fields after the second are ignored.
				String[] xyParsed = s.split(",");
				int longitude = 0, latitude = 0;
				longitude = (int)(Double.parseDouble(xyParsed[0])*1E6);

				latitude = (int)(Double.parseDouble(xyParsed[1])*1E6);
				// Points with a zero latitude or longitude are left out of the line.
				if ((latitude != 0) && (longitude != 0)) {
					mPoints.add(new GeoPoint(latitude, longitude));
				}
			}
		}
	}

	@Override
	public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {
		super.draw(canvas, mv, shadow);
		drawPath(mv, canvas);
		return true;
	}

	/**
	 * Projects every point again on each draw, so the line follows pans and zooms; it joins
	 * consecutive points, and fewer than two points draw nothing.
	 */
	public void drawPath(MapView mv, Canvas canvas) {
		int x1 = -1, y1 = -1, x2 = -1, y2 = -1;

		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);

		for (int i = 0; i < mPoints.size(); i++) {
			Point point = new Point();
			mv.getProjection().toPixels(mPoints.get(i), point);
			x2 = point.x;
			y2 = point.y;
			if (i > 0) {
				canvas.drawLine(x1, y1, x2, y2, paint);
			}
			x1 = x2;
			y1 = y2;
		}
	}
}

private Road mRoad;

Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		// Replaces every overlay on the map, including places and checkins, with one route overlay
		// built from mRoad.
		MapRouteOverlay mapOverlay = new MapRouteOverlay(mRoad, mapView);
		List<Overlay> listOfOverlays = mapView.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);
		mapView.invalidate();
	}
};

/**
 * Checking the map tab fires onCheckedChanged, which shows the map before the place is focused.
 */
public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	FQUtils.logEvent(Log.WARN, "MapViewActivity", "onItemClick", "Enter");
	String name;
	mViewTabs.check(VIEW_CONTEXT_MAP);
	Place place = (Place) this.mMapList.getItemAtPosition(position);
	int nid = place.getId();
	name = place.getTitle();
	if (overlayMap.containsKey(nid)) {
		GeoPoint point = overlayMap.get(nid);
		int overlaySize = placeOverlay.size();
		int index = 0;
		// Finds the item whose point and title, with any "|id" removed, match the tapped place. If
		// none match, index stays 0 and the first item's balloon opens.
		for (int i = 0; i < overlaySize; i++) {
			String title = placeOverlay.getItem(i).getTitle();
			if (!FQUtils.isStringEmpty(title)
					&& title.indexOf("|") >= 0) {
				title = title.substring(0, title.indexOf("|"));
			}
			if (point.equals(placeOverlay.getItem(i).getPoint())
					&& name.equals(title)) {
				index = i;
				break;
			}
		}
		// Opens the balloon and then centres on the place at a fixed close zoom.
		placeOverlay.onRawIndexTap(index);
		mapController.animateTo(overlayMap.get(nid));
		mapController.setZoom(18);
	}
}

private ArrayList<Place> places;

// Executed when tab is selected
public void onCheckedChanged(RadioGroup group, int checkedId) {
	
	// Keeps mViewContext in step with the checked tab so that onResume and onStart restore the
	// same layout.
	if (checkedId == VIEW_CONTEXT_MAP) {
		// Display the map
		mViewContext = VIEW_CONTEXT_MAP;
		mMapListLayout.setVisibility(View.GONE);
		mMapLayout.setVisibility(View.VISIBLE);
		mMapDirectionLayout.setVisibility(View.VISIBLE);

		// invalidate the map view to refresh all overlays
		if (mapView != null)
			mapView.invalidate();

	} else if (checkedId == VIEW_CONTEXT_LIST) {
		// Display the list
		mViewContext = VIEW_CONTEXT_LIST;
		mMapLayout.setVisibility(View.GONE);
		mMapDirectionLayout.setVisibility(View.GONE);
		mMapListLayout.setVisibility(View.VISIBLE);		
	}
}

private final int MAP_ZOOM_LEVEL_DEFAULT = 10;

private Bitmap mapBitmap;
}
