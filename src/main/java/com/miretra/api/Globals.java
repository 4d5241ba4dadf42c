/*
 * initGlobals must run first, because it sets the context that getDBAdapter and getAppCalendar
 * build on and creates the image cache directory. readConfig then fills globalsConfig, dbConfig
 * and Constants.DBAPIHashMap, one XML file per call, with groups of the same name merging across
 * files. The typed getters all go through getGlobalString, so they share its null handling. The
 * lazily made adapter and calendar stay cached in static fields until the next initGlobals clears
 * them. Every field is static, and no method synchronizes.
 */
package com.miretra.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.facebook.android.Facebook;
import com.miretra.database.FQDBAdapter;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Static registry of the app: the globals config (group -> key -> value, values kept as strings),
 * the table definitions of db_config, the features and themes, and the objects the screens share.
 * A missing group or key reads as null, 0 or false.
 */
public class Globals {
	private static Context appContext = null;
	/**
	 * group -> key -> value, e.g. API_GLOBALS -> API_URL; values are parsed only when a typed
	 * getter reads them.
	 */
	private static HashMap<String, HashMap<String, String>> globalsConfig = new HashMap<String, HashMap<String, String>>();
	/**
	 * A LinkedHashMap, so tables and their columns keep the order they had in the XML.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, String>> dbConfig = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	private static HashMap<String, Feature> appFeatures = new HashMap<String, Feature>();
	private static HashMap<String, Theme> appThemes = new HashMap<String, Theme>();
	private static ArrayList<FeatureButton> appButtonList = new ArrayList<FeatureButton>();
	private static ArrayList<Banner> banners = new ArrayList<Banner>();
	/**
	 * An index into banners; nothing here checks it against the list's size.
	 */
	private static int currentBanner = 0;
	private static ArrayList<EventMedia> eventMediaList = new ArrayList<EventMedia>();
	private static Bitmap photoShareBitmap = null;
	private static Intent checkinPostServiceIntent = null;
	private static Intent checkinRefreshServiceIntent = null;
	private static Facebook facebook = null;
	private static String[] facebookPermissions = {"publish_stream", "offline_access"};
	private static Drawable appIcon = null;
	private static File appImageCacheDir = null;
	private static Cursor upgradeCursor = null;
	private static FQDBAdapter dbAdapter = null;
	private static CalendarEvent appCalendar = null;

	/**
	 * Starts the registry afresh for the given context.
	 */
	public static void initGlobals(Context context) {
		appContext = context;
		// Fresh maps rather than clear(), so a map a caller got from an earlier getter keeps its
		// old content and is no longer the registry's.
		globalsConfig = new HashMap<String, HashMap<String, String>>();
		dbConfig = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		// Reset here as well, since readConfig writes each api section into it.
		Constants.DBAPIHashMap = new HashMap<String, HashMap<String, String>>();
		appFeatures = new HashMap<String, Feature>();
		appThemes = new HashMap<String, Theme>();
		appButtonList = new ArrayList<FeatureButton>();
		banners = new ArrayList<Banner>();
		currentBanner = 0;
		eventMediaList = new ArrayList<EventMedia>();
		photoShareBitmap = null;
		facebook = null;
		upgradeCursor = null;
		dbAdapter = null;
		appCalendar = null;
		// The folder lives under the context's cache directory; mkdirs() returns false without
		// throwing when it already exists.
		appImageCacheDir = new File(context.getCacheDir(), "images");
		appImageCacheDir.mkdirs();
	}

	/**
	 * Loads one config file of res/xml: <group name> holds <item name>value</item> globals,
	 * <api name> holds an API's settings for Constants.DBAPIHashMap, and <table name primaryKey>
	 * holds its <column name type/> definitions for the local database.
	 */
	public static void readConfig(Context context, int xmlResId) {
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		// These carry over from tag to tag: each item goes to the group, api or table opened last,
		// and each column to the table opened last.
		HashMap<String, String> settings = null;
		LinkedHashMap<String, String> columns = null;
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Only start tags are acted on, so nesting is never tracked; an item belongs to
				// whichever section came before it in the file.
				if (parser.getEventType() != XmlPullParser.START_TAG) { continue; }
				String tag = parser.getName();
				String name = parser.getAttributeValue(null, "name");
				if (tag.equals("group")) {
					settings = group(name);
				}
				else if (tag.equals("api")) {
					settings = new HashMap<String, String>();
					Constants.DBAPIHashMap.put(name, settings);
				}
				else if (tag.equals("table")) {
					columns = new LinkedHashMap<String, String>();
					dbConfig.put(name, columns);
					// A table also gets a globals group of the same name for its PRIMARY_KEY, e.g.
					// a table named events with primaryKey id gives getGlobalString("events",
					// "PRIMARY_KEY") = "id".
					settings = group(name);
					String primaryKey = parser.getAttributeValue(null, "primaryKey");
					if (primaryKey != null) { settings.put("PRIMARY_KEY", primaryKey); }
				}
				else if (tag.equals("column")) {
					// An item or column before any group, api or table meets a null map and
					// throws; the catch below logs it and stops reading that file, keeping what
					// came before.
					columns.put(name, parser.getAttributeValue(null, "type"));
				}
				else if (tag.equals("item")) {
					// nextText() reads up to the item's end tag; the trim keeps XML indentation
					// out of the value.
					settings.put(name, parser.nextText().trim());
				}
			}
		} catch (Exception e) {
			// Any parse error ends the loop; entries read before it stay loaded.
			Log.e("Globals", "readConfig: " + e.getMessage());
		} finally {
			parser.close();
		}
		// Checked after every file, so the constants follow whatever API_GLOBALS holds once each
		// load is done.
		if (getGlobalString("API_GLOBALS", "API_URL") != null) {
			Constants.API_URL = getGlobalString("API_GLOBALS", "API_URL");
			Constants.API_VER = String.valueOf(getGlobalString("API_GLOBALS", "API_VER"));
		}
	}

	private static HashMap<String, String> group(String name) {
		// Get-or-create: a name seen before returns the same map, so repeated groups merge and
		// later items overwrite earlier keys.
		HashMap<String, String> settings = globalsConfig.get(name);
		if (settings == null) {
			settings = new HashMap<String, String>();
			globalsConfig.put(name, settings);
		}
		return settings;
	}

	public static String getGlobalString(String group, String key) {
		HashMap<String, String> settings = globalsConfig.get(group);
		return settings == null ? null : settings.get(key);
	}

	public static void setGlobalString(String group, String key, String value) {
		group(group).put(key, value);
	}

	public static int getGlobalInt(String group, String key) {
		try {
			// parseInt throws NumberFormatException for null too, so a missing key gives 0, as
			// does text such as "abc".
			return Integer.parseInt(getGlobalString(group, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getGlobalBool(String group, String key) {
		// True only for "true" in any letter case; null or any other text gives false.
		return Boolean.parseBoolean(getGlobalString(group, key));
	}

	public static HashMap<String, HashMap<String, String>> getGlobalsConfig() { return globalsConfig; }

	public static LinkedHashMap<String, LinkedHashMap<String, String>> getDBConfig() { return dbConfig; }

	public static Context getAppContext() { return appContext; }

	public static void setAppFeature(String key, Feature feature) {
		// The key becomes the feature's id, so getAppFeature(key).getId() equals key.
		feature.setId(key);
		appFeatures.put(key, feature);
	}

	public static Feature getAppFeature(String key) { return appFeatures.get(key); }

	public static void setAppTheme(String key, Theme theme) { appThemes.put(key, theme); }

	public static Theme getAppTheme(String key) { return appThemes.get(key); }

	public static ArrayList<FeatureButton> getAppButtonList() { return appButtonList; }

	public static void addAppButtonToList(FeatureButton button) { appButtonList.add(button); }

	/**
	 * The first button that opens the given feature, or null.
	 */
	public static FeatureButton getAppButton(String feature) {
		for (FeatureButton button : appButtonList) {
			// Compared this way round, a button that lacks the property gives false instead of an
			// exception.
			if (feature.equals(button.getButtonProperty(FeatureButton.FEATURE))) { return button; }
		}
		return null;
	}

	public static ArrayList<Banner> getBanners() { return banners; }

	public static int getCurrentBanner() { return currentBanner; }

	public static void setCurrentBanner(int banner) { currentBanner = banner; }

	public static ArrayList<EventMedia> getEventMediaList() { return eventMediaList; }

	public static void setEventMediaList(ArrayList<EventMedia> list) { eventMediaList = list; }

	public static Bitmap getPhotoShareBitmap() { return photoShareBitmap; }

	public static void setPhotoShareBitmap(Bitmap bitmap) { photoShareBitmap = bitmap; }

	public static Intent getCheckinPostServiceIntent() { return checkinPostServiceIntent; }

	public static void setCheckinPostServiceIntent(Intent intent) { checkinPostServiceIntent = intent; }

	public static Intent getCheckinRefreshServiceIntent() { return checkinRefreshServiceIntent; }

	public static void setCheckinRefreshServiceIntent(Intent intent) { checkinRefreshServiceIntent = intent; }

	public static Facebook getFacebook() { return facebook; }

	public static void setFacebook(Facebook fb) { facebook = fb; }

	public static String[] getFacebookPermissions() { return facebookPermissions; }

	public static Drawable getAppIcon() { return appIcon; }

	public static void setAppIcon(Drawable icon) { appIcon = icon; }

	public static File getAppImageCacheDir() { return appImageCacheDir; }

	/**
	 * Favourites kept across a database upgrade; DB_INIT puts them back.
	 */
	public static void setUpgradeCursor(Cursor cursor) { upgradeCursor = cursor; }

	public static Cursor getUpgradeCursor() { return upgradeCursor; }

	/**
	 * The shared adapter, created on first use and not opened here: DB_INIT opens it.
	 */
	public static FQDBAdapter getDBAdapter() {
		// Built with appContext, which stays null until initGlobals has run.
		if (dbAdapter == null) {
			dbAdapter = new FQDBAdapter(appContext);
		}
		return dbAdapter;
	}

	/**
	 * The device calendar, created on first use.
	 */
	public static CalendarEvent getAppCalendar() {
		if (appCalendar == null) {
			appCalendar = new CalendarEvent(appContext);
		}
		return appCalendar;
	}
}
