/*
 * Landing screen for the map feature, offering directions, an illustrated site map and a Google
 * map entry. onCreate inflates the layout, adds a rotating banner and reads the map API key and
 * site map URL from the APP_GLOBALS store. init sets the title and icon, starts the
 * GET_EVENT_DIRECTIONS query and decides which map entries to show. doAsyncCRUDCallback then
 * renders the directions HTML into a WebView. A "view" stats record is written in onCreate and an
 * "end" record in onDestroy, and the banner rotation runs only between onStart and onStop.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The landing page for map functions.
 */
public class MapLandingActivity extends MireTraActivity implements AsyncCRUDCallback {
  /**
   * Read once in onCreate. The Google map click handler checks it for null before launching the
   * map view.
   */
  private String mapApiKey = null;
  private String siteMapUrl = null;
  /**
   * Bundle given to init. The click handlers read BUTTON_TEXT and BUTTON_ICON_BITMAP from it to
   * pass the same title and icon on to the map view.
   */
  private Bundle mParams;
  private BannerImageView bannerView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_landing_layout);
    // The banner view is created in code and added to the lower frame, not declared in the layout.
    bannerView = new BannerImageView(this);
    FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
    bannerLayout.addView(bannerView);
    
    mapApiKey = Globals.getGlobalString("APP_GLOBALS", "MAP_API_KEY");
    //now set the SITE_MAP as a map file
    siteMapUrl = Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP");
    FQUtils.writeToStats("view", "mobile", "map");

  }

  @Override
  public void onStart() {
    super.onStart();
    FQUtils.logEvent(Log.WARN, "MapLandingActivity", "onStart", "Enter");
    bannerView.startBanners();
  }

  @Override
  public void onStop() {
    super.onStop();
    FQUtils.logEvent(Log.WARN, "MapLandingActivity", "onStop", "Enter");
    bannerView.stopBanners();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    FQUtils.writeToStats("end", "mobile", "map");
  }


  /**
   * Builds the screen from the params bundle. Values supplied by the caller win, and the app's
   * "map" Feature supplies the default title and icon.
   */
  public void init(Bundle params) {
    mParams = params;
    Feature mapFeature = Globals.getAppFeature("map");
    
    TextView tvTitle =(TextView)findViewById(R.id.title);
    if(mParams.containsKey("BUTTON_TEXT")){
      tvTitle.setText(mParams.getString("BUTTON_TEXT"));
    } else {
      tvTitle.setText(mapFeature.getNameResId());
    }
    ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);

    if(mParams.containsKey("BUTTON_ICON_BITMAP")){
      ivIcon.setImageBitmap((Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
    }else{
      ivIcon.setImageResource(mapFeature.getIconResId());
    }

    //get the directions information for the event
    ContentValues cv = new ContentValues();
    // The directions query is keyed by the global APP_ID.
    cv.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
    
    AsyncCRUD getInfo = new AsyncCRUD(Constants.APP_CONTEXT,
                                      this,
                                      CRUD_ACTION.QUERY, 
                                      QUERY_ID.GET_EVENT_DIRECTIONS,
                                      cv);
    getInfo.run();
    
    //Check if the illustrated map is available
    boolean hasMapImage = !FQUtils.isStringEmpty(siteMapUrl);

    final ImageView illustrated = (ImageView)findViewById(R.id.illustrated_map);
    final ViewGroup illustratedLayout = (ViewGroup)findViewById(R.id.illustrated_map_layout);
    // The illustrated map section is shown only when a site map URL is configured. Otherwise its
    // whole layout is hidden.
    if (hasMapImage) {
      //set the drawable
      illustratedLayout.setVisibility(View.VISIBLE);
      //get the bitmap in the background and set the image
      new AsyncTask<Void, Void, Bitmap>() {
        @Override
        protected Bitmap doInBackground(Void... params) {
          return ImageHelper.getThumbnailBitmap(siteMapUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), true, false);
        }

        @Override
        protected void onPostExecute(Bitmap mapIcon) {
          if (mapIcon != null) {
            illustrated.setImageBitmap(mapIcon);
          }
        }
      }.execute();

      //Add the onClick listener to show the map
      illustrated.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the full-screen viewer with the same URL. The MAP_TAG is used as the map_tag of
          // that activity's places query.
          Intent i = new Intent();
          i.putExtra("MAP_URL", siteMapUrl);
          i.putExtra("MAP_TAG", "map_image");
          // MapImageActivity reads IMAGE_CACHE: it stores no copy of the map it downloads.
          i.putExtra("IMAGE_CACHE", false);
          // The target class name is the PACKAGE_NAME global plus ".MapImage", resolved inside
          // this app's own package.
          i.setClassName(MapLandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")+".MapImage");
          startActivity(i);
        }
      });
    } else {
      illustratedLayout.setVisibility(View.GONE);
    }
    
    //Check for google maps
    boolean hasMapGoogle = !FQUtils.isStringEmpty(Globals.getGlobalString("APP_FEATURES", "map-google"));

    final ImageView google=(ImageView)findViewById(R.id.google_map);
    final ViewGroup googleLayout = (ViewGroup)findViewById(R.id.google_map_layout);
    if (hasMapGoogle) {
      google.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // start the actual map activity - but only if API Key is available
          if(mapApiKey!=null){
            Intent i = new Intent();
            if(mParams.containsKey("BUTTON_TEXT")){
              i.putExtra("BUTTON_TEXT", mParams.getString("BUTTON_TEXT"));
            }
            if(mParams.containsKey("BUTTON_ICON_BITMAP")){
              i.putExtra("BUTTON_ICON_BITMAP", (Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
            }
            i.setClassName(MapLandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")+".MapView");
            startActivity(i);
          }
          else
          {
            Toast.makeText(MapLandingActivity.this, R.string.map_not_available_google, Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else {
      googleLayout.setVisibility(View.GONE);
    }
    
  }

  @Override
  public boolean configure(int profile) {
    return true;
  }

  @Override
  public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
    // Both the null check and the close guard apply to every query id, so the cursor is closed
    // even for ids this screen ignores.
    if (qryResult != null) {
      // Only the first row is read. With no row there are no directions.
      boolean hasRow = qryResult.moveToFirst();
      switch(queryId) {
        case GET_EVENT_DIRECTIONS:
          String infoText = hasRow ? qryResult.getString(qryResult.getColumnIndex("DIRECTIONS")) : null;
          WebView wvDirections = (WebView)findViewById(R.id.directions_info);
          // When the directions are missing or empty, the WebView is hidden and the root view is
          // painted white.
          if (FQUtils.isStringEmpty(infoText)) {
              wvDirections.setVisibility(View.GONE);
              wvDirections.getRootView().setBackgroundColor(Color.WHITE);
          } else {
            // Wraps the stored directions in a minimal UTF-8 HTML page. The text itself is
            // inserted as it is, so any markup it contains is rendered.
            String html="<html><meta http-equiv=\"Content-Type\" " +
                "content=\"text/html; " +
                "charset=utf-8\"><body>"+
                infoText+
                "</body></html>";
            try {
              // URLEncoder turns spaces into "+". Replacing them puts the spaces back, so "Exit 5"
              // is encoded as "Exit+5" and shown again as "Exit 5". A literal plus sign is already
              // encoded as "%2B", so the replacement does not change it.
              String enCodedHTML = URLEncoder.encode(html, "utf-8");
              enCodedHTML=enCodedHTML.replaceAll("\\+", " ");
              // If the encoding is unsupported, the exception is only printed and the WebView
              // stays as it was.
              wvDirections.loadData(enCodedHTML, "text/html", "utf-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
          break;
        default:
          break;
        } 
      if (!qryResult.isClosed()) {
        qryResult.close();
      }
    }
  }

  @Override
  public void init() {
  }
}
