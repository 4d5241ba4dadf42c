package com.miretra.api.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

/**
 * Image button that holds the message of a tweet; the screen that shows it sets its click.
 */
public class TwitterButton extends ImageView {
	private String message = "";

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(R.drawable.twitter_icon);
	}

	/**
	 * Null or empty input is stored as "".
	 */
	public void setMessage(String message) {
		this.message = FQUtils.isStringEmpty(message) ? "" : message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The festival's share link in the current locale, after a space, to end the tweet with; ""
	 * when there is none.
	 */
	public String getUrl() {
		String locale = FQUtils.getSharedPreference(Constants.APP_CONTEXT, "LOCALE", "EN");
		String url = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");
		return FQUtils.isStringEmpty(url) ? "" : " " + url;
	}
}
