/*
 * Checks AlphabeticalCursorAdapter, which puts a letter heading before each first letter's rows.
 * The first test lists shows that boot loads from the local content server. The second holds back
 * a thumbnail download to see that a reused row ends up without it. The third maps list positions,
 * indexer sections and item ids onto each other.
 */
package com.miretra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AlphabeticalCursorAdapterTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheShowsOfTheReadmeExampleUnderLetterHeadings() {
		// Boot runs Splash and its syncs, so the events tables the query reads are filled.
		TestEnv.boot();
		Context context = RuntimeEnvironment.getApplication();
		// the README's example
		Cursor shows = Globals.getDBAdapter().getByRawQuery(
				"select e.id as '_id', t.title as 'TITLE', p.title as 'VENUE_TITLE',"
				+ " strftime('%s', e.start) * 1000 as 'START',"
				+ " (select ph.url from events_photos ph where ph.id = e.id) as 'THUMBNAIL'"
				+ " from events e join events_locales t on t.id = e.id and t.locale = ?"
				+ " left join places_locales p on p.id = e.placeId and p.locale = t.locale"
				+ " where e.status = 2 order by t.title", new String[] {"EN"});
		// The query names its columns _id, TITLE, VENUE_TITLE, START and THUMBNAIL, the same set
		// the MatrixCursors below use; START is seconds times 1000, so milliseconds.
		AlphabeticalCursorAdapter adapter = new AlphabeticalCursorAdapter(context, shows, R.layout.shows_row);
		ListView list = new ListView(context);

		// Lantern, Northern, Opening, Storytelling, Winter: five shows, five headings
		assertEquals(10, adapter.getCount());
		// Each title starts with a different letter, so headings and shows alternate: L at 0,
		// Lantern at 1, up to W at 8 and Winter Market at 9.
		assertEquals("L", text(adapter.getView(0, null, list), R.id.header_text));
		View lantern = adapter.getView(1, null, list);
		assertEquals("Lantern Parade", text(lantern, R.id.show_row_col2));
		assertEquals("Old Mill", text(lantern, R.id.show_row_col3));
		assertTrue(text(lantern, R.id.show_row_col4).contains("Dec"));
		assertEquals("W", text(adapter.getView(8, null, list), R.id.header_text));
		assertEquals("Winter Market", text(adapter.getView(9, null, list), R.id.show_row_col2));
	}

	@Test
	public void aRecycledRowKeepsNoThumbnailOfTheShowItHeldBefore() throws Exception {
		TestEnv.boot();
		// a thumbnail that arrives only when the test lets it
		CountDownLatch release = new CountDownLatch(1);
		// Answers only after release, so the download outlasts the row's first binding.
		HttpServer slow = TestEnv.heldImage("photo1.png", release);
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "TITLE", "VENUE_TITLE", "START", "THUMBNAIL"});
		// Heading A takes position 0, so Apple is at 1; heading B at 2 puts Banana at 3.
		c.addRow(new Object[] {1, "Apple", "", "0", "http://localhost:" + slow.getAddress().getPort() + "/apple.png"});
		c.addRow(new Object[] {2, "Banana", "", "0", null});
		AlphabeticalCursorAdapter adapter = new AlphabeticalCursorAdapter(RuntimeEnvironment.getApplication(), c, R.layout.shows_row);
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View row = adapter.getView(1, null, list);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(row);

		// the row is shown again for Banana, which has no thumbnail, before Apple's arrives
		adapter.getView(3, row, list);
		// Release comes only after the rebinding to Banana has settled, so Apple's image can only
		// arrive late.
		TestEnv.settle();
		release.countDown();
		// stop waits for the answer to go out
		slow.stop(10);
		// Gives the late answer time to reach the app before the last settle handles it.
		Thread.sleep(500);
		TestEnv.settle();
		assertEquals("Banana", text(row, R.id.show_row_col2));
		// A null bitmap: Banana shows no image, and Apple's late one did not land in the reused
		// view.
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.show_row_col1)).getDrawable()).getBitmap());
	}

	@Test
	public void headingsComeBeforeEachLetterAndSectionsMapBothWays() {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "TITLE", "VENUE_TITLE", "START", "THUMBNAIL"});
		// 7 Wonders gets a digit section; Apple and avocado share the A heading despite their
		// different case.
		String[] titles = {"7 Wonders", "Apple", "avocado", "Banana", "Cherry", "Cress"};
		for (int i = 0; i < titles.length; i++) {
			c.addRow(new Object[] {i + 1, titles[i], "", "0", null});
		}
		AlphabeticalCursorAdapter adapter = new AlphabeticalCursorAdapter(RuntimeEnvironment.getApplication(), c, R.layout.shows_row);
		// the indexer's sections are '"', '0'..'9', 'A'..'Z'
		int seven = 8, a = 11, b = 12, cc = 13, d = 14;

		// 7: 0 [7 Wonders]; A: 2 [Apple, avocado]; B: 5 [Banana]; C: 7 [Cherry, Cress]
		assertEquals(10, adapter.getCount());
		// The list: heading 7 at 0, 7 Wonders 1, heading A 2, Apple 3, avocado 4, heading B 5,
		// Banana 6, heading C 7, Cherry 8, Cress 9.
		int[] headers = {0, 2, 5, 7};
		int[] sections = {seven, a, b, cc};
		for (int i = 0; i < headers.length; i++) {
			assertEquals(headers[i], adapter.getPositionForSection(sections[i]));
			assertFalse(adapter.isEnabled(headers[i]));
			assertNull(adapter.getItem(headers[i]));
			assertEquals(sections[i], adapter.getSectionForPosition(headers[i]));
			assertEquals(sections[i], adapter.getSectionForPosition(headers[i] + 1));
		}
		assertEquals(cc, adapter.getSectionForPosition(9));
		assertTrue(adapter.isEnabled(4));
		assertEquals("avocado", ((Cursor) adapter.getItem(4)).getString(1));
		assertEquals("Cress", ((Cursor) adapter.getItem(9)).getString(1));
		// a click reports the id of the row shown, past the headings
		assertEquals(3, adapter.getItemId(4));
		// Cress is the sixth cursor row, id 6, shown at 9 after four headings.
		assertEquals(6, adapter.getItemId(9));
		// an unused section leads to the next used one's heading, or past the end
		assertEquals(2, adapter.getPositionForSection(9));
		// Section 9 is the digit 8, which is unused, so it leads to A's heading at 2; D has no
		// used section after it, so it gives 10, the count.
		assertEquals(10, adapter.getPositionForSection(d));

		// a new cursor brings its own headings
		MatrixCursor one = new MatrixCursor(new String[] {"_id", "TITLE", "VENUE_TITLE", "START", "THUMBNAIL"});
		one.addRow(new Object[] {1, "Zebra", "", "0", null});
		// changeCursor recomputes the headings: Zebra gives heading 0 and row 1, and Z is section
		// 11 + 25 = 36.
		adapter.changeCursor(one);
		assertEquals(2, adapter.getCount());
		assertEquals(36, adapter.getSectionForPosition(1));
	}
}
