/*
 * Shows and toggles the user's check-in state for the app's check-in feature. init(Bundle) starts
 * an async query. doAsyncCRUDCallback reads the first row of the result into message strings and
 * service intervals, checks whether the current time falls in a configured time range, and sets up
 * the button, checkbox and message WebView. onClickCheckin flips the stored CHECKIN_STATE.
 * Checking in may first pass through a GPS settings prompt and then finishUserCheckin, which sets
 * up an identity and calls startCheckinService; checking out stops the post and refresh services.
 * State is shared through the CHECKIN_STATE, CHECKIN_SHARE and CHECKIN_FBID preferences and
 * through the service intents held in Globals.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CheckinActivity extends MireTraActivity implements AsyncCRUDCallback, AsyncUpdateCallback
{
	// request codes for the location settings screen
	private static final int	REQUEST_GPS_WHILE_CHECKING_IN	= 2318;
	private static final int	REQUEST_GPS_WHILE_CHECKING_OUT	= 824;

	/**
	 * Launch parameters stored by init(Bundle); the query callback reads BUTTON_TEXT and
	 * BUTTON_ICON_BITMAP from it, so init(Bundle) has to run before the callback.
	 */
	private Bundle			mParams;
	/**
	 * Created in onCreate, then filled in steps: the query callback adds the intervals and
	 * lifetime, and finishUserCheckin adds identityId, identitySource and share. The same bundle
	 * goes as the checkinBundle extra to both services.
	 */
	private Bundle			mServiceParams;
	private LocationManager	mLocMgr;
	private CheckBox		cbCheckinShare;
	/**
	 * Holds the Facebook id read from the CHECKIN_FBID preference, which may be null.
	 */
	private String			checkinAnon;
	/**
	 * Message strings taken from query columns and shown in the WebView as the state changes.
	 */
	private String			checkinFBID;
	private String			checkinFacebook;
	private String			checkinUnavail;
	private String			notCheckedIn;

	/**
	 * 1 means share and 0 means do not share; mirrors the CHECKIN_SHARE preference and is forced
	 * to 0 when Facebook authorization fails.
	 */
	private int				checkinShare;
	/**
	 * 0 is not checked in and 1 is checked in; onClickCheckin rereads it from CHECKIN_STATE before
	 * toggling, so the preference is what counts.
	 */
	private int				checkinState;
	private Button			btCheckinAction;
	private WebView			wvCheckinMsg;
	/**
	 * Each instance's own banner, started in onStart and stopped in onStop.
	 */
	private BannerImageView	bannerView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		super.setContentView(R.layout.checkin_layout);
		
		bannerView = new BannerImageView(this);

		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView); 
		
		// set up the location manager used to detect if GPS is enabled
		mLocMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		cbCheckinShare = (CheckBox) findViewById(R.id.checkin_share_checkbox);
		btCheckinAction = (Button) findViewById(R.id.checkin_action_button);
		wvCheckinMsg = (WebView) findViewById(R.id.checkin_state_message);

		
		// Store the user's sharing choice (1 = share, 0 = do not share)
		cbCheckinShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// This also fires when code calls setChecked and the state changes, so changes
				// made by code in the callback or in the authorize handlers are stored as well.
				if (isChecked)
				{
					checkinShare = 1;
					FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_SHARE", 1);
				}
				else
				{
					checkinShare = 0;
					FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_SHARE", 0);
				}
			}
		});
		
		mServiceParams = new Bundle();
		// Paired with the "end" entry written in onDestroy.
		FQUtils.writeToStats("view", "mobile", "checkin");
	}

	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#onStart()
	 */
	@Override
	public void onStart(){
		super.onStart();
		// Banners run only between onStart and onStop.
		bannerView.startBanners();	
	}

	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#onStop()
	 */
	@Override
	public void onStop(){
		super.onStop();
		bannerView.stopBanners();		
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		FQUtils.writeToStats("end", "mobile", "checkin");
	}

	@Override
	public void init()
	{
	}

	public void init(Bundle params)
	{
		FQUtils.logEvent(Log.INFO, "CheckinActivity", "init", "Enter");
		mParams = params;

		// Initiate async query to retrieve the checkin info
		ContentValues cvDB = new ContentValues();
		// The check-in info query is keyed by the app id from the globals.
		cvDB.put("id", Integer.valueOf(Globals.getGlobalInt("APP_GLOBALS", "APP_ID")));
		// The result comes back through doAsyncCRUDCallback with GET_CHECKIN_INFO.
		new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_CHECKIN_INFO, cvDB).run();
	}

	@Override
	public boolean configure(int res_id)
	{
		// Always returns false.
		return false;
	}

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID id, Cursor qryResult, ContentValues cv)
	{

		// A null cursor is ignored and the views keep their layout defaults.
		if (qryResult != null)
		{
			// Only the first row is read.
			qryResult.moveToFirst();

			switch (id)
			{
			case GET_CHECKIN_INFO:
			{
				Feature infoFeature = Globals.getAppFeature("checkin");
				Resources res = Constants.APP_CONTEXT.getResources();

				// Get the strings that will be displayed in the WebView control
				String checkinTimeRange = qryResult.getString(qryResult.getColumnIndex("CHECKIN_TIME_RANGES"));
				checkinUnavail = qryResult.getString(qryResult.getColumnIndex("UNAVAILABLE"));
				notCheckedIn = qryResult.getString(qryResult.getColumnIndex("NOT_CHECKED_IN"));
				checkinAnon = qryResult.getString(qryResult.getColumnIndex("ANONYMOUS_MSG"));
				checkinFacebook = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_MSG"));

				// Copied into mServiceParams so the services get these values once check-in
				// starts.
				mServiceParams.putInt("MOVING_INTERVAL", qryResult.getInt(qryResult.getColumnIndex("MOVING_INTERVAL")));
				mServiceParams.putInt("STATIONARY_INTERVAL", qryResult.getInt(qryResult.getColumnIndex("STATIONARY_INTERVAL")));
				mServiceParams.putInt("LIFETIME", qryResult.getInt(qryResult.getColumnIndex("CHECKIN_LIFETIME")));

				// Assign the passed title and icon or the feature's defaults
				TextView tvTitle = (TextView) findViewById(R.id.title);
				// A title passed at launch takes priority over the feature's default name; the
				// icon below follows the same rule.
				if (mParams.containsKey("BUTTON_TEXT"))
				{
					tvTitle.setText(mParams.getString("BUTTON_TEXT"));
				}
				else
				{
					tvTitle.setText(infoFeature.getNameResId());
				}
				
				ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
				if (mParams.containsKey("BUTTON_ICON_BITMAP"))
				{
					ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
				}
				else
				{
					ivIcon.setImageResource(infoFeature.getIconResId());
				}

				// Can this app do check in at this time?
				boolean isInCheckinRange = false;

				// Retrieve user sharing preference (default is to share)
				checkinShare = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_SHARE", 1);

				// Use the current checkin state to determine what to display on
				// the button
				checkinState = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_STATE", 0);

				// Retrieve user facebook identifier (might be null)
				checkinFBID = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_FBID", null);
		
				// Check to see if we are in a valid checkin time range
				if (!FQUtils.isStringEmpty(checkinTimeRange))
				{
					Date nowDttm = new Date();
					Date startDttm = new Date();
					Date endDttm = new Date();
					// Each range is a JSON array entry with start and end strings in this pattern;
					// Z expects a numeric offset such as +0200.
					SimpleDateFormat sdfAPI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					try {
						JSONArray jsonArray = new JSONArray(checkinTimeRange);
						// The first range that contains now wins, and both ends are inclusive. For
						// example, with a range from 08:00:00 to 10:00:00 and now at exactly
						// 10:00:00, the check passes.
						for (int i=0; i<jsonArray.length(); i++){
							JSONObject jsonObj = (JSONObject)jsonArray.get(i);
							String startStr = (String) jsonObj.get("start");
							String endStr = (String) jsonObj.get("end");
							// Entries whose start or end is empty are skipped.
							if (!FQUtils.isStringEmpty(startStr) && !FQUtils.isStringEmpty(endStr))
							{
								startDttm = sdfAPI.parse(startStr);
								endDttm = sdfAPI.parse(endStr);
								if ((nowDttm.getTime() >= startDttm.getTime()) && (nowDttm.getTime() <= endDttm.getTime()))
								{
									isInCheckinRange = true;
									break;
								}
							}
						}
					} catch (JSONException e) {
					} catch (ParseException e) {
					}
				}
				
				// Outside every range the check-in controls are hidden or locked.
				if (!isInCheckinRange)
				{
					// disable controls and display "unavailable" message
					cbCheckinShare.setChecked(true);
					cbCheckinShare.setClickable(false);
					btCheckinAction.setVisibility(View.GONE);
					wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinUnavail), "text/html", "utf-8", null);
					
					// Check to see if we STILL have the service running from before
					if (checkinState == 1)
					{
						// Uses the intent saved when the service was started. If that is gone, an
						// intent is rebuilt by class name only when the service is reported
						// running.
						Intent i = Globals.getCheckinPostServiceIntent();
						if (i == null)
						{
							String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
									+ ".CheckinPostService";
							if (FQUtils.isServiceRunning(className))
							{
								i = new Intent();
								i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
										+ ".CheckinPostService");
							}
						}
						if (i != null)
						{
							stopService(i);
						}

						i = Globals.getCheckinRefreshServiceIntent();
						if (i == null)
						{
							String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
									+ ".CheckinRefreshService";
							if (FQUtils.isServiceRunning(className))
							{
								i = new Intent();
								i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
										+ ".CheckinRefreshService");
							}
						}
						if (i != null)
						{
							stopService(i);
						}
						// Resetting the state makes the next visit show the not-checked-in view.
						checkinState = 0;			
						FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_STATE", 0);
					}
					
				}
				
				else // *isInCheckinRange*
				{
					// enable the controls and set the display info
					if (checkinShare == 0)
					{
						cbCheckinShare.setChecked(false);
					}
					else
					{
						cbCheckinShare.setChecked(true);
					}
	
					// Not checked in shows a green "check in" button; checked in shows a red
					// "check out" button.
					if (checkinState == 0)
					{
						btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_GREEN));
						btCheckinAction.setText(res.getString(R.string.checkin));
						cbCheckinShare.setClickable(true);
						wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(notCheckedIn), "text/html", "utf-8", null);
					}
					else
					{
						btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_RED));
						btCheckinAction.setText(res.getString(R.string.checkout));
						// The share choice stays locked while checked in.
						cbCheckinShare.setClickable(false);  // use same flag until checkin is finished
						if (checkinShare == 0)
						{
							wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinAnon), "text/html", "utf-8", null);
						}
						else
						{
							FQUtils.logEvent(Log.INFO, "CheckinActivity", "doAsyncCRUDCallback", "facebook checkin message");
							wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinFacebook), "text/html", "utf-8", null);
						}
					}
				}
				break;
			}
			default:
				break;
			}
			// The cursor is closed here once it has been read.
			if (!qryResult.isClosed())
				qryResult.close();
		}
	}
	/**
	 * Toggles the user's check in state: checks in (starting the check in
	 * services) or checks out (stopping them), warning about the GPS setting.
	 * 
	 * @param v the clicked view
	 */
	public void onClickCheckin(final View v)
	{
		Resources res = Constants.APP_CONTEXT.getResources();

		// Reread from preferences so the toggle goes by the stored state.
		checkinState = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CHECKIN_STATE", 0);
		if (checkinState == 0)
		{
			// The state is saved before the GPS prompt and identity steps, so the button already
			// reads "check out" while those steps are pending.
			checkinState = 1;
			FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_STATE", 1);
			cbCheckinShare.setClickable(false); // use same flag until checkin
												// is finished
			btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_RED));
			btCheckinAction.setText(res.getString(R.string.checkout));

			// checking in, warn user if GPS (location) IS ***NOT***
			// enabled
			if (!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				// Get confirmation before going to System Settings to enable GPS				
				FQUtils.logEvent(Log.WARN, "CheckinActivity", "Checking in", "GPS is NOT enabled");
				AlertDialog.Builder builder = new AlertDialog.Builder((Activity) v.getContext());
				builder.setTitle(this.getString(R.string.checkin_enable_gps));
				builder.setMessage(this.getString(R.string.checkin_enable_gps_msg));
				builder.setCancelable(true);
				builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_WHILE_CHECKING_IN);
					}
				});
				builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finishUserCheckin(v.getContext());
					}
				});
				// Back goes on as Cancel does
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finishUserCheckin(v.getContext());
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				finishUserCheckin(v.getContext());
			}
		}
		else
		{
			// Current state is CHECKED_IN so stop the service
			checkinState = 0;
			FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_STATE", 0);
			FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_FBID", null);
			cbCheckinShare.setClickable(true);
			btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_GREEN));
			btCheckinAction.setText(res.getString(R.string.checkin));
			wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(notCheckedIn), "text/html", "utf-8", null);

			// Same stop logic as in the query callback: use the saved intent, or rebuild one only
			// if the service is running.
			Intent i = Globals.getCheckinPostServiceIntent();
			if (i == null)
			{
				String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService";
				if (FQUtils.isServiceRunning(className))
				{
					i = new Intent();
					i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
							+ ".CheckinPostService");
				}
			}
			if (i != null)
			{
				stopService(i);
			}

			i = Globals.getCheckinRefreshServiceIntent();
			if (i == null)
			{
				String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService";
				if (FQUtils.isServiceRunning(className))
				{
					i = new Intent();
					i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
							+ ".CheckinRefreshService");
				}
			}
			if (i != null)
			{
				stopService(i);
			}
			// checking out, warn user if GPS (location) IS enabled			
			if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				FQUtils.logEvent(Log.WARN, "CheckinActivity", "Checking out", "GPS IS enabled");
				AlertDialog.Builder builder = new AlertDialog.Builder((Activity) v.getContext());
				builder.setTitle(this.getString(R.string.checkin_disable_gps));
				builder.setMessage(this.getString(R.string.checkin_disable_gps_msg));
				builder.setCancelable(true);
				builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_WHILE_CHECKING_OUT);
					}
				});
				builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();		
			}
		}
	}

	/**
	 * Always starts CheckinPostService with the bundle. The refresh service and the Facebook feed
	 * dialog are added only when identityId is non-empty and share is 1, so an anonymous check-in,
	 * which has share 0, starts only the post service.
	 */
	private void startCheckinService(Bundle checkinParams){		
		
		// Start the service
			Intent i = new Intent();
			i.setClassName(this.getPackageName(),
					Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService");
			i.putExtra("checkinBundle", checkinParams);
			FQUtils.logEvent(Log.INFO, "CheckinActivity", "startService", "Enter");
			startService(i);
			// Saved so checkout can stop exactly this service.
			Globals.setCheckinPostServiceIntent(i);									
			
			String fbId = checkinParams.getString("identityId");
			int fbShare = checkinParams.getInt("share");
			if (!FQUtils.isStringEmpty(fbId) && (fbShare == 1))
			{
				
				// Start the 'refresh' service as well
				Intent refreshIntent = new Intent();
				refreshIntent.setClassName(this.getPackageName(),
						Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
								+ ".CheckinRefreshService");
				refreshIntent.putExtra("checkinBundle", checkinParams);
				FQUtils.logEvent(Log.INFO, "CheckinActivity", "refreshIntent", "Start");
				this.startService(refreshIntent);		
				
				Globals.setCheckinRefreshServiceIntent(refreshIntent);
				
				// Also send the 'posting to facebook' message
				Facebook facebook = Globals.getFacebook();
				// The locale prefixes the global keys; with the default "EN" the keys are
				// ENFACEBOOK_MSG and ENFACEBOOK_URL.
				String locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", "EN");
				String fbMsg = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_MSG");
				String fbUrl = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");
				Bundle params = new Bundle();
				params.putString("name", Globals.getGlobalString("APP_GLOBALS", "APP_TITLE"));
				params.putString("caption", fbMsg);
				params.putString("picture", Globals.getGlobalString("APP_GLOBALS", "ICON_URL"));
				// A link is added only when a URL is configured.
				if (!FQUtils.isStringEmpty(fbUrl)) 
				{
					params.putString("link", fbUrl);
				}

				// The feed dialog's outcome does not affect the services, which are already
				// running; errors only show a toast.
				facebook.dialog(CheckinActivity.this, "feed", params, new Facebook.DialogListener()
				{
					@Override
					public void onFacebookError(FacebookError e) {
						Toast.makeText(CheckinActivity.this, R.string.facebook_not_posted, 1000).show();

					}

					@Override
					public void onError(DialogError e) {
						Toast.makeText(CheckinActivity.this, R.string.facebook_not_posted, 1000).show();

					}

					@Override
					public void onComplete(Bundle values) {
					}

					@Override
					public void onCancel() {
					}
				});
			}
	}
	/**
	 * Sets identityId and identitySource in mServiceParams from the share choice, then starts the
	 * check-in services. A share value of 0 identifies the user anonymously by device; otherwise
	 * the Facebook id is used, and without a saved session the services start once authorize
	 * has given it, or anonymously when it gives none.
	 */
	private void finishUserCheckin(final Context context) {
		// Anonymous path: the user is identified by a hash of the device id.
		if (checkinShare == 0)
		{
			wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinAnon), "text/html", "utf-8", null);
			TelephonyManager telephonyMgr;
			telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			MessageDigest m;
			final byte[] thedigest;
			try
			{
				// The UTF-8 bytes of the device id are hashed with MD5 into 16 bytes. Each byte is
				// written as two lowercase hex digits, for example byte -1 becomes "ff", which
				// gives a 32-character id.
				byte[] bytesOfMessage = telephonyMgr.getDeviceId().getBytes("UTF-8");
				m = MessageDigest.getInstance("MD5");
				thedigest = m.digest(bytesOfMessage);
				
				// identify the user anonymously by the hex form of the hashed device id
				StringBuilder hexDigest = new StringBuilder();
				for (byte b : thedigest)
				{
					hexDigest.append(String.format("%02x", b));
				}
				mServiceParams.putString("identityId", hexDigest.toString());
			}
			catch (UnsupportedEncodingException e1)
			{
				// Without the hash, the raw device id is used as the identity.
				mServiceParams.putString("identityId", telephonyMgr.getDeviceId());
			}
			catch (NoSuchAlgorithmException e)
			{
				mServiceParams.putString("identityId", telephonyMgr.getDeviceId());
			}
			mServiceParams.putString("identitySource", "anonymous");
			mServiceParams.putInt("share", checkinShare);
		}
		else
		{
			mServiceParams.putString("identitySource", "facebook");
			// user wishes to share, try grab the token from store, if there is
			// one.
			final Facebook facebook = Globals.getFacebook();

			// A saved session is reused. Otherwise authorize runs, and its result comes back
			// through the else branch of onActivityResult; the services start from its listener.
			if (!SessionStore.restore(facebook, Constants.APP_CONTEXT))
			{
				// Utilize authorize.
				facebook.authorize((Activity) context, Globals.getFacebookPermissions(), new Facebook.DialogListener()
				{

					@Override
					public void onCancel()
					{
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onCancel", "Enter");

						// not logged in, so check in without sharing
						checkinShare = 0;
						// Through the change listener this also stores CHECKIN_SHARE as 0, so
						// later visits default to not sharing.
						cbCheckinShare.setChecked(false);
						finishUserCheckin(context);
					}

					@Override
					public void onComplete(Bundle values)
					{
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onComplete", "Enter");
						// If the session cannot be saved, only a log entry is written and no
						// service is started here.
						if (SessionStore.save(facebook, Constants.APP_CONTEXT))
						{
							// record the version of the local session
							SessionStore.setLocalVersion(Constants.APP_CONTEXT, 1);
							FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onComplete", "checkinFacebook");
							wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinFacebook), "text/html",
									"utf-8", null);
							FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_FBID", SessionStore.getFacebookID(Constants.APP_CONTEXT));
							mServiceParams.putString("identityId", SessionStore.getFacebookID(Constants.APP_CONTEXT));
							mServiceParams.putInt("share", checkinShare);
							// start the service
							startCheckinService(mServiceParams);
						}
						else
						{
							// error saving auth info.
							FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onComplete", "failed to save session");

						}
					}

					@Override
					public void onError(DialogError e)
					{
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onError", e.getMessage());

						// not logged in, so check in without sharing
						checkinShare = 0;
						cbCheckinShare.setChecked(false);
						finishUserCheckin(context);
					}

					@Override
					public void onFacebookError(FacebookError e)
					{
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onFacebookError", e.getMessage());

						// something went wrong, so default user to not sharing.
						checkinShare = 0;
						cbCheckinShare.setChecked(false);
						
						Toast.makeText(Constants.APP_CONTEXT, "Facebook error .. not logged in", Toast.LENGTH_SHORT).show();
						finishUserCheckin(context);
					}
				});
				// Returning here keeps the final startCheckinService call from running before
				// authorization finishes.
				return;
			}
			else
			{
				// user has already authorized Facebook
				FQUtils.logEvent(Log.INFO, "CheckinActivity", "onClickCheckin", "user has facebook auth");
				wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinFacebook), "text/html", "utf-8", null);
				FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CHECKIN_FBID", SessionStore.getFacebookID(Constants.APP_CONTEXT));
				mServiceParams.putString("identityId", SessionStore.getFacebookID(Constants.APP_CONTEXT));
				mServiceParams.putInt("share", checkinShare);		

				
			}
		}
		// Reached on the anonymous path and on the restored-session path.
		startCheckinService(mServiceParams);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, check-in continues whatever the result code is and whether or
		// not GPS is now on.
		if (requestCode == REQUEST_GPS_WHILE_CHECKING_IN) {
			finishUserCheckin(this);
		}
		else if (requestCode == REQUEST_GPS_WHILE_CHECKING_OUT) {
		}
		else {
			// Any other result is passed to Facebook, which triggers the authorize listener set in
			// finishUserCheckin.
			Facebook facebook = Globals.getFacebook();
			facebook.authorizeCallback(requestCode, resultCode, data);			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION id, AsyncUpdate.ASYNC_RETURN_CODE result, ContentValues data) {
		
	}
}
