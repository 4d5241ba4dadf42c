package com.miretra.myevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calendar.CalendarProvider;

/**
 * Starts the app under Robolectric against the content server stand-in, presses Continue and
 * prints what each screen shows. Left out of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() {
		// the device calendar that the stars of Calendar and Details write to
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Splash splash = TestEnv.boot();
		show(splash);
		splash.findViewById(R.id.fest_continue).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		show(TestEnv.open(Landing.class, next));
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) { return; }
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
