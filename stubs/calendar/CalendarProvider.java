package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * STAND-IN for the device's calendar provider (CalendarContract, authority com.android.calendar),
 * which belongs to the host device and is missing when the app runs under Robolectric. Tests and
 * the start register it. It keeps the calendars and events tables in an in-memory database and
 * starts with one calendar, "Phone". A URI ending in an id (events/7) addresses that row.
 */
public class CalendarProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars (_id integer primary key, calendar_displayName text)");
		db.execSQL("create table events (_id integer primary key, calendar_id integer, title text,"
				+ " eventLocation text, dtstart integer, dtend integer, eventTimezone text)");
		db.execSQL("insert into calendars (calendar_displayName) values ('Phone')");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static boolean hasId(Uri uri) {
		return uri.getPathSegments().size() > 1;
	}

	private static String[] idArgs(Uri uri) {
		return new String[] { String.valueOf(ContentUris.parseId(uri)) };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (hasId(uri)) { return db.query(table(uri), projection, "_id=?", idArgs(uri), null, null, sortOrder); }
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (hasId(uri)) { return db.update(table(uri), values, "_id=?", idArgs(uri)); }
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (hasId(uri)) { return db.delete(table(uri), "_id=?", idArgs(uri)); }
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
