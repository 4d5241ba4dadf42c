/*
 * Shows either a web page or a block of HTML under a title bar, set up from a parameter bundle
 * given to init(Bundle). init copies the bundle, sets the title and icon, wires the back button,
 * adds a banner unless NO_BANNERS is set, and then configures and loads the WebView according to
 * TYPE. LINK loads URL, and PAGE wraps HTML in a small document. A url in BUTTON_CONFIG turns the
 * screen into a LINK. onStart and onStop run the banner rotation, with onStart also showing or
 * hiding the banner frame by screen rotation; init and onDestroy write view and end stats for the
 * bundle's CONTEXT and SUBCONTEXT.
 */
package com.miretra.api.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends MireTraActivity {
    private BannerImageView bannerView;
    private ProgressDialog mProgressDialog;
    /**
     * Copy of the bundle given to init. onStart, onStop and onDestroy read NO_BANNERS and the
     * stats context from it, so init(Bundle) has to run before them.
     */
    private Bundle mCV;
    private Bundle mExtras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
    }

    @Override
    public void init() {}

    public void init(Bundle cv) {
        // save a copy of the params bundle
        mCV = new Bundle(cv);
		
        // write stats
        FQUtils.writeToStats("view", "mobile", mCV.getString("CONTEXT"), mCV.getString("SUBCONTEXT"));

        TextView tvTitle = (TextView)findViewById(R.id.title);
        ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
        ProgressBar progress = (ProgressBar) findViewById(R.id.title_progress);
        
        // The button text is used first; an empty or missing BUTTON_TEXT falls back to TITLE.
        String title = cv.getString("BUTTON_TEXT");
        if (FQUtils.isStringEmpty(title)) {
            title = cv.getString("TITLE");
        }
		
        tvTitle.setText(title);
        if (cv.containsKey("BUTTON_ICON_BITMAP")) {
            Bitmap iconBitmap = (Bitmap)cv.get("BUTTON_ICON_BITMAP");
            ivIcon.setImageBitmap(iconBitmap);
        } else {
            ivIcon.setVisibility(View.GONE);
        }

        Button btnBack = (Button)findViewById(R.id.title_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
		
        // a url in the button config makes this a link
        if (mCV.containsKey("BUTTON_CONFIG")) {
            String config = mCV.getString("BUTTON_CONFIG");
            try {
                JSONObject jsonObj = new JSONObject(config);
                // A config such as '{"url": "u"}' sets TYPE to LINK and URL to u on cv, replacing
                // any values already there. A config without url throws JSONException; the
                // exception is printed and cv is left as it was.
                if (!FQUtils.isStringEmpty(jsonObj.getString("url"))) {
                    cv.putString("TYPE", "LINK");
                    cv.putString("URL", jsonObj.getString("url"));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }		

        // get the banner layout
        FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);

        // add banner to layout unless no banners is flagged
        if (!mCV.containsKey("NO_BANNERS")) {
            // bannerView is created only here, so with NO_BANNERS it stays null. onStart and
            // onStop check the same flag before they touch it.
            bannerView = new BannerImageView(this);
            bannerLayout.addView(bannerView);
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }

        // get the web view
        WebView wv = (WebView)findViewById(R.id.web_view);
		
        // These values are read from cv, not mCV, so a TYPE and URL taken from BUTTON_CONFIG above
        // are seen. TYPE is upper-cased, so 'link' matches LINK. Missing keys become empty
        // strings, and the background defaults to black.
        String type = (cv.containsKey("TYPE") ? cv.getString("TYPE").toUpperCase() : "");
        String url  = (cv.containsKey("URL") ? cv.getString("URL") : "");
        String html = (cv.containsKey("HTML") ? cv.getString("HTML") : "");
        String bgColor = (cv.containsKey("BG_COLOR") ? cv.getString("BG_COLOR") : "#000000");

        // LINK always applies a scale, 30 unless SCALE is given. PAGE applies a scale only when
        // SCALE is present. SCALE must be a decimal integer string such as "50", or parseInt
        // throws NumberFormatException.
        int initialScale = 30; // default to a 30% zoom factor 
        if ("LINK".equals(type)) {
            WebSettings webSettings = wv.getSettings();
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setUseWideViewPort(true);
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);

            // set a user agent with some version details
            String userAgent = Globals.getGlobalString("API_GLOBALS", "USER_AGENT");
            // Each occurrence of the placeholder is replaced. For example, a USER_AGENT global of
            // 'App/VERSION_RELEASE' becomes 'App/2.0'.
            userAgent = userAgent.replace("VERSION_RELEASE", "2.0");
            webSettings.setUserAgentString(userAgent);
			
            // get the scale
            if (cv.containsKey("SCALE")) {
                initialScale = Integer.parseInt(cv.getString("SCALE"));
            }
			
            wv.setInitialScale(initialScale);
        }
        else if ("PAGE".equals(type)) {
            WebSettings webSettings = wv.getSettings();
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
			
            // get the scale
            if (cv.containsKey("SCALE")) {
                initialScale = Integer.parseInt(cv.getString("SCALE"));
                wv.setInitialScale(initialScale);
            }
        }
		
        // set the background color
        wv.setBackgroundColor(Color.parseColor(bgColor));				

        //
        // add hooks for the webview controller
        //
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                FQUtils.logEvent(Log.DEBUG,"WebViewActivity", "shouldOverrideUrlLoading", "url: " + url);
                // Links followed inside the page are loaded in this same WebView.
                view.loadUrl(url);
                return false;
            }
			
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                FQUtils.logEvent(Log.DEBUG,"WebViewActivity", "onPageStarted", "url: " + url);
                // The title-bar spinner shows while a page loads and is hidden in onPageFinished.
                // The null checks cover a layout that has no spinner.
                if (progress != null)
                    progress.setVisibility(View.VISIBLE);
            }
			
            public void onPageFinished (WebView view, String url) {
                FQUtils.logEvent(Log.DEBUG,"WebViewActivity", "onPageFinished", "url: " + url);
                if (progress != null)
                    progress.setVisibility(View.GONE);
            }
			
            public void onLoadResource (WebView view, String url) {
                FQUtils.logEvent(Log.DEBUG,"WebViewActivity", "onLoadResource", "url: " + url);
            }
        });
		
        //
        // load the url or the html based on type field
        //
        if ("LINK".equals(type)) {
            if (!FQUtils.isStringEmpty(url)) {
                // remove the #! from mobile twitter urls
                if (url.contains("mobile.twitter.com/#!")) {
                    // For example, mobile.twitter.com/#!/someone becomes
                    // mobile.twitter.com/someone.
                    url = url.replace("mobile.twitter.com/#!", "mobile.twitter.com");
                }

                wv.loadUrl(url);
            }
        }
        else if ("PAGE".equals(type)){
            if (!FQUtils.isStringEmpty(html)) {	
                // The HTML is wrapped in a minimal document that declares UTF-8.
                String htmlData = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + html +
                    "</body></html>";
			
                try {
                    // URLEncoder turns spaces into '+' and a literal '+' into %2B, so turning each
                    // '+' back into a space restores only the spaces. For example, 'a b+c' becomes
                    // 'a+b%2Bc' and then 'a b%2Bc'.
                    wv.loadData(URLEncoder.encode(htmlData, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } 
            }
        }   
    }
	
    @Override
    public void onStart() {
        super.onStart();
		
        FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // getOrientation returns the display rotation. Upright shows the banner frame, 90 degrees
        // hides it, and 180 or 270 degrees leave it as it was.
        int rotation = d.getOrientation();

        // display a banner
        if (!mCV.containsKey("NO_BANNERS")) {			
            if (rotation == Surface.ROTATION_0) {
                if (bannerLayout != null)
                    bannerLayout.setVisibility(View.VISIBLE);	
            }		
            else if (rotation == Surface.ROTATION_90) {
                if (bannerLayout != null)
                    bannerLayout.setVisibility(View.GONE);					
            }
			
            // start the banner rotation		
            bannerView.startBanners();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop the banner rotation
        if (!mCV.containsKey("NO_BANNERS")) {
            bannerView.stopBanners();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		
        // write stats
        FQUtils.writeToStats("end", "mobile", mCV.getString("CONTEXT"), mCV.getString("SUBCONTEXT"));
    }

    @Override
    public boolean configure(int id_to_configure) {
        // Returns false for every id.
        return false;
    }
}
