/*
 * Called with a query id, its result cursor and a ContentValues.
 */
package com.miretra.async;

import android.content.ContentValues;
import android.database.Cursor;

public interface AsyncCRUDCallback {
	void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv);
}
