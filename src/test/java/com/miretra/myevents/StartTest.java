/*
 * Robolectric tests of the start. They check that Splash, which TestEnv.boot() returns, loads the
 * festival from the content server, how it alerts when a sync fails, and when it offers a newer
 * client. The files the server serves change inside tests, and serveDefault restores stubs/cms
 * after each test, so later tests get the sample festival again. shown() looks for an AlertDialog
 * with a given message among every dialog Robolectric has recorded. That is why a test calls
 * ShadowDialog.reset() before a boot whose dialogs it checks.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.FQUtils;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD.QUERY_ID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Gives each test a fresh folder, removed afterwards, for a broken festival file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void serveDefault() {
		TestEnv.serve(new File("stubs/cms"));
	}

	@Test
	public void splashLoadsTheFestivalAndContinueOpensLanding() {
		Splash splash = TestEnv.boot();

		assertEquals("Winter Lights Festival", text(splash, R.id.fest_title));
		assertEquals("Music, light and food by the river", text(splash, R.id.fest_description));
		// Each count is read from the database after boot, and the single launch stat shows that a
		// boot logs the launch once.
		assertEquals(6, TestEnv.count("select count(*) from events"));
		assertEquals(3, TestEnv.count("select count(*) from sponsors"));
		assertEquals(1, TestEnv.count("select count(*) from stats where STAT_KEY='launch:mobile:init'"));
		assertFalse(shown(R.string.sync_fatal_msg) || shown(R.string.network_fatal_msg));
		ImageView logo = (ImageView) splash.findViewById(R.id.fest_logo);
		// sameAs compares size, configuration and every pixel with the image file. The non-zero
		// size that follows shows the view was laid out.
		assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile("stubs/cms/images/logo.png")));
		assertTrue(logo.getWidth() > 0 && logo.getHeight() > 0);

		splash.findViewById(R.id.fest_continue).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals("com.miretra.myevents.Landing", next.getComponent().getClassName());
	}

	@Test
	public void failedSyncsAlertFatallyBeforeTheFirstLoadAndWarnAfter() throws Exception {
		// no connection at all
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network the manager knows of is set as disconnected, so none is left to fall back
		// on.
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		Splash splash = TestEnv.boot();
		assertTrue(shown(R.string.network_fatal_msg));
		assertFalse(shown(R.string.network_warning_msg));

		// a bad reply from the server
		File data = folder.newFolder("cms", "data");
		// Only festival.json is written, and it holds HTML instead of JSON. serve() is given the
		// cms folder above data.
		Files.write(new File(data, "festival.json").toPath(), "<html>maintenance</html>".getBytes());
		TestEnv.serve(data.getParentFile());
		// Dialogs from the first boot would still count in shown(), so the recorded ones are
		// cleared first.
		ShadowDialog.reset();
		splash = TestEnv.boot();
		assertTrue(shown(R.string.sync_fatal_msg));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		// Pressing the fatal alert's positive button makes Splash finish.
		assertTrue(splash.isFinishing());

		// the server can't be reached after a first full load: a warning, and the stored festival
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
		}
		TestEnv.serve(new File("stubs/cms"));
		// This boot against the sample data makes the first full load. serve(null) then leaves the
		// next boot with no server to reach.
		TestEnv.boot();
		TestEnv.serve(null);
		ShadowDialog.reset();
		splash = TestEnv.boot();
		assertTrue(shown(R.string.network_warning_msg));
		assertFalse(shown(R.string.network_fatal_msg));
		// The title still comes from the festival stored by the earlier load.
		assertEquals("Winter Lights Festival", text(splash, R.id.fest_title));
	}

	@Test
	public void aNewerClientVersionAsksToDownload() {
		Splash splash = TestEnv.boot();
		// Versions compare part by part as numbers: 1.2.10 is newer than 1.2.9 although it sorts
		// lower as text, "1.2" does not count as newer than "1.2.0", and an app version with a
		// "-beta" suffix against the same plain version does not ask.
		String[][] cases = {
				// app, content, asks
				{"1.0.0", "1.0.1", "true"},
				{"1.2.9", "1.2.10", "true"},
				{"1.2.0", "1.1.9", "false"},
				{"1.2.0", "1.2", "false"},
				{"1.0.0", "1.0.0", "false"},
				{"1.0.0-beta", "1.0.0", "false"}};
		for (String[] c : cases) {
			FQUtils.setSharedPreference(splash, "APP_VERSION", c[0]);
			MatrixCursor client = new MatrixCursor(new String[] {"_id", "VERSION", "URL", "TITLE", "MESSAGE"});
			client.addRow(new Object[] {1, c[1], "http://localhost:8089/download/myevents.apk", "A new version is out", "Update"});
			ShadowDialog.reset();
			// The one-row cursor stands for a GET_CLIENT_INFO reply, sent after APP_VERSION has
			// been set in shared preferences for the case.
			splash.doAsyncCRUDCallback(QUERY_ID.GET_CLIENT_INFO, client, new ContentValues());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The message names the pair, so a failure shows which case broke.
			assertEquals(c[0] + " against " + c[1], Boolean.parseBoolean(c[2]), dialog != null);
			if (dialog != null) {
				assertTrue(shadowOf((AlertDialog) dialog).getMessage().toString().contains("Version: " + c[1]));
			}
		}
	}

	private static boolean shown(int message) {
		// The whole message must equal the string resource, and dialogs that are not AlertDialogs
		// are skipped.
		String text = RuntimeEnvironment.getApplication().getString(message);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	private static String text(Splash splash, int id) {
		return ((TextView) splash.findViewById(id)).getText().toString();
	}

}
