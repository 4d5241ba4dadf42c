/*
 * Drives the Calendar activity and checks the programme list, where it opens, how rows show
 * missing fields, and the stars that put an event into the device calendar. Before each test a
 * CalendarProvider is registered for the calendar authority, the app is booted, and Landing is run
 * once so the festival's buttons are loaded. The helpers flatten a row's visible texts into one
 * "|"-joined string and a cursor into one "a,b;c,d" string. Each check can then compare a whole
 * row, the favourites table or the device calendar in a single assertion.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.widgets.sectionedlist.SectionListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import calendar.CalendarProvider;

/**
 * The programme (Calendar), its stars and the device calendar they reach.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	@Before
	public void setUp() {
		// Binds CalendarProvider to CalendarContract.AUTHORITY, so the CalendarContract queries,
		// inserts and deletes these tests make through the content resolver reach it:
		// calendarEvents reads it and the stars write to it.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		TestEnv.boot();
		// Landing loads the festival's buttons, which Details reads
		Robolectric.buildActivity(Landing.class).setup();
		TestEnv.settle();
	}

	static Calendar openCalendar() {
		return TestEnv.open(Calendar.class, new Intent().putExtra("BUTTON_TEXT", "Programme"));
	}

	/** The visible texts of a view, joined by "|". */
	static String texts(View view) {
		// A hidden view and all its children add nothing, so only what a user sees is compared.
		// Every visible TextView adds "|" before its text, so a row with a title and a place gives
		// "|Title|Place", and an empty one still adds a bare "|".
		if (view.getVisibility() != View.VISIBLE) { return ""; }
		String s = view instanceof TextView ? "|" + ((TextView) view).getText() : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { s += texts(((ViewGroup) view).getChildAt(i)); }
		}
		return s;
	}

	static String row(Calendar calendar, int position) {
		ListView list = calendar.getListView();
		// Passing null as the recycled view makes the adapter build a fresh row, so the row need
		// not be on screen.
		return texts(list.getAdapter().getView(position, null, list));
	}

	/** The star of a row, scrolled into view. */
	static ImageView star(Calendar calendar, int position) {
		ListView list = calendar.getListView();
		// Clicks and drawables are read from the row the ListView really shows, not from a fresh
		// adapter view, so the row is first scrolled into view.
		list.setSelection(position);
		TestEnv.settle();
		// Children are counted from the first visible row: with position 6 and first visible
		// position 2, the star is in child 4.
		return (ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.cell1);
	}

	static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The rows of a cursor as "a,b;c,d", after closing it. */
	static String read(Cursor c) {
		String s = "";
		while (c.moveToNext()) {
			// Columns are joined by "," and rows by ";", with nothing before the first value. Rows
			// (1,1) and (2,3) give "1,1;2,3", and an empty cursor gives "".
			for (int i = 0; i < c.getColumnCount(); i++) { s += (i == 0 ? (s.isEmpty() ? "" : ";") : ",") + c.getString(i); }
		}
		c.close();
		return s;
	}

	static String favourites() {
		// Each favourite reads as its event id and the id of the device calendar event made for
		// it, so "1,1" links event 1 to calendar event 1.
		return read(Globals.getDBAdapter().getByRawQuery("select id, calendar_event_id from events_favourites", null));
	}

	static String calendarEvents() {
		return read(RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "_id", "calendar_id", "title", "eventLocation", "dtstart", "dtend" }, null, null, null));
	}

	@Test
	public void listsTheEventsUnderDayHeadingsAndOpensDetails() {
		Calendar calendar = openCalendar();
		ListView list = calendar.getListView();

		assertEquals("Programme", ((TextView) calendar.findViewById(R.id.title)).getText().toString());
		// Eight rows: three day headings, each before that day's events, and five events. A
		// teaser, place or ticket info shows only when the event has one, and an event shown by
		// dates gets a date range in place of times.
		String[] rows = {
			"|Friday 18 December 2026",
			"|Opening Concert|The city orchestra lights up the river|River Stage|19:00 - 21:00|Seated, 35",
			"|Lantern Parade|Bring a lantern and join the walk|Old Mill|21:30 - 23:00",
			"|Saturday 19 December 2026",
			"|Winter Market|Market Square|Sat 19 Dec - Sat 19 Dec",
			"|Northern Lights Show|Lasers and projections on the old mill|River Stage|20:00 - 22:00|Standing, 15",
			"|Sunday 20 December 2026",
			"|Storytelling by the Fire|Winter tales for all ages|17:00 - 18:00" };
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) { assertEquals(rows[i], row(calendar, i)); }
		assertEquals(R.drawable.star_white, drawable(star(calendar, 1)));

		// Heading rows open nothing. Row 5 is the fourth event, so Details gets ID 4.
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(calendar).getNextStartedActivity());
		shadowOf(list).performItemClick(5);
		Intent details = shadowOf(calendar).getNextStartedActivity();
		assertEquals("com.miretra.myevents.Details", details.getComponent().getClassName());
		assertEquals(4, details.getIntExtra("ID", 0));

		list.setSelection(6);
		TestEnv.settle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		calendar.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		TestEnv.settle();
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void opensOnTodaysHeadingOrTheNextOne() {
		// yesterday: 1 and 2, tomorrow: 3 and 4, the day after: 5
		Globals.getDBAdapter().execRawSQL("update events set start=datetime('now',"
				+ " case when id<3 then '-1 day' when id<5 then '+1 day' else '+2 days' end)");
		// Rows now run: yesterday's heading (0), events 1 and 2 (1, 2), tomorrow's heading (3).
		// With no row for today, the list opens on the next heading, position 3.
		assertEquals(3, openCalendar().getListView().getFirstVisiblePosition());

		// yesterday: 2, today: 1
		Globals.getDBAdapter().execRawSQL("update events set start=datetime('now') where id=1");
		// Event 1 moves to today, so rows run: yesterday's heading (0), event 2 (1), today's
		// heading (2), event 1 (3). The list opens on today's heading, position 2.
		assertEquals(2, openCalendar().getListView().getFirstVisiblePosition());
	}

	@Test
	public void showsStartOnlyAndAllDayWhenAnEndIsMissing() {
		// Events 3 and 5 are Winter Market and Storytelling by the Fire. Without an end, the
		// date-range event shows "All day" and the timed one keeps only its start.
		Globals.getDBAdapter().execRawSQL("update events set end=null where id in (3,5)");
		Calendar calendar = openCalendar();
		assertEquals("|Winter Market|Market Square|All day", row(calendar, 4));
		assertEquals("|Storytelling by the Fire|Winter tales for all ages|Starts: 17:00", row(calendar, 7));
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnEvent() {
		ListView list = openCalendar().getListView();
		ListAdapter adapter = list.getAdapter();
		// Winter Market has no teaser, Storytelling no place, Lantern Parade no price
		View row = adapter.getView(7, adapter.getView(4, null, list), list);
		// Each expected string proves that parts hidden for an earlier event show again and that
		// no text carries over from one event to the next.
		assertEquals("|Opening Concert|The city orchestra lights up the river|River Stage|19:00 - 21:00|Seated, 35",
				texts(adapter.getView(1, row, list)));
		assertEquals("|Lantern Parade|Bring a lantern and join the walk|Old Mill|21:30 - 23:00", texts(adapter.getView(2, row, list)));
	}

	@Test
	public void anEventWithoutAStartShowsNoDateAndItsStarFails() {
		Event event = new Event();
		event.setId(9);
		event.setTitle("Pop-up Gig");
		event.setStart("");
		event.setDateDisplay("START_ONLY");
		Context context = RuntimeEnvironment.getApplication();
		View row = new EventArrayAdapter(context, R.id.cell2, new SectionListItem[] { new SectionListItem(event, "") })
				.getView(0, null, new ListView(context));
		// The trailing "|" is the date view, still visible but empty.
		assertEquals("|Pop-up Gig|", texts(row));

		// With a calendar already chosen, the star click goes to adding rather than to picking a
		// calendar, as the star test below shows.
		Globals.getAppCalendar().setSelectedCalendar(1);
		row.findViewById(R.id.cell1).performClick();
		TestEnv.settle();
		assertEquals(context.getString(R.string.calendar_added_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("", calendarEvents() + favourites());
	}

	@Test
	public void leavesOutAnEventWithoutAStart() {
		Globals.getDBAdapter().execRawSQL("update events set start=null where id=4");
		ListView list = openCalendar().getListView();
		// Event 4 is left out: seven rows remain, and Sunday's heading moves up from row 6 to row
		// 5 while Saturday keeps its heading for Winter Market alone.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("|Sunday 20 December 2026", texts(list.getAdapter().getView(5, null, list)));
	}

	@Test
	public void aStarAddsTheEventToTheCalendarAndDetailsRemovesIt() {
		Calendar calendar = openCalendar();
		// the device's one calendar is taken at once
		star(calendar, 1).performClick();
		assertEquals(1, Globals.getAppCalendar().getSelectedCalendar());
		assertEquals("", calendarEvents());

		star(calendar, 1).performClick();
		TestEnv.settle();
		// Calendar event 1 in calendar 1, with the event's title and place. End minus start is
		// 7200000 ms, the two hours of the 19:00 - 21:00 row.
		assertEquals("1,1,Opening Concert,River Stage,1797620400000,1797627600000", calendarEvents());
		assertEquals("1,1", favourites());
		assertEquals(R.drawable.star_yellow, drawable(star(calendar, 1)));
		// A freshly opened Calendar also shows yellow, so the star's state outlives the clicked
		// view.
		assertEquals(R.drawable.star_yellow, drawable(star(openCalendar(), 1)));

		Details details = DetailsTest.openDetails(1);
		ImageView detailsStar = (ImageView) details.findViewById(R.id.add_to_calendar);
		assertEquals(R.drawable.star_yellow, drawable(detailsStar));
		detailsStar.performClick();
		TestEnv.settle();
		assertEquals("", calendarEvents() + favourites());
		assertEquals(R.drawable.star_white, drawable(detailsStar));
		assertEquals(R.drawable.star_white, drawable(star(openCalendar(), 1)));
	}

	@Test
	public void withNoCalendarChosenNoneAlertsAndSeveralAreOffered() {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// With every calendar deleted there is none to pick, so the star shows the not-available
		// alert and the selection stays -1.
		resolver.delete(CalendarContract.Calendars.CONTENT_URI, null, null);
		Calendar calendar = openCalendar();
		star(calendar, 1).performClick();
		assertEquals(calendar.getString(R.string.calendar_not_available_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(-1, Globals.getAppCalendar().getSelectedCalendar());

		for (String name : new String[] { "Home", "Work" }) {
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			resolver.insert(CalendarContract.Calendars.CONTENT_URI, values);
		}
		star(calendar, 1).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Work", shadowOf(choice).getItems()[1].toString());
		// Picking item 1, Work, and confirming adds the event to that calendar, which the row
		// below shows as calendar id 2.
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("1,2,Opening Concert,River Stage,1797620400000,1797627600000", calendarEvents());
		assertEquals(R.drawable.star_yellow, drawable(star(calendar, 1)));
	}
}
