/*
 * Robolectric tests of the sponsors list (Sponsors) and a sponsor's details (SponsorDetails),
 * reached from the Landing screen. setUp boots the app through TestEnv and builds Landing before
 * each test. Tests then open screens with hand-made intents through TestEnv.open and check views,
 * tab visibility and the intents the screens start. The helpers find a TextView by its exact text,
 * flatten a list's rows into one string through CalendarTest.texts, open details for a sponsor id
 * with type "Partners", click tab buttons and read visibilities.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD.QUERY_ID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sponsors list and a sponsor's details.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorsTest {
	/**
	 * Built anew for every test; only the first test clicks one of its buttons.
	 */
	private Activity landing;

	@Before
	public void setUp() {
		// Boot comes before Landing is built, so every test starts from a fresh boot and a Landing
		// that setup() has taken through create, start and resume.
		TestEnv.boot();
		landing = Robolectric.buildActivity(Landing.class).setup().get();
		TestEnv.settle();
	}

	/** The view showing a text, or null. */
	static View find(View view, String text) {
		// The whole text must match, so "Partners" would not match "Partners 2026". A view is
		// tested before its children, which gives a depth-first search in child order that returns
		// the first hit.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) { return view; }
		// The instanceof test sits in the loop condition, so a view that is not a group never
		// enters the loop and is never cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) { return found; }
		}
		return null;
	}

	/** The texts of a list's rows, one "|text|text" per row. */
	static String rows(ListView list) {
		// The adapter builds each row with no view to reuse, so the result depends only on the
		// adapter's data.
		String s = "";
		// The texts helper puts '|' before each text, so two one-text rows give "|City
		// Transit|River Bank".
		for (int i = 0; i < list.getAdapter().getCount(); i++) { s += CalendarTest.texts(list.getAdapter().getView(i, null, list)); }
		return s;
	}


	/**
	 * The sponsor ids the tests use are 1 for River Bank, 2 for Mill Bakery and 3 for City
	 * Transit.
	 */
	static SponsorDetails openDetails(int id) {
		return TestEnv.open(SponsorDetails.class, new Intent().putExtra("ID", id).putExtra("TYPE", "Partners"));
	}

	/**
	 * Tabs are switched by clicking their button, so the screen's own click handling decides which
	 * layout shows.
	 */
	static void tab(Activity details, int button) {
		details.findViewById(button).performClick();
	}

	/**
	 * Gives VISIBLE, INVISIBLE or GONE, and throws a NullPointerException if the id is not in the
	 * activity's layout.
	 */
	static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void theButtonsLevelIsListedByWeightAndASponsorOpensItsDetails() {
		((View) find(landing.getWindow().getDecorView(), "Partners").getParent()).performClick();
		// The label that was found sits inside the button, so its parent takes the click.
		// Robolectric only records the started intent, and TestEnv.open then builds Sponsors from
		// it.
		Intent intent = shadowOf(landing).getNextStartedActivity();
		assertEquals("com.miretra.myevents.Sponsors", intent.getComponent().getClassName());
		Sponsors sponsors = TestEnv.open(Sponsors.class, intent);

		assertEquals("Partners", ((TextView) sponsors.findViewById(R.id.title)).getText().toString());
		// Only two of the three sponsors belong to this level; the next test, with no level, lists
		// all three.
		assertEquals("|City Transit|River Bank", rows(sponsors.getListView()));
		// Position 1 is River Bank, the second row, so the intent has to carry its id 1, its
		// title, its page URL and the level.
		shadowOf(sponsors.getListView()).performItemClick(1);
		Intent details = shadowOf(sponsors).getNextStartedActivity();
		assertEquals("com.miretra.myevents.SponsorDetails", details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("ID", 0));
		assertEquals("River Bank", details.getStringExtra("TITLE"));
		assertEquals("http://localhost:8089/partners/river-bank", details.getStringExtra("URL"));
		assertEquals("Partners", details.getStringExtra("TYPE"));
	}

	@Test
	public void withoutALevelEverySponsorIsListed() {
		// With only BUTTON_TEXT and no level, every sponsor is listed and Mill Bakery comes last.
		Sponsors sponsors = TestEnv.open(Sponsors.class, new Intent().putExtra("BUTTON_TEXT", "Partners"));
		assertEquals("|City Transit|River Bank|Mill Bakery", rows(sponsors.getListView()));
	}

	@Test
	public void theTabsShowTheDescriptionTheEventsWithAndWithoutATeaserAndThePages() {
		SponsorDetails details = openDetails(1);
		assertEquals("Partners", ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertEquals("River Bank", ((TextView) details.findViewById(R.id.detail_heading_title)).getText().toString());
		assertEquals(View.VISIBLE, visibility(details, R.id.tab1_layout));
		// The description reaches the WebView through loadData, so getLastLoadData is the getter
		// that sees it.
		assertTrue(shadowOf((WebView) details.findViewById(R.id.sponsor_info)).getLastLoadData().data.contains("partner since the first edition"));

		tab(details, R.id.tab2_button);
		assertEquals(View.VISIBLE, visibility(details, R.id.tab2_layout));
		assertEquals(View.GONE, visibility(details, R.id.tab1_layout));
		// Tab 2 uses the activity's own list, while tabs 3 and 4 have ListViews of their own.
		ListView tab2 = details.getListView();
		assertEquals("|Friday 18 December 2026|Opening Concert|The city orchestra lights up the river|River Stage|19:00 - 21:00|Seated, 35", rows(tab2));
		// The click at position 1 shows the list has at least two rows, although the flattened
		// text shows one event; the started intent carries event id 1.
		shadowOf(tab2).performItemClick(1);
		assertEquals(1, shadowOf(details).getNextStartedActivity().getIntExtra("ID", 0));

		tab(details, R.id.tab3_button);
		assertEquals(View.VISIBLE, visibility(details, R.id.tab3_layout));
		ListView tab3 = (ListView) details.findViewById(R.id.tab3_list);
		// This row has no teaser line and shows a date range instead of a time span.
		assertEquals("|Saturday 19 December 2026|Winter Market|Market Square|Sat 19 Dec - Sat 19 Dec", rows(tab3));
		shadowOf(tab3).performItemClick(1);
		// Event 3 is the row that the last test removes by clearing its start.
		assertEquals(3, shadowOf(details).getNextStartedActivity().getIntExtra("ID", 0));

		tab(details, R.id.tab4_button);
		assertEquals(View.VISIBLE, visibility(details, R.id.tab4_layout));
		ListView tab4 = (ListView) details.findViewById(R.id.tab4_list);
		assertEquals("|Student savings", rows(tab4));
		// A page opens the in-screen dialog layout titled with its name, and the cancel button
		// hides that layout again.
		shadowOf(tab4).performItemClick(0);
		assertEquals(View.VISIBLE, visibility(details, R.id.generic_dialog_layout));
		assertEquals("Student savings", ((TextView) details.findViewById(R.id.generic_dialog_title)).getText().toString());
		details.findViewById(R.id.generic_dialog_cancel).performClick();
		assertEquals(View.GONE, visibility(details, R.id.generic_dialog_layout));
	}

	@Test
	public void aTabWithNoRowsShowsTheNoItemsText() {
		// Mill Bakery: one event with a teaser, none without, no pages
		SponsorDetails details = openDetails(2);
		// Mill Bakery has no rows for tabs 3 and 4, so each of them shows the shared no_list_items
		// view while its own layout stays GONE.
		for (int button : new int[] { R.id.tab3_button, R.id.tab4_button }) {
			tab(details, button);
			assertEquals(View.VISIBLE, visibility(details, R.id.no_list_items));
			assertEquals(View.GONE, visibility(details, button == R.id.tab3_button ? R.id.tab3_layout : R.id.tab4_layout));
		}
		// Tab 2 has a row, so no_list_items must not stay visible from the empty tab shown before
		// it.
		tab(details, R.id.tab2_button);
		assertEquals(View.GONE, visibility(details, R.id.no_list_items));

		// City Transit: no events at all
		details = openDetails(3);
		tab(details, R.id.tab2_button);
		// City Transit has no events at all, so even tab 2 is empty and shows this text.
		assertEquals("Nothing to show here yet.", ((TextView) details.findViewById(R.id.no_list_items)).getText().toString());
		assertEquals(View.VISIBLE, visibility(details, R.id.no_list_items));
	}

	@Test
	public void stoppingASponsorScreenLeavesTheBannerOfTheOneOnTopRunning() {
		// The first screen gets only an ID extra and is then covered by a second screen. Stopping
		// the first must leave the second's banner task uncancelled.
		ActivityController<SponsorDetails> first = Robolectric.buildActivity(SponsorDetails.class, new Intent().putExtra("ID", 1)).setup();
		SponsorDetails second = openDetails(2);
		first.pause().stop();
		View banner = ((ViewGroup) second.findViewById(R.id.lower_banner_layout)).getChildAt(0);
		// "flipper" is read by reflection, so renaming that field breaks this test at run time,
		// not at compile time.
		assertFalse(((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(banner, "flipper")).isCancelled());
	}

	@Test
	public void theSponsorAndEventCursorsAreClosedOnceRead() {
		SponsorDetails details = openDetails(1);
		// Hand-built cursors go to the callback as if queries had returned them, so the screen
		// must close each cursor it reads.
		MatrixCursor sponsor = new MatrixCursor(new String[] {"_id", "TITLE", "DESC"});
		sponsor.addRow(new Object[] {1, "River Bank", "A partner"});
		MatrixCursor events = new MatrixCursor(new String[] {"_id"});
		details.doAsyncCRUDCallback(QUERY_ID.GET_SPONSOR_DETAIL, sponsor, new ContentValues());
		// The events cursor has no rows, so it has to be closed even when there is nothing to
		// read.
		details.doAsyncCRUDCallback(QUERY_ID.GET_ALL_EVENTS, events, new ContentValues());
		assertTrue(sponsor.isClosed());
		assertTrue(events.isClosed());
	}

	@Test
	public void anEventWithoutAStartIsLeftOut() {
		// The change is made before the screen opens so that its query sees the null start. Event
		// 3 was the only row of tab 3 for sponsor 1, so the tab ends up empty.
		Globals.getDBAdapter().execRawSQL("update events set start=null where id=3");
		SponsorDetails details = openDetails(1);
		tab(details, R.id.tab3_button);
		assertEquals(View.VISIBLE, visibility(details, R.id.no_list_items));
	}
}
