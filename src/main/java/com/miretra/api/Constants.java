package com.miretra.api;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * App-wide values: the application context, the date format the queries produce, and the
 * server settings read from api_config.
 */
public class Constants {
	public static Context APP_CONTEXT = null;
	// The text form SQLite's datetime() gives, e.g. 2026-07-03 20:30:00
	public static final SimpleDateFormat QUERY_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static PackageType PACKAGE_TYPE = PackageType.BRONZE;
	public static Intent APP_SERVICE_INTENT = null;
	// API name -> (setting -> value), e.g. FRIEND_INFO -> API_URL
	public static HashMap<String, HashMap<String, String>> DBAPIHashMap = new HashMap<String, HashMap<String, String>>();
	public static String API_URL = "";
	public static String API_VER = "";
	// The title column of a list cursor, which AlphabeticalCursorAdapter indexes by letter
	public static final String TITLE_PREF = "TITLE";
}
