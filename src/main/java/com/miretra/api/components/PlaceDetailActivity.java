/*
 * Shows the details of one place. onCreate sets the layout and adds a banner view, which runs only
 * between onStart and onStop. A caller must pass a place id to init(int), which stores the id and
 * starts a GET_EVENT_PLACES query through AsyncCRUD with this activity as the callback.
 * doAsyncCRUDCallback fills the heading views from the first result row and hides each view whose
 * column is empty. The phone and URL rows become tappable, and the description is rendered as HTML
 * in a WebView.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlaceDetailActivity extends MireTraActivity implements AsyncCRUDCallback
{
	private BannerImageView bannerView;
	/**
	 * Set by init(int) and read later by the browse click listener as the SUBCONTEXT extra, so it
	 * must be set before the query result arrives.
	 */
	private int mPlaceId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_detail_layout);
		
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
	}
	
	@Override public void onStart()
	{
		super.onStart();
		bannerView.startBanners();
	}
	
	@Override public void onStop()
	{
		super.onStop();
		bannerView.stopBanners();
	}

	// The place is loaded through init(int) instead
	@Override
	public void init()
	{
		// DO NOTHING
	}

	@Override
	public boolean configure(int res_id)
	{
		return false;
	}
	
	public void init(int placeId)
	{
		mPlaceId = placeId;
		
		ContentValues cv = new ContentValues();
		cv.put("placeId", mPlaceId);
		
		// The place id travels in the ContentValues under "placeId", and the result comes back
		// through doAsyncCRUDCallback on this activity.
		AsyncCRUD getLocations = new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_EVENT_PLACES, cv);
		getLocations.run();
	}

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv)
	{
		// Only the first row is read. With an empty cursor or another query id, nothing changes
		// and the views keep their layout defaults.
		if((queryId == AsyncCRUD.QUERY_ID.GET_EVENT_PLACES) && (qryResult.moveToFirst()))
		{
			TextView tvHeadingTitle = (TextView) findViewById(R.id.place_heading_title);
			TextView tvHeadingAddr = (TextView) findViewById(R.id.place_heading_addr);
			TextView tvHeadingPhone = (TextView) findViewById(R.id.place_heading_phone);
			TextView tvHeadingUrl = (TextView) findViewById(R.id.place_heading_url);
			
			// Declared final because the browse listener captures it and sends it as the TITLE
			// extra.
			final String headingTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
			if (!FQUtils.isStringEmpty(headingTitle))
			{
				tvHeadingTitle.setText(headingTitle);
			}
			else
			{
				tvHeadingTitle.setVisibility(View.GONE);
			}
			
			String headingAddr = qryResult.getString(qryResult.getColumnIndex("ADDRESS"));
			if (!FQUtils.isStringEmpty(headingAddr))
			{
				tvHeadingAddr.setText(headingAddr);
			}
			else
			{
				tvHeadingAddr.setVisibility(View.GONE);
			}

			final String headingPhone = qryResult.getString(qryResult.getColumnIndex("PHONE_NUMBER"));
			if (!FQUtils.isStringEmpty(headingPhone))
			{
				// Shows the R.string.phone label, then ": ", then the raw number.
				tvHeadingPhone.setText(getString(R.string.phone) + ": " + headingPhone);
				tvHeadingPhone.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							FQUtils.writeToStats("view", "mobile", "place", "call");
							
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
						    // ACTION_DIAL opens the dialer with the number filled in rather than
						    // placing the call.
						    callIntent.setData(Uri.parse("tel:"+headingPhone));
						    startActivity(callIntent);		
						}
					}
				);
			}
			else
			{
				tvHeadingPhone.setVisibility(View.GONE);
			}
			
			final String headingUrl = qryResult.getString(qryResult.getColumnIndex("PLACE_URL"));
			if (!FQUtils.isStringEmpty(headingUrl))
			{
				tvHeadingUrl.setText(getString(R.string.browse) + ": " + headingUrl);
				tvHeadingUrl.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							FQUtils.writeToStats("view", "mobile", "place", "browse");
							
							Intent i = new Intent();
			    			// The target is resolved by class name: the configured PACKAGE_NAME
			    			// global plus ".AppWebView".
			    			i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
			    			i.putExtra("TITLE", headingTitle);
			    			i.putExtra("TYPE", "LINK");
			    			i.putExtra("HTML", "");
			    			i.putExtra("URL", headingUrl);
			    			i.putExtra("BG_COLOR", "#ffffff");
			    			i.putExtra("CONTEXT", "place");
			    			i.putExtra("SUBCONTEXT", mPlaceId + "");
			    			startActivity(i);
						}
					}
				);
			}
			else
			{
				tvHeadingUrl.setVisibility(View.GONE);
			}
			
			final String placeDesc = qryResult.getString(qryResult.getColumnIndex("DESCRIPTION"));
			if (!FQUtils.isStringEmpty(placeDesc))
			{
				WebView wvDescription = (WebView) findViewById(R.id.place_info);
				
				// The meta tag declares utf-8 so non-ASCII description text is decoded correctly.
				String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + placeDesc + "</body></html>";
				try
				{
					// URLEncoder turns spaces into '+', and loadData would show those literally,
					// so they are turned back into spaces. A real '+' is encoded as %2B and
					// survives. For example, "a b+c" becomes "a+b%2Bc" and then "a b%2Bc".
					wvDescription.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// UTF-8 is a charset every Java platform must support, so this branch is not
					// expected to run. If it did, the description would stay empty.
					e.printStackTrace();
				}
			}
		}
	}
}
