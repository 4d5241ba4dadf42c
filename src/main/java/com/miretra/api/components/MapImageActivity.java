/*
 * Shows one map image full screen in a zoomable view. init stores the extras bundle, inflates the
 * layout and starts a GET_EVENT_PLACES query keyed by MAP_TAG. When that query reports back
 * through doAsyncCRUDCallback, MapImageTask downloads the bitmap from MAP_URL off the UI thread,
 * and then locks the screen orientation to the image's shape. The downloaded bitmap is kept in a
 * field so that onDestroy can recycle it.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.miretra.api.Constants;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.ZoomableImageView;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

public class MapImageActivity extends MireTraActivity implements AsyncCRUDCallback {
  /**
   * Found in init and drawn into by MapImageTask.onPostExecute once the image arrives.
   */
  private ZoomableImageView mMapImg = null;
  private String imgUrl;
  private ProgressBar mProgressBar;
  private Bitmap imageBitmap;
  /**
   * Extras passed to init, kept so that the background task can read IMAGE_CACHE later.
   */
  private Bundle mCV;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android only allows window features to be requested before any content view is set, and here
    // the layout is set later, in init.
    requestWindowFeature(Window.FEATURE_NO_TITLE); 
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override 
  public void onDestroy() {
    super.onDestroy();
    if (imageBitmap != null) {
      imageBitmap.recycle();
    }
    // Asks the VM to collect right after the bitmap is recycled, so that its memory is freed soon.
    System.gc();
  }


  /**
   * Reads MAP_URL and MAP_TAG from the bundle. The image download does not start here; it waits
   * for the query callback below.
   */
  public void init(Bundle cv) {
    mCV = cv;
    //Get the MAP from extras
    imgUrl = cv.getString("MAP_URL");
    String mapTag = cv.getString("MAP_TAG");
    setContentView(R.layout.map_image_layout);

    mMapImg = (ZoomableImageView) this.findViewById(R.id.map_image_viewer);    
    mProgressBar = (ProgressBar)findViewById(R.id.map_image_progress);

    ContentValues cvDb = new ContentValues();
    cvDb.put("map_tag", mapTag);
    AsyncCRUD getLocations = new AsyncCRUD(Constants.APP_CONTEXT,
        this,
        CRUD_ACTION.QUERY, 
        QUERY_ID.GET_EVENT_PLACES,
        cvDb);
    getLocations.run();
  }

  @Override
  public void init() {
  }

  @Override
  public boolean configure(int res_id) {
    return false;
  }

  @Override
  public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult,  ContentValues cvDb) {
    switch (queryId) {
      case GET_EVENT_PLACES: {
        // With no MAP_URL the query result is closed and the screen keeps only its empty layout.
        if (imgUrl != null) {
          new MapImageTask().execute(imgUrl);  //Load the map image
        }
        qryResult.close();
        break;
      }
      default:
        break;
    }
  }

  class MapImageTask extends AsyncTask<String, Void, Bitmap> {
    @Override
    protected void onPreExecute() {
      if (mProgressBar != null) {
        mProgressBar.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected Bitmap doInBackground(String... imageUrl) {
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inPurgeable = true;
      bitmapOptions.inInputShareable = true;
      boolean cacheImage = true;
      // Caching defaults to true. Only an explicit IMAGE_CACHE extra turns it off, as
      // MapLandingActivity does.
      if (mCV.containsKey("IMAGE_CACHE")) {
        cacheImage = mCV.getBoolean("IMAGE_CACHE");
      }
      imageBitmap = ImageHelper.getThumbnailBitmap(imageUrl[0], 
          Globals.getGlobalInt("APP_GLOBALS", "APP_ID"),
          cacheImage,
          false);
      return imageBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      //Remove the progress bar and set the bitmap
      if (mProgressBar != null) {
        mProgressBar.setVisibility(View.GONE);
      }  
      if (result != null) {
        // Picks the orientation from the bitmap's shape. For example, 1200x800 gives landscape,
        // while 800x1200 and a square 800x800 both give portrait.
        if (result.getWidth() > result.getHeight()) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mMapImg.setBitmap(result);
        mMapImg.invalidate();
      }
    }
  }
}
