/*
 * A preference screen that builds its entries at creation: disabled rows with build and device
 * info, a language list drawn from FESTIVAL_LOCALIZATIONS plus a device-default choice, and a list
 * of the app calendar's calendars. While the activity is resumed, it listens for preference
 * changes, applies a newly chosen locale to the application resources, or stores the chosen
 * calendar id. A Handler turns logout result codes into a re-bound Facebook or Twitter click
 * listener and a toast. configure(int) reads an XML resource that sets whether the two social
 * login rows are enabled.
 */
package com.miretra.api.components;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.CalendarEvent;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.GeneralUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity
    extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Built with the app id from APP_GLOBALS. onActivityResult forwards results to it, and
	 * setFacebookButtonListener checks it for a stored session.
	 */
	Facebook facebook = new Facebook(Globals.getGlobalString("APP_GLOBALS", "FACEBOOK_APP_ID"));

    private Class<? extends TwitterAuthActivity> twitterAuthPage;
    
    /**
     * These values are the msg.what codes that logoutHandler dispatches on.
     */
    private final int LOGOUT_SUCCESSFUL_FACEBOOK = 0;
    private final int LOGOUT_SUCCESSFUL_TWITTER = 1;
    private final int LOGOUT_ERROR = 2;
    private final String SETTINGS_LOGIN_FACEBOOK = "Login to Facebook";
    private final String SETTINGS_LOGOUT_FACEBOOK = "Log out of Facebook";
    private final String SETTINGS_LOGIN_TWITTER = "Login to Twitter";
    private final String SETTINGS_LOGOUT_TWITTER = "Log out of Twitter";

    /**
     * The click and logout listener pairs that setFacebookButtonListener and
     * setTwitterButtonListener choose between, based on login state.
     */
    private Preference.OnPreferenceClickListener facebookClick;
    private Preference.OnPreferenceClickListener facebookLogout;
    private Preference.OnPreferenceClickListener twitterClick;
    private Preference.OnPreferenceClickListener twitterLogout;
    private Preference.OnPreferenceClickListener googleClick;
    private Preference.OnPreferenceClickListener googleLogout;
	
    /**
     * Created while the activity is constructed, so it is bound to the main thread. Messages sent
     * from other threads therefore run the preference and toast updates on the UI thread.
     */
    Handler logoutHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case LOGOUT_SUCCESSFUL_FACEBOOK:
    				setFacebookButtonListener();
    				notifyLoggedOut();
    				break;
    			case LOGOUT_SUCCESSFUL_TWITTER:
    				setTwitterButtonListener();
    				notifyLoggedOut();
    				break;
    			case LOGOUT_ERROR:
    				notifyErrorLoggingOut();
    				break;
    		}
    	}
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.default_preferences);
        setContentView(R.layout.settings_layout);

        // called on every create so that it always gets updated
        try
        {
        	String packageName = getBaseContext().getPackageName();
        	PackageInfo pInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        	
        	Preference buildInfo = findPreference("build_info");
        	// Disabled so the row is display-only and cannot be clicked.
        	buildInfo.setEnabled(false);

        	buildInfo.setTitle("Version name: " + pInfo.versionName);
        	buildInfo.setSummary("Version code: " + pInfo.versionCode);

        	Preference deviceInfo = findPreference("device_info");
        	deviceInfo.setEnabled(false);
        	deviceInfo.setTitle(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BOARD);
        	deviceInfo.setSummary("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") " + Build.VERSION.CODENAME + " " + Build.VERSION.INCREMENTAL);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	// If the package lookup fails, the build and device rows keep the titles from the XML.
        	FQUtils.logEvent(Log.INFO, "SettingsActivity", "onCreate", e.getLocalizedMessage());
        }
		
        ImageView miretra = (ImageView) findViewById(R.id.lower_banner_image);
        miretra.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(Globals.getGlobalString("API_GLOBALS", "MIRETRA_MYEVENTS_URL")) );
                    startActivity(browserIntent);
                }
            }
        );

        // MireTra pre-defined list of locales
        ListPreference localePref = (ListPreference) findPreference("locale_app");
        
        // - String arrays for Locale spinners
        ArrayList<CharSequence> localeEntries = new ArrayList<CharSequence>(); 
        ArrayList<CharSequence> localeEntryValues = new ArrayList<CharSequence>(); 
        
        // Default language setting
    	localeEntries.add(getString(R.string.default_language_settings));
    	// "locale_device" is a sentinel value. onSharedPreferenceChanged replaces it with a stored
    	// or device language.
    	localeEntryValues.add("locale_device");
        
        // Get the localization list from the festival localizations table
        String qry = "select localizationId from FESTIVAL_LOCALIZATIONS";
        Cursor c = Globals.getDBAdapter().getByRawQuery(qry, null);
        
        // Entries and values stay index-aligned because each row adds one of each. For example, a
        // row "de" adds the entry "Deutsch" (the language named in itself) and the value "DE".
        if ((c.getCount() > 0) && (c.moveToFirst()))
        {
        	do
        	{
		        Locale locale = new Locale(c.getString(0));
		        localeEntries.add(locale.getDisplayLanguage(locale));
		        localeEntryValues.add(c.getString(0).toUpperCase());
		    } while (c.moveToNext());
        }
        
        // The cursor is closed on both the empty path and the filled path.
        c.close();
        
        CharSequence[] locPrefEntries = localeEntries.toArray(new CharSequence[localeEntries.size()]); 
        CharSequence[] locPrefEntryValues = localeEntryValues.toArray(new CharSequence[localeEntryValues.size()]); 
        localePref.setEntries(locPrefEntries);
        localePref.setEntryValues(locPrefEntryValues);
		
        // dynamic list of Google Calendars
        ListPreference calPref = (ListPreference) findPreference("google_auth");

        ArrayList<CalendarEvent.CalendarListItem> myCalList = Globals.getAppCalendar().getCalendars();
        ArrayList<CharSequence> calEntries = new ArrayList<CharSequence>(); 
        ArrayList<CharSequence> calEntryValues = new ArrayList<CharSequence>(); 

        for (CalendarEvent.CalendarListItem cal : myCalList) {
        	calEntries.add(cal.getCalendarName());
        	// ListPreference values are strings, so the id is stringified here and parsed back
        	// with Integer.parseInt when the preference changes.
        	calEntryValues.add(cal.getCalendarId() + "");
        }
        
        CharSequence[] calPrefEntries = calEntries.toArray(new CharSequence[calEntries.size()]); 
        CharSequence[] calPrefEntryValues = calEntryValues.toArray(new CharSequence[calEntryValues.size()]); 
        calPref.setEntries(calPrefEntries);
        calPref.setEntryValues(calPrefEntryValues);

		FQUtils.writeToStats("view", "mobile", "settings");
    }
    
    private void setFacebookButtonListener() {
    	Preference facebookAuth = findPreference("facebook_auth");
    	// When restore reports no saved session, the row gets facebookClick. Otherwise it gets
    	// facebookLogout.
    	if(!SessionStore.restore(facebook, getBaseContext())) {
    		facebookAuth.setOnPreferenceClickListener(facebookClick);
    	}
    	else {
    		facebookAuth.setOnPreferenceClickListener(facebookLogout);
    	}
    }
    
    private void setTwitterButtonListener() {
    	Preference twitterAuth = findPreference("twitter_auth");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    	// Both the token and the secret must be stored to count as logged in. Either one alone
    	// leaves the login listener in place.
    	if (prefs.contains("twitter_token") && prefs.contains("twitter_secret")) {
    		twitterAuth.setOnPreferenceClickListener(twitterLogout);
    	}
    	else {
    		twitterAuth.setOnPreferenceClickListener(twitterClick);
    	}
    }
    
    private void notifyLoggedOut() {
    	Toast.makeText(this, R.string.logged_out, 1000).show();
    }
    
    private void notifyErrorLoggingOut() {
    	Toast.makeText(this, R.string.error_logging_out, 1000).show();
    }
    
	public void onListItemClick (ListView l, View v, int position, long id)
    {
    	FQUtils.logEvent(Log.WARN, "SettingsActivity", "onListItemClick", "Enter");
    } 
	
    @Override
    protected void onResume()
    {   
    	// The listener is registered here and unregistered in onPause, so change callbacks arrive
    	// only while the screen is in the foreground.
    	super.onResume();

    	// Set up a listener whenever a key changes            
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();

    	// Unregister the listener whenever a key changes            
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
	public void onDestroy()
    {
		MireTraAPI.closeActivity(this);
		super.onDestroy();
		// The "end" stats record is written after super.onDestroy has run.
		FQUtils.writeToStats("end", "mobile", "settings");
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Every result is forwarded to the Facebook object, whatever its request code, so it can
    	// finish an authorization it started. The superclass still gets the result as well.
    	facebook.authorizeCallback(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Walks the XML resource and applies the disableFacebook and disableTwitter tags to the two
	 * auth rows. Returns false if parsing throws.
	 */
	public boolean configure(int resId)
    {
        boolean result = true;
        Resources res = this.getResources();
        String tagName;
        
        try
        {
            XmlResourceParser parser = res.getXml(resId);
            // next() advances before the check, so the initial START_DOCUMENT event is never
            // handled. Only START_TAG events are acted on.
            while ( parser.next() != XmlPullParser.END_DOCUMENT)
            {
                switch(parser.getEventType())
                {
	                case XmlPullParser.START_TAG:
	                	tagName = parser.getName();
                        	
                        if (tagName.equals("disableFacebook"))
                        {
                            // Boolean.parseBoolean yields true only for "true", ignoring case. Any
                            // other tag text gives false.
                            boolean disable = Boolean.parseBoolean(GeneralUtils.processTag(parser));
                            Preference facebookAuth = findPreference("facebook_auth");
                            facebookAuth.setEnabled(disable);
                        }
                        else if (tagName.equals("disableTwitter"))
                        {
                            boolean disable = Boolean.parseBoolean(GeneralUtils.processTag(parser));
                            Preference twitterAuth = findPreference("twitter_auth");
                            twitterAuth.setEnabled(disable);
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
        	// Any exception stops the walk and is logged. Rows already updated before the failure
        	// keep their new state.
        	FQUtils.logEvent(Log.ERROR, "CalendarActivity", "configure", e.getLocalizedMessage());
            result = false;
        }
        
        return result;
    }
	
    // Applies locale and calendar selections when a list preference changes
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        FQUtils.logEvent(Log.WARN, "SettingsActivity", "onSharedPreferenceChanged", "key: " + key);
    	
        // findPreference returns null for keys that are not on this screen. The instanceof test is
        // false for null, so those keys are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            if("locale_app".equals(key)) {

                FQUtils.logEvent(Log.WARN, "SettingsActivity", "onSharedPreferenceChanged", "listPref.getEntry: " + listPref.getEntry());
                FQUtils.logEvent(Log.WARN, "SettingsActivity", "onSharedPreferenceChanged", "listPref.getValue: " + listPref.getValue());

                final Configuration config = Constants.APP_CONTEXT.getResources().getConfiguration();
                String localeStr = listPref.getValue();

                if("locale_device".equals(localeStr)) {
                	// For the device default, the stored value under "locale_device" is used,
                	// falling back to the device language in upper case (for example "EN").
                	// locale_setting is then recorded as "default".
                	localeStr = FQUtils.getSharedPreference(Constants.APP_CONTEXT, localeStr, Locale.getDefault().getLanguage().toUpperCase());
                	FQUtils.setSharedPreference(Constants.APP_CONTEXT, "locale_setting", "default");
                } else {
                	FQUtils.setSharedPreference(Constants.APP_CONTEXT, "locale_setting", localeStr);
                }
                // LOCALE always receives the resolved code, never the "locale_device" sentinel.
                FQUtils.setSharedPreference(Constants.APP_CONTEXT, "LOCALE", localeStr);
                Globals.getAppButtonList().clear();
                FQUtils.writeToStats("view", "mobile", "language");
                // The Locale constructor lowercases the language, so a stored "DE" yields the same
                // locale as "de".
                Locale locale = new Locale(localeStr);
                Locale.setDefault(locale);
                config.locale = locale;

                // The configuration is updated on the application context's resources, so strings
                // looked up afterwards use the new locale.
                Constants.APP_CONTEXT.getResources().updateConfiguration(config,
                        Constants.APP_CONTEXT.getResources().getDisplayMetrics());
            } else if("google_auth".equals(key)) {
                // The value was written from getCalendarId, so it parses back to the same int.
                int calPref = Integer.parseInt(listPref.getValue());
                Globals.getAppCalendar().setSelectedCalendar(calPref);
                // The selection is applied to the app calendar first, then persisted as
                // CALENDAR_PREF.
                FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CALENDAR_PREF", calPref);
            }
        }
    }
}
