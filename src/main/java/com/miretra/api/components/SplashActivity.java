/*
 * Runs the app's startup sequence and then shows a splash screen or forwards to another activity.
 * onCreate reads two config resources, stores a device string and the app version in shared
 * preferences, and starts a database init whose result comes back through doAsyncUpdateCallback. A
 * successful init starts a sync of the festival API list. Once that sync reports back, three
 * queries start, and their results come back through doAsyncCRUDCallback. The features result
 * starts a festival-info query, which fills Globals, starts three content syncs and builds the
 * screen, while the client-info result may prompt for an app update. State is shared through
 * Globals, shared preferences and mParams, which init(Bundle) sets and which the festival-info
 * handling and the continue button later read.
 */
package com.miretra.api.components;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.Theme;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdate.ASYNC_ACTION;
import com.miretra.async.AsyncUpdate.ASYNC_RETURN_CODE;
import com.miretra.async.AsyncUpdateCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends MireTraActivity implements AsyncUpdateCallback,AsyncCRUDCallback {
    /**
     * Static so the nested click handlers, background threads and callbacks all reach the same
     * context that onCreate fetches from Globals.
     */
    private static Context appContext;
    /**
     * Stays null unless init(Bundle) runs, and every read of it checks for null or goes through
     * FQUtils.getBundleValue.
     */
    private Bundle mParams = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = Globals.getAppContext();

        //Read Config
        Globals.readConfig(appContext, R.xml.db_config);
        // Both configs are read before the DB init below, so values such as the API_GLOBALS lists
        // are in Globals by the time the callbacks look them up.
        Globals.readConfig(appContext, R.xml.api_config);

        // The result arrives in doAsyncUpdateCallback with action DB_INIT, which starts the rest
        // of the chain.
        AsyncUpdate dbInit = new AsyncUpdate(this, this, ASYNC_ACTION.DB_INIT, null);
        dbInit.run();

	    //Get Device Info
    	String deviceInfo = "android_" + android.os.Build.VERSION.RELEASE + "(API" + android.os.Build.VERSION.SDK_INT + ")";
    	// For example, release "4.4" at SDK level 19 is stored as "android_4.4(API19)".
    	FQUtils.setSharedPreference(appContext, "deviceId", deviceInfo);

        //Get App Version
        PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 
					                                   PackageManager.GET_META_DATA);
			// Stored here so the GET_CLIENT_INFO handling can compare it with the version
			// published in the database.
			FQUtils.setSharedPreference(appContext, "APP_VERSION", pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A null version makes the later update check skip its comparison.
			FQUtils.setSharedPreference(appContext, "APP_VERSION", null);
		}

		
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
        FQUtils.logEvent(Log.WARN, "LandingActivity", "onStart", "Enter");
        FQUtils.updateLocale(null);

    }

    @Override
    public void onBackPressed() {
    	// The database adapter is closed before finishing, since leaving the splash this way ends
    	// the startup chain.
    	Globals.getDBAdapter().close();
    	finish();
    }

    @Override
    public void doAsyncUpdateCallback(ASYNC_ACTION action, ASYNC_RETURN_CODE returnCode, ContentValues cv) {
    	FQUtils.logEvent(Log.DEBUG, "SplashActivity", "doAsyncUpdateCallback", "action: " + action);

		switch(action) {
		case DB_INIT: 			
			// Only a successful init moves on to a sync; any other code raises the fatal sync
			// alert and the chain stops there.
			if (returnCode == ASYNC_RETURN_CODE.ASYNC_OK) {
		    	ContentValues cvDB = new ContentValues();
				cvDB.put("PROGRESS_MSG", getString(R.string.app_init_msg));
				// This API_LIST value is checked again when the DB_SYNC callback arrives, to tell
				// the festival sync apart.
				cvDB.put("API_LIST", Globals.getGlobalString("API_GLOBALS", "SYNC_FESTIVAL"));
		    	AsyncUpdate dbSync = new AsyncUpdate(this, this, ASYNC_ACTION.DB_SYNC, cvDB);
		    	dbSync.run();
			}
			else {
				FQUtils.alertUser(this, 
						          getString(R.string.sync_issue_title), 
						          getString(R.string.sync_fatal_msg),
						          true);
			}
			break;
		case DB_SYNC: 
			// Once the first full load has completed, a failed sync is only a warning, because
			// data from an earlier run is still in the database; before that it is fatal.
			boolean initComplete = FQUtils.getSharedPreference(appContext, 
					                                           "APP_INITIAL_LOAD_COMPLETE",
					                                           false);
			if (returnCode == ASYNC_RETURN_CODE.ASYNC_NETWORK) {
				
				if (initComplete) {
					FQUtils.alertUser(this, 
									  getString(R.string.network_issue_title), 
							          getString(R.string.network_warning_msg),
							          false);
				}
				else {
					FQUtils.alertUser(this, 
					                  getString(R.string.network_issue_title), 
					                  getString(R.string.network_fatal_msg),
					                  true);					
				}
			}
			else if (returnCode == ASYNC_RETURN_CODE.ASYNC_FAIL) {
				if (initComplete) {
					FQUtils.alertUser(this, 
						              getString(R.string.sync_issue_title), 
						              getString(R.string.sync_warning_msg),
						              false);
				}
				else {
					FQUtils.alertUser(this, 
						              getString(R.string.sync_issue_title), 
						              getString(R.string.sync_fatal_msg),
						              true);
				}
			}
			
			// This check is not in an else branch, so the three queries still run after a network
			// or fail warning, as long as the callback carries the festival API list.
			if (Globals.getGlobalString("API_GLOBALS", "SYNC_FESTIVAL").equals(cv.getAsString("API_LIST"))) {
				ContentValues cvDB = new ContentValues();
				cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
				
				// All three queries share the same ContentValues with the app id, and the features
				// handler passes it on to the festival-info query so that query uses the same id.
				AsyncCRUD getFestival = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_FEATURES, cvDB);
				getFestival.run();
				AsyncCRUD getClient = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_CLIENT_INFO, cvDB);
				getClient.run();
				AsyncCRUD getSocial = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_SOCIAL_INFO, cvDB);
				getSocial.run();
			}
			break;
	    default:
	    	break;
		}
    }

    public boolean configure(int res_id) {
    	return true;
    }
    
    public void init() {
    	
    }

    public void init(Bundle params) {
    	mParams = params;
    }

    @Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
    	FQUtils.logEvent(Log.DEBUG, "SplashActivity", "doAsyncCRUDCallback", "queryId: " + queryId);
    	
		// A null cursor is ignored for every query id, so no follow-up query or screen is started
		// in that case.
		if (qryResult != null) {
			switch (queryId) {
			case GET_FESTIVAL_FEATURES:
				if (qryResult.moveToFirst()) {
					do {
						// Each feature row sets its FEATURE_ID key to "1"; the splash layout later
						// only tests these keys for non-null.
						Globals.setGlobalString("APP_FEATURES", 
								                qryResult.getString(qryResult.getColumnIndex("FEATURE_ID")),
								                "1");
					} while (qryResult.moveToNext());
				}

				if (!qryResult.isClosed()) {
					qryResult.close();
				}
				
				// Festival info is queried only after the features are in Globals, because the
				// splash layout choice depends on them.
				AsyncCRUD getFestival = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_INFO, cv);
				getFestival.run();
				break;
			case GET_FESTIVAL_SOCIAL_INFO:
				if (qryResult.moveToFirst()) {
					do {
						String locale = qryResult.getString(qryResult.getColumnIndex("LOCALE"));
						String facebookMsg = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_MSG"));
						String facebookUrl = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_URL"));
						String twitterMsg = qryResult.getString(qryResult.getColumnIndex("TWITTER_MSG"));
						
						// Keys get the locale as a prefix, so a row with locale "EN" stores
						// "ENFACEBOOK_MSG", "ENFACEBOOK_URL" and "ENTWITTER_MSG".
						Globals.setGlobalString("APP_GLOBALS", locale+"FACEBOOK_MSG", facebookMsg);
						Globals.setGlobalString("APP_GLOBALS", locale+"FACEBOOK_URL", facebookUrl);
						Globals.setGlobalString("APP_GLOBALS", locale+"TWITTER_MSG", twitterMsg);
					} while(qryResult.moveToNext());
				}
				
				if (!qryResult.isClosed()) {
					qryResult.close();
				}
				break;
			case GET_FESTIVAL_INFO:
				if (qryResult.getCount() > 0) {
					// check if this is a txt2sponsor app
					Bundle notifBundle = null;
					FQUtils.logEvent(Log.INFO, "SplashActivity", "doAsyncCRUDCallback", "Checking mParams for NOTIF_BUNDLE");

					// The notification bundle is changed in place here and later forwarded whole
					// to the sponsor activity.
					if ((mParams != null) && (mParams.containsKey("NOTIF_BUNDLE"))) {
						notifBundle = mParams.getBundle("NOTIF_BUNDLE");
						FQUtils.logEvent(Log.INFO, "SplashActivity", "doAsyncCRUDCallback", "Got NOTIF_BUNDLE bundle");

						if (notifBundle.containsKey("kw")) {
							// keyword comes from outside, so it is escaped as an SQL literal
							String qry = " select id, description from SPONSORS_LOCALES " +
							             " where title=" + DatabaseUtils.sqlEscapeString(String.valueOf(notifBundle.getString("kw"))) + 
							             " and locale='EN'";
							
							// Only the first row is read, and sponsorId is set only when exactly
							// one sponsor matches the keyword, so zero or duplicate matches leave
							// the splash path in place.
							Cursor qryCursor = Globals.getDBAdapter().getByRawQuery(qry, null);
							if(qryCursor.moveToFirst()) {
								if (qryCursor.getCount() == 1) {
									notifBundle.putInt("sponsorId", qryCursor.getInt(0));
									notifBundle.putString("sponsorDesc", qryCursor.getString(1));
								}
							}
							qryCursor.close();
							// sponsorKw is set whenever "kw" is present, even when no sponsor
							// matched.
							notifBundle.putString("sponsorKw", notifBundle.getString("kw"));
						}
					}
					
		        	// The same ContentValues goes to all three syncs, with API_LIST replaced
		        	// before each run. PROGRESS_MSG is put only on the first load and stays in
		        	// place for all three.
		        	ContentValues cvDB = new ContentValues();

		        	if (!FQUtils.getSharedPreference(appContext, "APP_INITIAL_LOAD_COMPLETE", false)) {
			    		cvDB.put("PROGRESS_MSG", getString(R.string.app_init_load_msg));
			    		// Setting the flag here makes later sync failures in doAsyncUpdateCallback
			    		// warnings instead of fatal alerts.
			    		FQUtils.setSharedPreference(appContext, "APP_INITIAL_LOAD_COMPLETE", true);
			    	    FQUtils.writeToStats("launch", "mobile", "init");
			    	}
			    	
			    	FQUtils.logEvent(Log.INFO, "SplashActivity", "doAsyncCRUDCallback", "SYNC_CONTENT_LIST_1");
		        	cvDB.put("API_LIST", Globals.getGlobalString("API_GLOBALS", "SYNC_CONTENT_LIST_1"));            
		            (new AsyncUpdate(this, null, ASYNC_ACTION.DB_SYNC, cvDB)).run();

			    	FQUtils.logEvent(Log.INFO, "SplashActivity", "doAsyncCRUDCallback", "SYNC_CONTENT_LIST_2");
	            	cvDB.put("API_LIST", Globals.getGlobalString("API_GLOBALS", "SYNC_CONTENT_LIST_2"));            
		            (new AsyncUpdate(this, null, ASYNC_ACTION.DB_SYNC, cvDB)).run();

			    	FQUtils.logEvent(Log.INFO, "SplashActivity", "doAsyncCRUDCallback", "SYNC_CONTENT_LIST_3");
	            	cvDB.put("API_LIST", Globals.getGlobalString("API_GLOBALS", "SYNC_CONTENT_LIST_3"));            
		            (new AsyncUpdate(this, null, ASYNC_ACTION.DB_SYNC, cvDB)).run();

		            // The count check does not move the cursor, so it is positioned here, and only
		            // the first festival row is used.
		            qryResult.moveToFirst();
		            // Name, Description, Theme, Directions, Site map, Splash and Icon
					String festName = qryResult.getString(qryResult.getColumnIndex("FEST_NAME"));
					String festDesc = qryResult.getString(qryResult.getColumnIndex("FEST_DESC"));
					String festTheme = qryResult.getString(qryResult.getColumnIndex("FEST_THEME"));
					String festDirections = qryResult.getString(qryResult.getColumnIndex("FEST_DIRECTIONS"));
					String festSiteMap = qryResult.getString(qryResult.getColumnIndex("FEST_SITE_MAP"));
					String splashUrl = qryResult.getString(qryResult.getColumnIndex("FEST_SPLASH_URL"));
					String iconUrl = qryResult.getString(qryResult.getColumnIndex("FEST_ICON_URL"));

					if (!FQUtils.isStringEmpty(festName)) {
						// APP_TITLE keeps its earlier value when the name is empty, while
						// FEST_NAME and THEME below are stored even when null.
						Globals.setGlobalString("APP_GLOBALS", "APP_TITLE", festName);
					}
					Globals.setGlobalString("APP_GLOBALS", "FEST_NAME", festName);
					Globals.setGlobalString("APP_GLOBALS", "THEME", festTheme);
					if (!FQUtils.isStringEmpty(festDirections)) {
						// Directions are recorded only as a "true" flag; the directions text
						// itself is not stored here.
						Globals.setGlobalString("APP_GLOBALS", "APP_DIRECTIONS", "true");
					}
					
					String festFacebookId = qryResult.getString(qryResult.getColumnIndex("FEST_FACEBOOK_ID"));
					String festFacebookSecret = qryResult.getString(qryResult.getColumnIndex("FEST_FACEBOOK_SECRET"));
					String festTwitterId = qryResult.getString(qryResult.getColumnIndex("FEST_TWITTER_ID"));
					String festTwitterSecret = qryResult.getString(qryResult.getColumnIndex("FEST_TWITTER_SECRET"));

					if (!FQUtils.isStringEmpty(festFacebookId)) {
						// Each key and secret overrides the global only when the database value is
						// non-empty, so config values remain the fallback.
						Globals.setGlobalString("APP_GLOBALS", "FACEBOOK_APP_ID", festFacebookId);
					}
					if (!FQUtils.isStringEmpty(festFacebookSecret)) {
						Globals.setGlobalString("APP_GLOBALS", "FACEBOOK_APP_SECRET", festFacebookSecret);
					}
					if (!FQUtils.isStringEmpty(festTwitterId)) {
						Globals.setGlobalString("APP_GLOBALS", "TWITTER_KEY", festTwitterId);
					}
					if (!FQUtils.isStringEmpty(festTwitterSecret)) {
						Globals.setGlobalString("APP_GLOBALS", "TWITTER_SECRET", festTwitterSecret);
					}

					// Built after the overrides above, so the Facebook object uses the database
					// app id when present and the configured one otherwise.
					Globals.setFacebook(new Facebook(Globals.getGlobalString("APP_GLOBALS", "FACEBOOK_APP_ID")));
					SessionStore.restore(Globals.getFacebook(), appContext);
					
					// A matched sponsor skips the splash screen entirely, and the RSS and icon
					// globals set at the end of the splash path are not stored.
					if ((notifBundle != null) && notifBundle.containsKey("sponsorId")) {
						Intent i = new Intent();
						i.setClassName(getPackageName(),
				                       Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Txt2Sponsor");

						i.putExtra("NOTIF_BUNDLE", notifBundle);
						startActivity(i);
						finish();
					}
					else {
						// show splash screen - with app icon and logo
			            setContentView(R.layout.splashscreen);
			            
			    		// imgUrl stays "" if no branch assigns it, and height and width keep the
			    		// value 0 through the code below.
			    		String imgUrl = "";
			    		int height = 0;
						int width = 0;

						final ImageView splashBackground = (ImageView) findViewById(R.id.splash_background); 
						final TextView festTitle = (TextView) findViewById(R.id.fest_title);
						final TextView festDescription = (TextView) findViewById(R.id.fest_description);
						final ImageView splashBanner = (ImageView) findViewById(R.id.splash_banner);
						final ImageView festIcon = (ImageView) findViewById(R.id.fest_logo);
						
						LinearLayout headerLayout = (LinearLayout)findViewById(R.id.header_layout);

						if (!FQUtils.isStringEmpty(splashUrl)) {
							try {
								// The splash and icon columns hold JSON with a "url" field that
								// replaces the raw value; if parsing fails, the raw string is
								// kept.
								JSONObject jsonObj = new JSONObject(splashUrl);
								splashUrl = jsonObj.getString("url");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						if (!FQUtils.isStringEmpty(iconUrl)) {
							try {
								JSONObject jsonObj = new JSONObject(iconUrl);
								iconUrl = jsonObj.getString("url");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						// check APP_FEATURE type and set URLs accordingly
						if ((Globals.getGlobalString("APP_FEATURES", "custom-landing-image-w-banner")) != null) {
							// Banner layout: the header is hidden and the splash image is
							// preferred, falling back to the icon URL when the splash URL is
							// empty.
							headerLayout.setVisibility(View.INVISIBLE);
							
							imgUrl = iconUrl;
							if (!FQUtils.isStringEmpty(splashUrl)) {
								imgUrl = splashUrl;
							} 
							final String logoUrl = imgUrl;
							// The bitmap is fetched off the UI thread and applied through
							// festIcon.post, since views may only be touched on the UI thread; a
							// null bitmap shows the app icon instead.
							new Thread(new Runnable() {
								public void run() {
									final Bitmap bitmap = ImageHelper.getThumbnailBitmap(logoUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
									if (bitmap != null) {
										festIcon.post(new Runnable() {
											public void run() {
												splashBackground.setImageBitmap(bitmap);
												splashBackground.setVisibility(View.VISIBLE);
												splashBackground.invalidate();
											}
										});
									}
									else {
										festIcon.post(new Runnable() {
											public void run() {
												splashBackground.setImageDrawable(Globals.getAppIcon());
												splashBackground.setVisibility(View.VISIBLE);
												splashBackground.invalidate();
											}
										});
									}
								}
							}).start();
						}
						else if ((Globals.getGlobalString("APP_FEATURES", "custom-landing-image-w-fullscreen")) != null) {
							headerLayout.setVisibility(View.INVISIBLE);
							// Fullscreen layout: same image choice as the banner case, with the
							// banner hidden as well as the header.
							splashBanner.setVisibility(View.INVISIBLE);
							
							imgUrl = iconUrl;
							if (!FQUtils.isStringEmpty(splashUrl)) {
								imgUrl = splashUrl;
							} 
							final String logoUrl = imgUrl;
							new Thread(new Runnable() {
								public void run() {
									final Bitmap bitmap = ImageHelper.getThumbnailBitmap(logoUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
									if (bitmap != null) {
										festIcon.post(new Runnable() {
											public void run() {
												splashBackground.setImageBitmap(bitmap);
												splashBackground.setVisibility(View.VISIBLE);
												splashBackground.invalidate();
											}
										});
									}
									else {
										festIcon.post(new Runnable() {
											public void run() {
												splashBackground.setImageDrawable(Globals.getAppIcon());
												splashBackground.setVisibility(View.VISIBLE);
												splashBackground.invalidate();
											}
										});
									}
								}
							}).start();
						}
						else {
							Theme theme;
							// Default layout: colours come from the THEME global, or from the
							// "black" theme when no theme was stored.
							String appTheme = Globals.getGlobalString("APP_GLOBALS", "THEME");
							if (appTheme != null) {
								theme = Globals.getAppTheme(appTheme);
							}
							else {
								theme = Globals.getAppTheme("black");
							}
							// get the root view and set the background on it
							View root = festTitle.getRootView();
		
							// An empty name or description removes its view with GONE so it takes
							// no space.
							if (!FQUtils.isStringEmpty(festName)) {
								festTitle.setText(festName);
								festTitle.setTextColor(theme.getIconFontColor());
							}
							else {
								festTitle.setVisibility(View.GONE);
							}
		
							if (!FQUtils.isStringEmpty(festDesc)) {
								festDescription.setText(festDesc);
								festDescription.setTextColor(theme.getIconFontColor());
							}
							else {
								festDescription.setVisibility(View.GONE);
							}
		
							root.setBackgroundColor(theme.getBackground());
		
							// Only the icon URL is used in this layout; when it is empty, imgUrl
							// stays "".
							if ((iconUrl != null) && (iconUrl.length() > 0)) {
								imgUrl = iconUrl;
							}
							festIcon.setMaxHeight(FQUtils.convertDipToPx(height));
							festIcon.setMaxWidth(FQUtils.convertDipToPx(width));
							final String logoUrl = imgUrl;
							new Thread(new Runnable() {
								public void run() {
									final Bitmap bitmap = ImageHelper.getThumbnailBitmap(logoUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
									// Unlike the other two layouts, the bitmap is set even when
									// null, with no app-icon fallback.
									festIcon.post(new Runnable() {
										public void run() {
											festIcon.setImageBitmap(bitmap);
											festIcon.invalidate();
										}
									});
								}
							}).start();
		
						}
						// store map image Url
						if (!FQUtils.isStringEmpty(festSiteMap)) {
							try {
								// The site map global is set only when the JSON parses; otherwise
								// nothing is stored for it.
								JSONObject jsonObj = new JSONObject(festSiteMap);
								String siteMapUrl = jsonObj.getString("url");
								Globals.setGlobalString("APP_GLOBALS", "FEST_SITE_MAP", siteMapUrl);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						ImageView continueButton = (ImageView) findViewById(R.id.fest_continue);
						continueButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The next activity can be named in mParams; otherwise ".Landing"
								// is used, and in both cases it is appended to the PACKAGE_NAME
								// global.
								String continueActivity = FQUtils.getBundleValue(mParams, "SPLASH_CONTINUE_ACTIVITY");
								if (FQUtils.isStringEmpty(continueActivity)) {
									continueActivity = ".Landing";
								}
								Intent i = new Intent();
								i.setClassName(getPackageName(),
											   Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + continueActivity);
								startActivity(i);
								finish();
							}
						});
						
						// Read from the same first row even though the cursor was positioned
						// earlier.
						String rssFeed = qryResult.getString(qryResult.getColumnIndex("RSS_FEED_URL"));
						Globals.setGlobalString("APP_GLOBALS", "RSS_FEED_URL", rssFeed);
						Globals.setGlobalString("APP_GLOBALS", "ICON_URL", iconUrl);
					}
				}
				else {
					// An empty festival-info result is treated like a failed first sync and raises
					// the fatal alert.
					FQUtils.alertUser(this, 
							          getString(R.string.sync_issue_title), 
							          getString(R.string.sync_fatal_msg),
							          true);
				}
				// The cursor is closed in both outcomes; the sponsor lookup cursor above was
				// closed on its own.
				if (!qryResult.isClosed()) {
					qryResult.close();
				}
				break;
			case GET_CLIENT_INFO:
				if (qryResult.moveToFirst()) {
					// Only the first client row is used; its VERSION is the published version to
					// compare against.
					String dbVersion = qryResult.getString(qryResult.getColumnIndex("VERSION"));
					String appVersion = FQUtils.getSharedPreference(appContext, "APP_VERSION", null);

					FQUtils.logEvent(Log.INFO, "SplashActivity", "doUpdate", "dbVersion: " + dbVersion);
					FQUtils.logEvent(Log.INFO, "SplashActivity", "doUpdate", "appVersion: " + appVersion);

					// compare version i.e. APP_VERSION < DB_VERSION
	        		if ((appVersion != null) && (dbVersion != null)) {
	        			// Splitting on a literal dot; versions with different segment counts, such
	        			// as "1.2" and "1.2.0", are not compared at all.
	        			String[] cmsList = dbVersion.split("\\.");
	        			String[] appList = appVersion.split("\\.");
	        			if ((cmsList.length > 0) && (cmsList.length == appList.length)) {
		        			for (int i = 0; i < cmsList.length; i++) {
		        				// Versions are compared segment by segment, and the first segment
		        				// that differs decides. For example, "1.2.10" against an app at
		        				// "1.2.9" prompts at the third segment, and "1.1.9" against
		        				// "1.2.0" stops at the second without prompting. A segment that is
		        				// not a number, such as "0-beta", ends the check without prompting.
		        				if (!cmsList[i].matches("\\d+") || !appList[i].matches("\\d+")) break;
		        				if (Integer.parseInt(cmsList[i]) > Integer.parseInt(appList[i])) {
									AlertDialog.Builder adb;
									String updMsg = String.valueOf(qryResult.getString(qryResult.getColumnIndex("MESSAGE"))) +
													"\n\n"+
													"Version: " + dbVersion + "\n" +
													"Download: " + qryResult.getString(qryResult.getColumnIndex("URL")) + "\n";
									// Kept separately because the click handler opens this URL
									// after the dialog is shown.
									String appUpdUrl = qryResult.getString(qryResult.getColumnIndex("URL"));
									adb = new AlertDialog.Builder(this);
									adb.setTitle(qryResult.getString(qryResult.getColumnIndex("TITLE")));
									adb.setMessage(updMsg);
									// Download opens the URL in a viewer and finishes the splash;
									// Later just dismisses the dialog, which cannot be cancelled
									// any other way.
									adb.setPositiveButton(getString(R.string.download_now), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent upgradeIntent=new Intent(Intent.ACTION_VIEW);
											upgradeIntent.setData(Uri.parse(appUpdUrl));
											startActivity(upgradeIntent);
											finish();
										}
									});
									adb.setNegativeButton(R.string.download_later, null);
									adb.setCancelable(false);
									adb.show();
									FQUtils.logEvent(Log.WARN, "SplashActivity", "doUpdate", "Alert user of version change");
									// Leaves the segment loop so at most one dialog is shown per
									// check.
									break;
		        				}
		        				else if (Integer.parseInt(cmsList[i]) < Integer.parseInt(appList[i])) {
		        					// app is already newer than the published version
		        					break;
		        				}
		        			}
		        		}
	        		}
		        
		        	FQUtils.logEvent(Log.INFO, "SplashActivity", "doUpdate", "Done checking");
				}

				// Closed whether or not a row was found.
				if (!qryResult.isClosed()) {
					qryResult.close();
				}
				break;
			default:
				break;
			}
		}
	}

}
