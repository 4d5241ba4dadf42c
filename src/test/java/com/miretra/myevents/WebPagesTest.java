/*
 * Robolectric tests of the screens built on web content (AppWebView, Info, Admissions, More) and
 * of the lower banners. Screens open through open(), which first stops every screen it opened
 * before, keeps the new controller in shown and calls TestEnv.settle(). hideScreens also runs
 * after each test, so no banner rotation started here outlives its test. landing() boots and shows
 * Landing, and press() taps one of its icons by label and returns the started intent. stats()
 * reads back the logged stat keys in the order they were inserted, joined by commas.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.TestEnv;
import com.miretra.api.Banner;
import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Prefix of every URL the tests expect from the sample data.
	 */
	private static final String BASE = "http://localhost:8089";
	/**
	 * Controllers of screens that open() built and that have not been stopped; hideScreens empties
	 * it.
	 */
	private final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

	@Test
	public void appWebViewLoadsALinkOrShowsAPage() {
		// the Radio button's config holds a url, which makes a link
		Intent button = press(landing(), "Radio");
		// The Radio icon's config holds a URL, so AppWebView opens it as a link.
		assertEquals("com.miretra.myevents.AppWebView", button.getComponent().getClassName());
		AppWebView web = open(AppWebView.class, button);
		WebView view = web.findViewById(R.id.web_view);
		assertEquals(BASE + "/site/en/radio", shadowOf(view).getLastLoadedUrl());
		assertEquals("Mozilla/5.0 (Linux; Android) MyEvents/2.0", view.getSettings().getUserAgentString());
		// A link is loaded with this user agent and with the wide viewport on.
		assertTrue(view.getSettings().getUseWideViewPort());
		assertEquals("Radio", text(web, R.id.title));
		assertEquals(View.VISIBLE, web.findViewById(R.id.title_icon).getVisibility());
		ViewGroup banners = web.findViewById(R.id.lower_banner_layout);
		// Banners show, and the holder's first child is the rotating BannerImageView.
		assertTrue(banners.getVisibility() == View.VISIBLE && banners.getChildAt(0) instanceof BannerImageView);
		web.findViewById(R.id.title_back).performClick();
		assertTrue(web.isFinishing());

		// a config without url leaves the type as given; the title comes from TITLE
		web = open(AppWebView.class, new Intent().putExtra("TITLE", "Notes").putExtra("TYPE", "page").putExtra("HTML", "a b+c")
				.putExtra("BUTTON_CONFIG", "{\"levelId\": \"1\"}").putExtra("NO_BANNERS", true)
				.putExtra("CONTEXT", "info").putExtra("SUBCONTEXT", "notes"));
		view = web.findViewById(R.id.web_view);
		assertNull(shadowOf(view).getLastLoadedUrl());
		// No URL is loaded, and the HTML goes in as data. "a b+c" arrives as "a b%2Bc": the plus
		// is escaped and the space is not.
		assertTrue(shadowOf(view).getLastLoadData().data.contains("a b%2Bc"));
		// A page, unlike a link, leaves the wide viewport off.
		assertFalse(view.getSettings().getUseWideViewPort());
		assertEquals("Notes", text(web, R.id.title));
		assertEquals(View.GONE, web.findViewById(R.id.title_icon).getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.lower_banner_layout).getVisibility());
		// CONTEXT and SUBCONTEXT end the logged view key, as in "view:mobile:info:notes".
		assertTrue(stats().contains("view:mobile:info:notes"));
	}

	@Test
	public void infoShowsTheFestivalTextInTheUsersLocale() {
		Intent button = press(landing(), "Info");
		assertEquals("com.miretra.myevents.Info", button.getComponent().getClassName());
		Info info = open(Info.class, button);
		assertEquals("Info", text(info, R.id.title));
		assertTrue(data(info, R.id.info_description).contains("Ten nights of concerts"));
		// website() clicks the button and reads the URL extra of the intent it starts.
		assertEquals(BASE + "/site/en", website(info));

		// French text; a French website left empty falls back to the default locale's
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, "LOCALE", "FR");
		// The locale is set in shared preferences, and only the FR row loses its website.
		Globals.getDBAdapter().execRawSQL("update festival_locales set url='' where locale='FR'");
		info = open(Info.class, button);
		assertTrue(data(info, R.id.info_description).contains("Dix soirs de concerts"));
		// The French text shows, but the empty FR url falls back to the default locale's address.
		assertEquals(BASE + "/site/en", website(info));

		Globals.getDBAdapter().execRawSQL("update festival_locales set url=''");
		info = open(Info.class, button);
		// With every url empty there is nothing to fall back on, and the button is GONE.
		assertEquals(View.GONE, info.findViewById(R.id.info_website_button).getVisibility());
	}

	@Test
	public void infoAndMoreOpenWithoutTheFestivalsText() {
		TestEnv.boot();
		// Deleting every festival_locales row after boot leaves no festival text. Info still takes
		// its title from BUTTON_TEXT, and More shows an empty title but still lists its two items.
		Globals.getDBAdapter().execRawSQL("delete from festival_locales");
		Info info = open(Info.class, new Intent().putExtra("BUTTON_TEXT", "Info"));
		assertEquals("Info", text(info, R.id.title));
		More more = open(More.class, new Intent());
		assertEquals("", text(more, R.id.fest_title));
		assertEquals(2, more.getListView().getAdapter().getCount());
	}

	@Test
	public void admissionsSellsTicketsOnlineAndByPhone() {
		Admissions admissions = open(Admissions.class, press(landing(), "Tickets"));
		assertEquals("Admission", text(admissions, R.id.title));
		WebView view = admissions.findViewById(R.id.admission_info);
		// Admissions fills its WebView with loadDataWithBaseURL, so the data() helper, which reads
		// loadData, would not see this text.
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Day pass 25"));
		admissions.findViewById(R.id.buy_online_button).performClick();
		Intent buy = shadowOf(admissions).getNextStartedActivity();
		assertEquals("com.miretra.myevents.AppWebView", buy.getComponent().getClassName());
		assertEquals("Buy online", buy.getStringExtra("TITLE"));
		assertEquals("LINK", buy.getStringExtra("TYPE"));
		// Buy online opens AppWebView as a link to the ticket page.
		assertEquals(BASE + "/tickets/en", buy.getStringExtra("URL"));
		admissions.findViewById(R.id.call_button).performClick();
		Intent call = shadowOf(admissions).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The phone number is passed to the dialer as a tel: URI, space included.
		assertEquals("tel:+1 555 0100", call.getDataString());
		TestEnv.settle();
		// The stat is read after settle(), the same order the banner tap test keeps.
		assertTrue(stats().contains("view:mobile:tickets:call"));
		// a restart requeries the cursors that the screen manages, which a closed one fails
		for (Cursor c : shadowOf(admissions).getManagedCursors()) { assertFalse(c.isClosed()); }

		// no ticket url or phone number: both buttons hidden
		Globals.getDBAdapter().execRawSQL("update festival_locales set ticketUrl='', ticketPhoneNumber=''");
		admissions = open(Admissions.class, new Intent());
		// With no ticket URL the buy button is INVISIBLE, so it keeps its space, while the call
		// button is GONE.
		assertEquals(View.INVISIBLE, admissions.findViewById(R.id.buy_online_button).getVisibility());
		assertEquals(View.GONE, admissions.findViewById(R.id.call_button).getVisibility());
	}

	@Test
	public void moreListsTheInformationItemsAndOpensThem() {
		Landing landing = landing();
		// The More option starts the screen whose intent is opened next.
		landing.findViewById(R.id.option_more_layout).performClick();
		More more = open(More.class, shadowOf(landing).getNextStartedActivity());
		assertEquals("More", text(more, R.id.title));
		assertEquals("Winter Lights Festival", text(more, R.id.fest_title));
		assertEquals("Music, light and food by the river", text(more, R.id.fest_desc));
		ListView list = more.getListView();
		// the unpublished item is left out
		assertEquals(2, list.getAdapter().getCount());
		// The adapter builds row 1 afresh, and its cell1 holds the second published item's title.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Volunteer with us", ((TextView) row.findViewById(R.id.cell1)).getText().toString());

		shadowOf(list).performItemClick(1);
		Intent link = shadowOf(more).getNextStartedActivity();
		assertEquals("LINK", link.getStringExtra("TYPE"));
		// Item 1 has a URL, so it opens as a link.
		assertEquals(BASE + "/site/en/volunteer", link.getStringExtra("URL"));
		shadowOf(list).performItemClick(0);
		Intent page = shadowOf(more).getNextStartedActivity();
		// Item 0 opens as a page whose SUBCONTEXT is the string "1", read with getStringExtra.
		assertEquals("1", page.getStringExtra("SUBCONTEXT"));
		more.findViewById(R.id.lower_banner_image).performClick();
		Intent logo = shadowOf(more).getNextStartedActivity();
		// The lower banner image on More starts an ACTION_VIEW intent for a fixed address.
		assertEquals(Intent.ACTION_VIEW, logo.getAction());
		assertEquals("http://www.eventmaker.example/mobile-app/myeventapps", logo.getDataString());

		AppWebView web = open(AppWebView.class, page);
		WebView view = web.findViewById(R.id.web_view);
		assertEquals("Accessibility", text(web, R.id.title));
		assertTrue(shadowOf(view).getLastLoadData().data.contains("All sites are step-free"));
		// A page from More is drawn on a white background.
		assertEquals(Color.WHITE, shadowOf(view).getBackgroundColor());
	}

	@Test
	public void bannersRotateByTheirDurationAndWrap() throws InterruptedException {
		landing();
		// Landing's rotation is stopped so the banner state set below is what the next screen
		// starts from.
		hideScreens();
		ArrayList<Banner> banners = Globals.getBanners();
		assertEquals(2, banners.size());
		assertEquals(4, banners.get(0).getDuration());
		// a banner without a duration shows for 5 seconds; 1 keeps this test short
		assertEquals(5, banners.get(1).getDuration());
		banners.get(1).setDuration(1);
		// The test starts at index 0 with no stats, so every show key comes from this screen.
		Globals.setCurrentBanner(0);
		Globals.getDBAdapter().execRawSQL("delete from stats");

		// An empty TITLE and type PAGE open AppWebView with HTML, and its banner rotation starts
		// at once.
		open(AppWebView.class, new Intent().putExtra("TITLE", "").putExtra("TYPE", "PAGE").putExtra("HTML", "x"));
		// The rotation first moves to index 1 (key "banner:2") for 1 s, then wraps to index 0 (key
		// "banner:1") for 4 s. At 2.5 s exactly two shows are logged, and the next change would
		// only come at 5 s.
		Thread.sleep(2500);
		TestEnv.settle();
		// the second banner at once, for its second, then back to the first for its four
		assertEquals("show:mobile:banner:2,show:mobile:banner:1", stats("show:%"));
		assertEquals(0, Globals.getCurrentBanner());
	}

	@Test
	public void aBannerTapOpensItsActionOnly() {
		Landing landing = landing();
		hideScreens();
		BannerImageView banner = (BannerImageView) ((FrameLayout) landing.findViewById(R.id.lower_banner_layout)).getChildAt(0);
		Globals.setCurrentBanner(1);
		banner.performClick();
		// Banner index 1 has no action, so a tap starts nothing.
		assertNull(shadowOf(landing).getNextStartedActivity());

		Globals.setCurrentBanner(0);
		banner.performClick();
		Intent web = shadowOf(landing).getNextStartedActivity();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		assertEquals(BASE + "/site/en/lantern-bar", web.getStringExtra("URL"));
		assertEquals("LINK", web.getStringExtra("TYPE"));
		TestEnv.settle();
		// Only the second tap logs a banner view.
		assertEquals("view:mobile:banner:1", stats("view:mobile:banner:%"));
	}

	@Test
	public void aBannerFillsItsOwnBoundsAndStopsWhenTakenOffItsWindow() {
		ViewGroup holder = landing().findViewById(R.id.lower_banner_layout);
		BannerImageView banner = (BannerImageView) holder.getChildAt(0);
		// placed below and right of its parent's corner
		banner.layout(10, 20, 110, 40);
		final Rect drawn = new Rect();
		// The canvas only records the destination of this drawBitmap overload; other draw calls
		// are not seen.
		banner.onDraw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.set(dst);
			}
		});
		assertEquals(new Rect(0, 0, 100, 20), drawn);

		AsyncTask<?, ?, ?> flipper = ReflectionHelpers.getField(banner, "flipper");
		assertFalse(flipper.isCancelled());
		holder.removeView(banner);
		// Taking the view off its parent detaches it from the window, and that cancels the flipper
		// task.
		assertTrue(flipper.isCancelled());
	}

	/** Stops the screens still shown, and with them their banner rotation. */
	@After
	public void hideScreens() {
		for (ActivityController<?> screen : shown) {
			// Pause comes before stop, the order a screen goes through as it leaves.
			screen.pause().stop();
		}
		// Clearing the list stops a later call from stopping the same screens twice.
		shown.clear();
	}

	/** Opens a screen in place of the one shown, as a user would, and waits for its queries. */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Stopping what is shown first keeps at most one screen opened here running at a time.
		hideScreens();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		shown.add(controller);
		TestEnv.settle();
		return controller.get();
	}

	/** Boots the app and shows Landing, which loads its buttons and the banners. */
	private Landing landing() {
		TestEnv.boot();
		// The boot runs first, and Landing is then opened and kept in shown like any other screen.
		return open(Landing.class, new Intent());
	}

	/** Taps the Landing icon with this label and returns the intent it starts. */
	private static Intent press(Landing landing, String label) {
		// features_layout holds rows of icons. Each icon is a group whose child 1 is its label
		// TextView.
		ViewGroup rows = landing.findViewById(R.id.features_layout);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int b = 0; b < row.getChildCount(); b++) {
				ViewGroup button = (ViewGroup) row.getChildAt(b);
				if (label.equals(((TextView) button.getChildAt(1)).getText().toString())) {
					button.performClick();
					return shadowOf(landing).getNextStartedActivity();
				}
			}
		}
		// An AssertionError naming the label fails the test if no icon has it.
		throw new AssertionError("no icon " + label);
	}

	private static String website(Info info) {
		info.findViewById(R.id.info_website_button).performClick();
		return shadowOf(info).getNextStartedActivity().getStringExtra("URL");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String data(Activity activity, int id) {
		// Only reads loadData calls, and only from the WebView with this id.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadData().data;
	}

	private static String stats() {
		return stats("%");
	}

	private static String stats(String like) {
		// group_concat over a subquery ordered by _id gives the keys in insertion order. The like
		// pattern is bound as an argument, so "%" matches every key.
		Cursor c = Globals.getDBAdapter().getByRawQuery("select group_concat(STAT_KEY) from (select STAT_KEY from stats where STAT_KEY like ? order by _id)", new String[] {like});
		c.moveToFirst();
		// When no key matches, group_concat gives SQL NULL and String.valueOf turns it into
		// "null", not an empty string.
		return String.valueOf(c.getString(0));
	}
}
