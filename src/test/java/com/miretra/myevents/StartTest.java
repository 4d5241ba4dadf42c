package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.Globals;
import com.miretra.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLoadsTheFestivalAndContinueOpensLanding() {
		Splash splash = TestEnv.boot();

		assertEquals("Winter Lights Festival", ((TextView) splash.findViewById(R.id.fest_title)).getText().toString());
		assertEquals("Music, light and food by the river", ((TextView) splash.findViewById(R.id.fest_description)).getText().toString());
		Cursor events = Globals.getDBAdapter().getByRawQuery("select count(*) from events", null);
		events.moveToFirst();
		assertTrue(events.getInt(0) > 0);

		splash.findViewById(R.id.fest_continue).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals("com.miretra.myevents.Landing", next.getComponent().getClassName());
	}
}
