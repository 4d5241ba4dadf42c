/*
 * Runs the Landing screen, which is built from the festival's buttons table, and checks its title,
 * its rows of feature buttons and what each one opens. Each test boots the app, builds Landing,
 * lets it settle and stops the controller at the end. labels reads the feature rows back in
 * reading order. Two tests change the buttons table before Landing is built: with no rows the four
 * default buttons show, and a button with an unknown feature is dropped.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.Globals;
import com.miretra.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

	@Test
	public void eachFestivalButtonOpensItsFeatureAndBackCloses() {
		TestEnv.boot();
		ActivityController<Landing> controller = Robolectric.buildActivity(Landing.class).setup();
		TestEnv.settle();
		Landing landing = controller.get();

		assertEquals("Winter Lights Festival", ((TextView) landing.findViewById(R.id.fest_title)).getText().toString());
		// seven buttons in rows of three and four; an empty title shows the feature's own name
		TableLayout features = (TableLayout) landing.findViewById(R.id.features_layout);
		assertEquals(2, features.getChildCount());
		assertEquals(List.of("Programme", "Site map", "Info", "Tickets", "Partners", "I'm here", "Radio"), labels(features));
		assertEquals(2, Globals.getBanners().size());

		((ViewGroup) features.getChildAt(0)).getChildAt(0).performClick();
		Intent calendar = shadowOf(landing).getNextStartedActivity();
		assertEquals("com.miretra.myevents.Calendar", calendar.getComponent().getClassName());
		assertEquals("Programme", calendar.getStringExtra("BUTTON_TEXT"));
		((ViewGroup) features.getChildAt(1)).getChildAt(1).performClick();
		Intent sponsors = shadowOf(landing).getNextStartedActivity();
		assertEquals("com.miretra.myevents.Sponsors", sponsors.getComponent().getClassName());
		assertEquals("{\"levelId\":\"1\"}", sponsors.getStringExtra("BUTTON_CONFIG"));

		landing.findViewById(R.id.option_more_layout).performClick();
		assertEquals("com.miretra.myevents.More", shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		// clickMenuItem takes the options menu item id, and id 1 opens Settings.
		shadowOf(landing).clickMenuItem(1);
		assertEquals("com.miretra.myevents.Settings", shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

		landing.onBackPressed();
		TestEnv.settle();
		assertTrue(landing.isFinishing());
		// Leaving by Back finishes the screen and records exactly one end:mobile:app stat row.
		assertEquals(1, TestEnv.count("select count(*) from stats where STAT_KEY='end:mobile:app'"));
		controller.stop();
	}

	@Test
	public void withoutFestivalButtonsTheFourDefaultsShow() {
		TestEnv.boot();
		Globals.getDBAdapter().execRawSQL("delete from buttons");
		ActivityController<Landing> controller = Robolectric.buildActivity(Landing.class).setup();
		TestEnv.settle();

		TableLayout features = (TableLayout) controller.get().findViewById(R.id.features_layout);
		assertEquals(List.of("Calendar", "Photo", "Map", "Admission"), labels(features));
		controller.stop();
	}

	@Test
	public void aButtonWhoseFeatureIsUnknownIsLeftOutOfTheRows() {
		TestEnv.boot();
		// Button 4 is Tickets; with an unknown feature it is left out, and the other six buttons
		// fill the rows.
		Globals.getDBAdapter().execRawSQL("update buttons set function='unknown' where id=4");
		ActivityController<Landing> controller = Robolectric.buildActivity(Landing.class).setup();
		TestEnv.settle();

		// six buttons in rows of three
		TableLayout features = (TableLayout) controller.get().findViewById(R.id.features_layout);
		assertEquals(List.of("Programme", "Site map", "Info", "Partners", "I'm here", "Radio"), labels(features));
		controller.stop();
	}

	private static List<String> labels(TableLayout features) {
		List<String> labels = new ArrayList<String>();
		for (int r = 0; r < features.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) features.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				// Each cell is a group whose child 1 is its label. Rows are read top to bottom and
				// cells left to right, so the list matches what a user reads.
				labels.add(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText().toString());
			}
		}
		return labels;
	}
}
