/*
 * Callback through which an AsyncUpdate action reports its return code and values.
 */
package com.miretra.async;

import android.content.ContentValues;

public interface AsyncUpdateCallback {
	void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE returnCode, ContentValues returnValues);
}
