/*
 * Stand-in for the Facebook SDK's DialogError, not the real library: a failure of a Facebook
 * dialog, with its message. The stand-in Facebook never raises one.
 */
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
