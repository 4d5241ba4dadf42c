/*
 * Keeps a Facebook session and some profile data in shared preferences, reached through FQUtils
 * with Constants.APP_CONTEXT, so they outlive the process. save writes the token and expiry and,
 * for a valid session, the id and name taken from a "me" request; restore puts the token and
 * expiry back on a Facebook instance. The getters each read one key. getFacebookPic fills the
 * picture key on first use from the app's own API, using the stored id and token, and
 * getFacebookMePic caches a "me/picture" response under its own key. clear removes the session
 * keys and empties a separate "facebook-session" preferences file.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {

    /**
     * Keys in the default preferences; clear removes the same names, except VER.
     */
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String FBID = "fbid";
    private static final String PIC = "pic";
    private static final String NAME = "name";
    /**
     * Names a separate preferences file, which only clear touches.
     */
    private static final String KEY = "facebook-session";
    
    private static final String VER = "version";

    /**
     * Saves the access token and its expiration and, when the session is
     * valid, the Facebook ID and name to the SharedPreferences.
     * 
     * @return boolean - always true
     */
    public static boolean save(Facebook session, Context context) {
        //--- Save the access token
        String token = session.getAccessToken().replace("|","%7c");
        // Each "|" is stored as its URL-encoded form %7c, and restore does not turn it back, so
        // the token read later keeps that form; getFacebookPic puts it into a URL as is.
        FQUtils.setSharedPreference(Constants.APP_CONTEXT, TOKEN, 
        		token);
        FQUtils.setSharedPreference(Constants.APP_CONTEXT, EXPIRES, 
        		session.getAccessExpires());
        
        //--- Save the FBID and name
        if (session.isSessionValid()) { 
        	// If the request or the parsing throws, both stay empty and are still written, so
        	// getFacebookID then returns an empty id rather than null.
        	String meID = "";
        	String meName = "";

	        try {
	            // The response text must parse as a JSON object with string "id" and "name"
	            // fields; otherwise the catch below takes the exception.
	            JSONObject me = new JSONObject(session.request("me"));
	            meID = me.getString("id");
	            meName = me.getString("name");
	        } catch (Exception e) {
	            //do nothing
	        }
	    
	        FQUtils.setSharedPreference(Constants.APP_CONTEXT, FBID, 
	        		meID);
	        FQUtils.setSharedPreference(Constants.APP_CONTEXT, NAME, 
	        		meName);
        }
        return true;
    }

    /**
     * Restores the access token and its expiration from the
     * SharedPreferences.
     * 
     * @param session
     *            - the Facebook Session instance
     * @param context
     *            - the Android Context instance
     * @return boolean - whether the restored session is valid
     */
    public static boolean restore(Facebook session, Context context) {
	// A missing token comes back as null and a missing expiry as 0, and isSessionValid on the
	// session decides the result from those.
	session
		.setAccessToken(FQUtils.getSharedPreference(Constants.APP_CONTEXT,
			TOKEN, null));
	session.setAccessExpires(FQUtils.getSharedPreference(
		Constants.APP_CONTEXT, EXPIRES, 0L));
        return session.isSessionValid();
    }
	
	// Get the FBID
	public static String getFacebookID(Context context) {
		// null when save has never stored an id.
		return FQUtils.getSharedPreference(Constants.APP_CONTEXT,
			FBID, null);
	}
	
	// Get the access token
	public static String getFacebookToken(Context context) {
		return FQUtils.getSharedPreference(Constants.APP_CONTEXT, TOKEN, null);
	}

	public static String getFacebookMePic() {
		Facebook facebook = Globals.getFacebook();

		// The stored value is returned, and "" when none is stored and the request below fails.
		// The request's response is stored, so it is asked for only once.
		String postResponse = FQUtils.getSharedPreference(
			Constants.APP_CONTEXT, "FACEBOOK_ME_PIC", "");
    		if (FQUtils.isStringEmpty(postResponse)) {
			Bundle parameters = new Bundle();
			parameters.putByteArray("access_token", facebook.getAccessToken().getBytes());	
			// FileNotFoundException and MalformedURLException are subclasses of IOException, so
			// they must be caught before it; each failure is only logged, and postResponse keeps
			// the empty value it was read with.
			try {
				String getResponse = facebook
					.request("me/picture", 
					parameters, "GET");

				FQUtils.logEvent(Log.INFO, "getFacebookMePic", "getFacebookMePic::doInBackground", "postResponse: " + getResponse);
				postResponse = getResponse;
				FQUtils.setSharedPreference(Constants.APP_CONTEXT, "FACEBOOK_ME_PIC", postResponse);
			} catch (FileNotFoundException e) {
				FQUtils.logEvent(Log.INFO, "getFacebookMePic", "getFacebookMePic::doInBackground", "FileNotFoundException: " + e.getMessage());
			} catch (MalformedURLException e) {
				FQUtils.logEvent(Log.INFO, "getFacebookMePic", "getFacebookMePic::doInBackground", "MalformedURLException: " + e.getMessage());
			} catch (IOException e) {
				FQUtils.logEvent(Log.INFO, "getFacebookMePic", "getFacebookMePic::doInBackground", "IOException: " + e.getMessage());
			}
		}

		return postResponse;
	}

	public static String getFacebookPic(Context context) {
		String picUrl = FQUtils.getSharedPreference(Constants.APP_CONTEXT, PIC, null);
		FQUtils.logEvent(Log.INFO, "SessionStore", 
			"getFacebookPic", "ENTER picUrl: " + picUrl);
		// The API is asked only when no picture is stored and an id exists; otherwise the stored
		// value, possibly null, is returned directly.
		if (picUrl == null && getFacebookID(context) != null) {
			HttpURLConnection urlConnection = null;
			JSONObject json = null;
			StringBuilder sb = null;

			try {
				// The FRIEND_INFO template is reused for one user: every "friends" becomes "user",
				// every "FBID" the stored id and every "TOKEN" the stored token, so
				// friends/FBID?t=TOKEN turns into user/<id>?t=<token>.
				String apiUrl = Constants.DBAPIHashMap.get("FRIEND_INFO").get("API_URL").toString();
				apiUrl = apiUrl.replace("friends", "user");	
				apiUrl = apiUrl.replace("FBID", getFacebookID(context));	
				String token = getFacebookToken(context);
				apiUrl = apiUrl.replace("TOKEN", token);	
				// the access token is masked in the logged URLs
				FQUtils.logEvent(Log.INFO, "SessionStore", 
					"getFacebookPic", "apiUrl: " + apiUrl.replace(token, "TOKEN"));
				URL url = new URL(Constants.API_URL + Constants.API_VER + apiUrl);
					FQUtils.logEvent(Log.INFO, "SessionStore", 
						"getFacebookPic", "url: " + url.toString().replace(token, "TOKEN"));
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Authorization","Basic amZsOndlYmRldg==");

				// Any status other than 200 leaves picUrl null, so nothing is stored and the final
				// read returns null.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream ins = (InputStream) urlConnection.getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ins));

					String line = null;
					sb = new StringBuilder();
					try {
						// Lines are joined with "\n"; the trailing newline is whitespace and does
						// not disturb the JSON parse.
						while((line = bufferedReader.readLine()) != null) {
							sb.append(line + "\n");
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally  {
						try {
							ins.close();
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					String jsonStr = sb.toString();
					FQUtils.logEvent(Log.INFO, "SessionStore", 
						"getFacebookPic", "jsonStr: " + jsonStr);
					json = new JSONObject(jsonStr);
					// A body without a "pic" string throws JSONException, which is caught below,
					// and the key stays unset.
					picUrl = json.getString("pic");
				}
				FQUtils.logEvent(Log.INFO, "SessionStore", 
					"getFacebookPic", "picUrl: " + picUrl);
				// The thumbnail is requested before the URL is stored, and once PIC is set, later
				// calls skip the request.
				if (picUrl != null) {
					ImageHelper.getThumbnailBitmap(picUrl, 
						Globals.getGlobalInt("APP_GLOBALS", "FACEBOOK_CACHE_ID"));
					setFacebookPic(context, picUrl);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}  catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		// Reading the key again returns what setFacebookPic just stored, or null if a step above
		// failed.
		return FQUtils.getSharedPreference(Constants.APP_CONTEXT, PIC, null);
	}
	
	public static boolean setFacebookPic(Context context, String pic) {
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, 
			PIC, pic);
		return true;
	}

	// Get the name
	public static String getFacebookName(Context context) {
		return FQUtils.getSharedPreference(Constants.APP_CONTEXT, NAME, 
			null);
	}

	public static int getLocalVersion(Context context) {
		// 0 when no version has been stored.
		return FQUtils.getSharedPreference(Constants.APP_CONTEXT, VER, 
			0);
	}

	public static boolean setLocalVersion(Context context, int version) {
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, VER, 
			version);
		return true;
	}

    /**
     * Clears the facebook-session SharedPreferences.
     */
    public static void clear(Context context) {
        // save keeps the session in the default preferences, so its keys are removed there too
        for (String key : new String[] {TOKEN, EXPIRES, FBID, NAME, PIC}) {
            // VER and FACEBOOK_ME_PIC are not in this list, so getLocalVersion and
            // getFacebookMePic still return their stored values after clear.
            FQUtils.delSharedPreference(Constants.APP_CONTEXT, key);
        }
        // The KEY file is emptied as a whole; commit writes synchronously and its result is
        // ignored.
        SharedPreferences prefs = Constants.APP_CONTEXT.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
