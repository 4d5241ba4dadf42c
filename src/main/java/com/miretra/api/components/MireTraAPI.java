/*
 * Performs one-time SDK setup and tracks how many activities are open. initAPI settles which
 * locale to use and stores it in shared preferences. It applies that locale and makes the shared
 * query date format use UTC. It then registers named Feature entries (icon, title, entry class)
 * and colour Themes in Globals. Screens such as InfoActivity look these up by key later, so
 * initAPI has to run before them. openActivity and closeActivity adjust a static counter.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.api.Theme;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

import java.util.Locale;
import java.util.TimeZone;

public class MireTraAPI implements AsyncUpdateCallback {
	/**
	 * Shared static counter across all callers; it is raised by openActivity and lowered by
	 * closeActivity.
	 */
	private static int activityCount = 0;

	/**
	 * Initialize MireTra components and SDK
	 */
	public static void initAPI(Context context) {
		//--One time intializations
		//--Determine device's language code
		String locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT,"locale_device",null);
		// The device language is recorded only once, upper-cased, so later calls keep the first
		// value seen.
		if (locale == null) {
			FQUtils.setSharedPreference(Constants.APP_CONTEXT,"locale_device",Locale.getDefault().getLanguage().toUpperCase());
		}
		//--Determine locale to use
		locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT,"LOCALE", null);
		// With no saved choice the app falls back to the stored device language and records that
		// it came from the device. For example, a device language of "en" yields LOCALE "EN",
		// while an already saved "FR" is kept as it is.
		if (locale == null) {
			locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT,"locale_device",Locale.getDefault().getLanguage().toUpperCase());
			FQUtils.setSharedPreference(Constants.APP_CONTEXT,"locale_app","locale_device");
			FQUtils.setSharedPreference(Constants.APP_CONTEXT,"LOCALE",locale);
		}
		FQUtils.updateLocale(locale);
		// QUERY_DATETIME_FORMAT is shared, so every later format or parse through it uses UTC.
		Constants.QUERY_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		//--Initialize feature types used to define composites
		Feature feature = null;
		// Each key maps to an icon, a title resource and an entry class. Entry classes start with
		// a dot, matching the PACKAGE_NAME + ".AppWebView" form InfoActivity uses to launch a
		// screen.
		feature = new Feature();
		feature.setIconResId(R.drawable.calendar_icon);
		feature.setNameResId(R.string.calendar_title);
		feature.setEntryClass(".Calendar");
		Globals.setAppFeature("calendar",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.admissions);
		feature.setNameResId(R.string.admission_title);
		feature.setEntryClass(".Admissions");
		Globals.setAppFeature("admission",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.map_icon);
		feature.setNameResId(R.string.map_title);
		feature.setEntryClass(".Map");
		Globals.setAppFeature("map",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.info_icon);
		feature.setNameResId(R.string.info_title);
		feature.setEntryClass(".Info");
		Globals.setAppFeature("info",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.news_icon);
		feature.setNameResId(R.string.news_title);
		feature.setEntryClass(".News");
		Globals.setAppFeature("news",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.photo_icon);
		feature.setNameResId(R.string.photo_title);
		feature.setEntryClass(".Motion");
		// Both "souvenir-cam" and "photo-taking-shake" resolve to the same .Motion entry class and
		// differ only in icon and title.
		Globals.setAppFeature("souvenir-cam",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.camera_icon);
		feature.setNameResId(R.string.motion_title);
		feature.setEntryClass(".Motion");
		Globals.setAppFeature("photo-taking-shake",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.news_icon);
		feature.setNameResId(R.string.news_title);
		feature.setEntryClass(".GPSLocation");
		Globals.setAppFeature("gps-tracking",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.news_icon);
		feature.setNameResId(R.string.news_title);
		feature.setEntryClass(".AppWebView");
		// The "link" feature targets the same AppWebView class that InfoActivity starts directly
		// for its website button.
		Globals.setAppFeature("link",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.map_icon);
		feature.setNameResId(R.string.checkin_title);
		feature.setEntryClass(".Checkin");
		Globals.setAppFeature("checkin",feature);
		feature = new Feature();
		feature.setIconResId(R.drawable.map_icon);
		feature.setNameResId(R.string.sponsor_title);
		feature.setEntryClass(".Sponsors");
		Globals.setAppFeature("sponsor",feature);
		//--Initialize formatting themes used to format composites
		Theme theme = null;
		// Themes pair a background colour with a contrasting icon font colour and matching "more"
		// and "settings" icons.
		theme = new Theme();
		theme.setBackground(Color.BLACK);
		theme.setIconFontColor(Color.WHITE);
		theme.setMoreIcon(R.drawable.more_icon_grey);
		theme.setSettingsIcon(R.drawable.settings_icon_grey);
		Globals.setAppTheme("black", theme);
		theme = new Theme();
		theme.setBackground(Color.WHITE);
		theme.setIconFontColor(Color.BLACK);
		theme.setMoreIcon(R.drawable.more_icon_red);
		theme.setSettingsIcon(R.drawable.settings_icon_red);
		Globals.setAppTheme("white", theme);
		theme = new Theme();
		theme.setBackground(Color.WHITE);
		theme.setIconFontColor(Color.BLACK);
		theme.setMoreIcon(R.drawable.more_icon_red);
		theme.setSettingsIcon(R.drawable.settings_icon_red);
		// "grey" is registered with the same values as "white".
		Globals.setAppTheme("grey", theme);
	}

	/**
	 * Inform SDK of opening activity
	 */
	public static void openActivity(Context context) {
		activityCount++;
	}

	/**
	 * Inform SDK of closing activity
	 */
	public static void closeActivity(Context context) {
		// The guard keeps an unmatched close from pushing the count below zero.
		if (activityCount > 0) {
			activityCount--;
		}
	}

	/* (non-Javadoc)
	 * @see com.miretra.async.AsyncUpdateCallback#doAsyncUpdateCallback(com.miretra.async.AsyncUpdate.ASYNC_ACTION, com.miretra.async.AsyncUpdate.ASYNC_RETURN_CODE, android.content.ContentValues)
	 */
	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE returnCode, ContentValues returnValues) {}
}
