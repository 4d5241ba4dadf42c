/*
 * Lets the user share a framed photo by email, by a contest email, through the system share
 * chooser, or by posting it to Facebook or Twitter. init(ContentValues) must run before any click
 * or back press, because it sets mCV, loads the layout, views and animations, and starts the
 * contest query. Its callback shows the contest button when the current time falls in a contest
 * window, then shows the share button and the photo. Facebook and Twitter first open a message
 * dialog. Submit picks the message, authorizes if needed, and hands the upload to UploadPhotoTask.
 * That task reads the post fields the UI thread set just before it started.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class PhotoShareActivity extends MireTraActivity implements AsyncCRUDCallback {

	/**
	 * Any message longer than this is rejected on submit, whether the user typed it or it came
	 * from the locale default.
	 */
	private static final int MAX_MESSAGE_LENGTH = 120;
	/**
	 * Post method codes kept in photoPostMethod and passed to UploadPhotoTask; the shown branches
	 * act only on POST_FACEBOOK and POST_TWITTER.
	 */
	private static final int POST_NONE = 0;
	private static final int POST_FACEBOOK = 1;
	private static final int POST_TWITTER = 2;
	private static final int POST_SMS = 3;
	private static final int POST_OTHER = 4;
	/**
	 * Upper bound in pixels for the longer side of the photo sent to Facebook.
	 */
	private static final int MAX_FACEBOOK_IMAGE_DIMENSION = 720;

	/**
	 * Starts as 0 (POST_NONE) until a Facebook or Twitter button is tapped; submit reads it to
	 * choose the default message and the upload path.
	 */
	private int photoPostMethod;
	private String photoPostMessage;
	private String photoPostUrl;
	private String photoFBToken;
	/**
	 * PNG bytes for the Facebook upload, built on the first Facebook submit and reused on later
	 * ones instead of being encoded again.
	 */
	private byte[] photoByteArray;
	private ImageView ivPhoto;
	private String mContestEmail;
	private String mContestSubject;
	private String mContestBody;
	/**
	 * Launch values; the shown code reads "PATH" as the photo file path and "ORIENTATION" to lock
	 * the screen orientation.
	 */
	private ContentValues mCV;
	private ViewGroup shareLayout;
	private ViewGroup postMsgLayout;
	private ProgressBar mProgressBar;
	private Animation animIn;
	private Animation animOut;
	private Animation animPopIn;
	private Animation animPopOut;
	private ImageView shareBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so the photo can use the whole screen.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Clears the Twitter auth flag on creation so one left from an earlier run cannot start an
		// upload in onResume.
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", false);
	}

	public void init(final ContentValues cv) {
		FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "init(CV)", "Enter");
		mCV = cv;
		// Any value other than "landscape", null included, locks the screen to portrait.
		if ("landscape".equals(cv.getAsString("ORIENTATION"))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.photo_share);

		//==============
		// animations
		//==============
		animIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		animOut = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
		animPopOut = AnimationUtils.loadAnimation(this, R.anim.popout);
		
		shareLayout = (ViewGroup) findViewById(R.id.photoshare_options_layout);
		postMsgLayout = (ViewGroup) findViewById(R.id.photoshare_dialog_layout);
		
		mProgressBar = (ProgressBar) findViewById(R.id.photo_share_post_progress);
		
		//==================
		// Share button 
		//==================
		shareBtn = (ImageView) findViewById(R.id.photoshare_share);
		// Toggles the share options panel, sliding it out when visible and in when hidden.
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareLayout.getVisibility() == View.VISIBLE) {
					shareLayout.startAnimation(animOut);
					shareLayout.setVisibility(View.GONE);					
				} else {
					shareLayout.setVisibility(View.VISIBLE);
					shareLayout.startAnimation(animIn);
				}
			}
		});
		
		//==========================================================
		// Get camera contest info
		//==========================================================
		ContentValues cvDB = new ContentValues();
		// Queries contest info for this app id. The result comes back through doAsyncCRUDCallback
		// as GET_CAMCONTEST_INFO, which is also where the share button and the photo become
		// visible.
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_CAMCONTEST_INFO, cvDB).run();

	}

	@Override
	public void init() {
		FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "init()", "Enter");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//==============================
		// is this an auth callback
		//==============================
		if (FQUtils.getSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", false)) {
			// Cleared first, so later resumes don't upload again.
			FQUtils.setSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", false);
			String authToken = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_token", null);
			String authSecret = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_secret", null);
			// Uploads only if the auth screen stored both a token and a secret; if the user backed
			// out, nothing is posted.
			if (!FQUtils.isStringEmpty(authToken) &&
					!FQUtils.isStringEmpty(authSecret)) {
				writeToTwitter();
			}			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open share panel; it leaves the activity only when the panel is
		// already hidden.
		if (shareLayout.getVisibility() == View.VISIBLE) {
			shareLayout.startAnimation(animOut);
			shareLayout.setVisibility(View.GONE);
		} else {
			finish();			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results to the Facebook SDK so a login started by authorize() can
		// deliver its result to the DialogListener set up in onClickPhotoShare.
		Globals.getFacebook().authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click handler for every share and dialog button, dispatching on the view id.
	 */
	public void onClickPhotoShare(View v) {
		if (v.getId() == R.id.photoshare_facebook) {
			//===========================
			// Set up for Facebook post
			//===========================
			shareLayout.startAnimation(animOut);
			shareLayout.setVisibility(View.GONE);
			
			ImageView ivDialogIcon = (ImageView) findViewById(R.id.photoshare_dialog_icon);
			ivDialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.facebook_icon));
			postMsgLayout.setVisibility(View.VISIBLE);
			postMsgLayout.startAnimation(animPopIn);
			// Only opens the message dialog; the post happens when the dialog's submit button is
			// pressed.
			photoPostMethod = POST_FACEBOOK;
		} else if (v.getId() == R.id.photoshare_email) {
            String filePath = mCV.getAsString("PATH");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            // The photo is attached as a file URI built from the stored path.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            startActivity(sendIntent);        
		} else if (v.getId() == R.id.photoshare_contest) {
			String filePath = mCV.getAsString("PATH");
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("message/rfc822");
			// Subject, recipient and body come from the contest query; they are empty strings when
			// no contest row was enabled.
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContestSubject);			
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mContestEmail});			
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
			sendIntent.putExtra(Intent.EXTRA_TEXT, mContestBody);			
			startActivity(sendIntent);
		} else if ( v.getId() == R.id.photoshare_other) {
            String filePath = mCV.getAsString("PATH");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Photo");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy the photo");
            // Lets the user pick any app that accepts a JPEG send.
            startActivity(Intent.createChooser(sendIntent, "Select how you want to share:"));
        } else if (v.getId() == R.id.photoshare_twitter) {
			//===========================
			// Set up for Twitter post
			//===========================
			shareLayout.startAnimation(animOut);
			shareLayout.setVisibility(View.GONE);
			
			ImageView ivDialogIcon = (ImageView) findViewById(R.id.photoshare_dialog_icon);
			ivDialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.twitter_icon));
			postMsgLayout.setVisibility(View.VISIBLE);
			postMsgLayout.startAnimation(animPopIn);
			
			// Remembered so submit knows to post to Twitter.
			photoPostMethod = POST_TWITTER;
		} else if (v.getId() == R.id.photoshare_dialog_cancel) {
			postMsgLayout.startAnimation(animPopOut);
			postMsgLayout.setVisibility(View.GONE);
		} else if (v.getId() == R.id.photoshare_dialog_submit) {
			//===========================
			// Get the message
			//===========================
			EditText tvMessage = (EditText) findViewById(R.id.photoshare_dialog_message);
			String message = tvMessage.getText().toString();
			String url = "";
			// An empty message is replaced by a per-locale default: locale "EN" looks up
			// "ENTWITTER_MSG" or "ENFACEBOOK_MSG", then falls back to "APP_TITLE". The Facebook
			// link URL is only set on this default path, so a typed message posts without a link.
			if (FQUtils.isStringEmpty(message)) {
				String locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", "EN");
				if (photoPostMethod == POST_TWITTER) {
					message = Globals.getGlobalString("APP_GLOBALS", locale + "TWITTER_MSG");
				} else if (photoPostMethod == POST_FACEBOOK) {
					message = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_MSG");
					url = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");
				}
				if (FQUtils.isStringEmpty(message)) {
					message = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");
				}
			}
			//=================================
			// Verify message meets requirement
			//=================================
			if (message.length() > MAX_MESSAGE_LENGTH) {
				FQUtils.alertUser(
						PhotoShareActivity.this, 
						getString(R.string.photoshare_dialog_title_text), 
					getString(R.string.photoshare_dialog_limit_msg), 
					false);
			} else {
				//=====================================
				// Close message dialog
				//=====================================
				postMsgLayout.startAnimation(animPopOut);
				postMsgLayout.setVisibility(View.GONE);							
				
				//============================
				// Save message and continue
				//============================
				photoPostMessage = message;
				// Stored in fields because the upload runs later, on the background task or after
				// an auth round-trip.
				photoPostUrl = url;
				if (photoPostMethod == POST_TWITTER) {
					String authToken = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_token", null);
					String authSecret = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_secret", null);
					// Here a stored token only needs to be non-null. onResume also requires it to
					// be non-empty.
					if (authToken != null &&
							authSecret != null) {
						writeToTwitter();				
					} else {
						//============================================
						// Set auth flag so we know to come back here
						//============================================
						FQUtils.setSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", true);
						
						//===========================
						// Start twitter auth
						//===========================
						Intent i = new Intent();
						// The auth activity's class is built from the PACKAGE_NAME global plus
						// ".TwitterAuth", within this app's package.
						i.setClassName(
								Constants.APP_CONTEXT.getPackageName(), 
								Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".TwitterAuth");
						startActivity(i);
					}
				} else if (photoPostMethod == POST_FACEBOOK) {

					//=============================
					// Resize the photo
					//=============================
					if (photoByteArray == null) {
						Bitmap fbBitmap = Globals.getPhotoShareBitmap();
						if (fbBitmap != null) {
							int width = fbBitmap.getWidth();	
							int height = fbBitmap.getHeight();
							
							if (width > MAX_FACEBOOK_IMAGE_DIMENSION || height > MAX_FACEBOOK_IMAGE_DIMENSION) {
								// Keeps the aspect ratio with integer math. 1440x960 gives height
								// 720*960/1440 = 480 and width 720. 960x1440 gives width 480 and
								// height 720. A square goes to the else branch. The height line
								// must run before width is overwritten, since it divides by the
								// old width.
								if (width > height) {
									height = MAX_FACEBOOK_IMAGE_DIMENSION * height / width;
									width = MAX_FACEBOOK_IMAGE_DIMENSION;
								} else {
									width = MAX_FACEBOOK_IMAGE_DIMENSION * width / height;
									height = MAX_FACEBOOK_IMAGE_DIMENSION;
								}
								fbBitmap = Bitmap.createScaledBitmap(fbBitmap, width, height, true);
							}
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value of 100 has no effect on the
							// output.
							fbBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							photoByteArray = stream.toByteArray();
							// Only a scaled copy is freed: ivPhoto still draws the shared bitmap.
							if (fbBitmap != Globals.getPhotoShareBitmap()) {
								fbBitmap.recycle();
							}
						}
					}
					
					final Facebook facebook = Globals.getFacebook();
					// If no saved session can be restored, the SDK login runs first. The upload
					// then starts from onComplete, and only when the new session is saved.
					if (!SessionStore.restore(facebook, Constants.APP_CONTEXT)) {
						facebook.authorize(
								(Activity)v.getContext(), 
								Globals.getFacebookPermissions(), 
								new Facebook.DialogListener() {

							@Override
							public void onCancel() {
								FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onCancel", "Enter");
							}

							@Override
							public void onComplete(Bundle values) {
								FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onComplete", "Enter");
								if (SessionStore.save(facebook, Constants.APP_CONTEXT)) {
									SessionStore.setLocalVersion(Constants.APP_CONTEXT, 1);
									// Uses the token from the login result instead of reading it
									// from the Facebook object.
									writeToFB(values.getString("access_token"));
								}
							}

							@Override
							public void onError(DialogError e) {
								FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onError", e.getMessage());
							}

							@Override
							public void onFacebookError(FacebookError e) {
								FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onFacebookError", e.getMessage());
							}
						});
					} else {
						// A restored session already holds a token, so the upload starts at once.
						writeToFB(facebook.getAccessToken());					
					}				
				}
			}
		}
		// Runs after every click, dialog buttons included, so the options panel never stays open
		// over the dialog.
		if (shareLayout.getVisibility() == View.VISIBLE) {
			shareLayout.startAnimation(animOut);
			shareLayout.setVisibility(View.GONE);
		}
	}

	private void writeToTwitter() {
		FQUtils.logEvent(Log.ERROR, "photoShareActivity", "writeToTwitter", "Enter");
		// The network upload runs on the AsyncTask's worker thread; this method only starts it.
		new UploadPhotoTask().execute(POST_TWITTER);
	}
	
	private void writeToFB(String strToken) {
		// The token is stored before the task starts because doInBackground reads it from this
		// field.
		photoFBToken = strToken;
		new UploadPhotoTask().execute(POST_FACEBOOK);
	}

	@Override
	public boolean configure(int res_id) {
		// This activity takes no configuration and always reports false.
		return false;
	}

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		
		// Only the contest query is handled; other query ids are ignored.
		switch (queryId) {
			case GET_CAMCONTEST_INFO: {
				// Reset first, so the email intents send empty strings when the contest is missing
				// or disabled.
				mContestEmail = "";
				mContestSubject = "";
				mContestBody = "";
				
				// Only the first row is read.
				if (qryResult.getCount() > 0) {
					qryResult.moveToFirst();
					int contestEnabled = qryResult.getInt(qryResult.getColumnIndex("CONTEST_ENABLED"));
					if (contestEnabled == 1) {
						// Expected to hold a JSON array of objects with "start" and "end"
						// timestamps.
						String contestTimeRange = qryResult.getString(qryResult.getColumnIndex("CONTEST_TIME_RANGES"));
						String contestButton = qryResult.getString(qryResult.getColumnIndex("CONTEST_BUTTON"));
						mContestEmail = qryResult.getString(qryResult.getColumnIndex("CONTEST_EMAIL"));
						mContestSubject = qryResult.getString(qryResult.getColumnIndex("CONTEST_SUBJECT"));
						mContestBody = qryResult.getString(qryResult.getColumnIndex("CONTEST_BODY"));
						boolean isInContestRange = false;
						if (!FQUtils.isStringEmpty(contestTimeRange)) {
							Date nowDttm = new Date();
							Date contestStartDttm = new Date();
							Date contestEndDttm = new Date();
							// In this pattern "Z" reads a numeric zone offset such as +0100 at the
							// end of each timestamp.
							SimpleDateFormat sdfAPI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							
							//=====================================================
							// Get the time range, set boolean if in the range.
							//=====================================================
							try {
								JSONArray jsonArray = new JSONArray(contestTimeRange);
								// Stops at the first window that contains the current time; both
								// ends count as inside. Entries with an empty start or end are
								// skipped. A missing key, a bad JSON value or an unparseable time
								// ends the scan with the flag as it stood.
								for(int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObj = (JSONObject) jsonArray.get(i);
									String startStr = (String) jsonObj.get("start");
									String endStr = (String) jsonObj.get("end");
									if (!FQUtils.isStringEmpty(startStr) &&
											!FQUtils.isStringEmpty(endStr)) {
										contestStartDttm = sdfAPI.parse(startStr);
										contestEndDttm = sdfAPI.parse(endStr);
										if (nowDttm.getTime() >= contestStartDttm.getTime() &&
												nowDttm.getTime() <= contestEndDttm.getTime()) {
											isInContestRange = true;
											break;
										}											
									}
								}
								
							} catch (JSONException e) {
							
							} catch (ParseException e) {
							
							}
						}
						// The contest button appears only inside a window; its label is replaced
						// only when the row gives a non-empty one.
						if (isInContestRange) {	
							Button btnContest = (Button) findViewById(R.id.photoshare_contest);
							if (!FQUtils.isStringEmpty(contestButton)) {
								btnContest.setText(contestButton);
							}
							btnContest.setVisibility(View.VISIBLE);
						}
					}
				}
				// Shown whatever the contest outcome, and only after the query returns, so sharing
				// waits for it.
				shareBtn.setVisibility(View.VISIBLE);
				
				//=========================
				// Display framed photo
				//=========================
				FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "onCreate", "Display framed photo");
				ivPhoto = (ImageView) findViewById(R.id.photoshare_image);
				// Draws the shared bitmap. The Facebook branch recycles only its scaled copy so
				// this view keeps a live bitmap.
				ivPhoto.setImageBitmap(Globals.getPhotoShareBitmap());
			}
			break;
		}
	}

	/**
	 * Runs one upload off the UI thread. The argument is the post method code, and the message,
	 * token, byte array and path come from the activity's fields.
	 */
	class UploadPhotoTask extends AsyncTask<Integer, Void, Void> {      

		@Override
        protected void onPreExecute() {
			// The progress bar is shown for the whole upload and hidden in onPostExecute, even if
			// the upload failed.
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
        }
		
		@Override
		protected Void doInBackground(Integer... postMethod) {
			
			// Builds a Twitter configuration from the app's consumer key and secret and the user's
			// stored access token and secret.
			if (postMethod[0] == POST_TWITTER) {
				String consumerKey = Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
				String consumerSecret = Globals.getGlobalString("APP_GLOBALS", "TWITTER_SECRET");
				String authToken = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_token", null);
				String authSecret = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_secret", null);
				ConfigurationBuilder cb = new ConfigurationBuilder();
		        cb.setOAuthConsumerKey(consumerKey);
		        cb.setOAuthConsumerSecret(consumerSecret);
		        cb.setOAuthAccessToken(authToken);
		        cb.setOAuthAccessTokenSecret(authSecret);
		        Configuration conf = cb.build();
		        new OAuthAuthorization(conf);
				
				String filePath = mCV.getAsString("PATH");

		        // Uploads the original file at PATH, not the resized Facebook bytes, with the
		        // saved message as the tweet text. Errors are printed and the task still finishes
		        // normally.
		        ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITTER);
				try {
					upload.upload(new File(filePath), photoPostMessage);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			} else if (postMethod[0] == POST_FACEBOOK) {
				// Nothing is posted when the photo bytes are missing or empty.
				if (photoByteArray != null &&
						photoByteArray.length > 0) {
					Facebook facebook = Globals.getFacebook();
					Bundle params = new Bundle();
					params.putByteArray("photo", photoByteArray);
					// The token, caption and optional link are passed as bytes in the platform
					// default charset, next to the PNG under "photo".
					params.putByteArray("access_token", photoFBToken.getBytes());
					params.putByteArray("caption", photoPostMessage.getBytes());
					if (!FQUtils.isStringEmpty(photoPostUrl)) {
						params.putByteArray("link", photoPostUrl.getBytes());
					}
					try {
						// A blocking Graph API POST to the user's photos, which is why it runs in
						// doInBackground. The response text and any I/O errors are only logged.
						String postResponse = facebook.request("me/photos", params, "POST");
						FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "postResponse: " + postResponse);
					} catch (FileNotFoundException e) {
						FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "FileNotFoundException: " + e.getMessage());
					} catch (MalformedURLException e) {
						FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "MalformedURLException: " + e.getMessage());
					} catch (IOException e) {
						FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "IOException: " + e.getMessage());
					}			
				}
			}
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
        }
	}	
	/**
	 * Logs every outcome of an asynchronous Facebook request: errors at error level, and the
	 * response text at debug level.
	 */
	public class PhotoUploadListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onIOException(IOException e, Object state) {
			FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onIOException", e.getMessage());
		}
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onFileNotFoundException", e.getMessage());
		}
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onMalformedURLException", e.getMessage());
		}
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onFacebookError", e.getMessage());
		}
		@Override
		public void onComplete(String response, Object state) {
			FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "PhotoListener::onComplete", "response: " + response);
		} 
	} 

}
