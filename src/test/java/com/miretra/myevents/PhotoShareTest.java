/*
 * Tests PhotoShare, the screen that shows a captured photo and shares it by email, a photo
 * contest, other apps, Facebook and Twitter. Before each test the environment is booted and a
 * 40×30 PNG is written to the cache directory; its path is kept in a field so a test can swap
 * photos before calling open() again. Clicks are followed by settle() because sending and posting
 * run in the background. The screen's bitmap is also held in Globals, which several checks compare
 * against.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.miretra.TestEnv;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
	private Context app;
	private String path;

	@Before
	public void boot() throws Exception {
		TestEnv.boot();
		app = RuntimeEnvironment.getApplication();
		// Every test starts with this 40×30 photo unless it replaces the path.
		path = photo(40, 30, "framed.png");
	}

	/**
	 * Writes a blank ARGB_8888 bitmap of the given size as a PNG in the cache directory and
	 * returns its path; the same name overwrites the earlier file.
	 */
	private String photo(int width, int height, String name) throws Exception {
		File photo = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return photo.getPath();
	}

	/**
	 * Passes the current path and an orientation word ("landscape" or "portrait") to the screen.
	 */
	private PhotoShare open(String orientation) {
		Intent intent = new Intent(app, PhotoShare.class).putExtra("PATH", path).putExtra("ORIENTATION", orientation);
		return TestEnv.open(PhotoShare.class, intent);
	}

	private static int shown(PhotoShare share, int id) {
		return share.findViewById(id).getVisibility();
	}

	/**
	 * settle() runs the background work a click starts, so the checks that follow see its result.
	 */
	private static void click(PhotoShare share, int id) {
		share.findViewById(id).performClick();
		TestEnv.settle();
	}

	/**
	 * Fills the message box and submits it in one step.
	 */
	private static void post(PhotoShare share, String message) {
		((EditText) share.findViewById(R.id.photoshare_dialog_message)).setText(message);
		click(share, R.id.photoshare_dialog_submit);
	}

	@Test
	public void showsThePhotoAndHandsItToTheSendIntents() throws Exception {
		PhotoShare share = open("landscape");
		// The orientation extra sets the requested screen orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, share.getRequestedOrientation());
		assertEquals(View.VISIBLE, shown(share, R.id.photoshare_share));
		Bitmap photo = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.photoshare_image)).getDrawable()).getBitmap();
		assertNotNull(photo);
		// The image view shows the very bitmap held in Globals, not a copy.
		assertSame(Globals.getPhotoShareBitmap(), photo);
		assertEquals("Enter the photo contest", ((Button) share.findViewById(R.id.photoshare_contest)).getText().toString());

		// the options panel slides in and out, and Back closes it before the screen
		click(share, R.id.photoshare_share);
		assertEquals(View.VISIBLE, shown(share, R.id.photoshare_options_layout));
		share.onBackPressed();
		assertEquals(View.GONE, shown(share, R.id.photoshare_options_layout));
		assertFalse(share.isFinishing());

		click(share, R.id.photoshare_share);
		// Choosing email closes the options panel and sends an ACTION_SEND of type message/rfc822
		// whose stream is a file URI of the photo path.
		click(share, R.id.photoshare_email);
		assertEquals(View.GONE, shown(share, R.id.photoshare_options_layout));
		Intent email = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("file://" + path, email.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// The contest address, subject and text come from the booted festival configuration.
		click(share, R.id.photoshare_contest);
		Intent contest = shadowOf(share).getNextStartedActivity();
		assertEquals("contest@festival.example", contest.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("My festival photo", contest.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Here is my entry for the Winter Lights photo contest.", contest.getStringExtra(Intent.EXTRA_TEXT));

		// The other-apps option wraps an image/jpeg send intent in a chooser.
		click(share, R.id.photoshare_other);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// With the panel closed, Back finishes the screen.
		share.onBackPressed();
		assertTrue(share.isFinishing());

		// opened again with another photo, it shows that one
		path = photo(20, 50, "second.png");
		// The new screen shows the second photo's own size, 20×50.
		photo = ((BitmapDrawable) ((ImageView) open("portrait").findViewById(R.id.photoshare_image)).getDrawable()).getBitmap();
		assertEquals(20, photo.getWidth());
		assertEquals(50, photo.getHeight());
	}

	@Test
	public void facebookAndTwitterOpenTheMessageBox() throws Exception {
		PhotoShare share = open("portrait");
		// Facebook: the stand-in signs nobody in, so nothing is posted
		click(share, R.id.photoshare_share);
		click(share, R.id.photoshare_facebook);
		assertEquals(View.VISIBLE, shown(share, R.id.photoshare_dialog_layout));
		// Submitting closes the message box and hides the progress bar, and nothing is started.
		post(share, "Lights!");
		assertEquals(View.GONE, shown(share, R.id.photoshare_dialog_layout));
		assertEquals(View.GONE, shown(share, R.id.photo_share_post_progress));
		assertNull(shadowOf(share).getNextStartedActivity());
		// the photo on screen is still drawable after the upload copy was made
		assertFalse(Globals.getPhotoShareBitmap().isRecycled());

		// Twitter without a token goes to TwitterAuth, and back here afterwards
		click(share, R.id.photoshare_twitter);
		post(share, "Lights!");
		assertEquals("com.miretra.myevents.TwitterAuth", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		// Going to TwitterAuth leaves the TWITTER_AUTH preference set to true.
		assertTrue(FQUtils.getSharedPreference(app, "TWITTER_AUTH", false));

		// a square photo is scaled down too
		path = photo(800, 800, "square.png");
		share = open("portrait");
		click(share, R.id.photoshare_facebook);
		post(share, "Lights!");
		// An 800×800 photo is sent at width 720.
		byte[] sent = ReflectionHelpers.getField(share, "photoByteArray");
		assertEquals(720, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
	}

	@Test
	public void anEmptyMessageTakesTheDefaultAndLongOnesBringTheLimitAlert() {
		PhotoShare share = open("portrait");
		// A 121-character message, one past the 120-character limit in the alert.
		String tooLong = new String(new char[121]).replace('\0', 'x');
		Globals.setGlobalString("APP_GLOBALS", "ENTWITTER_MSG", tooLong);
		click(share, R.id.photoshare_twitter);
		// An empty message takes the default text, which is too long here, so the alert appears
		// and the message box stays open.
		post(share, "");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your message is too long: keep it to 120 characters.", shadowOf(alert).getMessage().toString());
		assertEquals(View.VISIBLE, shown(share, R.id.photoshare_dialog_layout));

		// At exactly 120 characters no new alert appears and the box closes.
		post(share, tooLong.substring(1));
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, shown(share, R.id.photoshare_dialog_layout));

		// no default for the locale: the festival's title is the message
		Globals.setGlobalString("APP_GLOBALS", "ENTWITTER_MSG", "");
		click(share, R.id.photoshare_twitter);
		post(share, "");
		// The festival title is short enough, so again no new alert appears.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, shown(share, R.id.photoshare_dialog_layout));
	}

	@Test
	public void theContestShowsOnlyInsideItsTimeRange() {
		// Each case gives the contest flag, its time ranges as JSON and the expected visibility as
		// a View constant: 8 is GONE and 0 is VISIBLE.
		String[][] cases = {
			{"1", "[{\"start\": \"2020-01-01T00:00:00+0000\", \"end\": \"2020-12-31T23:59:59+0000\"}]", "8"},
			{"1", "[{\"start\": \"2026-01-01T00:00:00+0000\", \"end\": \"2030-12-31T23:59:59+0000\"}]", "0"},
			{"0", "[{\"start\": \"2026-01-01T00:00:00+0000\", \"end\": \"2030-12-31T23:59:59+0000\"}]", "8"},
		};
		for (String[] contest : cases) {
			// A flag of 0 hides the contest button whatever the range; with 1, the earlier range
			// hides it and the later one shows it.
			Globals.getDBAdapter().getDB().execSQL("update festival set souvenirCamContest=?, souvenirCamContestTimeRanges=?",
					new Object[] {contest[0], contest[1]});
			// The flag and ranges form the failure message, so a failing case names itself.
			assertEquals(contest[0] + contest[1], Integer.parseInt(contest[2]), shown(open("portrait"), R.id.photoshare_contest));
		}
	}
}
