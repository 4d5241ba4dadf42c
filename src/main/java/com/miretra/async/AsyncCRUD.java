package com.miretra.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.miretra.api.Banner;
import com.miretra.api.Constants;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;

/** Asynchronous CRUD for MireTra
 * 
 */ 
public class AsyncCRUD { 
	
	// MireTra CRUD query identifiers 
	public enum QUERY_ID {GET_FESTIVAL_INFO, GET_FESTIVAL_FEATURES, GET_FESTIVAL_BUTTONS, GET_FESTIVAL_SOCIAL_INFO, GET_ADMISSION_INFO,
						  GET_ALL_EVENTS, GET_EVENT_DETAIL, GET_EVENT_PHOTOS,
						  GET_MORE_INFO, 
					      GET_BANNER_INFO, 
					      GET_EVENT_MEDIA, 
					      GET_EVENT_INFO, GET_EVENT_DIRECTIONS,
					      GET_EVENT_PLACES, GET_EVENT_PLACE,
					      GET_CLIENT_INFO,
					      GET_EVENT_ROUTES, GET_EVENT_CHECKINS,
					      GET_MEDIA_DATA, GET_SPONSORS, GET_SPONSOR_DETAIL, 
					      GET_ALL_PAGES, 
					      GET_CHECKIN_INFO, 
					      GET_CAMCONTEST_INFO,
					      ADD_MY_EVENT, DELETE_MY_EVENT, 
					      ADD_STATS, ADD_NOTIFS};
	// MireTra database actions
	public enum CRUD_ACTION {QUERY, UPDATE, CREATE, DELETE}; 

    // Our handler for asynchronous work 
    private AsyncCRUDCallback mCallback;
    
    // The database access activity context 
    private Context mContext;
    
    // Parms for query functions 
    private ContentValues mParams; 
    
	// The CRUD action to perform 
    private CRUD_ACTION mAsyncCrudAction = null;

	// The query id we are running (from list above) 
    private QUERY_ID mAsyncQueryId = null; 

    // Callers cursor 
    @SuppressWarnings("unused")
	private Cursor mCallbackCursor = null; 

    /** Constructor for async CRUD operations
     *  
     * @param context
     * @param handlerCallback
     * @param queryId
     */
    public AsyncCRUD(Context context, AsyncCRUDCallback handlerCallback, CRUD_ACTION crudAction, QUERY_ID queryId, ContentValues params) {
       mContext = context;
       mCallback = handlerCallback; 
       mParams = params; 
       mAsyncCrudAction = crudAction;
       mAsyncQueryId = queryId; 
    	
    } // end ctor 

    /**
     * Each call builds a new task because an AsyncTask instance can execute only once, which makes
     * run() repeatable. A null action throws at this switch.
     */
    public void run() {
        switch (mAsyncCrudAction) {
        
           case QUERY: { 
        	   // The task ignores its arguments and reads everything it needs from the outer
        	   // fields.
        	   AsyncCRUD.QueryDB dbQueryTask = new QueryDB(); 
        	   dbQueryTask.execute(new String[0]);
           } break;
        
           case UPDATE: { 
        	   AsyncCRUD.UpdateDB dbUpdateTask = new UpdateDB(); 
        	   dbUpdateTask.execute(new String[0]);
           } break;
        
           case CREATE: { 
        	   AsyncCRUD.CreateDB dbCreateTask = new CreateDB(); 
        	   dbCreateTask.execute(new String[0]);
           } break;
        
           case DELETE: { 
        	   AsyncCRUD.DeleteDB dbDeleteTask = new DeleteDB();  
        	   dbDeleteTask.execute(new String[0]);
           } break;
           
        } // end switch 
    } // end run 

    /** Escape a value for use inside a quoted SQL string literal
     * 
     * @param value
     * @return the value with single quotes doubled ("null" for a null value)
     */
    private static String escapeSql(String value) {
    	// Doubling quotes keeps the value inside its literal: it's becomes it''s. A null value
    	// becomes the text null, not SQL NULL. LIKE wildcards such as % and _ are left as they
    	// are.
    	return String.valueOf(value).replace("'", "''");
    }

    /** Read a parameter as an SQL integer literal
     * 
     * @param values
     * @param key
     * @return the integer text, null for a missing value, "NULL" for a non numeric value
     */
    private static String sqlInteger(ContentValues values, String key) {
    	// An absent key or a key holding null returns null, and callers treat that as "no filter".
    	// For example, 42 or "42" gives "42", and "abc" gives "NULL".
    	if (values.get(key) == null) {
    		return null;
    	}
    	Long number = values.getAsLong(key);
    	// Returning "NULL" instead of null keeps the condition in the statement. Nothing compares
    	// equal to NULL in SQL, so that condition then matches no rows.
    	return number == null ? "NULL" : number.toString();
    }


    // ===== QUERY WORKER ===== 
    
    public class QueryDB extends AsyncTask<String, Void, Cursor> {
    	
        private ProgressDialog mProgressDialog; 
        private ProgressBar mProgressBar; 
        private String mProgressMsg;
        
   
        /** Do any preparation required before running this task 
         * 
         */
        @Override
        protected void onPreExecute() {
     	   FQUtils.logEvent(Log.DEBUG, "AsyncCRUD", "QueryDB::doPreExecute", "Enter: " + String.valueOf(mAsyncQueryId));
     	   // Prepare any progress message 
     	   mProgressMsg = ""; 
     	   // This runs on the UI thread before the background work starts. Without params, no
     	   // progress indicator is shown.
     	   if (mParams != null) { 
     		   // Set up the progress indicator 
     		   if (mParams.containsKey("PROGRESS_MSG")) { 
     			   // PROGRESS_MSG wins when both keys are present, so the bar is never shown
     			   // alongside the dialog.
     			   mProgressMsg = mParams.getAsString("PROGRESS_MSG"); 
                   mProgressDialog = new ProgressDialog(mContext);
                   // Cancelable lets the user dismiss the dialog, but the task keeps running and
                   // still calls back.
                   mProgressDialog.setCancelable(true);
                   mProgressDialog.setMessage(mProgressMsg);
                   mProgressDialog.show();
     		   } 
     		   else if (mParams.containsKey("PROGRESS_BAR")) {
    				// PROGRESS_BAR requires the context to be an Activity, or this cast throws.
    				// The bar is only found if that activity's layout contains title_progress.
    				mProgressBar = (ProgressBar) ((Activity) mContext).findViewById(R.id.title_progress);
    				if (mProgressBar != null)
    					mProgressBar.setVisibility(View.VISIBLE);
     		   } 
     	   } 
     	   // All done 
        } // end onPreExecute()
   
        /** doInBackground() is a worker thread, so access to UI resources is not allowed here
         * 
         * @return the query result cursor 
         */
        @Override
        protected Cursor doInBackground(String... cursor) {
     	   FQUtils.logEvent(Log.DEBUG, "AsyncCRUD", "QueryDB::doInBackground", "Enter: " + String.valueOf(mAsyncQueryId));
     	   // Query text variables 
     	   String qrySelect, qryFrom, qryWhere, qryGroup, qryOrder, qryCollate; 
     	   // Any part a case does not set stays empty and adds nothing to the concatenated
     	   // statement.
     	   qrySelect = qryFrom = qryWhere = qryGroup = qryOrder = qryCollate = "";
   
     	   // Set up the query textual parts for the fave quest call 
     	   String mediaMime = "";
     	   
            // Retrieve the user selected locale out of the shared preferences...
    		String localeSetting = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", 
    														  Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT"));			// Default to default locale LOCALE_DEFAULT

    		// localeSetting already falls back to this default when no preference is stored. The
    		// two values feed the paired user-locale and default-locale joins below.
    		String defaultLocale = Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT");

     	   // Determine which query to run 
     	   switch (mAsyncQueryId) { 
     	   
		   		case GET_FESTIVAL_INFO: { 
		   			// Every query aliases an _id column because Android cursor adapters require a
		   			// column with that name.
		   			qrySelect = " select f.id as '_id'," 
		   					  + FQUtils.makeLocaleQuerySelect("title", "FEST_NAME") + "," 
		   					  + FQUtils.makeLocaleQuerySelect("subtitle", "FEST_DESC") + "," 
		   					  + FQUtils.makeLocaleQuerySelect("directions", "FEST_DIRECTIONS") + "," 
		   					  + FQUtils.makeLocaleQuerySelect("map", "FEST_SITE_MAP") + "," 
		   					  + "f.icon as 'FEST_ICON_URL',f.splashscreen as 'FEST_SPLASH_URL',"
		   					  + "f.landingscreen as 'FEST_LAND_URL',f.id as 'FEST_ID',"
		   					  + "f.rssFeed as 'RSS_FEED_URL',"
		   					  + "f.facebookAppId as 'FEST_FACEBOOK_ID',f.facebookAppSecret as 'FEST_FACEBOOK_SECRET',"
		   					  + "f.twitterAppId as 'FEST_TWITTER_ID',f.twitterAppSecret as 'FEST_TWITTER_SECRET',"
		   					+ "f.theme as 'FEST_THEME'"; 		
		   			qryFrom = " from festival f," + FQUtils.makeLocaleQueryFrom("festival", "festival_locales");
		   			// APP_ID limits the festival rows to the running app's festival.
		   			qryWhere = " where f.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + 
		   					" and " + FQUtils.makeLocaleQueryWhere("f.id");

				   break; 
		        }	// end case 
		        
		   		case GET_FESTIVAL_FEATURES: { 
		            qrySelect = " select a.id as '_id',a.id as 'ID',a.featureId as 'FEATURE_ID'"; 
		            qryFrom = " from festival_features a";
		            qryWhere = " where a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID");

						break; 
		        }	// end case 
		        
		   		case GET_FESTIVAL_BUTTONS: { 
		            qrySelect = " select a.id as '_id',a.id as 'ID',a.function as 'FUNCTION',a.config as 'CONFIG',"; 
		            qrySelect += FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," 
		      					+ FQUtils.makeLocaleQuerySelect("image", "ICON"); 		
		            qryFrom = " from buttons a," + FQUtils.makeLocaleQueryFrom("buttons_locales");
		   			qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");
		   			qryOrder = " order by a.weight";

						break; 
		        }	// end case 
		        
		   		case GET_FESTIVAL_SOCIAL_INFO: { 
		            qrySelect = " select a.id as '_id',a.locale as 'LOCALE',a.facebookShareMessage as 'FACEBOOK_MSG',a.facebookShareUrl as 'FACEBOOK_URL',tweetMessage as 'TWITTER_MSG'"; 
		            qryFrom = " from festival_locales a";
		   			// Only rows for the locales named by makeLocaleQueryList and for this app's id
		   			// are returned.
		   			qryWhere = " where a.locale in (" + FQUtils.makeLocaleQueryList() + ") and a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID");

						break; 
		        }	// end case 
		        
		   		case GET_ADMISSION_INFO: { 
		            qrySelect = " select a.id as '_id'," + FQUtils.makeLocaleQuerySelect("admission", "INFO") + ","
		                                                                 + FQUtils.makeLocaleQuerySelect("title", "TITLE") + ","  
		                                                                 + FQUtils.makeLocaleQuerySelect("ticketUrl", "BUY_TICKET_URL") + "," 
		                                                                 + FQUtils.makeLocaleQuerySelect("ticketPhoneNumber", "CALL_NUMBER"); 		
		            qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival_locales");
		   			qryWhere = " where a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + 
		   					   " and " + FQUtils.makeLocaleQueryWhere("a.id");

						break; 
		        }	// end case 
		        
		   		// The first half joins places_locales twice: c holds the place text in the user's
		   		// locale and d in the default locale. nullif turns an empty user-locale title into
		   		// null, so ifnull falls back to the default title. Both joins are inner, so an
		   		// event whose place lacks a row in either locale is left out of that half.
		   		case GET_ALL_EVENTS: { 
					// Events are returned as a UNION of two query sets, once when there
				   	// is a venue (place) for them and once when not 
					String eventSponsorId = null; 
					if (mParams.containsKey("sponsorId")) { 
						// A sponsorId key holding null leaves eventSponsorId null, which drops the
						// sponsor filter. A non-numeric value becomes NULL, and e.sponsorIdId=NULL
						// is never true, so no events match. The same null test adds both the
						// events_sponsorIds table and its join condition, so the two must change
						// together.
						eventSponsorId = sqlInteger(mParams, "sponsorId"); 
					} 
					// Create the query with the venue 
	                qrySelect = " select events.id as '_id',events.id as 'ID'" 
	                				  + ",date(events.start) as 'JULIAN_DATE'"
	                				  + ",datetime(events.start) as 'START'"
	                				  + ",datetime(events.end) as 'END'"
	                				  + ",events.fullDay as 'FULL_DAY'"
	                				  + ",ifnull(events_favourites.id,0) as 'FAVOURITE'" 
	                				  + ",ifnull(events_favourites.calendar_event_id,0) as 'CALENDAR_ID'" 
	                				  + "," + FQUtils.makeLocaleQuerySelect("title", "TITLE") 
	                				  + "," + FQUtils.makeLocaleQuerySelect("teaser", "TEASER") 
	   	                              + "," + FQUtils.makeLocaleQuerySelect("ticketDescription", "TICKET_INFO")
	   	                              + ",ifnull(nullif(c.title,''),d.title) as 'PLACE'"
	   	                              + " from "
	                				  + "events left join events_favourites on events.id=events_favourites.id, " 
	                				  + "places_locales c,places_locales d,"
	                				  + (eventSponsorId != null ? "events_sponsorIds e," : "")
	                				  + FQUtils.makeLocaleQueryFrom("events_locales")
	                				  + " where events.status = 2 and " 
	                				  + FQUtils.makeLocaleQueryWhere("events.id") + " and "
	                				  + (eventSponsorId != null ? "events.id=e.id and e.sponsorIdId=" + eventSponsorId + " and " : "")
	                				  + "events.placeId=c.id and events.placeId=d.id"
	                				  + " and c.locale='" + escapeSql(localeSetting) + "'" 
	                				  + " and d.locale='" + escapeSql(defaultLocale) + "'";
					// Now add the venue free events to the union 
					qryFrom = " UNION ";
					// The venue-free half goes into qryWhere, and " UNION " goes into qryFrom. The
					// fixed order select+from+where+group+order then yields "first select UNION
					// second select group by ... order by ...". Both halves must list the same
					// columns in the same order; '' as PLACE fills the slot that the venue join
					// supplies in the first half.
					qryWhere = " select events.id as '_id',events.id as 'ID'" 
	  				  + ",date(events.start) as 'JULIAN_DATE'" 
	  				  + ",datetime(events.start) as 'START'"  
	  				  + ",datetime(events.end) as 'END'"  
	  				  + ",events.fullDay as 'FULL_DAY'"  
	  				  + ",ifnull(events_favourites.id,0) as 'FAVOURITE'"
	  				  + ",ifnull(events_favourites.calendar_event_id,0) as 'CALENDAR_ID'" 
	  				  + "," + FQUtils.makeLocaleQuerySelect("title", "TITLE")  
	  				  + "," + FQUtils.makeLocaleQuerySelect("teaser", "TEASER")  
	                  + "," + FQUtils.makeLocaleQuerySelect("ticketDescription", "TICKET_INFO")
	                  + ",'' as 'PLACE'"
	                  + " from "
	  				  + "events left join events_favourites on events.id=events_favourites.id, " 
	  				  + (eventSponsorId != null ? "events_sponsorIds e," : "")
	  				  + FQUtils.makeLocaleQueryFrom("events_locales");
	  				// Add the conditions for the venue free events 
					qryWhere += " where events.status = 2 and " 
							  + FQUtils.makeLocaleQueryWhere("events.id") + " and "
			                  + (eventSponsorId != null ? "events.id=e.id and e.sponsorIdId=" + eventSponsorId + " and " : "")
							  + "events.placeId is null"; 
					// Set any group by 
					qryGroup = " group by events.id";
					// Set any ordering 
					qryOrder = " order by START";
						break; 
		        }	// end case 
		        
		   		case GET_EVENT_DETAIL: { 
		            qrySelect = " select events.id as '_id',events.id as 'ID'" 
		            				  + ",datetime(events.start) as 'START'"
		            				  + ",datetime(events.end) as 'END'"
		            				  + ",events.free as 'FREE'"
		            				  + ",events.fullDay as 'FULL_DAY'" + "," 
		            				  + FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," 
		            				  + FQUtils.makeLocaleQuerySelect("teaser", "TEASER") + "," 
		            				  + FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION") + "," 
		                              + FQUtils.makeLocaleQuerySelect("ticketUrl", "TICKET_URL") + "," 
		                              + FQUtils.makeLocaleQuerySelect("ticketDescription", "TICKET_INFO") + "," 
		                              + FQUtils.makeLocaleQuerySelect("tweetMessage", "TWEET") + "," 
		             				  + FQUtils.makeLocaleQuerySelect("facebookShareUrl", "FACEBOOK_URL") + "," 
		                              + FQUtils.makeLocaleQuerySelect("facebookShareMessage", "FACEBOOK_MSG")
		            				  + ",events_favourites.id as 'FAVOURITE',events_favourites.calendar_event_id as 'CALENDAR_ID'";
		            qryFrom = " from "
		            				  + "events" 
		            				  + " left join events_favourites on events.id=events_favourites.id" 
		            				  + "," + FQUtils.makeLocaleQueryFrom("events", "events_locales"); 
		            qryWhere = " where events.status = 2" 
		            				 + " and events.id=" + mParams.getAsInteger("event_id") + " and " 
		            				 + FQUtils.makeLocaleQueryWhere("events.id");
		            // The grouping collapses the rows the joins can produce into one row per
		            // event.
		            qryGroup = " group by events.id";

					break; 
		        }	// end case 		        
		        
		   		// The same url column serves as both thumbnail and media URL. The post-processing
		   		// step later adds a size suffix to the thumbnail name only.
		   		case GET_EVENT_PHOTOS: { 
		            // Get all "photo" media for the event
		            qrySelect = " select ev.id as '_id',ev.id as 'ID'" 
		                    	 + ",ev.url as 'VID_THUMB'" 
		                    	 + ",ev.url as 'VID_URL'" 
		                    	 + ",ev.height as 'THUMB_HEIGHT'" 
		                    	 + ",ev.width as 'THUMB_WIDTH'" ;
		            qryFrom = " from " 
		            				  + "events_photos ev"; 
		            qryWhere = " where ev.id=" + mParams.getAsInteger("event_id");
		            // Set the media mime for local processing
		            mediaMime = "photo";

					break; 
		        }	// end case 
		        
		   		case GET_MORE_INFO: { 
	                qrySelect = " select ii.id as '_id',ii.id as 'MORE_ID'" 
	                					 + ",ii.type as 'TYPE'" + "," 
	                					 + FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," 
	                					 + FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION") + "," 
	                					 + FQUtils.makeLocaleQuerySelect("url", "MORE_URL");
	                qryFrom = " from informationItems ii," + FQUtils.makeLocaleQueryFrom("informationItems", "informationItems_locales");
	                qryWhere = " where ii.status=2" 
	                					 + " and " + FQUtils.makeLocaleQueryWhere("ii.id");

					break; 
		        }	// end case 
		        
		   		// A banner with no duration gets 5.
		   		case GET_BANNER_INFO: { 
		   	        // Retrieve all active banners
		               qrySelect = " select a.id as '_id',a.id as 'BANNER_ID',ifnull(a.duration,5) as 'DURATION'" + "," 
		       				  + FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," 
		       				  + FQUtils.makeLocaleQuerySelect("action", "ACTION") + "," 
		       				  + FQUtils.makeLocaleQuerySelect("internal", "INTERNAL") 
		       				  + ",ifnull(nullif(c.url,''),d.url) as 'URL',ifnull(nullif(c.height,''),d.height) as 'HEIGHT',ifnull(nullif(c.width,''),d.width) as 'WIDTH'"; 
		               // c and d are the same image table joined twice, once per locale.
		               qryFrom = " from banners a,banners_locales_images c,banners_locales_images d"; 
		               qryFrom += "," + FQUtils.makeLocaleQueryFrom("banners_locales"); 
		  	                   
		               // c and d give the image URL and size in the user locale, with the default
		               // locale as fallback. Both joins are inner, so a banner without an image
		               // row in both locales is dropped.
		               qryWhere = " where a.status = 2" 
		            		   + " and " + FQUtils.makeLocaleQueryWhere("a.id")
			  	                   + " and a.id = c.id and a.id = d.id"
			  	                   + " and c.locale='" + escapeSql(localeSetting) + "'" 
			  	                   + " and d.locale='" + escapeSql(defaultLocale) + "'"; 
		               
		               // Group by id to avoid duplicate rows
		               qryGroup = " group by a.id"; 
		               
					break; 
		        }	// end case 
		        
		   		case GET_EVENT_MEDIA: { 
		            // Get all "video" media for the event
		            qrySelect = " select ev.id as '_id',ev.id as 'ID'" 
		                    	 + ",ev.thumb as 'VID_THUMB'" 
		                    	 + ",ev.vid as 'VID_URL'" 
		                    	 + ",0 as 'THUMB_HEIGHT'" 
		                    	 + ",0 as 'THUMB_WIDTH'" ;
		            // THUMB_HEIGHT and THUMB_WIDTH are fixed at 0 here because the video path does
		            // not use them.
		            qryFrom = " from " 
		            				  + "events_videos ev"; 
		            qryWhere = " where ev.id=" + mParams.getAsInteger("event_id");
		            // Set the media mime for local processing
		            mediaMime = "video";

					break; 
		        }	// end case 
		        
		   		case GET_EVENT_INFO: { 
		            qrySelect = " select f.id as '_id'," + FQUtils.makeLocaleQuerySelect("description", "INFO") + "," 
		                                                                 + FQUtils.makeLocaleQuerySelect("url", "WEBSITE"); 		
		            qryFrom = " from festival f," + FQUtils.makeLocaleQueryFrom("festival_locales");
		   			qryWhere = " where f.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + 
		   					   " and " + FQUtils.makeLocaleQueryWhere("f.id");

					break; 
		        }	// end case 
		        
		   		case GET_EVENT_DIRECTIONS: { 
		            qrySelect = " select a.id as '_id'," + FQUtils.makeLocaleQuerySelect("directions", "DIRECTIONS"); 		
		            qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival", "festival_locales");
		   			qryWhere = " where a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + 
		   					   " and " + FQUtils.makeLocaleQueryWhere("a.id");

					break; 
		        }	// end case 
		        
		   		case GET_EVENT_PLACES: { 
		   		   String placeId = ""; 
		  	        // Are we supplied with a map tag filter ?
			  	    if (mParams != null) { 
			  	       if (mParams.containsKey("map_tag")) { 
			  	    	   // The map tag is read but not applied to the query
			  	    	   mParams.getAsString("map_tag"); 
		               } 
			  	       if (mParams.containsKey("placeId")) { 
		               	// The prefix ends in " and " so it can sit directly in front of the status
		               	// test below.
		               	placeId = "places.id = " + mParams.getAsInteger("placeId") + " and "; 
		               } 
			  	    } 
			  	    
		               qrySelect = " select places.id as '_id',places.id as 'PLACE_ID'" 
		               				  + ",places.longitude as 'LONGITUDE',places.latitude as 'LATITUDE'" 
		   	                          + ",places.phoneNumber as 'PHONE_NUMBER'"
		   	                          + "," + FQUtils.makeLocaleQuerySelect("title", "TITLE") 
		               				  + "," + FQUtils.makeLocaleQuerySelect("address", "ADDRESS")
		               				  + "," + FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION")
		   	                          + "," + FQUtils.makeLocaleQuerySelect("url", "PLACE_URL")
		   	                          + ",ifnull(places_tagids.tagIdId,0) as 'TAG_ID'";
		               // The left join keeps untagged places, with TAG_ID 0. The grouping below
		               // keeps one row per place even when it has several tags.
		               qryFrom = " from "
		               				  + "places" 
		               				  + " left join places_tagids on places.id=places_tagids.id" 
	                   				  + "," + FQUtils.makeLocaleQueryFrom("places", "places_locales"); 
		               // Places whose coordinates are null, or whose text starts with 0 (such as 0
		               // or 0.0), are left out.
		               qryWhere = " where "+ placeId + "places.status = 2" 
		            		   + " and " + FQUtils.makeLocaleQueryWhere("places.id") + 
		                            " and (places.longitude is not null and places.longitude not like '0%')" + 
		                            " and (places.latitude is not null and places.latitude not like '0%')";
		               // Set any grouping 
		               qryGroup = " group by places.id";
		               // TITLE is the select alias, so places with equal weight sort by their
		               // localized title.
		               qryOrder = " order by places.weight,TITLE";

					break; 
		        }	// end case 
		        
		   		case GET_EVENT_PLACE: { 
		            // PLACE_LAT becomes an empty string when the place has no latitude. The inner
		            // join on a.placeId=b.id leaves out events without a place.
		            qrySelect = " select a.id as '_id',ifnull(b.latitude,'') as 'PLACE_LAT'" 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("title", "PLACE") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("id", "PLACE_ID"); 		
		            qryFrom = " from events a,places b," + FQUtils.makeLocaleQueryFrom("places_locales");
		   			qryWhere = " where a.id=" + mParams.getAsInteger("event_id") +
		   			           " and a.placeId=b.id and " + FQUtils.makeLocaleQueryWhere("a.placeId");
					break; 
		        }	// end case 

		   		case GET_CLIENT_INFO: { 
		            qrySelect = " select a.id as '_id'"
		            		  + ",a.version as 'VERSION'" 
		            		  + ",a.downloadUrl as 'URL'" 
		           			  + "," + FQUtils.makeLocaleQuerySelect("updateMessageTitle", "TITLE") 
		           			  + "," + FQUtils.makeLocaleQuerySelect("updateMessageBody", "MESSAGE");
		            qryFrom = " from client a,"+ FQUtils.makeLocaleQueryFrom("client", "client_locales");
		            qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");

					break; 
		        }	// end case 
		        
		   		case GET_EVENT_ROUTES: { 
		   	         // Retrieve places' routes (polylines) 

		   				qrySelect = " select a.id as '_id',a.id as 'PLACE_ID'" 
		                + "," + FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," 
		                + FQUtils.makeLocaleQuerySelect("kml", "KML") 
		                + "," + FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION");
		         qryFrom = " from routes a," + FQUtils.makeLocaleQueryFrom("routes", "routes_locales");
		         qryWhere = " where a.status = 2" 
		         		  + " and " + FQUtils.makeLocaleQueryWhere("a.id");

		         // Set any grouping 
		         qryGroup = " group by a.id";

	            	break; 
		        }	// end case 
		        
		   		case GET_EVENT_CHECKINS: { 
		               
		   			// Retrieve checkins   
		   				qrySelect = " select a.id as '_id',a.id as 'ID'" 
		                + ",a.label as 'LABEL',a.identitySource as 'IDENTITY_SRC'" 
		                + ",a.identityId as 'IDENTITY_ID'" 
		                + ",a.latitude as 'LATITUDE'" 
		                + ",a.longitude as 'LONGITUDE'";
		         qryFrom = " from checkins a"; 
		         
		         break; 
		     } // end case 
		        
		   		case GET_MEDIA_DATA: { 
		            	qrySelect = " select a.id as '_id',a.id as 'ID',c.name as 'NAME'" + "," 
		                                    + FQUtils.makeLocaleQuerySelect("url", "URL"); 
		            	qryFrom = " from media a,media_tagids b,mediaTags_locales c," + FQUtils.makeLocaleQueryFrom("media", "media_locales_image");
		           		// Quotes in the name are doubled, but % and _ in it still act as LIKE
		           		// wildcards.
		           		qryWhere = " where a.status = 2 and a.id=b.id and b.tagidid=c.id and c.name like '" + escapeSql(mParams.getAsString("name")) + "'" + 
		           				   " and " + FQUtils.makeLocaleQueryWhere("a.id");

					break; 
		        }	// end case 
		        
		   		case GET_SPONSORS: { 

					String sponsorLevel = null;
					if (mParams.containsKey("sponsorLevel")) {
						sponsorLevel = sqlInteger(mParams, "sponsorLevel");
					}
		            qrySelect = " select a.id as '_id',b.id as 'SPONSOR_ID'" 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("title", "TITLE") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("description", "DESC") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("logo", "LOGO") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("url", "URL"); 		
		            qryFrom = " from sponsorLevels a,sponsors b," + FQUtils.makeLocaleQueryFrom("sponsors_locales");
		   			// Without a sponsorLevel key, sponsors of every level are returned. A
		   			// non-numeric level matches none.
		   			qryWhere = " where " + (sponsorLevel != null ? "a.id=" + sponsorLevel + " and " : "")
		   					 + "a.id=b.sponsorLevelId and " + FQUtils.makeLocaleQueryWhere("b.id");
		   			qryOrder = " order by b.weight";

					break; 
		        }	// end case 

		   		case GET_SPONSOR_DETAIL: { 
					String sponsorId = null;
					if (mParams.containsKey("sponsorId")) {
						sponsorId = sqlInteger(mParams, "sponsorId");
					}
		            qrySelect = " select b.id as '_id',b.id as 'SPONSOR_ID'" 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("title", "TITLE") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("description", "DESC") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("logo", "LOGO") 
		                                                                 + "," + FQUtils.makeLocaleQuerySelect("url", "URL"); 		
		            qryFrom = " from sponsors b," + FQUtils.makeLocaleQueryFrom("sponsors_locales");
		   			// Without a sponsorId key, every sponsor is returned.
		   			qryWhere = " where " + (sponsorId != null ? "b.id=" + sponsorId + " and " : "")
		   					 + FQUtils.makeLocaleQueryWhere("b.id");
					break; 
		        }	// end case 
		        
		   		case GET_ALL_PAGES: { 
					String pageSponsorId = null;
					if (mParams.containsKey("sponsorId")) {
						pageSponsorId = sqlInteger(mParams, "sponsorId");
					}
					
		            qrySelect = " select a.id as '_id',a.id as 'PAGE_ID'" + 
		                        "," + FQUtils.makeLocaleQuerySelect("title", "TITLE") + 
		                        "," + FQUtils.makeLocaleQuerySelect("body", "BODY"); 		
		            // The pages_sponsorIds table is added only when a sponsor filter is given. The
		            // where clause below uses the same test, so the two must stay in step.
		            qryFrom = " from pages a,"
		            + ( pageSponsorId != null ? "pages_sponsorIds e," : "")
		            + FQUtils.makeLocaleQueryFrom("pages", "pages_locales");

		   			qryWhere = " where a.status=2" 
		   			+ " and " + (pageSponsorId != null ? "a.id=e.id and e.sponsorIdId="+pageSponsorId + " and " : "")				
		   					 + FQUtils.makeLocaleQueryWhere("a.id");

					break; 
		        }	// end case 
		        
		   		case GET_CHECKIN_INFO: { 
		            qrySelect = " select a.id as '_id',a.id as 'ID',"
		            		  + "a.checkinMovingInterval as 'MOVING_INTERVAL',a.checkinStationaryInterval as 'STATIONARY_INTERVAL',a.checkinLifetime as 'CHECKIN_LIFETIME',a.checkinTimeRanges as 'CHECKIN_TIME_RANGES',"
		                                                          + FQUtils.makeLocaleQuerySelect("checkinUnavailable", "UNAVAILABLE") + ","
		                                                          + FQUtils.makeLocaleQuerySelect("checkinNotCheckedIn", "NOT_CHECKED_IN") + "," 
		                                                          + FQUtils.makeLocaleQuerySelect("checkinAnonymousMessage","ANONYMOUS_MSG") + "," 
		                                                          + FQUtils.makeLocaleQuerySelect("checkinFacebookMessage","FACEBOOK_MSG"); 		
		            qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival_locales");
		   			qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");

					break; 
		        }	// end case 
		        
		   		case GET_CAMCONTEST_INFO: { 
		            qrySelect = " select a.id as '_id',a.id as 'ID',"
		            		  + "a.souvenirCamContest as 'CONTEST_ENABLED',a.souvenirCamContestDestinationEmail as 'CONTEST_EMAIL',a.souvenirCamContestTimeRanges as 'CONTEST_TIME_RANGES',"
		                                                          + FQUtils.makeLocaleQuerySelect("souvenirCamContestButtonText", "CONTEST_BUTTON") + ","
		                                                          + FQUtils.makeLocaleQuerySelect("souvenirCamContestEmailSubject", "CONTEST_SUBJECT") + "," 
		                                                          + FQUtils.makeLocaleQuerySelect("souvenirCamContestEmailBody","CONTEST_BODY"); 		
		            qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival_locales");
		   			qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");

					break; 
		        }	// end case 

     	   } // end switch 
     	   
     		// Build the full query 
     		String qry = qrySelect+qryFrom+qryWhere+qryGroup+qryOrder+qryCollate;
     		FQUtils.logEvent(Log.DEBUG, "QueryDB", "doInBackground", mAsyncQueryId + ": " + qry);

    		// This cursor goes to the callback after the post-processing loops below. Those loops
    		// leave it past the last row, so readers must move it back to the first row before
    		// reading.
    		Cursor resultCursor = Globals.getDBAdapter().getByRawQuery(qry,null);
    		FQUtils.logEvent(Log.DEBUG, "QueryDB", "doInBackground", "qry count: " + resultCursor.getCount());
    		
     		// Post process any returned cursor 
     		switch (mAsyncQueryId) { 
	   	          case GET_EVENT_PHOTOS: 
	   	     		// Handle any returned data 
	   	     		if (resultCursor.getCount() > 0) { 
	   	     			// A fresh cursor sits before the first row, so it is moved to the first
	   	     			// row before the do-while. The count check keeps an empty result from
	   	     			// reading a row that does not exist.
	   	     			resultCursor.moveToFirst(); 
	   	     			// Add all media 
	   	     			EventMedia eventMedia; 
	
	   	     			// Get as many media as have been provided 
	   	     			do {
	   	     				
	   	     				eventMedia = new EventMedia();
	   	     				eventMedia.setId(resultCursor.getInt(resultCursor.getColumnIndex("ID")));
	   	     				eventMedia.setMime(mediaMime);
	   	     				eventMedia.setThumbUrl(resultCursor.getString(resultCursor.getColumnIndex("VID_THUMB")));
	   	     				eventMedia.setMediaUrl(resultCursor.getString(resultCursor.getColumnIndex("VID_URL")));
	   	     				
                 	  		// mediaMime is set by the query case, so GET_EVENT_PHOTOS rows only
                 	  		// reach the photo branch here. The video branch stays in this loop so
                 	  		// both loops can share the same body.
                 	  		if ("video".equals(eventMedia.getMime())) {
	                     		// Fetch the video thumbnail and overlay a play button 
	                     		eventMedia.setBitmap(ImageHelper.addPlayButton(ImageHelper.getThumbnailBitmap(eventMedia.getThumbUrl(), eventMedia.getId(),true),
      	                 		  	 						               BitmapFactory.decodeResource(Constants.APP_CONTEXT.getResources(), R.drawable.playbutton)));
                 	  		}
                 	  		else if ("photo".equals(eventMedia.getMime())) {
	                     		// Compute the thumbnail dimensions from the photo size     	                     		
	            	   	     	int imageHeight = resultCursor.getInt(resultCursor.getColumnIndex("THUMB_HEIGHT"));
	            	   	     	int imageWidth = resultCursor.getInt(resultCursor.getColumnIndex("THUMB_WIDTH"));
	            	        	int thumbX;
	            	        	int thumbY; 
	            	        	
	            				if ( imageWidth > imageHeight ) {
	                  				// Landscape: Set width to default, then compute a proportional height
	            	        		thumbX = 120;
	                  				// Multiplying before dividing keeps integer precision. A
	                  				// 1600x1200 photo gives 120*1200/1600 = 90, so the name ends
	                  				// in -120x90.jpg; dividing 1200/1600 first would truncate to
	                  				// 0.
	                  				thumbY = thumbX*imageHeight/imageWidth;
	                  			} 
	            				else if ( imageWidth < imageHeight ) {
	                  				// Portrait: Set height to default, then compute a proportional width
	                  				thumbY = 120;
	                  				// Portrait follows the same rule with the sides swapped. A
	                  				// 600x800 photo gives 120*600/800 = 90, so the name ends in
	                  				// -90x120.jpg.
	                  				thumbX = thumbY*imageWidth/imageHeight;
	                  			} 
	            				else {
	                  				// Square: use default size for thumbnail
	                  				thumbX = 90;
	                  				// Equal sides land here, including 0x0 when no size is stored,
	                  				// so that case gives 90x90 without any division.
	                  				thumbY = 90;
	                  			}
		                		// Finish up constructing the thumb name
		                		StringBuilder thumbUrl = new StringBuilder(String.valueOf(eventMedia.getThumbUrl())).append("-").append(thumbX).append("x").append(thumbY).append(".jpg");
		                		// Finish the event media structure
		                		eventMedia.setThumbUrl(thumbUrl.toString());
		                		eventMedia.setWidth(imageWidth);
		                		eventMedia.setHeight(imageHeight);
		                		// Now that we have the URL we can go get the thumbnail
		                		eventMedia.setBitmap(ImageHelper.getThumbnailBitmap(eventMedia.getThumbUrl(), eventMedia.getId(), true));
                 	  		}
	   	     				
	   	     				FQUtils.logEvent(Log.WARN, "AsyncCRUD", "GET_EVENT_MEDIA", "add global eventMedia: " + eventMedia.getThumbUrl());
	   	     				// Each item is appended to the shared global list, and nothing here
	   	     				// clears that list. Running the same query again adds the same media a
	   	     				// second time.
	   	     				Globals.getEventMediaList().add(eventMedia);
	
	   	     			} while (resultCursor.moveToNext());
	   	     	    }
   	        	    break;
	   	     	    
   	          case GET_EVENT_MEDIA: 
   	     		// Handle any returned data 
   	     		if (resultCursor.getCount() > 0) { 
   	     			resultCursor.moveToFirst(); 
   	     			// Add all media 
   	     			EventMedia eventMedia; 
   	     			// Loop through the media available 
   	     			do {
   	     				eventMedia = new EventMedia();
   	     				eventMedia.setId(resultCursor.getInt(resultCursor.getColumnIndex("ID")));
   	     				eventMedia.setMime(mediaMime);
   	     				eventMedia.setThumbUrl(resultCursor.getString(resultCursor.getColumnIndex("VID_THUMB")));
   	     				eventMedia.setMediaUrl(resultCursor.getString(resultCursor.getColumnIndex("VID_URL")));
   	     				
             	  		// For GET_EVENT_MEDIA, mediaMime is "video", so only this branch runs. Its
             	  		// zero THUMB_HEIGHT and THUMB_WIDTH never reach the photo branch's
             	  		// division.
             	  		if ("video".equals(eventMedia.getMime())) {
                     		// Fetch the video thumbnail and overlay a play button 
                     		eventMedia.setBitmap(ImageHelper.addPlayButton(ImageHelper.getThumbnailBitmap(eventMedia.getThumbUrl(),eventMedia.getId(),true),
      	                 		  	 						               BitmapFactory.decodeResource(Constants.APP_CONTEXT.getResources(), R.drawable.playbutton)));
             	  		}
             	  		else if ("photo".equals(eventMedia.getMime())) {
                     		// Compute the thumbnail dimensions from the photo size     	                     		
            	   	     	int imageHeight = resultCursor.getInt(resultCursor.getColumnIndex("THUMB_HEIGHT"));
            	   	     	int imageWidth = resultCursor.getInt(resultCursor.getColumnIndex("THUMB_WIDTH"));
            	        	int thumbX;
            	        	int thumbY; 
            	        	
            				if ( imageWidth > imageHeight ) {
                  				// Landscape: Set width to default, then compute a proportional height
            	        		thumbX = 120;
                  				thumbY = thumbX*imageHeight/imageWidth;
                  			} 
            				else if ( imageWidth < imageHeight ) {
                  				// Portrait: Set height to default, then compute a proportional width
                  				thumbY = 120;
                  				thumbX = thumbY*imageWidth/imageHeight;
                  			} 
            				else {
                  				// Square: use default size for thumbnail
                  				thumbX = 90;
                  				thumbY = 90;
                  			}
	                		// Finish up constructing the thumb name
            				StringBuilder thumbUrl = new StringBuilder(String.valueOf(eventMedia.getThumbUrl())).append("-").
            	 				append(thumbX).append("x").
            	 				append(thumbY).
            	 				append(".jpg");
	                		// Finish the event media structure
	                		eventMedia.setThumbUrl(thumbUrl.toString());
	                		eventMedia.setWidth(imageWidth);
	                		eventMedia.setHeight(imageHeight);
	                		// Now that we have the URL we can go get the thumbnail
	                		eventMedia.setBitmap(ImageHelper.getThumbnailBitmap(eventMedia.getThumbUrl(), eventMedia.getId(), true));
             	  		}
   	     				
   	     				FQUtils.logEvent(Log.WARN, "AsyncCRUD", "GET_EVENT_MEDIA", "add global eventMedia: " + eventMedia.getThumbUrl());
   	     				Globals.getEventMediaList().add(eventMedia);

   	     			} while (resultCursor.moveToNext());
   	     	    }
   	        	break;
	   	     	    
     	      case GET_BANNER_INFO: 
    	     		// Handle any returned data 
    	     		if (resultCursor.getCount() > 0) { 
    	     			resultCursor.moveToFirst(); 
    	     			// Add all banners 
    	     			Banner banner; 
    	     			int bannerId; 
    	     			// Load in the banner structures 
    	     			do {
    	     				// Get this banner 
    	     				banner = new Banner(); 
    	     				bannerId = resultCursor.getInt(resultCursor.getColumnIndex("BANNER_ID"));
    	     				banner.setId(bannerId);
    	     				banner.setAction(resultCursor.getString(resultCursor.getColumnIndex("ACTION")));
    	     				banner.setUrl(resultCursor.getString(resultCursor.getColumnIndex("URL")));
    	     				banner.setDuration(resultCursor.getInt(resultCursor.getColumnIndex("DURATION")));
    	     				// The banner bitmap is loaded here on the worker thread, so it is
    	     				// ready before the callback runs on the UI thread.
    	     				banner.setBitmap(ImageHelper.getThumbnailBitmap(banner.getUrl(), banner.getId(),true));
    	     				// Put this banner into the clients global collection 
    	     				FQUtils.logEvent(Log.WARN, "AsyncCRUD", "GET_BANNER_INFO", "add global banner: " + banner.getId());
    	     				// Banners are appended to the global collection in the same way, so a
    	     				// repeated GET_BANNER_INFO adds every banner again.
    	     				Globals.getBanners().add(banner);
    	     			} while (resultCursor.moveToNext());
    	     	    }
   	        	    break;

     	      case GET_MEDIA_DATA: 
    	     		// Handle any returned data 
						if (resultCursor.getCount() > 0) {

							Feature feature = Globals.getAppFeature(mParams.getAsString("feature"));
							// Only the text true, in any letter case, turns caching on. Any other
							// value, or a missing key, means no image is fetched.
							boolean cacheImage = "true".equalsIgnoreCase(mParams.getAsString("cache"));
							String scale = "";
							if (mParams.containsKey("scale")) {
								scale = mParams.getAsString("scale");
							}

							resultCursor.moveToFirst();

							do {
								String name = resultCursor.getString(resultCursor.getColumnIndex("NAME"));
								String murl = resultCursor.getString(resultCursor.getColumnIndex("URL"));

								// Set the feature image / text for later use 
								feature.setFeatureProperty(name, murl);
								
                         		// Append any scale suffix to the image url 
								if (!FQUtils.isStringEmpty(scale)) {
									// The scale suffix goes only onto the URL used for caching;
									// the feature property above keeps the unsuffixed URL. For
									// example, a/logo with scale hdpi gives a/logo-hdpi.png.
									murl = murl + "-" + scale + ".png";
								}

								if (cacheImage) {
									ImageHelper.getThumbnailBitmap(murl,
											Globals.getGlobalInt("APP_GLOBALS", "APP_ID"),
											cacheImage, false);
								}

							} while (resultCursor.moveToNext());
						}
						break; 

     	   } // end switch 
     	   
     	   // Returned cursor is the one we started with 
     	   return(resultCursor); 
     	   
        } // end doInBackground 

        /** After the background execution we post the result back to the calling activity via callback handler interface.
         * 
         * @param result
         */
        @Override
        protected void onPostExecute(Cursor result) {
     	   // This runs on the UI thread. The callback gets the same params object that was passed
     	   // in, so a caller can tell concurrent requests apart.
     	   FQUtils.logEvent(Log.DEBUG, "AsyncCRUD", "QueryDB::onPostExecute", "Enter: " + String.valueOf(mAsyncQueryId));
            // Close any progress indicator 
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
   		 	         mProgressDialog.dismiss();
                }
            }
            // Close any progress indicator 
            if (mProgressBar != null) {
                if (mProgressBar.isShown()) {
   		 	         mProgressBar.setVisibility(View.GONE);
                }
            }
            // Send the message and the cursor back to the caller 
 	        if (mCallback != null)
 	        	mCallback.doAsyncCRUDCallback(mAsyncQueryId, result, mParams);

        }
    } // end QueryDB


    // ===== UPDATE WORKER ===== 
    
    public class UpdateDB extends AsyncTask<String, Void, Integer> {
   
        /** doInBackground() is a worker thread, so access to UI resources is not allowed here
         */
        @Override
        protected Integer doInBackground(String... cursor) {
     	   FQUtils.logEvent(Log.DEBUG, "UpdateDB", "doInBackground", "Enter");
     	   // Query text variables 
     	   String updUpdate, updSet, updWhere; 
     	   updUpdate = updSet = updWhere = ""; 
     	   // Return code is always 1 
     	   Integer rc = 1; 
     	   
     	   // Determine which query to run 
        	int queryOrdinal = mAsyncQueryId.ordinal(); 
        	switch (queryOrdinal) { 

     	   } // end switch 
     	   
     		// Build the full query 
     		String upd = updUpdate+updSet+updWhere;
     		// The statement is logged before it runs, so the log shows what was attempted even if
     		// execution throws.
     		FQUtils.logEvent(Log.DEBUG, "UpdateDB", "doInBackground", "upd: " + upd);
     		// Execute the statement 
     		Globals.getDBAdapter().execRawSQL(upd);
     		
     	   // Returned code is just a 1 
     	   return(rc); 
     	   
        } // end doInBackground 

        /** After the background execution we post the result back to the calling activity via callback handler interface.
         * 
         * @param result
         */
        @Override
        protected void onPostExecute(Integer result) {
     	   // Writers pass no cursor back. The return code is always 1 and is not forwarded to the
     	   // callback.
     	   FQUtils.logEvent(Log.DEBUG, "UpdateDB", "onPostExecute", "Enter");
            // Send the message back to the caller 
 	        if (mCallback != null)
 	        	mCallback.doAsyncCRUDCallback(mAsyncQueryId, null, mParams);

        }
    } // end UpdateDB


    // ===== DELETE WORKER ===== 
    
    public class DeleteDB extends AsyncTask<String, Void, Integer> {
   
        /** doInBackground() is a worker thread, so access to UI resources is not allowed here
         */
        @Override
        protected Integer doInBackground(String... cursor) {
     	   FQUtils.logEvent(Log.DEBUG, "DeleteDB", "doInBackground", "Enter");
     	   // Query text variables 
     	   String delFrom, delWhere; 
     	   delFrom = delWhere = ""; 
     	   // Return code is always 1 
     	   Integer rc = 1; 
     	   
     	   // Determine which query to run 
     	   switch (mAsyncQueryId) { 

   		   		case DELETE_MY_EVENT: { 
	   			    delFrom = " delete from events_favourites"; 
	   	            // This removes the favourites row for one event. A non-numeric EVENT_ID
	   	            // becomes NULL and matches no row.
	   	            delWhere = " where id=" + sqlInteger(mParams, "EVENT_ID"); 			
					break; 
		        }	// end case 

     	   } // end switch 
     	   
     		// Build the full query 
     		String del = delFrom+delWhere;
     		FQUtils.logEvent(Log.DEBUG, "DeleteDB", "doInBackground", "del: " + del);
     		// Execute the statement 
     		Globals.getDBAdapter().execRawSQL(del);
     		
     	   // Returned code is just a 1 
     	   return(rc); 
     	   
        } // end doInBackground 

        /** After the background execution we post the result back to the calling activity via callback handler interface.
         * 
         * @param result
         */
        @Override
        protected void onPostExecute(Integer result) {
     	   FQUtils.logEvent(Log.DEBUG, "DeleteDB", "onPostExecute", "Enter");
            // Send the message back to the caller 
 	        if (mCallback != null)
 	        	mCallback.doAsyncCRUDCallback(mAsyncQueryId, null, mParams);

        }
    } // end DeleteDB


    // ===== CREATE WORKER ===== 
    
    public class CreateDB extends AsyncTask<String, Void, Integer> {
   
        /** doInBackground() is a worker thread, so access to UI resources is not allowed here
         */
        @Override
        protected Integer doInBackground(String... cursor) {
     	   FQUtils.logEvent(Log.DEBUG, "CreateDB", "doInBackground", "Enter");
     	   // Query text variables 
     	   String insCreate, insFields, insValues; 
     	   insCreate = insFields = insValues = ""; 
     	   // Return code is always 1 
     	   Integer rc = 1; 
     	   
     	   // Determine which query to run 
     	   switch (mAsyncQueryId) { 

     	      case ADD_MY_EVENT: { 

		 			// CALENDAR_ID must be present, because the value is unboxed for this
		 			// comparison. When it is 0 or less, all three statement parts stay empty.
		 			if (mParams.getAsInteger("CALENDAR_ID")>0) {
	            	 	insCreate = " insert into events_favourites"; 
	            	 	insFields = " ('ID','CALENDAR_EVENT_ID') "; 
	            	 	insValues = " values (" + sqlInteger(mParams, "EVENT_ID") + "," +
	            	 			sqlInteger(mParams, "CALENDAR_ID") + ")"; 
		               }
	            	break; 
		        }	// end case 

     	      case ADD_STATS: { 
	            	 insCreate = " insert into stats"; 
	            	 insFields = " ('STAT_KEY','SYNC_STATE') "; 
	            	 // Each new key starts with SYNC_STATE 0.
	            	 insValues = " values ('" + escapeSql(mParams.getAsString("KEY")) + "',0)"; 
	            	break; 
	            	 } // end case 

     	      case ADD_NOTIFS: { 
	            	 insCreate = " insert into notifs"; 
	            	 insFields = " ('keywordId','created','title','content','type','data') "; 
	            	 insValues = " values ('" + escapeSql(mParams.getAsString("KEYWORD")) + "',datetime('now'),'" + 
	            			 escapeSql(mParams.getAsString("TITLE")) + "','" +
	            			 escapeSql(mParams.getAsString("CONTENT")) + "','" +
	            			 escapeSql(mParams.getAsString("TYPE")) + "','" +
	            			 escapeSql(mParams.getAsString("DATA")) + "')"; 
	            	break; 
	            	 } // end case 
	            	 
     	   } // end switch 
     	   
     		// Build the full query 
     		String ins = insCreate+insFields+insValues;
     		FQUtils.logEvent(Log.DEBUG, "CreateDB", "doInBackground", "ins: " + ins);
     		FQUtils.logEvent(Log.DEBUG, "CreateDB", "doInBackground", "Globals.getDBAdapter(): " + Globals.getDBAdapter().toString());
     		// Execute the statement 
     		Globals.getDBAdapter().execRawSQL(ins);
     		
     	   // Returned code is just a 1 
     	   return(rc); 
     	   
        } // end doInBackground 

        /** After the background execution we post the result back to the calling activity via callback handler interface.
         * 
         * @param result 
         */
        @Override
        protected void onPostExecute(Integer result) {
     	   // Spew an event 
     	   FQUtils.logEvent(Log.DEBUG, "CreateDB", "onPostExecute", "Enter");
     	   
            // Send the message back to the caller 
 	        if (mCallback != null)
 	        	mCallback.doAsyncCRUDCallback(mAsyncQueryId, null, mParams);

        }
    } // end CreateDB


} // end AsyncCRUD
