/*
 * Stand-in for the Facebook SDK's Facebook class, not the real library. It is not a sign-in
 * service: it only keeps the access token and its expiry that the app sets. authorize and dialog
 * answer onCancel at once, so nobody is ever signed in, and request throws IOException.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		this.accessExpires = time;
	}

	/**
	 * A token is set and it never expires (0) or its expiry, in milliseconds, is still ahead.
	 */
	public boolean isSessionValid() {
		return accessToken != null
			&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * No sign-in is offered here: the listener is told the user cancelled.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onCancel();
	}

	/**
	 * Nothing to finish, since authorize opens no screen.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * No dialog is shown: the listener is told the user cancelled.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onCancel();
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		throw new IOException("no Facebook service here (app " + appId + "): " + httpMethod + " " + graphPath);
	}

	/**
	 * Answers of authorize and dialog.
	 */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
