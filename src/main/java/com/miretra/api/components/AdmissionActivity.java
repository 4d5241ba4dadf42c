/*
 * Shows an admission page: onCreate inflates the layout, attaches a banner and records a view
 * stat, while onStart and onStop start and stop that banner. init asks AsyncCRUD for the admission
 * row keyed by the app id and passes this activity as the callback. doAsyncCRUDCallback fills the
 * web view, title and icon from the first row, and wires the buy and call buttons only when their
 * values are non-empty. configure separately sets the title text and icon from an XML resource.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.GeneralUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import org.xmlpull.v1.XmlPullParser;

/*
 * This class builds the Admission Activity page.
 */
public class AdmissionActivity extends MireTraActivity implements AsyncCRUDCallback {

	/**
	 * This instance's own banner, which its onStart and onStop start and stop.
	 */
	private BannerImageView bannerView;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.admissions_layout);

		// Created here because onStart and onStop call into it without a null check, so onCreate
		// must have run first.
		bannerView = new BannerImageView(this);

		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		FQUtils.writeToStats("view", "mobile", "admission");
	}
	
	public void onStart()
	{
		super.onStart();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onStart", "Enter");
		bannerView.startBanners();
	}
	
	public void onStop()
	{
		super.onStop();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onStop", "Enter");
		bannerView.stopBanners();
	}

	public void onDestroy()
	{
		super.onDestroy();
		
		FQUtils.writeToStats("end", "mobile", "admission");
	}
	
	public void init()
	{
		ContentValues cvDB = new ContentValues();

		// The only query parameter is the app id read from the APP_GLOBALS group.
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		
		AsyncCRUD getAdmissions = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY, QUERY_ID.GET_ADMISSION_INFO, cvDB);
		getAdmissions.run();
	}

	public void doAsyncCRUDCallback (QUERY_ID queryId, Cursor qryResult, ContentValues cv) {

		Button button;
		TextView title;
		ImageView titleIcon;
		WebView admissionView;

		// A null cursor leaves nothing to show or close, so the method returns before the cursor
		// is managed.
		if(qryResult == null) return; // query returned bad result, get out

		qryResult.moveToFirst();
		
		switch (queryId) {
			case GET_ADMISSION_INFO:
				// The activity manages this cursor until the end of this method, which lets it go
				// and closes it.
				startManagingCursor(qryResult);
				if(qryResult.getCount() > 0)
				{
					qryResult.moveToFirst();

					String admissionText = qryResult.getString(qryResult.getColumnIndex("INFO"));

					// Any value isStringEmpty flags is replaced by an empty string, so the page
					// body is then empty rather than holding that value.
					if(FQUtils.isStringEmpty(admissionText)) admissionText = "";

					// Set admission info properties on objects
					admissionView = (WebView) findViewById(R.id.admission_info);
					// With a null base URL, relative links have no origin to resolve against; the
					// text goes between the body tags unescaped, so it renders as HTML.
					admissionView.loadDataWithBaseURL(null, "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + admissionText + "</body></html>", "text/html", "utf-8", null);

					title = (TextView) findViewById(R.id.title);
					title.setText(Globals.getAppFeature("admission").getNameResId());

					titleIcon = (ImageView) findViewById(R.id.title_icon);
					titleIcon.setImageResource(R.drawable.admissions);

					// Final so the click listener below can capture it.
					final String buyUrl = qryResult.getString(qryResult.getColumnIndex("BUY_TICKET_URL"));

					button = (Button) findViewById(R.id.buy_online_button);
					try {
						if (!FQUtils.isStringEmpty(buyUrl)) {
							button.setOnClickListener(new OnClickListener() {

								public void onClick (View v) {
									Intent intent = new Intent();

									// The target class name is the global package name plus
									// .AppWebView, resolved inside this app's own package, so that
									// class must be declared there.
									intent.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
									intent.putExtra("TITLE", getString(R.string.buy_online));
									intent.putExtra("TYPE", "LINK");
									intent.putExtra("HTML", "");
									intent.putExtra("URL", buyUrl);
									intent.putExtra("CONTEXT", "tickets");
									intent.putExtra("SUBCONTEXT", "online");

									startActivity(intent);
								}
							});
						}
						else {
							// INVISIBLE hides the button but keeps its space in the layout, unlike
							// the call button below, which uses GONE.
							button.setVisibility(Button.INVISIBLE);
						}
					} catch (Exception e) {
						// An exception while wiring the listener also hides the button, so no
						// button is left that does nothing.
						button.setVisibility(Button.INVISIBLE);
					}

					final String callNumber = qryResult.getString(qryResult.getColumnIndex("CALL_NUMBER"));
					button = (Button) findViewById(R.id.call_button);
					try {
						if (!FQUtils.isStringEmpty(callNumber)) {
							button.setOnClickListener(new OnClickListener() {
								public void onClick (View v) {
									FQUtils.writeToStats("view", "mobile", "tickets", "call");
									Intent callIntent = new Intent(Intent.ACTION_DIAL);
									// For a number 5550100 the data becomes tel:5550100;
									// ACTION_DIAL opens the dialer with it filled in but does not
									// place the call.
									callIntent.setData(Uri.parse("tel:" + callNumber));
									startActivity(callIntent);
								}
							});
						}
						else {
							button.setVisibility(Button.GONE);
						}
					} catch (Exception e) {
						button.setVisibility(Button.GONE);
					}
				}
				break;
			default:
				break;
		}

		// Only the first row is ever read. A managed cursor is requeried when the activity
		// restarts, so it stops being managed before it is closed.
		stopManagingCursor(qryResult);
		if(!qryResult.isClosed()) qryResult.close();
	}
	
	public boolean configure(int activityLayoutId)
	{
		boolean returnResult = true;
		String tagProcName = null;
		String tagText = null;
		String strValue = null;
		int id = 0;
		
		Resources r = getResources();
		
		// The parser is closed when parsing ends, whether it succeeds or throws.
		try (XmlResourceParser xrp = r.getXml(activityLayoutId)) {
			
			// next() runs before each check, so the first event handled is the one after
			// START_DOCUMENT; only START_TAG events are acted on.
			while (xrp.next() != XmlPullParser.END_DOCUMENT) {
				switch (xrp.getEventType()) {
					case XmlPullParser.START_TAG:
						tagProcName = xrp.getName();
						if (tagProcName.equals("titleText")) {
							tagText = GeneralUtils.processTag(xrp);
							TextView textView = (TextView) findViewById(R.id.title);
							textView.setText(tagText);
						}
						else if (tagProcName.equals("titleIcon")) {
							strValue = GeneralUtils.processTag(xrp);
							ImageView iv = (ImageView)findViewById(R.id.title_icon);
							if (strValue.equalsIgnoreCase("none")) {
								iv.setImageDrawable(null);
								iv.setVisibility(ImageView.GONE);
							}
							else {
								// With a null type, getIdentifier needs strValue in type/name
								// form, such as drawable/admissions; if nothing matches it returns
								// 0, getDrawable throws, and the catch below makes configure
								// return false.
								id = r.getIdentifier(strValue, null, getPackageName());
								iv.setImageDrawable(r.getDrawable(id));
							}
						}
						break;
				}
			}
		}
		catch(Exception e) {
			// A parse error or missing resource is logged and reported as false, but any title
			// text set before the failure stays on screen.
			FQUtils.logEvent(Log.ERROR, "AdmissionActivity", "configure", e.getLocalizedMessage());
			returnResult = false;
		}

		return returnResult;
	}

}
