/*
 * Exercises the festival map screens under Robolectric: the Map landing with its directions,
 * illustrated site map and Google map entries, the Landing button that picks one of them from the
 * festival's settings, the MapView screen with its place, route and check-in overlays, MapImage
 * and PlaceDetail. Each test calls TestEnv.boot() first and then changes Globals values or
 * database rows before opening a screen, because the screens read that state as they are created.
 * Private fields of the screens and of the maps library are read by reflection, so renaming them
 * breaks these tests. Started activities are checked by taking the next intent from the activity's
 * shadow, and each such read uses that intent up.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.miretra.TestEnv;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Content server root of the booted environment; the expected image, web and KML URLs are
	 * built from it.
	 */
	private static final String BASE = "http://localhost:8089";


	/**
	 * Every map screen is opened with the title extra plus alternating key and value pairs; each
	 * key must be a String and each value an Integer, or the casts throw, and an odd count throws
	 * on the missing value. For example, map("PLACE_ID", 3) adds PLACE_ID=3.
	 */
	private static Intent map(Object... extras) {
		Intent intent = new Intent().putExtra("BUTTON_TEXT", "Site map");
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		return intent;
	}

	/**
	 * Takes the next started activity off the shadow's queue and returns its class name, or null
	 * when nothing was started, so two calls check two separate starts.
	 */
	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Parses through float and then scales by 1E6 and truncates, so the result matches points
	 * built from float values; parsing through double can truncate to a different microdegree.
	 */
	private static GeoPoint point(String lat, String lon) {
		return new GeoPoint((int) (Float.parseFloat(lat) * 1E6), (int) (Float.parseFloat(lon) * 1E6));
	}

	/**
	 * The return type is inferred from the assignment target, so reading into the wrong type fails
	 * with ClassCastException at the call site.
	 */
	private static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/**
	 * Copies the items in index order, so list positions match getItem indices and getFocus
	 * comparisons.
	 */
	private static List<OverlayItem> items(ItemizedOverlay<?> overlay) {
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		for (int i = 0; i < overlay.size(); i++)
			items.add(overlay.getItem(i));
		return items;
	}

	@Test
	public void mapLandingShowsDirectionsAndOpensBothMaps() {
		TestEnv.boot();
		Map map = TestEnv.open(Map.class, map());

		assertEquals("Site map", ((TextView) map.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.directions_info).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.illustrated_map_layout).getVisibility());
		// With the booted settings, the illustrated map starts MapImage with the site map URL.
		map.findViewById(R.id.illustrated_map).performClick();
		Intent image = shadowOf(map).getNextStartedActivity();
		assertEquals("com.miretra.myevents.MapImage", image.getComponent().getClassName());
		assertEquals(BASE + "/images/sitemap.png", image.getStringExtra("MAP_URL"));
		// The Google map entry starts MapView and passes the screen title on as BUTTON_TEXT.
		map.findViewById(R.id.google_map).performClick();
		Intent google = shadowOf(map).getNextStartedActivity();
		assertEquals("com.miretra.myevents.MapView", google.getComponent().getClassName());
		assertEquals("Site map", google.getStringExtra("BUTTON_TEXT"));
	}

	@Test
	public void mapLandingFetchesTheSiteMapThumbnailInTheBackground() throws Exception {
		TestEnv.boot();
		// a site map server that answers only once the screen is up
		CountDownLatch shown = new CountDownLatch(1);
		// The latch holds the server's answer until setup() has returned, so the drawable read
		// right after setup is the placeholder.
		HttpServer slow = TestEnv.heldImage("sitemap.png", shown);
		try {
			// Points the site map at the held server's own port, so the screen fetches from it and
			// not from the booted server.
			Globals.setGlobalString("APP_GLOBALS", "FEST_SITE_MAP", "http://localhost:" + slow.getAddress().getPort() + "/map.png");
			ImageView illustrated = (ImageView) Robolectric.buildActivity(Map.class, map()).setup().get().findViewById(R.id.illustrated_map);
			Drawable placeholder = illustrated.getDrawable();
			// Releasing the latch lets the server answer; settle() then runs the pending work, and
			// a changed drawable shows that the image arrived after creation, off the main path.
			shown.countDown();
			TestEnv.settle();
			assertNotSame(placeholder, illustrated.getDrawable());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			slow.stop(0);
		}
	}

	@Test
	public void mapLandingToastsWithoutKeyAndHidesWhatTheFestivalLacks() {
		TestEnv.boot();
		// With no API key, the Google map button starts nothing and shows a toast instead.
		Globals.setGlobalString("APP_GLOBALS", "MAP_API_KEY", null);
		Map map = TestEnv.open(Map.class, map());
		map.findViewById(R.id.google_map).performClick();
		assertNull(started(map));
		assertEquals(map.getString(R.string.map_not_available_google), ShadowToast.getTextOfLatestToast());

		// An empty site map URL, a missing map-google feature and empty directions text each hide
		// their own section.
		Globals.setGlobalString("APP_GLOBALS", "FEST_SITE_MAP", "");
		Globals.setGlobalString("APP_FEATURES", "map-google", null);
		Globals.getDBAdapter().execRawSQL("update festival_locales set directions=''");
		map = TestEnv.open(Map.class, map());
		assertEquals(View.GONE, map.findViewById(R.id.illustrated_map_layout).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.google_map_layout).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.directions_info).getVisibility());
		// no directions row at all
		Globals.getDBAdapter().execRawSQL("delete from festival_locales");
		map = TestEnv.open(Map.class, map());
		assertEquals(View.GONE, map.findViewById(R.id.directions_info).getVisibility());
	}

	@Test
	public void eachScreenStopsOnlyItsOwnBanner() {
		TestEnv.boot();
		Intent intent = new Intent().putExtra("PLACE_ID", 1);
		ActivityController<PlaceDetail> first = Robolectric.buildActivity(PlaceDetail.class, intent).setup();
		PlaceDetail second = TestEnv.open(PlaceDetail.class, intent);
		first.pause().stop();
		// Reads bannerView and then its flipper task from the second screen; stopping the first
		// screen must leave this task running.
		AsyncTask<?, ?, ?> flipper = field(field(second, "bannerView"), "flipper");
		assertFalse(flipper.isCancelled());
	}

	@Test
	public void landingRoutesTheMapButtonByWhatTheFestivalHas() {
		TestEnv.boot();
		String siteMap = Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP");
		Landing landing = TestEnv.open(Landing.class, new Intent());
		ViewGroup rows = (ViewGroup) landing.findViewById(R.id.features_layout);
		View mapButton = null;
		// Scans every row of the features grid for the button whose second child reads "Site map";
		// each button must be a ViewGroup whose child at index 1 is a TextView, or the casts
		// throw.
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int b = 0; b < row.getChildCount(); b++) {
				ViewGroup button = (ViewGroup) row.getChildAt(b);
				if ("Site map".equals(((TextView) button.getChildAt(1)).getText().toString()))
					mapButton = button;
			}
		}
		assertNotNull(mapButton);

		// the festival has directions: the Map landing, whatever else it has
		mapButton.performClick();
		assertEquals("com.miretra.myevents.Map", started(landing));

		// With directions turned off, the target follows the other two settings: both give the Map
		// landing, only the site map gives MapImage, only the Google feature gives MapView, and
		// neither gives Map.
		Globals.setGlobalString("APP_GLOBALS", "APP_DIRECTIONS", "false");
		String[][] cases = {
			// site map, google map, screen
			{ siteMap, "1", "Map" },
			{ siteMap, null, "MapImage" },
			{ null, "1", "MapView" },
			{ null, null, "Map" },
		};
		for (String[] c : cases) {
			Globals.setGlobalString("APP_GLOBALS", "FEST_SITE_MAP", c[0]);
			Globals.setGlobalString("APP_FEATURES", "map-google", c[1]);
			mapButton.performClick();
			Intent next = shadowOf(landing).getNextStartedActivity();
			assertEquals("com.miretra.myevents." + c[2], next.getComponent().getClassName());
			// Only MapImage receives MAP_URL, holding the site map value captured before the cases
			// overwrote it; the other targets must carry none.
			assertEquals(c[2].equals("MapImage") ? siteMap : null, next.getStringExtra("MAP_URL"));
		}
	}

	@Test
	public void mapViewShowsThePlacesWithCoordinatesFittedAndTheRoute() throws Exception {
		TestEnv.boot();
		com.miretra.myevents.MapView screen = TestEnv.open(com.miretra.myevents.MapView.class, map());
		com.google.android.maps.MapView mapView = field(screen, "mapView");
		ItemizedOverlay<?> places = field(screen, "placeOverlay");

		// the Festival Office has no coordinates
		List<OverlayItem> items = items(places);
		// Three of the four places remain. A place with details carries its id after a pipe, while
		// Old Mill, which has no details, carries none.
		assertEquals(3, items.size());
		assertEquals("River Stage|1", items.get(0).getTitle());
		assertEquals("Old Mill", items.get(1).getTitle());
		// The snippet joins the address and the phone number with a newline.
		assertEquals("1 Quay Street\n+1 555 0101", field(items.get(0), "snippet"));
		for (OverlayItem item : items)
			assertNotNull(field(item, "marker"));
		assertEquals(point("45.5017", "-73.5673"), items.get(0).getPoint());
		// The expected centre is the midpoint of the places' bounding box, with latitudes from the
		// first and third items, longitudes from the first and second, and integer division
		// truncating, e.g. (lat1 + lat3) / 2.
		int lat1 = (int) (45.5017f * 1E6), lat3 = (int) (45.5088f * 1E6);
		int lon1 = (int) (-73.5673f * 1E6), lon2 = (int) (-73.5540f * 1E6);
		assertEquals(new GeoPoint((lat1 + lat3) / 2, (lon1 + lon2) / 2), field(mapView, "center"));
		int fitted = field(mapView, "zoom");
		// Fitting all the places zooms out below the configured default level.
		assertTrue(fitted < Globals.getGlobalInt("API_GLOBALS", "MAP_ZOOM_LEVEL"));
		// The directions button is hidden when no single place was requested.
		assertEquals(View.GONE, screen.findViewById(R.id.map_directions).getVisibility());

		// the route: the KML's points without its 0,0 pair
		List<GeoPoint> route = null;
		// The route overlay is found by its simple class name, and its points are read from the
		// mPoints field.
		for (Overlay overlay : mapView.getOverlays())
			if (overlay.getClass().getSimpleName().equals("MapRouteOverlay"))
				route = field(overlay, "mPoints");
		assertEquals(3, route.size());
		// These expected points use double literals, not the float path used in point().
		assertEquals(new GeoPoint((int) (45.5017 * 1E6), (int) (-73.5673 * 1E6)), route.get(0));
		assertEquals(new GeoPoint((int) (45.5048 * 1E6), (int) (-73.5540 * 1E6)), route.get(2));

		// the List tab, and a tap that focuses a place on the map
		((RadioGroup) screen.findViewById(R.id.view_tabselect)).check(R.id.view_ctl_right_button);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.map_list_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.map_layout).getVisibility());
		ListView list = (ListView) screen.findViewById(R.id.map_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Market Square", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.col1)).getText().toString());
		// Tapping row 2 returns to the map, focuses the third item, centres on it and zooms to 18.
		list.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.map_layout).getVisibility());
		assertEquals(items.get(2), places.getFocus());
		assertEquals(items.get(2).getPoint(), field(mapView, "center"));
		assertEquals(18, (int) field(mapView, "zoom"));

		// once downloaded, the route is read from the app's files
		String url = BASE + "/kml/parade.kml";
		// The file name is derived from the cleaned URL plus ".kml" under the app's files; the
		// reopened screen's route then has this file's two points instead of three.
		try (FileOutputStream out = screen.openFileOutput(ImageHelper.getImagePathFromUrl(FQUtils.cleanUrl(url)) + ".kml", 0)) {
			out.write("<kml><coordinates>-73.5,45.5 -73.6,45.6</coordinates></kml>".getBytes());
		}
		screen = TestEnv.open(com.miretra.myevents.MapView.class, map());
		mapView = field(screen, "mapView");
		for (Overlay overlay : mapView.getOverlays())
			if (overlay.getClass().getSimpleName().equals("MapRouteOverlay"))
				route = field(overlay, "mPoints");
		assertEquals(2, route.size());
	}

	/**
	 * Uses the map's current projection, so any zoom change must come before the call; down and up
	 * are both sent at time 0, two pixels above the projected point.
	 */
	private static void tap(com.google.android.maps.MapView mapView, OverlayItem item) {
		// just above the point, on the marker that stands on it
		android.graphics.Point at = mapView.getProjection().toPixels(item.getPoint(), null);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y - 2, 0));
	}

	@Test
	public void tappingTheBalloonOfADetailedPlaceOpensItsDetails() {
		TestEnv.boot();
		com.miretra.myevents.MapView screen = TestEnv.open(com.miretra.myevents.MapView.class, map());
		com.google.android.maps.MapView mapView = field(screen, "mapView");
		ItemizedOverlay<?> places = field(screen, "placeOverlay");

		// zoomed in until the pins stand apart, the first tap opens the balloon, the second one the details
		mapView.getController().setZoom(15);
		// The first tap on the River Stage only focuses it and starts nothing.
		tap(mapView, places.getItem(0));
		assertEquals(places.getItem(0), places.getFocus());
		assertNull(started(screen));
		// The second tap on a focused place with details opens PlaceDetail with PLACE_ID 1, the id
		// that follows the pipe in its title.
		tap(mapView, places.getItem(0));
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.miretra.myevents.PlaceDetail", detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("PLACE_ID", 0));

		// the Old Mill has no details
		tap(mapView, places.getItem(1));
		// Two taps on the Old Mill leave it focused but start no screen.
		tap(mapView, places.getItem(1));
		assertEquals(places.getItem(1), places.getFocus());
		assertNull(started(screen));
	}

	@Test
	public void mapViewWithoutAKeyShowsNoMap() {
		TestEnv.boot();
		// With an empty key, no maps view is created, so the mapView field stays null.
		Globals.setGlobalString("APP_GLOBALS", "MAP_API_KEY", "");
		com.miretra.myevents.MapView screen = TestEnv.open(com.miretra.myevents.MapView.class, map());
		assertNull(field(screen, "mapView"));
		RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.view_tabselect);
		// Switching to the list and back must still show the map layout even without a map view.
		tabs.check(R.id.view_ctl_right_button);
		tabs.check(R.id.view_ctl_left_button);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.map_layout).getVisibility());
	}

	@Test
	public void mapViewWithAPlaceFocusesItAndGivesItsDirections() {
		TestEnv.boot();
		// Requesting PLACE_ID 3 limits the overlay to that one place.
		com.miretra.myevents.MapView screen = TestEnv.open(com.miretra.myevents.MapView.class, map("PLACE_ID", 3));
		com.google.android.maps.MapView mapView = field(screen, "mapView");
		ItemizedOverlay<?> places = field(screen, "placeOverlay");

		assertEquals(1, places.size());
		assertEquals("Market Square|3", places.getItem(0).getTitle());
		assertEquals(places.getItem(0), places.getFocus());
		// The single place is focused and centred at zoom 16, and the tab selector is hidden.
		assertEquals(point("45.5088", "-73.5540"), field(mapView, "center"));
		assertEquals(16, (int) field(mapView, "zoom"));
		assertEquals(View.GONE, screen.findViewById(R.id.view_tabselect_layout).getVisibility());
		// The directions button opens an ACTION_VIEW intent whose destination is the place's
		// coordinates written as text.
		screen.findViewById(R.id.map_directions).performClick();
		Intent directions = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?daddr=45.5088,-73.5540", directions.getDataString());
	}

	@Test
	public void mapViewShowsTheSharedCheckins() throws Exception {
		TestEnv.boot();
		// Setting both check-in preferences to 1 lets the screen show shared check-ins; two rows
		// with coordinates are inserted before it opens.
		FQUtils.setSharedPreference(null, "CHECKIN_STATE", 1);
		FQUtils.setSharedPreference(null, "CHECKIN_SHARE", 1);
		Globals.getDBAdapter().execRawSQL("insert into checkins (id,label,identitySource,identityId,latitude,longitude)"
				+ " values (7,'Ann','anonymous','a7','45.503','-73.56'), (8,'Bob','anonymous','b8','45.504','-73.55')");
		ActivityController<com.miretra.myevents.MapView> controller =
				Robolectric.buildActivity(com.miretra.myevents.MapView.class, map()).setup();
		// Check-ins load in the background, so settle() must run before the overlay is read.
		TestEnv.settle();
		ItemizedOverlay<?> checkins = field(controller.get(), "checkinOverlay");

		assertEquals(2, checkins.size());
		assertEquals("Ann", checkins.getItem(0).getTitle());
		assertEquals(point("45.503", "-73.56"), checkins.getItem(0).getPoint());
		com.google.android.maps.MapView mapView = field(controller.get(), "mapView");
		// The check-in overlay is added to the map exactly once.
		assertEquals(1, Collections.frequency(mapView.getOverlays(), checkins));
		// leaving the screen ends the refreshing, and coming back starts it again
		controller.pause().stop();
		// Stopping sets the stop flag; the test interrupts the polling thread and waits up to 10 s
		// for it, so it has ended before row 8 is deleted.
		assertTrue((Boolean) field(controller.get(), "stopCheckinThread"));
		Thread polling = field(controller.get(), "checkinThread");
		polling.interrupt();
		polling.join(10000);
		Globals.getDBAdapter().execRawSQL("delete from checkins where id=8");
		// Restarting reloads the check-ins, leaving one item, and must not add the overlay a
		// second time.
		controller.restart().resume();
		TestEnv.settle();
		assertEquals(1, checkins.size());
		assertEquals(1, Collections.frequency(mapView.getOverlays(), checkins));
	}

	@Test
	public void mapImageTakesTheOrientationOfItsImage() {
		TestEnv.boot();
		// Each case pairs an image name with the orientation the screen must request for it; the
		// orientation is kept as text and parsed back.
		String[][] cases = {
			{ "sitemap", "" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
			{ "frame_portrait", "" + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
		};
		for (String[] c : cases) {
			Intent intent = new Intent().putExtra("MAP_URL", BASE + "/images/" + c[0] + ".png").putExtra("MAP_TAG", "map_image");
			MapImage image = TestEnv.open(MapImage.class, intent);
			assertEquals(Integer.parseInt(c[1]), image.getRequestedOrientation());
			// Once loaded, the progress indicator is hidden and the viewer holds a bitmap.
			assertEquals(View.GONE, image.findViewById(R.id.map_image_progress).getVisibility());
			assertNotNull(field(image.findViewById(R.id.map_image_viewer), "mBitmap"));
		}
	}

	@Test
	public void placeDetailShowsThePlaceAndHidesEmptyFields() {
		TestEnv.boot();
		PlaceDetail detail = TestEnv.open(PlaceDetail.class, new Intent().putExtra("PLACE_ID", 1));

		assertEquals("River Stage", ((TextView) detail.findViewById(R.id.place_heading_title)).getText().toString());
		assertEquals("1 Quay Street", ((TextView) detail.findViewById(R.id.place_heading_addr)).getText().toString());
		// The phone label has a "Phone: " prefix, while the dial URI carries the bare number.
		assertEquals("Phone: +1 555 0101", ((TextView) detail.findViewById(R.id.place_heading_phone)).getText().toString());
		detail.findViewById(R.id.place_heading_phone).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 555 0101", dial.getDataString());
		// The web link opens inside the app in AppWebView, not in a browser.
		detail.findViewById(R.id.place_heading_url).performClick();
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		assertEquals(BASE + "/site/en/river-stage", web.getStringExtra("URL"));

		detail = TestEnv.open(PlaceDetail.class, new Intent().putExtra("PLACE_ID", 2));
		assertEquals("Old Mill", ((TextView) detail.findViewById(R.id.place_heading_title)).getText().toString());
		// A place without a phone or URL hides both of those fields.
		assertEquals(View.GONE, detail.findViewById(R.id.place_heading_phone).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.place_heading_url).getVisibility());
	}
}
