/*
 * Drives the app's home screen. Each onStart inflates the layout, starts a banner view, and fires
 * AsyncCRUD queries for festival info, for feature buttons (only while the global button list is
 * empty) and for banners (only while none are held). Results arrive in doAsyncCRUDCallback, which
 * fills the header or background image and turns button rows into FeatureButton objects. It then
 * calls buildButtonIcons, which lays the buttons out in one or two TableRows of tappable icons
 * made by addButtonToLayout. Shared state lives in Globals: the button list, features, banners,
 * themes and settings strings. More and Settings, reached from the options menu or the on-screen
 * icons, start activities by class name under the configured package, and the back key records a
 * stat whose callback finishes the activity.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.FeatureButton;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.Theme;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LandingActivity class
 * 
 * Main UI activity for application. This activity shows
 * the banners, application icons, and the 'more' and 
 * 'settings' icons.
 */
public class LandingActivity extends MireTraActivity implements AsyncCRUDCallback {
  
  /**
   * Item ids for the options menu; onMenuItemSelected switches on these same values.
   */
  private final static int MORE           = 0, 
                           SETTINGS       = 1;
  private BannerImageView bannerView = null;
  /**
   * Application context taken from Globals in onCreate and passed to every AsyncCRUD this activity
   * starts; being static, it is shared by all instances.
   */
  private static Context appContext         = null;
  /**
   * Assigned in onStart from the same view id that buildButtonIcons looks up as a TableLayout.
   */
  private LinearLayout mFeaturesLayout = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {    
    super.onCreate(savedInstanceState);
    appContext = Globals.getAppContext();
    
    // Records a launch stat that includes the locale_setting preference, with default as the
    // fallback value.
    FQUtils.writeToStats("launch", "mobile", FQUtils.getSharedPreference(appContext, "locale_setting", "default"));
  }
  
  @Override
  public void onRestart() {
    super.onRestart();
    FQUtils.logEvent(Log.WARN, "LandingActivity", "onRestart", "Enter");
  }
  
  @Override
  public void onStart() {
    super.onStart();
    FQUtils.logEvent(Log.WARN, "LandingActivity", "onStart", "Enter");
    // The locale is updated before the layout is inflated below, and the whole screen is rebuilt
    // on every start, not only on create.
    FQUtils.updateLocale(null);
    setContentView(R.layout.landing_layout);
    
    // A new banner view is made on each start and stopped again in onStop, so each start/stop pair
    // owns one running banner view.
    bannerView = new BannerImageView(this);
    FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
    bannerLayout.addView(bannerView);
    bannerView.startBanners();
    
    mFeaturesLayout = (LinearLayout) findViewById(R.id.features_layout);
    
    ContentValues cvDB = new ContentValues();
    // Every query below is keyed by the app id from the global settings.
    cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
    
    AsyncCRUD getFestival = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_INFO, cvDB);
    getFestival.run();
    
    // Buttons already held in Globals are drawn at once; otherwise the GET_FESTIVAL_BUTTONS
    // callback fills the list and calls buildButtonIcons itself.
    ArrayList<FeatureButton> buttonList = Globals.getAppButtonList();
    FQUtils.logEvent(Log.DEBUG, "LandingActivity", "onStart", "buttonList.size: " + buttonList.size());
    if (buttonList.size() > 0) {
      buildButtonIcons();
    }
    else {
      AsyncCRUD getFestButtons = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_BUTTONS, cvDB);
      getFestButtons.run();
    }
    
    // Banners are fetched only while the global banner list is empty, so later starts skip this
    // query once it has entries.
    if (Globals.getBanners().size() == 0) {
      AsyncCRUD getBanners = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_BANNER_INFO, cvDB);
      getBanners.run();
    }
    
    // Theme lookup falls back to black when no THEME string is set; the callback and
    // addButtonToLayout repeat the same fallback.
    Theme theme;
    String app_theme = Globals.getGlobalString("APP_GLOBALS", "THEME");
    if (app_theme != null) {
      theme = Globals.getAppTheme(app_theme);
    }
    else {
      theme = Globals.getAppTheme("black");
    }
    
    ImageView moreIcon = (ImageView) findViewById(R.id.option_more_icon);
    TextView more_text = (TextView) findViewById(R.id.option_more_text);
    moreIcon.setImageDrawable(getResources().getDrawable(theme.getMoreIcon()));
    more_text.setTextColor(theme.getIconFontColor());
    
    ImageView settingsIcon = (ImageView) findViewById(R.id.option_settings_icon);
    TextView settings_text = (TextView) findViewById(R.id.option_settings_text);
    settingsIcon.setImageDrawable(getResources().getDrawable(theme.getSettingsIcon()));
    settings_text.setTextColor(theme.getIconFontColor());
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    FQUtils.logEvent(Log.WARN, "LandingActivity", "onStop", "Enter");
    
    // Stops the banner view created in onStart; bannerView is set by then because onStart runs
    // before onStop.
    bannerView.stopBanners();
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stop the service
    Globals.getDBAdapter().close();
    // After the shared database adapter is closed, a start request carrying stop_service=true and
    // frequency 1 goes to the package's EventService class; the intent is kept in
    // Constants.APP_SERVICE_INTENT.
    Constants.APP_SERVICE_INTENT = new Intent();
    Constants.APP_SERVICE_INTENT.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".EventService");
    Constants.APP_SERVICE_INTENT.putExtra("frequency", 1);
    Constants.APP_SERVICE_INTENT.putExtra("stop_service", true);
    startService(Constants.APP_SERVICE_INTENT);
  }
  
  /**
   * When the 'Back' key is pressed, an end-of-app stat is
   * recorded; the activity finishes once the stat has been
   * written (see ADD_STATS in doAsyncCRUDCallback).
   */
  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so the activity stays open until the ADD_STATS callback
    // arrives; the stat key joins to end:mobile:app.
    String[] stats = { "end", "mobile", "app" };
    ContentValues cv = new ContentValues();
    cv.put("KEY", FQUtils.join(stats, ":"));
    AsyncCRUD addStats = new AsyncCRUD(appContext, this, CRUD_ACTION.CREATE, QUERY_ID.ADD_STATS, cv);
    addStats.run();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Order values 0 and 1 put More before Settings.
    menu.add(0, MORE,       0, R.string.options_menu_more);
    menu.add(0, SETTINGS,   1, R.string.options_menu_settings);
    return true;
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Both items resolve their target by class name under the configured package, as
    // onOptionsClick does; any other id starts nothing but still reports the item as handled.
    Intent i = new Intent();
    
    switch (item.getItemId()) {
      case MORE:
        i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".More");
        startActivity(i);
        break;

      case SETTINGS:
        i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Settings");
        startActivity(i);
        break;
    }
    
    return true;
  }

  /**
   * buildButtonIcons
   *     build the UI application icons based on
   *     the buttons defined for the festival.
   */
  public void buildButtonIcons() {
    // With no buttons (for example, the button query returned no rows), four default features are
    // added to the global list: calendar, souvenir-cam, map and admission.
    ArrayList<FeatureButton> buttonList = Globals.getAppButtonList();
    if (buttonList.isEmpty()) {
      FeatureButton button1 = new FeatureButton();
      button1.setButtonProperty("BUTTON_FEATURE", "calendar");
      Globals.addAppButtonToList(button1);
      
      FeatureButton button2 = new FeatureButton();
      button2.setButtonProperty("BUTTON_FEATURE", "souvenir-cam");
      Globals.addAppButtonToList(button2);
      
      FeatureButton button3 = new FeatureButton();
      button3.setButtonProperty("BUTTON_FEATURE", "map");
      Globals.addAppButtonToList(button3);
      
      FeatureButton button4 = new FeatureButton();
      button4.setButtonProperty("BUTTON_FEATURE", "admission");
      Globals.addAppButtonToList(button4);
    }
    
    TableLayout featuresLayout = (TableLayout) findViewById(R.id.features_layout);
    // Shared row parameters: full width with centred content, applied to each TableRow committed
    // below.
    TableRow.LayoutParams lp   = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    
    int width = 0;
    int height = 0;
    // Only the buttons whose feature resolves are shown, so only they are counted.
    int icons_total = 0;
    for (FeatureButton button : buttonList) {
      if (Globals.getAppFeature(button.getButtonProperty("BUTTON_FEATURE")) != null) { icons_total++; }
    }
    // The first row takes half of the resolvable icons, rounded down, and the second row takes the
    // rest; three or fewer icons stay on one row. For example, 5 icons give rows of 2 and 3, 7
    // give 3 and 4, and 8 give 4 and 4.
    int icons_per_row = icons_total / 2;
    int icon_count = 0;
    TableRow tr = null;
    
    // Icon size shrinks as the first row grows: 70dp for a single row of up to three, or for two
    // per row; 60dp at three per row; 50dp at four or more.
    if (icons_total <= 3) {
      icons_per_row = icons_total;
      width = FQUtils.convertDipToPx(70);
      height = FQUtils.convertDipToPx(70);
    }
    else if (icons_per_row == 2) {
      width = FQUtils.convertDipToPx(70);
      height = FQUtils.convertDipToPx(70);
    }
    else if (icons_per_row == 3) {
      width = FQUtils.convertDipToPx(60);
      height = FQUtils.convertDipToPx(60);
    }
    else { // 4 or more per row
      width = FQUtils.convertDipToPx(50);
      height = FQUtils.convertDipToPx(50);
    }
    
    // This second pass places the same filtered buttons; icon_count counts only resolvable
    // features, so it stops exactly at icons_total.
    for (FeatureButton button : buttonList) {
      Feature feature = Globals.getAppFeature(button.getButtonProperty("BUTTON_FEATURE"));
      if (feature == null) { continue; }
      
      // A souvenir-cam button starts a GET_MEDIA_DATA query for frame media; the callback acts
      // only when the returned name is map_image, so this class makes no change from that result.
      if (feature.getId().equals("souvenir-cam")) {
        ContentValues cvDB = new ContentValues();
        cvDB.put("name", "frame%");
        cvDB.put("feature", "souvenir-cam");
        cvDB.put("cache", "true");
        AsyncCRUD getMediaData = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_MEDIA_DATA, cvDB);
        getMediaData.run();
      }
      
      icon_count++;
      
      // The first icon opens the first row; the second row is opened when the first is committed.
      if (icon_count == 1) {
        tr = new TableRow(this);
        tr.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
      }
      
      // Only icons in the first row get a 30dp bottom margin, which spaces the two rows apart.
      if (icon_count <= icons_per_row) {
        tr.addView(addButtonToLayout(button, width, height, FQUtils.convertDipToPx(30)));
      }
      else {
        tr.addView(addButtonToLayout(button, width, height, 0));
      }
      
      // A row is committed when it reaches icons_per_row or when the last icon is placed. With a
      // single row, icons_per_row equals icons_total and no further row is opened; otherwise the
      // next row is opened here and committed at the last icon.
      if (icon_count == icons_per_row || icon_count == icons_total) {
        tr.setLayoutParams(lp);
        featuresLayout.addView(tr);
        
        if (icons_per_row < icons_total) {
          tr = new TableRow(this);
          tr.setLayoutParams(lp);
          tr.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        }
      }
    }
  }
  
  /*
   * onOptionsClick()
   *      opens the selected activity when 
   *      the more or settings icon is selected.
   */
  public void onOptionsClick(View v) {
    // The clicked view's id picks the target; views with other ids start nothing.
    Intent i = new Intent();
    
    if (v.getId() == R.id.option_more_layout) {
      i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".More");
      startActivity(i);
    }
    
    else if (v.getId() == R.id.option_settings_layout) {
      i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Settings");
      startActivity(i);
    }
  }
  
  @Override
  public void init() { }
  
  @Override
  public boolean configure(int res_id) { return false; }
  
  /*
   * doAsyncCRUDCallback()
   *      Callback function executed when the asynchronous 
   *      tasks have completed.
   */
  @Override
  public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
    FQUtils.logEvent(Log.DEBUG, "LandingActivity", "doAsyncCRUDCallback", "Enter: " + queryId);
    // Each case handles the query that just finished; ADD_STATS uses neither the cursor nor cv.
    switch (queryId) {
      case GET_FESTIVAL_INFO:
        
        if (qryResult.getCount() > 0) {
          qryResult.moveToFirst();
          // FEST_LAND_URL holds JSON whose url field names the landing background image.
          String landingJson = qryResult.getString(qryResult.getColumnIndex("FEST_LAND_URL"));
          final ImageView landingBG = (ImageView) findViewById(R.id.landing_background);
          final TextView festTitle = (TextView) findViewById(R.id.fest_title);
          TextView festDescription = (TextView) findViewById(R.id.fest_description);
          LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header_layout);
          String festName = qryResult.getString(qryResult.getColumnIndex("FEST_NAME"));
          String festDesc = qryResult.getString(qryResult.getColumnIndex("FEST_DESC"));
          
          // A non-empty festival name replaces the global APP_TITLE.
          if (!FQUtils.isStringEmpty(festName)) {
            Globals.setGlobalString("APP_GLOBALS", "APP_TITLE", festName);
          }
          
          String landingUrl = "";
          if (!FQUtils.isStringEmpty(landingJson)) {
            // Malformed JSON is logged and leaves landingUrl empty, so the text-header branch
            // below runs instead.
            try {
              JSONObject jsonObj = new JSONObject(landingJson);
              landingUrl = jsonObj.getString("url");
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          
          // With a background image, the header is hidden and the title and description are left
          // unset.
          if (!FQUtils.isStringEmpty(landingUrl)) {
            headerLayout.setVisibility(View.INVISIBLE);
            final String imgUrl = landingUrl;
            
            (new Thread(new Runnable() {
              public void run() {
                // The bitmap is fetched off the UI thread, then posted through festTitle so the
                // ImageView is changed on the UI thread.
                final Bitmap bitmap = ImageHelper.getThumbnailBitmap(imgUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
                
                festTitle.post(new Runnable() {
                  public void run() {
                    landingBG.setImageBitmap(bitmap);
                    landingBG.setVisibility(View.VISIBLE);
                    landingBG.invalidate();
                  }
                });
              }
            })).start();
          }
          else {
            Theme theme;
            String app_theme = Globals.getGlobalString("APP_GLOBALS", "THEME");
            if (app_theme != null) {
              theme = Globals.getAppTheme(app_theme);
            }
            else {
              theme = Globals.getAppTheme("black");
            }
            
            // Without an image, the title and description take the theme's icon font colour, empty
            // values are hidden with GONE, and the window's root view gets the theme background.
            View root = landingBG.getRootView();
            
            if (!FQUtils.isStringEmpty(festName)) {
              festTitle.setText(festName);
              festTitle.setTextColor(theme.getIconFontColor());
            }
            else {
              festTitle.setVisibility(View.GONE);
            }
            
            if (!FQUtils.isStringEmpty(festDesc)) {
              festDescription.setText(festDesc);
              festDescription.setTextColor(theme.getIconFontColor());
            }
            else {
              festDescription.setVisibility(View.GONE);
            }
            
            root.setBackgroundColor(theme.getBackground());
          }
        }
        
        break;
      case GET_FESTIVAL_BUTTONS:
        FQUtils.logEvent(Log.DEBUG, "LandingActivity", "doAsyncCRUDCallback", "GET_FESTIVAL_BUTTONS");
        
        // Each row becomes a FeatureButton whose FUNCTION column names its feature; rows whose
        // feature Globals cannot resolve stay in the list but are skipped when icons are drawn.
        if (qryResult.moveToFirst()) {
          do {
            String btnText = qryResult.getString(qryResult.getColumnIndex("TITLE"));
            String btnIcon = qryResult.getString(qryResult.getColumnIndex("ICON"));
            String btnConfig = qryResult.getString(qryResult.getColumnIndex("CONFIG"));
            String btnFunction = qryResult.getString(qryResult.getColumnIndex("FUNCTION"));
            
            if (!FQUtils.isStringEmpty(btnIcon)) {
              // ICON holds JSON with a url field; if it fails to parse, the raw column text is
              // kept as the icon address.
              try {
                JSONObject jsonObj = new JSONObject(btnIcon);
                btnIcon = jsonObj.getString("url");
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            
            FeatureButton button = new FeatureButton();
            button.setButtonProperty("BUTTON_TEXT", btnText);
            button.setButtonProperty("BUTTON_ICON", btnIcon);
            button.setButtonProperty("BUTTON_CONFIG", btnConfig);
            button.setButtonProperty("BUTTON_FEATURE", btnFunction);
            Globals.addAppButtonToList(button);
          }
          while (qryResult.moveToNext());
        }
        
        // Runs even when no rows came back, in which case buildButtonIcons adds its defaults.
        buildButtonIcons();
        break;
      case GET_BANNER_INFO:
        FQUtils.logEvent(Log.WARN, "LandingActivity", "GET_BANNER_INFO", "qryResult.getCount: " + qryResult.getCount());
        
        // The view is given the global banner list, not the cursor; the rows are only counted to
        // decide whether to update it.
        if (qryResult.getCount() > 0) {
          bannerView.setBannerCount(Globals.getBanners());
        }
        break;
      case GET_MEDIA_DATA:
        // Only a map_image result matters here: any returned row sets APP_MAP_IMAGE to true.
        if (cv.getAsString("name").equals("map_image")) {
          if (qryResult.moveToFirst()) {
            Globals.setGlobalString("APP_GLOBALS", "APP_MAP_IMAGE", "true");
          }
        }
        break;
      case ADD_STATS:
        // Reached after the back-key stat is written; this is the only place where the activity
        // finishes itself.
        this.finish();
        break;
    }
    FQUtils.logEvent(Log.DEBUG, "LandingActivity", "doAsyncCRUDCallback", "Exit: " + queryId);
  }
  
  /*
   * Builds the layout for one icon button, to be added to a TableRow
   * @param FeatureButton button - button whose feature includes the icon resource
   * @param int width - width of icon to be displayed
   * @param int height - height of icon displayed
   * @param marginBottom - bottom margin of the button
   */
  private LinearLayout addButtonToLayout(final FeatureButton button, int width, int height, int marginBottom) {
    // lp is the container's row parameters; its width is set below from the icon width.
    LinearLayout ll     = new LinearLayout(this);
    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    Theme theme;
    String app_theme = Globals.getGlobalString("APP_GLOBALS", "THEME");
    if (app_theme != null) {
      theme = Globals.getAppTheme(app_theme);
    }
    else {
      theme = Globals.getAppTheme("black");
    }
    // The only caller passes buttons whose feature resolves, so feature is non-null here and in
    // the click handler.
    final Feature feature = Globals.getAppFeature(button.getButtonProperty("BUTTON_FEATURE"));
    
    ll.setGravity(Gravity.CENTER_HORIZONTAL);
    ll.setOrientation(LinearLayout.VERTICAL);

    ImageView ivIcon = new ImageView(this);
    ivIcon.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
    ivIcon.setScaleType(ScaleType.FIT_XY);
    
    // The icon bitmap is loaded once and cached on the button: a remote thumbnail when BUTTON_ICON
    // is set and loads, otherwise the feature's bundled icon resource. Later calls with the same
    // button reuse the cached bitmap.
    if (button.getIconBitmap() == null) {
      String iconUrl = button.getButtonProperty("BUTTON_ICON");
      if (!FQUtils.isStringEmpty(iconUrl)) {
        Bitmap iconBitmap = ImageHelper.getThumbnailBitmap(iconUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), true, false);
        if (iconBitmap != null) {
          button.setIconBitmap(iconBitmap);
        }
        else {
          button.setIconBitmap(BitmapFactory.decodeResource(getResources(), feature.getIconResId()));
        }
      }
      else {
        button.setIconBitmap(BitmapFactory.decodeResource(getResources(), feature.getIconResId()));
      }
    }
    
    ivIcon.setImageBitmap(button.getIconBitmap());
    
    // With a height but no width, the width follows the bitmap's aspect ratio: a 120x80 bitmap at
    // height 60 gives 120*60/80 = 90, and the container aligns left instead of centring.
    if (height > 0) {
      ivIcon.getLayoutParams().height = height;
      
      if (width == 0) {
        width = (button.getIconBitmap().getWidth() * height) / button.getIconBitmap().getHeight();
        ivIcon.getLayoutParams().width = width;
        ll.setGravity(Gravity.LEFT);
      }
    }
    
    if (width > 0) { 
      ivIcon.getLayoutParams().width  = width;
    }

    TextView tvIconName = new TextView(this);
    // The feature's name resource is the label unless the button carries its own BUTTON_TEXT.
    String iconName = getString(feature.getNameResId());
    
    if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
      iconName = button.getButtonProperty("BUTTON_TEXT");
    }
    tvIconName.setText(iconName);
    
    // White is the fallback when getAppTheme returned null.
    if (theme != null) {
      tvIconName.setTextColor(theme.getIconFontColor());
    }
    else {
      tvIconName.setTextColor(Color.WHITE);
    }
    
    tvIconName.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
    tvIconName.setPadding(5, 5, 5, 5);
    
    // The container is 1.5 times the icon width, rounded: a 70px icon gives 105, and a 45px icon
    // gives round(67.5) = 68.
    lp.width = (int) Math.round(width * 1.5);
    lp.setMargins(0, 0, 0, marginBottom);
    
    ll.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent();
        
        // Map routing: with APP_DIRECTIONS set, the feature's own entry class opens. Otherwise, a
        // site map image alone opens MapImage with its URL, a map-google entry alone opens
        // MapView, and both or neither fall back to the entry class.
        if (feature.getId().equals("map")) {
          if (Globals.getGlobalBool("APP_GLOBALS", "APP_DIRECTIONS")) {
            i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
          }
          else {
            boolean hasMapImage = true;
            boolean hasMapGoogle = true;
            
            if (FQUtils.isStringEmpty(Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP"))) {
              hasMapImage = false;
            }
            if (FQUtils.isStringEmpty(Globals.getGlobalString("APP_FEATURES", "map-google"))) {
              hasMapGoogle = false;
            }
            if (hasMapImage && !hasMapGoogle) {
              String siteMapUrl = Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP");
              i.putExtra("MAP_URL", siteMapUrl);
              i.putExtra("MAP_TAG", "map_image");
              i.putExtra("IMAGE_CACHE", false);
              i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapImage");
            }
            else if (hasMapGoogle && !hasMapImage) {
              i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapView");
            }
            else {
              i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
            }
          }
        }
        else {
          i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
        }
        
        // Label, icon bitmap and config are forwarded as extras only when present; empty text and
        // config are left out.
        if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
          i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
        }
        if (button.getIconBitmap() != null) {
          i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
        }
        if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG"))) {
          i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));
        }
        
        startActivity(i);
      }
    });
    
    // The container is vertical, so the icon sits above its label.
    ll.setLayoutParams(lp);
    ll.addView(ivIcon);
    ll.addView(tvIconName);
    
    return ll;
  }
  
}
