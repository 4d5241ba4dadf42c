/*
 * Static helpers used across the app: debug-only logging, typed wrappers over the default
 * SharedPreferences, show/hide animation for views, string joining and URL escaping, SQL fragments
 * for localized lookups, and file download and storage. The locale helpers work as a set.
 * makeLocaleQueryFrom aliases one table twice as l1 and l2. makeLocaleQueryWhere pins l1 to the
 * user's stored LOCALE and l2 to the default locale. makeLocaleQuerySelect takes l1's value unless
 * it is null or empty. Preference readers and writers fall back to the application context from
 * Globals when given a null context. When writeUrlToFile gets no file name, it derives the same
 * local name from a cleaned URL that readFileFromMem derives, so one can read what the other
 * wrote.
 */
package com.miretra.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.miretra.async.AsyncCRUD;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FQUtils {
	
	/**
	 * Builds "(activity::functionName) message" and writes it under the LOG_TAG global only when
	 * the DEBUG_MODE global is true. A null activity is replaced by the LOG_ACTIVITY_DEFAULT
	 * global, so ("Main","load","ok") logs "(Main::load) ok".
	 */
	public static void logEvent(int logLevel, String activity, String functionName, String logMsg) {
		if (Globals.getGlobalBool("APP_GLOBALS", "DEBUG_MODE")) {
			logMsg = '(' + (activity == null ? Globals.getGlobalString("API_GLOBALS", "LOG_ACTIVITY_DEFAULT") : activity) + "::" + functionName + ") " + logMsg;
			Log.println(logLevel, Globals.getGlobalString("APP_GLOBALS", "LOG_TAG"), logMsg);
		}
	}

	public void logTraceBack() {
		Log.getStackTraceString(null);
	}
		
	/**
	 * Acts only on a visible view, so repeated calls do not restart the animation; the view is set
	 * to GONE right after its animation starts.
	 */
	public static void animLayoutOut(ViewGroup v, Animation anim) {
		if (v.getVisibility() == View.VISIBLE) {
			v.startAnimation(anim);
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The view must be GONE, and it is made VISIBLE before the animation starts so the animation
	 * has something to draw.
	 */
	public static void animLayoutIn(ViewGroup v, Animation anim) {
		if (v.getVisibility() == View.GONE) {
        	v.setVisibility(View.VISIBLE);
        	v.startAnimation(anim);
		}
	}
	
	/**
	 * Writes with commit(), which is synchronous. If both the given context and the application
	 * context are null, nothing is written and nothing is reported. The other setSharedPreference
	 * overloads and delSharedPreference follow the same pattern.
	 */
	public static void setSharedPreference(Context context, String pref, String setting) {
		if (context == null) { context = Globals.getAppContext(); }
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			prefEdit.putString(pref, setting);
			prefEdit.commit();
		}
	}
	
	public static void setSharedPreference(Context context, String pref, int setting) {
		if (context == null) { context = Globals.getAppContext(); }
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			prefEdit.putInt(pref, setting);
			prefEdit.commit();
		}
	}
	
	public static void setSharedPreference(Context context, String pref, long setting) {
		if (context == null) { context = Globals.getAppContext(); }
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			prefEdit.putLong(pref, setting);
			prefEdit.commit();
		}
	}
	
	public static void setSharedPreference(Context context, String pref, boolean setting) {
		if (context == null) { context = Globals.getAppContext(); }
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			prefEdit.putBoolean(pref, setting);
			prefEdit.commit();
		}
	}
	
	public static void delSharedPreference(Context context, String pref) {
		if (context == null) { context = Globals.getAppContext(); }
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			prefEdit.remove(pref);
			prefEdit.commit();
		}
	}
	
	/**
	 * Returns defaultPref when no context is available, when prefName counts as empty under
	 * isStringEmpty (including the text "null"), or when the key is absent. The int, long and
	 * boolean overloads behave the same way; reading a key stored under a different type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static String getSharedPreference(Context context, String prefName, String defaultPref) {
		if (context == null) { context = Globals.getAppContext(); }
		String sharedPref = defaultPref;
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (sharedPrefs != null && !isStringEmpty(prefName) && sharedPrefs.contains(prefName)) {
				sharedPref = sharedPrefs.getString(prefName, defaultPref);
			}
		}
		return sharedPref;
	}
	
	public static int getSharedPreference(Context context, String prefName, int defaultPref) {
		if (context == null) { context = Globals.getAppContext(); }
		int sharedPref = defaultPref;
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (sharedPrefs != null && !isStringEmpty(prefName) && sharedPrefs.contains(prefName)) {
				sharedPref = sharedPrefs.getInt(prefName, defaultPref);
			}
		}
		return sharedPref;
	}
	
	public static long getSharedPreference(Context context, String prefName, long defaultPref) {
		if (context == null) { context = Globals.getAppContext(); }
		long sharedPref = defaultPref;
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (sharedPrefs != null && !isStringEmpty(prefName) && sharedPrefs.contains(prefName)) {
				sharedPref = sharedPrefs.getLong(prefName, defaultPref);
			}
		}
		return sharedPref;
	}
	
	public static boolean getSharedPreference(Context context, String prefName, boolean defaultPref) {
		if (context == null) { context = Globals.getAppContext(); }
		boolean sharedPref = defaultPref;
		if (context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (sharedPrefs != null && !isStringEmpty(prefName) && sharedPrefs.contains(prefName)) {
				sharedPref = sharedPrefs.getBoolean(prefName, defaultPref);
			}
		}
		return sharedPref;
	}
	
	/**
	 * Doubles each single quote for use inside an SQL string literal, so O'Neil becomes O''Neil; a
	 * null argument throws NullPointerException.
	 */
	public static String escapeSQLStr(String s) { 
	    return s.replace("'", "''");  
	} 
	
	/**
	 * Walks every network the system reports and stops at the first connected one whose type name
	 * is WIFI or MOBILE; other network types are not counted.
	 */
	public static boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	    ConnectivityManager cm = (ConnectivityManager) Globals.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
        	if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
        		haveConnectedWifi = true;
        		break;
        	}
        	if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
        		haveConnectedMobile = true;
        		break;
        	}
        }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Shows a modal dialog with one OK button that back presses and outside taps cannot dismiss.
	 * When fatal is true, the context must be an Activity, because OK casts it and finishes it.
	 */
	public static void alertUser(final Context context, String alertTitle, String alertMsg, final boolean fatal) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(alertTitle);
		builder.setMessage(alertMsg);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	if (fatal) {
		    		((Activity) context).finish();
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Puts the delimiter only between elements: [1,2,3] with "," gives "1,2,3", and an empty array
	 * gives "". The String[] and ArrayList overloads work the same way.
	 */
	public static String join(int[] elements, String delimiter) {
		StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < elements.length; i++) {
	       if (i != 0) { sb.append(delimiter); }
	       sb.append(elements[i]);
	    }
	    return sb.toString();
	}
	
	public static String join(String[] elements, String delimiter) {
		StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < elements.length; i++) {
	       if (i != 0) { sb.append(delimiter); }
	       sb.append(elements[i]);
	    }
	    return sb.toString();
	}
	
	public static String join(ArrayList<String> elements, String delimiter) {
		StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < elements.size(); i++) {
	       if (i != 0) { sb.append(delimiter); }
	       sb.append(elements.get(i));
	    }
	    return sb.toString();
	}
	
	/**
	 * Wraps a fragment in a minimal UTF-8 HTML page for a WebView; null, "" or the text "null"
	 * give an empty body.
	 */
	public static String makeWebViewHtml(String htmlStr) {
		return "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + (isStringEmpty(htmlStr) ? "" : htmlStr) + "</body></html>";
	}
	
	/**
	 * Joins the items with ":" and passes the result to AsyncCRUD as the KEY of a new stats row,
	 * started with run(). Nothing is written when no items are given or when the joined text
	 * starts with "end".
	 */
	public static void writeToStats(String... statItems) {
		ContentValues statVals = new ContentValues();
		if (statItems.length > 0) {
			String statValue = FQUtils.join(statItems, ":");
			if (!statValue.startsWith("end")) {
				statVals.put("KEY", statValue);
		        AsyncCRUD addStats = new AsyncCRUD(Constants.APP_CONTEXT, null, AsyncCRUD.CRUD_ACTION.CREATE, AsyncCRUD.QUERY_ID.ADD_STATS, statVals);
		        addStats.run();
			}
		}
	}
	
	// creates a string to be used in a "where locale in (...)" clause
	public static String makeLocaleQueryList() {
		// The fallback is a quoted pair made of the user's stored LOCALE and the default locale,
		// for example 'FR','EN'.
		String localeQry = "'" + FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT")) + "'," +
				"'" + Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT") + "'";
		String prefLocaleQry = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE_QUERY_LIST", localeQry);
		// A stored LOCALE_QUERY_LIST with no single quote cannot be a quoted list, so the computed
		// pair is used in its place.
		if (!(prefLocaleQry.indexOf("'") >= 0)) { prefLocaleQry = localeQry; }
		return prefLocaleQry;
	}
	
	/**
	 * ("name","title") gives ifnull(nullif(l1.name,''),l2.name) as 'title', so a null or empty
	 * user-locale value falls back to the default-locale row.
	 */
	public static String makeLocaleQuerySelect(String select, String localeSelect) {
		return "ifnull(nullif(l1." + select + ",''),l2." + select + ") as '" + localeSelect + "'";
	}
	
	public static String makeLocaleQueryFrom(String parentTab, String localeTab) {
		return makeLocaleQueryFrom(localeTab);
	}
	
	/**
	 * "texts" becomes "texts l1,texts l2", matching the aliases used by makeLocaleQuerySelect and
	 * makeLocaleQueryWhere.
	 */
	public static String makeLocaleQueryFrom(String from) {
		return from + " l1," + from + " l2";
	}
	
	/**
	 * Joins both aliases to the parent id column and fixes each alias to one locale. "e.id" gives
	 * e.id=l1.id and e.id=l2.id and l1.locale='FR' and l2.locale='EN'. When the user locale equals
	 * the default, l1 and l2 match the same row.
	 */
	public static String makeLocaleQueryWhere(String localeWhere) {
		String l1 = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT"));
		String l2 = Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT");
		return localeWhere + "=l1.id and " + localeWhere + "=l2.id and " + 
		  "l1.locale='" + l1 + "' and " +
		  "l2.locale='" + l2 + "'";
	}
	
	/**
	 * Starts reading at the cursor's first row.
	 */
	public static ContentValues getLocaleQueryValues(Cursor c, String idColName, int id, String... colNames) {
		return getLocaleQueryValues(c, idColName, id, 0, colNames);
	}
	
	/**
	 * Merges per-locale cursor rows into one set of column values, preferring the user's locale. A
	 * user-locale row overwrites with its non-empty values. Other rows only fill columns not yet
	 * present, and store "" for empty values so the key still exists. The loop ends when every
	 * column is present and a user-locale row has been seen, or when rows run out. A null cursor
	 * or an unreachable startPos gives an empty result.
	 */
	public static ContentValues getLocaleQueryValues(Cursor c, String idColName, int id, int startPos, String... colNames) {
		ContentValues cvReturn = new ContentValues();
		String colName = "";
		String locale = "";
		int localeIdx;
		int idIdx = -1;
		String userLocale = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT"));
		logEvent(Log.INFO, "FQUtils", "getLocaleQueryValues", "userLocale: " + userLocale);
		if (c != null && c.moveToPosition(startPos)) {
			localeIdx = c.getColumnIndex("LOCALE");
			if (idColName != null) { idIdx = c.getColumnIndex(idColName); }
			int cursorPos = startPos;
			do {
				// Inside a do-while, continue jumps to the moveToNext() test, so a row with a
				// non-matching id still advances the cursor.
				if (idIdx >= 0) {
					if (cursorPos > (startPos+2)) { 
						// at most three rows are examined when matching by id
						break;
					}
					// cursorPos is counted before the id test, so non-matching rows also use up
					// the window. From startPos 0, rows 0, 1 and 2 are read, and the check breaks
					// when cursorPos reaches 3.
					cursorPos++;
					if (!(c.getInt(idIdx) == id)) { continue; }
				}
				// Without a LOCALE column, every row is treated as the default locale.
				if (localeIdx >= 0) {
					locale = c.getString(localeIdx);
				}
				else {
					locale = Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT");
				}
				boolean localeIsLoaded = false;
				for (String col: colNames) {
					colName = col;
					logEvent(Log.INFO, "FQUtils", "getLocaleQueryValues", "colName: " + colName);
					String colValue = "";
					int colIdx = c.getColumnIndex(col);
					if (colIdx >= 0) {
						colValue = c.getString(colIdx);
					}
					logEvent(Log.INFO, "FQUtils", "getLocaleQueryValues", "colValue: " + colValue);
					// A user-locale row sets localeIsLoaded even if all its values are empty. Its
					// empty values then leave earlier entries in place, and later rows can still
					// fill columns that are missing.
					if (locale.equals(userLocale)) {
						if (colValue != null && colValue.length() > 0) {
							cvReturn.put(colName, colValue);
						}
						localeIsLoaded = true;
					}
					else {
						// Only the first non-user-locale row that reaches a column sets it; later
						// rows of other locales cannot overwrite it.
						if (!cvReturn.containsKey(col)) {
							if (colValue != null && colValue.length() > 0) {
								cvReturn.put(colName, colValue);
							}
							else {
								cvReturn.put(colName, "");
							}
						}
					}
				}
				boolean allValuesLoaded = true;
				for (String col: colNames) {
					if (!cvReturn.containsKey(col)) {
						allValuesLoaded = false;
						break;
					}
				}
				// Both conditions are needed. Without localeIsLoaded, a default-locale row read
				// first would end the search before a user-locale row was reached.
				if (allValuesLoaded && localeIsLoaded) { 
					break;
				}
			} while (c.moveToNext());
		}
		return cvReturn;
	}
	
	/**
	 * Scales by the application's display density and truncates toward zero, so 10dp at density
	 * 1.5 gives 15.
	 */
	public static int convertDipToPx(float dp) {
	      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	    		  dp, Constants.APP_CONTEXT.getResources().getDisplayMetrics());
	}
	
	/**
	 * Multiplies by the context's display density and rounds to the nearest int, so 10 at density
	 * 1.5 gives 15.
	 */
	public static int convertToDIP(Context context, int pixels) {
		return Math.round(pixels * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Removes only the space character, so "a b  c" gives "abc"; tabs and newlines stay.
	 */
	public static String removeSpaces(String s) {
		  StringTokenizer st = new StringTokenizer(s," ",false);
		  String t="";
		  while (st.hasMoreElements()) t += st.nextElement();
		  return t;
		}
	
	/**
	 * Sends a GET with a new DefaultHttpClient. The entity is wrapped in BufferedHttpEntity, so a
	 * non-repeatable body is read into memory before the stream is returned. A malformed address
	 * makes URI.create throw IllegalArgumentException.
	 */
	public static InputStream fetchInputStream(String address) throws ClientProtocolException, IOException {
		HttpGet      httpRequest = new HttpGet(URI.create(address)); 
		HttpClient   httpclient = new DefaultHttpClient(); 
		HttpResponse response = httpclient.execute(httpRequest); 
		HttpEntity   entity = response.getEntity(); 
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity); 
		return bufHttpEntity.getContent(); 
	}

	/**
	 * With null, uses the stored LOCALE, or else the device language in upper case such as "FR".
	 * The JVM default locale is always set, but the resources configuration is updated only when
	 * its locale differs.
	 */
	public static void updateLocale(String userLocale) {
		String newLocale = userLocale == null ? 
				FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", Locale.getDefault().getLanguage().toUpperCase()) : 
					userLocale;
		Locale locale = new Locale(newLocale);
		Locale.setDefault(locale);
		Configuration config = Constants.APP_CONTEXT.getResources().getConfiguration();
		if (!config.locale.equals(locale)) {
			config.locale = locale;
			Constants.APP_CONTEXT.getResources().updateConfiguration(config, null);
		}
	}

	/**
	 * Replaces the placeholders {event-title}, {event-date}, {event-time}, {event-range} and
	 * {festival-title}. An empty template is returned as it is, and a null replacement value makes
	 * String.replace throw NullPointerException.
	 */
	public static String updSocialMessage(String socialMsg, String event, String eventDate, String eventTime, String eventRange, String festivalTitle) {
		if (!isStringEmpty(socialMsg)) {
			socialMsg = socialMsg.replace("{event-title}", event)
					.replace("{event-date}", eventDate)
					.replace("{event-time}", eventTime)
					.replace("{event-range}", eventRange)
					.replace("{festival-title}", festivalTitle);
		}
	    return socialMsg;
	}
	
	/**
	 * Null, "" and the text "null" in any case count as empty; a string of only spaces does not.
	 */
	public static boolean isStringEmpty(String s) {
		boolean isEmpty = true;
		if (s != null && s.length() > 0 && !"null".equalsIgnoreCase(s)) {
			isEmpty = false;
		}
		return isEmpty;
	}
	
	/**
	 * Rotates the supplied Bitmap and returns the rotated Bitmap.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
	    // Rotates about the bitmap's center with filtering; a zero angle or a null bitmap comes
	    // back unchanged. When a new bitmap is produced, the original is recycled, so callers must
	    // not keep using the passed-in bitmap.
	    if (degrees != 0 && b != null) {
	        Matrix m = new Matrix();
	        m.setRotate(degrees,
	                (float) b.getWidth() / 2,
	                (float) b.getHeight() / 2);
	        try {
	            Bitmap b2 = Bitmap.createBitmap(
	                b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	            if (b != b2) {
	                b.recycle();
	                b = b2;
	            }
	        } catch (OutOfMemoryError ex) {
	        	 throw ex;
	        }
	    }

	    return b;
	}
	
	/**
	 * Returns null when the bundle is null or lacks the key.
	 */
	public static String getBundleValue(Bundle bundle, String key) {
		String bundleValue = null;
    	if (bundle != null && bundle.containsKey(key)) {
    		bundleValue = bundle.getString(key);
    	}
    	return bundleValue;
	}
	
	/**
	 * Opens app-private storage under the name ImageHelper gives for the cleaned URL plus the
	 * URL's extension, taken from its last dot. Any exception, including a URL with no dot where
	 * substring(-1) throws, is printed and yields null.
	 */
	public static String readFileFromMem(String strUrl) {
		String escUrl = cleanUrl(strUrl);
		String fileString = null;
		try {
			String fileExt = escUrl.substring(escUrl.lastIndexOf("."));
	        String fileName = ImageHelper.getImagePathFromUrl(escUrl) + fileExt;
	        InputStream fileInputStream = Constants.APP_CONTEXT.openFileInput(fileName);
	        fileString = FQUtils.convertStreamToString(fileInputStream);
	        fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return fileString;
	}
		
	/**
	 * Downloads the cleaned URL into app-private storage with MODE_PRIVATE, which replaces an
	 * existing file of the same name. It returns the number of bytes written, or 0 when any
	 * exception is caught and printed.
	 */
	public static int writeUrlToFile(String strUrl, String fileName) {
		String escUrl = cleanUrl(strUrl);
		int bytesCopied = 0;
		try {
			if (isStringEmpty(fileName)) {
				String fileExt = escUrl.substring(escUrl.lastIndexOf("."));
		        fileName = ImageHelper.getImagePathFromUrl(escUrl) + fileExt;
			}
	        InputStream urlStream = fetchInputStream(escUrl);
	        OutputStream fos = Constants.APP_CONTEXT.openFileOutput(fileName, Context.MODE_PRIVATE);
	        bytesCopied = copy(urlStream, fos);
	        urlStream.close();
	        fos.close();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bytesCopied;
	}
		
	public static int writeUrlToFile(String strUrl) {
		return writeUrlToFile(strUrl, null);
	}
		
	/**
	 * Copies in 2048-byte chunks through buffered wrappers and returns the total byte count. The
	 * finally block closes both wrappers and so the streams under them, and close errors are only
	 * logged.
	 */
	public static int copy(InputStream input, OutputStream output)
			throws Exception, IOException {
		int bufferSize = 2048;
		byte[] buffer = new byte[bufferSize];
		BufferedInputStream in = new BufferedInputStream(input, bufferSize);
		BufferedOutputStream out = new BufferedOutputStream(output, bufferSize);
		// count is an int, so a total above Integer.MAX_VALUE bytes wraps around to a negative
		// value.
		int count = 0, n = 0;
		try {
			while ((n = in.read(buffer, 0, bufferSize)) != -1) {
				out.write(buffer, 0, n);
				count += n;
			}
			out.flush();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				logEvent(Log.ERROR, "FQUtils", "copy", "out.close IOException: "	+ e.getMessage());
			}
			try {
				in.close();
			} catch (IOException e) {
				logEvent(Log.ERROR, "FQUtils", "copy", "in.close IOException: "	+ e.getMessage());
			}
		}
		return count;
	}
		
	/**
	 * Decodes with the platform default charset, drops empty lines and ends each kept line with
	 * "\n", so "a\n\nb" becomes "a\nb\n". A read error is printed and the text read so far is
	 * returned; the stream is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	        	if (line.length() > 0) { sb.append(line + "\n"); }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Percent-encodes spaces, é, ç and É as their UTF-8 bytes and copies every other character as
	 * it is, so "a b.png" becomes "a%20b.png". Null, "" or "null" give "".
	 */
	public static String cleanUrl(String strUrl) {
		String escUrl = "";
		if (!isStringEmpty(strUrl)) {
			for (int i = 0; i < strUrl.length(); i++) {
				switch (strUrl.charAt(i)) {
				case ' ':
					escUrl += "%20";
					break;
				case '\u00e9':
					escUrl += "%C3%A9";
					break;
				case '\u00e7':
					escUrl += "%C3%A7";
					break;
				case '\u00c9':
					escUrl += "%C3%89";
					break;
				default:
					escUrl += strUrl.charAt(i);
					break;
				}
			}
		}
		return escUrl;
	}
	
	/**
	 * Asks ActivityManager for all running services, using Integer.MAX_VALUE as the limit, and
	 * compares each fully qualified class name exactly with clsName.
	 */
	public static boolean isServiceRunning(String clsName) {
	    ActivityManager manager = (ActivityManager) Constants.APP_CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	String className = service.service.getClassName();
	    	// Only class names containing "miretra" can match.
	    	if (className.contains("miretra")) {
		        if (className.equals(clsName)) {
		            return true;
		        }
	    	}
	    }
	    return false;
	}
	
	/**
	 * Runs a media scan for one file. The constructor connects, onMediaScannerConnected requests
	 * the scan of the stored path and MIME type, and onScanCompleted disconnects. Callers only
	 * need to construct an instance; one instance covers one file.
	 */
	public static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;
		
		public MediaScannerNotifier(Context context, String path, String mimeType) {
			logEvent(Log.WARN, "FQUtils", "MediaScannerNotifier", "Enter");
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
			}

		@Override
		public void onMediaScannerConnected() {
			logEvent(Log.WARN, "FQUtils", "onMediaScannerConnected", "Enter");
			mConnection.scanFile(mPath, mMimeType);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			logEvent(Log.WARN, "FQUtils", "onScanCompleted", "Enter");
			mConnection.disconnect();
		}
		
	}

}
