/*
 * Stand-in for the Facebook SDK's FacebookError, not the real library: an error reported by the
 * service, with its message. The stand-in Facebook never raises one.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
