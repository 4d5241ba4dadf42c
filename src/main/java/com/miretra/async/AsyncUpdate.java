package com.miretra.async;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.database.FQDBAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

/**
 * Background work against the local database and the content server: DB_INIT opens the
 * database, DB_SYNC replaces the tables that each API of API_LIST returns, POST_TASK posts the
 * values to the API whose POST_CONTEXT matches. The callback gets the result on the UI thread.
 */
public class AsyncUpdate {

	public enum ASYNC_ACTION {DB_INIT, DB_SYNC, POST_TASK};

	public enum ASYNC_RETURN_CODE {ASYNC_OK, ASYNC_NETWORK, ASYNC_FAIL};

	private Context mContext;
	private AsyncUpdateCallback mCallback;
	private ASYNC_ACTION mAction;
	private ContentValues mParams;

	public AsyncUpdate(Context context, AsyncUpdateCallback callback, ASYNC_ACTION action, ContentValues params) {
		mContext = context;
		mCallback = callback;
		mAction = action;
		// A copy, so a caller may reuse its values for the next task before this one runs.
		mParams = params == null ? null : new ContentValues(params);
	}

	/**
	 * Each call starts a new task, so run() can be called again.
	 */
	public void run() {
		new UpdateTask().execute();
	}

	private class UpdateTask extends AsyncTask<Void, Void, ASYNC_RETURN_CODE> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			if (mParams != null && mParams.containsKey("PROGRESS_MSG")) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setMessage(mParams.getAsString("PROGRESS_MSG"));
				mProgressDialog.show();
			}
		}

		@Override
		protected ASYNC_RETURN_CODE doInBackground(Void... params) {
			FQUtils.logEvent(Log.DEBUG, "AsyncUpdate", "doInBackground", "Enter: " + mAction);
			try {
				switch (mAction) {
				case DB_INIT:
					initDB();
					return ASYNC_RETURN_CODE.ASYNC_OK;
				case DB_SYNC:
					return syncDB(mParams.getAsString("API_LIST"));
				case POST_TASK:
					return post();
				}
			} catch (Exception e) {
				FQUtils.logEvent(Log.ERROR, "AsyncUpdate", "doInBackground", mAction + ": " + e);
			}
			return ASYNC_RETURN_CODE.ASYNC_FAIL;
		}

		@Override
		protected void onPostExecute(ASYNC_RETURN_CODE result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (mCallback != null) {
				mCallback.doAsyncUpdateCallback(mAction, result, mParams);
			}
		}
	}

	/**
	 * Opens the database, which builds it on the first open, and puts back the favourites kept
	 * across an upgrade.
	 */
	private void initDB() {
		FQDBAdapter db = Globals.getDBAdapter().open();
		Cursor favourites = Globals.getUpgradeCursor();
		if (favourites != null) {
			if (favourites.moveToFirst()) {
				do {
					ContentValues cv = new ContentValues();
					cv.put("id", favourites.getInt(0));
					cv.put("calendar_event_id", favourites.getLong(1));
					db.insertRow("events_favourites", cv);
				} while (favourites.moveToNext());
			}
			favourites.close();
			Globals.setUpgradeCursor(null);
		}
	}

	private ASYNC_RETURN_CODE syncDB(String apiList) throws JSONException {
		if (!FQUtils.haveNetworkConnection()) {
			return ASYNC_RETURN_CODE.ASYNC_NETWORK;
		}
		for (String api : apiList.split(",")) {
			String url = Constants.API_URL + Constants.API_VER + Constants.DBAPIHashMap.get(api.trim()).get("API_URL");
			String reply;
			try {
				reply = FQUtils.convertStreamToString(FQUtils.fetchInputStream(url));
			} catch (IOException e) {
				FQUtils.logEvent(Log.WARN, "AsyncUpdate", "syncDB", url + ": " + e.getMessage());
				return ASYNC_RETURN_CODE.ASYNC_NETWORK;
			}
			replaceTables(new JSONObject(reply));
		}
		return ASYNC_RETURN_CODE.ASYNC_OK;
	}

	/**
	 * Each table of the reply that db_config knows gets the reply's rows in place of its own,
	 * all tables in one transaction. Nested JSON is stored as its text.
	 */
	private void replaceTables(JSONObject reply) throws JSONException {
		FQDBAdapter db = Globals.getDBAdapter();
		db.beginTransaction();
		try {
			Iterator<String> tables = reply.keys();
			while (tables.hasNext()) {
				String table = tables.next();
				LinkedHashMap<String, String> columns = Globals.getDBConfig().get(table);
				if (columns == null) { continue; }
				db.removeRow(table, null);
				JSONArray rows = reply.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues cv = new ContentValues();
					for (String column : columns.keySet()) {
						if (!row.has(column) || row.isNull(column)) { continue; }
						cv.put(column, row.get(column).toString());
					}
					db.insertRow(table, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Posts the values, form encoded, to the API that has this POST_CONTEXT.
	 */
	private ASYNC_RETURN_CODE post() throws IOException {
		String context = mParams.getAsString("POST_CONTEXT");
		String path = null;
		for (HashMap<String, String> api : Constants.DBAPIHashMap.values()) {
			if (context.equals(api.get("POST_CONTEXT"))) { path = api.get("API_URL"); }
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> value : mParams.valueSet()) {
			if (value.getKey().equals("POST_CONTEXT") || value.getValue() == null) { continue; }
			if (body.length() > 0) { body.append('&'); }
			body.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(value.getValue().toString(), "UTF-8"));
		}
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(Constants.API_URL + Constants.API_VER + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			return ASYNC_RETURN_CODE.ASYNC_NETWORK;
		}
		int status = connection.getResponseCode();
		connection.disconnect();
		return status / 100 == 2 ? ASYNC_RETURN_CODE.ASYNC_OK : ASYNC_RETURN_CODE.ASYNC_FAIL;
	}
}
