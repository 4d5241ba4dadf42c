/*
 * Runs the Twitter OAuth sign-in inside a WebView and saves the resulting access token and secret
 * as shared preferences. onCreate sets the consumer key and secret from app globals and fetches a
 * request token on a worker thread, which it waits for. onStart loads that token's authentication
 * URL. The WebViewClient watches for the callback URL, trades its oauth_verifier for an access
 * token, stores the token and finishes the activity. The back key also finishes the activity.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAuthActivity extends Activity {

    private Bundle mExtras;
    private Twitter mTwitter;
    /**
     * Set by the worker thread started in onCreate and read in onStart. The join in runOffUiThread
     * makes the write visible to the UI thread.
     */
    private RequestToken mRequestToken;
    private String consumerKey;
    private String consumerSecret;
    private String callbackUrl;
    /**
     * Written on a worker thread in the callback handler and read right after the join. It stays
     * null if the exchange fails.
     */
    private AccessToken mAccessToken;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExtras = new Bundle();
		
        consumerKey = Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
        consumerSecret = Globals.getGlobalString("APP_GLOBALS", "TWITTER_SECRET");
        callbackUrl = Globals.getGlobalString("APP_GLOBALS", "TWITTER_CALLBACK");
		
        mTwitter = new TwitterFactory().getInstance();
        mRequestToken = null;		

        // The consumer key and secret have to be set before any OAuth token request.
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);

        // This is a network call, so it runs off the UI thread. If it fails, mRequestToken stays
        // null, getAuthenticationURL in onStart throws, and the RuntimeException handler shows the
        // auth error alert.
        runOffUiThread(new Runnable() {
            public void run() {
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(callbackUrl);
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }
        });

        FQUtils.logEvent(Log.INFO, "TwitterAuthActivity", "onCreate", "Exiting");
    }

    public void onStart() {
        super.onStart();

        try {
            //
            // construct a webview for the authentication interaction
            //
            String urlToLoad = mRequestToken.getAuthenticationURL();

            WebView web = new WebView(this);

            web.setWebViewClient(new WebViewClient() {				
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean rc = false;

                    // Only URLs that contain the callback URL are handled here. Returning false
                    // for all other URLs lets the WebView load them as usual.
                    if (url.contains(callbackUrl)) {
                        Uri uri = Uri.parse(url);
                        // For a redirect like <callback>?oauth_token=t&oauth_verifier=v this gives
                        // v. A redirect without that parameter gives null.
                        final String oauthVerifier = uri.getQueryParameter("oauth_verifier");

                        String authToken = null;
                        String authSecret = null;
                        runOffUiThread(new Runnable() {
                            public void run() {
                                try {
                                    mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
                                } catch (TwitterException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        if (mAccessToken != null) {
                            authToken = mAccessToken.getToken();
                            authSecret = mAccessToken.getTokenSecret();
                        }

                        // close the webview
                        finish();

                        // Nothing is stored unless both the token and the secret are present. The
                        // old values are deleted before the new pair is written.
                        if (authToken != null && authSecret != null) {
                            FQUtils.delSharedPreference(Constants.APP_CONTEXT, "twitter_token");
                            FQUtils.delSharedPreference(Constants.APP_CONTEXT, "twitter_secret");
                            FQUtils.setSharedPreference(Constants.APP_CONTEXT, "twitter_token", authToken);
                            FQUtils.setSharedPreference(Constants.APP_CONTEXT, "twitter_secret", authSecret);
                        }

                        // close the webview
                        finish();
						
                        // Returning true keeps the WebView from loading the callback URL itself.
                        rc = true;
                    }

                    return rc;
                }
            });

            web.loadUrl(urlToLoad);
            setContentView(web);
        }
        catch (RuntimeException e) {
            // log the error
            FQUtils.logEvent(Log.ERROR, "TwitterAuthActivity", "onStart", e.getMessage());
			
            // An empty WebView is set as the content that sits behind the error alert.
            setContentView(new WebView(this));
            FQUtils.alertUser(this,
                Constants.APP_CONTEXT.getString(R.string.photo_share_twitter_title),
                Constants.APP_CONTEXT.getString(R.string.photo_share_twitter_err_auth), 
                true);
        }
    }

    public boolean onKeyDown(int keycode, KeyEvent event) {
        // trap the back key
        if (keycode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
		
        // Returning true for every key marks all key presses as consumed, not only the back key.
        return true;
    }	

    /**
     * Runs a network call on a thread of its own, as the platform requires, and waits for it.
     */
    private static void runOffUiThread(Runnable call) {
        // join blocks the caller until the call ends. An interrupt ends the wait early, before the
        // call's result may have been set.
        Thread thread = new Thread(call);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void addExtras(Bundle extras) {
        mExtras= extras;		
    }
}
