/*
 * Image button that posts an event to a Facebook feed through the shared Facebook object from
 * Globals. The setters fill in the post fields before a click. Each click restores a stored
 * session or starts authorization, records a stats entry with eventId, and then opens the feed
 * dialog with those fields. Authorization and posting errors are reported as toasts.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

public class FacebookButton extends ImageView {
	private Class<? extends SettingsActivity> settingsActivity = null;
	private Context mContext;
	private String caption = "";
	private String description = "";
	private String link = "";
	private String name = "";
	private String properties = "";
	private String picture = "";
	private int	eventId;
	private static String FACEBOOK_CLICK				= "Facebook button clicked";

	public FacebookButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Kept for the authorize call, which casts it to Activity. A non-Activity context fails
		// there with ClassCastException whenever no session is stored.
		mContext = context;
		this.setImageResource(R.drawable.facebook_post_icon);

		this.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Facebook facebook = Globals.getFacebook();

				// With no stored session it starts authorization. The feed dialog below is opened
				// right after, without waiting for that to complete.
				if(!SessionStore.restore(facebook, getContext()))
				{
					facebook.authorize((Activity) mContext, Globals.getFacebookPermissions(), new Facebook.DialogListener() {

						public void onCancel() {
						}

						// A successful login is persisted through SessionStore with local version
						// 1, using the application context rather than the button's.
						public void onComplete(Bundle values) {
							if(SessionStore.save(facebook, Constants.APP_CONTEXT))
							{
								SessionStore.setLocalVersion(Constants.APP_CONTEXT, 1);
								Toast.makeText(Constants.APP_CONTEXT, R.string.facebook_authorized, Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(Constants.APP_CONTEXT, "Write error", Toast.LENGTH_SHORT).show();
							}
						}

						public void onError(DialogError e) {}

						public void onFacebookError(FacebookError e) {
							Toast.makeText(Constants.APP_CONTEXT, "Facebook error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
							FQUtils.logEvent(Log.ERROR,"SettingsActivity","onCreate","FacebookError: " + e.getMessage());
						}
					});
				}
				FQUtils.writeToStats("view", "mobile", "detail", Integer.toString(eventId),"facebook");

				// The keys follow the feed dialog's parameter names. Each value is the last one
				// given to its setter, or an empty string.
				Bundle params = new Bundle();

				params.putString("name", name);
				params.putString("link", link);
				params.putString("caption", caption);
				params.putString("description", description);
				params.putString("picture", picture);
				params.putString("properties", properties);

				facebook.dialog(FacebookButton.this.getContext(), "feed", params, new Facebook.DialogListener() {
					// Both failure paths show the same not-posted message; completion and cancel
					// are silent.
					public void onFacebookError(FacebookError e) {
						Toast.makeText(FacebookButton.this.getContext(), R.string.facebook_not_posted, Toast.LENGTH_SHORT).show();
					}

					public void onError(DialogError e) {
						Toast.makeText(FacebookButton.this.getContext(), R.string.facebook_not_posted, Toast.LENGTH_SHORT).show();
					}

					public void onComplete(Bundle values) { 
					}

					public void onCancel() {
					}
				});

			}
		});
	}

	public void setSettingsClass(Class<? extends SettingsActivity> settings) {
		this.settingsActivity = settings;
	}

	/**
	 * Empty input is stored as an empty string, so these fields never put null into the bundle.
	 * Only setProperties stores its argument unchanged.
	 */
	public void setCaption(String caption) {
		this.caption = FQUtils.isStringEmpty(caption) ? "" : caption;
	}

	public void setLink(String link) {
		this.link = FQUtils.isStringEmpty(link) ? "" : link;	
	}

	public void setName(String name) {
		this.name = FQUtils.isStringEmpty(name) ? "" : name;		
	}

	public void setDescription(String desc) {
		this.description = FQUtils.isStringEmpty(desc) ? "" : desc;
	}

	public void setProperties(String prop) {
		this.properties = prop;
	}

	public void setPicture(String picture) {
		this.picture = FQUtils.isStringEmpty(picture) ? "" : picture;
	}

	public void setEventId(int eventId){
		this.eventId = eventId;
	}
	
	public int getEventId(){
		return eventId;
	}
}
