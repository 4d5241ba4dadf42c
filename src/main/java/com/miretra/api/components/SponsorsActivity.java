/*
 * Shows a list of sponsors fetched by an asynchronous query and opens a detail screen for the
 * sponsor that is tapped. onCreate builds the layout, adds a banner whose rotation follows onStart
 * and onStop, and writes a view stat; onDestroy writes the matching end stat. init(Bundle) stores
 * the button parameters, starts the GET_SPONSORS query and sets the title and icon.
 * doAsyncCRUDCallback then binds the returned cursor to the list. A tap reads that row from the
 * cursor and passes its fields, with the button text and icon kept in mParams, to the detail
 * activity.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorsActivity extends ListActivity implements AsyncCRUDCallback {
    /**
     * Button parameters handed to init. onListItemClick reads the button text and icon from here,
     * so init must have run with a non-null bundle before a row can be tapped.
     */
    private Bundle mParams;
    private ListView mSponsorList;
    private BannerImageView bannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsors_layout);
        mSponsorList =  getListView();

        // add banner to layout
        bannerView = new BannerImageView(this);
        // The banner goes into the lower banner frame of sponsors_layout.
        FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
        bannerLayout.addView(bannerView);

        // write stats
        FQUtils.writeToStats("view", "mobile", "sponsors");
    }

    @Override
    public void onStart() {
        super.onStart();
        bannerView.startBanners();
    }

    @Override
    public void onStop() {
        super.onStop();
        bannerView.stopBanners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FQUtils.writeToStats("end", "mobile", "sponsors");
    }

    public void init(Bundle params) {
        mParams = params;

        /*
         * if BUTTON_CONFIG contains a sponsor level id, pull it like so:
         * '{"levelId": "b"}'
         */
        String sponsorType = null;
        if (params != null) {
            if (params.containsKey("BUTTON_CONFIG")) {
                try {
                    // For '{"levelId": "b"}' this gives sponsorType "b". A config without levelId,
                    // or with bad JSON, throws JSONException; the exception is printed and
                    // sponsorType stays null.
                    JSONObject jsonObj = new JSONObject(params.getString("BUTTON_CONFIG"));
						sponsorType = jsonObj.getString("levelId");
                } 
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
			
            // sponsor level can be configured through the button
            ContentValues cvDB = new ContentValues();
            // A level is added only when it is non-empty, so without one the query gets an empty
            // ContentValues.
            if (!FQUtils.isStringEmpty(sponsorType)) {
                cvDB.put("sponsorLevel", sponsorType);
            }
			
            AsyncCRUD getSponsors = new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY,
                AsyncCRUD.QUERY_ID.GET_SPONSORS, cvDB);
            // The result comes back through doAsyncCRUDCallback with QUERY_ID GET_SPONSORS.
            getSponsors.run();
			
            if (params.containsKey("BUTTON_TEXT")) {        
                TextView tvTitle = (TextView)findViewById(R.id.title);
                tvTitle.setText(params.getString("BUTTON_TEXT"));
            }
			
            if (params.containsKey("BUTTON_ICON_BITMAP")) {			
                ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
                // The icon is stored in the bundle as a Bitmap, so it is read with the untyped get
                // and cast.
                ivIcon.setImageBitmap((Bitmap)params.get("BUTTON_ICON_BITMAP"));
            }
        }
    }

    @Override
    public void  doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
        if (qryResult != null) {
            // Moves the cursor to its first row before it is handed to the adapter. A null result
            // leaves the list as it was.
            qryResult.moveToFirst();
			
            switch(queryId) {
                case GET_SPONSORS:
                    FQUtils.logEvent(Log.INFO, "SponsorsActivity", "doAsyncCRUDCallback", "GET_SPONSORS");
					
                    // populate sponsor list from cursor
                    startManagingCursor(qryResult);

                    // startManagingCursor ties the cursor to this activity's lifecycle. Only the
                    // TITLE column is shown, in cell1 of each sponsor_list_row.
                    String[] fromCol = { "TITLE" };
                    int[] toCell = { R.id.cell1 };

                    SimpleCursorAdapter sponsorAdapter = new SimpleCursorAdapter(this, R.layout.sponsor_list_row, qryResult, fromCol, toCell);
                    mSponsorList.setAdapter(sponsorAdapter);
                    break;
                default:
                // any other QUERY_ID's are not of any concern right now
            }
        }
    }

    /*
     * override onListItemClick and handle the click appropriately
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A CursorAdapter returns its cursor moved to the given position, so the reads below come
        // from the tapped row.
        Cursor c = (Cursor)mSponsorList.getAdapter().getItem(position);
		
        int sponsorId = c.getInt(c.getColumnIndex("SPONSOR_ID"));
        String title = c.getString(c.getColumnIndex("TITLE"));
        String logo = c.getString(c.getColumnIndex("LOGO"));
        String url = c.getString(c.getColumnIndex("URL"));
		
        // pack up intent for sponsor detail
        Intent i = new Intent();
        // The package part is this app's own, while the class name is the PACKAGE_NAME global
        // followed by .SponsorDetails.
        i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".SponsorDetails");
        i.putExtra("ID", sponsorId);
        i.putExtra("TITLE", title);
        i.putExtra("LOGO", logo);
        i.putExtra("URL", url);
        // The button text and icon saved by init are passed on as TYPE and ICON.
        i.putExtra("TYPE", mParams.getString("BUTTON_TEXT"));
        i.putExtra("ICON", (Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
			
        // start sponsor detail activity
        startActivity(i);							
    }
}
