/*
 * Tests the Settings screen's preferences (build and device info, the language list and the
 * calendar list), what choosing a language or a calendar stores, TwitterAuth's sign-in flow
 * against a local HTTP server, and the saving, restoring and clearing of the Facebook session.
 * Before each test, a calendar content provider is registered and then the environment is booted.
 * open() adds a calendar named Festival, so the calendar list has a second entry. Preferences are
 * read back through FQUtils to check what each choice stored.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.TestEnv;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import calendar.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context app;

	@Before
	public void boot() {
		// Registered before boot, so the app's calendar queries reach this provider.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		TestEnv.boot();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Each call inserts another Festival calendar, so calling it twice in one test would list the
	 * name twice.
	 */
	private Settings open() {
		ContentValues festival = new ContentValues();
		festival.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Festival");
		app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, festival);
		return TestEnv.open(Settings.class, null);
	}

	@Test
	public void settingsListsTheLanguagesAndCalendarsAndItsLogoOpensTheSite() {
		Settings settings = open();
		assertEquals("Version name: 1.0.0", settings.findPreference("build_info").getTitle().toString());
		// The device line is disabled, which makes it display-only, and its summary begins with
		// "Android ".
		assertFalse(settings.findPreference("device_info").isEnabled());
		assertTrue(settings.findPreference("device_info").getSummary().toString().startsWith("Android "));
		ListPreference locales = (ListPreference) settings.findPreference("locale_app");
		// The language list puts the device default first, then the festival's locales, with
		// values "locale_device", "EN" and "FR".
		assertArrayEquals(new CharSequence[] {"Device default", "English", "français"}, locales.getEntries());
		assertArrayEquals(new CharSequence[] {"locale_device", "EN", "FR"}, locales.getEntryValues());
		ListPreference calendars = (ListPreference) settings.findPreference("google_auth");
		// Phone and the inserted Festival calendar appear with values "1" and "2".
		assertArrayEquals(new CharSequence[] {"Phone", "Festival"}, calendars.getEntries());
		assertArrayEquals(new CharSequence[] {"1", "2"}, calendars.getEntryValues());

		// The lower banner opens the festival site with ACTION_VIEW.
		settings.findViewById(R.id.lower_banner_image).performClick();
		Intent site = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://localhost:8089/", site.getDataString());
	}

	@Test
	public void aLanguageChoiceStoresAFestivalLocaleOrTheDeviceLanguage() {
		// Landing fills the button list, which a new language empties
		Robolectric.buildActivity(Landing.class).setup();
		TestEnv.settle();
		assertFalse(Globals.getAppButtonList().isEmpty());
		ListPreference locales = (ListPreference) open().findPreference("locale_app");

		// Choosing FR stores "FR" under LOCALE and locale_setting, empties the button list and
		// switches both the default locale and the resources to French.
		locales.setValue("FR");
		assertEquals("FR", FQUtils.getSharedPreference(app, "LOCALE", null));
		assertEquals("FR", FQUtils.getSharedPreference(app, "locale_setting", null));
		assertTrue(Globals.getAppButtonList().isEmpty());
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());

		// the device default is the device's language that the start stored, not the app's current one
		locales.setValue("locale_device");
		// LOCALE goes back to the device language stored at start ("EN"), and locale_setting
		// becomes "default".
		assertEquals("EN", FQUtils.getSharedPreference(app, "LOCALE", null));
		assertEquals("default", FQUtils.getSharedPreference(app, "locale_setting", null));
		assertEquals("en", Locale.getDefault().getLanguage());
	}

	@Test
	public void aCalendarChoiceBecomesTheSelectedCalendar() {
		ListPreference calendars = (ListPreference) open().findPreference("google_auth");
		// Choosing "2" sets the app calendar's selection and stores 2 under CALENDAR_PREF.
		calendars.setValue("2");
		assertEquals(2, Globals.getAppCalendar().getSelectedCalendar());
		assertEquals(2, FQUtils.getSharedPreference(app, "CALENDAR_PREF", 0));
	}

	@Test
	public void twitterAuthWithoutARequestTokenShowsTheErrorAndCloses() {
		// nothing answers twitter4j's sign-in calls, as with Twitter here
		TwitterAuth auth = Robolectric.buildActivity(TwitterAuth.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Twitter", shadowOf(alert).getTitle());
		assertEquals(app.getString(com.miretra.api.R.string.photo_share_twitter_err_auth), shadowOf(alert).getMessage());
		// Pressing the alert's positive button finishes the screen once settle() has run.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertTrue(auth.isFinishing());
	}

	@Test
	public void twitterCallbackStoresTheAccessTokenOrKeepsTheEarlierOne() throws Exception {
		// twitter4j.properties (test resources) sends the sign-in calls here: a request token for
		// everyone, an access token only for the verifier "good"
		HttpServer oauth = HttpServer.create(new InetSocketAddress("localhost", 8091), 0);
		// Searches the Authorization header and the body together for the verifier; request_token
		// paths always get a token, other paths get an access token only when "good" appears, and
		// everything else gets 401 "denied".
		oauth.createContext("/oauth/", ex -> {
			String ask = ex.getRequestHeaders().getFirst("Authorization") + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply = ex.getRequestURI().getPath().endsWith("request_token") ? "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"
					: ask.contains("good") ? "oauth_token=at&oauth_token_secret=as&user_id=7&screen_name=fan" : null;
			byte[] body = (reply == null ? "denied" : reply).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(reply == null ? 401 : 200, body.length);
			ex.getResponseBody().write(body);
			// Closing the exchange ends the response, so the client's call can return.
			ex.close();
		});
		oauth.start();
		try {
			// The earlier token pair that a refused sign-in must leave untouched.
			FQUtils.setSharedPreference(app, "twitter_token", "old");
			FQUtils.setSharedPreference(app, "twitter_secret", "old-secret");
			TwitterAuth auth = Robolectric.buildActivity(TwitterAuth.class).setup().get();
			// The screen's WebView is the first child of the content view, and it loads the
			// authenticate page with the request token.
			WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("http://localhost:8091/oauth/authenticate?oauth_token=rt", shadowOf(web).getLastLoadedUrl());
			WebViewClient client = shadowOf(web).getWebViewClient();
			// the sign-in pages load as usual
			assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost:8091/oauth/authenticate?oauth_token=rt&step=2"));
			assertFalse(auth.isFinishing());

			// a refused verifier closes the screen and keeps the earlier pair
			assertTrue(client.shouldOverrideUrlLoading(web, "myevents://twitter?oauth_token=rt&oauth_verifier=bad"));
			assertTrue(auth.isFinishing());
			assertEquals("old", FQUtils.getSharedPreference(app, "twitter_token", null));
			assertEquals("old-secret", FQUtils.getSharedPreference(app, "twitter_secret", null));

			// A fresh screen is needed because the refused attempt finished the previous one.
			auth = Robolectric.buildActivity(TwitterAuth.class).setup().get();
			web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myevents://twitter?oauth_token=rt&oauth_verifier=good"));
			assertTrue(auth.isFinishing());
			// The accepted verifier replaces both stored values with the new access token and
			// secret.
			assertEquals("at", FQUtils.getSharedPreference(app, "twitter_token", null));
			assertEquals("as", FQUtils.getSharedPreference(app, "twitter_secret", null));
		} finally {
			oauth.stop(0);
		}
	}

	@Test
	public void facebookSessionIsSavedRestoredGivenItsPictureAndCleared() {
		Facebook facebook = new Facebook("0");
		facebook.setAccessToken("1|abc");
		facebook.setAccessExpires(System.currentTimeMillis() + 3600000);
		// save() succeeds for a session that expires an hour from now.
		assertTrue(SessionStore.save(facebook, app));
		// the stand-in answers no "me" request: the ID and name are stored empty
		assertEquals("", SessionStore.getFacebookID(app));
		Facebook restored = new Facebook("0");
		assertTrue(SessionStore.restore(restored, app));
		// The restored token comes back URL-encoded, with the pipe written as %7c.
		assertEquals("1%7cabc", restored.getAccessToken());

		// the content server's FRIEND_INFO API gives the user's picture, which is then stored
		FQUtils.setSharedPreference(app, "fbid", "42");
		// The picture URL is fetched for the stored fbid, returned and saved under "pic".
		assertEquals("http://localhost:8089/images/user.png", SessionStore.getFacebookPic(app));
		assertEquals("http://localhost:8089/images/user.png", FQUtils.getSharedPreference(app, "pic", null));

		// clear() removes the token, the ID and the picture, so restore then fails and leaves the
		// token null.
		SessionStore.clear(app);
		assertFalse(SessionStore.restore(restored, app));
		assertNull(restored.getAccessToken());
		assertNull(SessionStore.getFacebookID(app));
		assertNull(FQUtils.getSharedPreference(app, "pic", null));
	}

	@Test
	public void aRestoredSessionIsValidUntilItsStoredExpiry() {
		Facebook facebook = new Facebook("0");
		facebook.setAccessToken("token");
		// The expiry lies one second in the past, so the session is already expired when saved.
		facebook.setAccessExpires(System.currentTimeMillis() - 1000);
		SessionStore.save(facebook, app);
		// an expired session stores no ID
		assertNull(SessionStore.getFacebookID(app));
		assertFalse(SessionStore.restore(new Facebook("0"), app));
		// Overwriting expires_in with a future time makes restore succeed, so validity is judged
		// only from the stored expiry.
		FQUtils.setSharedPreference(app, "expires_in", System.currentTimeMillis() + 60000);
		assertTrue(SessionStore.restore(new Facebook("0"), app));
	}
}
