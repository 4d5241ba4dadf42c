package com.miretra.api;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.async.AsyncCRUD;
import com.miretra.widgets.sectionedlist.SectionListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This adapter lists SectionListItems whose item is an Event. Each row's star adds the event to,
 * or removes it from, the selected device calendar and the local database.
 */
public class EventArrayAdapter extends ArrayAdapter<SectionListItem> {

	private LayoutInflater vi;
	private final SectionListItem[] items;
	private Context mContext;

	private Resources res;

	public EventArrayAdapter(Context context, int textViewResourceId, SectionListItem[] objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		items = objects;
		res = context.getResources();
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewgroup) {
		View v = convertView;
		// A recycled row view is reused and only inflated when none is given.
		if (v == null)
			v = vi.inflate(R.layout.event_list_row, null);
		// Rows are read from the array given to the constructor. A null entry leaves the view as
		// it came in.
		SectionListItem o = items[i];

		if (o != null) {

			// Every non-null item must hold an Event, or this cast fails.
			Event e = (Event)o.item;

			ImageView cell1 = (ImageView)v.findViewById(R.id.cell1); // Favourite icon
			TextView cell2 = (TextView)v.findViewById(R.id.cell2); // ItemTitle
			ImageView cell3 = (ImageView)v.findViewById(R.id.cell3); // Right Arrow
			TextView cell4 = (TextView)v.findViewById(R.id.cell4); // ItemPlaceName
			TextView cell5 = (TextView)v.findViewById(R.id.cell5); // ItemDates
			TextView cell6 = (TextView)v.findViewById(R.id.cell6); // ItemPrice
			TextView cell7 = (TextView)v.findViewById(R.id.cell7); // ItemTeaser

			FQUtils.logEvent(Log.WARN, "EventArrayAdapter", "getView", "Enter");

			if (cell1 != null)
			{
				final int fid = e.getId();
				// This tag lets the click handler find this row again from the root view, so ids
				// must be unique among the rows on screen.
				v.setTag("VIEWGROUP"+fid);

				int favouriteId = e.getFavouriteId();
				int calId = e.getCalendarId();
				boolean isFavourite = false;
				String tagList = "";

				if (favouriteId > 0) {
					// The star's tag encodes the row state as "favouriteId:calendarId". A positive
					// first field means the event is a favourite, and the click handler will
					// remove it. A negative event id with 0, built below, means add. For example,
					// event 42 not yet a favourite gives "-42:0".
					tagList = favouriteId+":"+calId; // favouriteId:calId - setup for remove from my Favorites
					cell1.setImageResource(R.drawable.star_yellow);
					cell1.setTag(tagList);
					isFavourite = true;
					cell3.setTag(i); // store position of item in list, used to change icons etc

					// Favourite rows use the title bar gradient and white text. The click handler
					// applies the same styling when it toggles a row.
					v.setBackgroundDrawable(Constants.APP_CONTEXT.getResources().getDrawable(R.drawable.gradient_titlebar_bg));
				}
				else
				{
					tagList = (fid * -1)+":"+0;// -fid:0 - setup for add to my Favorites
					cell1.setImageResource(R.drawable.star_white);
					cell1.setTag(tagList);
					// Store position within tag 
					cell3.setTag(i);
					
					v.setBackgroundDrawable(Constants.APP_CONTEXT.getResources().getDrawable(R.drawable.gradient_listview_bg));
				}

				cell1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						int calPref = (int) Globals.getAppCalendar().getSelectedCalendar();
						final View calBtn = v; // used by alert Dialog for re-calling onClick
						
						FQUtils.logEvent(Log.DEBUG, "EventArrayAdapter", "onFavouriteClick", "calPref: "+calPref);


						// The in-memory selection comes first, then the stored "CALENDAR_PREF". -1
						// means no calendar has been chosen.
						if (calPref == -1) {
							calPref = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "CALENDAR_PREF", -1);
						}
						if (calPref == -1) {
							// get calendar
							ArrayList<CalendarEvent.CalendarListItem> myCalList =  Globals.getAppCalendar().getCalendars();
							ArrayList<CharSequence> calEntries = new ArrayList<CharSequence>();
							ArrayList<Integer> calEntryValues = new ArrayList<Integer>();

							for (CalendarEvent.CalendarListItem cal: myCalList) {
								calEntries.add(cal.getCalendarName());
								calEntryValues.add((int) cal.getCalendarId());
							}

							final CharSequence[] calPrefEntries = calEntries.toArray(new CharSequence[calEntries.size()]);
							final Integer[] calPrefEntryValues = calEntryValues.toArray(new Integer[calEntryValues.size()]);
							
							// With one calendar it is selected but not stored as the preference.
							// This click then returns without toggling the favourite.
							if (calPrefEntryValues.length == 1) {
								// only one calendar available, select it
								Globals.getAppCalendar().setSelectedCalendar((long) calPrefEntryValues[0]);
								return;
							} else if (calPrefEntryValues.length > 1) {

								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle(R.string.calendar_not_setup_title);
								// -1 leaves no entry checked. Picking one selects it and persists
								// it as the preference.
								builder.setSingleChoiceItems(calPrefEntries, -1, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										Globals.getAppCalendar().setSelectedCalendar((long) calPrefEntryValues[item]);

										// Store prefs to SharePreferences
										FQUtils.setSharedPreference(Constants.APP_CONTEXT, "CALENDAR_PREF", calPrefEntryValues[item].intValue());
									}

								});

								builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
									// Clicking the star again repeats the whole toggle, now with
									// the chosen calendar.
									public void onClick(DialogInterface dialog, int id) {
										// User clicked OK button, so re-call onclick for the favorites button
										calBtn.performClick();
									}
								});

								// Display the alert box w/ embedded list
								AlertDialog alert = builder.create();
								alert.show();
								return;

							} else {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle(R.string.calendar_not_setup_title);
								builder.setMessage(R.string.calendar_not_available_msg);
								builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// User clicked OK button
									}
								});

								// Show the alert box
								AlertDialog alert = builder.create();
								alert.show();
								return;
							}
						}
						else
						{
							// The stored preference is applied before any insert or remove below.
							Globals.getAppCalendar().setSelectedCalendar((long) calPref);
						}
						
						String tagList = (String) v.getTag(); // This tag contains graphical id and calendar values

						String[] itemList = tagList.split(":");
						// The sign of the first field picks remove or add. Its absolute value is
						// the id used to find the row through its "VIEWGROUP" tag.
						int favouriteId = Integer.parseInt(itemList[0]);
						long calId = Long.parseLong(itemList[1]);
						int eventId = 0;
						
						if (favouriteId > 0) {
							eventId = favouriteId;
						} else {
							eventId = favouriteId * -1;
						}
						
						// Get current row using the ID's from the View
						View rootView = v.getRootView();
						ViewGroup viewGroup = (ViewGroup) rootView.findViewWithTag("VIEWGROUP"+eventId);

						ImageView cell1 = (ImageView)viewGroup.findViewById(R.id.cell1); // Favourite icon
						TextView cell2 = (TextView)viewGroup.findViewById(R.id.cell2); // ItemTitle
						ImageView cell3 = (ImageView)viewGroup.findViewById(R.id.cell3); // Right Arrow
						TextView cell4 = (TextView)viewGroup.findViewById(R.id.cell4); // ItemPlaceName
						TextView cell5 = (TextView)viewGroup.findViewById(R.id.cell5); // ItemDates
						TextView cell6 = (TextView)viewGroup.findViewById(R.id.cell6); // ItemPrice

						FQUtils.logEvent(Log.WARN, "CalendarActivity", "onFavouriteClick", "cell3.getTag(): "+cell3.getTag().toString());

						boolean okToCRUD = true;
						// cell3's tag holds the list position set in getView. It selects the Event
						// whose favourite and calendar ids are updated below.
						Event e = (Event)items[Integer.parseInt(cell3.getTag().toString())].item;

						AsyncCRUD.CRUD_ACTION crudAction = AsyncCRUD.CRUD_ACTION.CREATE;
						AsyncCRUD.QUERY_ID crudId = AsyncCRUD.QUERY_ID.ADD_MY_EVENT;
						int[] itemIds = null;
						ContentValues cv = new ContentValues();
						cv.put("EVENT_ID", eventId); // add to local db

						if (favouriteId > 0) {
							Globals.getAppCalendar().removeEvent(calId);

							// This flips the tag back to add mode. For example, "7:1234" becomes
							// "-7:0", and the calendar id is dropped because the entry was just
							// removed.
							itemIds = new int[] {favouriteId * -1, 0 };

							tagList = FQUtils.join(itemIds, ":"); // -favouriteId:0 - setup for add to my Favorites

							e.setFavouriteId(favouriteId * -1);
							e.setCalendarId(0);

							// Update icon and row
							cell1.setImageResource(R.drawable.star_white);
							cell3.setImageResource(R.drawable.button_disclosure);
							cell1.setTag(tagList);
							viewGroup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_listview_bg));
							cell2.setTextColor(res.getColor(R.color.FQ_BLACK));
							cell4.setTextColor(res.getColor(R.color.FQ_BLACK));
							cell5.setTextColor(res.getColor(R.color.FQ_BLACK));
							cell6.setTextColor(res.getColor(R.color.FQ_BLACK));
							// cell7 is the view captured when getView set this listener. The
							// others are looked up from viewGroup.
							cell7.setTextColor(res.getColor(R.color.FQ_RED));

							FQUtils.writeToStats("remove", "mobile", "calendar", ""+eventId); // Write to Mobile stats table

							Toast.makeText(mContext, Constants.APP_CONTEXT.getString(R.string.calendar_removed_ok), Toast.LENGTH_SHORT).show();

							// The local database row keyed by EVENT_ID is deleted to match the
							// removed calendar entry.
							cv.put("ACTION", "DELETE");
							crudAction = AsyncCRUD.CRUD_ACTION.DELETE;
							crudId = AsyncCRUD.QUERY_ID.DELETE_MY_EVENT;
						}
						else
						{
							try {
								// cell5's tag is "startMillis:endMillis", built at the end of
								// getView. An end of 0 means there is no end time. A row whose
								// start date is missing or did not parse has no such tag.
								String dateList[] = ((String)cell5.getTag()).split(":"); // holds between start and end date...this is converted to string so need to re-split it
								long sDateTime = Long.parseLong(dateList[0]); // get start date
								long eDateTime = Long.parseLong(dateList[1]); // get end date
								if (eDateTime == 0) // if end date is zero, then set to start date +3hrs
								{
									// 10800000 ms is 3 * 60 * 60 * 1000, so the calendar entry
									// defaults to three hours long.
									eDateTime = sDateTime + 10800000;
								}

								// If the dates can't be read or the insert throws, the Event, the
								// row styling and the tag stay unchanged, and no local database
								// write is queued.
								calId = Globals.getAppCalendar().insertEvent(cell2.getText().toString(), cell4.getText().toString(), sDateTime, eDateTime);
								FQUtils.logEvent(Log.WARN, "CalendarActivity", "ADD_MY_EVENT", "calEventId: "+calId);

								// Update Event object status
								e.setFavouriteId(favouriteId * -1);
								// The calendar entry id is narrowed to int to fit the Event's
								// calendar id.
								e.setCalendarId((int) calId);

								tagList = (favouriteId * -1)+":"+calId;

								cell1.setImageResource(R.drawable.star_yellow);
								cell3.setImageResource(R.drawable.button_disclosure);
								cell1.setTag(tagList);
								viewGroup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_titlebar_bg));
								cell2.setTextColor(res.getColor(R.color.FQ_WHITE));
								cell4.setTextColor(res.getColor(R.color.FQ_WHITE));
								cell5.setTextColor(res.getColor(R.color.FQ_WHITE));
								cell6.setTextColor(res.getColor(R.color.FQ_WHITE));
								cell7.setTextColor(res.getColor(R.color.FQ_YELLOW));

								FQUtils.writeToStats("add", "mobile", "calendar", ""+eventId); // Write to Mobile stats table

								Toast.makeText(mContext, Constants.APP_CONTEXT.getString(R.string.calendar_added_ok), Toast.LENGTH_SHORT).show();
								cv.put("ACTION", "ADD");
								cv.put("CALENDAR_ID", calId);
								crudAction = AsyncCRUD.CRUD_ACTION.CREATE;
								crudId = AsyncCRUD.QUERY_ID.ADD_MY_EVENT;
							} catch (Exception e1) {
								e1.printStackTrace();

								Toast.makeText(mContext, Constants.APP_CONTEXT.getString(R.string.calendar_added_failed), Toast.LENGTH_SHORT).show();
								okToCRUD = false;
							}
						}

						// The local database change runs only when the calendar step succeeded.
						// Removal always reaches here.
						if (okToCRUD) {
							new AsyncCRUD(Constants.APP_CONTEXT, null, crudAction, crudId, cv).run();
						}
						
					}
				});

				if (cell7 != null) {
					String cTeaser = e.getTeaser();
					if (!FQUtils.isStringEmpty(cTeaser))
					{
						cell7.setText(cTeaser);
						cell7.setVisibility(View.VISIBLE);
						if (isFavourite) {
							cell7.setTextColor(res.getColor(R.color.FQ_YELLOW));
						} else {
							cell7.setTextColor(res.getColor(R.color.FQ_RED));
						}
					}
					else
					{
						cell7.setVisibility(View.GONE);
					}
				}

				if (cell2 != null) {
					cell2.setText(e.getTitle());

					if (isFavourite) {
						cell2.setTextColor(res.getColor(R.color.FQ_WHITE));
					} else {
						cell2.setTextColor(res.getColor(R.color.FQ_BLACK));
					}
				}

				if (cell4 != null) {
					if (!FQUtils.isStringEmpty(e.getPlace())) {
						cell4.setText(e.getPlace());
						cell4.setVisibility(View.VISIBLE);

						if (isFavourite) {
							cell4.setTextColor(res.getColor(R.color.FQ_WHITE));
						} else {
							cell4.setTextColor(res.getColor(R.color.FQ_BLACK));
						}
					}
					else
					{
						cell4.setVisibility(View.GONE);
					}
				}

				if (cell5 != null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.date_format));
					SimpleDateFormat stf = new SimpleDateFormat (Constants.APP_CONTEXT.getString(R.string.time_format));
					SimpleDateFormat allDayf = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.fullday_format));
					Date sDateTime = null;
					Date eDateTime = null;
					String startDate = e.getStart();
					String endDate = e.getEnd();
					// Only a value of exactly 1 marks a full-day event.
					final boolean isFullDay = e.getFullDay() == 1;

					String dateDisplay = "";
					// A recycled row keeps no date tag of the event it showed before.
					cell5.setTag(null);

					try
					{
						if (!isFullDay) {
							if (!FQUtils.isStringEmpty(startDate))
							{
								sDateTime = Constants.QUERY_DATETIME_FORMAT.parse(startDate);
							}

							if (!FQUtils.isStringEmpty(endDate))
							{
								eDateTime = Constants.QUERY_DATETIME_FORMAT.parse(endDate);
							}

							// Process the dateDisplay value whether its start and end date i.e 10am - 5pm etc
							// else if its start date only
							if ("START_END".equals(e.getDateDisplay())) {

								if (sDateTime != null) {
									dateDisplay = stf.format(sDateTime);
								}

								if (eDateTime != null) {
									dateDisplay += " - "+stf.format(eDateTime);
								} else if (dateDisplay.length() > 0) {
									dateDisplay = "Starts: "+dateDisplay;
								}
								cell5.setText(dateDisplay); // show start and end time

							} else if ("START_ONLY".equals(e.getDateDisplay())) {
								if (sDateTime != null) {
									dateDisplay = sdf.format(sDateTime);
								}
								cell5.setText(dateDisplay); // just show start date
							}

						} else { // Full Day

							if (!FQUtils.isStringEmpty(startDate)) {
								sDateTime = Constants.QUERY_DATETIME_FORMAT.parse(startDate);
							}

							if (!FQUtils.isStringEmpty(endDate)) {
								eDateTime = Constants.QUERY_DATETIME_FORMAT.parse(endDate);
							}

							// A full-day event shows a date range only when both ends parse.
							// Otherwise it shows the generic all-day text.
							if (sDateTime != null && eDateTime != null) {
								dateDisplay = allDayf.format(sDateTime)+" - "+allDayf.format(eDateTime);
							} else {
								dateDisplay = Constants.APP_CONTEXT.getString(R.string.all_day_event);
							}
							cell5.setText(dateDisplay);

						}

						if (isFavourite) {
							cell5.setTextColor(res.getColor(R.color.FQ_WHITE));
						} else {
							cell5.setTextColor(res.getColor(R.color.FQ_BLACK));
						}

						// Tag object to store date info
						tagList = "";
						if (sDateTime != null) {
							tagList += sDateTime.getTime()+":";
						}
						if (eDateTime != null) {
							tagList += eDateTime.getTime();
						} else {
							tagList += "0"; // store zero here, it'll get processed above when inserting event.
						}
						cell5.setTag(tagList);
					}
					catch (ParseException e1) {
						e1.printStackTrace();
					}

				}

				if (cell6 != null)
				{
					String tktInfo = e.getTicketInfo();

					if (!FQUtils.isStringEmpty(tktInfo)) {
						cell6.setText(tktInfo);
						cell6.setVisibility(View.VISIBLE);
						if (isFavourite) {
							cell6.setTextColor(res.getColor(R.color.FQ_WHITE));
						} else {
							cell6.setTextColor(res.getColor(R.color.FQ_BLACK));
						}
					}
					else
					{
						cell6.setVisibility(View.GONE);
					}
				}
			}
		}

		return v;
	}


}
