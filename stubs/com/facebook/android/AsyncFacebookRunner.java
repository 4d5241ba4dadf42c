/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner, not the real library. The app only
 * implements its RequestListener; nothing runs requests, as there is no Facebook service here.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	/**
	 * Outcomes of a background request, each with the caller's state object.
	 */
	public static interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
