/*
 * Shows a list of calendar events grouped under date headings and opens a detail screen for the
 * tapped event. init stores the launch parameters and starts an asynchronous GET_ALL_EVENTS query.
 * The result comes back through doAsyncCRUDCallback, which hands the cursor to initEvents.
 * initEvents copies the rows into Event items, sets the title and icon, builds the sectioned
 * adapter and scrolls to today's section. initEvents, onResume and onListItemClick share the list
 * position in mLastPos, so returning from the detail screen lands where the user left off. The
 * events cursor is held until a later load replaces it or the activity is destroyed.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.CalendarCursorAdapter;
import com.miretra.api.CalendarView;
import com.miretra.api.Constants;
import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.OnListClickListener;
import com.miretra.api.PackageType;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;
import com.miretra.widgets.sectionedlist.SectionListView;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AsyncCRUDCallback{
	
	private static final String	CALENDAR_BUTTON				= "Calendar button";
	private static final String	CALENDAR_SELECT_DATE		= "Selected date";
	private static final String	CALENDAR_ALL_CLICK			= "All show clicked";
	private static final String	CALENDAR_MINE_CLICK			= "Mine show clicked";
	private static final String	CALENDAR_FRIEND_CLICK		= "Friend show clicked";

	private boolean	hasTasksRun = false;
	
	private long	fromDttm;
	private long	toDttm;
	private String	mAccessToken;
	private ListView mAllList;
	private ListView mMineList;
	private ListView mFriendsList;
	private CalendarView	mCalendarPicker;
	private CalendarCursorAdapter mAllEventsAdapter;

	private BannerImageView bannerView;
	
	private Cursor	mAllEvents;
	private Cursor	mMyShows;
	private Cursor	mFriendShows;
	private SegmentedRadioGroup	vTabSelect;
	private Bundle 		mParams;
	private Animation	mCalendarHide;
		
	private String mFBID;
	private String mFBName;
	private String mFBPic;
	
	/**
	 * Static, so one map is shared by every instance of this activity and outlives each of them.
	 */
	public static HashMap<String, String> mTaskDone = new HashMap<String, String>();
	
	private HashMap<Integer, HashMap<Integer, Integer>> mAllOverlay;
	private HashMap<Integer, HashMap<Integer, Integer>> mFriendOverlay;
	private HashMap<Integer, HashMap<Integer, Integer>> mMineOverlay;
	/**
	 * The list position to select. It stays 0 until one is chosen, and 0 makes initEvents search
	 * for today's section. After a tap it holds the first visible row, which onResume and the next
	 * load restore.
	 */
	private int mLastPos = 0;
	private EventArrayAdapter arrayAdapter;
	private ArrayList<SectionListItem> allEvents;
	private SectionListAdapter sectionAdapter;
	private SectionListView listView;
	private EditText allSearch;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAllEvents = mMyShows = mFriendShows = null;
		allEvents = new ArrayList<SectionListItem>();
		
		setContentView(R.layout.calendar_layout);

		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		// Paired with the "end" stats entry written in onDestroy.
		FQUtils.writeToStats("view", "mobile", "calendar");
	}
	
	/**
	 * Must run before any query result arrives, because initEvents reads mParams and only this
	 * method sets it. The PROGRESS_BAR flag travels to the query in its content values.
	 */
	public void init(final Bundle params) {
		mParams = params;
		
		ContentValues cv = new ContentValues();
		cv.put("PROGRESS_BAR", 1);
		AsyncCRUD getAllEvents = new AsyncCRUD(this, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_ALL_EVENTS, cv);
		getAllEvents.run();
	}
	
	/**
	 * Only the first cursor is read; showList and friendList are not used here. A null cAllEvents
	 * keeps the current adapter and only shows the list again at mLastPos.
	 */
	public void initEvents(Cursor cAllEvents, Cursor showList, Cursor friendList)
	{
		FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "initEvents", "Enter");

		Feature calFeature = Globals.getAppFeature("calendar");
		
		TextView tvTitle = (TextView) findViewById(R.id.title);
		// Launch parameters, when present, override the calendar feature's own title and icon.
		if (mParams.containsKey("BUTTON_TEXT")) {
			tvTitle.setText(mParams.getString("BUTTON_TEXT"));
		} else {
	        tvTitle.setText(calFeature.getNameResId());
        }
		ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
		if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
	        ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
		} else {
			ivIcon.setImageResource(calFeature.getIconResId());			
		}
		
		mAllList = getListView();
		
		if (cAllEvents != null) {
			// A later load replaces the cursor of an earlier one, which is closed.
			if (mAllEvents != null) mAllEvents.close();
			mAllEvents = cAllEvents;
			// An empty result keeps whatever adapter an earlier load set.
			if (mAllEvents.getCount() > 0)
			{
				// Cleared so that a reload replaces the rows instead of appending to them.
				if(!allEvents.isEmpty()) {
					allEvents.clear();
				}
				// Today with the time fields cleared, so the comparison below works at day
				// granularity against parsed section headings.
				Calendar nowCal = Calendar.getInstance();
				nowCal.clear(Calendar.HOUR_OF_DAY);
				nowCal.clear(Calendar.MINUTE);
				nowCal.clear(Calendar.SECOND);
				nowCal.clear(Calendar.MILLISECOND);
				
				// The same format writes the section headings here and parses them back below, so
				// it must round-trip.
				SimpleDateFormat sectionDateSDF = new SimpleDateFormat(getString(R.string.calendar_date_format));
				mAllEvents.moveToFirst();
				
				FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "initEvents", "Load allEvents array");
				do {
					try {
						int pKeyId = mAllEvents.getInt(mAllEvents.getColumnIndex("ID"));
						int fullDay = mAllEvents.getInt(mAllEvents.getColumnIndex("FULL_DAY"));
						String start = mAllEvents.getString(mAllEvents.getColumnIndex("START"));
						String end = mAllEvents.getString(mAllEvents.getColumnIndex("END"));
						// A missing or unparseable START skips only this row; the rest still load.
						if (start == null) continue;
						Date sectionDate = Constants.QUERY_DATETIME_FORMAT.parse(start);
						int favId = mAllEvents.getInt(mAllEvents.getColumnIndex("FAVOURITE"));
						int calId = mAllEvents.getInt(mAllEvents.getColumnIndex("CALENDAR_ID"));

						Event event = new Event();
						event.setId(pKeyId);
						event.setTitle(mAllEvents.getString(mAllEvents.getColumnIndex("TITLE")));
						event.setTeaser(mAllEvents.getString(mAllEvents.getColumnIndex("TEASER")));
						event.setPlace(mAllEvents.getString(mAllEvents.getColumnIndex("PLACE")));
						event.setTicketInfo(mAllEvents.getString(mAllEvents.getColumnIndex("TICKET_INFO")));
						event.setDateDisplay("START_END");
						event.setStart(start);
						event.setEnd(end);						
						event.setFullDay(fullDay);
						event.setFavouriteId(favId);
						event.setCalendarId(calId);

						// The heading string is the START day in the display format, so rows
						// starting on the same day carry the same heading text.
						allEvents.add(new SectionListItem(event, sectionDateSDF.format(sectionDate)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} while (mAllEvents.moveToNext());

				// The adapter gets a new array copied from the list, so later changes to allEvents
				// reach it only on the next load.
				SectionListItem[] itemList = allEvents.toArray(new SectionListItem[allEvents.size()]);
				arrayAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
				sectionAdapter = new SectionListAdapter(getLayoutInflater(), arrayAdapter);
				mAllList.setAdapter(sectionAdapter);
				
		// Select the section for today, or the first one after today
		
				if (mLastPos == 0) {
					Date nowDate = new Date();
					long now = nowCal.getTimeInMillis();
					Map.Entry<Integer, String> section;
					String nowSection = sectionDateSDF.format(nowDate);
					for (Map.Entry<Integer, String> entry: sectionAdapter.getSectionPositions().entrySet()) {
						section = entry;
						String sectStr = section.getValue();
						int sectPos = section.getKey();
						mLastPos = sectPos;
						if(nowSection.equals(sectStr)) { break; }
						try {
							if(sectionDateSDF.parse(sectStr).getTime() > now) { break; }
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				mAllList.setSelection(mLastPos);
			}
		}
		// Runs on every call, including a null or empty cursor, so the previous selection is
		// applied again.
		mAllList.setVisibility(View.VISIBLE);
		mAllList.setSelection(mLastPos);
		
		PackageType type = Constants.PACKAGE_TYPE;
		PackageType type1 = PackageType.BRONZE;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onStart", "Enter");
		
		// Banner rotation runs only between onStart and onStop.
		bannerView.startBanners();
		
		FQUtils.updateLocale(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mAllList != null)
			mAllList.setSelection(mLastPos);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onRestart", "Enter");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onPause", "Enter");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		bannerView.stopBanners();
	}
	
	@Override
	protected void onDestroy() 
	{
        // Closed before super.onDestroy; after this, getCursor returns a closed cursor.
        if (mAllEvents != null) {
        	mAllEvents.close();
        }

        super.onDestroy();

        FQUtils.logEvent(Log.WARN, "CalendarActivity", "onDestroy", "Enter");
        FQUtils.writeToStats("end", "mobile", "calendar");
	}
		
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{		
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back goes to the default handling, which finishes the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keycode, event);
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_SEARCH) {
			// Search key jumps back to the top of the list
			getListView().setSelection(0);
			return true;
		}
		return super.onKeyDown(keycode, event);
	}

/////////////////////////////////////////////////////////////////////////
//
// onListItemClick()
//
/////////////////////////////////////////////////////////////////////////

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

    	Event event = null;
    	
    	Intent intent = new Intent();
    	// The target activity is the configured package name plus ".Details", resolved inside this
    	// app's package.
    	intent.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")
                                    + ".Details");

    	if (l == mAllList) {
    		// Heading rows carry no event, so tapping one starts nothing.
    		if(!sectionAdapter.isSection(position)) {
    			Object item = l.getItemAtPosition(position);
    			event = (Event) ((SectionListItem) item).item;
    			// Remembered so that onResume scrolls back to this point when the detail screen
    			// closes.
    			mLastPos = l.getFirstVisiblePosition();
    		}
    	}
    	
    	if (event != null && intent != null) {
	        // The detail screen gets the event ID, plus the title icon when the launch parameters
	        // had one.
	        intent.putExtra("ID", event.getId());
			if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
				intent.putExtra("BUTTON_ICON_BITMAP", (Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
			}
	        startActivity(intent);
    	}
    }

    private OnListClickListener allListener = null;
    private OnListClickListener mineListener = null;
    private OnListClickListener friendsListener = null;
    
    /**
     * The all-events cursor of the last query result, or null before it has arrived.
     */
    public Cursor getCursor() {
    	return mAllEvents;
    }

    public void setAllOnListClickListener(OnListClickListener listener) {
    	allListener = listener;
    }

    public void setMineOnListClickListener(OnListClickListener listener) {
    	mineListener = listener;
    }

    public void setFriendsOnListClickListener(OnListClickListener listener) {
    	friendsListener = listener;
    }
    
	/**
	 * Builds a map from month key to day to 1 out of JULIAN_DATE strings split on "-". Rows with
	 * fewer than three parts are skipped, and a non-numeric part throws NumberFormatException. The
	 * month key is getMonth() minus one. Example: the row "2012-5-14" gives new
	 * java.sql.Date(2012, 5, 14), whose getMonth() is 5 and getDate() is 14, so the entry is
	 * overlay[4][14] = 1. Returns null for a null or empty cursor.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> makeStateOverlay(Cursor cursor) {
		if (cursor == null || cursor.getCount() <= 0) return null;
    	HashMap<Integer, HashMap<Integer, Integer>> overlay = new HashMap<Integer, HashMap<Integer, Integer>>();
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast())
    	{
    		String[] dateSplit = cursor.getString(cursor.getColumnIndex("JULIAN_DATE")).split("-");
    		if(dateSplit.length >= 3) {
				java.sql.Date date = new java.sql.Date(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]), 
						Integer.parseInt(dateSplit[2]));				
				if(!overlay.containsKey(date.getMonth() - 1))
				{
					overlay.put(date.getMonth() - 1, new HashMap<Integer, Integer>());
				}
				// A day seen twice keeps its first mark; the stored value is always 1.
				if(!overlay.get(date.getMonth() - 1).containsKey(date.getDate()))
				{
					overlay.get(date.getMonth() - 1).put(date.getDate(), 1);
				}
			}
			cursor.moveToNext();
		}
		
		// Rewound so that the caller can read the cursor from its first row again.
		cursor.moveToFirst();
		
		return overlay;
	}
	
	public boolean configure(int res_id) {
		return true;
	}

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {

		switch (queryId) {
			case GET_ALL_EVENTS:
				// A null result leaves the list as it is. Add and delete results are only logged
				// and trigger no reload.
				if (qryResult != null) {
					initEvents(qryResult, null, null);
				}
				break;
			case ADD_MY_EVENT:
			case DELETE_MY_EVENT:
				FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "doAsyncCRUDCallback", "run getAllEvents");
				break;
			default :
				FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "doAsyncCRUDCallback", "default: " + queryId);
				break;
		}
	}

}
