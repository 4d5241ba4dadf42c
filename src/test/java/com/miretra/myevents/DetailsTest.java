/*
 * Opens Details for one event, chosen by its ID extra, and checks the fields shown, where each
 * link leads, and how free, date-range, place-less and start-less events change the screen. Setup
 * boots the app and runs Landing once so the festival's buttons are loaded. click presses a view
 * and returns the next activity Details started, or null if there was none. Each check can then
 * name the target class and its extras.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The details of one event.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	@Before
	public void setUp() {
		TestEnv.boot();
		// Landing loads the festival's buttons, which Details reads
		Robolectric.buildActivity(Landing.class).setup();
		TestEnv.settle();
	}

	static Details openDetails(int id) {
		return TestEnv.open(Details.class, new Intent().putExtra("ID", id));
	}

	static String text(Details details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	static Intent click(Details details, int id) {
		details.findViewById(id).performClick();
		return shadowOf(details).getNextStartedActivity();
	}

	@Test
	public void showsTheEventAndItsLinks() {
		Details details = openDetails(1);

		assertEquals("Event", text(details, R.id.title));
		assertEquals("Opening Concert", text(details, R.id.detail_heading_title));
		assertEquals("The city orchestra lights up the river", text(details, R.id.detail_heading_teaser));
		assertEquals("Fri 18 Dec 2026, 19:00", text(details, R.id.detail_heading_date));
		assertEquals("Seated, 35", text(details, R.id.detail_ticket_info));
		assertEquals("River Stage", text(details, R.id.detail_heading_place));

		// Buying opens the in-app web view on the event's ticket URL. Both the place line and the
		// map icon open MapView on place 1, and the video icon passes the video URL as the
		// intent's data.
		Intent buy = click(details, R.id.buy_ticket_btn);
		assertEquals("com.miretra.myevents.AppWebView", buy.getComponent().getClassName());
		assertEquals("http://localhost:8089/tickets/en/opening", buy.getStringExtra("URL"));
		Intent place = click(details, R.id.detail_heading_place);
		assertEquals("com.miretra.myevents.MapView", place.getComponent().getClassName());
		assertEquals(1, place.getIntExtra("PLACE_ID", 0));
		assertEquals(1, click(details, R.id.map_launch).getIntExtra("PLACE_ID", 0));
		assertEquals("http://localhost:8089/video/opening.mp4", click(details, R.id.event_video_icon).getDataString());

		// the video and the two photos
		Gallery gallery = (Gallery) details.findViewById(R.id.event_gallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(3, gallery.getAdapter().getCount());

		// Facebook: the stand-in cancels the dialog
		assertEquals(View.VISIBLE, details.findViewById(R.id.facebook_post).getVisibility());
		details.findViewById(R.id.facebook_post).performClick();

		// Twitter: sign in first, then the tweet box
		assertEquals("com.miretra.myevents.TwitterAuth", click(details, R.id.twitter_post).getComponent().getClassName());
		assertTrue(FQUtils.getSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", false));
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, "twitter_token", "token");
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, "twitter_secret", "secret");
		details.findViewById(R.id.twitter_post).performClick();
		View dialog = details.findViewById(R.id.event_dialog_layout);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		// The prefilled message joins the title, the festival name and the site link; the two
		// spaces after the title are part of the exact text.
		assertEquals("Opening Concert  at Winter Lights Festival http://localhost:8089/site/en",
				((EditText) details.findViewById(R.id.event_dialog_message)).getText().toString());
		details.findViewById(R.id.event_dialog_cancel).performClick();
		assertEquals(View.GONE, dialog.getVisibility());
	}

	@Test
	public void freeFullDayAndPlaceFreeEvents() {
		// free: no ticket link, no media
		Details details = openDetails(2);
		Button buy = (Button) details.findViewById(R.id.buy_ticket_btn);
		// A free event shows "Free" on a button that cannot be clicked, and with no photos or
		// video, the gallery and the video icon are gone.
		assertEquals("Free", buy.getText().toString());
		assertFalse(buy.isClickable());
		assertEquals(View.GONE, details.findViewById(R.id.event_gallery).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.event_video_icon).getVisibility());

		assertEquals("Sat 19 Dec - Sat 19 Dec", text(openDetails(3), R.id.detail_heading_date));

		// neither free nor with a ticket link, and no place: the map icon opens the overview map
		Globals.getDBAdapter().execRawSQL("update events set free=0 where id=5");
		details = openDetails(5);
		// Event 5 has neither a ticket link nor a place, so once it is not free, both the buy
		// button and the place line are hidden, and the map icon falls back to the overview Map.
		assertEquals(View.GONE, details.findViewById(R.id.buy_ticket_btn).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.detail_heading_place).getVisibility());
		assertEquals("com.miretra.myevents.Map", click(details, R.id.map_launch).getComponent().getClassName());
	}

	@Test
	public void withoutAMapButtonThePlaceStillOpensTheMap() {
		Globals.getAppButtonList().clear();
		// With the button list empty, the place line still opens MapView on place 1.
		Intent place = click(openDetails(1), R.id.detail_heading_place);
		assertEquals("com.miretra.myevents.MapView", place.getComponent().getClassName());
		assertEquals(1, place.getIntExtra("PLACE_ID", 0));

		// an event without a place opens the overview map, here with no button's extras
		Intent overview = click(openDetails(5), R.id.map_launch);
		assertEquals("com.miretra.myevents.Map", overview.getComponent().getClassName());
		Map map = TestEnv.open(Map.class, overview);
		// Opened from that intent, with no button extras, Map takes its title from the map
		// feature's own name resource.
		assertEquals(map.getString(Globals.getAppFeature("map").getNameResId()), ((TextView) map.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aTimedEventWithoutAStartShowsNoDateAndItsStarSaysItCannotBeAdded() {
		Globals.getDBAdapter().execRawSQL("update events set start=null where id=1");
		// CALENDAR_PREF is set to 1 before Details opens. The star click then ends in the failure
		// toast and stores no favourite, while the date line stays empty.
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CALENDAR_PREF", 1);
		Details details = openDetails(1);
		assertEquals("Opening Concert", text(details, R.id.detail_heading_title));
		assertEquals("", text(details, R.id.detail_heading_date));

		details.findViewById(R.id.add_to_calendar).performClick();
		TestEnv.settle();
		assertEquals(details.getString(R.string.calendar_added_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestEnv.count("select count(*) from events_favourites"));
	}
}
