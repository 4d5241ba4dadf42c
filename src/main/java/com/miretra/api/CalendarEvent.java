package com.miretra.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The device calendar, through CalendarContract: lists its calendars, keeps the one selected
 * (-1 while none is), and adds or removes the events that are starred.
 */
public class CalendarEvent {
	private ContentResolver resolver;
	private long selectedCalendar = -1;

	public CalendarEvent(Context context) {
		resolver = context.getContentResolver();
	}

	/**
	 * A calendar of the device: its id and display name.
	 */
	public static class CalendarListItem {
		private long calendarId;
		private String calendarName;

		public CalendarListItem(long calendarId, String calendarName) {
			this.calendarId = calendarId;
			this.calendarName = calendarName;
		}

		public long getCalendarId() { return calendarId; }
		public String getCalendarName() { return calendarName; }
	}

	/**
	 * The device's calendars; none when the device has no calendar provider.
	 */
	public ArrayList<CalendarListItem> getCalendars() {
		ArrayList<CalendarListItem> calendars = new ArrayList<CalendarListItem>();
		Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				calendars.add(new CalendarListItem(c.getLong(0), c.getString(1)));
			}
			c.close();
		}
		return calendars;
	}

	public long getSelectedCalendar() { return selectedCalendar; }

	public void setSelectedCalendar(long calendarId) { selectedCalendar = calendarId; }

	/**
	 * Adds an event to the selected calendar and returns its id in the device calendar.
	 */
	public long insertEvent(String title, String place, long start, long end) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, selectedCalendar);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.EVENT_LOCATION, place);
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DTEND, end);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
		return ContentUris.parseId(uri);
	}

	public void removeEvent(long eventId) {
		resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
	}
}
