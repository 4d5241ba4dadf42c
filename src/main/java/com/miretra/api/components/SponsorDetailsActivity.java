/*
 * Shows one sponsor's details under four tabs that a segmented radio group switches between: an
 * HTML description, the sponsor's events with a teaser, its events without one, and a list of
 * pages whose bodies open in a popup web view. A caller must pass a bundle to init, which records
 * it and starts three AsyncCRUD queries. Their results arrive in doAsyncCRUDCallback, which fills
 * the tabs by query id. Clicks on events start a Details activity with the event id. The stored
 * first-visible positions decide whether a later event load re-scrolls a list toward today. An
 * inner adapter turns the global event media bitmaps into gallery views.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class SponsorDetailsActivity extends ListActivity implements 
	AsyncCRUDCallback, RadioGroup.OnCheckedChangeListener {

	/**
	 * These ids are stored in the filter bundles under "ID"; the event loop compares them to
	 * decide whether a matched event goes into the tab 2 or the tab 3 section list.
	 */
	private final static int TAB1 = 1;
	private final static int TAB2 = 2;
	private final static int TAB3 = 3;
	private final static int TAB4 = 4;
	
	/**
	 * Set by init only when its bundle has an "ID" key; otherwise it keeps its default of 0, which
	 * is then sent to the queries and written to the stats.
	 */
	private int mSponsorId;
	private ViewGroup mTab1Layout;
	private ViewGroup mTab2Layout;
	private ViewGroup mTab3Layout;
	private ViewGroup mTab4Layout;
	private String sponsorTitle;
	private WebView mTab1;
	private ListView mTab2List;
	private ListView mTab3List;
	private ListView mTab4List;
	private EventArrayAdapter arrayAdapter;
	private SegmentedRadioGroup vTabSelect;
    /**
     * Kept from init so the sponsor-detail callback can read the title-bar "TYPE" text and the
     * "ICON" bitmap; that callback needs init to have run first.
     */
    private Bundle mParams;
    /**
     * Rebuilt on each events result: they are cleared and refilled, then copied into new adapters.
     */
    private ArrayList<SectionListItem> mTab2SectList;
    private ArrayList<SectionListItem> mTab3SectList;
    private SectionListAdapter mTab2SectAdapter;
    private SectionListAdapter mTab3SectAdapter;
	/**
	 * First visible row recorded when an event is opened. A value of 0 tells the events callback
	 * to compute a position near today and scroll there, so a list left at its top is
	 * re-positioned on the next load.
	 */
	private int mTab2LastPos;
	private int mTab3LastPos;
	private int mTab4LastPos;
	private Animation animPopIn;
	private Animation animPopOut;
	/**
	 * One shared popup layout, used here only to show a page body in a web view, with a title and
	 * a Close button.
	 */
	private ViewGroup dialogLayout;
    private FacebookButton facebookBtn;
    private TwitterButton twitterBtn;
    private ImageView mVideoIcon;
	/**
	 * This instance's own banner, which its onStart and onStop start and stop.
	 */
	private BannerImageView bannerView;
	/**
	 * Shared message shown in place of a list tab whose adapter is missing or empty.
	 */
	private TextView mNoListItems;
	private ArrayList<EventMedia> mEventMediaList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsor_detail_layout);
        
        // The banner is added to its frame here but only runs between onStart and onStop.
        bannerView = new BannerImageView(this);
        FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
        bannerLayout.addView(bannerView);
        
	    animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
	    animPopOut =  AnimationUtils.loadAnimation(this, R.anim.popout);
    	// The generic dialog is set up as read-only: hint and edit box hidden, web view shown, and
    	// submit made invisible rather than gone, so it still takes its place in the layout.
    	dialogLayout = (ViewGroup)findViewById(R.id.generic_dialog_layout);
    	TextView dialogHint = (TextView)findViewById(R.id.generic_dialog_hint);
    	EditText dialogEdit = (EditText)findViewById(R.id.generic_dialog_edittext);
    	WebView dialogWeb = (WebView)findViewById(R.id.generic_dialog_webview);
    	
    	dialogHint.setVisibility(View.GONE);
    	dialogEdit.setVisibility(View.GONE);
    	dialogWeb.setVisibility(View.VISIBLE);
    	
    	Button dialogSubmit = (Button)findViewById(R.id.generic_dialog_submit);
    	Button dialogCancel = (Button)findViewById(R.id.generic_dialog_cancel);
    	dialogSubmit.setVisibility(View.INVISIBLE);
    	dialogCancel.setText("Close");
    	// Close plays the pop-out animation and hides the layout in the same step.
    	dialogCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	            dialogLayout.startAnimation(animPopOut);
	            dialogLayout.setVisibility(View.GONE);
    		}
    	});
    	
        sponsorTitle = "";
        mTab1Layout = (ViewGroup) findViewById(R.id.tab1_layout);
        mTab2Layout = (ViewGroup) findViewById(R.id.tab2_layout);
        mTab3Layout = (ViewGroup) findViewById(R.id.tab3_layout);
        mTab4Layout = (ViewGroup) findViewById(R.id.tab4_layout);
    	mNoListItems = (TextView) findViewById(R.id.no_list_items);
        
        // Tab 2 uses the activity's own list, so its clicks arrive in onListItemClick; tabs 3 and
        // 4 are separate lists with their own listeners below.
        mTab2List = getListView();
        mTab3List = (ListView) findViewById(R.id.tab3_list);
        mTab4List = (ListView) findViewById(R.id.tab4_list);
        
        // Opens the Details activity for a tapped tab 3 event. Taps on section headers leave the
        // event null, so nothing starts.
        mTab3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
        	public void onItemClick(AdapterView<?> parent, View v, 
        			int position, long id) {
                Event event = null;
                
                // Setup an event detail intent ready to receive data
                Intent i = new Intent();
        		// The target class name is the globally configured package name plus ".Details",
        		// resolved inside this app's package.
        		i.setClassName(SponsorDetailsActivity.this.getPackageName(),
        				Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");

        		if (!mTab3SectAdapter.isSection(position)) {
        			Object o = parent.getItemAtPosition(position);
        			SectionListItem item = (SectionListItem) o;
        			event = (Event) item.item;
        			// Saving a non-zero first visible row stops the next events load from
        			// scrolling this list back toward today.
        			mTab3LastPos = parent.getFirstVisiblePosition();
        		}
        		
                if (event != null && i != null) {
            		i.putExtra("ID", event.getId());
            		startActivity(i);
                }
        	}
        });

        // Shows the tapped page in the popup: title from the cursor's TITLE column, body rendered
        // as HTML in the dialog web view.
        mTab4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
        	public void onItemClick(AdapterView<?> parent, View v, 
        			int position, long id) {
                // The adapter is the SimpleCursorAdapter set for GET_ALL_PAGES, so getItem gives
                // back its cursor moved to this row.
                Cursor c = (Cursor) mTab4List.getAdapter().getItem(position);
                String title = c.getString(c.getColumnIndex("TITLE"));
                String body = c.getString(c.getColumnIndex("BODY"));
                
    	    	TextView dialogTitle = (TextView)findViewById(R.id.generic_dialog_title);
    	    	WebView dialogBody = (WebView)findViewById(R.id.generic_dialog_webview);
    	    	dialogBody.setVisibility(View.VISIBLE);
    	    	dialogTitle.setText(title);
    	    	
                // An empty body loads nothing, so the web view keeps whatever page it showed last.
                if (!FQUtils.isStringEmpty(body)) {
                    // URLEncoder turns spaces into '+', and the replace turns them back; a literal
                    // '+' was already encoded as "%2B", so for "a b+c" the result is "a b%2Bc".
                    String encodedHtml = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + body + "</body></html>";
                    
            		try {
            			// Must encode to this format to allow Unicode characters in a HTML string
    					dialogBody.loadData(URLEncoder.encode(encodedHtml, "utf-8").replaceAll("\\+"," "), "text/html", "utf-8");
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				}
                }
    	    	
	            // The popup is shown even when loading fails or the body is empty.
	            dialogLayout.setVisibility(View.VISIBLE);
	            dialogLayout.startAnimation(animPopIn);
                
                mTab4LastPos = parent.getFirstVisiblePosition();
        	}
        });
        
        // Created empty here so the events callback can test and clear them before any result has
        // come in.
        mTab2SectList = new ArrayList<SectionListItem>();
        mTab3SectList = new ArrayList<SectionListItem>();
        
        // Selecting a tab button calls onCheckedChanged, which switches the visible tab layout.
        vTabSelect = (SegmentedRadioGroup) findViewById(R.id.sponsor_tabselect);
        vTabSelect.setOnCheckedChangeListener(this);
    }

	@Override
	public void onRestart() {
		super.onRestart();
		
		FQUtils.logEvent(Log.WARN, "SponsorDetailsActivity", "onRestart", "Enter");
	}
    
    /**
     * Entry point that the layout setup does not call; a caller passes a bundle whose optional
     * "ID" picks the sponsor, and whose "TYPE" and "ICON" are read later.
     */
    public void init(Bundle params) {
    	mParams = params;
        
        // Get the sponsor ID 
        if (params.containsKey("ID")) {
            mSponsorId = params.getInt("ID");
        }

		// Get the sponsor details
		ContentValues cvDB = new ContentValues();
		// All three queries share these values: the app id from globals and the sponsor id.
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		cvDB.put("sponsorId", mSponsorId);

		AsyncCRUD getSponsorDetails = new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY,
		        AsyncCRUD.QUERY_ID.GET_SPONSOR_DETAIL, cvDB);
		// Each result returns through doAsyncCRUDCallback with its query id, so the order the
		// three replies arrive in decides the order the tabs are filled.
		getSponsorDetails.run();

        // Get a set of sponsor events, call a background task to perform the query
		AsyncCRUD getSponsorEvents = new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY,
		        AsyncCRUD.QUERY_ID.GET_ALL_EVENTS, cvDB);
		getSponsorEvents.run();
		
        // Get a set of sponsor pages, call a background task to perform the query
		AsyncCRUD getSponsorPages = new AsyncCRUD(Constants.APP_CONTEXT, this, AsyncCRUD.CRUD_ACTION.QUERY,
		        AsyncCRUD.QUERY_ID.GET_ALL_PAGES, cvDB);
		getSponsorPages.run();
		
		// Paired with the "end" record that onDestroy writes for the same sponsor id.
		FQUtils.writeToStats("view", "mobile", "sponsor", String.valueOf(mSponsorId));
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        FQUtils.logEvent(Log.WARN, "SponsorDetailsActivity", "onStart", "Enter");

		// Started here and stopped in onStop, so banners rotate only while the activity is
		// visible.
		bannerView.startBanners();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        FQUtils.logEvent(Log.WARN, "SponsorDetailsActivity", "onStop", "Enter");
        
        bannerView.stopBanners();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
		// Written on destroy even if init never ran, in which case the id is 0.
		FQUtils.writeToStats("end", "mobile", "sponsor", String.valueOf(mSponsorId));
    }

    
    @Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
        FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "doAsyncCRUDCallback", "queryId: " + queryId);
		if (qryResult != null) {
	    	switch (queryId) {
	    	case GET_ALL_EVENTS:
				// Get the list of events filter types to refine the view
				ArrayList<Bundle> tabFilters = new ArrayList<Bundle>(4);
				Bundle tab1Filter = new Bundle();
				Bundle tab2Filter = new Bundle();
				Bundle tab3Filter = new Bundle();
				Bundle tab4Filter = new Bundle();
				
				tab2Filter.putInt("ID", TAB2);
				tab2Filter.putString("TEXT", "Results");
				tab2Filter.putString("TYPE", "events");
				tab2Filter.putString("FIELD", "teaser");
				tab2Filter.putString("RULE", "NOT_NULL");
				
				tabFilters.add(tab2Filter);

				tab3Filter.putInt("ID", TAB3);
				tab3Filter.putString("TEXT", "Results");
				tab3Filter.putString("TYPE", "events");
				tab3Filter.putString("FIELD", "teaser");
				tab3Filter.putString("RULE", "IS_NULL");

				tabFilters.add(tab3Filter);
				
		        // With no rows, the lists and adapters from the previous result are left as they
		        // were.
		        if (qryResult.getCount() > 0) {
			        // Populate list of events to display in a tabbed view
			        if (!mTab2SectList.isEmpty()) mTab2SectList.clear(); 
			        if (!mTab3SectList.isEmpty()) mTab3SectList.clear();
			    	
			        // The section label comes from the same format string that getLastPos uses, so
			        // today's label there can equal a label made here.
			        SimpleDateFormat sectionDateSDF = new SimpleDateFormat(getString(R.string.calendar_date_format));
			        
		        	qryResult.moveToFirst();
		            FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "initEvents",
		                    "Load allEvents array");
			        // In a do-while, continue jumps to the moveToNext test, so a row with no START
			        // is skipped and the loop goes on to the next row.
			        do {
			            try {
			                int pKeyId = qryResult.getInt(qryResult
			                        .getColumnIndex("ID"));
			                int fullDay = qryResult.getInt(qryResult
			                        .getColumnIndex("FULL_DAY"));
	
			                // Get the date and format it correctly
			                String start = qryResult.getString(qryResult.getColumnIndex("START"));
	
			                String end = qryResult.getString(qryResult.getColumnIndex("END"));
	
			                // A START that is missing or fails to parse leaves that row out of both
			                // tabs.
			                if (start == null) continue;
			                // A START that does not parse throws here, and the catch below skips
			                // the row, so neither tab gets that event.
			                Date sectionDate = Constants.QUERY_DATETIME_FORMAT
			                        .parse(start);
	
			                int favId = qryResult.getInt(qryResult.getColumnIndex("FAVOURITE"));
			                int calId = qryResult.getInt(qryResult.getColumnIndex("CALENDAR_ID"));
	
			                Event e = new Event();
			                e.setId(pKeyId);
			                e.setTitle(qryResult.getString(qryResult
			                        .getColumnIndex("TITLE")));
			                e.setTeaser(qryResult.getString(qryResult
			                        .getColumnIndex("TEASER")));
			                e.setPlace(qryResult.getString(qryResult
			                        .getColumnIndex("PLACE")));
			                e.setTicketInfo(qryResult.getString(qryResult
			                        .getColumnIndex("TICKET_INFO")));
			                e.setDateDisplay("START_END");
			                e.setStart(start);
			                e.setEnd(end);
			                e.setFullDay(fullDay);
			                e.setFavouriteId(favId);
			                e.setCalendarId(calId);
	
			                // Events that share a formatted start date share a section label, so
			                // the section adapter groups them under one header.
			                SectionListItem item = new SectionListItem(e, sectionDateSDF.format(sectionDate));
	
			                // Filter out each tabs content based on a rule matching against a
			                // field value
			                for (Bundle tabFilter : tabFilters) {
			                    if (tabFilter.containsKey("TYPE")) {
			                        if ("events".equalsIgnoreCase(tabFilter.getString("TYPE"))) {
			                            if (tabFilter.containsKey("FIELD")) {
			                                int tabId = tabFilter.getInt("ID");
			                                String value = e.getTeaser();
			                                String rule = tabFilter.getString("RULE");
	
			                                // NOT_NULL matches a teaser with text; IS_NULL below
			                                // matches one that FQUtils reports as empty.
			                                if ("NOT_NULL".equalsIgnoreCase(rule)) {
			                                    if (!FQUtils.isStringEmpty(value)) {
			                                        if (tabId == TAB2) {
			                                            mTab2SectList.add(item);
			                                        } else if (tabId == TAB3) {
			                                            mTab3SectList.add(item);
			                                        }
			                                        // Record matched a filter, stop checking the others
			                                        break;
			                                    }
			                                } else if ("IS_NULL".equalsIgnoreCase(rule)) {
			                                    if (FQUtils.isStringEmpty(value)) {
			                                        if (tabId == TAB2) {
			                                            mTab2SectList.add(item);
			                                        } else if (tabId == TAB3) {
			                                            mTab3SectList.add(item);
			                                        }
			                                        // Record matched a filter, stop checking the others
			                                        break;
			                                    }
			                                }
			                            }
			                        }
			                    }
			                }
			            } catch (ParseException e) {
			                e.printStackTrace();
			            }
			        } while (qryResult.moveToNext());
			        
					// Load the list of events into a list view
					SectionListItem[] tab2Items =  new SectionListItem[mTab2SectList.size()];
					// toArray copies the list into the sized array, so the adapter holds its own
					// snapshot of this load.
					tab2Items = mTab2SectList.toArray(tab2Items);
			    	EventArrayAdapter tab2Adapter = new EventArrayAdapter(
			                this, R.id.cell2, tab2Items);
				    // The section adapter wraps the event adapter and adds header rows, so list
				    // positions count headers too; click handlers call isSection to skip them.
				    mTab2SectAdapter = new SectionListAdapter(
				    		getLayoutInflater(), tab2Adapter);
					mTab2List.setAdapter(mTab2SectAdapter);
					
					SectionListItem[] tab3Items =  new SectionListItem[mTab3SectList.size()];
					tab3Items = mTab3SectList.toArray(tab3Items);
			    	EventArrayAdapter tab3Adapter = new EventArrayAdapter(
			                this, R.id.cell2, tab3Items);
				    mTab3SectAdapter = new SectionListAdapter(
				    		getLayoutInflater(), tab3Adapter);
					mTab3List.setAdapter(mTab3SectAdapter);
					
					// Set lists to the last remembered position, or default to near today's date
					if (mTab2LastPos == 0) { 
						// A list reaches here only while no position was saved; after that,
						// results keep the user's scroll position.
						mTab2LastPos = getLastPos(mTab2List, mTab2SectAdapter); 
						mTab2List.setSelection(mTab2LastPos);   
					}
					if (mTab3LastPos == 0) { 
						mTab3LastPos = getLastPos(mTab3List, mTab3SectAdapter); 
						mTab3List.setSelection(mTab3LastPos);    
					}
		        }
		        // The events were copied into the tab lists, so the cursor is done with.
		        qryResult.close();
				break;
	    	case GET_SPONSOR_DETAIL:
	        	// Only the first row is read; if the cursor is empty, the title, header and
	        	// description are left unchanged.
	        	if (qryResult.moveToFirst()) {
	        		// Update title bar
	            	TextView tvTitle = (TextView)findViewById(R.id.title);
	            	ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
	            	tvTitle.setText(mParams.getString("TYPE"));
	            	// The bundle value is cast to Bitmap, so whatever init received under "ICON"
	            	// must be a Bitmap or missing.
	            	ivIcon.setImageBitmap((Bitmap) mParams.get("ICON"));

	            	// Update header
	            	TextView tvHeadingTitle = (TextView)findViewById(R.id.detail_heading_title);
	            	sponsorTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
	            	tvHeadingTitle.setText(sponsorTitle);
	            	        			        			
	            	// Update description
	            	String descText = qryResult.getString(qryResult.getColumnIndex("DESC"));
	        		// The web view is looked up only when a detail row arrives, so mTab1 is null
	        		// until then.
	        		mTab1 = (WebView) findViewById(R.id.sponsor_info);
	                // This uses the same HTML wrapping and '+' handling as the page popup.
	                if (!FQUtils.isStringEmpty(descText)) {
	                    String wvHtml = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + descText + "</body></html>";
	                    
                		try {
                			// Must encode to this format to allow Unicode characters in a HTML string
							mTab1.loadData(URLEncoder.encode(wvHtml, "utf-8").replaceAll("\\+"," "), "text/html", "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	                }
	        	}    
	        	qryResult.close();
	        	break;
		    case GET_ALL_PAGES:
		    	// Managed by the activity, so the cursor follows its lifecycle and is not closed
		    	// here; the adapter below reads rows from it.
		    	startManagingCursor(qryResult);
		    	String[] fromCol = { "TITLE" };
		    	int[] toCell = { R.id.cell1 };
		    	// Each page row shows its TITLE in cell1; the click listener reads TITLE and BODY
		    	// from the same cursor.
		    	SimpleCursorAdapter tab4Adapter = new SimpleCursorAdapter(
		    		this, R.layout.sponsor_list_row, qryResult, fromCol, toCell);
		    	mTab4List.setAdapter(tab4Adapter);
		    	break;
		    default:
		    	break;
	    	}
		}
	}
	
    /**
     * Returns the list position of the section for today, or else of the first section dated after
     * now. If every section is earlier, the last one is used, and an empty map gives 0. The scan
     * follows the map's iteration order, so it needs that order to match list order. Example:
     * sections at 0 (yesterday), 4 (tomorrow), 9 (later) give 4, since 0 is not later than now and
     * 4 is.
     */
    private int getLastPos(ListView lv, SectionListAdapter sla) {
    	// Get a rough guide to todays date in milliseconds
    	Date nowDate = new Date();
    	Calendar nowCal = Calendar.getInstance();
    	// The time fields are cleared so that now is compared with section dates parsed from
    	// date-only labels.
    	nowCal.clear(Calendar.HOUR_OF_DAY);
    	nowCal.clear(Calendar.MINUTE);
    	nowCal.clear(Calendar.SECOND);
    	nowCal.clear(Calendar.MILLISECOND);

    	// Initialise helper objects that aid in date calculations
        SimpleDateFormat sectionDateSDF = new SimpleDateFormat(getString(R.string.calendar_date_format));
    	long now = nowCal.getTimeInMillis();
    	int lastPos = 0;

    	// Get todays date and convert to a section label so we can match it to a section position
    	String nowSection = sectionDateSDF.format(nowDate);
    	
    	// Find nearest todays date...
		Map<Integer, String> sectionPositions = sla.getSectionPositions();
		// Keys are list positions of section headers; values are the labels made with the same
		// date format.
		for (Map.Entry<Integer, String> section : sectionPositions.entrySet()) {
			String sectStr = section.getValue();
			int sectPos = section.getKey();
			
			// Recorded before the tests, so a label that fails to parse still leaves its position
			// as the current answer and the loop moves on.
			lastPos = sectPos;
			
			// If the section is for today, then we are finished...
			if (nowSection.equals(sectStr)) {
				break;
			}
			
			try {
				// ...else if section date is later than todays date, then we are finished
				long sectDate = sectionDateSDF.parse(sectStr).getTime();
				// A section dated at or before now is passed over; the first later one ends the
				// scan.
				if (sectDate <= now) {
					continue;
				} else {
					break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
    	
    	return lastPos;
    }

   	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The description tab is always shown. A list tab is shown only when its adapter exists
        // and has rows; otherwise the shared no-items message takes its place. Every other tab
        // layout is hidden in each branch.
        if (checkedId == R.id.tab1_button) {
        	// Show the first tab and hide everything else
        	mTab1Layout.setVisibility(View.VISIBLE);
        	mTab2Layout.setVisibility(View.GONE);
        	mTab3Layout.setVisibility(View.GONE);
        	mTab4Layout.setVisibility(View.GONE);
        	mNoListItems.setVisibility(View.GONE);
        } else if (checkedId == R.id.tab2_button) {
            // The adapter is null until the events callback sets it, so a tap before results
            // arrive shows the no-items message.
            ListAdapter tab2Adapter = mTab2List.getAdapter();
            if (tab2Adapter != null) {
        		// The section adapter's count includes header rows; it is 0 only when no event
        		// went into this tab.
        		int listSize = tab2Adapter.getCount();
        		if (listSize > 0) {
		        	mTab2Layout.setVisibility(View.VISIBLE);
		        	mNoListItems.setVisibility(View.GONE);
        		} else {
        			mNoListItems.setText(getString(R.string.no_list_items));
            		mNoListItems.setVisibility(View.VISIBLE);
            		mTab2Layout.setVisibility(View.GONE);
        		}
            } else {
    			mNoListItems.setText(getString(R.string.no_list_items));
        		mNoListItems.setVisibility(View.VISIBLE);
        		mTab2Layout.setVisibility(View.GONE);
            }
        	mTab1Layout.setVisibility(View.GONE);
        	mTab3Layout.setVisibility(View.GONE);
        	mTab4Layout.setVisibility(View.GONE);
        } else if (checkedId == R.id.tab3_button) {
            ListAdapter tabAdapter = mTab3List.getAdapter();
            if (tabAdapter != null) {
        		int listSize = tabAdapter.getCount();
        		if (listSize > 0) {
		        	mTab3Layout.setVisibility(View.VISIBLE);
		        	mNoListItems.setVisibility(View.GONE);
        		} else {
        			mNoListItems.setText(getString(R.string.no_list_items));
            		mNoListItems.setVisibility(View.VISIBLE);
            		mTab3Layout.setVisibility(View.GONE);
        		}
            } else {
    			mNoListItems.setText(getString(R.string.no_list_items));
        		mNoListItems.setVisibility(View.VISIBLE);
        		mTab3Layout.setVisibility(View.GONE);
            }
        	mTab1Layout.setVisibility(View.GONE);
        	mTab2Layout.setVisibility(View.GONE);
        	mTab4Layout.setVisibility(View.GONE);
        } else if (checkedId == R.id.tab4_button) {
        	ListAdapter tabAdapter = mTab4List.getAdapter();
            if (tabAdapter != null) {
        		int listSize = tabAdapter.getCount();
        		if (listSize > 0) {
		        	mTab4Layout.setVisibility(View.VISIBLE);
		        	mNoListItems.setVisibility(View.GONE);
        		} else {
        			mNoListItems.setText(getString(R.string.no_list_items));
            		mNoListItems.setVisibility(View.VISIBLE);
            		mTab4Layout.setVisibility(View.GONE);
        		}
            } else {
    			mNoListItems.setText(getString(R.string.no_list_items));
        		mNoListItems.setVisibility(View.VISIBLE);
        		mTab4Layout.setVisibility(View.GONE);
            }
        	mTab1Layout.setVisibility(View.GONE);
        	mTab2Layout.setVisibility(View.GONE);
        	mTab3Layout.setVisibility(View.GONE);
        }
    }

	/**
	 * Handles taps on the activity's own list, which is tab 2. Header rows give no event, so no
	 * activity starts.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Event event = null;
		
		// Build event detail intent. Populating it depends on which tab we are viewing
		Intent i = new Intent();
		
		// Only the event lists lead to Details; a tap on any other list falls through without
		// starting anything.
		if (l == mTab2List || l == mTab3List) {
			i.setClassName(this.getPackageName(),
					Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");
    		if (l == mTab2List) {
    			// The position includes header rows; non-header rows hold a SectionListItem whose
    			// item field is the Event built in the callback.
    			if (!mTab2SectAdapter.isSection(position)) {
        			Object o = l.getItemAtPosition(position);
        			SectionListItem item = (SectionListItem) o;
        			event = (Event) item.item;
        			mTab2LastPos = l.getFirstVisiblePosition();
    			}
    		} else if (l == mTab3List) {
    			if (!mTab3SectAdapter.isSection(position)) {
        			Object o = l.getItemAtPosition(position);
        			SectionListItem item = (SectionListItem) o;
        			event = (Event) item.item;
        			mTab3LastPos = l.getFirstVisiblePosition();
    			}
    		}
    		
            // The intent is never null here, so only a missing event stops the start.
            if (event != null && i != null) {
        		i.putExtra("ID", event.getId());
        		startActivity(i);
            }
		}
	}
	
	/**
	 * Builds gallery views from the bitmaps in the global event media list: either reflected
	 * copies stored in mImages, or views made directly in getView.
	 */
	public class ImageAdapter extends BaseAdapter {
    	int mGalleryItemBackground;
        private Context mContext;
        private ImageView[] mImages;
        private FileInputStream fis;

        public ImageAdapter(Context c) {
            mContext = c;
            // The array is sized once here, so createReflectedImages expects the media list to
            // hold the same number of entries when it runs.
            mImages = new ImageView[Globals.getEventMediaList().size()]; 
            FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "ImageAdapter", "Globals.getEventMediaList().size(): " + Globals.getEventMediaList().size());
        }

        /**
         * For each media bitmap, builds an image one and a half times its height: the original, a
         * 4-pixel gap, then its lower half flipped and faded toward transparent. Example: a
         * 100x200 bitmap gives a 100x300 result, with the reflection drawn from y 204 and clipped
         * at 300.
         */
        public boolean createReflectedImages() {
        	final int reflectionGap = 4;
        	
        	int index = 0;
        	Iterator<EventMedia> it = Globals.getEventMediaList().iterator();
        	while (it.hasNext()) {
        		EventMedia media = it.next();

        		Bitmap originalImage = media.getBitmap();
        		int width = originalImage.getWidth();
        		int height = originalImage.getHeight();

        		Matrix matrix = new Matrix();
        		// A vertical scale of -1 mirrors the copied region top to bottom.
        		matrix.preScale(1, -1);

        		// Only the lower half of the source is copied, starting at height / 2, so the
        		// reflection is half as tall as the original.
        		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

        		// ARGB_8888 keeps an alpha channel, which the fade step needs.
        		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

        		Canvas canvas = new Canvas(bitmapWithReflection);
        		canvas.drawBitmap(originalImage, 0, 0, null);
        		
        		Paint deafaultPaint = new Paint();
        		// The gap strip under the original is filled with a default Paint, which draws
        		// opaque black.
        		canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);

        		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        		Paint paint = new Paint();
        		// The gradient runs from partly opaque white at the original's bottom edge to
        		// fully transparent at the lower edge of the image.
        		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 
        				0x00ffffff, Shader.TileMode.CLAMP);
        		// With DST_IN, drawing keeps the pixels already there and scales their alpha by
        		// the gradient's alpha, so the reflection fades out.
        		paint.setShader(shader);
        		// Set the Transfer mode to be porter duff and destination in
        		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        		// Draw a rectangle using the paint with our linear gradient
        		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

                ImageView imageView = new ImageView(mContext);
                imageView.setImageBitmap(bitmapWithReflection);
                // Reflected views get a fixed 120x180 gallery size, while getView uses 130x130.
                imageView.setLayoutParams(new Gallery.LayoutParams(120, 180));
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                mImages[index++] = imageView;
        	}
        	return true;
        }

        @Override
        public int getCount() {
            // The count reads the live global list, not mImages, so it follows changes made after
            // construction.
            return Globals.getEventMediaList().size();
        }

        @Override
        public Object getItem(int position) {
            // The item is just its position; callers get no media object from here.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "getView", "position: " + position);
        	
            ImageView i;
            // Reuses the recycled view when one is given, which assumes every view this gallery
            // recycles is an ImageView.
            if (convertView == null) {
                i = new ImageView(mContext);
            } else {
            	i = (ImageView) convertView;
            }
            
        	// A position past the list's end returns the view unchanged, with no new bitmap or
        	// layout set.
        	if (position < Globals.getEventMediaList().size()) {
	        	i.setImageBitmap(Globals.getEventMediaList().get(position).getBitmap());
	        	i.setLayoutParams(new Gallery.LayoutParams(130, 130));
	        	i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((BitmapDrawable) i.getDrawable()).setAntiAlias(true);
        	}
        	
            return i;
        }

        /**
         * Returns the scale of a child based on its distance to the center of its parent
         **/
        public float getScale(boolean focused, int offset) {
            // The scale halves with each step from the center: offset 0 gives 1, offset ±1 gives
            // 0.5, offset ±2 gives 0.25.
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }
	
	
}
