/*
 * Shows the details of one event and lets the user favourite it into a device calendar, buy
 * tickets, open maps, play media and share it on Facebook or Twitter. Once init(Bundle) runs, it
 * starts the detail, place and media queries, passing this activity as the callback.
 * doAsyncCRUDCallback handles each result by its QUERY_ID and fills its part of the screen, and
 * the media result starts the photos query that builds the cover flow. Callbacks store eventTitle,
 * eventPlace and eventDate, which the calendar button and share messages read later. Twitter
 * posting goes through a shared-preference flag so that onResume can open the message panel after
 * the auth screen returns.
 */
package com.miretra.api.components;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.api.BannerImageView;
import com.miretra.api.CalendarEvent;
import com.miretra.api.Constants;
import com.miretra.api.CoverFlow;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.FeatureButton;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Implements AsyncCRUDCallback to receive query results, and DialogInterface.OnClickListener,
 * whose onClick here has an empty body.
 */
public class DetailsActivity extends MireTraActivity implements AsyncCRUDCallback, DialogInterface.OnClickListener {

	private ArrayList<EventMedia> mEventMediaList;
	private CoverFlow mCoverFlow;
	private ImageView mVideoIcon;
	/**
	 * This instance's own banner, which its onStart and onStop start and stop.
	 */
	private BannerImageView bannerView;
	private Bundle mParams;
	private Animation animPopIn;
    private Animation animPopOut;
    /**
     * Panel inside the layout that holds the editable tweet; tweetMsg shows it and
     * onClickEventDialog hides it.
     */
    private ViewGroup postMsgLayout;
    private TwitterButton twitterBtn;
    /**
     * Set from the TITLE column by the detail callback, then read by the calendar insert and both
     * share messages.
     */
    private String eventTitle;
    /**
     * Set from the PLACE column by the place callback; stays empty when that query returns no row,
     * so the calendar insert gets an empty location.
     */
    private String eventPlace;
    /**
     * Copied from the date heading after the detail callback formats it; the share messages in the
     * same callback read it.
     */
    private String eventDate;
    /**
     * Event id taken from the "ID" extra, 0 if absent; used for stats, the favourite tag and the
     * Facebook button.
     */
    private int mEventId;
    private FacebookButton facebookBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail_layout);
		
		// Banner is created in code and placed in lower_banner_layout; onStart and onStop call
		// into it, so it must exist before the activity becomes visible.
		bannerView = new BannerImageView(this);
    	FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
    	bannerLayout.addView(bannerView);
    	
    	// Build the coverflow if event media is available
		mCoverFlow = (CoverFlow) findViewById(R.id.event_gallery);
		// The event media list is shared through Globals; the photos branch and ImageAdapter read
		// its size, so it is emptied here so entries left by an earlier screen are not counted.
		if (Globals.getEventMediaList() != null) {
			Globals.getEventMediaList().clear();
		} else {
			Globals.setEventMediaList(new ArrayList<EventMedia>());
		}
		
		animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
        animPopOut = AnimationUtils.loadAnimation(this, R.anim.popout);
        postMsgLayout = (ViewGroup) findViewById(R.id.event_dialog_layout);
        // Empty defaults keep the calendar insert from receiving null when no title or place row
        // arrives.
        eventTitle = "";
        eventPlace = "";
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onRestart", "Enter");

	}

	
	/**
	 * Reads the event id, sets the heading text and icon, then starts the detail, place and media
	 * queries with one set of values and logs a "view" stat.
	 */
	public void init(Bundle params) {
		mParams = params;
		
		int id = 0;
		if (params.containsKey("ID")) id = params.getInt("ID");
		mEventId = id;
		
		ContentValues cvDB = new ContentValues();
		// Keys are lower-case "id" and "event_id"; the media callback later reads "event_id" from
		// the values it is handed.
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		cvDB.put("event_id", id);

		// Write the calendar icon
		Feature calendarFeature = Globals.getAppFeature("calendar");
		
		// Write the title, icon & subtitle if present
		TextView tvTitle = (TextView)findViewById(R.id.title);
		// A caller-supplied button caption wins over the default event title string.
		if (params.containsKey("BUTTON_TEXT"))
			tvTitle.setText(params.getString("BUTTON_TEXT"));
		else
			tvTitle.setText(R.string.event_title);
		
		ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
		// A caller-supplied icon bitmap wins; only without it is the calendar feature's icon
		// resource used.
		if (params.containsKey("BUTTON_ICON_BITMAP")) 
			ivIcon.setImageBitmap((Bitmap)params.get("BUTTON_ICON_BITMAP"));
		else 
			ivIcon.setImageResource(calendarFeature.getIconResId());
		
		// Fetch the event detail
		AsyncCRUD getEventDetails = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_DETAIL, cvDB);
		// All three queries share cvDB, so each one filters by the same app id and event id.
		getEventDetails.run();
		
		// Fetch the place detail
		AsyncCRUD getEventPlace = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_PLACE, cvDB);
		getEventPlace.run();

		// Fetch the event media detail
		AsyncCRUD getMediaDetails = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_MEDIA, cvDB);
		getMediaDetails.run();
		
		// Pairs with the "end" stat written in onDestroy for the same event id.
		FQUtils.writeToStats("view", "mobile", "detail", String.valueOf(mEventId));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onStart", "Enter");
    	// Banners rotate only while the screen is visible; onStop halts them.
    	bannerView.startBanners();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Have we been sent here by the Twitter Auth activity?
		boolean auth = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", false);
		if (auth) {
			// Reset the twitter flag
			FQUtils.setSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", false);
			
			String authToken = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_token", null);
	        String authSecret = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_secret", null);
	        // The panel opens only when both the token and the secret were saved by the auth
	        // screen; otherwise the return is silent.
	        if (!FQUtils.isStringEmpty(authToken) && !FQUtils.isStringEmpty(authSecret)){
				tweetMsg();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onStop", "Enter");
    	bannerView.stopBanners();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes the stats pair opened by init with "view".
		FQUtils.writeToStats("end", "mobile", "detail", String.valueOf(mEventId));
	}
	@Override
	public boolean configure(int res_id) {
		// Not Used
		return false;
	}

	@Override
	public void init() {
		// Not Used
		
	}
	
	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		FQUtils.logEvent(Log.DEBUG, "DetailsActivity", "doAsyncCRUDCallback", "queryId: " + queryId);

		// A null cursor ends handling at once, so for the media query the photos query is never
		// started.
		if (qryResult == null)
			return;
		
		switch (queryId) {
			case GET_EVENT_DETAIL:
			{
				// An empty result leaves the whole detail section, including its buttons, without
				// text or listeners.
				if (qryResult.moveToFirst()) {
					// Build the event detail section
					TextView tvHeadingTitle = (TextView)findViewById(R.id.detail_heading_title);
					TextView tvHeadingTeaser = (TextView)findViewById(R.id.detail_heading_teaser);
					TextView tvHeadingDate = (TextView)findViewById(R.id.detail_heading_date);
					TextView tvHeadingTix = (TextView)findViewById(R.id.detail_ticket_info);
					
					eventTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
					tvHeadingTitle.setText(eventTitle);			
					
					// Check for a teaser
					String teaser = qryResult.getString(qryResult.getColumnIndex("TEASER"));
					// The teaser view is hidden rather than left blank when there is no teaser.
					if (!FQUtils.isStringEmpty(teaser)){
						tvHeadingTeaser.setText(teaser);
					} else {
						tvHeadingTeaser.setVisibility(View.GONE);
					}
					
					// Check for ticket info
					String ticketInfo = qryResult.getString(qryResult.getColumnIndex("TICKET_INFO"));
					
					if (!FQUtils.isStringEmpty(ticketInfo)) {
						tvHeadingTix.setVisibility(View.VISIBLE);
						tvHeadingTix.setText(ticketInfo);
					} else {
						tvHeadingTix.setVisibility(View.GONE);
					}
					
					boolean isFullDay = false;
					// Only a FULL_DAY value of exactly 1 marks an all-day event; any other value
					// is treated as timed.
					if (qryResult.getInt(qryResult.getColumnIndex("FULL_DAY")) == 1) isFullDay = true;							

					Date startDate = null;
					Date endDate = null;
					// Both output patterns come from string resources, so their layout follows the
					// app's locale strings.
					SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.date_format));
	            	SimpleDateFormat fullDayFormat = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.fullday_format));

	            	try {
						String start = qryResult.getString(qryResult.getColumnIndex("START"));
						// Empty START or END leaves that date null; a parse error jumps to the
						// catch, skipping the rest of the date block while the description and
						// buttons below still run.
						if (!FQUtils.isStringEmpty(start)) startDate = Constants.QUERY_DATETIME_FORMAT.parse(start); 
						String end = qryResult.getString(qryResult.getColumnIndex("END"));
						if (!FQUtils.isStringEmpty(end)) endDate = Constants.QUERY_DATETIME_FORMAT.parse(end); 
						
						// A full-day event with both dates shows "start - end" in the full-day
						// format. If either date is missing, the generic all-day text is shown.
						// A timed event without a start shows no date.
						if (isFullDay) {
							String dateStr;
							if ((startDate != null) && (endDate != null)) {
								dateStr = fullDayFormat.format(startDate) + " - " + fullDayFormat.format(endDate);
							} else {
				            	dateStr = Constants.APP_CONTEXT.getString(R.string.all_day_event);
						    }

							tvHeadingDate.setText(dateStr);
						} else if (startDate != null) {
							tvHeadingDate.setText(dateFormat.format(startDate));				
						}
						// Captures whatever the heading shows, which for a timed event with no
						// start is the heading's existing text.
						eventDate = tvHeadingDate.getText().toString();
					} catch (ParseException e1) {
						e1.printStackTrace();
					}

	            	// Create the event description
					String descText = qryResult.getString(qryResult.getColumnIndex("DESCRIPTION"));
					WebView wvDescription = (WebView)findViewById(R.id.event_info);
		
					if (!FQUtils.isStringEmpty(descText)) {
						// The meta tag declares UTF-8 so the WebView reads non-ASCII description
						// text correctly.
						String wvHtml = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>"
							+ descText + "</body></html>";

						try {
							// URLEncoder turns spaces into '+', which the WebView would show
							// literally, so they become spaces again; a real '+' was encoded as
							// %2B and survives. For example "a b+c" becomes "a+b%2Bc", then "a
							// b%2Bc".
							wvDescription.loadData(URLEncoder.encode(wvHtml, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}					

					final ImageView calBtn = (ImageView) findViewById(R.id.add_to_calendar);
					twitterBtn = (TwitterButton) findViewById(R.id.twitter_post);
					facebookBtn = (FacebookButton) findViewById(R.id.facebook_post);
					
					Button buyBtn = (Button) findViewById(R.id.buy_ticket_btn);
					
					// Final copies so the click listener below can read the parsed dates.
					final Date calStart = startDate;
					final Date calEnd = endDate;
					// A positive FAVOURITE marks the event as already added; CALENDAR_ID is the
					// calendar row created then.
					final int favId = qryResult.getInt(qryResult.getColumnIndex("FAVOURITE")); 
					final int calId = qryResult.getInt(qryResult.getColumnIndex("CALENDAR_ID")); 

					// The tag stores "signedEventId:calendarRowId": positive id means favourited,
					// negative means not. Event 42 with row 7 gives "42:7"; not favourited gives
					// "-42:0". Event id 0 gives "0:0", read as not favourited.
					if (favId > 0) {
						// Write the calendar / favourite icon
						calBtn.setImageResource(R.drawable.star_yellow);
						calBtn.setTag(mEventId+":"+calId);
					} else {
						calBtn.setImageResource(R.drawable.star_white);
						calBtn.setTag((mEventId * -1)+":"+0);
					}

					calBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// -1 means no calendar is selected in memory; the stored CALENDAR_PREF
							// is tried next.
							int calPref = (int) Globals.getAppCalendar().getSelectedCalendar();
							if (calPref == -1) {
								// Reset from preferences
								calPref = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CALENDAR_PREF", -1);
							}
							
							FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "onFavouriteClick", "calPref: "+ calPref);
							
							// Still no calendar: list the device calendars and ask, or tell the
							// user none exist, and stop this click without toggling.
							if (calPref == -1){
								ArrayList<CalendarEvent.CalendarListItem> myCalList = Globals.getAppCalendar().getCalendars();
								
								final ArrayList<CharSequence> calEntries = new ArrayList<CharSequence>(); 
								final ArrayList<Integer> calEntryValues = new ArrayList<Integer>();
								
								for (CalendarEvent.CalendarListItem cal : myCalList) {
									calEntries.add(cal.getCalendarName());
									calEntryValues.add((int) cal.getCalendarId());
								}
								
								final CharSequence[] calPrefEntries = calEntries.toArray(new CharSequence[calEntries.size()]);
								final Integer[] calPrefEntryValues = calEntryValues.toArray(new Integer[calEntryValues.size()]);
								
								// With exactly one calendar it is selected silently, but the
								// favourite toggles only on the next tap.
								if (calPrefEntryValues.length == 1) {
									Globals.getAppCalendar().setSelectedCalendar(calPrefEntryValues[0]);
									return;
								} else if (calPrefEntryValues.length > 1) {
									AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
									builder.setTitle(R.string.calendar_not_setup_title);
									
									// -1 preselects no item; choosing a row sets the selected
									// calendar right away.
									builder.setSingleChoiceItems(calPrefEntries, -1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
											// User selected a calendar id
											Globals.getAppCalendar().setSelectedCalendar(calPrefEntryValues[item]);
										}
									});
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Re-running the click now finds a selected calendar
											// and continues to the toggle; with no row chosen, the
											// same dialog appears again.
											calBtn.performClick();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
									return;
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
									builder.setTitle("Alert Dialog with ListView and Radio button");
									builder.setTitle(R.string.calendar_not_setup_title);
									builder.setMessage(R.string.calendar_not_available_msg);
									
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											return;
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
									return;
								}
							}

							// Calendar always needs to be reset
							Globals.getAppCalendar().setSelectedCalendar(calPref);
							
							// The tag, not the query row, holds the current state, so repeated
							// taps keep toggling between add and remove.
							String[] idList = ((String) v.getTag()).split(":");
							int favId = Integer.parseInt(idList[0]);
							long calId = Long.parseLong(idList[1]);
							int eventId;							
							if (favId > 0) {
								eventId = favId;
							} else {
								eventId = favId * -1;
							}
							boolean okToCRUD = true;
							CRUD_ACTION crudAction = CRUD_ACTION.CREATE;
							QUERY_ID crudId = QUERY_ID.ADD_MY_EVENT;
							ContentValues cv = new ContentValues(); 
							cv.put("EVENT_ID", eventId);	
							
							// Removing deletes the calendar row, flips the tag to "-id:0" and
							// sends a DELETE for the stored favourite.
							if (favId > 0) {
								// Remove the event from the calendar
								Globals.getAppCalendar().removeEvent(calId);
								
								// Update the database
								calBtn.setImageResource(R.drawable.star_white);
								calBtn.setTag((favId * -1)+":"+0);
								
								FQUtils.writeToStats("remove", "mobile", "calendar", String.valueOf(eventId));
								Toast.makeText(DetailsActivity.this, Constants.APP_CONTEXT.getString(R.string.calendar_removed_ok),
										Toast.LENGTH_SHORT).show();
								cv.put("ACTION", "DELETE");
								crudAction = CRUD_ACTION.DELETE;
								crudId = QUERY_ID.DELETE_MY_EVENT;
							} else if (calStart == null) {
								// An event without a start can't be put in the calendar
								Toast.makeText(DetailsActivity.this, Constants.APP_CONTEXT.getString(R.string.calendar_added_failed),
										Toast.LENGTH_SHORT).show();
								okToCRUD = false;
							} else {
								// Add the event to the calendar
								long calEventId;
								long start = calStart.getTime();
								long end;
								if (calEnd == null) {
									// With no end, the event lasts three hours: start plus
									// 10,800,000 ms.
									end = start + (3* 60 * 60 * 1000); // three hours
								} else {
									end = calEnd.getTime();
								}
								
								try {
									// Uses the title and place held at click time, so a place that
									// arrives later is still included.
									calEventId = Globals.getAppCalendar().insertEvent(eventTitle, eventPlace, start, end);
									FQUtils.logEvent(Log.WARN, "AsyncCRUD", "ADD_MY_EVENT", "calEventId: "+ calEventId);
									
									// favId is negative on this path, so negating it gives the
									// positive id: "-42:0" becomes "42:<new row id>".
									String tagString = (favId * -1) + ":" + calEventId;
									calBtn.setImageResource(R.drawable.star_yellow);
									calBtn.setTag(tagString);
									FQUtils.writeToStats("add", "mobile", "calendar", String.valueOf(eventId));
									Toast.makeText(DetailsActivity.this, Constants.APP_CONTEXT.getString(R.string.calendar_added_ok),
											Toast.LENGTH_SHORT).show();
									cv.put("ACTION", "ADD");
									// The new row id is stored with the favourite so a later load
									// can restore it into the tag for removal.
									cv.put("CALENDAR_ID", calEventId);
									crudAction = CRUD_ACTION.CREATE;
									crudId = QUERY_ID.ADD_MY_EVENT;
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(DetailsActivity.this, Constants.APP_CONTEXT.getString(R.string.calendar_added_failed),
											Toast.LENGTH_SHORT).show();
									okToCRUD = false;
								}
							}
							
							// okToCRUD is false only when the event has no start or the calendar
							// insert threw. In that case the stored favourite is left unchanged,
							// so it never records a calendar row that was not created.
							if (okToCRUD) {
								// Add the record to the database
								AsyncCRUD favAdd = new AsyncCRUD(Constants.APP_CONTEXT, DetailsActivity.this, crudAction, crudId, cv);
								favAdd.run();
							}
						}
					});
					
					boolean isFreeEvent = false;
					// Only FREE equal to 1 marks a free event.
					if (qryResult.getInt(qryResult.getColumnIndex("FREE")) == 1) isFreeEvent = true;							

					// Does it have a buy now button
					if (isFreeEvent) {
						// A free event shows the button as a non-clickable label instead of a
						// ticket link.
						buyBtn.setVisibility(View.VISIBLE);
						buyBtn.setText(Constants.APP_CONTEXT.getResources().getString(R.string.free_event));
						buyBtn.setClickable(false);
					} else {
						// Check for a web link
						final String ticketUrl = qryResult.getString(qryResult.getColumnIndex("TICKET_URL"));
						// The ticket URL opens in the app's own web view, whose class name is
						// PACKAGE_NAME plus ".AppWebView".
						if (!FQUtils.isStringEmpty(ticketUrl)) {
							buyBtn.setVisibility(View.VISIBLE);
							buyBtn.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// Launch the app browser
									Intent i = new Intent();
									i.setClassName(DetailsActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");		    		
									i.putExtra("TITLE", getString(R.string.buy_tickets)); 
									i.putExtra("TYPE", "LINK");
									i.putExtra("HTML", ""); 
									i.putExtra("URL", ticketUrl); 
									i.putExtra("CONTEXT", "tickets"); 
									i.putExtra("SUBCONTEXT", "buy");	
									startActivity(i);
								}
							});
						} else {
							// With neither a free flag nor a URL, the button is hidden.
							buyBtn.setVisibility(View.GONE);
						}					
					}

					// The locale is a key prefix for default messages, for example "EN" gives
					// "ENFACEBOOK_MSG".
					String locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", "EN");
					String fbMsg, fbUrl, twitMsg;
					
					// Setup the facebook and twitter sharing
	            	if (Globals.getGlobalString("APP_FEATURES", "sharing-facebook") != null) {
	            		
					    fbMsg =  qryResult.getString(qryResult.getColumnIndex("FACEBOOK_MSG"));
					    fbUrl =  qryResult.getString(qryResult.getColumnIndex("FACEBOOK_URL"));
		
					    String festName = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");	
					    
					    // A per-locale default fills in when the event has no message of its own.
					    if (FQUtils.isStringEmpty(fbMsg)) {
					    	fbMsg = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_MSG");  
					    }
					    // eventDate was set earlier in this callback, so the message gets the
					    // formatted date; empty strings fill two of the slots.
					    fbMsg = FQUtils.updSocialMessage(fbMsg, eventTitle, eventDate, "", "", festName);    
					    
					    if (FQUtils.isStringEmpty(fbUrl)) {
					    	fbUrl = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");  
					    }
					    
					    facebookBtn.setCaption(fbMsg);
					    facebookBtn.setDescription("");
					    facebookBtn.setLink(fbUrl);
					    facebookBtn.setPicture(Globals.getGlobalString("APP_GLOBALS", "ICON_URL"));
					    facebookBtn.setEventId(mEventId);
					    facebookBtn.setVisibility(View.VISIBLE);
	            	} else {
	            		facebookBtn.setVisibility(View.GONE);	
	            	}
	            	
	            	// Twitter sharing follows the same rule: the feature key must be present.
	            	if (Globals.getGlobalString("APP_FEATURES", "sharing-twitter") != null) {
	            		
	            		twitMsg = qryResult.getString(qryResult.getColumnIndex("TWEET"));
	            		
	            		String festName = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");	
	            		
	            		if (FQUtils.isStringEmpty(twitMsg)) {
	            			twitMsg = Globals.getGlobalString("APP_GLOBALS",  locale + "TWITTER_MSG");  
	            		}
	            		twitMsg = FQUtils.updSocialMessage(twitMsg, eventTitle, eventDate, "", "", festName);    
	            		
	            		twitterBtn.setMessage(twitMsg);
	            		twitterBtn.setOnClickListener(new View.OnClickListener() {
	            			public void onClick(View v) {
	            				// With a saved token and secret the panel opens at once; otherwise
	            				// the auth screen runs first.
	            				String authToken = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_token", null);
	            				String authSecret = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_secret", null);

	            				if((authToken != null) && (authSecret != null)) {
	            					// Get a twitter user message
	            					tweetMsg();
	            				} else {
	            					// The flag is set before launching so onResume sees it when
	            					// the auth screen returns.
	            					FQUtils.setSharedPreference(Constants.APP_CONTEXT, "TWITTER_AUTH", true);

	            					// Load the twitter auth app
	            					Intent i = new Intent();
	            					i.setClassName(Constants.APP_CONTEXT.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".TwitterAuth");
	            					startActivity(i);
	            				}
	            			}
	            		});
	            		
	            		twitterBtn.setVisibility(View.VISIBLE);
	            	} else {
	            		twitterBtn.setVisibility(View.GONE);	
	            	}
				} 
				
				break;
			}
			
			case GET_EVENT_PLACE:
			{
				TextView tvHeadingPlace = (TextView)findViewById(R.id.detail_heading_place);
				ImageView ivMap = (ImageView)findViewById(R.id.map_launch) ;

            	// Without a map button the map screens open without its text, icon and config.
            	final FeatureButton button = Globals.getAppButton("map") != null ? Globals.getAppButton("map") : new FeatureButton();
    			
    			if (qryResult.moveToFirst()) {
    				// Build the event place section
           			final int placeId = qryResult.getInt(qryResult.getColumnIndex("PLACE_ID")); 
           			// Latitude is only tested for presence; it decides between the place-specific
           			// map and the overview map.
           			final String latitude = qryResult.getString(qryResult.getColumnIndex("PLACE_LAT"));

    				eventPlace = qryResult.getString(qryResult.getColumnIndex("PLACE"));
        			tvHeadingPlace.setText(eventPlace);

            		// With coordinates, both the place text and the map icon open MapView for this
            		// PLACE_ID.
            		if (!FQUtils.isStringEmpty(latitude)) {
            			tvHeadingPlace.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
				
								Intent i = new Intent();
						  		// Class names are built from the PACKAGE_NAME global; button
						  		// extras are forwarded only when non-empty.
						  		i.setClassName(DetailsActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapView");	
								i.putExtra("PLACE_ID", placeId);

								if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT")))
									i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
								if (button.getIconBitmap() != null)
									i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
								if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG")))
									i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));

								DetailsActivity.this.startActivity(i);	
							}
                		});
            			
            			ivMap.setOnClickListener(new View.OnClickListener() {

    						public void onClick(View v) {
    			
    							Intent i = new Intent();
    					  		i.setClassName(DetailsActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapView");	
    							i.putExtra("PLACE_ID", placeId);
    							if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT")))
    								i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
    							if (button.getIconBitmap() != null)
    								i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
    							if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG")))
    								i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));

    							DetailsActivity.this.startActivity(i);	
    						}
                		});            			
            		} else {
    					// NOTE: View Map => sends user to the map overview screen

        				ivMap.setOnClickListener(new View.OnClickListener() {

    						public void onClick(View v) {
    			
    							Intent i = new Intent();
    					  		// Without coordinates the map icon opens the overview map, and no
    					  		// PLACE_ID is sent.
    					  		i.setClassName(DetailsActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Map");	

    					  		if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT")))
									i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
								if (button.getIconBitmap() != null)
									i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
								if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG")))
									i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));

    							DetailsActivity.this.startActivity(i);	        				
    						}
                		});            			
            			
            		}
    			} else {
    				// No place row: the place heading is hidden and the map icon still opens the
    				// overview map.
    				tvHeadingPlace.setVisibility(View.GONE);
        			
            		// NOTE: bring up the overview map
    				ivMap.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
			
							Intent i = new Intent();
					  		i.setClassName(DetailsActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Map");	

					  		if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT")))
								i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
							if (button.getIconBitmap() != null)
								i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
							if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG")))
								i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));

							DetailsActivity.this.startActivity(i);
						}
                	});
    			}
            	break;
			}
			
			case GET_EVENT_MEDIA:
			{
				final ImageView ivVideoIcon = (ImageView)findViewById(R.id.event_video_icon) ;

				// Check for video thumbnails etc
				if (qryResult.getCount() > 0) {
					qryResult.moveToFirst();		        			
					
					final String thumbUrl = qryResult.getString(qryResult.getColumnIndex("VID_THUMB"));
					if (!FQUtils.isStringEmpty(thumbUrl)) {
						
						// Create a thread to add the play button onto the 
						// thumbnail bitmap
						new Thread(new Runnable() {
		
							public void run() {
								// The event id comes from the values handed to this callback.
								final Bitmap bitmap = ImageHelper.addPlayButton(ImageHelper.getThumbnailBitmap(thumbUrl, cv.getAsInteger("event_id")),
										 BitmapFactory.decodeResource(Constants.APP_CONTEXT.getResources(),R.drawable.playbutton));		
								
								ivVideoIcon.post(new Runnable() {
		
									public void run() {
										// A failed thumbnail leaves the icon's existing image in
										// place.
										if (bitmap != null)
											ivVideoIcon.setImageBitmap(bitmap);		
									}
									
								});
							}		
		        		}).start();
					} else {
						ivVideoIcon.setVisibility(View.GONE);
					}
				
					final String videoUrl = qryResult.getString(qryResult.getColumnIndex("VID_URL"));
					// Without a video URL the icon shows but does nothing when tapped.
					if (!FQUtils.isStringEmpty(videoUrl)) {
						
						ivVideoIcon.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								FQUtils.writeToStats("view", "mobile", "detail", String.valueOf(mEventId), "video");
								
								Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
							    videoIntent.setData(Uri.parse(videoUrl));
							    startActivity(videoIntent);
							}
						});
						
					}

				} else {
					ivVideoIcon.setVisibility(View.GONE);
				}
					
				// The photos query is chained here with the same values, so it runs only after a
				// non-null media result.
				AsyncCRUD getPhotoDetails = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_PHOTOS, cv);
				getPhotoDetails.run();
				break;
			}
			
			case GET_EVENT_PHOTOS: 
			{
				// The cover flow needs more than one item; with one or none it is hidden so its
				// space goes to other content.
				if (Globals.getEventMediaList().size() > 1) {
	        		ImageAdapter coverImageAdapter = new ImageAdapter(this);
	        		mCoverFlow.setAdapter(coverImageAdapter);
	        		// Negative spacing makes neighbouring items overlap; selection changes animate
	        		// over 1000 ms.
	        		mCoverFlow.setSpacing(-25);
	        		mCoverFlow.setSelection(0, true);
	        		mCoverFlow.setAnimationDuration(1000);

	        		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
							// Position indexes the same global list the adapter counts, so item
							// and media stay in step.
							EventMedia eventMedia = Globals.getEventMediaList().get(position);
							if ("video".equals(eventMedia.getMime())) {
								Intent videoIntent = new Intent(Intent.ACTION_VIEW);
								// The video is started from Constants.APP_CONTEXT rather than this
								// activity, so the new-task flag is set, as Android requires when
								// the context is not an activity.
								videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    videoIntent.setData(Uri.parse(eventMedia.getMediaUrl()));
							    Constants.APP_CONTEXT.startActivity(videoIntent);
							} else if ("photo".equals(eventMedia.getMime())) {
								// Launch the image viewer
								Intent i = new Intent();
						  		i.setClassName(DetailsActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PhotoViewer");	
					
								i.putExtra("IMAGE_URL", eventMedia.getMediaUrl()); 
								i.putExtra("IMAGE_WIDTH", eventMedia.getWidth()); 
								i.putExtra("IMAGE_HEIGHT", eventMedia.getHeight()); 
								// The viewer is told not to cache this image.
								i.putExtra("IMAGE_CACHE", false);				
								DetailsActivity.this.startActivity(i);
							}							
						}
	        		});
	        		
					mCoverFlow.setVisibility(View.VISIBLE);
	        	} else {
	        		// Gone because we need the space !
	        		mCoverFlow.setVisibility(View.GONE);
	        	}
				break;
			}
		}
		
		// Each result cursor is closed here after its case, including empty ones; the media cursor
		// is closed after the photos query is started.
		if (!qryResult.isClosed()) qryResult.close();
	}

	@Override
	public void onClick(DialogInterface dialog, int clicked) {
	}

	/**
	 * Builds the text from the button's message and URL, puts it in the editable field and slides
	 * the panel in, so the user can edit it before sending.
	 */
	public void tweetMsg() {
        String message = twitterBtn.getMessage() + twitterBtn.getUrl();
		
        ImageView ivDialogIcon = (ImageView) findViewById(R.id.event_dialog_icon);
        ivDialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.twitter_icon));
        
        EditText tvMessage = (EditText) findViewById(R.id.event_dialog_message);
        tvMessage.setText(message);
        
        postMsgLayout.setVisibility(View.VISIBLE);
        postMsgLayout.startAnimation(animPopIn);
		
	}
	
	/**
	 * Any panel button hides it; only the submit button posts. It sends the edited text using the
	 * consumer key and secret from globals and the saved user token. A TwitterException is printed
	 * and the user is not told.
	 */
	public void onClickEventDialog(View v) {
		postMsgLayout.startAnimation(animPopOut);
		postMsgLayout.setVisibility(View.GONE);
		
		if (v.getId() == R.id.event_dialog_submit) {
			// Build and send the twitter message
			String consumerKey = Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
			String consumerSecret = Globals.getGlobalString("APP_GLOBALS", "TWITTER_SECRET");
			String authToken = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_token", null);
	        String authSecret = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "twitter_secret", null);
	        
	        Twitter twitter = new TwitterFactory().getInstance();
	        AccessToken accessToken = new AccessToken(authToken, authSecret);
	        twitter.setOAuthConsumer(consumerKey, consumerSecret);
	        twitter.setOAuthAccessToken(accessToken);
	        
	        EditText tvMessage = (EditText) findViewById(R.id.event_dialog_message);
	        String message = tvMessage.getText().toString();

	         try {
	                twitter.updateStatus(message);                
	            
	         } catch (TwitterException e) {
	                e.printStackTrace();
	         }
		}
	}	
	
	/**
	 * Supplies the cover-flow views from the global event media list, one per entry.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		private ImageView[] mImages; 
		private FileInputStream fis;

		public ImageAdapter(Context c) {
			mContext = c;
			// Sized to the list at construction; only createReflectedImages fills it.
			mImages = new ImageView[Globals.getEventMediaList().size()];
			FQUtils.logEvent(Log.DEBUG, "DetailsActivity", "ImageAdapter", "Globals.getEventMediaList().size(): " + Globals.getEventMediaList().size());
		}

		/**
		 * For each media bitmap builds a taller copy: the original on top, a 4-pixel gap, then the
		 * mirrored lower half fading out. A 100x80 image gives a 100x40 reflection and a 100x120
		 * result.
		 */
		public boolean createReflectedImages() {
			final int reflectionGap = 4;

			int index = 0;
			for (EventMedia media : Globals.getEventMediaList()) {
				Bitmap originalImage = media.getBitmap();

				int width = originalImage.getWidth();
				int height = originalImage.getHeight();

				Matrix matrix = new Matrix();
				// A y scale of -1 flips the cut-out lower half upside down.
				matrix.preScale(1, -1);

				Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
						height / 2, width, height / 2, matrix, false);

				Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
						(height + height / 2), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmapWithReflection);
				canvas.drawBitmap(originalImage, 0, 0, null);
				Paint deafaultPaint = new Paint();
				// A default Paint draws the gap strip opaque black.
				canvas.drawRect(0, height, width, height + reflectionGap,
						deafaultPaint);

				canvas.drawBitmap(reflectionImage, 0, height + reflectionGap,
						null);

				Paint paint = new Paint();
				// The gradient runs from the original's bottom edge downward; with DST_IN the
				// reflection keeps only the gradient's alpha, so it fades to transparent.
				LinearGradient shader = new LinearGradient(0,
						originalImage.getHeight(), 0,
						bitmapWithReflection.getHeight() + reflectionGap,
						0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				// Set the Transfer mode to be porter duff and destination in
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// Draw a rectangle using the paint with our linear gradient
				canvas.drawRect(0, height, width,
						bitmapWithReflection.getHeight() + reflectionGap, paint);

				ImageView imageView;
				imageView = new ImageView(mContext);
				imageView.setImageBitmap(bitmapWithReflection);
				imageView.setLayoutParams(new Gallery.LayoutParams(120, 180));
				imageView.setScaleType(ImageView.ScaleType.MATRIX);

				mImages[index++] = imageView;
			}
			return true;
		}

		/**
		 * Reads the live global list, so the count follows any change to it.
		 */
		public int getCount() {
			return Globals.getEventMediaList().size();
		}

		public Object getItem(int position) {
			// The position itself serves as the item and the id.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			FQUtils.logEvent(Log.DEBUG, "DetailsActivity", "getView", "position: " + position);

			// A recycled view is reused so scrolling does not allocate a new ImageView per item.
			if (convertView == null) {
				i = new ImageView(mContext);
			} else {
				i = (ImageView)convertView;
			}
			
			// Positions past the list end return the view unchanged, which for a recycled view
			// still shows its old image.
			if (position < Globals.getEventMediaList().size()) {
				i.setImageBitmap(Globals.getEventMediaList().get(position).getBitmap());
				i.setLayoutParams(new Gallery.LayoutParams(130, 130));
				i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	
				((BitmapDrawable)i.getDrawable()).setAntiAlias(true);
			}
			return i;
		}
		
		/**
		 * Returns the size (0.0f to 1.0f) of the views depending on the 'offset'
		 * to the center.
		 */
		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}

	}
}
