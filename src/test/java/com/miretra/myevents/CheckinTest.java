/*
 * Checks check-in: the Checkin screen lets users check in or out only inside the festival's
 * check-in time ranges, and CheckinPostService posts the device's position to the server while
 * checked in. Each test boots the app and gives the telephony service the device id "123". The
 * helpers open the screen, read the message last loaded into its WebView, write the ranges into
 * the festival row, switch the GPS provider, and take the next started service to read its
 * checkinBundle. The CHECKIN_STATE preference holds 1 while checked in and 0 after.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.webkit.WebView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.TestEnv;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
	private Context app;

	@Before
	public void boot() {
		TestEnv.boot();
		app = RuntimeEnvironment.getApplication();
		// The device id is the identity basis that anonymous check-ins use.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123");
	}

	private Checkin open() {
		Intent intent = new Intent(app, Checkin.class).putExtra("BUTTON_TEXT", "I'm here");
		return TestEnv.open(Checkin.class, intent);
	}

	private static String message(Checkin checkin) {
		// Only the data of the latest loadDataWithBaseURL call is returned, so each check sees the
		// message as it stands now.
		return shadowOf((WebView) checkin.findViewById(R.id.checkin_state_message)).getLastLoadDataWithBaseURL().data;
	}

	private void setRanges(String ranges) {
		// The ranges are bound as a parameter, so the quotes in the JSON need no escaping.
		Globals.getDBAdapter().getDB().execSQL("update festival set checkinTimeRanges=?", new Object[] {ranges});
	}

	private void setGps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private Bundle startedService() {
		// getNextStartedService removes the intent it returns, so successive calls walk the starts
		// in order. peekNextStartedService, used to prove no further start, leaves the intent in
		// place.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.miretra.myevents.CheckinPostService", started.getComponent().getClassName());
		return started.getBundleExtra("checkinBundle");
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://localhost:8089/v1/" + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void checksInThenOutInsideTheRange() {
		setGps(true);
		Checkin checkin = open();
		Button action = (Button) checkin.findViewById(R.id.checkin_action_button);
		assertEquals(View.VISIBLE, action.getVisibility());
		assertEquals("Check in", action.getText().toString());
		assertTrue(message(checkin).contains("You are not checked in."));

		action.performClick();
		// The read default of 0 means a 1 can only come from the click's write. The check-out
		// below reads with a default of 1 for the same reason.
		assertEquals(1, FQUtils.getSharedPreference(app, "CHECKIN_STATE", 0));
		assertEquals("Check out", action.getText().toString());
		Bundle params = startedService();
		assertEquals(60, params.getInt("MOVING_INTERVAL"));
		assertEquals(300, params.getInt("STATIONARY_INTERVAL"));
		assertEquals(14400, params.getInt("LIFETIME"));
		// sharing is the default, and the Facebook stand-in signs nobody in: the one start is anonymous
		assertEquals("anonymous", params.getString("identitySource"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertFalse(((CheckBox) checkin.findViewById(R.id.checkin_share_checkbox)).isChecked());

		action.performClick();
		assertEquals(0, FQUtils.getSharedPreference(app, "CHECKIN_STATE", 1));
		assertEquals("Check in", action.getText().toString());
		assertEquals("com.miretra.myevents.CheckinPostService",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// GPS still on after checking out: the user is asked to turn it off
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS is still on", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void servicePostsPositionsToTheServerUntilCheckout() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(45.5);
		last.setLongitude(-73.5);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		Bundle params = new Bundle();
		params.putInt("MOVING_INTERVAL", 60);
		params.putString("identitySource", "anonymous");
		params.putString("identityId", "device-1");
		Intent intent = new Intent(app, CheckinPostService.class).putExtra("checkinBundle", params);

		// create and then startCommand run the service's creation and one start with the intent
		// above, using flags 0 and start id 1.
		ServiceController<CheckinPostService> service =
				Robolectric.buildService(CheckinPostService.class, intent).create().startCommand(0, 1);
		TestEnv.settle();
		// The service copies MOVING_INTERVAL from its bundle into the shared preferences.
		assertEquals(60, FQUtils.getSharedPreference(app, "MOVING_INTERVAL", 0));
		// The last known fix is posted at start. The substring fixes the server's JSON field order
		// and spacing, with the latitude sent as a string.
		assertTrue(get("checkins").contains("\"identityId\": \"device-1\", \"latitude\": \"45.5\""));

		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(45.6);
		moved.setLongitude(-73.6);
		moved.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(moved);
		TestEnv.settle();
		assertTrue(get("checkins").contains("\"latitude\": \"45.6\""));

		// the next check-ins sync brings the posted position into the local database
		ContentValues sync = new ContentValues();
		sync.put("API_LIST", "CHECKINS");
		// A DB_SYNC of the CHECKINS list pulls the server's check-ins into the local checkins
		// table, where the latest posted latitude, 45.6, must show.
		new AsyncUpdate(app, null, AsyncUpdate.ASYNC_ACTION.DB_SYNC, sync).run();
		TestEnv.settle();
		Cursor rows = Globals.getDBAdapter().getByRawQuery("select latitude from checkins where identityId='device-1'", null);
		assertTrue(rows.moveToFirst());
		assertEquals("45.6", rows.getString(0));
		rows.close();

		// Destroying the service ends the check-in on the server, so device-1 no longer appears in
		// its list.
		service.destroy();
		TestEnv.settle();
		assertFalse(get("checkins").contains("device-1"));
	}

	@Test
	public void onlyInsideATimeRangeCanUsersCheckIn() {
		// each range string with whether now is inside: a past range, an offset with a colon
		// (the pattern takes +0000 only), text that is no JSON array, a skipped empty range
		// before one that holds now
		String[][] cases = {
			{"[{\"start\": \"2020-01-01T00:00:00+0000\", \"end\": \"2020-12-31T23:59:59+0000\"}]", "false"},
			{"[{\"start\": \"2026-01-01T00:00:00+00:00\", \"end\": \"2030-12-31T23:59:59+00:00\"}]", "false"},
			{"always", "false"},
			{"[{\"start\": \"\", \"end\": \"\"}, {\"start\": \"2026-01-01T00:00:00+0000\", \"end\": \"2030-12-31T23:59:59+0000\"}]", "true"},
		};
		for (String[] range : cases) {
			setRanges(range[0]);
			Checkin checkin = open();
			boolean inside = Boolean.parseBoolean(range[1]);
			// range[0] names the failing case. Inside a range the button shows and the not-open
			// message is absent; outside, the button is gone and the message shows.
			assertEquals(range[0], inside ? View.VISIBLE : View.GONE, checkin.findViewById(R.id.checkin_action_button).getVisibility());
			assertEquals(range[0], !inside, message(checkin).contains("Check-in opens when the festival does."));
		}
	}

	@Test
	public void outsideTheRangeStopsTheServiceStillRunning() {
		// An empty array means no range holds now. With CHECKIN_STATE still 1 and a running
		// service intent stored in Globals, opening the screen must stop that service and reset
		// the state to 0.
		setRanges("[]");
		FQUtils.setSharedPreference(app, "CHECKIN_STATE", 1);
		Intent running = new Intent().setClassName(app, "com.miretra.myevents.CheckinPostService");
		Globals.setCheckinPostServiceIntent(running);
		open();
		// Intent does not override equals, so this passes only for the very Intent stored in
		// Globals.
		assertEquals(running, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertEquals(0, FQUtils.getSharedPreference(app, "CHECKIN_STATE", 1));
	}

	@Test
	public void notSharingChecksInAnonymouslyByTheDeviceIdsMd5() {
		setGps(true);
		Checkin checkin = open();
		((CheckBox) checkin.findViewById(R.id.checkin_share_checkbox)).setChecked(false);
		checkin.findViewById(R.id.checkin_action_button).performClick();
		Bundle params = startedService();
		// With sharing turned off, the identity source is anonymous and the message says so.
		assertEquals("anonymous", params.getString("identitySource"));
		assertEquals("202cb962ac59075b964b07152d234b70", params.getString("identityId"));
		assertTrue(message(checkin).contains("You are checked in anonymously."));
	}

	@Test
	public void anAnonymousCheckinAfterAFacebookOneStartsThePostServiceAlone() {
		setGps(true);
		Facebook facebook = new Facebook("0");
		facebook.setAccessToken("token");
		SessionStore.save(facebook, app);
		FQUtils.setSharedPreference(app, "fbid", "42");
		Checkin checkin = open();
		View action = checkin.findViewById(R.id.checkin_action_button);
		action.performClick();
		// A saved Facebook session with fbid 42 makes the check-in shared. The post service gets
		// 42 as identityId, and a CheckinRefreshService start follows it.
		assertEquals("42", startedService().getString("identityId"));
		assertEquals("com.miretra.myevents.CheckinRefreshService",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// This click checks out. After sharing is unchecked, the next click checks in anonymously,
		// and that time no refresh service start follows.
		action.performClick();
		((CheckBox) checkin.findViewById(R.id.checkin_share_checkbox)).setChecked(false);
		action.performClick();
		assertEquals("anonymous", startedService().getString("identitySource"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	@Test
	public void gpsOffWhenCheckingInAsksForTheSettingsFirst() {
		setGps(false);
		Checkin checkin = open();
		// OK: the location settings open, and the check-in ends when they return
		checkin.findViewById(R.id.checkin_action_button).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS is off", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		// OK starts the location settings screen and holds the check-in: no service starts until
		// receiveResult hands back result code 0 with no data, and only then does the post service
		// start.
		Intent settings = shadowOf(checkin).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		shadowOf(checkin).receiveResult(settings, 0, null);
		startedService();

		// check out with GPS off: no prompt; check in again and Cancel goes on at once
		checkin.findViewById(R.id.checkin_action_button).performClick();
		// The latest dialog is still the earlier one, so checking out with GPS off raised no
		// prompt.
		assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
		checkin.findViewById(R.id.checkin_action_button).performClick();
		// Cancel checks in without opening settings, so the post service starts at once.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestEnv.settle();
		startedService();

		// Back goes on as Cancel does
		checkin.findViewById(R.id.checkin_action_button).performClick();
		checkin.findViewById(R.id.checkin_action_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TestEnv.settle();
		startedService();
	}
}
