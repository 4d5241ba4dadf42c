/*
 * Shows an information screen whose body and optional website link come from an asynchronous
 * database query keyed by the app id. onCreate builds the layout and a banner strip. Banners run
 * only between onStart and onStop. View and end statistics are written at creation and
 * destruction. init(Bundle) stores the caller's parameters and starts the query.
 * doAsyncCRUDCallback then fills the title, icon, HTML body and website button, taking the title
 * and icon from those parameters when present.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Activity to support "info" composite
 */
public class InfoActivity extends MireTraActivity implements AsyncCRUDCallback {
	//--Member variables
	private BannerImageView bannerView;
	/**
	 * Set by init(Bundle) and read in doAsyncCRUDCallback without a null check, so init(Bundle)
	 * has to run before the query result is delivered.
	 */
	private Bundle mParams;

	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.info_layout);

		//--Support for banners
		bannerView = new BannerImageView(this);
		// The banner view is built in code rather than inflated, so it has to be attached to this
		// placeholder frame to appear on screen.
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
	    // Pairs with the "end" entry written in onDestroy, bracketing one visit to the info
	    // screen.
	    FQUtils.writeToStats("view","mobile","info");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Banners rotate only while the activity is visible; onStop halts them again.
		bannerView.startBanners();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		bannerView.stopBanners();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // Closes the pair opened by the "view" entry written in onCreate.
	    FQUtils.writeToStats("end","mobile","info");
	}

	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#init()
	 */
	@Override
	public void init() {}

	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#init(android.os.Bundle)
	 */
	public void init(Bundle params) { 
		//--Save parameters
		mParams = params;
		//--Get data
		ContentValues cvDB = new ContentValues(1);
		// The single query argument is the app id read from the shared app globals, sent as "id".
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS","APP_ID"));
		AsyncCRUD getInfo = new AsyncCRUD(Constants.APP_CONTEXT,this,AsyncCRUD.CRUD_ACTION.QUERY,AsyncCRUD.QUERY_ID.GET_EVENT_INFO,cvDB);
		// The result comes back through doAsyncCRUDCallback on this activity, which is passed as
		// the callback above.
		getInfo.run();
	}

	/**
	 * Configuration
	 * 
	 * @param config_id Configuration id
	 * @return Flag indicating success
	 */
	@Override
	public boolean configure(int config_id) { return false; }

	/* (non-Javadoc)
	 * @see com.miretra.async.AsyncCRUDCallback#doAsyncCRUDCallback(com.miretra.async.AsyncCRUD.QUERY_ID, android.database.Cursor, android.content.ContentValues)
	 */
	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues returnValues) {
		// A null cursor skips all setup, including the title, and there is then nothing to close.
		if (qryResult != null) {
			qryResult.moveToFirst();
			switch (queryId) {
			case GET_EVENT_INFO:
				Feature infoFeature = Globals.getAppFeature("info");
				//--Setup title
				TextView tvTitle = (TextView)findViewById(R.id.title);
				// Caller-supplied text and icon in the init parameters take precedence over the
				// defaults registered for the "info" feature.
				if (mParams.containsKey("BUTTON_TEXT")) {
					tvTitle.setText(mParams.getString("BUTTON_TEXT"));
				} else {
					tvTitle.setText(infoFeature.getNameResId());
				}
				ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
				if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
					ivIcon.setImageBitmap((Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
				} else {
					ivIcon.setImageResource(infoFeature.getIconResId());
				}
				//--Setup body, and the website, from the first row; an empty result has neither
				if (!qryResult.moveToFirst()) break;
				// Only the first row is used; the INFO column is treated as an HTML fragment and
				// wrapped in a minimal UTF-8 page below.
				String infoText = qryResult.getString(qryResult.getColumnIndex("INFO"));
				FQUtils.logEvent(Log.INFO,"InfoActivity","doAsyncCRUDCallback","infoText: " + infoText);
				WebView infoView = (WebView)findViewById(R.id.info_description);
				String content = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>";
				content += infoText + "</body></html>";
				try {
					// URLEncoder turns spaces into '+', so those are put back as spaces before
					// loading; for example "a b" encodes to "a+b" and becomes "a b" again. A
					// literal '+' in the text was already encoded as "%2B" and is not touched.
					infoView.loadData((URLEncoder.encode(content,"utf-8")).replaceAll("\\+"," "), "text/html", "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				//--Setup website (if any)
				final String infoUrl = qryResult.getString(qryResult.getColumnIndex("WEBSITE"));
				Button btnWebsite = (Button)findViewById(R.id.info_website_button);
				// A null or empty WEBSITE value hides the button instead of wiring a click
				// handler.
				if (infoUrl != null && infoUrl.length() > 0) {
					btnWebsite.setOnClickListener( new View.OnClickListener() {
			            public void onClick(View v) {
							Intent i = new Intent();
							// The target class is the PACKAGE_NAME global plus ".AppWebView",
							// resolved inside this app's own package, and it opens the URL as a
							// LINK in the "info" context.
							i.setClassName(InfoActivity.this.getPackageName(),String.valueOf(Globals.getGlobalString("APP_GLOBALS","PACKAGE_NAME")) + ".AppWebView");
							i.putExtra("TITLE", "");
							i.putExtra("TYPE", "LINK");
							i.putExtra("HTML", "");
							i.putExtra("URL", infoUrl);
							i.putExtra("CONTEXT", "info");
							i.putExtra("SUBCONTEXT", "web");
							startActivity(i);
			            } 
			        });
				} else {
					btnWebsite.setVisibility(View.GONE);
				}
				break;
			}
			// Runs for every non-null result, including when the empty-result break leaves the
			// switch early, because that break exits only the switch.
			if (!qryResult.isClosed()) qryResult.close();
		}
	}
}
