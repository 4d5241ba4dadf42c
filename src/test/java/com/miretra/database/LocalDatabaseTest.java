/*
 * Checks the local database after boot: config files read into Globals, tables built from the db
 * config, a sync replacing rows, a notification insert, locale fallback in a query, and a version
 * change that rebuilds the tables. Each test runs TestEnv.boot first; a test that starts an
 * AsyncUpdate or AsyncCRUD calls run and then waits with settle.
 */
package com.miretra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.miretra.TestEnv;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.components.MireTraAPI;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.myevents.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	@Test
	public void theConfigFilesFillGlobalsAndTheServerSettings() {
		TestEnv.boot();

		// Read from the config files during boot; the API base points at the local content server.
		assertEquals("http://localhost:8089/", Constants.API_URL);
		assertEquals("v1/", Constants.API_VER);
		assertEquals("friends/FBID?access_token=TOKEN", Constants.DBAPIHashMap.get("FRIEND_INFO").get("API_URL"));
		assertEquals(1, Globals.getGlobalInt("DB_GLOBALS", "DATABASE_VERSION"));
		assertTrue(Globals.getGlobalBool("APP_GLOBALS", "DEBUG_MODE"));
		assertEquals("id", Globals.getGlobalString("events", "PRIMARY_KEY"));
		assertEquals("DATE", Globals.getDBConfig().get("events").get("start"));
		// what no file sets reads as nothing, without failing
		assertNull(Globals.getGlobalString("NO_GROUP", "KEY"));
		// A missing int reads 0 and a missing boolean reads false.
		assertEquals(0, Globals.getGlobalInt("APP_GLOBALS", "NO_KEY"));
		assertFalse(Globals.getGlobalBool("APP_GLOBALS", "NO_KEY"));
	}

	@Test
	public void everyConfiguredTableIsBuiltWithItsColumnsAndIndex() {
		TestEnv.boot();

		for (String table : Globals.getDBConfig().keySet()) {
			List<String> columns = new ArrayList<String>();
			Cursor info = Globals.getDBAdapter().getByRawQuery("pragma table_info(" + table + ")", null);
			while (info.moveToNext()) { columns.add(info.getString(1)); }
			info.close();
			List<String> expected = new ArrayList<String>();
			expected.add("_id");
			expected.addAll(Globals.getDBConfig().get(table).keySet());
			// Each table holds _id first, then the configured columns in the config's order.
			assertEquals(table, expected, columns);
		}
		assertEquals(1, TestEnv.count("select count(*) from sqlite_master where type='index' and name=?", "places_idx"));
		assertEquals(0, TestEnv.count("select count(*) from sqlite_master where type='index' and name=?", "stats_idx"));
	}

	@Test
	public void aSyncReplacesTheRowsOfTheTablesItReturns() {
		TestEnv.boot();
		// Row 99 is not in the sync reply, and the favourites row sits in a table the reply leaves
		// out.
		Globals.getDBAdapter().execRawSQL("insert into events (id, status) values (99, 2)");
		Globals.getDBAdapter().execRawSQL("insert into events_favourites (id, calendar_event_id) values (1, 7)");

		ContentValues cv = new ContentValues();
		cv.put("API_LIST", "EVENTS");
		new AsyncUpdate(Constants.APP_CONTEXT, null, AsyncUpdate.ASYNC_ACTION.DB_SYNC, cv).run();
		// Waits for the task's work and its main-thread results before counting.
		TestEnv.settle();

		assertEquals(0, TestEnv.count("select count(*) from events where id=?", "99"));
		// The served events reply holds six rows, and they replace all earlier ones.
		assertEquals(6, TestEnv.count("select count(*) from events"));
		// a table that the reply doesn't hold keeps its rows
		assertEquals(1, TestEnv.count("select count(*) from events_favourites"));
	}

	@Test
	public void aNotificationIsStoredWithTheTimeItCame() {
		TestEnv.boot();
		ContentValues cv = new ContentValues();
		cv.put("KEYWORD", "7");
		cv.put("TITLE", "Doors open");
		cv.put("CONTENT", "The parade starts at 21:30");
		cv.put("TYPE", "sponsor");
		cv.put("DATA", "{}");
		// KEYWORD is stored as keywordId, and created gets the insert time, which the check wants
		// within the last minute.
		new AsyncCRUD(Constants.APP_CONTEXT, null, AsyncCRUD.CRUD_ACTION.CREATE, AsyncCRUD.QUERY_ID.ADD_NOTIFS, cv).run();
		TestEnv.settle();

		assertEquals(1, TestEnv.count("select count(*) from notifs where keywordId='7' and title='Doors open'"
				+ " and created > datetime('now', '-1 minute')"));
	}

	@Test
	public void userLocaleValuesFallBackToTheDefaultLocale() {
		TestEnv.boot();
		// The user's locale is set to FR before the query reads it.
		FQUtils.setSharedPreference(Constants.APP_CONTEXT, "LOCALE", "FR");
		final List<String> festival = new ArrayList<String>();
		ContentValues cv = new ContentValues();
		new AsyncCRUD(Constants.APP_CONTEXT, new AsyncCRUDCallback() {
			// Keeps the name and description from the first row of the reply.
			public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor c, ContentValues v) {
				c.moveToFirst();
				festival.add(c.getString(c.getColumnIndex("FEST_NAME")));
				festival.add(c.getString(c.getColumnIndex("FEST_DESC")));
			}
		}, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_FESTIVAL_INFO, cv).run();
		TestEnv.settle();

		// the French title, and the English subtitle where the French one is empty
		assertEquals("Festival des Lumières d'hiver", festival.get(0));
		assertEquals("Music, light and food by the river", festival.get(1));
	}

	@Test
	public void aNewDatabaseVersionRebuildsTheTablesAndKeepsTheFavourites() {
		TestEnv.boot();
		Globals.getDBAdapter().execRawSQL("insert into events_favourites (id, calendar_event_id) values (4, 12)");
		// Closed so that the next DB_INIT opens the database again under the new version.
		Globals.getDBAdapter().close();

		// the app started again with db_config at version 2
		Globals.initGlobals(Constants.APP_CONTEXT);
		// The start-up steps in order: globals, app config, the API, then db config.
		Globals.readConfig(Constants.APP_CONTEXT, R.xml.app_config);
		MireTraAPI.initAPI(Constants.APP_CONTEXT);
		Globals.readConfig(Constants.APP_CONTEXT, R.xml.db_config);
		// Set after the db config is read, so that the file's version 1 does not replace it.
		Globals.setGlobalString("DB_GLOBALS", "DATABASE_VERSION", "2");
		new AsyncUpdate(Constants.APP_CONTEXT, null, AsyncUpdate.ASYNC_ACTION.DB_INIT, null).run();
		TestEnv.settle();

		assertEquals(2, Globals.getDBAdapter().getDB().getVersion());
		assertEquals(0, TestEnv.count("select count(*) from events"));
		// Version 2 is in place, events are empty after the rebuild, and favourite 4 with calendar
		// event 12 is kept.
		assertEquals(1, TestEnv.count("select count(*) from events_favourites where id=4 and calendar_event_id=?", "12"));
	}

}
